/*
 * Names a peer by host address and numeric id; PacketSender connects to the host and uses the id
 * both as the packet's extra field and as the pending-map key.
 */
package app.net;

public class PeerInfo {
    public String host;
    public int hostId;

    public PeerInfo() {

    }
}
