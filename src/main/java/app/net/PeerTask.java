/*
 * Pairs a packet with the peer it must reach; PacketSender sets state to 1 after a failed send and
 * clears it back to 0 before the next pass.
 */
package app.net;

public class PeerTask {
    public PeerInfo peer;
    public Packet packet;
    public int state;
    public PeerTask(PeerInfo peer, Packet packet){
        this.peer = peer;
        this.packet = packet;
    }
}
