/*
 * Delivers one frame payload over a fresh TCP connection to port 9890 on the task's host, the port
 * FrameServer listens on, and then closes the connection. Closing marks the end of the frame,
 * because the receiver reads until end of stream. The task's inFlight flag is cleared whatever the
 * outcome.
 */
package app.net;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SendThread extends Thread {
    public SendTask task;

    public SendThread(SendTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        String ip = task.host;
        byte[] payload = task.payload;

        Socket socket = null;
        DataOutputStream dataOutputStream = null;
        try {
            socket = new Socket();
            socket.bind(null);
            // Disabling Nagle's algorithm sends the single write without waiting to coalesce it.
            socket.setTcpNoDelay(true);
            // A peer that cannot be reached fails after 2 seconds.
            socket.connect((new InetSocketAddress(ip, 9890)), 2000);
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataOutputStream.write(payload);
            dataOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.v("TEST", "sendTcp error:" + e);
        } finally {
            try {
                if (dataOutputStream != null) {
                    // This close is what ends the stream, and FrameServer.readFrame needs that end
                    // to finish the frame.
                    dataOutputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the flag in finally means a failed send does not block this session;
            // otherwise FrameServer would never send it another frame.
            task.inFlight = false;
        }
    }
}
