/*
 * Turns one statistics entry, called a bunch, into a JSONArray of small metric entries by
 * comparing its cumulative counters with per-ssrc totals kept from the previous report and, when
 * one is given, a reference report. extract is the entry point: it dispatches on the entry's TYPE,
 * uses getSSRCDataFromBunch to find the stored audio and video data for the entry's ssrc, calls
 * the extract* helpers, and wraps each value as an object with type, value and, for RTP data,
 * ssrc. The helpers subtract reference totals to make counters relative and previous totals to get
 * deltas, so their output only makes sense when previousBunch holds the totals from the last
 * report. All key names come from the DataModels tables. Each method catches JSONException, prints
 * it and returns a fallback: what it has built so far, an empty string, 0, or, for extract, an
 * empty array.
 */
package live.videosdk.android.lib;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Class is composed of many functions used when try to extract
 * value from receive bunch. Each function extract some
 * value from a specified data in bunch
 */
public class Extractor {
    /**
     * Tag given to Timber for every debug line that extract writes, so all stats logging from
     * these helpers can be filtered under one name.
     */
    private static String TAG = "Extractor";

    /**
     * Builds a new two-key object, keyed by the AUDIO and VIDEO names from DataModels.getValue,
     * holding the stored metrics for one ssrc in a report such as the previous or the reference
     * one. For each kind it uses the report's own entry for that ssrc when there is one, and
     * otherwise the DataModels default metrics for the given direction, so an ssrc not seen before
     * still gets data for both kinds. It returns null only for a null report. A found per-kind
     * object is the report's own object, since getJSONObject hands back the stored instance.
     */
    public static JSONObject getSSRCDataFromBunch(String ssrc, JSONObject bunch, String direction) {
        if (bunch == null) {
            return null;
        }

        // The outer object is new, so a key that extract later adds here, such as the copied
        // timestamp, lands in this object and not in the report that was passed in.
        JSONObject ssrcBunch = new JSONObject();
        try {
            JSONObject audioBunch = null;
            // The report must hold an AUDIO object; if it does not, getJSONObject throws before
            // anything is added, and the catch below returns an empty object, which in turn makes
            // the helpers' later getJSONObject(kind) calls throw.
            if (bunch.getJSONObject(DataModels.getValue().getString("AUDIO"))
                    .has(ssrc)) {
                audioBunch = bunch.getJSONObject(DataModels.getValue().getString("AUDIO"))
                        .getJSONObject(ssrc);
            }
            if (audioBunch == null) {
                // Only an exact match with the INBOUND direction value selects the inbound
                // defaults; any other direction string, including the OUTBOUND value, gets the
                // outbound defaults.
                audioBunch = direction.equals(DataModels.getDirection()
                        .getString("INBOUND")) ?
                        DataModels.getDefaultAudioMetricIn() :
                        DataModels.getDefaultAudioMetricOut();
            }
            ssrcBunch.put(DataModels.getValue().getString("AUDIO"), audioBunch);

            JSONObject videoBunch = null;
            // Same lookup as for audio. If the VIDEO object is missing from the report, the audio
            // half has already been put, so the result holds audio only and a later read of the
            // video half fails.
            if (bunch.getJSONObject(DataModels.getValue().getString("VIDEO"))
                    .has(ssrc)) {
                videoBunch = bunch.getJSONObject(DataModels.getValue().getString("VIDEO"))
                        .getJSONObject(ssrc);
            }
            if (videoBunch == null) {
                videoBunch = direction.equals(DataModels.getDirection()
                        .getString("INBOUND")) ?
                        DataModels.getDefaultVideoMetricIn() :
                        DataModels.getDefaultVideoMetricOut();
            }
            ssrcBunch.put(DataModels.getValue().getString("VIDEO"), videoBunch);
        } catch (JSONException e) {
            // Errors are only printed; for a non-null report the caller still receives ssrcBunch,
            // possibly with one or both kinds missing, and never null.
            e.printStackTrace();
        }

        return ssrcBunch;
    }

