/*
 * Runs LAN discovery over UDP on a socket that must be assigned before run starts. run receives
 * datagrams, parses them in Packet's layout and dispatches by mode: mode 1 answers type 4 probes
 * by posting code 2 with the sender's IP to the ControlHandler, while mode 0 passes every packet
 * to the lobby listener. sendPacket broadcasts to port 19891 on the first broadcast address found.
 * stop closes the socket, which unblocks receive, and quits the ControlHandler's looper.
 */
package app.net;

import android.os.Message;
import android.util.Log;

import app.lobby.LanLobbyScene;

import common.util.codec.PacketCodec;

import com.game.core.GameBean;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class UdpDiscovery implements Runnable {

	public LanLobbyScene listener;
	public InetAddress broadcastAddress;
	public ControlHandler messenger;
	public MulticastSocket socket;
	public int mode;
	public boolean running;
	public GameBean bean;

	public UdpDiscovery(GameBean bean) {
		this.bean = bean;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw, and with running now false the loop ends.
	 */
	public void stop() {
		if (this.running) {
			this.running = false;
			this.socket.close();
		}
		this.socket.close();
		this.messenger.handler.getLooper().quit();
	}

	/**
	 * Takes the first non-null broadcast address in enumeration order, and the labeled break
	 * leaves both loops at once. If none is found, broadcastAddress stays null.
	 */
	public final void initBroadcast() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			search: while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				for (InterfaceAddress ia : networkInterface
						.getInterfaceAddresses()) {
					InetAddress broadcast = ia.getBroadcast();
					if (broadcast != null) {
						this.broadcastAddress = broadcast;
						break search;
					}
				}
			}
		} catch (SocketException e) {
			Log.v("TEST","initBroadcast e:"+e.toString());
		}
	}

	public void run() {
		// The one 10000-byte buffer is reused, so each receive overwrites the previous datagram.
		byte[] buf = new byte[10000];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		this.running = true;
		while (this.running) {
			try {
				this.socket.receive(packet);
				Packet p = new Packet();
				String fromIP = packet.getAddress().getHostAddress();
				int pos = 0;
				int len = PacketCodec.readInt(buf, pos);//len
				pos+=4;
				p.type = PacketCodec.readInt(buf, pos);//type
				pos+=4;
				p.extra = PacketCodec.readInt(buf, pos);//extra
				pos+=4;
				p.hasName = PacketCodec.readInt(buf,pos);//hasName
				pos+=4;
				if(p.hasName==1){
					int nameLen = PacketCodec.readInt(buf, pos);//nameLen
					pos+=4;
					// The name has to fit before the 4-byte tail inside the received length; for
					// example, a 27-byte datagram with pos at 16 allows at most 27 - 16 - 4 = 7
					// bytes, so "Bob" fits. A bad packet is skipped and the loop carries on.
					if (nameLen < 0 || nameLen > packet.getLength() - pos - 4) {
						Log.v("TEST", "bad name length:" + nameLen);
						continue;
					}
					p.name = new String(buf,pos,nameLen);//name
					pos+=nameLen;
					p.tail = PacketCodec.readInt(buf,pos);//tail
					pos+=4;
				}
				// Mode 1 only answers type 4 probes and ignores other packets, while mode 0
				// forwards every parsed packet.
				if (this.mode == 1) {
					if (p.type == 4) {
						Message out = new Message();
						out.what = 2;
						out.obj = fromIP;
						this.messenger.handler.sendMessage(out);
					}
				} else if (this.mode == 0) {
					this.listener.onPeerPacket(p, fromIP);
				}
			} catch (IOException e) {
				Log.v("TEST", "error:" + e.toString());
				e.printStackTrace();
			}
		}		
	}

	/**
	 * When no broadcast address is known yet, this call only looks one up and drops the packet, so
	 * the next call is the first to send.
	 */
	public void sendPacket(Packet p) {
		if (this.broadcastAddress != null) {
			byte[] buf = p.toBytes();
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length,
						this.broadcastAddress, 19891);
				this.socket.send(packet);
			} catch (SocketException e) {
				Log.v("TEST", "sendPacket Socket:"+e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.v("TEST", "sendPacket IO:"+e.toString());
				e.printStackTrace();
			}
		} else {
			this.initBroadcast();
		}
	}

}
