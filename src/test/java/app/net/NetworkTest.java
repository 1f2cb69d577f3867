package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;

import com.game.core.GameBean;
import com.game.wifiwebcam.MainActivity;
import com.game.window.WebcamService;

import app.lobby.LanLobbyScene;
import app.lobby.PhotoState;
import app.lobby.WebcamScreen;
import common.util.codec.PacketCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The protocol through the app's own classes; the far side is played with plain sockets on
 * 127.0.0.1 (the tests run where loopback is the only network).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h752dp-land")
public class NetworkTest {
    /**
     * Every socket in these tests, on both sides, uses this address, so no traffic leaves the
     * machine.
     */
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    GameBean bean;

    @Before
    public void findApp() {
        bean = (GameBean) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopAll() throws Exception {
        // Each server is stopped once it has bound its port (or given up), so no port stays taken.
        SocketServer server = bean.socketServer;
        // A server whose thread never started has nothing to wait for; stop() still runs for it.
        if (server.thread != null) {
            waitFor(() -> server.serverSocket != null || !server.thread.isAlive());
        }
        server.stop();
        if (bean.discovery.socket != null) {
            // Discovery is stopped only after its loop runs and its messenger has a handler, so
            // stop() finds both to shut down.
            waitFor(() -> bean.discovery.running && bean.discovery.messenger.handler != null);
            bean.discovery.stop();
        }
        FrameServer frameServer = bean.frameServer;
        // Cleared before the wait, so the frame server's loop ends once it sees the flag.
        frameServer.running = false;
        if (frameServer.thread != null) {
            waitFor(() -> frameServer.serverSocket != null || !frameServer.thread.isAlive());
        }
        // Closing the server socket frees port 9890 for the next test and ends a blocked accept().
        if (frameServer.serverSocket != null) {
            frameServer.serverSocket.close();
        }
        if (frameServer.handler != null) {
            // Quitting the looper ends the frame server's handler thread.
            frameServer.handler.getLooper().quit();
        }
    }

    /**
     * Skips the splash, starts the activity, then asks for scene key; 60 ms of main-looper time
     * lets the switch happen before the caller reads activity.scene.
     */
    MainActivity showScene(int key) {
        bean.splashShown = true;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        bean.nextScene = key;
        idle(60);
        return activity;
    }

    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Up to 500 rounds of a 10 ms sleep plus 10 ms of looper time, at least 5 s in all. The sleep
     * lets the app's threads run, and the idle runs what they post to the main looper. Unlike the
     * other test classes, this one fails on a timeout.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    WebcamService startCamera() {
        // Start flags 0 and start id 1.
        return Robolectric.buildService(WebcamService.class).create().startCommand(0, 1).get();
    }

    /**
     * The colour travels in the packet's tail field.
     */
    static Packet packet(int type, String name, int color) {
        Packet p = PacketCodec.create(type);
        p.name = name;
        p.tail = color;
        return p;
    }

    static void sendTcp(int port, byte[] bytes) throws IOException {
        try (Socket socket = new Socket(LOCAL, port); OutputStream out = socket.getOutputStream()) {
            out.write(bytes);
        }
    }

    static void sendUdp(DatagramSocket from, Packet p) throws IOException {
        byte[] buf = p.toBytes();
        // Every datagram goes to the app's discovery port, 19891.
        from.send(new DatagramPacket(buf, buf.length, LOCAL, 19891));
    }

    // A camera (discovery in mode 1) answers a search with its name and colour.
    @Test
    public void cameraAnswersSearch() throws Exception {
        UdpDiscovery discovery = ((LanLobbyScene) showScene(3).scene).network;
        bean.playerName = "Kitchen";
        bean.playerColor = 0xFF336699;
        // Set after the scene is up, so the already-open discovery answers as a camera.
        discovery.mode = 1;
        waitFor(() -> discovery.messenger.handler != null);
        // The answer goes to the searcher's address on 19891: this socket takes what the app sends
        // from its own 19891 there, and nothing else.
        try (DatagramSocket searcher = new DatagramSocket(); DatagramSocket answers = new DatagramSocket(null)) {
            // Address reuse lets this socket share 19891 with the app's own discovery socket.
            answers.setReuseAddress(true);
            answers.bind(new InetSocketAddress(LOCAL, 19891));
            answers.connect(LOCAL, 19891);
            // A missing answer fails the test after 5 s instead of hanging it.
            answers.setSoTimeout(5000);
            sendUdp(searcher, PacketCodec.create(4));
            byte[] buf = new byte[256];
            answers.receive(new DatagramPacket(buf, buf.length));
            // Byte layout read here: the type at offset 4, the name length at 16, the name from
            // 20, and the colour right after it. "Kitchen" is 7 bytes, so the colour sits at 27.
            assertEquals(5, PacketCodec.readInt(buf, 4));
            int nameLength = PacketCodec.readInt(buf, 16);
            assertEquals("Kitchen", new String(buf, 20, nameLength));
            assertEquals(0xFF336699, PacketCodec.readInt(buf, 20 + nameLength));
        }
    }

    // A lobby (mode 0) turns answers and announces into rows, one per host, and drops a host on
    // its goodbye.
    @Test
    public void lobbyListsCamerasOncePerHost() throws Exception {
        LanLobbyScene lobby = (LanLobbyScene) showScene(3).scene;
        try (DatagramSocket camera = new DatagramSocket()) {
            // 5 is an answer and 6 an announce. Both come from the same socket, so the second must
            // replace the row, not add one.
            sendUdp(camera, packet(5, "Hall", 0xFFFF0000));
            waitFor(() -> lobby.playerList.items.size() == 1);
            sendUdp(camera, packet(6, "Porch", 0xFF00FF00));
            // The row count stays 1, so the wait is on the name changing instead.
            waitFor(() -> "Porch".equals(lobby.playerList.items.valueAt(0).name));
            assertEquals(1, lobby.playerList.items.size());
            assertEquals(1, bean.players.size());
            SendTask row = lobby.playerList.items.valueAt(0);
            assertEquals("127.0.0.1", row.host);
            assertEquals(0xFF00FF00, row.color);
            // Type 7 is the goodbye; it carries no name.
            sendUdp(camera, PacketCodec.create(7));
            waitFor(() -> lobby.playerList.items.size() == 0);
        }
    }

    // A viewer's login reaches the camera, which records the session and answers 2; its leave (3)
    // removes the session.
    @Test
    public void cameraKeepsViewerSessions() throws Exception {
        WebcamService camera = startCamera();
        SocketServer server = bean.socketServer;
        // The answer goes to the viewer's control port, which on this one machine is the camera's
        // own: its server reads it as the viewer's would.
        List<Packet> answers = new ArrayList<>();
        // The listener passes every packet on to the camera, so sessions are still kept. It only
        // copies out the type-2 answers.
        server.listener = new ServerListener() {
            public void onPacket(Packet packet, int peerId) {
                // onPacket runs on the server's thread, while the test thread reads the list.
                synchronized (answers) {
                    if (packet.type == 2) answers.add(packet);
                }
                camera.onPacket(packet, peerId);
            }

            public void onError(int errorCode) {
            }
        };
        // Connecting before the port is bound would be refused.
        waitFor(() -> server.serverSocket != null);
        sendTcp(9891, packet(1, "Phone", 0xFF0000FF).toBytes());
        // The first viewer gets id 2; id 1 is the local session, and it stays (checked below).
        waitFor(() -> server.sessions.get(2) != null);
        SendTask session = server.sessions.get(2);
        assertEquals("Phone", session.name);
        assertEquals(0xFF0000FF, session.color);
        assertEquals("127.0.0.1", session.host);
        waitFor(() -> {
            synchronized (answers) {
                return answers.size() == 1;
            }
        });
        // The answer's extra carries the id the camera gave the session.
        assertEquals(2, answers.get(0).extra);

        sendTcp(9891, PacketCodec.create(3).toBytes());
        waitFor(() -> server.sessions.get(2) == null);
        // The leave clears clientInfos as well as sessions.
        assertNull(server.clientInfos.get(2));
        assertNotNull(server.sessions.get(1));
    }

    // The viewer's login carries the player's name and colour, from session 1 to the camera.
    @Test
    public void viewerLogsInWithNameAndColour() throws Exception {
        // The test plays the camera on 9891 before the viewer scene starts, so the viewer's
        // connect finds a listener.
        try (ServerSocket camera = new ServerSocket(9891, 5, LOCAL)) {
            camera.setSoTimeout(5000);
            bean.hostAddress = "127.0.0.1";
            bean.playerName = "Den";
            bean.playerColor = 0xFFABCDEF;
            showScene(5);
            try (Socket viewer = camera.accept()) {
                // The app's own parser reads what the viewer sent.
                Packet login = bean.socketServer.readPacket(new BufferedInputStream(viewer.getInputStream()));
                assertEquals(1, login.type);
                assertEquals(1, login.extra);
                assertEquals("Den", login.name);
                assertEquals(0xFFABCDEF, login.tail);
            }
        }
    }

    // The camera sends each frame (12-byte header, then the JPEG) to every session but its own.
    @Test
    public void cameraSendsFramesToViewers() throws Exception {
        startCamera();
        SendTask viewer = new SendTask();
        viewer.id = 2;
        viewer.host = "127.0.0.1";
        bean.socketServer.sessions.put(2, viewer);
        // The local session is skipped by its id, whatever its host.
        bean.socketServer.sessions.get(1).host = "127.0.0.1";
        try (ServerSocket frames = new ServerSocket(9890, 5, LOCAL)) {
            frames.setSoTimeout(5000);
            waitFor(() -> bean.frameServer.handler != null);
            // what 0, arg1 width 4, arg2 height 2, and an NV21 buffer of 4 * 2 * 3 / 2 = 12 bytes.
            Message.obtain(bean.frameServer.handler, 0, 4, 2, new byte[4 * 2 * 3 / 2]).sendToTarget();
            try (Socket socket = frames.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                assertEquals(4, in.readInt());
                assertEquals(2, in.readInt());
                int length = in.readInt();
                in.readFully(new byte[length]);
                // End of stream right after the JPEG: each frame gets a connection of its own.
                assertEquals(-1, in.read());
            }
            // A second connection within 500 ms would be a frame sent to the local session.
            frames.setSoTimeout(500);
            try {
                frames.accept().close();
                fail("the local session got a frame");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    /**
     * The wire form of a frame: width, height, JPEG length, then the JPEG. For 64 x 48 the header
     * ints are 64, 48 and the JPEG's size.
     */
    static byte[] frame(int width, int height) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(PacketCodec.intToBytes(width));
        frame.write(PacketCodec.intToBytes(height));
        frame.write(PacketCodec.intToBytes(jpeg.size()));
        jpeg.writeTo(frame);
        return frame.toByteArray();
    }

    // The viewer shows the stream once the camera answers 2, and reads each frame into its photo
    // state, with the size it was sent with even while this app's camera encodes a frame of its own.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewerShowsCameraFrames() throws Exception {
        bean.hostAddress = "127.0.0.1";
        WebcamScreen screen = (WebcamScreen) showScene(5).scene;
        // Both ports must be bound before the test connects to them.
        waitFor(() -> bean.socketServer.serverSocket != null && bean.frameServer.serverSocket != null);
        // A bare type-2 packet on the control port is the camera's answer that moves the screen to
        // state 2.
        sendTcp(9891, PacketCodec.create(2).toBytes());
        waitFor(() -> screen.state == 2);

        sendTcp(9890, frame(64, 48));
        PhotoState photo = screen.photoState;
        waitFor(() -> photo.bitmap != null);
        assertEquals(64, photo.frameWidth);
        assertEquals(48, photo.frameHeight);
        // The 48 frame rows are scaled to the 752-high screen: 752 / 48 ≈ 15.67.
        assertEquals(752f / 48, photo.scale, 0.001f);
        assertEquals(64, photo.bitmap.getWidth());

        // The camera's handler encodes a 4 x 2 frame once the viewer has read a 32 x 24 header.
        FrameServer frames = bean.frameServer;
        // handleMessage is called directly below, so the fields it uses are set here first.
        frames.bean = bean;
        frames.jpegOut = new ByteArrayOutputStream();
        frames.clipRect = new Rect();
        // The old array is kept to spot the next frame by identity.
        byte[] first = photo.frameData, second = frame(32, 24);
        try (Socket socket = new Socket(LOCAL, 9890); OutputStream out = socket.getOutputStream()) {
            // Only the 12-byte header goes first. The encode runs between reading the header and
            // reading the body, and the sizes must stay 32 x 24.
            out.write(second, 0, 12);
            out.flush();
            waitFor(() -> frames.width == 32);
            frames.handleMessage(Message.obtain(null, 0, 4, 2, new byte[4 * 2 * 3 / 2]));
            out.write(second, 12, second.length - 12);
        }
        waitFor(() -> photo.frameData != first);
        assertEquals(32, photo.frameWidth);
        assertEquals(24, photo.frameHeight);
    }

    // readPacket refuses a packet shorter than its header and a name longer than the packet.
    @Test
    public void readPacketRefusesBadPackets() {
        SocketServer server = new SocketServer();
        // One 4-byte int, shorter than any header.
        byte[] shortPacket = PacketCodec.intToBytes(8);
        byte[] login = packet(1, "Name", 1).toBytes();
        // The name length at offset 16 becomes 100, past the end of a packet that holds a 4-byte
        // name.
        System.arraycopy(PacketCodec.intToBytes(100), 0, login, 16, 4);
        for (byte[] bytes : new byte[][] {shortPacket, login}) {
            try {
                server.readPacket(new BufferedInputStream(new ByteArrayInputStream(bytes)));
                fail("accepted a bad packet");
            } catch (IOException expected) {
            }
        }
    }
}
