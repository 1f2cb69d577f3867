/*
 * Streams camera frames to peers and receives theirs over TCP on port 9890. handleMessage runs on
 * the camera handler thread set up by HandlerStarter: it compresses an NV21 preview frame to JPEG,
 * builds a 12-byte header followed by the image, and starts a SendThread for each idle session.
 * run, on its own thread, accepts one connection per incoming frame, reads it through readFrame
 * and hands it to peer.setFrame. jpegOut and clipRect are not created here and must be set before
 * the first message arrives.
 */
package app.net;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import app.lobby.WebcamScreen;

import common.util.codec.PacketCodec;

import com.game.core.GameBean;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class FrameServer implements Runnable, Handler.Callback {
    public ServerSocket serverSocket;
    public boolean running = false;
    /**
     * Reused scratch space for each 4-byte header integer read in readFrame.
     */
    public byte[] intBuf = new byte[4];
    public int width;
    public int height;
    public ByteArrayOutputStream jpegOut;
    /**
     * Chunk buffer for copying the JPEG body from the socket until end of stream.
     */
    public byte[] readBuffer = new byte[2048];
    public byte[] fBuff;
    // The last frame read from a peer: the run thread's own, as are width and height (the camera
    // handler keeps to fBuff and its message's sizes)
    public byte[] peerFrame;
    public WebcamScreen peer;
    public GameBean bean;
    public Thread thread;
    public Handler handler;
    public Rect clipRect;

    /**
     * Copies the encoded value into fBuff at start and returns the next offset, so successive
     * calls advance 0, 4, 8, 12.
     */
    public final int appendIntToBuff(int start, int value) {
        byte[] bb = PacketCodec.intToBytes(value);
        System.arraycopy(bb, 0, fBuff, start, bb.length);
        return start + 4;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The message carries the raw NV21 bytes in obj, the width in arg1 and the height in arg2.
        byte[] data = (byte[]) msg.obj;
        int width = msg.arg1;
        int height = msg.arg2;
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        clipRect.set(0, 0, width, height);
        jpegOut.reset();
        yuvImage.compressToJpeg(clipRect, 80, jpegOut);
        byte[] jpeg = jpegOut.toByteArray();
        // header: width, height, jpeg length
        int frameLen = jpeg.length + 12;
        // The buffer is reallocated only when the frame size changes, otherwise the same array is
        // overwritten.
        if (fBuff == null) {
            fBuff = new byte[frameLen];
        } else if (fBuff.length != frameLen) {
            fBuff = new byte[frameLen];
        }
        int curPos = 0;
        curPos = appendIntToBuff(curPos, width);//pos:0
        curPos = appendIntToBuff(curPos, height);//pos:4
        curPos = appendIntToBuff(curPos, jpeg.length);//pos:8
        System.arraycopy(jpeg, 0, fBuff, curPos, jpeg.length);
        SparseArray<SendTask> allTasks = bean.socketServer.sessions;
        for (int i = 0; i < allTasks.size(); i++) {
            SendTask currentTask = allTasks.valueAt(i);
            // The session with id 1 is never sent frames.
            if (currentTask.id != 1) {
                // A session whose previous send is still running skips this frame, so a slow peer
                // drops frames instead of queueing them.
                if (!currentTask.inFlight && currentTask.host != null) {
                    // The flag is set before the thread starts, and SendThread clears it when
                    // finished.
                    currentTask.inFlight = true;
                    if (currentTask.payload == null) {
                        currentTask.payload = new byte[fBuff.length];
                    } else {
                        if (currentTask.payload.length != fBuff.length) {
                            currentTask.payload = new byte[fBuff.length];
                        }
                    }
                    // The copy gives the sending thread its own bytes, so the next frame written
                    // into fBuff cannot change data that is still being sent.
                    System.arraycopy(fBuff, 0, currentTask.payload, 0, currentTask.payload.length);
                    new SendThread(currentTask).start();
                }
            }
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }

    @Override
    public void run() {
        serverSocket = null;

        try {
            // A bind failure posts message 16 to the action handler and leaves serverSocket null,
            // so the accept loop never runs.
            serverSocket = new ServerSocket(9890);
        } catch (IOException e) {
            peer.gameBean.actionHandler.sendEmptyMessage(16);
            e.printStackTrace();
        }
        // running starts false and must be set true before this thread starts, or the loop exits
        // at once.
        while (running && serverSocket != null) {
            Socket c = null;
            BufferedInputStream bis = null;
            try {
                c = serverSocket.accept();
                bis = new BufferedInputStream(c.getInputStream());
                readFrame(bis);
                // Reached only when readFrame did not throw, so a frame whose length check fails
                // is logged and dropped.
                peer.setFrame(width, height, peerFrame);
            } catch (IOException e) {
                Log.v("TEST", "E:" + e.toString());
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (c != null) {
                        c.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void readFrame(BufferedInputStream bis) throws IOException {
        int n;
        DataInputStream header = new DataInputStream(bis);
        // readFully throws if the connection ends before the three 4-byte header integers have
        // arrived.
        header.readFully(intBuf);
        width = PacketCodec.bytesToInt(intBuf);
        header.readFully(intBuf);
        height = PacketCodec.bytesToInt(intBuf);
        ByteArrayOutputStream imageDecodedStream = new ByteArrayOutputStream();
        header.readFully(intBuf);
        int arLen = PacketCodec.bytesToInt(intBuf);
        // The body is read until end of stream, so each sender has to close its connection after
        // one frame, as SendThread does.
        n = bis.read(readBuffer);
        while (n != -1) {
            imageDecodedStream.write(readBuffer, 0, n);
            n = bis.read(readBuffer);
        }
        peerFrame = imageDecodedStream.toByteArray();
        // For example, a header announcing 5000 bytes followed by 4990 received bytes throws,
        // although width, height and peerFrame have already been overwritten.
        if (arLen != peerFrame.length) {
            throw new IOException("size:" + arLen + " length:" + peerFrame.length);
        }
    }
}
