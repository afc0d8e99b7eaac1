/*
 * Keeps a list of Probe objects built from one shared JSON config, which falls back to defaults
 * when none is given. addNewProbe merges a monitoring object, per-probe options and that config
 * into a new Probe and records it; the remove, start-all and stop-all methods then act on the
 * list.
 */
package live.videosdk.android.lib;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VideoSDKMetrics {

  private static String TAG = "VideoSDKMetrics";

  ArrayList<Probe> probes = new ArrayList<Probe>();

  JSONObject config;

  /**
   * A null or empty config is replaced by defaults: refreshEvery 2000, startAfter 0, stopAfter -1,
   * verbose false, and peerId, meetingId and name each set to its own key name.
   */
  public VideoSDKMetrics(JSONObject config) {
    if (config != null && config.length() != 0) {
      this.config = config;
    } else {
      JSONObject defaultConfig = new JSONObject();

      JsonUtils.jsonPut(defaultConfig, "refreshEvery", 2000);
      JsonUtils.jsonPut(defaultConfig, "startAfter", 0);
      JsonUtils.jsonPut(defaultConfig, "stopAfter", -1);
      JsonUtils.jsonPut(defaultConfig, "verbose", false);
      JsonUtils.jsonPut(defaultConfig, "peerId", "peerId");
      JsonUtils.jsonPut(defaultConfig, "meetingId", "meetingId");
      JsonUtils.jsonPut(defaultConfig, "name", "name");
      this.config = defaultConfig;
    }

    Timber.tag(TAG).d("add state changed listener");
  }

  public ArrayList<Probe> getProbes() {
    return probes;
  }

  /**
   * Throws Error on a null monitoringObject, and options must be non-null because keys() is called
   * on it unchecked. Values are written in the order monitoringObject, options, config, so a
   * config key is written after a same-named option key.
   */
  public Probe addNewProbe(MonitorObject monitoringObject, JSONObject options) {
    if (monitoringObject == null) {
      throw new Error("undefined monitoring object");
    }
    JSONObject probeConfig = new JSONObject();

    JsonUtils.jsonPut(probeConfig, "monitoringObject", monitoringObject);
    Iterator<String> optionsIter = options.keys();
    while (optionsIter.hasNext()) {
      String key = optionsIter.next();
      // A JSONException on one key prints its stack trace and skips only that key.
      try {
        JsonUtils.jsonPut(probeConfig, key, options.get(key));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    Iterator<String> configIter = config.keys();
    while (configIter.hasNext()) {
      String key = configIter.next();
      try {
        JsonUtils.jsonPut(probeConfig, key, config.get(key));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    Probe probe = new Probe(probeConfig);
    probes.add(probe);

    Timber.tag(TAG).d("add new probe");

    return probe;
  }

  /**
   * Stops the probe even when it is not in the list, then removes it if present.
   */
  public void removeExistingProbe(Probe probe) {
    if (probe == null) {
      throw new Error("undefined probe");
    }
    probe.stop();
    if (probes.contains(probe)) {
      probes.remove(probe);
    }
  }

  public void startAllProbes() {
    for (int i = 0; i < probes.size(); i++) {
      Probe probe = probes.get(i);
      probe.start();
    }
  }

  public void stopAllProbes() {
    for (int i = 0; i < probes.size(); i++) {
      Probe probe = probes.get(i);
      probe.stop();
    }
  }
}
