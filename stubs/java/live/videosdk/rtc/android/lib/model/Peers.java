// Stand-in for the voice SDK's Peers: the remote participants by id.
package live.videosdk.rtc.android.lib.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Peers {
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();

    public void addPeer(Peer peer) {
        peers.put(peer.getId(), peer);
    }

    public Peer removePeer(String peerId) {
        return peers.remove(peerId);
    }

    public Peer getPeer(String peerId) {
        return peers.get(peerId);
    }

    public List<Peer> getAllPeers() {
        return new ArrayList<>(peers.values());
    }

    public void clear() {
        peers.clear();
    }
}
