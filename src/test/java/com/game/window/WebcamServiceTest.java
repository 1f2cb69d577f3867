/*
 * Tests the floating camera window service under Robolectric: starting in the foreground, encoding
 * camera frames for a viewer, adding a viewer who logs in, and the window's tap, drag and drop
 * handling. Most tests first call startService, which opens discovery as the lobby does and builds
 * the service, and then showWindow, which sends message 2 to the app's UI handler. The first test
 * reaches the service through the app's own screens instead. Loopback ports 9890 and 9891 play the
 * far side of each socket. The controller, service and destroyed fields carry state into tearDown,
 * which destroys the service unless the test already did.
 */
package com.game.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.game.core.GameBean;
import com.game.wifiwebcam.MainActivity;
import com.game.wifiwebcam.R;

import app.lobby.GameRoundScene;
import app.lobby.LanLobbyScene;
import app.net.ControlHandler;
import app.net.Packet;
import app.net.SendTask;
import app.net.UdpDiscovery;
import app.webcam.overlay.SlideOutView;
import common.util.codec.PacketCodec;
import game.config.ScreenConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h752dp-land")
public class WebcamServiceTest {
    private GameBean gameBean;
    private ServiceController<WebcamService> controller;
    private WebcamService service;
    /**
     * True once a test has destroyed the controller itself, so tearDown does not destroy it a
     * second time.
     */
    private boolean destroyed;
    /**
     * A field and not a local because the lambda passed to waitFor assigns it, and a Java lambda
     * cannot assign a captured local.
     */
    private SlideOutView slideOut;

    @Before
    public void setUp() {
        gameBean = (GameBean) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // A destroyed service is expected to have closed discovery; otherwise tearDown stops any
        // discovery socket still open.
        if (controller != null && !destroyed) {
            controller.destroy();
        } else if (gameBean.discovery.socket != null && !gameBean.discovery.socket.isClosed()) {
            gameBean.discovery.stop();
        }
    }

    // Job: the service starts in the foreground with its notification and sets readyState 2
    // (reached as the app does: home, lobby, Create, setup scene, message 9).
    @Test
    public void startsInForegroundWithNotification() throws Exception {
        // Grants the overlay permission in the shadowed settings before the app starts.
        ShadowSettings.setCanDrawOverlays(true);
        gameBean.splashShown = true;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle(1000);
        tap(activity, 600, 620); // home: start
        idle(2000);
        LanLobbyScene lobby = (LanLobbyScene) activity.scene;
        waitFor(() -> lobby.overlay.state == 0 && lobby.network.messenger.handler != null);
        tap(activity, 900, 220); // lobby: Create
        idle(1500);
        assertTrue(activity.scene instanceof GameRoundScene);
        // Robolectric records the start request but does not create the service, so the test
        // builds the service from the recorded intent below.
        Intent started = shadowOf(gameBean).getNextStartedService();
        assertEquals(WebcamService.class.getName(), started.getComponent().getClassName());

        controller = Robolectric.buildService(WebcamService.class, started).create().startCommand(0, 1);
        service = controller.get();
        // the control port is bound before the test ends, so the service's stop closes it
        waitFor(() -> gameBean.frameServer.handler != null && gameBean.socketServer.serverSocket != null);
        assertEquals(2, gameBean.readyState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's PendingIntent keeps the intent it wraps, and that intent must open
        // MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    // Job: message 2 shows the window and the camera's frames reach the frame server's viewers.
    @Test
    public void windowShowsAndFramesReachViewers() throws Exception {
        startService();
        showWindow();
        Camera camera = service.cameraPreview.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        SendTask viewer = new SendTask();
        viewer.id = 2;
        viewer.host = "127.0.0.1";
        // Session 2 on loopback acts as a viewer; frames for it go to port 9890, which viewerSide
        // holds.
        gameBean.socketServer.sessions.put(2, viewer);
        int width = service.cameraPreview.previewWidth;
        int height = service.cameraPreview.previewHeight;
        try (ServerSocket viewerSide = new ServerSocket(9890, 5, InetAddress.getLoopbackAddress())) {
            viewerSide.setSoTimeout(5000);
            // NV21: left half red (Y 76, V 255, U 85), right half blue (Y 29, V 107, U 255)
            byte[] nv21 = new byte[width * height * 3 / 2];
            // NV21 layout: width*height luma bytes, then one V,U pair for each 2 x 2 block, with
            // each row of pairs width bytes long. In a 4 x 2 frame, pixel (3, 1) has its luma at
            // index 1*4+3 = 7 and its pair at 8 + 0*4 + 1*2 = 10, the same pair as pixel (2, 0).
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean left = x < width / 2;
                    nv21[y * width + x] = (byte) (left ? 76 : 29);
                    int pair = width * height + y / 2 * width + x / 2 * 2;
                    nv21[pair] = (byte) (left ? 255 : 107);
                    nv21[pair + 1] = (byte) (left ? 85 : 255);
                }
            }
            // Hands the buffer to the service as a preview frame; the frame the viewer side reads
            // below is the result.
            shadowOf(camera).invokePreviewCallback(nv21);
            try (Socket frame = viewerSide.accept()) {
                DataInputStream in = new DataInputStream(frame.getInputStream());
                // Each frame arrives as three ints (width, height, JPEG length) followed by that
                // many JPEG bytes.
                assertEquals(width, in.readInt());
                assertEquals(height, in.readInt());
                byte[] jpeg = new byte[in.readInt()];
                in.readFully(jpeg);
                Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                assertEquals(width, picture.getWidth());
                assertEquals(height, picture.getHeight());
                // Sampled at a quarter and at three quarters of the width, away from the middle,
                // where JPEG blurs the edge between red and blue.
                assertColour(Color.RED, picture.getPixel(width / 4, height / 2));
                assertColour(Color.BLUE, picture.getPixel(width * 3 / 4, height / 2));
            }
        }
    }

