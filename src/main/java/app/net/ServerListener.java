/*
 * Receives decoded packets with the sender's peer id, and server error codes.
 */
package app.net;

public interface ServerListener {
	public void onPacket(Packet packet, int peerId);

	public void onError(int errorCode);
}
