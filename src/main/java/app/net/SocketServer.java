/*
 * Accepts TCP connections on port 9891 on its own thread, reads one length-prefixed packet from
 * each, and passes it with the sender's peer id to the listener. Peers are kept by id in
 * clientInfos and matched by IP address. Replies wait in pendingSends for the PacketSender that
 * runs on a second thread. Every access to these maps in this class holds that sender's lock, so
 * start must run before queueReply.
 */
package app.net;

import android.util.Log;
import android.util.SparseArray;

import common.util.codec.PacketCodec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

public class SocketServer implements Runnable {
	public Thread thread;
	public boolean running;
	public ServerSocket serverSocket;
	public PacketSender watcher;
	public ServerListener listener;
	public SparseArray<SendTask> sessions = new SparseArray<SendTask>();
	public SparseArray<PeerInfo> clientInfos = new SparseArray<PeerInfo>();
	/**
	 * Holds one reply per peer id; put replaces any entry already stored for that id.
	 */
	public SparseArray<PeerTask> pendingSends = new SparseArray<PeerTask>();

	// Post a reply to the client
	public void queueReply(Packet reply) {
		// Replies for ids missing from clientInfos are dropped without notice.
		ReentrantLock lock = watcher.lock;
		lock.lock();
		try {
			int id = reply.extra;
			PeerInfo peerInfo = clientInfos.get(id);
			if (peerInfo != null) {
				PeerTask sd = new PeerTask(peerInfo, reply);
				pendingSends.put(id, sd);
			}
		} finally {
			lock.unlock();
		}
	}

	// Find the client by address, or register it under the first free id from 2 upwards
	public final PeerInfo findClient(Socket socket) {
		// Must be called under the watcher's lock. The linear scan compares IP address strings, so
		// a reconnecting client keeps its id.
		PeerInfo result;
		String host = socket.getInetAddress().getHostAddress();
		for (int i = 0; i < clientInfos.size(); i++) {
			result = clientInfos.valueAt(i);
			if (result.host.equals(host)) {
				return result;
			}
		}
		result = new PeerInfo();
		result.host = host;

		int clientId;
		// Takes the first unused id: with 2 and 3 taken, a new peer gets 4.
		for (clientId = 2; clientId >= 0 && clientInfos.get(clientId) != null; clientId++) {
		}
		result.hostId = clientId;
		clientInfos.put(clientId, result);

		return result;
	}

	// Read packet
	public final Packet readPacket(BufferedInputStream stream) throws IOException {
		// Message length
		Packet result = new Packet();
		// A 4-byte length comes first. The body holds type, extra and a name flag as ints; when
		// the flag is 1, a name length, the name bytes and a tail int follow.
		byte[] header = readBody(stream, 4);
		int msgLen = PacketCodec.readInt(header, 0);

		if (msgLen > 0) {
			// 12 bytes hold the three leading ints; a length of 0 or less skips the body and
			// yields type 0.
			if (msgLen < 12) {
				throw new IOException("Packet too short: " + msgLen);
			}
			// Message data
			byte[] data = readBody(stream, msgLen);
			result.type = PacketCodec.readInt(data, 0);
			result.extra = PacketCodec.readInt(data, 4);
			result.hasName = PacketCodec.readInt(data, 8);
			if (result.hasName == 1) {
				if (data.length < 16) {
					throw new IOException("Packet too short: " + msgLen);
				}
				int nameLen = PacketCodec.readInt(data, 12);
				// The name starts at 16 and the tail needs 4 bytes after it, so nameLen may be at
				// most length - 20; a 30-byte body allows a name of up to 10 bytes.
				if (nameLen < 0 || nameLen > data.length - 20) {
					throw new IOException("Invalid name length: " + nameLen);
				}
				result.name = new String(data, 16, nameLen);
				result.tail = PacketCodec.readInt(data, 16 + nameLen);
			}
		} else {
			result.type = 0;
		}
		return result;
	}

	/**
	 * Loops because one read may return fewer bytes than asked. Chunks are at most 4096, so len
	 * 10000 takes reads of up to 4096, 4096 and 1808 bytes. If the stream ends early, it throws
	 * EOFException.
	 */
	private static byte[] readBody(BufferedInputStream stream, int len) throws IOException {
		int chunkSize = Math.min(len, 4096);
		ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = stream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			body.write(chunk, 0, n);
			remaining -= n;
		}
		return body.toByteArray();
	}

	/**
	 * Closing serverSocket makes a blocked accept in run throw, and with running false the loop
	 * ends.
	 */
	public void stop() {
		if (running) {
			running = false;
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.v("TEST", "stop e:" + e);
			}
		}
		if (watcher != null) {
			watcher.running = false;
			// The maps are cleared under the same lock that queueReply and findClient take.
			watcher.lock.lock();
		}
		sessions.clear();
		clientInfos.clear();
		pendingSends.clear();
		if (watcher != null) {
			watcher.lock.unlock();
		}
	}

	/**
	 * If the port cannot be bound, the listener gets error 0 and the null check ends the loop.
	 */
	@Override
	public void run() {
		serverSocket = null;
		try {
			serverSocket = new ServerSocket(9891);
		} catch (IOException e) {
			Log.v("TEST", "serverSocket e:" + e.toString());
			listener.onError(0);
		}
		while (running) {
			if (serverSocket != null) {
				Socket socket = null;
				BufferedInputStream in = null;
				DataOutputStream out = null;
				try {
					// Only one packet is read per connection, and finally closes the socket
					// whether or not the read worked.
					socket = serverSocket.accept();
					in = new BufferedInputStream(socket.getInputStream());
					out = new DataOutputStream(socket.getOutputStream());

					watcher.lock.lock();
					PeerInfo peerInfo = findClient(socket);
					watcher.lock.unlock();
					Packet packet = readPacket(in);
					// onPacket runs on this server thread.
					listener.onPacket(packet, peerInfo.hostId);
				} catch (IOException e) {
					e.printStackTrace();
					Log.v("TEST", "run e:" + e.toString());
				} finally {
					try {
						if (in != null)
							in.close();
						if (out != null)
							out.close();
						if (socket != null)
							socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				break;
			}
		}
	}
	
	/**
	 * running is set before the thread starts, so run's loop does not exit at once.
	 */
	public final void start(){
		running = true;
		thread = new Thread(this);
		thread.start();

		watcher = new PacketSender(this);
		new Thread(watcher).start();
	}

}