    // Job: a login adds the viewer to the open list and plays the slide-out with its initial.
    @Test
    public void loginAddsViewerAndPlaysSlideOut() throws Exception {
        startService();
        showWindow();
        // Message 5 opens the viewer list dialog; before any login its list shows one row.
        gameBean.uiHandler.sendEmptyMessage(5);
        idle(100);
        RecyclerView list = service.dialog.findViewById(R.id.recyclerView);
        assertEquals(1, list.getChildCount());

        // Type 1 is a login; the slide-out must show the name's first letter in the packet's
        // colour.
        send(1, "Ann", 0xFFFF0000);
        waitFor(() -> (slideOut = findSlideOut()) != null);
        assertEquals("A", slideOut.particleView.label);
        assertEquals(0xFFFF0000, slideOut.particleView.colorPaint.getColor());
        // One second of looper time lets the slide-out's animation finish before the list is read.
        idle(1000);
        assertEquals(2, list.getChildCount());
        assertEquals("Ann", ((TextView) list.getChildAt(1)).getText().toString());
        assertNull(findSlideOut()); // it flew to the centre and went
    }

    // Rule: a tap on the window opens the viewer list; a drop off the bubble only removes the bubble.
    @Test
    public void tapOpensListAndDropOffBubbleOnlyRemovesBubble() throws Exception {
        startService();
        showWindow();
        // A down and an up at the same point with no move between them count as a tap.
        touchWindow(MotionEvent.ACTION_DOWN, 0, 0);
        touchWindow(MotionEvent.ACTION_UP, 0, 0);
        idle(100);
        assertTrue(service.dialog.isShowing());
        service.dialog.dismiss();

        drag(-300, -100); // off the bubble on a device and under Robolectric
        assertTrue(windowViews().contains(service.previewView));
        // touched tells whether the dragged window is over the bubble: false here, true after the
        // drag in dropOnBubbleStopsEverything.
        assertFalse(service.previewView.touched);
        touchWindow(MotionEvent.ACTION_UP, -300, -100);
        idle(100);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertFalse(windowViews().contains(service.previewView));
        assertTrue(service.cameraPreview.isShown());
        assertEquals(300, service.windowParams.mainParams.x);
    }

