/*
 * Runs as a foreground service that hosts floating overlay windows for a camera preview, a bubble
 * and per-player announcements, while a socket server and a frame server run in the background.
 * onStartCommand builds all shared state: it publishes this service and its Handler on the
 * GameBean application object, seeds the session table with the local player, and starts the
 * socket server, the frame-server thread and a Wi-Fi lock. Network events reach onPacket and
 * onError through ServerListener. onPacket edits the session table and posts message 6, and
 * handleMessage then updates windows and the player list by message code. onDestroy tears all of
 * this down.
 */
package com.game.window;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.game.core.GameBean;
import com.game.wifiwebcam.MainActivity;
import com.game.wifiwebcam.R;

import common.util.codec.PacketCodec;
import app.net.FrameServer;
import app.net.HandlerStarter;
import app.net.Packet;
import app.net.PeerInfo;
import app.net.SendTask;
import app.net.ServerListener;
import app.net.SocketServer;
import app.render.ColorPaint;
import app.webcam.overlay.CameraOverlayView;
import app.webcam.overlay.ConfigChangeReceiver;
import app.webcam.overlay.DismissClickListener;
import app.webcam.overlay.FloatingBubbleView;
import app.webcam.overlay.OverlayLayout;
import app.webcam.overlay.ParticleView;
import app.webcam.overlay.PreviewSizeAdapter;
import app.webcam.overlay.SlideOutView;
import game.config.ScreenConfig;

import java.io.ByteArrayOutputStream;

public class WebcamService extends Service implements Handler.Callback, ServerListener {

    public GameBean gameBean;
    public CameraOverlayView cameraPreview;
    public FloatingBubbleView previewView;
    public WindowManager windowManager;
    /**
     * Created in onStartCommand on the looper of the calling thread, with this service as
     * callback. It is also published as gameBean.uiHandler, so handleMessage runs on that thread.
     */
    public Handler handler;
    public SocketServer socketServer;
    public PreviewSizeAdapter playerAdapter;

    /**
     * Holds the screen bounds and the layout params for the preview, bubble and announcement
     * windows. screenRight and screenBottom are only current after updateScreenSize.
     */
    public OverlayLayout windowParams;
    public WifiManager.WifiLock wifiLock;
    public BroadcastReceiver configReceiver;

