// Stand-in for the stats library's StatsChangeListener, told of each stats report.
package live.videosdk.android.listener;

import org.json.JSONObject;

public interface StatsChangeListener {
    void onStatsChanged(JSONObject stats);
}