    /**
     * Extract RTT from newly received bunch, based on the
     * RTCP metric received from remote participant
     *
     * @param bunch
     * @param kind
     * @param referenceReport
     */
    public static JSONObject extractRTTBasedOnRTCP(JSONObject bunch, String kind,
                                                   JSONObject referenceReport, JSONObject previousBunch) {
        // We have to know if that browser supports the "total_round_trip_time_measure"
        // parameter. Because if this parameter is not supported, then there is no point
        // to compare for rtt --- 0
        Boolean supportOfMeasure = false;

        // The default answer is built inside the try, after the previous totals are read. If
        // reading them throws, the method returns the empty jsonObject instead, with no rtt key at
        // all.
        JSONObject returnedValuesByDefault = null;
        Double previousRTT = null;
        Double previousNbMeasure = null;
        Double referenceRTT = null;
        Double referenceNbMeasure = null;

        JSONObject jsonObject = new JSONObject();
        try {
            // The previous per-kind data must hold total_rtt_ms_out and total_rtt_measure_out; a
            // missing key throws, ends in the catch, and gives back an empty object.
            previousRTT = previousBunch.getJSONObject(kind).getDouble("total_rtt_ms_out");
            previousNbMeasure = previousBunch.getJSONObject(kind).getDouble("total_rtt_measure_out");
            // Reference totals fall back to 0 when there is no reference or it lacks the key, so
            // with no reference the raw cumulative counters are used as they are. A non-null
            // reference without the kind sub-object throws instead.
            referenceRTT = (referenceReport != null && referenceReport.getJSONObject(kind).has("total_rtt_ms_out"))
                    ? referenceReport.getJSONObject(kind).getDouble("total_rtt_ms_out") : 0;
            referenceNbMeasure = (referenceReport != null && referenceReport.getJSONObject(kind).has("total_rtt_measure_out"))
                    ? referenceReport.getJSONObject(kind).getDouble("total_rtt_measure_out") : 0;
            // The default answer reports no new sample, an rtt of 0, and carries the previous
            // totals forward unchanged, so a caller that stores totalRTT and totalRTTMeasurements
            // keeps its running values for this report.
            returnedValuesByDefault = new JSONObject();
            JsonUtils.jsonPut(returnedValuesByDefault, "rtt", 0);
            JsonUtils.jsonPut(returnedValuesByDefault, "totalRTT", previousRTT);
            JsonUtils.jsonPut(returnedValuesByDefault, "totalRTTMeasurements", previousNbMeasure);

            // If the entry's timestamp equals the timestamp_out stored for this kind, the same
            // report has already been counted, so the defaults are returned and the totals do not
            // grow twice. If either timestamp is absent this check is skipped and the report is
            // treated as new.
            if (bunch.has(DataModels.getProperty().getString("TIMESTAMP")) &&
                    previousBunch.getJSONObject(kind).has("timestamp_out") &&
                    (bunch.getLong(DataModels.getProperty().getString("TIMESTAMP")) ==
                            previousBunch.getJSONObject(kind).getLong("timestamp_out")
                    )
            ) {
                return returnedValuesByDefault;
            }

            // If there is no RTT values from the bunch, return default ones
            if (!bunch.has(DataModels.getProperty().getString("ROUND_TRIP_TIME"))) {
                return returnedValuesByDefault;
            }

            // The presence of this counter is what turns on the cumulative formulas further down;
            // it is also read here, once, to decide whether the report brings a new measurement at
            // all.
            if (bunch.has(DataModels.getProperty().getString("TOTAL_ROUND_TRIP_TIME_MEASUREMENTS"))) {
                supportOfMeasure = true;
                Double round_trip_time_measurements = bunch.getDouble(DataModels.getProperty().getString("TOTAL_ROUND_TRIP_TIME_MEASUREMENTS"));

                // A counter of 0 means no round trip has been measured yet, so the ROUND_TRIP_TIME
                // value is not used and the defaults are returned.
                if (round_trip_time_measurements == 0) {
                    return returnedValuesByDefault;
                }

                // Compares the reference-relative count with the stored count. With 15
                // measurements, a reference of 10 and a stored count of 5, 15 - 10 equals 5, so no
                // new measurement arrived and the defaults are returned; with 16 the check fails
                // and a new rtt is computed.
                if (round_trip_time_measurements - referenceNbMeasure == previousNbMeasure) {
                    return returnedValuesByDefault;
                }
            }

            // now let's compute the rtt value itself
            Double currentRTT = bunch.getDouble(DataModels.getProperty().getString("ROUND_TRIP_TIME")) * 1000;

            // Without the cumulative counter the totals are kept by hand, adding one sample per
            // call. For example, a stored total of 200 ms over 4 measurements and a
            // ROUND_TRIP_TIME of 0.05 s give an rtt of 50, a total of 250 ms and 5 measurements.
            Double currentTotalRTT = previousRTT + currentRTT;
            Double currentTotalMeasurements = previousNbMeasure + 1;

            // If can support of the "total_round_trip_time_measurements" parameter,
            // let's assign for the total of rtt and the total number of measurements
            // the real values based on the formulas
            if (supportOfMeasure) {
                // When the cumulative counters exist, they replace the running sum. The reference
                // is already in ms, so it is subtracted after scaling. For example, a total of
                // 2.5 with reference 500 gives 2.5 * 1000 - 500 = 2000 ms, and 40 measurements
                // with reference 10 give 30.
                currentTotalRTT = bunch.getDouble(DataModels.getProperty().getString("TOTAL_ROUND_TRIP_TIME")) * 1000 - referenceRTT;
                currentTotalMeasurements = bunch.getDouble(DataModels.getProperty().getString("TOTAL_ROUND_TRIP_TIME_MEASUREMENTS")) - referenceNbMeasure;
            }

            // A full pass returns the fresh rtt together with either the hand-kept or the
            // reference-relative totals; the early returns above give back
            // returnedValuesByDefault, which is a different object from this one.
            JsonUtils.jsonPut(jsonObject, "rtt", currentRTT);
            JsonUtils.jsonPut(jsonObject, "totalRTT", currentTotalRTT);
            JsonUtils.jsonPut(jsonObject, "totalRTTMeasurements", currentTotalMeasurements);
        } catch (JSONException e) {
            // On an exception jsonObject is returned as it stands, empty when the failure came
            // from one of the reads above; extract's later read of "rtt" then throws and its own
            // catch returns an empty array.
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract RTT from newly received bunch, based on the
     * connectivity STUN check is sent between two peers
     *
     * @param bunch
     * @param kind
     * @param referenceReport
     */
    public static JSONObject extractRTTBasedOnSTUNConnectivityCheck(JSONObject bunch, String kind,
                                                                    JSONObject referenceReport, JSONObject previousBunch) {
        // kind selects the sub-object of the previous and reference reports that holds
        // total_rtt_connectivity_ms and total_rtt_connectivity_measure; extract passes "data", the
        // transport-level sub-object, rather than audio or video.
        JSONObject jsonObject = new JSONObject();
        try {
            // Without a current round trip time there is no new sample: rtt is 0 and the previous
            // totals are passed on. The stored measure count defaults to 0 through optDouble, but
            // the stored total time is read with getDouble and must exist, or the method returns
            // an empty object.
            if (!bunch.has(DataModels.getProperty().getString("CURRENT_ROUND_TRIP_TIME"))) {
                JsonUtils.jsonPut(jsonObject, "rtt", 0);
                JsonUtils.jsonPut(jsonObject, "totalRTT", previousBunch.getJSONObject(kind).getDouble("total_rtt_connectivity_ms"));
                JsonUtils.jsonPut(jsonObject, "totalRTTMeasurements", previousBunch.getJSONObject(kind).optDouble("total_rtt_connectivity_measure", 0));

                return jsonObject;
            }

            // now let's compute the rtt value itself
            Double currentRTT = bunch.getDouble(DataModels.getProperty().getString("CURRENT_ROUND_TRIP_TIME")) * 1000;

            // Running totals are first kept by hand: a stored 400 ms over 8 checks and a current
            // value of 0.04 s give an rtt of 40, a total of 440 ms and 9 checks. The two blocks
            // below replace either total when the entry carries the matching cumulative counter.
            Double currentTotalRTT = previousBunch.getJSONObject(kind).getDouble("total_rtt_connectivity_ms") + currentRTT;
            Double currentTotalMeasurements = previousBunch.getJSONObject(kind).optDouble("total_rtt_connectivity_measure", 0) + 1;

            // The cumulative total, in seconds, is scaled to ms and made relative to the
            // reference: a TOTAL_ROUND_TRIP_TIME of 1.2 with a reference of 200 ms gives 1200 -
            // 200 = 1000 ms. A non-null reference must have the kind sub-object or this throws.
            if (bunch.has(DataModels.getProperty().getString("TOTAL_ROUND_TRIP_TIME"))) {
                currentTotalRTT = bunch.getDouble(DataModels.getProperty().getString("TOTAL_ROUND_TRIP_TIME")) * 1000 -
                        ((referenceReport != null && referenceReport.getJSONObject(kind).has("total_rtt_connectivity_ms")) ?
                                referenceReport.getJSONObject(kind).getDouble("total_rtt_connectivity_ms") : 0);
            }

            // RESPONSES_RECEIVED becomes the measurement total, again relative to the reference:
            // 30 responses with a reference of 5 give 25. The two overrides are independent, so
            // one total can come from a counter while the other stays hand-kept.
            if (bunch.has(DataModels.getProperty().getString("RESPONSES_RECEIVED"))) {
                currentTotalMeasurements = bunch.getDouble(DataModels.getProperty().getString("RESPONSES_RECEIVED")) -
                        ((referenceReport != null && referenceReport.getJSONObject(kind).has("total_rtt_connectivity_measure")) ?
                                referenceReport.getJSONObject(kind).getDouble("total_rtt_connectivity_measure") : 0);
            }

            // rtt is always the single current sample in ms; only the two totals depend on which
            // counters the entry carried.
            JsonUtils.jsonPut(jsonObject, "rtt", currentRTT);
            JsonUtils.jsonPut(jsonObject, "totalRTT", currentTotalRTT);
            JsonUtils.jsonPut(jsonObject, "totalRTTMeasurements", currentTotalMeasurements);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract last jitter value, in milliseconds
     *
     * @param bunch
     * @param kind
     */
    public static Double extractLastJitter(JSONObject bunch, String kind, JSONObject previousBunch) {
        // Returns 0 both for a repeated report and for an entry without jitter, so a 0 here cannot
        // be told apart from a measured zero jitter.
        try {
            // Same repeat test as in extractRTTBasedOnRTCP: an equal timestamp means the stored
            // timestamp_out already came from this report. The previous data must have the kind
            // sub-object, or getJSONObject throws and 0.0 is returned from the end of the method.
            if (bunch.has(DataModels.getProperty().getString("TIMESTAMP")) &&
                    previousBunch.getJSONObject(kind).has("timestamp_out") &&
                    (bunch.getLong(DataModels.getProperty().getString("TIMESTAMP")) ==
                            previousBunch.getJSONObject(kind).getLong("timestamp_out")
                    )
            ) {
                return (double) 0;
            }

            if (!bunch.has(DataModels.getProperty().getString("JITTER"))) {
                return (double) 0;
            }

            // JITTER is in seconds; multiplying by 1000 gives ms, so 0.012 becomes 12.
            return bunch.getDouble(DataModels.getProperty().getString("JITTER")) * 1000;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0.0;
    }

    /**
     * Extract decode time from video stream information received
     *
     * @param bunch
     */
    public static JSONObject extractDecodeTime(JSONObject bunch, JSONObject previousBunch) {
        // Computes the average decode time per frame over the interval since the previous report,
        // using the stored VIDEO totals total_time_decoded_in and total_frames_decoded_in; those
        // stored keys must exist in either branch, or the method returns what it has put so far.
        JSONObject jsonObject = new JSONObject();
        try {
            // Both counters are needed. If either is missing, the stored per-frame value and
            // totals are copied back unchanged, so the stored state stays as it was.
            if ((!bunch.has(DataModels.getProperty().getString("FRAMES_DECODED")) || !bunch.has(DataModels.getProperty().getString("TOTAL_DECODE_TIME")))) {
                JsonUtils.jsonPut(jsonObject, "delta_ms_decode_frame", previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("delta_ms_decode_frame_in"));
                JsonUtils.jsonPut(jsonObject, "frames_decoded", previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_frames_decoded_in"));
                JsonUtils.jsonPut(jsonObject, "total_decode_time", previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_time_decoded_in"));
            } else {
                // Both counters are read with getInt, so fractional values are cut to whole
                // numbers before any subtraction is made.
                int framesDecoded = bunch.getInt(DataModels.getProperty().getString("FRAMES_DECODED"));

                int totalTimeDecoded = bunch.getInt(DataModels.getProperty().getString("TOTAL_DECODE_TIME"));

                int deltaTimeDecoded = totalTimeDecoded - previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_time_decoded_in");

                int deltaFramesDecoded = framesDecoded - previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_frames_decoded_in");

                // Per-frame time in ms by integer division, and 0 when no new frames were decoded.
                // For example, a total decode time going from 12 to 15 while frames go from 300 to
                // 390 gives 3 * 1000 / 90 = 33.
                JsonUtils.jsonPut(jsonObject, "delta_ms_decode_frame", deltaFramesDecoded > 0 ? (deltaTimeDecoded * 1000) / deltaFramesDecoded : 0);
                // The raw cumulative counters are returned as the new totals, with no reference
                // subtracted, so they are what the next report's deltas are measured from.
                JsonUtils.jsonPut(jsonObject, "frames_decoded", framesDecoded);
                JsonUtils.jsonPut(jsonObject, "total_decode_time", totalTimeDecoded);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract encode time from video stream information received
     *
     * @param bunch
     */
    public static JSONObject extractEncodeTime(JSONObject bunch, JSONObject previousBunch) {
        // Sending-side mirror of extractDecodeTime, measured against the stored VIDEO totals
        // total_time_encoded_out and total_frames_encoded_out.
        JSONObject jsonObject = new JSONObject();
        try {
            // Falls back to the stored per-frame value and totals unless both FRAMES_ENCODED and
            // TOTAL_ENCODE_TIME are present in the entry.
            if ((!bunch.has(DataModels.getProperty().getString("FRAMES_ENCODED")) ||
                    !bunch.has(DataModels.getProperty().getString("TOTAL_ENCODE_TIME")))) {
                JsonUtils.jsonPut(jsonObject, "delta_ms_encode_frame", previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("delta_ms_encode_frame_out"));
                JsonUtils.jsonPut(jsonObject, "frames_encoded", previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_frames_encoded_out"));
                JsonUtils.jsonPut(jsonObject, "total_encode_time", previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_time_encoded_out"));
            } else {
                int framesEncoded = bunch.getInt(DataModels.getProperty().getString("FRAMES_ENCODED"));

                int totalTimeEncoded = bunch.getInt(DataModels.getProperty().getString("TOTAL_ENCODE_TIME"));

                int deltaTimeEncoded = totalTimeEncoded - previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_time_encoded_out");

                int deltaFramesEncoded = framesEncoded - previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_frames_encoded_out");

                // Integer ms per frame: 2 more seconds of encoding over 60 new frames give 2000 /
                // 60 = 33, while zero or a negative number of new frames gives 0.
                int encodeTimeWithMilliseconds = (deltaFramesEncoded > 0 ? (deltaTimeEncoded * 1000) / deltaFramesEncoded : 0);

                JsonUtils.jsonPut(jsonObject, "delta_ms_encode_frame", encodeTimeWithMilliseconds);
                JsonUtils.jsonPut(jsonObject, "frames_encoded", framesEncoded);
                JsonUtils.jsonPut(jsonObject, "total_encode_time", totalTimeEncoded);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Function which will extract packetsSent and bytesSent value for audio or video stream
     *
     * @param bunch
     * @param kind
     * @param previousBunch
     * @param referenceReport
     */
    public static JSONObject extractAudioVideoPacketSent(JSONObject bunch, String kind, JSONObject previousBunch, JSONObject referenceReport) {
        // The entry's counters are absolute. Packets are compared only with the stored total,
        // while KBytes are first made relative to the reference total and then compared with the
        // stored one.
        JSONObject jsonObject = new JSONObject();
        try {
            // With either counter missing, the stored totals are returned with zero deltas and a
            // zero rate. Only this branch fills packetsLost, from the stored
            // total_packets_lost_out.
            if ((!bunch.has(DataModels.getProperty().getString("PACKETS_SENT")) ||
                    !bunch.has(DataModels.getProperty().getString("BYTES_SENT")))) {
                // reading bandwidth from previous values

                // number of sent packets
                JsonUtils.jsonPut(jsonObject, "packetsSent", previousBunch.getJSONObject(kind).getDouble("total_packets_out"));
                JsonUtils.jsonPut(jsonObject, "packetsLost", previousBunch.getJSONObject(kind).getDouble("total_packets_lost_out"));

                // number of sent bytes
                JsonUtils.jsonPut(jsonObject, "KBytesSent", previousBunch.getJSONObject(kind).getDouble("total_KBytes_out"));
                JsonUtils.jsonPut(jsonObject, "deltaPacketsSent", 0);
                JsonUtils.jsonPut(jsonObject, "deltaKBytesSent", 0);
                JsonUtils.jsonPut(jsonObject, "kbsSent", 0);
            } else {
                // Both deltas are recomputed below; these zero starts are never the returned value
                // on this path.
                double deltaBytesSent = 0;
                double deltaPacketsSent = 0;

                // number of sent packets
                Double packetsSent = bunch.getDouble(DataModels.getProperty().getString("PACKETS_SENT"));
                // The packet total is not adjusted by the reference, unlike the byte total just
                // below.
                deltaPacketsSent = packetsSent - previousBunch.getJSONObject(kind).getDouble("total_packets_out");

                // number of sent bytes
                deltaBytesSent = bunch.getDouble(DataModels.getProperty().getString("BYTES_SENT")) / 1024 -
                        ((referenceReport != null && referenceReport.getJSONObject(kind).has("total_KBytes_out")) ?
                                referenceReport.getJSONObject(kind).getDouble("total_KBytes_out") : 0);

                // Keeps the reference-relative total before the variable is reused for the delta.
                // For example, 512000 bytes is 500 KB; minus a reference of 100 that leaves 400 KB
                // here, and with 300 KB stored before, the delta becomes 100 KB.
                double bytesSent = deltaBytesSent;
                deltaBytesSent = deltaBytesSent - previousBunch.getJSONObject(kind).getDouble("total_KBytes_out");

                // computing time difference in milliseconds
                Long actual = bunch.has(DataModels.getProperty().getString("TIMESTAMP")) ?
                        bunch.getLong(DataModels.getProperty().getString("TIMESTAMP")) : Calendar.getInstance().getTimeInMillis();
                // The reference time is 0 when there is no reference or it has no timestamp.
                Long reference = referenceReport != null && referenceReport.has("timestamp") ?
                        referenceReport.getLong("timestamp") : 0;
                // The stored per-ssrc object has a timestamp only when extract copied one into it
                // from the previous report's top level. Without it, the reference time is used;
                // without either, there is no interval and the rate stays 0.
                Long last = previousBunch.has("timestamp") ? previousBunch.getLong("timestamp") : 0;
                if (last == 0 && reference != 0) {
                    last = reference;
                }
                // The interval runs from the stored or reference timestamp to the entry's own
                // timestamp, or to the current wall-clock time in ms when the entry has none. A
                // zero or negative interval also leaves the rate at 0 because of the check below.
                Long timeDiff = last != 0 ? (actual - last) : 0;

                // converting the KBytes delta to kbit per second
                double bytesPerSec = 0;
                if (timeDiff > 0) {
                    // Converts the KB delta to kbit/s: times 1024 for bytes, times 0.008 for kbit,
                    // divided by the ms interval and times 1000 for per second. Continuing the
                    // example, 100 KB over 2000 ms gives 0.008 * 100 * 1024 / 2000 * 1000 = 409.6.
                    bytesPerSec = 0.008 * deltaBytesSent * 1024 / timeDiff * 1000;
                }

                // KBytesSent is the reference-relative total, not the raw counter, so the value
                // stored from it stays on the same scale as the one subtracted on the next report.
                JsonUtils.jsonPut(jsonObject, "packetsSent", packetsSent);
                JsonUtils.jsonPut(jsonObject, "deltaPacketsSent", deltaPacketsSent);
                JsonUtils.jsonPut(jsonObject, "KBytesSent", bytesSent);
                JsonUtils.jsonPut(jsonObject, "deltaKBytesSent", deltaBytesSent);
                JsonUtils.jsonPut(jsonObject, "kbsSent", bytesPerSec);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract packets lost from remote participant, received by client
     *
     * @param bunch
     * @param kind
     * @param previousBunch
     * @param referenceReport
     */
    public static JSONObject extractAudioVideoPacketLost(JSONObject bunch, String kind,
                                                         JSONObject previousBunch, JSONObject referenceReport) {
        // Reads what the entry reports about losses on this stream: the cumulative loss count and
        // the loss fraction.
        JSONObject jsonObject = new JSONObject();
        try {
            Double deltaPacketsLost = 0.0;
            // Starts from the stored total, so when PACKETS_LOST is absent the total is carried
            // forward and the delta stays 0. The stored data must hold total_packets_lost_out, or
            // the method returns an empty object.
            Double packetsLost = previousBunch.getJSONObject(kind).getDouble("total_packets_lost_out");
            Double fractionLost = 0.0;

            if (bunch.has(DataModels.getProperty().getString("PACKETS_LOST"))) {
                packetsLost = bunch.getDouble(DataModels.getProperty().getString("PACKETS_LOST"));
                // Example: 40 lost in the entry with 35 stored before gives a delta of 5; no
                // reference is subtracted from the count.
                deltaPacketsLost = packetsLost - previousBunch.getJSONObject(kind).getDouble("total_packets_lost_out");
            }

            if (bunch.has(DataModels.getProperty().getString("FRACTION_LOST"))) {
                // The fraction is scaled by 100 into a percent, so 0.05 becomes 5. When the entry
                // has no fraction the percent is 0, not the previous value.
                fractionLost = bunch.getDouble(DataModels.getProperty().getString("FRACTION_LOST")) * 100;
            }

            JsonUtils.jsonPut(jsonObject, "packetsLost", packetsLost);
            JsonUtils.jsonPut(jsonObject, "deltaPacketsLost", deltaPacketsLost);
            JsonUtils.jsonPut(jsonObject, "fractionLost", fractionLost);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract packets received value, as Bytes value, for audio or video stream
     *
     * @param bunch
     * @param kind
     * @param previousBunch
     * @param referenceReport
     */
    public static JSONObject extractAudioVideoPacketReceived(JSONObject bunch, String kind,
                                                             JSONObject previousBunch, JSONObject referenceReport) {
        // Inbound counterpart of extractAudioVideoPacketSent that adds loss counts and a loss
        // percent for the interval since the previous report.
        JSONObject jsonObject = new JSONObject();
        try {
            Double packetsLost;
            Double deltaPacketsReceived;
            Double deltaPacketsLost;
            Double packetsReceived;
            double deltaKBytesReceived;
            // All three counters must be present for new values; otherwise the stored totals and
            // percent are copied with zero deltas and a zero rate. The stored values are read with
            // get, so a missing stored key throws and the method returns an empty object.
            if (!(bunch.has(DataModels.getProperty().getString("PACKETS_RECEIVED")) &&
                    bunch.has(DataModels.getProperty().getString("PACKETS_LOST")) &&
                    bunch.has(DataModels.getProperty().getString("BYTES_RECEIVED")))) {
                // reading bandwidth from previous values
                JsonUtils.jsonPut(jsonObject, "percentPacketsLost", previousBunch.getJSONObject(kind).get("percent_packets_lost_in"));

                // number of received packets
                JsonUtils.jsonPut(jsonObject, "packetsReceived", previousBunch.getJSONObject(kind).get("total_packets_in"));
                JsonUtils.jsonPut(jsonObject, "packetsLost", previousBunch.getJSONObject(kind).get("total_packets_lost_in"));

                // number of received bytes
                JsonUtils.jsonPut(jsonObject, "KBytesReceived", previousBunch.getJSONObject(kind).getDouble("total_KBytes_in"));
                JsonUtils.jsonPut(jsonObject, "deltaPacketsReceived", 0);
                JsonUtils.jsonPut(jsonObject, "deltaPacketsLost", 0);
                JsonUtils.jsonPut(jsonObject, "deltaKBytesReceived", 0);
                JsonUtils.jsonPut(jsonObject, "kbsReceived", 0);
            } else {
                double percentPacketsLost = 0;
                // PACKETS_LOST is known to be present here, so the optDouble default does not
                // apply to it; the stored totals default to 0 when absent, which makes a first
                // report's delta equal to the whole count.
                packetsLost = bunch.optDouble(DataModels.getProperty().getString("PACKETS_LOST"), 0);
                deltaPacketsLost = packetsLost - previousBunch.getJSONObject(kind).optDouble("total_packets_lost_in", 0);

                packetsReceived = bunch.getDouble(DataModels.getProperty().getString("PACKETS_RECEIVED"));
                deltaPacketsReceived = packetsReceived - previousBunch.getJSONObject(kind).optDouble("total_packets_in", 0);

                // The percent is computed only when the received count changed; an interval with
                // no change in received packets leaves it at 0. Example: received going from 900
                // to 990 and lost from 10 to 20 give 10 * 100 / (10 + 90) = 10 percent.
                if (packetsReceived != previousBunch.getJSONObject(kind).optDouble("total_packets_in", 0)) {
                    percentPacketsLost = ((deltaPacketsLost * 100) / (deltaPacketsLost + deltaPacketsReceived));
                }

                // The KByte total is made relative to the reference's total_KBytes_in, read with
                // getDouble, so a non-null reference must hold that key or the method ends in the
                // catch with an empty object.
                deltaKBytesReceived = bunch.getDouble(DataModels.getProperty().getString("BYTES_RECEIVED")) / 1024 -
                        (referenceReport != null ? referenceReport.getJSONObject(kind).getDouble("total_KBytes_in") : 0);

                // The reference-relative total is kept before the variable is reused for the delta
                // against the stored total_KBytes_in.
                double actualTotalKBytesReceived = deltaKBytesReceived;
                deltaKBytesReceived = deltaKBytesReceived - previousBunch.getJSONObject(kind).getDouble("total_KBytes_in");

                // computing time difference in milliseconds
                Long actual = bunch.has(DataModels.getProperty().getString("TIMESTAMP")) ?
                        bunch.getLong(DataModels.getProperty().getString("TIMESTAMP")) : Calendar.getInstance().getTimeInMillis();
                Long reference = referenceReport != null && referenceReport.has("timestamp") ?
                        referenceReport.getLong("timestamp") : 0;
                Long last = previousBunch.has("timestamp") ? previousBunch.getLong("timestamp") : 0;
                if (last == 0 && reference != 0) {
                    last = reference;
                }
                // Same interval rule as on the sending side: the stored timestamp, else the
                // reference timestamp, else no interval; the entry's timestamp or the current time
                // is the end. timeDiff is a double here but holds whole ms values.
                double timeDiff = last != 0 ? actual - last : 0;

                // converting the KBytes delta to kbit per second
                double bytesPerSec = 0;
                if (timeDiff > 0) {
                    // Same KB-to-kbit/s conversion as on the sending side: 50 KB more over 1000 ms
                    // gives 0.008 * 50 * 1024 / 1000 * 1000 = 409.6.
                    bytesPerSec = 0.008 * deltaKBytesReceived * 1024 / timeDiff * 1000;
                }
                JsonUtils.jsonPut(jsonObject, "percentPacketsLost", percentPacketsLost);
                JsonUtils.jsonPut(jsonObject, "packetsReceived", packetsReceived);
                JsonUtils.jsonPut(jsonObject, "deltaPacketsReceived", deltaPacketsReceived);
                JsonUtils.jsonPut(jsonObject, "packetsLost", packetsLost);
                JsonUtils.jsonPut(jsonObject, "deltaPacketsLost", deltaPacketsLost);
                JsonUtils.jsonPut(jsonObject, "KBytesReceived", actualTotalKBytesReceived);
                JsonUtils.jsonPut(jsonObject, "deltaKBytesReceived", deltaKBytesReceived);
                JsonUtils.jsonPut(jsonObject, "kbsReceived", bytesPerSec);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract audio events, as concealment events, removed samples for acceleration
     * and inserted samples for deceleration, for audio streams
     *
     * @param bunch
     * @param kind
     * @param previousBunch
     * @param referenceReport
     */
    public static JSONObject extractAudioEventsData(JSONObject bunch, String kind,
                                                    JSONObject previousBunch, JSONObject referenceReport) {
        // Each of the three counters follows one pattern: the entry's cumulative value, or 0 when
        // absent, and a delta against the stored total, or against 0 when nothing was stored.
        JSONObject jsonObject = new JSONObject();
        try {
            Double totalConcealmentEvents = (bunch.has(DataModels.getProperty().getString("CONCEALMENT_EVENTS"))) ?
                    bunch.getDouble(DataModels.getProperty().getString("CONCEALMENT_EVENTS")) : 0;
            // A first report with nothing stored therefore yields a delta equal to the whole
            // count; for example, 7 concealment events with nothing stored give a delta of 7, and
            // 9 events with 7 stored give 2.
            Double deltaConcealmentEvents = totalConcealmentEvents -
                    (previousBunch.getJSONObject(kind).has("total_concealment_events") ?
                            previousBunch.getJSONObject(kind).getDouble("total_concealment_events") : 0);

            Double totalInsertedSamplesForDecelaration = (bunch.has(DataModels.getProperty()
                    .getString("INSERTED_SAMPLES_FOR_DECELARATION"))) ?
                    bunch.getDouble(DataModels.getProperty().getString("INSERTED_SAMPLES_FOR_DECELARATION")) : 0;
            Double deltaInsertedSamplesForDecelaration = totalInsertedSamplesForDecelaration -
                    (previousBunch.getJSONObject(kind).has("total_inserted_samples_for_decelaration") ?
                            previousBunch.getJSONObject(kind).getDouble("total_inserted_samples_for_decelaration") : 0);

            Double totalRemovedSamplesForAccelaration = (bunch.has(DataModels.getProperty()
                    .getString("REMOVED_SAMPLES_FOR_ACCELARATION"))) ?
                    bunch.getDouble(DataModels.getProperty().getString("REMOVED_SAMPLES_FOR_ACCELARATION")) : 0;
            Double deltaRemovedSampleForAccelaration = totalRemovedSamplesForAccelaration -
                    (previousBunch.getJSONObject(kind).has("total_removed_samples_for_accelaration") ?
                            previousBunch.getJSONObject(kind).getDouble("total_removed_samples_for_accelaration") : 0);

            // Totals and deltas are returned in pairs; extract stores each pair as separate output
            // entries under the snake_case names that this method reads back from the stored data.
            JsonUtils.jsonPut(jsonObject, "totalConcealmentEvents", totalConcealmentEvents);
            JsonUtils.jsonPut(jsonObject, "deltaConcealmentEvents", deltaConcealmentEvents);

            JsonUtils.jsonPut(jsonObject, "totalInsertedSamplesForDecelaration", totalInsertedSamplesForDecelaration);
            JsonUtils.jsonPut(jsonObject, "deltaInsertedSamplesForDecelaration", deltaInsertedSamplesForDecelaration);

            JsonUtils.jsonPut(jsonObject, "totalRemovedSamplesForAccelaration", totalRemovedSamplesForAccelaration);
            JsonUtils.jsonPut(jsonObject, "deltaRemovedSampleForAccelaration", deltaRemovedSampleForAccelaration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract the relay protocol of a candidate; empty for non-relay candidates
     *
     * @param bunch
     */
    public static String extractRelayProtocolUsed(JSONObject bunch) {
        try {
            // The empty string is the answer for every non-relay candidate, for a relay candidate
            // with no protocol field and, through the catch, for an entry with no candidate type.
            String relayProtocol = "";

            String candidateType = bunch.getString(DataModels.getProperty().getString("CANDIDATE_TYPE"));

            // Only the exact candidate type "relay" goes on to read the protocol; every other type
            // returns the empty string at once.
            if (candidateType == null || !candidateType.equals("relay")) {
                return relayProtocol;
            }

            // A relay candidate without a relay protocol keeps the empty string.
            relayProtocol = bunch.has(DataModels.getProperty().getString("RELAY_PROTOCOL")) ?
                    bunch.getString(DataModels.getProperty().getString("RELAY_PROTOCOL")) : relayProtocol;

            return relayProtocol;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after an exception, which returns the same empty string as a non-relay
        // candidate.
        return "";
    }

    /**
     * Map the network type of a candidate to an infrastructure value
     *
     * @param bunch
     */
    public static String extractInfrastructureValue(JSONObject bunch) {
        // Maps the entry's network type label to a value from DataModels.getInfrastructureValue,
        // by exact string comparison against the labels from DataModels.getInfrastructureLabel. An
        // entry without a network type gets the same value as the WiFi label.
        try {
            if (!bunch.has(DataModels.getProperty().getString("NETWORK_TYPE"))) {
                return DataModels.getInfrastructureValue().getString("3"); // WIFI
            }

            JSONObject infraStructureLabel = DataModels.getInfrastructureLabel();
            JSONObject infraStructureValue = DataModels.getInfrastructureValue();

            String connectionType = bunch.getString(DataModels.getProperty().getString("NETWORK_TYPE"));

            // The three named labels have their own values; any other label, such as an unknown or
            // empty type, falls into the final branch.
            if (connectionType.equals(infraStructureLabel.getString("ETHERNET"))) {
                return infraStructureValue.getString("0"); // ETHERNET
            } else if (connectionType.equals(infraStructureLabel.getString("CELLULAR_4G"))) {
                return infraStructureValue.getString("5"); // CELLULAR_4G
            } else if (connectionType.equals(infraStructureLabel.getString("WIFI"))) {
                return infraStructureValue.getString("3"); // WIFI
            } else {
                return infraStructureValue.getString("10"); // CELLULAR
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when a lookup throws, for example when a label or value key is missing from
        // the DataModels tables.
        return "";
    }

    /**
     * Extract video width, height and framerate
     *
     * @param bunch
     */
    public static JSONObject extractVideoSize(JSONObject bunch) {
        // Width and height are passed through as the entry holds them. Both must be present; if
        // either is missing, all three fields are set to null so that a half-known size is not
        // reported.
        JSONObject jsonObject = new JSONObject();
        try {
            if ((!bunch.has(DataModels.getProperty().getString("FRAME_HEIGHT")))
                    || (!bunch.has(DataModels.getProperty().getString("FRAME_WIDTH")))
            ) {
                JsonUtils.jsonPut(jsonObject, "width", null);
                JsonUtils.jsonPut(jsonObject, "height", null);
                JsonUtils.jsonPut(jsonObject, "framerate", null);
            } else {
                JsonUtils.jsonPut(jsonObject, "width", bunch.get(DataModels.getProperty().getString("FRAME_WIDTH")));
                JsonUtils.jsonPut(jsonObject, "height", bunch.get(DataModels.getProperty().getString("FRAME_HEIGHT")));
                // The frame rate is optional and defaults to 0 through optInt, which also cuts off
                // any fraction, so 29.97 becomes 29.
                JsonUtils.jsonPut(jsonObject, "framerate", bunch.optInt(DataModels.getProperty().getString("FRAMES_PER_SECOND"), 0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Function which is responsible to get quality limitation values
     *
     * @param bunch
     */
    public static JSONObject extractQualityLimitation(JSONObject bunch) {
        // Collects the limitation reason, the per-reason durations and the count of resolution
        // changes. The reason stays null and the count stays 0 when the entry lacks them.
        JSONObject jsonObject = new JSONObject();
        try {
            String limitationReason = null;
            int limitationResolutionChanges = 0;
            JSONObject limitationDurations = null;

            if (bunch.has(DataModels.getProperty().getString("QUALITY_LIMITATION_REASON"))) {
                limitationReason = bunch.getString(DataModels.getProperty().getString("QUALITY_LIMITATION_REASON"));
            }
            if (bunch.has(DataModels.getProperty().getString("QUALITY_LIMITATION_RESOLUTION_CHANGES"))) {
                limitationResolutionChanges = bunch.getInt(DataModels.getProperty().getString("QUALITY_LIMITATION_RESOLUTION_CHANGES"));
            }
            if (bunch.has(DataModels.getProperty().getString("QUALITY_LIMITATION_DURATIONS"))) {
                // The durations object is the entry's own instance, so the scaling below changes
                // the values inside the bunch that was passed in, and a second call on the same
                // bunch sees values that were already scaled.
                limitationDurations = (JSONObject) bunch.get(DataModels.getProperty().getString("QUALITY_LIMITATION_DURATIONS"));
            }
            if (limitationDurations != null) {
                for (Iterator<String> iter = limitationDurations.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    try {
                        // Values above 1000 are divided by 1000 with integer division, while
                        // values up to 1000 are left as they are: 2500 becomes 2 and 800 stays
                        // 800. getInt also drops any fraction before the test.
                        if (limitationDurations.getInt(key) > 1000) {
                            limitationDurations.put(key, limitationDurations.getInt(key) / 1000);
                        }
                    } catch (JSONException e) {
                        // A failure on one key is printed and the loop goes on with the remaining
                        // keys.
                        e.printStackTrace();
                    }
                }
            }

            // durations is null when the entry had none, and is otherwise the same, now scaled,
            // object from the entry.
            JsonUtils.jsonPut(jsonObject, "reason", limitationReason);
            JsonUtils.jsonPut(jsonObject, "durations", limitationDurations);
            JsonUtils.jsonPut(jsonObject, "resolutionChanges", limitationResolutionChanges);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract PLI and NACK counts sent while receiving video
     *
     * @param bunch
     * @param previousReport
     * @param referenceReport
     */
    public static JSONObject extractNackAndPliCountSentWhenReceiving(JSONObject bunch, JSONObject previousReport, JSONObject referenceReport) {
        // Counts sent while receiving: the entry's cumulative PLI and NACK counts made relative to
        // the reference video totals total_pli_sent_in and total_nack_sent_in, then compared with
        // the stored video totals to get the deltas.
        JSONObject jsonObject = new JSONObject();
        try {
            int pliCount, nackCount;
            // Both counters are required. With either missing, the counts are read with get from
            // keys at the top level of previousReport, and both deltas are 0.
            if (bunch.has(DataModels.getProperty().getString("PLI")) && bunch.has(DataModels.getProperty().getString("NACK"))) {
                // Example: 12 PLIs in the entry with a reference of 2 give a pliCount of 10; with
                // 7 stored before, the delta is 3.
                pliCount = bunch.getInt(DataModels.getProperty().getString("PLI")) -
                        (referenceReport != null && referenceReport.getJSONObject(DataModels.getValue().getString("VIDEO")).has("total_pli_sent_in") ?
                                referenceReport.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_pli_sent_in") : 0);

                nackCount = bunch.getInt(DataModels.getProperty().getString("NACK")) -
                        (referenceReport != null && referenceReport.getJSONObject(DataModels.getValue().getString("VIDEO")).has("total_nack_sent_in") ?
                                referenceReport.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_nack_sent_in") : 0);

                JsonUtils.jsonPut(jsonObject, "pliCount", pliCount);
                JsonUtils.jsonPut(jsonObject, "nackCount", nackCount);
                // previousReport must hold the VIDEO object with the stored totals, or getInt
                // throws and the object is returned with only the two counts filled in.
                JsonUtils.jsonPut(jsonObject, "deltaPliCount", pliCount - previousReport.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_pli_sent_in"));
                JsonUtils.jsonPut(jsonObject, "deltaNackCount", nackCount - previousReport.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_nack_sent_in"));
            } else {
                JsonUtils.jsonPut(jsonObject, "pliCount", previousReport.get("total_pli_sent_in"));
                JsonUtils.jsonPut(jsonObject, "nackCount", previousReport.get("total_nack_sent_in"));
                JsonUtils.jsonPut(jsonObject, "deltaPliCount", 0);
                JsonUtils.jsonPut(jsonObject, "deltaNackCount", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract PLI and NACK counts received while sending video
     *
     * @param bunch
     * @param previousReport
     * @param referenceReport
     */
    public static JSONObject extractNackAndPliCountReceivedWhenSending(JSONObject bunch, JSONObject previousReport, JSONObject referenceReport) {
        // Sending-side twin of the method above, using total_pli_received_out and
        // total_nack_received_out for both the reference and the stored totals.
        JSONObject jsonObject = new JSONObject();
        try {
            int pliCount, nackCount;
            if (bunch.has(DataModels.getProperty().getString("PLI")) && bunch.has(DataModels.getProperty().getString("NACK"))) {
                pliCount = bunch.getInt(DataModels.getProperty().getString("PLI")) -
                        (referenceReport != null && referenceReport.getJSONObject(DataModels.getValue().getString("VIDEO")).has("total_pli_received_out") ?
                                referenceReport.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_pli_received_out") : 0);

                nackCount = bunch.getInt(DataModels.getProperty().getString("NACK")) -
                        (referenceReport != null && referenceReport.getJSONObject(DataModels.getValue().getString("VIDEO")).has("total_nack_received_out") ?
                                referenceReport.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_nack_received_out") : 0);

                JsonUtils.jsonPut(jsonObject, "pliCount", pliCount);
                JsonUtils.jsonPut(jsonObject, "nackCount", nackCount);
                // Example: 5 NACKs in the entry, a reference of 1 and 3 stored before give a
                // nackCount of 4 and a deltaNackCount of 1.
                JsonUtils.jsonPut(jsonObject, "deltaPliCount", pliCount - previousReport.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_pli_received_out"));
                JsonUtils.jsonPut(jsonObject, "deltaNackCount", nackCount - previousReport.getJSONObject(DataModels.getValue().getString("VIDEO")).getInt("total_nack_received_out"));
            } else {
                JsonUtils.jsonPut(jsonObject, "pliCount", previousReport.get("total_pli_received_out"));
                JsonUtils.jsonPut(jsonObject, "nackCount", previousReport.get("total_nack_received_out"));
                JsonUtils.jsonPut(jsonObject, "deltaPliCount", 0);
                JsonUtils.jsonPut(jsonObject, "deltaNackCount", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract for audio codec
     *
     * @param bunch
     */
    public static JSONObject extractAudioCodec(JSONObject bunch) {
        // Copies four codec fields from the entry as they are, with get, so numbers and strings
        // keep their JSON types; each field is null when the entry lacks it.
        JSONObject jsonObject = new JSONObject();
        try {
            JsonUtils.jsonPut(jsonObject, "channels", bunch.has(DataModels.getProperty().getString("CHANNELS")) ?
                    bunch.get(DataModels.getProperty().getString("CHANNELS")) : null);
            JsonUtils.jsonPut(jsonObject, "clock_rate", bunch.has(DataModels.getProperty().getString("CLOCK_RATE")) ?
                    bunch.get(DataModels.getProperty().getString("CLOCK_RATE")) : null);
            JsonUtils.jsonPut(jsonObject, "mime_type", bunch.has(DataModels.getProperty().getString("MIME_TYPE")) ?
                    bunch.get(DataModels.getProperty().getString("MIME_TYPE")) : null);
            JsonUtils.jsonPut(jsonObject, "sdp_fmtp_line", bunch.has(DataModels.getProperty().getString("SDP_FMTP_LINE")) ?
                    bunch.get(DataModels.getProperty().getString("SDP_FMTP_LINE")) : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract for video codec
     *
     * @param bunch
     */
    public static JSONObject extractVideoCodec(JSONObject bunch) {
        // Video codecs are reported with clock rate and MIME type only; each is null when the
        // entry lacks it.
        JSONObject jsonObject = new JSONObject();
        try {
            JsonUtils.jsonPut(jsonObject, "clock_rate", bunch.has(DataModels.getProperty().getString("CLOCK_RATE")) ?
                    bunch.get(DataModels.getProperty().getString("CLOCK_RATE")) : null);
            JsonUtils.jsonPut(jsonObject, "mime_type", bunch.has(DataModels.getProperty().getString("MIME_TYPE")) ?
                    bunch.get(DataModels.getProperty().getString("MIME_TYPE")) : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract total and delta KBytes received and sent, and the matching speed in kbit/s
     *
     * @param bunch
     * @param previousBunch
     * @param referenceReport
     */
    public static JSONObject extractBytesSentReceived(JSONObject bunch, JSONObject previousBunch, JSONObject referenceReport) {
        // Transport-level totals, kept under the "data" sub-object of the previous and reference
        // reports rather than per ssrc; extract uses this for the selected candidate pair.
        JSONObject jsonObject = new JSONObject();
        try {
            double deltaTotalKBytesReceived;
            double deltaTotalKBytesSent;
            double totalKBytesReceived;
            double totalKBytesSent;
            Long actual;
            Long reference;
            Long last;

            // Raw byte counters, 0 when absent; these variables hold bytes until they are divided
            // by 1024 below.
            totalKBytesReceived = (bunch.has(DataModels.getProperty().getString("BYTES_RECEIVED")) ?
                    bunch.getDouble(DataModels.getProperty().getString("BYTES_RECEIVED")) : 0);
            totalKBytesSent = (bunch.has(DataModels.getProperty().getString("BYTES_SENT")) ?
                    bunch.getDouble(DataModels.getProperty().getString("BYTES_SENT")) : 0);

            // Converts to KB and subtracts the reference's data totals. A non-null reference must
            // have a "data" object, or getJSONObject throws and the method returns an empty
            // object.
            totalKBytesReceived = totalKBytesReceived / 1024 -
                    (referenceReport != null && referenceReport.getJSONObject("data").has("total_KBytes_in") ?
                            referenceReport.getJSONObject("data").getDouble("total_KBytes_in") : 0);
            totalKBytesSent = totalKBytesSent / 1024 -
                    (referenceReport != null && referenceReport.getJSONObject("data").has("total_KBytes_out") ?
                            referenceReport.getJSONObject("data").getDouble("total_KBytes_out") : 0);

            actual = bunch.has(DataModels.getProperty().getString("TIMESTAMP")) ?
                    bunch.getLong(DataModels.getProperty().getString("TIMESTAMP")) : Calendar.getInstance().getTimeInMillis();

            // Deltas against the stored data totals, which default to 0 through optDouble, so a
            // first report gives a delta equal to the full total. The previous report must still
            // have a "data" object.
            deltaTotalKBytesReceived = totalKBytesReceived - previousBunch.getJSONObject("data").optDouble("total_KBytes_in", 0);
            deltaTotalKBytesSent = totalKBytesSent - previousBunch.getJSONObject("data").optDouble("total_KBytes_out", 0);

            reference = referenceReport != null && referenceReport.has("timestamp") ?
                    referenceReport.getLong("timestamp") : 0;
            last = previousBunch.has("timestamp") ? previousBunch.getLong("timestamp") : 0;

            // Same interval rule as the per-ssrc helpers, but the timestamps here are the
            // top-level ones of the previous and reference reports: the previous one, else the
            // reference one, else no interval.
            if (last == 0 && reference != 0) {
                last = reference;
            }
            Long timeDiff = last != 0 ? actual - last : 0;

            double bytesPerSecReceived = 0;
            // Both directions share the one interval. Example: 256 KB more received over 1000 ms
            // gives 256 * 0.008 * 1024 / 1000 * 1000 = 2097.152 kbit/s.
            if (timeDiff > 0) {
                // converting the KBytes delta to kbit per second
                bytesPerSecReceived = deltaTotalKBytesReceived * 0.008 * 1024 / timeDiff * 1000;
            }
            double bytesPerSecSent = 0;
            if (timeDiff > 0) {
                // converting the KBytes delta to kbit per second
                bytesPerSecSent = 0.008 * deltaTotalKBytesSent * 1024 / timeDiff * 1000;
            }

            JsonUtils.jsonPut(jsonObject, "total_KBytes_received", totalKBytesReceived);
            JsonUtils.jsonPut(jsonObject, "total_KBytes_sent", totalKBytesSent);

            JsonUtils.jsonPut(jsonObject, "delta_KBytes_received", deltaTotalKBytesReceived);
            JsonUtils.jsonPut(jsonObject, "delta_KBytes_sent", deltaTotalKBytesSent);

            JsonUtils.jsonPut(jsonObject, "kbs_speed_received", bytesPerSecReceived);
            JsonUtils.jsonPut(jsonObject, "kbs_speed_sent", bytesPerSecSent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Extract available incoming and outgoing bandwidth
     *
     * @param bunch
     */
    public static JSONObject extractAvailableBandwidth(JSONObject bunch) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Available bitrates are divided by 1024, so 2048000 becomes 2000; an absent bitrate
            // gives 0.
            Double bandwidthIn = bunch.has(DataModels.getProperty().getString("AVAILABLE_INCOMING_BITRATE")) ?
                    bunch.getDouble(DataModels.getProperty().getString("AVAILABLE_INCOMING_BITRATE")) / 1024 : 0;
            Double bandwidthOut = bunch.has(DataModels.getProperty().getString("AVAILABLE_OUTGOING_BITRATE")) ?
                    bunch.getDouble(DataModels.getProperty().getString("AVAILABLE_OUTGOING_BITRATE")) / 1024 : 0;

            JsonUtils.jsonPut(jsonObject, "kbs_incoming_bandwidth", bandwidthIn);
            JsonUtils.jsonPut(jsonObject, "kbs_outgoing_bandwidth", bandwidthOut);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Entry point for one stats entry. It returns a JSONArray whose elements are {type, value}
     * objects, plus ssrc for RTP data, where value is a one-key object such as total_packets_in.
     * previousBunch must hold the AUDIO and VIDEO per-ssrc maps, a network object and a data
     * object, as read by the branches; referenceReport may be null. Unhandled entry types, media
     * source and track entries and unselected candidate pairs give an empty array, as does any
     * JSONException that reaches the outer catch.
     */
    public static JSONArray extract(JSONObject bunch, JSONObject previousBunch, String sessionId,
                                    JSONObject referenceReport) {
        // A null entry yields an empty array without reading anything else.
        if (bunch == null) {
            return new JSONArray();
        }

        JSONArray analyzedBunch = new JSONArray();
        try {
            // These two names come from DataModels.getStatType and become the "type" field of
            // every audio or video output entry; they are a different table from the getValue
            // AUDIO and VIDEO keys that index the stored data.
            String audio = DataModels.getStatType().getString("AUDIO");
            String video = DataModels.getStatType().getString("VIDEO");
            // Only the candidate pair branch can set this; the work for a selected pair is done
            // after the type dispatch, in the block at the end of the try.
            boolean isSelectedCandidatePairStat = false;

            // composing stats which come from candidate pair
            if (DataModels.getType().getString("CANDIDATE_PAIR").equals(bunch.getString(DataModels.getProperty().getString("TYPE")))) {
                // A candidate pair counts as selected when NOMINATED is true and the state
                // equals the SUCCEEDED value. The data itself is built after
                // the type dispatch, once this flag is known.
                if (bunch.optBoolean(DataModels.getProperty().getString("NOMINATED")) && bunch.getString(DataModels.getProperty().getString("STATE")).equals(DataModels.getValue().getString("SUCCEEDED"))) {
                    // STATE is read only after NOMINATED tests true, because the &&
                    // short-circuits, so a pair without NOMINATED never needs a STATE field; a
                    // nominated pair without STATE throws and the whole result is empty.
                    isSelectedCandidatePairStat = true;
                    Timber.tag(TAG).d("analyze() - got stats - " + bunch.getString(DataModels.getProperty().getString("TYPE")) + "for " + sessionId + "bunch " + bunch);
                }

                // An explicit SELECTED of false overrides the nominated-and-succeeded test; a
                // missing SELECTED leaves the flag as it is.
                if (bunch.has(DataModels.getProperty().getString("SELECTED")) && !bunch.getBoolean(DataModels.getProperty().getString("SELECTED"))) {
                    isSelectedCandidatePairStat = false;
                }
            }

            // Extract data from the local candidate report
            else if (DataModels.getType().getString("LOCAL_CANDIDATE").equals(bunch.getString(DataModels.getProperty().getString("TYPE")))) {
                // only report the local candidate which is used by the previous network data
                if (previousBunch.getJSONObject("network").has("local_candidate_id")) {
                    // Only the local candidate whose ID matches the local_candidate_id in
                    // previousBunch's network object is reported; any other candidate, or a
                    // previous report with no stored id, gives an empty array. The comparison uses
                    // equals on the raw values, so both must also have the same JSON type.
                    if (!bunch.get(DataModels.getProperty().getString("ID")).equals(previousBunch.getJSONObject("network").get("local_candidate_id"))) {
                        return new JSONArray();
                    }
                } else {
                    return new JSONArray();
                }

                JSONObject data = new JSONObject();

                // Get connection type
                String type = bunch.getString(DataModels.getProperty().getString("NETWORK_TYPE"));
                // The raw NETWORK_TYPE label is stored as it is; the field is required here, and
                // its absence throws and empties the whole result.
                JsonUtils.jsonPut(data, "infrastructure", type);

                JSONObject infrastructure = new JSONObject();
                JsonUtils.jsonPut(infrastructure, "type", DataModels.getStatType().getString("NETWORK"));
                JsonUtils.jsonPut(infrastructure, "value", data);

                // The three local candidate entries carry only type and value, with no ssrc, and
                // this branch does not return early, so they are what the method returns at its
                // end.
                analyzedBunch.put(infrastructure);

                // Get candidate protocol
                data = new JSONObject();
                // The protocol defaults to an empty string when the candidate has none.
                JsonUtils.jsonPut(data, "local_candidate_protocol", bunch.has(DataModels.getProperty().getString("PROTOCOL")) ?
                        bunch.getString(DataModels.getProperty().getString("PROTOCOL")) : "");
                JSONObject localCandidateProtocol = new JSONObject();
                JsonUtils.jsonPut(localCandidateProtocol, "type", DataModels.getStatType().getString("NETWORK"));
                JsonUtils.jsonPut(localCandidateProtocol, "value", data);

                analyzedBunch.put(localCandidateProtocol);

                // Extract relay protocol used
                data = new JSONObject();
                // Errors inside the helper are caught there and give an empty string, which is
                // also the value for non-relay candidates.
                String usedRelayProtocol = extractRelayProtocolUsed(bunch);
                JsonUtils.jsonPut(data, "local_candidate_relay_protocol", usedRelayProtocol);
                JSONObject localCandidateRelayProtocolUsed = new JSONObject();
                JsonUtils.jsonPut(localCandidateRelayProtocolUsed, "type", DataModels.getStatType().getString("NETWORK"));
                JsonUtils.jsonPut(localCandidateRelayProtocolUsed, "value", data);

                analyzedBunch.put(localCandidateRelayProtocolUsed);

            }

            // Get data from the inbound RTP container
            else if (DataModels.getType().getString("INBOUND_RTP").equals(bunch.getString(DataModels.getProperty().getString("TYPE")))) {
                Timber.tag(TAG).d("analyze() - got stats - " + bunch.getString(DataModels.getProperty().getString("TYPE")) + "for " + sessionId + "bunch " + bunch);

                // Resets the array for this branch. If KIND is neither audio nor video, nothing is
                // added and this empty array is what the method returns at its end.
                analyzedBunch = new JSONArray();

                // SSRC is read as a string and used as the key into the stored per-ssrc maps.
                String ssrc = bunch.getString(DataModels.getProperty().getString("SSRC"));

                // Get previous SSRC data
                JSONObject previousSSRCData = getSSRCDataFromBunch(ssrc, previousBunch,
                        DataModels.getDirection().getString("INBOUND"));
                // The previous report's top-level timestamp is copied into the new per-ssrc
                // object, because the rate helpers read the start of their interval from a
                // "timestamp" key on the object they are given.
                if (previousSSRCData != null && previousBunch.has("timestamp")) {
                    JsonUtils.jsonPut(previousSSRCData, "timestamp", previousBunch.getLong("timestamp"));
                }

                // Extract Data based on referenceReport SSRC data
                JSONObject referenceSSRCData = getSSRCDataFromBunch(ssrc, referenceReport,
                        DataModels.getDirection().getString("INBOUND"));
                // A non-null result means referenceReport is non-null, since getSSRCDataFromBunch
                // returns null only for a null report. The reference must then have a timestamp,
                // or get throws and the whole result is empty.
                if (referenceSSRCData != null) {
                    JsonUtils.jsonPut(referenceSSRCData, "timestamp", referenceReport.get("timestamp"));
                }

                // Compute audio data
                if (bunch.getString(DataModels.getProperty().getString("KIND")).equals(DataModels.getValue().getString("AUDIO"))) {
                    // The helpers below each read only the entry and the per-ssrc previous and
                    // reference data, so their order does not matter; their results are combined
                    // afterwards into the output entries.
                    JSONObject data;

                    // Extract packets received average, packets lost average and count 
                    // total packets received and total packets lost
                    data = extractAudioVideoPacketReceived(bunch, DataModels.getValue().getString("AUDIO"),
                            previousSSRCData, referenceSSRCData);

                    // Extract last jitter
                    Double packetJitter = extractLastJitter(bunch, DataModels.getValue().getString("AUDIO"), previousSSRCData);

                    // Extract codec id for incoming audio traffic
                    String codecId = (bunch.has(DataModels.getProperty().getString("CODEC_ID"))) ?
                            bunch.getString(DataModels.getProperty().getString("CODEC_ID")) : "";

                    // Extract audio events data
                    JSONObject audioEventsData = extractAudioEventsData(bunch, DataModels.getValue().getString("AUDIO"), previousSSRCData, referenceSSRCData);

                    // Every output entry is built the same way: an inner object with one named
                    // metric, wrapped with the ssrc and the audio stat type. Names such as
                    // total_packets_in, total_packets_lost_in and total_KBytes_in are the same
                    // keys the helpers read from the stored data on the next report.
                    JSONObject codecIdObject = new JSONObject();
                    JSONObject codecIdDataObject = new JSONObject();
                    JsonUtils.jsonPut(codecIdDataObject, "codec_id_in", codecId);
                    JsonUtils.jsonPut(codecIdObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(codecIdObject, "type", audio);
                    JsonUtils.jsonPut(codecIdObject, "value", codecIdDataObject);
                    analyzedBunch.put(codecIdObject);

                    JSONObject totalPacketsInObject = new JSONObject();
                    JSONObject totalPacketsInDataObject = new JSONObject();
                    // Values are copied with get, so a key missing from the helper's result, as
                    // after a failed helper, throws and turns the whole result into an empty
                    // array.
                    JsonUtils.jsonPut(totalPacketsInDataObject, "total_packets_in", data.get("packetsReceived"));
                    JsonUtils.jsonPut(totalPacketsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalPacketsInObject, "type", audio);
                    JsonUtils.jsonPut(totalPacketsInObject, "value", totalPacketsInDataObject);
                    analyzedBunch.put(totalPacketsInObject);

                    JSONObject deltaPacketsInObject = new JSONObject();
                    JSONObject deltaPacketsInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaPacketsInDataObject, "delta_packets_in", data.get("deltaPacketsReceived"));
                    JsonUtils.jsonPut(deltaPacketsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaPacketsInObject, "type", audio);
                    JsonUtils.jsonPut(deltaPacketsInObject, "value", deltaPacketsInDataObject);
                    analyzedBunch.put(deltaPacketsInObject);

                    JSONObject totalPacketsLostInObject = new JSONObject();
                    JSONObject totalPacketsLostInDataObject = new JSONObject();
                    JsonUtils.jsonPut(totalPacketsLostInDataObject, "total_packets_lost_in", data.get("packetsLost"));
                    JsonUtils.jsonPut(totalPacketsLostInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalPacketsLostInObject, "type", audio);
                    JsonUtils.jsonPut(totalPacketsLostInObject, "value", totalPacketsLostInDataObject);
                    analyzedBunch.put(totalPacketsLostInObject);

                    JSONObject deltaPacketsLostInObject = new JSONObject();
                    JSONObject deltaPacketsLostInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaPacketsLostInDataObject,
                            "delta_packets_lost_in", data.get("deltaPacketsLost"));
                    JsonUtils.jsonPut(deltaPacketsLostInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaPacketsLostInObject, "type", audio);
                    JsonUtils.jsonPut(deltaPacketsLostInObject, "value", deltaPacketsLostInDataObject);
                    analyzedBunch.put(deltaPacketsLostInObject);

                    JSONObject percentPacketsLostInObject = new JSONObject();
                    JSONObject percentPacketsLostInDataObject = new JSONObject();
                    JsonUtils.jsonPut(percentPacketsLostInDataObject, "percent_packets_lost_in", data.get("percentPacketsLost"));
                    JsonUtils.jsonPut(percentPacketsLostInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(percentPacketsLostInObject, "type", audio);
                    JsonUtils.jsonPut(percentPacketsLostInObject, "value", percentPacketsLostInDataObject);
                    analyzedBunch.put(percentPacketsLostInObject);

                    JSONObject totalKbytesInObject = new JSONObject();
                    JSONObject totalKbytesInDataObject = new JSONObject();
                    // KBytesReceived is the reference-relative total, not the raw counter, so a
                    // total_KBytes_in stored from it stays on the same scale as the value
                    // subtracted on the next report.
                    JsonUtils.jsonPut(totalKbytesInDataObject, "total_KBytes_in", data.getDouble("KBytesReceived"));
                    JsonUtils.jsonPut(totalKbytesInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalKbytesInObject, "type", audio);
                    JsonUtils.jsonPut(totalKbytesInObject, "value", totalKbytesInDataObject);
                    analyzedBunch.put(totalKbytesInObject);

                    JSONObject deltaKbytesInObject = new JSONObject();
                    JSONObject deltaKbytesInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaKbytesInDataObject, "delta_KBytes_in", data.get("deltaKBytesReceived"));
                    JsonUtils.jsonPut(deltaKbytesInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaKbytesInObject, "type", audio);
                    JsonUtils.jsonPut(deltaKbytesInObject, "value", deltaKbytesInDataObject);
                    analyzedBunch.put(deltaKbytesInObject);

                    JSONObject deltaKbsInObject = new JSONObject();
                    JSONObject deltaKbsInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaKbsInDataObject, "delta_kbs_in", data.get("kbsReceived"));
                    JsonUtils.jsonPut(deltaKbsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaKbsInObject, "type", audio);
                    JsonUtils.jsonPut(deltaKbsInObject, "value", deltaKbsInDataObject);
                    analyzedBunch.put(deltaKbsInObject);

                    JSONObject deltaJitterMsInObject = new JSONObject();
                    JSONObject deltaJitterMsInDataObject = new JSONObject();
                    // The jitter is 0 both when the entry has no jitter and when it repeats the
                    // stored timestamp_out.
                    JsonUtils.jsonPut(deltaJitterMsInDataObject, "delta_jitter_ms_in", packetJitter);
                    JsonUtils.jsonPut(deltaJitterMsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaJitterMsInObject, "type", audio);
                    JsonUtils.jsonPut(deltaJitterMsInObject, "value", deltaJitterMsInDataObject);
                    analyzedBunch.put(deltaJitterMsInObject);

                    JSONObject totalConcealmentEventsInObject = new JSONObject();
                    JSONObject totalConcealmentEventsInDataObject = new JSONObject();
                    // The concealment and sample totals come from the entry itself, not relative
                    // to a reference, and each delta is the change since the stored total.
                    JsonUtils.jsonPut(totalConcealmentEventsInDataObject, "total_concealment_events", audioEventsData.get("totalConcealmentEvents"));
                    JsonUtils.jsonPut(totalConcealmentEventsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalConcealmentEventsInObject, "type", audio);
                    JsonUtils.jsonPut(totalConcealmentEventsInObject, "value", totalConcealmentEventsInDataObject);
                    analyzedBunch.put(totalConcealmentEventsInObject);

                    JSONObject deltaConcealmentEventsInObject = new JSONObject();
                    JSONObject deltaConcealmentEventsInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaConcealmentEventsInDataObject, "delta_concealment_events", audioEventsData.get("deltaConcealmentEvents"));
                    JsonUtils.jsonPut(deltaConcealmentEventsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaConcealmentEventsInObject, "type", audio);
                    JsonUtils.jsonPut(deltaConcealmentEventsInObject, "value", deltaConcealmentEventsInDataObject);
                    analyzedBunch.put(deltaConcealmentEventsInObject);

                    JSONObject totalInsertedSamplesForDecelInObject = new JSONObject();
                    JSONObject totalInsertedSamplesForDecelInDataObject = new JSONObject();
                    JsonUtils.jsonPut(totalInsertedSamplesForDecelInDataObject,
                            "total_inserted_samples_for_decelaration", audioEventsData.get("totalInsertedSamplesForDecelaration"));
                    JsonUtils.jsonPut(totalInsertedSamplesForDecelInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalInsertedSamplesForDecelInObject, "type", audio);
                    JsonUtils.jsonPut(totalInsertedSamplesForDecelInObject, "value", totalInsertedSamplesForDecelInDataObject);
                    analyzedBunch.put(totalInsertedSamplesForDecelInObject);

                    JSONObject deltaInsertedSamplesForDecelInObject = new JSONObject();
                    JSONObject deltaInsertedSamplesForDecelInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaInsertedSamplesForDecelInDataObject,
                            "delta_inserted_samples_for_decelaration", audioEventsData.get("deltaInsertedSamplesForDecelaration"));
                    JsonUtils.jsonPut(deltaInsertedSamplesForDecelInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaInsertedSamplesForDecelInObject, "type", audio);
                    JsonUtils.jsonPut(deltaInsertedSamplesForDecelInObject, "value", deltaInsertedSamplesForDecelInDataObject);
                    analyzedBunch.put(deltaInsertedSamplesForDecelInObject);

                    JSONObject totalRemovedSamplesForAccelInObject = new JSONObject();
                    JSONObject totalRemovedSamplesForAccelInDataObject = new JSONObject();
                    JsonUtils.jsonPut(totalRemovedSamplesForAccelInDataObject,
                            "total_removed_samples_for_accelaration", audioEventsData.get("totalRemovedSamplesForAccelaration"));
                    JsonUtils.jsonPut(totalRemovedSamplesForAccelInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalRemovedSamplesForAccelInObject, "type", audio);
                    JsonUtils.jsonPut(totalRemovedSamplesForAccelInObject, "value", totalRemovedSamplesForAccelInDataObject);
                    analyzedBunch.put(totalRemovedSamplesForAccelInObject);

                    JSONObject deltaRemovedSamplesForAccelInObject = new JSONObject();
                    JSONObject deltaRemovedSamplesForAccelInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaRemovedSamplesForAccelInDataObject,
                            "delta_removed_samples_for_accelaration", audioEventsData.get("deltaRemovedSampleForAccelaration"));
                    JsonUtils.jsonPut(deltaRemovedSamplesForAccelInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaRemovedSamplesForAccelInObject, "type", audio);
                    JsonUtils.jsonPut(deltaRemovedSamplesForAccelInObject, "value", deltaRemovedSamplesForAccelInDataObject);
                    analyzedBunch.put(deltaRemovedSamplesForAccelInObject);

                    // The audio path returns here with 16 entries; the video path follows, and any
                    // other kind falls through to the end of the method.
                    return analyzedBunch;
                }

                // Process data to compute video stats for incoming video stream (from the other
                // peer to the current client)
                else if (bunch.getString(DataModels.getProperty().getString("KIND")).equals(DataModels.getValue().getString("VIDEO"))) {
                    // Extract decode time
                    extractDecodeTime(bunch, previousSSRCData);

                    // Extract packets received data and last packet jitter
                    JSONObject data = extractAudioVideoPacketReceived(bunch,
                            DataModels.getValue().getString("VIDEO"), previousSSRCData, referenceSSRCData);
                    Double packetJitter = extractLastJitter(bunch, DataModels.getValue().getString("VIDEO"), previousSSRCData);

                    // Extract codec id for incoming video traffic
                    String codecId = (bunch.has(DataModels.getProperty().getString("CODEC_ID"))) ?
                            bunch.getString(DataModels.getProperty().getString("CODEC_ID")) : null;

                    // Extract the size of the received video
                    JSONObject size = extractVideoSize(bunch);

                    // Extract pliCount and nackCount when receiving video
                    extractNackAndPliCountSentWhenReceiving(bunch, previousSSRCData, referenceSSRCData);

                    // Extract track id
                    String trackId = bunch.optString("trackId");

                    // optString gives an empty string when trackId is absent, and the entry is
                    // only added for a non-empty id, so the video output holds 15 entries without
                    // a track id and 16 with one.
                    JSONObject trackIdInObject = new JSONObject();
                    if (!trackId.isEmpty()) {
                        JSONObject trackIdInDataObject = new JSONObject();
                        JsonUtils.jsonPut(trackIdInDataObject, "trackId", trackId);
                        JsonUtils.jsonPut(trackIdInObject, "ssrc", ssrc);
                        JsonUtils.jsonPut(trackIdInObject, "type", video);
                        JsonUtils.jsonPut(trackIdInObject, "value", trackIdInDataObject);
                        analyzedBunch.put(trackIdInObject);
                    }

                    // Unlike the audio branch, a missing codec id is stored as null rather than as
                    // an empty string.
                    JSONObject codecIdObject = new JSONObject();
                    JSONObject codecIdDataObject = new JSONObject();
                    JsonUtils.jsonPut(codecIdDataObject, "codec_id_in", codecId);
                    JsonUtils.jsonPut(codecIdObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(codecIdObject, "type", video);
                    JsonUtils.jsonPut(codecIdObject, "value", codecIdDataObject);
                    analyzedBunch.put(codecIdObject);

                    JSONObject totalPacketsInObject = new JSONObject();
                    JSONObject totalPacketsInDataObject = new JSONObject();
                    JsonUtils.jsonPut(totalPacketsInDataObject, "total_packets_in", data.get("packetsReceived"));
                    JsonUtils.jsonPut(totalPacketsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalPacketsInObject, "type", video);
                    JsonUtils.jsonPut(totalPacketsInObject, "value", totalPacketsInDataObject);
                    analyzedBunch.put(totalPacketsInObject);

                    JSONObject deltaPacketsInObject = new JSONObject();
                    JSONObject deltaPacketsInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaPacketsInDataObject, "delta_packets_in", data.get("deltaPacketsReceived"));
                    JsonUtils.jsonPut(deltaPacketsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaPacketsInObject, "type", video);
                    JsonUtils.jsonPut(deltaPacketsInObject, "value", deltaPacketsInDataObject);
                    analyzedBunch.put(deltaPacketsInObject);

                    JSONObject totalPacketsLostInObject = new JSONObject();
                    JSONObject totalPacketsLostInDataObject = new JSONObject();
                    JsonUtils.jsonPut(totalPacketsLostInDataObject, "total_packets_lost_in", data.get("packetsLost"));
                    JsonUtils.jsonPut(totalPacketsLostInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalPacketsLostInObject, "type", video);
                    JsonUtils.jsonPut(totalPacketsLostInObject, "value", totalPacketsLostInDataObject);
                    analyzedBunch.put(totalPacketsLostInObject);

                    JSONObject deltaPacketsLostInObject = new JSONObject();
                    JSONObject deltaPacketsLostInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaPacketsLostInDataObject, "delta_packets_lost_in", data.get("deltaPacketsLost"));
                    JsonUtils.jsonPut(deltaPacketsLostInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaPacketsLostInObject, "type", video);
                    JsonUtils.jsonPut(deltaPacketsLostInObject, "value", deltaPacketsLostInDataObject);
                    analyzedBunch.put(deltaPacketsLostInObject);

                    JSONObject percentPacketsLostInObject = new JSONObject();
                    JSONObject percentPacketsLostInDataObject = new JSONObject();
                    JsonUtils.jsonPut(percentPacketsLostInDataObject, "percent_packets_lost_in", data.get("percentPacketsLost"));
                    JsonUtils.jsonPut(percentPacketsLostInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(percentPacketsLostInObject, "type", video);
                    JsonUtils.jsonPut(percentPacketsLostInObject, "value", percentPacketsLostInDataObject);
                    analyzedBunch.put(percentPacketsLostInObject);

                    JSONObject totalKbytesInObject = new JSONObject();
                    JSONObject totalKbytesInDataObject = new JSONObject();
                    // getDouble is used for the KByte total, so a fallback result carrying a
                    // non-numeric stored value throws and ends in the outer catch.
                    JsonUtils.jsonPut(totalKbytesInDataObject, "total_KBytes_in", data.getDouble("KBytesReceived"));
                    JsonUtils.jsonPut(totalKbytesInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalKbytesInObject, "type", video);
                    JsonUtils.jsonPut(totalKbytesInObject, "value", totalKbytesInDataObject);
                    analyzedBunch.put(totalKbytesInObject);

                    JSONObject deltaKbytesInObject = new JSONObject();
                    JSONObject deltaKbytesInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaKbytesInDataObject, "delta_KBytes_in", data.get("deltaKBytesReceived"));
                    JsonUtils.jsonPut(deltaKbytesInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaKbytesInObject, "type", video);
                    JsonUtils.jsonPut(deltaKbytesInObject, "value", deltaKbytesInDataObject);
                    analyzedBunch.put(deltaKbytesInObject);

                    JSONObject deltaKbsInObject = new JSONObject();
                    JSONObject deltaKbsInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaKbsInDataObject, "delta_kbs_in", data.get("kbsReceived"));
                    JsonUtils.jsonPut(deltaKbsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaKbsInObject, "type", video);
                    JsonUtils.jsonPut(deltaKbsInObject, "value", deltaKbsInDataObject);
                    analyzedBunch.put(deltaKbsInObject);

                    JSONObject deltaJitterMsInObject = new JSONObject();
                    JSONObject deltaJitterMsInDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaJitterMsInDataObject, "delta_jitter_ms_in", packetJitter);
                    JsonUtils.jsonPut(deltaJitterMsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaJitterMsInObject, "type", video);
                    JsonUtils.jsonPut(deltaJitterMsInObject, "value", deltaJitterMsInDataObject);
                    analyzedBunch.put(deltaJitterMsInObject);

                    JSONObject sizeInObject = new JSONObject();
                    JSONObject sizeInDataObject = new JSONObject();
                    // size_in nests the whole width, height and framerate object from
                    // extractVideoSize, whose fields are null when the entry lacks a dimension.
                    JsonUtils.jsonPut(sizeInDataObject, "size_in", size);
                    JsonUtils.jsonPut(sizeInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(sizeInObject, "type", video);
                    JsonUtils.jsonPut(sizeInObject, "value", sizeInDataObject);
                    analyzedBunch.put(sizeInObject);

                    JSONObject pauseCountObjectData = new JSONObject();
                    // optDouble returns NaN for an absent or non-numeric pauseCount, and NaN is
                    // replaced by 0 so the entry holds a number.
                    double pauseCount = bunch.optDouble("pauseCount");
                    JsonUtils.jsonPut(pauseCountObjectData, "pause_count", Double.isNaN(pauseCount) ? 0 : pauseCount);
                    JSONObject pauseCountData = new JSONObject();
                    JsonUtils.jsonPut(pauseCountData, "ssrc", ssrc);
                    JsonUtils.jsonPut(pauseCountData, "type", video);
                    JsonUtils.jsonPut(pauseCountData, "value", pauseCountObjectData);
                    analyzedBunch.put(pauseCountData);

                    JSONObject totalPausesDuration = new JSONObject();
                    JSONObject totalPausesDurationData = new JSONObject();
                    // The same NaN-to-0 rule applies to the pause and freeze totals below; they
                    // are taken straight from the entry with no delta or reference step.
                    double totalPausesDurationResult = bunch.optDouble("totalPausesDuration");
                    JsonUtils.jsonPut(totalPausesDurationData, "total_pauses_duration", Double.isNaN(totalPausesDurationResult) ? 0 : totalPausesDurationResult);
                    JsonUtils.jsonPut(totalPausesDuration, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalPausesDuration, "type", video);
                    JsonUtils.jsonPut(totalPausesDuration, "value", totalPausesDurationData);
                    analyzedBunch.put(totalPausesDuration);

                    JSONObject totalFreezeCountData = new JSONObject();
                    JSONObject totalFreezeCountDataObject = new JSONObject();
                    double freezeCount = bunch.optDouble("freezeCount");
                    JsonUtils.jsonPut(totalFreezeCountDataObject, "freeze_count", Double.isNaN(freezeCount) ? 0 : freezeCount);
                    JsonUtils.jsonPut(totalFreezeCountData, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalFreezeCountData, "type", video);
                    JsonUtils.jsonPut(totalFreezeCountData, "value", totalFreezeCountDataObject);
                    analyzedBunch.put(totalFreezeCountData);

                    JSONObject totalFreezeDurationData = new JSONObject();
                    JSONObject totalFreezeDurationDataObject = new JSONObject();
                    double totalFreezesDuration = bunch.optDouble("totalFreezesDuration");
                    JsonUtils.jsonPut(totalFreezeDurationDataObject, "total_freezes_duration", Double.isNaN(totalFreezesDuration) ? 0 : totalFreezesDuration);
                    JsonUtils.jsonPut(totalFreezeDurationData, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalFreezeDurationData, "type", video);
                    JsonUtils.jsonPut(totalFreezeDurationData, "value", totalFreezeDurationDataObject);
                    analyzedBunch.put(totalFreezeDurationData);

                    // The video path returns here; the outbound branch below handles the sending
                    // direction for the same kinds.
                    return analyzedBunch;
                }

            }

            // Get data from the outbound RTP container
            else if (DataModels.getType().getString("OUTBOUND_RTP").equals(bunch.getString(DataModels.getProperty().getString("TYPE")))) {
                Timber.tag(TAG).d("analyze() - got stats - " + bunch.getString(DataModels.getProperty().getString("TYPE")) + "for " + sessionId + "bunch " + bunch);

                analyzedBunch = new JSONArray();

                String ssrc = bunch.getString(DataModels.getProperty().getString("SSRC"));
                // Filled only on the video path, with the sent frame size.
                JSONObject videoSentData = null;

                // Extract Data based on previousBunch SSRC data
                JSONObject previousSSRCData = getSSRCDataFromBunch(ssrc, previousBunch,
                        DataModels.getDirection().getString("OUTBOUND"));
                // The OUTBOUND direction selects the outbound default metrics for an ssrc not yet
                // stored, and the timestamp is copied for the same reason as on the inbound path.
                if (previousSSRCData != null && previousBunch.has("timestamp")) {
                    JsonUtils.jsonPut(previousSSRCData, "timestamp", previousBunch.getLong("timestamp"));
                }

                // Extract Data based on referenceReport SSRC data
                JSONObject referenceSSRCData = getSSRCDataFromBunch(ssrc, referenceReport,
                        DataModels.getDirection().getString("OUTBOUND"));
                // As on the inbound path, a non-null reference must carry a timestamp, or the
                // whole result is empty.
                if (referenceSSRCData != null) {
                    JsonUtils.jsonPut(referenceSSRCData, "timestamp", referenceReport.get("timestamp"));
                }

                // Compute audio data
                if (bunch.getString(DataModels.getProperty().getString("KIND")).equals(DataModels.getValue().getString("AUDIO"))) {
                    JSONObject data;

                    // Extract codec id for outgoing audio traffic
                    String codecIdOutput = (bunch.has(DataModels.getProperty().getString("CODEC_ID"))) ?
                            bunch.getString(DataModels.getProperty().getString("CODEC_ID")) : null;

                    // Extract packets sent, deltaPackets sent, Bytes sent, deltaBytesSent and bandwidth sent client side
                    data = extractAudioVideoPacketSent(bunch, DataModels.getValue().getString("AUDIO"),
                            previousSSRCData, referenceSSRCData);

                    // codec_id_out is null when the entry has no codec id.
                    JSONObject codecIdOutObject = new JSONObject();
                    JSONObject codecIdOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(codecIdOutDataObject, "codec_id_out", codecIdOutput);
                    JsonUtils.jsonPut(codecIdOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(codecIdOutObject, "type", audio);
                    JsonUtils.jsonPut(codecIdOutObject, "value", codecIdOutDataObject);
                    analyzedBunch.put(codecIdOutObject);

                    JSONObject totalPacketsOutObject = new JSONObject();
                    JSONObject totalPacketsOutDataObject = new JSONObject();
                    // These values are read with getDouble, so a missing or non-numeric field in
                    // the helper's result ends in the outer catch and gives an empty array.
                    JsonUtils.jsonPut(totalPacketsOutDataObject, "total_packets_out", data.getDouble("packetsSent"));
                    JsonUtils.jsonPut(totalPacketsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalPacketsOutObject, "type", audio);
                    JsonUtils.jsonPut(totalPacketsOutObject, "value", totalPacketsOutDataObject);
                    analyzedBunch.put(totalPacketsOutObject);

                    JSONObject deltaPacketsOutObject = new JSONObject();
                    JSONObject deltaPacketsOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaPacketsOutDataObject, "delta_packets_out", data.getDouble("deltaPacketsSent"));
                    JsonUtils.jsonPut(deltaPacketsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaPacketsOutObject, "type", audio);
                    JsonUtils.jsonPut(deltaPacketsOutObject, "value", deltaPacketsOutDataObject);
                    analyzedBunch.put(deltaPacketsOutObject);

                    JSONObject totalKBytesOutObject = new JSONObject();
                    JSONObject totalKBytesOutDataObject = new JSONObject();
                    // KBytesSent is the reference-relative total, the same scale as the stored
                    // total_KBytes_out that the helper subtracts on the next report.
                    JsonUtils.jsonPut(totalKBytesOutDataObject, "total_KBytes_out", data.getDouble("KBytesSent"));
                    JsonUtils.jsonPut(totalKBytesOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalKBytesOutObject, "type", audio);
                    JsonUtils.jsonPut(totalKBytesOutObject, "value", totalKBytesOutDataObject);
                    analyzedBunch.put(totalKBytesOutObject);

                    JSONObject deltaKBytesOutObject = new JSONObject();
                    JSONObject deltaKBytesOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaKBytesOutDataObject, "delta_KBytes_out", data.getDouble("deltaKBytesSent"));
                    JsonUtils.jsonPut(deltaKBytesOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaKBytesOutObject, "type", audio);
                    JsonUtils.jsonPut(deltaKBytesOutObject, "value", deltaKBytesOutDataObject);
                    analyzedBunch.put(deltaKBytesOutObject);

                    JSONObject deltaKbsOutObject = new JSONObject();
                    JSONObject deltaKbsInDataObject = new JSONObject();
                    // kbsSent is 0 whenever no positive interval was found, and also on the
                    // fallback path when the entry lacks a counter.
                    JsonUtils.jsonPut(deltaKbsInDataObject, "delta_kbs_out", data.getDouble("kbsSent"));
                    JsonUtils.jsonPut(deltaKbsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaKbsOutObject, "type", audio);
                    JsonUtils.jsonPut(deltaKbsOutObject, "value", deltaKbsInDataObject);
                    analyzedBunch.put(deltaKbsOutObject);

                    // Audio outbound returns here with six entries: the codec id and five packet
                    // and byte values.
                    return analyzedBunch;
                }

                // Process data to compute video stats for outgoing video stream (from the current
                // client to the other peer)
                else if (bunch.getString(DataModels.getProperty().getString("KIND")).equals(DataModels.getValue().getString("VIDEO"))) {
                    // Video outbound reports the codec id and the same packet and byte values as
                    // the audio path, and adds the sent frame size and the quality limitation
                    // object.
                    JSONObject data, limitations;

                    // Extract codec id for outgoing video traffic
                    String codecId = (bunch.has(DataModels.getProperty().getString("CODEC_ID"))) ?
                            bunch.getString(DataModels.getProperty().getString("CODEC_ID")) : null;

                    // Extract encode time
                    extractEncodeTime(bunch, previousSSRCData);

                    // Extract size of the video which has been sent
                    videoSentData = extractVideoSize(bunch);

                    // Extract quality limitation reason, duration and resolution changes
                    limitations = extractQualityLimitation(bunch);

                    // Extract pliCount and nackCount when sending video
                    extractNackAndPliCountReceivedWhenSending(bunch,
                            previousSSRCData, referenceSSRCData);

                    // Extract packets sent, and Bytes sent
                    data = extractAudioVideoPacketSent(bunch, DataModels.getValue().getString("VIDEO"),
                            previousSSRCData, referenceSSRCData);

                    JSONObject codecIdOutObject = new JSONObject();
                    JSONObject codecIdOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(codecIdOutDataObject, "codec_id_out", codecId);
                    JsonUtils.jsonPut(codecIdOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(codecIdOutObject, "type", video);
                    JsonUtils.jsonPut(codecIdOutObject, "value", codecIdOutDataObject);
                    analyzedBunch.put(codecIdOutObject);

                    JSONObject totalPacketsOutObject = new JSONObject();
                    JSONObject totalPacketsOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(totalPacketsOutDataObject, "total_packets_out", data.getDouble("packetsSent"));
                    JsonUtils.jsonPut(totalPacketsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalPacketsOutObject, "type", video);
                    JsonUtils.jsonPut(totalPacketsOutObject, "value", totalPacketsOutDataObject);
                    analyzedBunch.put(totalPacketsOutObject);

                    JSONObject deltaPacketsOutObject = new JSONObject();
                    JSONObject deltaPacketsOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaPacketsOutDataObject, "delta_packets_out", data.getDouble("deltaPacketsSent"));
                    JsonUtils.jsonPut(deltaPacketsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaPacketsOutObject, "type", video);
                    JsonUtils.jsonPut(deltaPacketsOutObject, "value", deltaPacketsOutDataObject);
                    analyzedBunch.put(deltaPacketsOutObject);

                    JSONObject totalKBytesOutObject = new JSONObject();
                    JSONObject totalKBytesOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(totalKBytesOutDataObject, "total_KBytes_out", data.getDouble("KBytesSent"));
                    JsonUtils.jsonPut(totalKBytesOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalKBytesOutObject, "type", video);
                    JsonUtils.jsonPut(totalKBytesOutObject, "value", totalKBytesOutDataObject);
                    analyzedBunch.put(totalKBytesOutObject);

                    JSONObject deltaKBytesOutObject = new JSONObject();
                    JSONObject deltaKBytesOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaKBytesOutDataObject, "delta_KBytes_out", data.getDouble("deltaKBytesSent"));
                    JsonUtils.jsonPut(deltaKBytesOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaKBytesOutObject, "type", video);
                    JsonUtils.jsonPut(deltaKBytesOutObject, "value", deltaKBytesOutDataObject);
                    analyzedBunch.put(deltaKBytesOutObject);

                    JSONObject deltaKbsOutObject = new JSONObject();
                    JSONObject deltaKbsOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaKbsOutDataObject, "delta_kbs_out", data.getDouble("kbsSent"));
                    JsonUtils.jsonPut(deltaKbsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaKbsOutObject, "type", video);
                    JsonUtils.jsonPut(deltaKbsOutObject, "value", deltaKbsOutDataObject);
                    analyzedBunch.put(deltaKbsOutObject);

                    JSONObject sizeOutObject = new JSONObject();
                    JSONObject sizeOutDataObject = new JSONObject();
                    // size_out nests the whole size object, with null dimensions when the entry
                    // lacks width or height.
                    JsonUtils.jsonPut(sizeOutDataObject, "size_out", videoSentData);
                    JsonUtils.jsonPut(sizeOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(sizeOutObject, "type", video);
                    JsonUtils.jsonPut(sizeOutObject, "value", sizeOutDataObject);
                    analyzedBunch.put(sizeOutObject);

                    JSONObject limitationOutObject = new JSONObject();
                    JSONObject limitationObjectData = new JSONObject();
                    // limitation_out nests the reason, the scaled durations and the resolution
                    // change count from extractQualityLimitation.
                    JsonUtils.jsonPut(limitationObjectData, "limitation_out", limitations);
                    JsonUtils.jsonPut(limitationOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(limitationOutObject, "type", video);
                    JsonUtils.jsonPut(limitationOutObject, "value", limitationObjectData);
                    analyzedBunch.put(limitationOutObject);

                    return analyzedBunch;
                }

            }

            // Get data from the media source container
            else if (DataModels.getType().getString("MEDIA_SOURCE").equals(bunch.getString(DataModels.getProperty().getString("TYPE")))) {
                Timber.tag(TAG).d("analyze() - got stats - " + bunch.getString(DataModels.getProperty().getString("TYPE")) + "for " + sessionId + "bunch " + bunch);
            }

            // Get data from the remote inbound RTP container
            else if (DataModels.getType().getString("REMOTE_INBOUND_RTP").equals(bunch.getString(DataModels.getProperty().getString("TYPE")))) {
                Timber.tag(TAG).d("analyze() - got stats - " + bunch.getString(DataModels.getProperty().getString("TYPE")) + "for " + sessionId + "bunch " + bunch);

                // The per-ssrc data is looked up with the OUTBOUND direction and results go under
                // _out keys, the same stored objects the outbound RTP branch uses. No timestamp is
                // copied into the previous data here, as the RTT, jitter and loss helpers do not
                // read one.
                analyzedBunch = new JSONArray();

                String ssrc = bunch.getString(DataModels.getProperty().getString("SSRC"));

                // Extract Data based on previousBunch SSRC data
                JSONObject previousSSRCData = getSSRCDataFromBunch(ssrc, previousBunch,
                        DataModels.getDirection().getString("OUTBOUND"));

                // Extract Data based on referenceReport SSRC data
                JSONObject referenceSSRCData = getSSRCDataFromBunch(ssrc, referenceReport,
                        DataModels.getDirection().getString("OUTBOUND"));

                // Compute audio data
                if (bunch.getString(DataModels.getProperty().getString("KIND")).equals(DataModels.getValue().getString("AUDIO"))) {
                    // Extract rtt which is being based on RTCP, based on data data inside of it
                    JSONObject rttRTCP = extractRTTBasedOnRTCP(bunch, DataModels.getValue().getString("AUDIO"),
                            referenceSSRCData, previousSSRCData);

                    // Extract last packet jitter
                    Double packetJitter = extractLastJitter(bunch, DataModels.getValue().getString("AUDIO"), previousSSRCData);

                    // Extract packets lost reported by the remote peer
                    JSONObject data = extractAudioVideoPacketLost(bunch,
                            DataModels.getValue().getString("AUDIO"), previousSSRCData, referenceSSRCData);

                    // rtt is 0 when the entry repeats the stored timestamp_out, has no round trip
                    // time, or brings no new measurement; otherwise it is the current sample in
                    // ms.
                    JSONObject deltaRttMsOutObject = new JSONObject();
                    JSONObject deltaRttMsOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaRttMsOutDataObject, "delta_rtt_ms_out", rttRTCP.getDouble("rtt"));
                    JsonUtils.jsonPut(deltaRttMsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaRttMsOutObject, "type", audio);
                    JsonUtils.jsonPut(deltaRttMsOutObject, "value", deltaRttMsOutDataObject);
                    analyzedBunch.put(deltaRttMsOutObject);

                    JSONObject deltaJitterMsOutObject = new JSONObject();
                    JSONObject deltaJitterMsOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaJitterMsOutDataObject, "delta_jitter_ms_out", packetJitter);
                    JsonUtils.jsonPut(deltaJitterMsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaJitterMsOutObject, "type", audio);
                    JsonUtils.jsonPut(deltaJitterMsOutObject, "value", deltaJitterMsOutDataObject);
                    analyzedBunch.put(deltaJitterMsOutObject);

                    JSONObject timestampOutObject = new JSONObject();
                    JSONObject timestampOutDataObject = new JSONObject();
                    // timestamp_out is written from the entry's TIMESTAMP, which must exist or
                    // getLong throws and the result is empty; it is the value the RTT and jitter
                    // helpers compare against to spot a repeated report.
                    JsonUtils.jsonPut(timestampOutDataObject, "timestamp_out", bunch.getLong(DataModels.getProperty().getString("TIMESTAMP")));
                    JsonUtils.jsonPut(timestampOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(timestampOutObject, "type", audio);
                    JsonUtils.jsonPut(timestampOutObject, "value", timestampOutDataObject);
                    analyzedBunch.put(timestampOutObject);

                    JSONObject totalPacketsLostObject = new JSONObject();
                    JSONObject totalPacketsLostDataObject = new JSONObject();
                    JsonUtils.jsonPut(totalPacketsLostDataObject, "total_packets_lost_out", data.getDouble("packetsLost"));
                    JsonUtils.jsonPut(totalPacketsLostObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalPacketsLostObject, "type", audio);
                    JsonUtils.jsonPut(totalPacketsLostObject, "value", totalPacketsLostDataObject);
                    analyzedBunch.put(totalPacketsLostObject);

                    JSONObject deltaPacketsLostObject = new JSONObject();
                    JSONObject deltaPacketsLostDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaPacketsLostDataObject, "delta_packets_lost_out", data.get("deltaPacketsLost"));
                    JsonUtils.jsonPut(deltaPacketsLostObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaPacketsLostObject, "type", audio);
                    JsonUtils.jsonPut(deltaPacketsLostObject, "value", deltaPacketsLostDataObject);
                    analyzedBunch.put(deltaPacketsLostObject);

                    JSONObject percentPacketsLostOutObject = new JSONObject();
                    JSONObject percentPacketsLostOutDataObject = new JSONObject();
                    // percent_packets_lost_out comes from the reported fraction, not from counting
                    // packets, so it can be non-zero even when the packet delta is 0.
                    JsonUtils.jsonPut(percentPacketsLostOutDataObject, "percent_packets_lost_out", data.getDouble("fractionLost"));
                    JsonUtils.jsonPut(percentPacketsLostOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(percentPacketsLostOutObject, "type", audio);
                    JsonUtils.jsonPut(percentPacketsLostOutObject, "value", percentPacketsLostOutDataObject);
                    analyzedBunch.put(percentPacketsLostOutObject);

                    // The audio path returns six entries: rtt, jitter, timestamp and three loss
                    // values.
                    return analyzedBunch;
                }

                // Compute video data
                else if (bunch.getString(DataModels.getProperty().getString("KIND")).equals(DataModels.getValue().getString("VIDEO"))) {
                    // Extract rtt which is being based on RTCP, based on data data inside of it
                    JSONObject rttRTCP = extractRTTBasedOnRTCP(bunch, DataModels.getValue().getString("VIDEO"),
                            referenceSSRCData, previousSSRCData);

                    // Extract last packet jitter
                    Double packetJitter = extractLastJitter(bunch, DataModels.getValue().getString("VIDEO"), previousSSRCData);

                    // Extract packets lost reported by the remote peer
                    JSONObject data = extractAudioVideoPacketLost(bunch,
                            DataModels.getValue().getString("VIDEO"), previousSSRCData, referenceSSRCData);

                    // Video uses the same three helpers and builds the same six entries as audio,
                    // tagged with the video stat type.
                    JSONObject deltaRttMsOutObject = new JSONObject();
                    JSONObject deltaRttMsOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaRttMsOutDataObject, "delta_rtt_ms_out", rttRTCP.getDouble("rtt"));
                    JsonUtils.jsonPut(deltaRttMsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaRttMsOutObject, "type", video);
                    JsonUtils.jsonPut(deltaRttMsOutObject, "value", deltaRttMsOutDataObject);
                    analyzedBunch.put(deltaRttMsOutObject);

                    JSONObject deltaJitterMsOutObject = new JSONObject();
                    JSONObject deltaJitterMsOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaJitterMsOutDataObject, "delta_jitter_ms_out", packetJitter);
                    JsonUtils.jsonPut(deltaJitterMsOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaJitterMsOutObject, "type", video);
                    JsonUtils.jsonPut(deltaJitterMsOutObject, "value", deltaJitterMsOutDataObject);
                    analyzedBunch.put(deltaJitterMsOutObject);

                    JSONObject timestampOutObject = new JSONObject();
                    JSONObject timestampOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(timestampOutDataObject, "timestamp_out", bunch.getLong(DataModels.getProperty().getString("TIMESTAMP")));
                    JsonUtils.jsonPut(timestampOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(timestampOutObject, "type", video);
                    JsonUtils.jsonPut(timestampOutObject, "value", timestampOutDataObject);
                    analyzedBunch.put(timestampOutObject);

                    JSONObject totalPacketsLostObject = new JSONObject();
                    JSONObject totalPacketsLostDataObject = new JSONObject();
                    JsonUtils.jsonPut(totalPacketsLostDataObject, "total_packets_lost_out", data.getDouble("packetsLost"));
                    JsonUtils.jsonPut(totalPacketsLostObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(totalPacketsLostObject, "type", video);
                    JsonUtils.jsonPut(totalPacketsLostObject, "value", totalPacketsLostDataObject);
                    analyzedBunch.put(totalPacketsLostObject);

                    JSONObject deltaPacketsLostObject = new JSONObject();
                    JSONObject deltaPacketsLostDataObject = new JSONObject();
                    JsonUtils.jsonPut(deltaPacketsLostDataObject, "delta_packets_lost_out", data.get("deltaPacketsLost"));
                    JsonUtils.jsonPut(deltaPacketsLostObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaPacketsLostObject, "type", video);
                    JsonUtils.jsonPut(deltaPacketsLostObject, "value", deltaPacketsLostDataObject);
                    analyzedBunch.put(deltaPacketsLostObject);

                    JSONObject percentPacketsLostOutObject = new JSONObject();
                    JSONObject percentPacketsLostOutDataObject = new JSONObject();
                    JsonUtils.jsonPut(percentPacketsLostOutDataObject, "percent_packets_lost_out", data.getDouble("fractionLost"));
                    JsonUtils.jsonPut(percentPacketsLostOutObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(percentPacketsLostOutObject, "type", video);
                    JsonUtils.jsonPut(percentPacketsLostOutObject, "value", percentPacketsLostOutDataObject);
                    analyzedBunch.put(percentPacketsLostOutObject);

                    return analyzedBunch;
                }
            }

            // Get data from the remote outbound RTP container
            else if (DataModels.getType().getString("REMOTE_OUTBOUND_RTP").equals(bunch.getString(DataModels.getProperty().getString("TYPE")))) {
                Timber.tag(TAG).d("analyze() - got stats - " + bunch.getString(DataModels.getProperty().getString("TYPE")) + "for " + sessionId + "bunch " + bunch);

                // Only audio is handled in this branch; a video entry or any other kind leaves
                // this array empty.
                analyzedBunch = new JSONArray();

                String ssrc = bunch.getString(DataModels.getProperty().getString("SSRC"));

                // Extract Data based on previousBunch SSRC data
                JSONObject previousSSRCData = getSSRCDataFromBunch(ssrc, previousBunch,
                        DataModels.getDirection().getString("OUTBOUND"));

                // Extract Data based on referenceReport SSRC data
                JSONObject referenceSSRCData = getSSRCDataFromBunch(ssrc, referenceReport,
                        DataModels.getDirection().getString("OUTBOUND"));

                // Compute audio data
                if (bunch.getString(DataModels.getProperty().getString("KIND")).equals(DataModels.getValue().getString("AUDIO"))) {
                    // Extract rtt which is being based on RTCP, based on data data inside of it
                    JSONObject rttRTCP = extractRTTBasedOnRTCP(bunch, DataModels.getValue().getString("AUDIO"),
                            referenceSSRCData, previousSSRCData);

                    // The RTT helper is given the OUTBOUND per-ssrc data, so its repeat test uses
                    // the stored timestamp_out even though this branch writes timestamp_in.
                    JSONObject deltaRttMsInObject = new JSONObject();
                    JSONObject deltaRttMsInDataObject = new JSONObject();
                    // get passes the value through without a type check, unlike the getDouble used
                    // on the remote inbound path.
                    JsonUtils.jsonPut(deltaRttMsInDataObject, "delta_rtt_ms_in", rttRTCP.get("rtt"));
                    JsonUtils.jsonPut(deltaRttMsInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(deltaRttMsInObject, "type", audio);
                    JsonUtils.jsonPut(deltaRttMsInObject, "value", deltaRttMsInDataObject);
                    analyzedBunch.put(deltaRttMsInObject);

                    JSONObject timestampInObject = new JSONObject();
                    JSONObject timestampInDataObject = new JSONObject();
                    // TIMESTAMP must exist here as well, or the whole result is empty.
                    JsonUtils.jsonPut(timestampInDataObject, "timestamp_in", bunch.getLong(DataModels.getProperty().getString("TIMESTAMP")));
                    JsonUtils.jsonPut(timestampInObject, "ssrc", ssrc);
                    JsonUtils.jsonPut(timestampInObject, "type", audio);
                    JsonUtils.jsonPut(timestampInObject, "value", timestampInDataObject);
                    analyzedBunch.put(timestampInObject);

                    return analyzedBunch;
                }
            }

            // Get data from the track container
            else if (DataModels.getType().getString("TRACK").equals(bunch.getString(DataModels.getProperty().getString("TYPE")))) {
                Timber.tag(TAG).d("analyze() - got stats - " + bunch.getString(DataModels.getProperty().getString("TYPE")) + "for " + sessionId + "bunch " + bunch);
            }

            // Extract data from the codec container
            else if (DataModels.getType().getString("CODEC").equals(bunch.getString(DataModels.getProperty().getString("TYPE")))) {
                // A codec entry has no ssrc, so it is matched by ID against the codec_id_in and
                // codec_id_out stored for each ssrc in the previous report; one codec can match
                // several ssrcs and then yields one entry per match.
                analyzedBunch = new JSONArray();

                JSONObject codecIdData;
                // previousBunch must hold an AUDIO object, whose keys are the stored ssrcs; if it
                // is missing, the outer catch returns an empty array.
                for (Iterator<String> iter = previousBunch.getJSONObject(DataModels.getValue().getString("AUDIO")).keys(); iter.hasNext(); ) {
                    String ssrc = iter.next();
                    // Errors for one ssrc, such as a stored object with no ssrc field, are caught
                    // here so the loop goes on with the remaining ssrcs.
                    try {
                        codecIdData = previousBunch.getJSONObject(DataModels.getValue().getString("AUDIO")).getJSONObject(ssrc);
                        String ID = bunch.getString(DataModels.getProperty().getString("ID"));
                        if (ID.equals(codecIdData.optString("codec_id_in")) || ID.equals(codecIdData.optString("codec_id_out"))) {
                            Timber.tag(TAG).d("analyze() - got stats - " + bunch.getString(DataModels.getProperty().getString("TYPE")) + "for " + sessionId + "bunch " + bunch);

                            JSONObject codecAudioData = extractAudioCodec(bunch);

                            // When the ID equals codec_id_in the codec is reported as incoming;
                            // otherwise it matched codec_id_out and is reported as outgoing. If
                            // both stored ids are equal, only the incoming entry is made.
                            if (bunch.getString(DataModels.getProperty().getString("ID")).equals(codecIdData.optString("codec_id_in"))) {
                                JSONObject codecInObject = new JSONObject();
                                JSONObject codecInDataObject = new JSONObject();
                                JsonUtils.jsonPut(codecInDataObject, "codec_in", codecAudioData);
                                // The ssrc comes from the stored object's own ssrc field rather
                                // than from the map key it was found under.
                                JsonUtils.jsonPut(codecInObject, "ssrc", codecIdData.get("ssrc"));
                                JsonUtils.jsonPut(codecInObject, "type", audio);
                                JsonUtils.jsonPut(codecInObject, "value", codecInDataObject);
                                analyzedBunch.put(codecInObject);
                            } else {
                                JSONObject codecOutObject = new JSONObject();
                                JSONObject codecOutDataObject = new JSONObject();
                                JsonUtils.jsonPut(codecOutDataObject, "codec_out", codecAudioData);
                                JsonUtils.jsonPut(codecOutObject, "ssrc", codecIdData.get("ssrc"));
                                JsonUtils.jsonPut(codecOutObject, "type", audio);
                                JsonUtils.jsonPut(codecOutObject, "value", codecOutDataObject);
                                analyzedBunch.put(codecOutObject);
                            }
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                // Same matching for the stored video ssrcs, using extractVideoCodec, which reports
                // fewer fields.
                for (Iterator<String> iter = previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).keys(); iter.hasNext(); ) {
                    String ssrc = iter.next();
                    try {
                        codecIdData = previousBunch.getJSONObject(DataModels.getValue().getString("VIDEO")).getJSONObject(ssrc);
                        String ID = bunch.getString(DataModels.getProperty().getString("ID"));
                        if (ID.equals(codecIdData.optString("codec_id_in")) || ID.equals(codecIdData.optString("codec_id_out"))) {
                            Timber.tag(TAG).d("analyze() - got stats - " + bunch.getString(DataModels.getProperty().getString("TYPE")) + "for " + sessionId + "bunch " + bunch);

                            JSONObject codecVideoData = extractVideoCodec(bunch);

                            if (bunch.getString(DataModels.getProperty().getString("ID")).equals(codecIdData.optString("codec_id_in"))) {
                                JSONObject codecInObject = new JSONObject();
                                JSONObject codecInDataObject = new JSONObject();
                                JsonUtils.jsonPut(codecInDataObject, "codec_in", codecVideoData);
                                JsonUtils.jsonPut(codecInObject, "ssrc", codecIdData.get("ssrc"));
                                JsonUtils.jsonPut(codecInObject, "type", video);
                                JsonUtils.jsonPut(codecInObject, "value", codecInDataObject);
                                analyzedBunch.put(codecInObject);
                            } else {
                                JSONObject codecOutObject = new JSONObject();
                                JSONObject codecOutDataObject = new JSONObject();
                                JsonUtils.jsonPut(codecOutDataObject, "codec_out", codecVideoData);
                                JsonUtils.jsonPut(codecOutObject, "ssrc", codecIdData.get("ssrc"));
                                JsonUtils.jsonPut(codecOutObject, "type", video);
                                JsonUtils.jsonPut(codecOutObject, "value", codecOutDataObject);
                                analyzedBunch.put(codecOutObject);
                            }
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            // Gather data from the specific candidate pair stats report
            if (isSelectedCandidatePairStat) {
                // Replaces the array; the flag can only be true on the candidate pair path, which
                // adds nothing itself, so nothing built earlier is lost.
                analyzedBunch = new JSONArray();

                // Both candidate ids are required; a missing one throws and the whole result is
                // empty.
                String localCandidateId = bunch.getString(DataModels.getProperty().getString("LOCAL_CANDIDATE_ID"));
                String remoteCandidateId = bunch.getString(DataModels.getProperty().getString("REMOTE_CANDIDATE_ID"));

                // Extract Bytes received and Bytes sent from candidate, delta Bytes sent and
                // delta bytes received, and the speed in kbit/s
                JSONObject valueSentReceived = extractBytesSentReceived(bunch, previousBunch, referenceReport);

                // Extract available bandwidth available for incoming and outgoing data
                extractAvailableBandwidth(bunch);

                // Extract RTT, total RTT, and total RTT measurements for all tracks (all SSRC and all peers)
                JSONObject dataRTT = extractRTTBasedOnSTUNConnectivityCheck(bunch, "data",
                        referenceReport, previousBunch);

                // Network entries carry no ssrc. local_candidate_id is the same key the local
                // candidate branch reads from previousBunch's network object.
                JSONObject localCandidateIdObject = new JSONObject();
                JSONObject localCandidateIdDataObject = new JSONObject();
                JsonUtils.jsonPut(localCandidateIdDataObject, "local_candidate_id", localCandidateId);
                JsonUtils.jsonPut(localCandidateIdObject, "type", DataModels.getStatType().getString("NETWORK"));
                JsonUtils.jsonPut(localCandidateIdObject, "value", localCandidateIdDataObject);
                analyzedBunch.put(localCandidateIdObject);

                JSONObject remoteCandidateIdObject = new JSONObject();
                JSONObject remoteCandidateIdDataObject = new JSONObject();
                JsonUtils.jsonPut(remoteCandidateIdDataObject, "remote_candidate_id", remoteCandidateId);
                JsonUtils.jsonPut(remoteCandidateIdObject, "type", DataModels.getStatType().getString("NETWORK"));
                JsonUtils.jsonPut(remoteCandidateIdObject, "value", remoteCandidateIdDataObject);
                analyzedBunch.put(remoteCandidateIdObject);

                JSONObject totalKBytesInObject = new JSONObject();
                JSONObject totalKBytesInDataObject = new JSONObject();
                // total_KBytes_in is read with optDouble and a default of 0, while the other
                // values use getDouble, so a missing sent total or delta ends in the catch.
                JsonUtils.jsonPut(totalKBytesInDataObject, "total_KBytes_in", valueSentReceived.optDouble("total_KBytes_received", 0));
                JsonUtils.jsonPut(totalKBytesInObject, "type", DataModels.getStatType().getString("DATA"));
                JsonUtils.jsonPut(totalKBytesInObject, "value", totalKBytesInDataObject);
                analyzedBunch.put(totalKBytesInObject);

                JSONObject totalKBytesOutObject = new JSONObject();
                JSONObject totalKBytesOutDataObject = new JSONObject();
                JsonUtils.jsonPut(totalKBytesOutDataObject, "total_KBytes_out", valueSentReceived.getDouble("total_KBytes_sent"));
                JsonUtils.jsonPut(totalKBytesOutObject, "type", DataModels.getStatType().getString("DATA"));
                JsonUtils.jsonPut(totalKBytesOutObject, "value", totalKBytesOutDataObject);
                analyzedBunch.put(totalKBytesOutObject);

                JSONObject deltaKBytesInObject = new JSONObject();
                JSONObject deltaKBytesInDataObject = new JSONObject();
                JsonUtils.jsonPut(deltaKBytesInDataObject, "delta_KBytes_in", valueSentReceived.getDouble("delta_KBytes_received"));
                JsonUtils.jsonPut(deltaKBytesInObject, "type", DataModels.getStatType().getString("DATA"));
                JsonUtils.jsonPut(deltaKBytesInObject, "value", deltaKBytesInDataObject);
                analyzedBunch.put(deltaKBytesInObject);

                JSONObject deltaKBytesOutObject = new JSONObject();
                JSONObject deltaKBytesOutDataObject = new JSONObject();
                JsonUtils.jsonPut(deltaKBytesOutDataObject, "delta_KBytes_out", valueSentReceived.getDouble("delta_KBytes_sent"));
                JsonUtils.jsonPut(deltaKBytesOutObject, "type", DataModels.getStatType().getString("DATA"));
                JsonUtils.jsonPut(deltaKBytesOutObject, "value", deltaKBytesOutDataObject);
                analyzedBunch.put(deltaKBytesOutObject);

                JSONObject deltaKbsInObject = new JSONObject();
                JSONObject deltaKbsInDataObject = new JSONObject();
                JsonUtils.jsonPut(deltaKbsInDataObject, "delta_kbs_in", valueSentReceived.getDouble("kbs_speed_received"));
                JsonUtils.jsonPut(deltaKbsInObject, "type", DataModels.getStatType().getString("DATA"));
                JsonUtils.jsonPut(deltaKbsInObject, "value", deltaKbsInDataObject);
                analyzedBunch.put(deltaKbsInObject);

                JSONObject deltaKbsOutObject = new JSONObject();
                JSONObject deltaKbsOutDataObject = new JSONObject();
                JsonUtils.jsonPut(deltaKbsOutDataObject, "delta_kbs_out", valueSentReceived.getDouble("kbs_speed_sent"));
                JsonUtils.jsonPut(deltaKbsOutObject, "type", DataModels.getStatType().getString("DATA"));
                JsonUtils.jsonPut(deltaKbsOutObject, "value", deltaKbsOutDataObject);
                analyzedBunch.put(deltaKbsOutObject);

                JSONObject deltaRttMsConnectivityObject = new JSONObject();
                JSONObject deltaRttMsConnectivityDataObject = new JSONObject();
                // The connectivity rtt is 0 when the entry has no current round trip time;
                // otherwise it is the current STUN sample in ms.
                JsonUtils.jsonPut(deltaRttMsConnectivityDataObject, "delta_rtt_connectivity_ms", dataRTT.get("rtt"));
                JsonUtils.jsonPut(deltaRttMsConnectivityObject, "type", DataModels.getStatType().getString("DATA"));
                JsonUtils.jsonPut(deltaRttMsConnectivityObject, "value", deltaRttMsConnectivityDataObject);
                analyzedBunch.put(deltaRttMsConnectivityObject);
            }
        } catch (JSONException e) {
            // Any JSONException reaching here drops everything already built, so extract returns
            // either a complete array for its branch or an empty one.
            e.printStackTrace();
            return new JSONArray();
        }

        // Reached when no branch returned early: the selected candidate pair, the local candidate,
        // the codec paths, and the paths that leave the array empty.
        return analyzedBunch;
    }
}