    public AlertDialog dialog;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only driven through start
        // commands.
        return null;
    }

    @Override
    public void onPacket(Packet packet, int playerId) {
        // Type 1 is a join. packet.tail is read as the player's colour, and the peer's host comes
        // from clientInfos, which must already hold an entry for playerId.
        if(packet.type==1){
            SocketServer server = socketServer;
            int playerColor = packet.tail;
            String playerName = packet.name;
            PeerInfo peer = server.clientInfos.get(playerId);
            SendTask sendTask = new SendTask();
            sendTask.id = playerId;
            sendTask.color = playerColor;
            sendTask.name = playerName;
            sendTask.host = peer.host;
            // A repeated join with the same id replaces the earlier session rather than adding a
            // second one.
            server.sessions.put(playerId, sendTask);
            // Message 6 makes handleMessage sync the player list and announce a player.
            handler.sendEmptyMessage(6);
            // The reply is a type 2 packet carrying the player id in extra, queued on the socket
            // server.
            Packet output = PacketCodec.create(2);
            output.extra = playerId;
            socketServer.queueReply(output);
        }else if(packet.type==3){
            SocketServer server = socketServer;
            server.sessions.remove(playerId);
            server.clientInfos.remove(playerId);
            server.pendingSends.remove(playerId);
        }
    }

    @Override
    public void onError(int errorCode) {
        // Only error code 0 is forwarded, as message 16 on the GameBean's action handler; other
        // codes are ignored.
        if(errorCode==0){
            gameBean.actionHandler.sendEmptyMessage(16);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message, including unknown codes, is reported as handled by returning true.
        switch (msg.what) {
            case 1:
                stopSelf();
                break;
            case 2: {
                // The smaller of the two scales is used, so with baseScale 2.0 and fontScale 1.5
                // the window is 525 by 375 pixels.
                float basePixelScale = ScreenConfig.baseScale>ScreenConfig.fontScale?ScreenConfig.fontScale:ScreenConfig.baseScale;
                int dialogWidth = (int)(350*basePixelScale);
                int dialogHeight = (int)(250*basePixelScale);
                windowParams.screenWidth = dialogWidth;
                windowParams.screenHeight = dialogHeight;

                // Must run first, because the y position below is computed from screenBottom.
                updateScreenSize();
                // vertically centred on the screen
                windowParams.mainParams = windowParams.createParams(0,
                        windowParams.initialY = (windowParams.screenBottom-windowParams.screenHeight)/2,
                        53, windowParams.screenWidth, windowParams.screenHeight, 16777512);
                // The params built just above also store the start y in initialY. A screenBottom
                // of 2000 and a height of 375 give (2000 - 375) / 2 = 812 with integer division.
                windowManager.addView(cameraPreview, windowParams.mainParams);
                break;
            }
            case 3:
                // Re-applies bubbleParams to the bubble, which must already be attached to the
                // window manager.
                windowManager.updateViewLayout(previewView, windowParams.bubbleParams);
                break;
            case 4:
                cameraPreview.startSequence();
                break;
            case 5:
                // Builds the player-list dialog. Its adapter wraps the same sessions table the
                // socket server fills, and keeping it in playerAdapter is what lets message 6
                // update the rows later.
                View dialogView = LayoutInflater.from(this).inflate(R.layout.player_dialog,null);
                RecyclerView dialog_list = dialogView.findViewById(R.id.recyclerView);
                SparseArray<SendTask> datas = gameBean.socketServer.sessions;
                playerAdapter = new PreviewSizeAdapter(datas);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                dialog_list.setLayoutManager(layoutManager);
                dialog_list.setAdapter(playerAdapter);
                ImageButton return_home_button = dialogView.findViewById(R.id.home_button);
                return_home_button.setOnClickListener(new DismissClickListener(this));

                AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
                dialog_builder.setView(dialogView);
                dialog = dialog_builder.create();
                // A service has no activity window, so the dialog gets an overlay window type:
                // TYPE_APPLICATION_OVERLAY from Android O, TYPE_SYSTEM_ALERT before it.
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
                break;
            case 6:
                SparseArray<SendTask> playerLists = socketServer.sessions;
                // Rows are only synced once message 5 has created the adapter; before that the
                // loop is skipped.
                if(playerAdapter!=null){
                    for(int i=0;i<playerLists.size();i++){
                        int playerId = playerLists.keyAt(i);
                        SendTask playerInfo = playerLists.valueAt(i);
                        SendTask validateSessionTask = playerAdapter.players.get(playerId);
                        // A session is rewritten in the adapter only when it is new, or its name
                        // or colour changed. Unchanged entries trigger no row update.
                        if((validateSessionTask==null) || (!validateSessionTask.name.equals(playerInfo.name) || validateSessionTask.color!=playerInfo.color)){
                            playerAdapter.players.put(playerId,playerInfo);
                            // The index i in the sessions table is used as the adapter position
                            // for both inserts and changes.
                            if (validateSessionTask == null) playerAdapter.notifyItemInserted(i);
                            else playerAdapter.notifyItemChanged(i);
                        }
                    }
                }

                // SparseArray keeps keys in ascending order, so this is the session with the
                // highest id, which is not always the one that just joined.
                SendTask sendTask = playerLists.valueAt(playerLists.size()-1);
                String text = sendTask.name;
                int color = sendTask.color;

                // The announcement is only shown while the main preview window is on screen; the
                // list sync above runs either way.
                if(cameraPreview!=null && cameraPreview.isShown()) {
                    updateScreenSize();
                    float basePixelScale = ScreenConfig.baseScale>ScreenConfig.fontScale?ScreenConfig.fontScale:ScreenConfig.baseScale;
                    // The announcement window is a square of 120 scaled pixels, for example 180 by
                    // 180 at a scale of 1.5.
                    int cleanOverSize = (int)(120*basePixelScale);
                    WindowManager.LayoutParams mainParams = windowParams.mainParams;
                    // It starts at the main window's position and gravity, so it begins where the
                    // preview sits.
                    windowParams.dialogParams = windowParams.createParams(mainParams.x, mainParams.y, mainParams.gravity, cleanOverSize, cleanOverSize, 296);
                    WindowManager.LayoutParams dialogParams = windowParams.dialogParams;
                    SlideOutView slideOutView = new SlideOutView(this,gameBean,this);
                    int width = dialogParams.width;
                    int height = dialogParams.height;
                    ColorPaint colorPaint = new ColorPaint(color);
                    ParticleView particleView = new ParticleView(slideOutView.context);
                    slideOutView.particleView = particleView;
                    // only the first character of the name is drawn
                    particleView.label = text.length()>0 ? text.substring(0,1) : text;
                    particleView.viewWidth = width;
                    particleView.viewHeight = height;
                    particleView.colorPaint = colorPaint;
                    particleView.textPaint = new Paint();
                    particleView.textPaint.setARGB(255,0,0,0);
                    // The text size equals the view width in pixels, so the single letter fills
                    // roughly the whole square.
                    float textSize = width;
                    particleView.textPaint.setTextSize(textSize);
                    particleView.textPaint.setAntiAlias(true);
                    particleView.textPaint.setTextAlign(Paint.Align.CENTER);
                    // A white stroked copy of the same text, 5 pixels wide, outlines the black
                    // letter.
                    particleView.outlinePaint = new Paint();
                    particleView.outlinePaint.setARGB(255,255,255,255);
                    particleView.outlinePaint.setTextSize(textSize);
                    particleView.outlinePaint.setAntiAlias(true);
                    particleView.outlinePaint.setTextAlign(Paint.Align.CENTER);
                    particleView.outlinePaint.setStyle(Paint.Style.STROKE);
                    particleView.outlinePaint.setStrokeWidth(5.0F);
                    // The baseline offset is (textSize - descent) / 2; for example, a 180 text
                    // size with a descent of 40 gives 70.
                    particleView.textBaseline = (textSize-particleView.textPaint.getFontMetrics().descent)/2.0F;
                    slideOutView.particleView.setMode(4);
                    // move towards the screen centre in 20 steps
                    int targetX = (windowParams.screenRight-dialogParams.width)/2;
                    int targetY = (windowParams.screenBottom-dialogParams.height)/2;
                    // Integer division drops the remainder, so twenty steps can fall short. From x
                    // 0 to a target of 450, each step is 22 and twenty steps reach 440; the exact
                    // target is stored beside the step.
                    slideOutView.stepX = (targetX-dialogParams.x)/20;
                    slideOutView.stepY = (targetY-dialogParams.y)/20;
                    slideOutView.targetX = targetX;
                    slideOutView.targetY = targetY;
                    slideOutView.frame = 0;
                    // Each message 6 that arrives while the preview shows adds a new announcement
                    // window with fresh params.
                    windowManager.addView(slideOutView, windowParams.dialogParams);
                }
                break;
        }
        return true;
    }

    /**
     * getRealMetrics gives the full display size, system bars included. The result is stored as
     * the right and bottom bounds used for centring.
     */
    public void updateScreenSize() {
        Display display = this.windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        this.windowParams.screenRight = screenWidth;
        this.windowParams.screenBottom = screenHeight;
    }

    /**
     * Tests whether the preview and bubble rectangles intersect, using each view's on-screen
     * origin plus the width and height from its layout params.
     */
    public boolean isOverlappingPreview() {
        View cameraPreview = this.cameraPreview;
        View previewView = this.previewView;
        OverlayLayout layout = this.windowParams;
        WindowManager.LayoutParams cameraPreviewLayoutParams = layout.mainParams;
        WindowManager.LayoutParams previewViewLayoutParams = layout.bubbleParams;
        int[] cameraPreviewPos = new int[2];
        int[] previewViewPos = new int[2];
        cameraPreview.getLocationOnScreen(cameraPreviewPos);
        previewView.getLocationOnScreen(previewViewPos);
        int cx = cameraPreviewPos[0];
        int cy = cameraPreviewPos[1];
        int cw = cameraPreviewPos[0] + cameraPreviewLayoutParams.width;
        int ch = cameraPreviewPos[1] + cameraPreviewLayoutParams.height;
        int px = previewViewPos[0];
        int py = previewViewPos[1];
        int pw = previewViewPos[0] + previewViewLayoutParams.width;
        int ph = previewViewPos[1] + previewViewLayoutParams.height;
        // Strict comparisons mean rectangles that only share an edge do not overlap: a preview
        // spanning x 0 to 100 and a bubble starting at x 100 give false.
        if (cx < pw && px < cw && cy < ph && py < ch) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The lock acquired once in onStartCommand is released only while it is still held.
        if (this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        try {
            // removeView throws IllegalArgumentException for a view that is not attached; that is
            // logged and ignored so teardown continues.
            this.windowManager.removeView(this.cameraPreview);
        } catch (IllegalArgumentException e) {
            Log.v("TEST", "removeIconView e:" + e.toString());
        }
        // The bubble is removed the same tolerant way.
        removePreviewView();
        CameraOverlayView preview = this.cameraPreview;
        Camera camera = preview.camera;
        // The camera is stopped, its preview callback cleared and then released. The field is
        // nulled afterwards so the preview view no longer holds it.
        if (camera != null) {
            camera.stopPreview();
            preview.camera.setPreviewCallback(null);
            preview.camera.release();
        }
        preview.camera = null;
        preview.setVisibility(View.GONE);
        // Stops the socket server and quits the looper behind the frame server's handler.
        this.socketServer.stop();
        gameBean.frameServer.handler.getLooper().quit();
        gameBean.discovery.stop();
        // Resets readyState from the 2 set in onStartCommand.
        gameBean.readyState = 0;
        // Pairs with the registerReceiver call in onStartCommand.
        unregisterReceiver(configReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist from Android O. The channel id here must match the one set
        // on the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String str_channel_id = "com.game.wifwebcam";
            NotificationChannel channel = new NotificationChannel(str_channel_id, "channelName", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager_notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager_notification.createNotificationChannel(channel);
        }

        Intent intent_activity = new Intent(this, MainActivity.class);
        intent_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent activity = PendingIntent.getActivity(this.getApplication(), 0, intent_activity, 0);
        Notification.Builder builder = new Notification.Builder(this)   //獲取構建器
                .setAutoCancel(true)   //點擊後消失
                .setSmallIcon(R.drawable.small_icon)   //設置小圖標
                .setTicker(this.getText(R.string.app_name))  //通知首次出現時顯示的文字
                .setContentTitle(this.getText(R.string.notification_title))   //設置標題
                .setContentText(this.getText(R.string.notification_text))  //設置內容
                .setWhen(System.currentTimeMillis())  //設置時間
                .setContentIntent(activity);  //關聯PendingIntent

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId("com.game.wifwebcam");

        Notification notification = builder.build();
        // Running in the foreground with notification id 1 keeps the service alive while the
        // overlays and servers run.
        startForeground(1, notification);

        // Looper.myLooper is the looper of the thread running onStartCommand, so every message
        // code is handled there.
        handler = new Handler(Looper.myLooper(), this);
        // The application object must be a GameBean. The handler and this service are published on
        // it so other components can post messages here.
        gameBean = (GameBean)getApplicationContext();
        gameBean.uiHandler = handler;
        gameBean.service = this;

        windowParams = new OverlayLayout();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        cameraPreview = new CameraOverlayView(this, gameBean, this);
        previewView = new FloatingBubbleView(this, gameBean, this);

        socketServer = gameBean.socketServer;
        int playerColor = this.gameBean.playerColor;
        String playerName = this.gameBean.playerName;
        // Registering this as the listener routes packets and errors to onPacket and onError.
        socketServer.listener = this;
        // the local player always has id 1
        SendTask localPlayer = new SendTask();
        localPlayer.color = playerColor;
        localPlayer.name = playerName;
        localPlayer.id = 1;
        socketServer.sessions.put(1, localPlayer);

        // The listener and the local session are set before start, so packets received right away
        // reach onPacket.
        socketServer.start();

        // The frame server's fields are set before its thread starts, so the thread never sees
        // them unset.
        FrameServer frameServer = gameBean.frameServer;
        frameServer.bean = gameBean;
        frameServer.jpegOut = new ByteArrayOutputStream();
        frameServer.clipRect = new Rect();
        new Thread(new HandlerStarter(frameServer, frameServer)).start();
        gameBean.readyState = 2;

        // A high-performance Wi-Fi lock is held for the service's lifetime and released in
        // onDestroy.
        wifiLock = gameBean.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiLock");
        wifiLock.acquire();

        // The receiver gets ACTION_CONFIGURATION_CHANGED broadcasts for as long as the service
        // runs.
        configReceiver = new ConfigChangeReceiver(this);
        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, configFilter);

        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removing a bubble that is not attached throws IllegalArgumentException, which is logged and
     * ignored, so this can be called whether or not the bubble is shown.
     */
    public void removePreviewView() {
        try {
            this.windowManager.removeView(this.previewView);
        } catch (IllegalArgumentException e) {
            Log.v("TEST", "removeRemoveView e:" + e.toString());
        }
    }

}
