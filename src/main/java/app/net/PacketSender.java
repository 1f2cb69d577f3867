/*
 * Retries delivery of queued control packets to peers over TCP. Every 200 ms, while holding its
 * lock, run walks the shared pendingSends map from the SocketServer and sends each task's packet
 * to port 9891 of its peer. A task that was delivered is removed, and a task that failed stays
 * queued for the next pass. Other code can take the same lock to change the map without racing a
 * pass.
 */
package app.net;

import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

public class PacketSender implements Runnable {

    public boolean running = false;

    public ReentrantLock lock;
    public SocketServer hub;
    public SparseArray<PeerTask> pending;

    public PacketSender(SocketServer hub) {
        this.hub = hub;
        this.pending = hub.pendingSends;
        this.lock = new ReentrantLock();
    }

    public void sendPending() {
        for (int i = 0; i < this.pending.size(); i++) {
            PeerTask t = this.pending.valueAt(i);
            Packet p = t.packet;
            PeerInfo pi = t.peer;
            // Each packet is stamped with the recipient's hostId before it is serialized.
            p.extra = pi.hostId;
            String hostIP = pi.host;
            Socket sock = null;
            BufferedInputStream bis = null;
            DataOutputStream dos = null;
            try {
                sock = new Socket();
                sock.bind(null);
                // bind(null) picks an ephemeral local port, and an unreachable peer fails after
                // 200 ms instead of stalling the whole pass.
                sock.connect((new InetSocketAddress(hostIP, 9891)), 200);
                bis = new BufferedInputStream(sock.getInputStream());
                dos = new DataOutputStream(sock.getOutputStream());
                dos.write(p.toBytes());
                dos.flush();
            } catch (ConnectException e) {
                t.state = 1;
            } catch (IOException e) {
                t.state = 1;
            } finally {
                try {
                    if (bis != null) bis.close();
                    if (dos != null) dos.close();
                    if (sock != null) sock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Removal uses peer.hostId as the key, so each task has to be stored under its own
            // peer's hostId.
            if (t.state == 0) {
                int id = t.peer.hostId;
                this.pending.remove(id);
                // Stepping back stops the entry that shifts into index i from being skipped; for
                // example, removing index 0 of 3 sets i to -1, and the loop then checks the former
                // index 1.
                i--;
            } else if (t.state == 1) {
                // The failure mark is cleared so the task is tried again on the next pass.
                t.state = 0;
            }
        }
    }

    @Override
    public void run() {
        // Setting running to false stops the loop only after the current pass and sleep have
        // finished.
        this.running = true;
        while (this.running) {
            this.lock.lock();
            try {
                this.sendPending();
            } finally {
                this.lock.unlock();
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
