/*
 * Handles discovery control messages on its own looper thread, turning each message code into a
 * UDP packet sent through the shared UdpDiscovery socket. Most codes broadcast through
 * discovery.sendPacket, while code 2 replies directly to one host whose address arrives in the
 * message. Player name and colour come from the shared GameBean. The handler field stays null
 * until run has started the looper, so other threads must wait for it before posting messages.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import common.util.codec.PacketCodec;

import com.game.core.GameBean;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class ControlHandler implements Runnable, Handler.Callback {
    public Handler handler;
    public GameBean bean;
    public UdpDiscovery discovery;

    public ControlHandler(GameBean bean, UdpDiscovery discovery){
        this.bean = bean;
        this.discovery = discovery;
    }

    @Override
    public void run() {
        Looper.prepare();
        // The Handler is built on this thread's looper with this object as callback, so every
        // posted message is handled here, off the caller's thread.
        this.handler = new Handler(Looper.myLooper(), this);
        // Message 1 is queued before the loop starts, so the first thing the looper does is
        // broadcast a type 4 packet.
        this.handler.sendEmptyMessage(1);
        Looper.loop();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes map to packet types: 1 broadcasts type 4, 2 unicasts type 5, 3 broadcasts type 6
        // carrying name and colour, and 4 broadcasts type 7.
        switch (msg.what) {
            case 1:
                discovery.sendPacket(PacketCodec.create(4));
                break;
            case 2:
                // reply directly to the host that sent the request
                String host = (String) msg.obj;
                Packet pp = PacketCodec.create(5);
                pp.name = bean.playerName;
                pp.tail = bean.playerColor;
                byte[] buf = pp.toBytes();
                try {
                    // The reply goes to the requester's address on port 19891, the same port that
                    // sendPacket broadcasts to.
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, new InetSocketAddress(host, 19891));
                    discovery.socket.send(packet);
                } catch (SocketException e) {
                    Log.v("TEST", "sendPacket Socket:" + e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.v("TEST", "sendPacket IO:" + e.toString());
                    e.printStackTrace();
                }
                break;
            case 3:
                pp = PacketCodec.create(6);
                pp.name = bean.playerName;
                pp.tail = bean.playerColor;
                discovery.sendPacket(pp);
                break;
            case 4:
                discovery.sendPacket(PacketCodec.create(7));
        }
        // Returning true marks every message as consumed, so the Handler's own handleMessage is
        // never reached.
        return true;
    }
}
