// Stand-in for the voice SDK's Peer: one remote participant as the room store holds it.
package live.videosdk.rtc.android.lib.model;

import org.json.JSONObject;

public class Peer {
    private final String id;
    private final JSONObject info;

    /** info is the peer's join record: id, displayName, mode and metaData. */
    public Peer(String id, JSONObject info) {
        this.id = id;
        this.info = info;
    }

    public String getId() {
        return id;
    }

    public JSONObject getInfo() {
        return info;
    }
}
