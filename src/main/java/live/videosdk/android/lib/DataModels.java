/*
 * Builds the lookup tables and default metric templates for call-quality statistics, all as
 * org.json JSONObject values filled through jsonPut. Every static method creates a new object on
 * each call, so a caller can change what it gets without affecting other callers or later calls.
 * The small tables map upper-case constant names to the string values that appear in metrics, and
 * the direction table supplies the direction field of the four per-stream templates.
 * getDefaultMetric produces the top-level snapshot: audio and video maps keyed by SSRC, plus data
 * and network sections, optionally carried forward from an earlier snapshot.
 */
package live.videosdk.android.lib;

import static live.videosdk.android.lib.JsonUtils.jsonPut;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static factories and no state. Nothing is cached, so a lookup such as
 * getDirection().get("INBOUND") rebuilds the whole table every time.
 */
public class DataModels {

  
  /**
   * Maps three collector state names to lower-case strings; for example, "MUTED" gives "muted".
   */
  public static JSONObject getCollectorState() {
    JSONObject collectorStates = new JSONObject();
    jsonPut(collectorStates, "IDLE", "idle");
    jsonPut(collectorStates, "RUNNING", "running");
    jsonPut(collectorStates, "MUTED", "muted");
    return collectorStates;
}

/**
 * The four per-stream templates below read this table, so inbound templates store "inbound" and
 * outbound ones store "outbound".
 */
public static JSONObject getDirection() {
  JSONObject directionTypes = new JSONObject();
  jsonPut(directionTypes, "INBOUND", "inbound");
  jsonPut(directionTypes, "OUTBOUND", "outbound");

  return directionTypes;
}

/**
 * Returns the next top-level snapshot. With no previous snapshot, the result holds empty audio and
 * video maps plus the default data and network sections. With a previous snapshot, the result
 * starts as a copy of it, and its audio and video maps are new containers that hold the same
 * per-SSRC entries.
 */
public static JSONObject getDefaultMetric(JSONObject previousMetric) {
  try {
    // Of the defaults built here, only the data and network sections are used, and only by the
    // branch with no previous metric. That branch also leaves name, meetingId, peerId, timestamp
    // and count out of the result.
    JSONObject metrics = new JSONObject();
    jsonPut(metrics, "name", "");
    jsonPut(metrics, "meetingId", "");
    jsonPut(metrics, "peerId", "");
    jsonPut(metrics, "timestamp", null);
    jsonPut(metrics, "count", 0);

    jsonPut(metrics, "audio", new JSONObject());
    jsonPut(metrics, "video", new JSONObject());
    JSONObject network = new JSONObject();
    jsonPut(network, "infrastructure", "WIFI");

    jsonPut(metrics, "network", network);

    JSONObject data = new JSONObject();
    jsonPut(data, "delta_kbs_bandwidth_in", 0);
    jsonPut(data, "delta_kbs_bandwidth_out", 0);
    jsonPut(data, "delta_rtt_connectivity_ms", null);
    jsonPut(data, "total_rtt_connectivity_ms", 0);
    jsonPut(metrics, "data", data);

    if (previousMetric != null) {

      JSONObject new_stats = new JSONObject();
      
      // Copies every top-level key of the previous snapshot by reference, so fields such as count
      // carry over unchanged before audio, video, data and network are set again below.
      Iterator<String> iter = previousMetric.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        try {
          jsonPut(new_stats, key, previousMetric.get(key));
        } catch (JSONException e) {
          // A key that cannot be read is skipped, and the copy carries on with the remaining keys.
          e.printStackTrace();
        }
      }

      // Swapping in new containers means SSRC entries later added to or removed from this snapshot
      // do not change the previous snapshot's maps.
      jsonPut(new_stats, "audio", new JSONObject());
      jsonPut(new_stats, "video", new JSONObject());

      // data and network are the same objects held by the previous snapshot, so a change made
      // through either snapshot shows in both. If either key is missing or is not an object,
      // getJSONObject throws, and the outer catch returns an empty object.
      jsonPut(new_stats, "data", previousMetric.getJSONObject("data"));
      jsonPut(new_stats, "network", previousMetric.getJSONObject("network"));

      // For example, previous audio {"111": A} and video {} give new_stats audio {"111": A}, where
      // A is the same object, and an empty video map.
      Iterator<String> audiokeys = previousMetric.getJSONObject("audio").keys();

      while (audiokeys.hasNext()) {
        String ssrc = audiokeys.next();
        try {
          jsonPut(new_stats.getJSONObject("audio"), ssrc, previousMetric.getJSONObject("audio").get(ssrc));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      Iterator<String> videokeys = previousMetric.getJSONObject("video").keys();
      while (videokeys.hasNext()) {
        String ssrc = videokeys.next();
        try {
          jsonPut(new_stats.getJSONObject("video"), ssrc, previousMetric.getJSONObject("video").get(ssrc));

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      return new_stats;
    } else {

      // First snapshot: only the four section keys are set. Network infrastructure starts as
      // "WIFI", and the data counters start at zero.
      JSONObject new_stats = new JSONObject();

      jsonPut(new_stats, "audio", new JSONObject());
      jsonPut(new_stats, "video", new JSONObject());
      jsonPut(new_stats, "data", metrics.getJSONObject("data"));
      jsonPut(new_stats, "network", metrics.getJSONObject("network"));

      return new_stats;
    }
  } catch (JSONException e) {
    // Any lookup failure on the previous snapshot ends here, and the caller gets an empty object
    // with none of the four sections.
    e.printStackTrace();
  }
  return new JSONObject();
}

/**
 * Default template for one received audio stream. Unlike the other three templates it catches
 * every exception itself, so on failure it returns whatever fields were filled before the error
 * instead of throwing.
 */
public static JSONObject getDefaultAudioMetricIn() {
  JSONObject metrics = new JSONObject();

  try {
    jsonPut(metrics, "codec_id_in", "");

    JSONObject codec_in = new JSONObject();
    jsonPut(codec_in, "mime_type", null);
    jsonPut(codec_in, "clock_rate", null);
    jsonPut(codec_in, "sdp_fmtp_line", null);

    jsonPut(metrics, "codec_in", codec_in);
    jsonPut(metrics, "delta_jitter_ms_in", 0);

    // The inbound audio template also carries outbound round-trip fields, which start as a null
    // delta and zero totals.
    jsonPut(metrics, "delta_rtt_ms_out", null);
    jsonPut(metrics, "total_rtt_ms_out", 0);
    jsonPut(metrics, "total_rtt_measure_out", 0);

    jsonPut(metrics, "percent_packets_lost_in", 0);
    jsonPut(metrics, "delta_packets_in", 0);
    jsonPut(metrics, "delta_packets_lost_in", 0);
    jsonPut(metrics, "total_packets_in", 0);
    jsonPut(metrics, "total_packets_lost_in", 0);

    jsonPut(metrics, "total_KBytes_in", 0);
    jsonPut(metrics, "delta_KBytes_in", 0);
    jsonPut(metrics, "delta_kbs_in", 0);

    jsonPut(metrics, "timestamp_in", null);
    jsonPut(metrics, "mos_in", 0);
    jsonPut(metrics, "mos_emodel_in", 0);
    jsonPut(metrics, "ssrc", "");
    jsonPut(metrics, "total_concealment_events", 0);
    jsonPut(metrics, "delta_concealment_events", 0);
    jsonPut(metrics, "total_inserted_samples_for_decelaration", 0);
    jsonPut(metrics, "delta_inserted_samples_for_decelaration", 0);
    jsonPut(metrics, "total_removed_samples_for_accelaration", 0);
    jsonPut(metrics, "delta_removed_samples_for_accelaration", 0);

    // JSONObject.get throws JSONException when the key is absent; here that is caught by the
    // handler below.
    jsonPut(metrics, "direction", (String) getDirection().get("INBOUND"));
  } catch (Exception e) {
    e.printStackTrace();
  }
  return metrics;
}

/**
 * Default template for one sent audio stream. A JSONException from the direction lookup propagates
 * to the caller.
 */
public static JSONObject getDefaultAudioMetricOut() throws JSONException {
  JSONObject metrics = new JSONObject();
  // A single boxed zero is reused for every numeric counter, so all of them start at 0.
  Integer value_num = 0;

  jsonPut(metrics, "level_out", value_num);

  jsonPut(metrics, "codec_id_out", "");

  JSONObject codec_out = new JSONObject();
  jsonPut(codec_out, "mime_type", null);
  jsonPut(codec_out, "clock_rate", null);
  jsonPut(codec_out, "sdp_fmtp_line", null);

  jsonPut(metrics, "codec_out", codec_out);

  jsonPut(metrics, "delta_jitter_ms_out", value_num);

  jsonPut(metrics, "delta_rtt_ms_out", null);
  jsonPut(metrics, "total_rtt_ms_out", value_num);
  jsonPut(metrics, "total_rtt_measure_out", value_num);

  jsonPut(metrics, "percent_packets_lost_out", value_num);
  jsonPut(metrics, "delta_packets_out", value_num);
  jsonPut(metrics, "delta_packets_lost_out", value_num);
  jsonPut(metrics, "total_packets_out", value_num);
  jsonPut(metrics, "total_packets_lost_out", value_num);

  jsonPut(metrics, "total_KBytes_out", value_num);
  jsonPut(metrics, "delta_KBytes_out", value_num);
  jsonPut(metrics, "delta_kbs_out", value_num);

  jsonPut(metrics, "timestamp_out", null);

  jsonPut(metrics, "mos_out", value_num);
  jsonPut(metrics, "mos_emodel_out", value_num);

  jsonPut(metrics, "ssrc", "");

  jsonPut(metrics, "direction", (String) getDirection().get("OUTBOUND"));

  return metrics;
}

  /**
   * Default template for one received video stream. It adds frame size, decode counters and
   * NACK/PLI-sent counters, has no round-trip fields, and propagates JSONException.
   */
  public static JSONObject getDefaultVideoMetricIn() throws JSONException {
    JSONObject metrics = new JSONObject();

    jsonPut(metrics,"codec_id_in","");

    JSONObject size_in = new JSONObject();
    jsonPut(size_in,"width",null);
    jsonPut(size_in,"height",null);
    jsonPut(size_in,"framerate",null);

    jsonPut(metrics, "size_in", size_in);

    JSONObject codec_in = new JSONObject();
    jsonPut(codec_in,"mime_type",null);

    jsonPut(codec_in,"clock_rate",null);

    jsonPut(metrics, "codec_in", codec_in);

    jsonPut(metrics, "delta_jitter_ms_in", 0);

    jsonPut(metrics,"percent_packets_lost_in",0);
   jsonPut(metrics, "delta_packets_in", 0);
    jsonPut(metrics, "delta_packets_lost_in", 0);
    jsonPut(metrics,"total_packets_in",0);
    jsonPut(metrics,"total_packets_lost_in",0);

    jsonPut(metrics, "total_KBytes_in", 0);
    jsonPut(metrics, "delta_KBytes_in", 0);
    jsonPut(metrics, "delta_kbs_in", 0);

    jsonPut(metrics, "decoder_in", null);
    jsonPut(metrics, "delta_ms_decode_frame_in", 0);
    jsonPut(metrics, "total_frames_decoded_in", 0);
    jsonPut(metrics, "total_time_decoded_in", 0);

    jsonPut(metrics,"delta_nack_sent_in",0);
    jsonPut(metrics,"delta_pli_sent_in",0);
    jsonPut(metrics,"total_nack_sent_in",0);
    jsonPut(metrics,"total_pli_sent_in",0);

    jsonPut(metrics,"ssrc","");

    // Stores the table value without a cast, which gives the same "inbound" string as the audio
    // template.
    jsonPut(metrics,"direction",getDirection().get("INBOUND"));

    return  metrics;
  }

  /**
   * Default template for one sent video stream. It adds frame size, encode counters, round-trip
   * fields, NACK/PLI-received counters and a quality-limitation section, and propagates
   * JSONException.
   */
  public static JSONObject getDefaultVideoMetricOut() throws JSONException{
    JSONObject metrics = new JSONObject();

    jsonPut(metrics,"codec_id_out","");

    JSONObject size_out = new JSONObject();
    jsonPut(size_out,"width",null);
    jsonPut(size_out,"height",null);
    jsonPut(size_out,"framerate",null);

    jsonPut(metrics, "size_out", size_out);

    JSONObject codec_out = new JSONObject();
    jsonPut(codec_out,"mime_type",null);

    jsonPut(codec_out,"clock_rate",null);

    jsonPut(metrics, "codec_out", codec_out);

    Integer value_num=0;

    jsonPut(metrics,"delta_jitter_ms_out",value_num);

    jsonPut(metrics, "delta_rtt_ms_out", null);
    jsonPut(metrics, "total_rtt_ms_out", value_num);
    jsonPut(metrics, "total_rtt_measure_out", value_num);

    jsonPut(metrics,"percent_packets_lost_out",value_num);
    jsonPut(metrics, "delta_packets_out", value_num);
    jsonPut(metrics, "delta_packets_lost_out", value_num);
    jsonPut(metrics,"total_packets_out",value_num);
    jsonPut(metrics,"total_packets_lost_out",value_num);

    jsonPut(metrics, "total_KBytes_out", value_num);
    jsonPut(metrics, "delta_KBytes_out", value_num);
    jsonPut(metrics, "delta_kbs_out", value_num);

    jsonPut(metrics, "encoder_out", null);
    jsonPut(metrics, "delta_ms_encode_frame_out", value_num);
    jsonPut(metrics, "total_time_encoded_out", value_num);
    jsonPut(metrics, "total_frames_encoded_out", value_num);

    jsonPut(metrics, "delta_nack_received_out", value_num);
    jsonPut(metrics, "delta_pli_received_out", value_num);
    jsonPut(metrics,"total_nack_received_out",value_num);
    jsonPut(metrics,"total_pli_received_out",value_num);

    // Quality-limitation details: reason and durations start as null, and the count of resolution
    // changes starts at 0.
    JSONObject limitation_out = new JSONObject();
    jsonPut(limitation_out,"reason",null);
    jsonPut(limitation_out,"durations",null);
    jsonPut(limitation_out,"resolutionChanges",value_num);

    jsonPut(metrics,"limitation_out",limitation_out);

    jsonPut(metrics, "timestamp_out", null);

    jsonPut(metrics,"ssrc","");

    jsonPut(metrics,"direction",getDirection().get("OUTBOUND"));

    return metrics;
  }

  /**
   * Maps constant names to WebRTC statistics report type strings; for example, "INBOUND_RTP" gives
   * "inbound-rtp".
   */
  public static JSONObject getType()
  {
    JSONObject typeList=new JSONObject();
    jsonPut(typeList,"CANDIDATE_PAIR","candidate-pair");
    jsonPut(typeList,"CODEC","codec");
    jsonPut(typeList,"INBOUND_RTP","inbound-rtp");
    jsonPut(typeList,"LOCAL_CANDIDATE","local-candidate");
    jsonPut(typeList,"MEDIA_SOURCE","media-source");
    jsonPut(typeList,"OUTBOUND_RTP","outbound-rtp");
    jsonPut(typeList,"REMOTE_CANDIDATE","remote-candidate");
    jsonPut(typeList,"REMOTE_INBOUND_RTP","remote-inbound-rtp");
    jsonPut(typeList,"REMOTE_OUTBOUND_RTP","remote-outbound-rtp");
    jsonPut(typeList,"TRACK","track");
    return typeList;
  }

  /**
   * Maps constant names to WebRTC statistics member names. Keys must be looked up exactly as
   * written, because several differ from their values: "INSERTED_SAMPLES_FOR_DECELARATION" gives
   * "insertedSamplesForDeceleration", and "TOTAL_ROUND_TRIP_TIME_MEASUREMENTS" gives
   * "roundTripTimeMeasurements".
   */
  public static JSONObject getProperty()
  {
    JSONObject getProperty=new JSONObject();
    jsonPut(getProperty,"AUDIO_LEVEL","audioLevel");
    jsonPut(getProperty,"AVAILABLE_OUTGOING_BITRATE","availableOutgoingBitrate");
    jsonPut(getProperty,"AVAILABLE_INCOMING_BITRATE","availableIncomingBitrate");
    jsonPut(getProperty,"BYTES_RECEIVED","bytesReceived");
    jsonPut(getProperty,"BYTES_SENT","bytesSent");
    jsonPut(getProperty,"CANDIDATE_TYPE","candidateType");
    jsonPut(getProperty,"CHANNELS","channels");
    jsonPut(getProperty,"CLOCK_RATE","clockRate");
    jsonPut(getProperty,"CODEC_ID","codecId");
    jsonPut(getProperty,"CURRENT_ROUND_TRIP_TIME","currentRoundTripTime");
    jsonPut(getProperty,"ROUND_TRIP_TIME","roundTripTime");
    jsonPut(getProperty,"FRACTION_LOST","fractionLost");
    jsonPut(getProperty,"FRAME_HEIGHT","frameHeight");
    jsonPut(getProperty,"FRAME_WIDTH","frameWidth");
    jsonPut(getProperty,"QUALITY_LIMITATION_REASON","qualityLimitationReason");
    jsonPut(getProperty,"QUALITY_LIMITATION_DURATIONS","qualityLimitationDurations");
    jsonPut(getProperty,"QUALITY_LIMITATION_RESOLUTION_CHANGES","qualityLimitationResolutionChanges");
    jsonPut(getProperty,"ID","id");
    jsonPut(getProperty,"JITTER","jitter");
    jsonPut(getProperty,"KIND","kind");
    jsonPut(getProperty,"MEDIA_TYPE","mediaType");
    jsonPut(getProperty,"MIME_TYPE","mimeType");
    jsonPut(getProperty,"LOCAL_CANDIDATE_ID","localCandidateId");
    jsonPut(getProperty,"NETWORK_TYPE","networkType");
    jsonPut(getProperty,"RELAY_PROTOCOL","relayProtocol");
    jsonPut(getProperty,"NOMINATED","nominated");
    jsonPut(getProperty,"PACKETS_LOST","packetsLost");
    jsonPut(getProperty,"PACKETS_RECEIVED","packetsReceived");
    jsonPut(getProperty,"PACKETS_SENT","packetsSent");
    jsonPut(getProperty,"PROTOCOL","protocol");
    jsonPut(getProperty,"PORT","port");
    jsonPut(getProperty,"REMOTE_CANDIDATE_ID","remoteCandidateId");
    jsonPut(getProperty,"REMOTE_SOURCE","remoteSource");
    jsonPut(getProperty,"RESPONSES_RECEIVED","responsesReceived");
    jsonPut(getProperty,"SDP_FMTP_LINE","sdpFmtpLine");
    jsonPut(getProperty,"SSRC","ssrc");
    jsonPut(getProperty,"SELECTED","selected");
    jsonPut(getProperty,"STATE","state");
    jsonPut(getProperty,"TIMESTAMP","timestamp");
    jsonPut(getProperty,"TOTAL_ROUND_TRIP_TIME","totalRoundTripTime");
    jsonPut(getProperty,"TOTAL_ROUND_TRIP_TIME_MEASUREMENTS","roundTripTimeMeasurements");
    jsonPut(getProperty,"TYPE","type");
    jsonPut(getProperty,"DECODER_IMPLEMENTATION","decoderImplementation");
    jsonPut(getProperty,"ENCODER_IMPLEMENTATION","encoderImplementation");
    jsonPut(getProperty,"FRAMES_DECODED","framesDecoded");
    jsonPut(getProperty,"FRAMES_ENCODED","framesEncoded");
    jsonPut(getProperty,"FRAMES_PER_SECOND","framesPerSecond");
    jsonPut(getProperty,"TOTAL_DECODE_TIME","totalDecodeTime");
    jsonPut(getProperty,"TOTAL_ENCODE_TIME","totalEncodeTime");
    jsonPut(getProperty,"PLI","pliCount");
    jsonPut(getProperty,"NACK","nackCount");
    jsonPut(getProperty,"CONCEALMENT_EVENTS","concealmentEvents");
    jsonPut(getProperty,"INSERTED_SAMPLES_FOR_DECELARATION","insertedSamplesForDeceleration");
    jsonPut(getProperty,"REMOVED_SAMPLES_FOR_ACCELARATION","removedSamplesForAcceleration");
    jsonPut(getProperty,"PAUSE_COUNT","pauseCount");
    jsonPut(getProperty,"TOTAL_PAUSES_DURATION","totalPausesDuration");
    jsonPut(getProperty,"FREEZE_COUNT","freezeCount");
    jsonPut(getProperty,"TOTAL_FREEZES_DURATION","totalFreezesDuration");
    return getProperty;
  }

  /**
   * Holds three comparison strings: a "succeeded" state and the media kinds "audio" and "video".
   */
  public static JSONObject getValue()
  {
    JSONObject value=new JSONObject();
    jsonPut(value,"SUCCEEDED","succeeded");
    jsonPut(value,"AUDIO","audio");
    jsonPut(value,"VIDEO","video");
    return value;
  }

  /**
   * Keys are numbers stored as strings, so a lookup must pass the string form; for example, "3"
   * gives "WIFI" and "10" gives "CELLULAR". A number not listed has no entry.
   */
  public static JSONObject getInfrastructureValue()
  {
    JSONObject InfrastructureValue = new JSONObject();

    jsonPut(InfrastructureValue, "0", "ETHERNET");
    jsonPut(InfrastructureValue, "2", "CELLULAR_5G");
    jsonPut(InfrastructureValue, "3", "WIFI");
    jsonPut(InfrastructureValue, "5", "CELLULAR_4G");
    jsonPut(InfrastructureValue, "10", "CELLULAR");
    return InfrastructureValue;

  }

  /**
   * Turns names from the table above into lower-case labels. Only three names have an entry, and
   * "CELLULAR_4G" gives "cellular". "CELLULAR_5G" and "CELLULAR" have no entry here, so
   * JSONObject.get on them throws.
   */
  public static JSONObject getInfrastructureLabel()
  {
    JSONObject InfrastructureLabel = new JSONObject();
    jsonPut(InfrastructureLabel, "ETHERNET", "ethernet");
    jsonPut(InfrastructureLabel, "CELLULAR_4G", "cellular");
    jsonPut(InfrastructureLabel, "WIFI", "wifi");
    return InfrastructureLabel;
  }

  /**
   * The values match the four section keys of a snapshot from getDefaultMetric: "audio", "video",
   * "network" and "data".
   */
  public static JSONObject getStatType() {
  JSONObject statType = new JSONObject();
  jsonPut(statType, "AUDIO", "audio");
  jsonPut(statType, "VIDEO", "video");
  jsonPut(statType, "NETWORK", "network");
  jsonPut(statType, "DATA", "data");
  return statType;
}
}