    // Job: a drop on the bubble stops the service and everything it started.
    @Test
    public void dropOnBubbleStopsEverything() throws Exception {
        startService();
        showWindow();
        Camera camera = service.cameraPreview.camera;
        // Robolectric places overlay windows at their x, y without gravity: the bubble at (0, 0)
        drag(-100, -200);
        // The drag puts previewView on screen, and with this offset the window lies over it, so
        // touched is true before the drop.
        assertTrue(windowViews().contains(service.previewView));
        assertTrue(service.previewView.touched);
        touchWindow(MotionEvent.ACTION_UP, -100, -200);
        idle(50);
        // Robolectric only records stopSelf; the controller below destroys the service, and
        // destroyed keeps tearDown from doing it again.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        destroyed = true;

        assertEquals(0, gameBean.readyState);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(service.cameraPreview.isAttachedToWindow());
        assertFalse(service.previewView.isAttachedToWindow());
        // Binding 9891 throws if the control server still holds the port, which fails the test.
        new ServerSocket(9891).close(); // the control port is free again
        assertTrue(gameBean.discovery.socket.isClosed());
        // The threads running the frame server's and the control handler's loopers are taken
        // first; the wait then gives them time to end after the stop.
        Thread frames = gameBean.frameServer.handler.getLooper().getThread();
        Thread control = gameBean.discovery.messenger.handler.getLooper().getThread();
        waitFor(() -> !frames.isAlive() && !control.isAlive());
        assertFalse(frames.isAlive());
        assertFalse(control.isAlive());
    }

    private static void assertColour(int expected, int actual) {
        // Each channel may differ by up to 12, leaving room for JPEG loss and the colour
        // conversion.
        assertEquals(Color.red(expected), Color.red(actual), 12);
        assertEquals(Color.green(expected), Color.green(actual), 12);
        assertEquals(Color.blue(expected), Color.blue(actual), 12);
    }

    // opens discovery as the lobby does, then starts the service as message 9 does
    private void startService() throws Exception {
        UdpDiscovery discovery = gameBean.discovery;
        // Sets the fields the lobby would set: the socket on 19891 and mode 1, the mode in which
        // discovery answers searches.
        discovery.socket = new MulticastSocket(19891);
        discovery.mode = 1;
        new Thread(discovery).start();
        discovery.messenger = new ControlHandler(gameBean, discovery);
        new Thread(discovery.messenger).start();
        // The wait below lasts until the frame server's and control handler's handlers exist and
        // the control socket is bound, so the tests do not race those threads.
        controller = Robolectric.buildService(WebcamService.class).create().startCommand(0, 1);
        service = controller.get();
        waitFor(() -> gameBean.frameServer.handler != null && discovery.messenger.handler != null
                && gameBean.socketServer.serverSocket != null && gameBean.socketServer.serverSocket.isBound());
    }

    private void showWindow() {
        // Message 2 to the app's UI handler shows the window; 100 ms of looper time lets it lay
        // out.
        gameBean.uiHandler.sendEmptyMessage(2);
        idle(100);
        assertTrue(service.cameraPreview.isShown());
    }

    // presses the window and moves it by (dx, dy), letting the windows lay out between moves
    private void drag(int dx, int dy) {
        touchWindow(MotionEvent.ACTION_DOWN, 0, 0);
        for (int i = 0; i < 2; i++) {
            touchWindow(MotionEvent.ACTION_MOVE, dx, dy);
            idle(50);
        }
    }

    private void touchWindow(int action, int dx, int dy) {
        // Touches land at (100 + dx, 100 + dy) in the camera view, so every offset is measured
        // from the press at (100, 100).
        service.cameraPreview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100 + dx, 100 + dy, 0));
    }

    private void send(int type, String name, int colour) throws IOException {
        Packet packet = PacketCodec.create(type);
        packet.name = name;
        packet.tail = colour;
        // Each packet goes over its own connection, which is closed once the bytes are written.
        try (Socket socket = new Socket("127.0.0.1", 9891)) {
            socket.getOutputStream().write(packet.toBytes());
        }
    }

    private List<View> windowViews() {
        // The views that the shadowed window manager holds are the windows the service has added.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    private SlideOutView findSlideOut() {
        // Returns the first SlideOutView window, or null when none is showing.
        for (View view : windowViews()) {
            if (view instanceof SlideOutView) {
                return (SlideOutView) view;
            }
        }
        return null;
    }

    private void tap(MainActivity activity, int x, int y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then an up at one point and time; x is scaled by baseScale and y by
            // fontScale.
            activity.screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    x * ScreenConfig.baseScale, y * ScreenConfig.fontScale, 0));
        }
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms looper time and a 20 ms sleep; it returns without failing, so
        // tests assert after it.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(20);
        }
    }
}
