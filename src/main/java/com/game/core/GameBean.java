package com.game.core;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseArray;

import com.game.window.WebcamService;

import app.net.FrameServer;
import app.net.SendTask;
import app.net.SocketServer;
import app.net.UdpDiscovery;
import game.cache.DrawableCache;
import game.cache.PaintCache;
import game.cache.SoundManager;

/**
 * The application: holds the caches, the servers and the state that the scenes, the activity and
 * the camera service share.
 */
public class GameBean extends Application {
    public DrawableCache drawableCache;
    public PaintCache paintCache;
    public SocketServer socketServer;
    public FrameServer frameServer;
    public UdpDiscovery discovery;
    public WifiManager wifiManager;
    public SparseArray<SendTask> players;

    /**
     * The device model serves as the name until the user sets one.
     */
    public String playerName = Build.MODEL;
    public int playerColor = 0xFF13ABB5;
    public String hostAddress;
    // Scene key to show next; 0 keeps the current one and -2 closes the activity.
    public int nextScene;
    // 2 while WebcamService runs.
    public int readyState;
    // 2 when the camera could not be opened.
    public int cameraState;
    // Set once the splash has run.
    public boolean splashShown;

    /**
     * MainActivity's main-looper handler; null until the activity has been created.
     */
    public Handler actionHandler;
    public Handler uiHandler;
    public WebcamService service;

    /**
     * Created once per process, before any activity or service, so every scene and the service
     * share these caches and servers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        drawableCache = new DrawableCache(this);
        paintCache = new PaintCache(this);
        socketServer = new SocketServer();
        frameServer = new FrameServer();
        discovery = new UdpDiscovery(this);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        players = new SparseArray<>();
        new SoundManager(this, this);
    }

    /**
     * Whether the app may draw over other apps, which the camera window needs.
     */
    public boolean canDrawOverlays() {
        // Settings.canDrawOverlays exists from API 23.
        return Settings.canDrawOverlays(this);
    }
}
