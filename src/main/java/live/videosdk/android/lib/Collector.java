/*
 * Turns raw connection statistics into a running per-peer metric and hands a simplified summary to
 * listeners. collectStats drives each round. It reads the stats array from the monitoring object
 * in the config and divides each non-zero timestamp by 1000. It then passes the array and the last
 * stored report to analyze, appends the result to the report history and calls
 * fireOnStatsCollected. analyze starts a new metric from the previous one and files values from
 * Extractor under audio, video or other sections, keyed by ssrc where one is given.
 * fireOnStatsCollected reshapes those sections into flat audio and video entries for each
 * listener.
 */
package live.videosdk.android.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.android.listener.StatsChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Collector {

    /**
     * Kept alongside id, which is derived from it in the constructor.
     */
    private String probeId;
    private String id;
    /**
     * Used as the Timber tag for this collector's log lines.
     */
    private String moduleName;
    private String state;
    /**
     * History of analyze results in call order; only the last element is read, as the base for the
     * next round.
     */
    private JSONArray statsReports = new JSONArray();
    /**
     * Must hold name, meetingId and peerId strings and a MonitorObject under monitoringObject,
     * otherwise analyze returns null or collectStats fails.
     */
    private JSONObject config;
    /**
     * Copy-on-write so listeners can be added or removed while fireOnStatsCollected iterates, and
     * duplicates are allowed.
     */
    List<StatsChangeListener> statsChangeListenerList = new CopyOnWriteArrayList<>();

    Collector(JSONObject config, String probeId) {

        // For probeId "p1" the id is "collector-p1", which also becomes the log tag.
        this.id = "collector-".concat(probeId);
        this.moduleName = this.id;
        this.probeId = probeId;
        this.config = config;

        // If the IDLE lookup throws, the stack trace is printed and state stays null.
        try {
            this.state = DataModels.getCollectorState().getString("IDLE");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adding the same listener twice makes it receive each report twice.
     */
    public void addStateChangeListener(StatsChangeListener statsChangeListener) {
        this.statsChangeListenerList.add(statsChangeListener);
        Timber.tag(this.moduleName).d("add state changed listener");
    }

    /**
     * Removes one occurrence; a listener added twice stays registered once.
     */
    public void removeStateChangeListener(StatsChangeListener statsChangeListener) {
        this.statsChangeListenerList.remove(statsChangeListener);
    }

    /**
     * Builds a fresh metric seeded from oldMetric and returns it, or null when config lacks name,
     * meetingId or peerId, or oldMetric lacks count. A failure inside one stat only skips that
     * stat.
     */
    public JSONObject analyze(JSONArray stats, JSONObject oldMetric) {

        JSONObject currentMetric = DataModels.getDefaultMetric(oldMetric);

        try {

            currentMetric.put("name", config.getString("name"));
            currentMetric.put("meetingId", config.getString("meetingId"));
            currentMetric.put("peerId", config.getString("peerId"));
            // The count grows by one per round: no previous metric gives 1, and an old count of 4
            // gives 5.
            currentMetric.put("count", (oldMetric != null) ? (oldMetric.getInt("count") + 1) : 1);

            // Stays 0 until a stat with a non-zero timestamp is seen; for stat timestamps 0, 1500,
            // 1600 the report timestamp is 1500.
            Long timestamp = Long.valueOf("0");

            for (int index = 0; index < stats.length(); index++) {
                // a broken stat entry is skipped, the remaining entries are still analyzed
                try {
                    JSONObject stat = (JSONObject) stats.get(index);
                    Long statTimestamp = stat.getLong("timestamp");

                    if ((timestamp == 0) && (statTimestamp != 0)) {
                        timestamp = statTimestamp;
                    }

                    // Each extracted entry is used only if it has a type, naming a section of
                    // currentMetric, and a value object whose keys are copied in.
                    JSONArray extractedMetrics = Extractor.extract(stat, currentMetric, currentMetric.getString("name"), null);

                    for (int metricIndex = 0; metricIndex < extractedMetrics.length(); metricIndex++) {

                        JSONObject extractedMetric = (JSONObject) extractedMetrics.get(metricIndex);

                        if ((!extractedMetric.has("type")) || (!extractedMetric.has("value"))) {
                            continue;
                        }

                        String type = extractedMetric.getString("type");

                        if (extractedMetric.has("ssrc")) {
                            String ssrcId = extractedMetric.getString("ssrc");
                            JSONObject ssrcItem;
                            // getJSONObject throws if currentMetric has no section for this type,
                            // which skips the rest of this stat through the outer catch.
                            if (currentMetric.getJSONObject(type).has(ssrcId)) {
                                ssrcItem = currentMetric.getJSONObject(type).getJSONObject(ssrcId);
                            } else {
                                ssrcItem = new JSONObject();
                            }

                            // A first sighting of an ssrc gets defaults picked from the section
                            // type and the raw stat type, tagged with its ssrc and stored under
                            // that key in the section.
                            if (ssrcItem.length() == 0) {
                                ssrcItem = getDefaultSSRCMetric(type, stat.getString("type"));
                                JsonUtils.jsonPut(ssrcItem, "ssrc", ssrcId);
                                JsonUtils.jsonPut(currentMetric.getJSONObject(type), ssrcId, ssrcItem);
                            }

                            // Later values overwrite earlier ones for the same key, so the last
                            // stat that reports a key wins; a single key that fails to copy is
                            // skipped without dropping the others.
                            for (Iterator<String> iter = extractedMetric.getJSONObject("value").keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                try {
                                    JsonUtils.jsonPut(ssrcItem, key, extractedMetric.getJSONObject("value").get(key));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Entries without an ssrc write their values straight onto the section
                            // itself instead of a per-stream entry.
                            for (Iterator<String> iter = extractedMetric.getJSONObject("value").keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                try {
                                    JsonUtils.jsonPut(currentMetric.getJSONObject(type), key, extractedMetric.getJSONObject("value").get(key));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            currentMetric.put("timestamp", timestamp);


        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return currentMetric;
    }

    /**
     * Audio sections pick the audio defaults and all other types the video ones; an inbound-rtp
     * stat type picks the inbound variant and any other stat type the outbound one. For audio with
     * an outbound stat type this returns the audio outbound defaults. Returns null only if a
     * DataModels lookup throws.
     */
    public JSONObject getDefaultSSRCMetric(String type, String statType) {

        try {
            if (type.equals(DataModels.getValue().getString("AUDIO"))) {
                if (statType.equals(DataModels.getType().getString("INBOUND_RTP"))) {
                    return DataModels.getDefaultAudioMetricIn();
                } else {
                    return DataModels.getDefaultAudioMetricOut();
                }
            } else {
                if (statType.equals(DataModels.getType().getString("INBOUND_RTP"))) {
                    return DataModels.getDefaultVideoMetricIn();
                } else {
                    return DataModels.getDefaultVideoMetricOut();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the stats array after timestamp scaling, null when getStats gives none or a JSON
     * step fails; a monitoringObject of another type throws a ClassCastException that is not
     * caught here.
     */
    @Async
    public JSONArray collectStats() {

        try {
            JSONArray jsonArray = ((MonitorObject) config.get("monitoringObject")).getStats();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Timestamps are scaled in place by long division, so 1500999 becomes 1500;
                    // missing or zero timestamps are left as they are.
                    Long timeStamp = jsonArray.getJSONObject(i).optLong("timestamp", 0);
                    if (timeStamp != 0) {
                        JsonUtils.jsonPut(jsonArray.getJSONObject(i), "timestamp", timeStamp / 1000);
                    }
                }
                JSONObject lastReport = null;
                // The first round has no history, so analyze gets null and starts the count at 1.
                if (statsReports.length() > 0) {
                    lastReport = (JSONObject) statsReports.get(statsReports.length() - 1);
                }

                JSONObject report = analyze(jsonArray, lastReport);
                statsReports.put(report);
                fireOnStatsCollected(report);

            }
            return jsonArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Does nothing when no listener is registered. Otherwise it builds a report with meetingId,
     * peerId, name and one flat entry per audio and video stream, then passes that same object to
     * every listener.
     */
    public void fireOnStatsCollected(JSONObject stats) {

        if (!statsChangeListenerList.isEmpty()) {

            JSONObject reportToSend = new JSONObject();

            try {

                JsonUtils.jsonPut(reportToSend, "meetingId", stats.getString("meetingId"));
                JsonUtils.jsonPut(reportToSend, "peerId", stats.getString("peerId"));
                JsonUtils.jsonPut(reportToSend, "name", stats.getString("name"));
                JsonUtils.jsonPut(reportToSend, "audio", new JSONArray());
                JsonUtils.jsonPut(reportToSend, "video", new JSONArray());

                // The iterator is advanced once per index up to the section's key count, and
                // next() runs before any lookup can throw, so a broken entry still moves on to the
                // next key.
                Iterator<String> audioKeys = stats.getJSONObject("audio").keys();

                for (int audioIndex = 0; audioIndex < stats.getJSONObject("audio").length(); audioIndex++) {
                    // a broken audio entry is skipped, the remaining entries are still reported
                    try {
                        JSONObject aStat = stats.getJSONObject("audio").getJSONObject(audioKeys.next());
                        JSONObject usStat = new JSONObject();

                        DataModels.getInfrastructureValue();
                        // Audio entries carry the infrastructure string unchanged, while video
                        // entries below carry it in upper case.
                        JsonUtils.jsonPut(usStat, "network", stats.getJSONObject("network").getString("infrastructure"));
                        JsonUtils.jsonPut(usStat, "timestamp", stats.getLong("timestamp"));

                        // A direction that is neither inbound nor outbound still yields an entry
                        // holding only network and timestamp.
                        if (aStat.getString("direction").equals(DataModels.getDirection().getString("INBOUND"))) {
                            JsonUtils.jsonPut(usStat, "codec", (aStat.getJSONObject("codec_in").has("mime_type")) ? aStat.getJSONObject("codec_in").getString("mime_type") : null);
                            JsonUtils.jsonPut(usStat, "jitter", aStat.get("delta_jitter_ms_in"));
                            JsonUtils.jsonPut(usStat, "bitrate", aStat.get("delta_kbs_in"));
                            JsonUtils.jsonPut(usStat, "packetsLost", aStat.get("delta_packets_lost_in"));
                            // rtt stays 0.0 unless the report has a data section with
                            // delta_rtt_connectivity_ms; the same rule holds for every entry.
                            Double rtt = 0.0;

                            if (stats.has("data")) {
                                if (stats.getJSONObject("data").has("delta_rtt_connectivity_ms")) {
                                    rtt = stats.getJSONObject("data").getDouble("delta_rtt_connectivity_ms");
                                }
                            }

                            JsonUtils.jsonPut(usStat, "rtt", rtt);

                            JsonUtils.jsonPut(usStat, "totalPackets", aStat.get("delta_packets_in"));

                            JsonUtils.jsonPut(usStat, "concealmentEvents", aStat.get("delta_concealment_events"));

                            // getInt throws when this field is missing, and the catch below then
                            // drops this whole audio entry, since it is only appended at the end
                            // of the try.
                            JsonUtils.jsonPut(usStat, "removedSampleForAccelaration", aStat.getInt("delta_removed_samples_for_accelaration"));

                            JsonUtils.jsonPut(usStat, "insertedSamplesForDecelaration", aStat.getInt("delta_inserted_samples_for_decelaration"));

                        } else if (aStat.getString("direction").equals(DataModels.getDirection().getString("OUTBOUND"))) {
                            JsonUtils.jsonPut(usStat, "codec", (aStat.getJSONObject("codec_out").has("mime_type")) ? aStat.getJSONObject("codec_out").getString("mime_type") : null);
                            JsonUtils.jsonPut(usStat, "jitter", aStat.get("delta_jitter_ms_out"));
                            JsonUtils.jsonPut(usStat, "bitrate", aStat.get("delta_kbs_out"));
                            JsonUtils.jsonPut(usStat, "packetsLost", aStat.get("delta_packets_lost_out"));

                            Double rtt = 0.0;

                            if (stats.has("data")) {
                                if (stats.getJSONObject("data").has("delta_rtt_connectivity_ms")) {
                                    rtt = stats.getJSONObject("data").getDouble("delta_rtt_connectivity_ms");
                                }
                            }

                            JsonUtils.jsonPut(usStat, "rtt", rtt);

                            // Unlike the inbound branch, this reads the packet count through
                            // getDouble, which throws if the key is missing.
                            JsonUtils.jsonPut(usStat, "totalPackets", aStat.getDouble("delta_packets_out"));

                        }

                        reportToSend.getJSONArray("audio").put(usStat);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Keys are copied into a list so the loop can fetch them by position. This loop
                // has no per-entry catch, so one broken video entry ends the video array and
                // listeners get the entries built so far.
                JSONObject videoStats = stats.getJSONObject("video");
                List<String> keys = new ArrayList<String>();
                videoStats.keys().forEachRemaining(keys::add);


                for (int videoIndex = 0; videoIndex < videoStats.length(); videoIndex++) {

                    String key = keys.get(videoIndex);
                    JSONObject vStat = videoStats.getJSONObject(key);
                    JSONObject uvStat = new JSONObject();


                    // Locale.ROOT keeps the upper-casing the same whatever the device language is.
                    JsonUtils.jsonPut(uvStat, "network", stats.getJSONObject("network").getString("infrastructure").toUpperCase(Locale.ROOT));
                    JsonUtils.jsonPut(uvStat, "timestamp", stats.getLong("timestamp"));

                    if (vStat.getString("direction").equals(DataModels.getDirection().getString("INBOUND"))) {
                        JsonUtils.jsonPut(uvStat, "codec", (vStat.getJSONObject("codec_in").has("mime_type")) ? vStat.getJSONObject("codec_in").getString("mime_type") : null);
                        JsonUtils.jsonPut(uvStat, "jitter", vStat.get("delta_jitter_ms_in"));
                        JsonUtils.jsonPut(uvStat, "bitrate", vStat.get("delta_kbs_in"));
                        JsonUtils.jsonPut(uvStat, "packetsLost", vStat.get("delta_packets_lost_in"));
                        Double rtt = 0.0;

                        if (stats.has("data")) {
                            if (stats.getJSONObject("data").has("delta_rtt_connectivity_ms")) {
                                rtt = stats.getJSONObject("data").getDouble("delta_rtt_connectivity_ms");
                            }
                        }

                        JsonUtils.jsonPut(uvStat, "rtt", rtt);

                        JsonUtils.jsonPut(uvStat, "totalPackets", vStat.get("delta_packets_in"));

                        // An empty size object is filled with zero width, height and framerate, so
                        // listeners always find all three keys.
                        JSONObject size_in = vStat.getJSONObject("size_in");
                        if (size_in.length() == 0) {
                            JsonUtils.jsonPut(size_in, "width", 0);
                            JsonUtils.jsonPut(size_in, "height", 0);
                            JsonUtils.jsonPut(size_in, "framerate", 0);
                        }

                        JsonUtils.jsonPut(uvStat, "size", size_in);

                        // trackId is copied only when present and only for inbound video.
                        if (vStat.has("trackId")) {
                            JsonUtils.jsonPut(uvStat, "trackId", vStat.getString("trackId"));
                        }

                        JsonUtils.jsonPut(uvStat, "pauseCount", vStat.get("pause_count"));

                        JsonUtils.jsonPut(uvStat, "totalPausesDuration", vStat.get("total_pauses_duration"));

                        JsonUtils.jsonPut(uvStat, "freezeCount", vStat.get("freeze_count"));

                        JsonUtils.jsonPut(uvStat, "totalFreezesDuration", vStat.get("total_freezes_duration"));


                    } else if (vStat.getString("direction").equals(DataModels.getDirection().getString("OUTBOUND"))) {
                        JsonUtils.jsonPut(uvStat, "codec", (vStat.getJSONObject("codec_out").has("mime_type")) ? vStat.getJSONObject("codec_out").getString("mime_type") : null);
                        JsonUtils.jsonPut(uvStat, "jitter", vStat.get("delta_jitter_ms_out"));
                        JsonUtils.jsonPut(uvStat, "bitrate", vStat.get("delta_kbs_out"));
                        JsonUtils.jsonPut(uvStat, "packetsLost", vStat.get("delta_packets_lost_out"));

                        Double rtt = 0.0;

                        if (stats.has("data")) {
                            if (stats.getJSONObject("data").has("delta_rtt_connectivity_ms")) {
                                rtt = stats.getJSONObject("data").getDouble("delta_rtt_connectivity_ms");
                            }
                        }

                        JsonUtils.jsonPut(uvStat, "rtt", rtt);

                        JsonUtils.jsonPut(uvStat, "totalPackets", vStat.get("delta_packets_out"));

                        // Only outbound video entries carry the limitation object.
                        JsonUtils.jsonPut(uvStat, "limitation", vStat.getJSONObject("limitation_out"));

                        JSONObject size_out = vStat.getJSONObject("size_out");
                        if (size_out.length() == 0) {
                            JsonUtils.jsonPut(size_out, "width", 0);
                            JsonUtils.jsonPut(size_out, "height", 0);
                            JsonUtils.jsonPut(size_out, "framerate", 0);
                        }

                        JsonUtils.jsonPut(uvStat, "size", size_out);
                    }

                    reportToSend.getJSONArray("video").put(uvStat);


                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Listeners are called even after a JSON failure, with whatever was built so far. The
            // list is copy-on-write, so a listener may add or remove listeners in onStatsChanged.
            for (StatsChangeListener statsChangeListener : statsChangeListenerList) {
                // One log line is written per listener notified, not one per report.
                Timber.tag(this.moduleName).d("stat collected");
                statsChangeListener.onStatsChanged(reportToSend);
            }

        }

    }
}
