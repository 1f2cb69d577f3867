/*
 * Robolectric tests that drive the real activity on a 1280x752 landscape screen, where the scale
 * factors are 1 and test coordinates are design units. They switch scenes through nextScene,
 * dispatch synthetic touches to the activity's view, and advance the paused main looper in 30 ms
 * steps to match the scene loop. Helpers build the lobby, the camera service and the viewer in the
 * state a test needs, and tearDown waits for and closes the network threads a test started so the
 * ports are free for the next test. Assertions read scene fields and pixels drawn into an
 * off-screen bitmap.
 */
package app.lobby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.game.core.GameBean;
import com.game.wifiwebcam.MainActivity;
import com.game.wifiwebcam.R;
import com.game.window.WebcamService;

import app.net.Packet;
import common.util.codec.PacketCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h752dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScenesTest {
    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
    GameBean gameBean;
    MainActivity activity;

    @Before
    public void setUp() {
        gameBean = (GameBean) RuntimeEnvironment.getApplication();
        // Skipping the splash makes start land on the home scene; the splash test clears this
        // again itself.
        gameBean.splashShown = true;
    }

    @After
    public void tearDown() throws Exception {
        var d = gameBean.discovery;
        var s = gameBean.socketServer;
        var f = gameBean.frameServer;
        // Each server is stopped only if this test started it, and only after waitFor sees its
        // socket or handler set, so stopping does not run before the background thread has set
        // them.
        if (d.socket != null && !d.socket.isClosed()) {
            waitFor(() -> d.running && d.messenger.handler != null);
            d.stop();
        }
        if (s.running) {
            waitFor(() -> s.serverSocket != null);
            s.stop();
        }
        if (f.thread != null) {
            waitFor(() -> f.serverSocket != null);
            f.running = false;
            f.serverSocket.close();
        }
        if (f.handler != null) {
            // Quitting the looper behind the frame server's handler lets that thread end between
            // tests.
            f.handler.getLooper().quit();
        }
    }

    static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Polls every 10 ms for at most 300 tries, about 3 seconds, and returns quietly on
        // timeout, leaving the next assertion to report the failure.
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    void idle(int ms) {
        // The paused main looper runs only tasks due within the given time, so idle(30) runs about
        // one step of the scene loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void go(int key) {
        // One idle step lets the activity's loop read the key and show that scene.
        gameBean.nextScene = key;
        idle(30);
    }

    // One pointer per (x, y) pair.
    void touch(int action, float... xy) {
        // An odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Pointer ids equal their indexes; with scale factors of 1 the coordinates reach the scene
        // unchanged.
        activity.screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void press(float x, float y) {
        touch(DOWN, x, y);
        touch(UP, x, y);
        idle(30);
    }

    /**
     * Every point has x 640, so only y moves; the first value is the DOWN and the last is used
     * again for UP.
     */
    void drag(float... ys) {
        touch(DOWN, 640, ys[0]);
        for (int i = 1; i < ys.length; i++) {
            touch(MOVE, 640, ys[i]);
        }
        touch(UP, 640, ys[ys.length - 1]);
    }

    LanLobbyScene lobby() throws Exception {
        start();
        go(3);
        idle(600);
        // Discovery runs on a background thread, so packets are fed only once it is running with a
        // messenger handler.
        waitFor(() -> gameBean.discovery.running && gameBean.discovery.messenger.handler != null);
        return (LanLobbyScene) activity.scene;
    }

    static Packet answer(String name, int color) {
        // Type 5 packets carry a name and a tail, here the camera's colour.
        Packet p = PacketCodec.create(5);
        p.name = name;
        p.tail = color;
        return p;
    }

    // The host creates the service the app started.
    ServiceController<WebcamService> service() throws Exception {
        // Robolectric records startService instead of running it, so the service is built from the
        // recorded intent and driven through create and one start command.
        var started = shadowOf(gameBean).getNextStartedService();
        assertEquals(WebcamService.class.getName(), started.getComponent().getClassName());
        var c = Robolectric.buildService(WebcamService.class, started).create().startCommand(0, 1);
        waitFor(() -> gameBean.frameServer.handler != null && gameBean.socketServer.serverSocket != null);
        return c;
    }

    /**
     * Points the viewer at loopback, feeds a type 2 packet and a 320x240 all-blue JPEG as the
     * frame, then idles so the frame can be decoded and drawn.
     */
    WebcamScreen viewer() {
        start();
        gameBean.hostAddress = "127.0.0.1";
        go(5);
        WebcamScreen w = (WebcamScreen) activity.scene;
        idle(30);
        w.onPacket(PacketCodec.create(2), 1);
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        w.setFrame(320, 240, out.toByteArray());
        idle(600);
        return w;
    }

    static boolean blue(int p) {
        // Loose thresholds allow for JPEG's colour shifts.
        return Color.blue(p) > 200 && Color.red(p) < 60;
    }

    Bitmap shot() {
        Bitmap b = Bitmap.createBitmap(1280, 752, Bitmap.Config.ARGB_8888);
        activity.screen.draw(new Canvas(b));
        return b;
    }

    // splash: the logo fades in, holds, fades out, then home
    @Test
    public void splashFadesLogoThenHome() {
        gameBean.splashShown = false;
        start();
        PlayerPanel p = (PlayerPanel) activity.scene;
        var logo = p.fadeLayer;
        int last = 0, up = 0, held = 0, down = 0;
        // The loop stops at 9 seconds or when the splash scene gives way, counting rising,
        // held-at-255 and falling logo levels step by step.
        for (int t = 0; t < 9000 && activity.scene == p; t += 30) {
            idle(30);
            up += logo.level > last ? 1 : 0;
            held += logo.level == 255 && last == 255 ? 1 : 0;
            down += logo.level < last ? 1 : 0;
            last = logo.level;
        }
        assertTrue(up > 50 && held >= 5 && down > 50);
        assertTrue(activity.scene instanceof HomePanel);
        assertTrue(gameBean.splashShown);
    }

    // home: the app board scrolls to its end, pauses, and back
    @Test
    public void homeBoardScrollsBackAndForth() {
        start();
        var board = ((HomePanel) activity.scene).scoreBoard;
        idle(3000);
        assertEquals(2, board.state);
        assertTrue(board.slotX > 0 && board.slotX < board.slotY);
        // The long idles let the board reach its end and pause (state 4), then scroll back (state
        // 2) to near its start.
        idle(106000);
        assertEquals(4, board.state);
        idle(110000);
        assertEquals(2, board.state);
        assertTrue(board.slotX < 1000);
    }

    // home: a press on start fades out, then the lobby opens
    @Test
    public void homeStartFadesOutToLobby() {
        start();
        HomePanel h = (HomePanel) activity.scene;
        idle(600);
        press(665, 620);
        // The lobby does not open at once: the fader enters state 4 and only after 600 ms of
        // fading does the scene change.
        assertEquals(4, h.fader.state);
        idle(600);
        assertTrue(activity.scene instanceof LanLobbyScene);
    }

    // home: with the camera service running it opens the camera setup
    @Test
    public void homeWithServiceOpensSetup() {
        // readyState 2 marks the service as running, so home switches to the setup scene on its
        // first tick.
        gameBean.readyState = 2;
        start();
        idle(30);
        assertTrue(activity.scene instanceof GameRoundScene);
    }

    // lobby: found cameras are drawn as rows, each in its camera's colour
    @Test
    public void lobbyShowsFoundCameras() throws Exception {
        LanLobbyScene l = lobby();
        l.onPeerPacket(answer("A", Color.RED), "127.0.0.2");
        l.onPeerPacket(answer("B", Color.GREEN), "127.0.0.1");
        Bitmap screen = shot();
        // The two pixel checks are 100 units apart, one in each row, and each row is filled in its
        // camera's colour.
        assertEquals(Color.RED, screen.getPixel(150, 380));
        assertEquals(Color.GREEN, screen.getPixel(150, 480));
    }

    // lobby: a press picks a row, its release joins that camera
    @Test
    public void lobbyReleaseJoinsPickedRow() throws Exception {
        LanLobbyScene l = lobby();
        l.onPeerPacket(answer("A", Color.RED), "127.0.0.2");
        l.onPeerPacket(answer("B", Color.GREEN), "127.0.0.1");
        // DOWN only selects the row; the host is set on UP, which is why hostAddress is still null
        // between them.
        touch(DOWN, 640, 480);
        assertEquals(1, l.playerList.selectedIndex);
        assertNull(gameBean.hostAddress);
        touch(UP, 640, 480);
        assertEquals("127.0.0.1", gameBean.hostAddress);
        idle(600);
        assertTrue(activity.scene instanceof WebcamScreen);
        // Joining a camera also closes the discovery socket.
        assertTrue(gameBean.discovery.socket.isClosed());
    }

    // lobby: a drag drops the pick; a long list scrolls (clamped) and picks under the scroll
    @Test
    public void lobbyDragScrollsAndDropsPick() throws Exception {
        LanLobbyScene l = lobby();
        var list = l.playerList;
        for (int i = 0; i < 2; i++) {
            l.onPeerPacket(answer("C" + i, Color.RED), "127.0.0." + (i + 2));
        }
        // With two rows there is nothing to scroll, so this drag only drops the pick and the
        // offset stays 0.
        drag(380, 440, 460);
        assertEquals(-1, list.selectedIndex);
        assertEquals(0, list.scrollOffset);
        for (int i = 2; i < 5; i++) {
            l.onPeerPacket(answer("C" + i, Color.RED), "127.0.0." + (i + 2));
        }
        // With five rows a 100-unit drag scrolls 100; a further 300-unit drag is clamped at 140.
        drag(400, 450, 500);
        assertEquals(-1, list.selectedIndex);
        assertEquals(100, list.scrollOffset);
        assertNull(gameBean.hostAddress);
        drag(400, 700, 700);
        assertEquals(140, list.scrollOffset);
        // At offset 140, a press at y 400 picks row 2.
        touch(DOWN, 640, 400);
        assertEquals(2, list.selectedIndex);
    }

    // lobby: the history button shows the cameras seen before, search leaves it
    @Test
    public void lobbyHistoryShowsSeenCameras() throws Exception {
        LanLobbyScene l = lobby();
        l.onPeerPacket(answer("A", Color.RED), "127.0.0.2");
        l.onPeerPacket(answer("B", Color.GREEN), "127.0.0.3");
        l.onPeerPacket(answer("C", Color.BLUE), "127.0.0.4");
        press(215, 590);
        assertEquals(0, l.playerList.items.size());
        // the button lies over the list's third row, which the press must not join
        press(1065, 590);
        assertNull(gameBean.hostAddress);
        // History shows the shared players map itself, not a copy, which holds all three cameras
        // that answered.
        assertSame(gameBean.players, l.playerList.items);
        assertEquals(3, l.playerList.items.size());
        assertEquals(0, l.historyButton.state);
        press(215, 590);
        assertEquals(0, l.playerList.items.size());
        assertEquals(7, l.historyButton.state);
    }

    // lobby: with the search port taken it says so and goes back home
    @Test
    public void lobbyPortTakenReturnsHome() throws Exception {
        // Holding UDP port 19891 makes the lobby's search socket fail, so it shows the error toast
        // and goes back home.
        try (DatagramSocket taken = new DatagramSocket(19891)) {
            start();
            go(3);
            idle(30);
            assertTrue(activity.scene instanceof HomePanel);
            assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        }
    }

    // lobby: back returns home and closes the search socket
    @Test
    public void lobbyBackReturnsHome() throws Exception {
        lobby();
        activity.onBackPressed();
        idle(600);
        assertTrue(activity.scene instanceof HomePanel);
        assertTrue(gameBean.discovery.socket.isClosed());
    }

    // setup: open button until overlays are allowed, then service start, wait, camera ok, ok
    @Test
    public void setupAsksOverlayThenStartsService() throws Exception {
        start();
        go(4);
        GameRoundScene s = (GameRoundScene) activity.scene;
        idle(30);
        // Without overlay permission the start button is in state 8 and a press opens the overlay
        // settings screen.
        assertEquals(8, s.startButton.state);
        press(640, 435);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        idle(300);
        assertEquals(1, s.state);
        // Granting the permission while the scene polls moves it to state 2 and sets readyState 1;
        // the service must then be started exactly once.
        ShadowSettings.setCanDrawOverlays(true);
        idle(300);
        assertEquals(2, s.state);
        assertEquals(1, gameBean.readyState);
        service();
        assertNull(shadowOf(gameBean).getNextStartedService());
        idle(60);
        assertEquals(3, s.state);
        assertEquals(8, s.panel.state);
        // Once the service runs, its camera view is attached to a window.
        assertTrue(gameBean.service.cameraPreview.isAttachedToWindow());
        press(370, 595);
        boolean home = false;
        // Home may switch straight back to setup while readyState is still 2, so the test records
        // whether home was shown at any step.
        for (int t = 0; t < 900; t += 30) {
            idle(30);
            home |= activity.scene instanceof HomePanel;
        }
        assertTrue(home);
    }

    // setup: overlays allowed, the service starts at once; exit closes the app
    @Test
    public void setupExitClosesApp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        go(4);
        idle(60);
        GameRoundScene s = (GameRoundScene) activity.scene;
        assertEquals(2, s.state);
        service();
        idle(60);
        assertEquals(11, s.exitButton.state);
        press(950, 595);
        idle(600);
        // Finishing is how the activity ends once the exit button is pressed.
        assertTrue(activity.isFinishing());
    }

    // setup: a camera error stops the service; a touch then leaves for home
    @Test
    public void setupCameraErrorStopsService() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        lobby();
        press(950, 220);
        idle(800);
        GameRoundScene s = (GameRoundScene) activity.scene;
        var c = service();
        idle(60);
        assertEquals(3, s.state);
        // Setting cameraState 2 stands for the value CameraOverlayView sets when no camera opens;
        // the setup scene then stops the service.
        gameBean.cameraState = 2;
        idle(30);
        assertEquals(4, s.countdown.state);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Robolectric only marks a self-stopped service, so destroy is run by hand before
        // readyState is checked.
        c.destroy();
        assertEquals(0, gameBean.readyState);
        press(640, 376);
        idle(600);
        assertTrue(activity.scene instanceof HomePanel);
    }

    // setup: back leaves for home
    @Test
    public void setupBackLeaves() {
        start();
        go(4);
        idle(30);
        activity.onBackPressed();
        idle(600);
        assertTrue(activity.scene instanceof HomePanel);
    }

    // viewer: the frame is drawn with its matrix, fitted to the screen and centred
    @Test
    public void viewerDrawsFrameWithMatrix() {
        viewer();
        Bitmap b = shot();
        // A 320x240 frame fitted to 752 high is scaled by 752/240, about 3.13, to about 1003 wide,
        // centred from x 139 to 1141, so x 146 is inside and x 131 outside.
        assertTrue(blue(b.getPixel(640, 376)));
        assertTrue(blue(b.getPixel(146, 10)));
        assertFalse(blue(b.getPixel(131, 376)));
    }

    // viewer: in drag mode one finger moves the frame, two zoom it
    @Test
    public void viewerDragMovesAndZooms() {
        Matrix m = viewer().photoState.matrix;
        // Dragging down 50 moves the mapped frame centre (160, 120) from (640, 376) to (640, 426).
        drag(300, 300, 350);
        float[] p = {160, 120, 0, 120};
        m.mapPoints(p);
        assertEquals(640, p[0], 0.5);
        assertEquals(426, p[1], 0.5);
        touch(DOWN, 600, 300);
        for (int i = 0; i < 5; i++) {
            // i / 4 is 0 for the first four moves and 1 for the last, so the two fingers go from
            // 100 apart to 200 apart about x 640, doubling the zoom there.
            touch(MOVE, 590 - 50 * (i / 4), 300, 690 + 50 * (i / 4), 300);
        }
        p = new float[] {160, 120, 0, 120};
        m.mapPoints(p);
        assertEquals(640, p[0], 0.5);
        // After doubling, 160 frame pixels span 2 × 160 × 752/240, about 1003 screen pixels.
        assertEquals(2 * 160 * 752 / 240f, p[0] - p[2], 0.5);
    }

    // viewer: the menu rotates (the label follows), restores and switches to capture mode
    @Test
    public void viewerMenuModesRotateRestore() {
        WebcamScreen w = viewer();
        PhotoState ph = w.photoState;
        Matrix start = new Matrix(ph.matrix);
        press(1200, 675);
        assertEquals(5, w.state);
        for (int i = 0; i < 5; i++) {
            // After five rotation presses the label index is 1 and the frame's top-left corner
            // maps to x 640 + 120 × 752/240, about 1016, half the frame height right of centre at
            // the unchanged scale.
            press(1060, 300);
        }
        assertEquals(1, w.playerIcon.index);
        float[] p = {0, 0};
        ph.matrix.mapPoints(p);
        assertEquals(640 + 120 * 752 / 240f, p[0], 0.5);
        // A press at (500, 120) restores both the starting matrix and label index 0.
        press(500, 120);
        assertEquals(0, w.playerIcon.index);
        assertEquals(start, ph.matrix);
        press(1060, 480);
        assertEquals(1, ph.mode);
        assertEquals(6, w.captureButton.state);
        press(1060, 300);
        // In capture mode the rotate position does not rotate the frame.
        assertEquals(0, ph.rotation);
        press(1060, 650);
        assertEquals(2, w.state);
    }

    // viewer: capture writes a PNG of the frame with the watermark; without a decoded frame, or
    // where the file can't be written, it writes none and the button takes the next capture
    @Test
    public void viewerCaptureWritesPng() throws Exception {
        WebcamScreen w = viewer();
        byte[] frame = w.photoState.frameData;
        press(1200, 675);
        press(1060, 480);
        press(1060, 650);
        // An 8-byte frame cannot be decoded, so this capture writes nothing.
        w.setFrame(320, 240, new byte[8]);
        idle(30);
        press(637, 637);
        File folder = new File(Environment.getExternalStorageDirectory(), "WifiWebcam");
        // A plain file named WifiWebcam keeps the folder from being made, so this capture also
        // writes nothing and the button stays in state 6.
        assertTrue(folder.createNewFile());
        w.setFrame(320, 240, frame);
        idle(30);
        press(637, 637);
        assertEquals(6, w.captureButton.state);
        assertNull(w.fileIcon.text);
        assertTrue(folder.delete());
        // With the blocking file deleted, the third capture writes the PNG whose path the file
        // label then shows.
        press(637, 637);
        File f = new File(Environment.getExternalStorageDirectory(), w.photoState.photoPath);
        assertEquals(w.photoState.photoPath, w.fileIcon.text);
        byte[] bytes = Files.readAllBytes(f.toPath());
        // Bytes 1 to 3 of every PNG signature spell PNG.
        assertEquals("PNG", new String(bytes, 1, 3));
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(320, png.getWidth());
        assertTrue(blue(png.getPixel(20, 200)));
        int mark = 0;
        // The watermark is sought as bright red pixels on row 9 of the right part of the image, x
        // 230 to 319.
        for (int x = 230; x < 320; x++) {
            mark += Color.red(png.getPixel(x, 9)) > 200 ? 1 : 0;
        }
        assertTrue(mark > 5);
    }
}
