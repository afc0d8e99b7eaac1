// Stand-in for the stats library's Probe, which polls WebRTC stats; nothing on this build produces
// them, so starting and stopping do nothing.
package live.videosdk.android.lib;

import org.json.JSONObject;

public class Probe {
    public Probe(JSONObject config) {
    }

    public void start() {
    }

    public void stop() {
    }
}
