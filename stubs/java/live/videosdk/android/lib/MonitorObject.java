// Stand-in for the stats library's MonitorObject, the stats source a probe polls; nothing on this
// build produces WebRTC stats.
package live.videosdk.android.lib;

import org.json.JSONArray;

public interface MonitorObject {
    JSONArray getStats();
}
