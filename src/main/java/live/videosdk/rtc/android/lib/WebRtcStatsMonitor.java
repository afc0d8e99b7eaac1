/*
 * Polls WebRTC stats from the send and receive transports on one daemon thread and turns changes
 * in them into quality-limitation and stream-state events, which are posted to every registered
 * listener on the main thread. The send path reads outbound quality-limitation reasons and remote
 * round-trip-time counters, keeps a smoothed RTT, and flips bandwidth, CPU and congestion flags so
 * an event fires only when a state changes. The receive path matches inbound video stats to
 * consumers by track id, derives bitrate to spot stuck streams, and watches freeze counters for
 * freezes and their end. start must come before any polling, and stop cancels both tasks and
 * clears all history so a later start begins from scratch.
 */
package live.videosdk.rtc.android.lib;

import android.os.Handler;
import android.os.Looper;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.RecvTransport;
import io.github.crow_misia.mediasoup.SendTransport;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.OutputTarget;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps per-id history between polls because WebRTC counters are cumulative and only their change
 * from one poll to the next is meaningful.
 */
class WebRtcStatsMonitor {

    private static final long SEND_POLL_INTERVAL_MS = 2_000L;
    private static final long RECV_POLL_INTERVAL_MS = 2_000L;
    /**
     * Zero bitrate must last longer than this, measured from the first zero poll; with 2 s polls
     * the event comes at about 6 s, on the fourth zero poll, then about every 6 s while it lasts.
     */
    private static final long STUCK_THRESHOLD_MS = 5_000L;
    private static final long FREEZE_RESOLVE_THRESHOLD_MS = 5_000L;
    /**
     * Weight of the newest RTT sample: with a smoothed value of 100 ms and a sample of 200 ms the
     * result is 110 ms.
     */
    private static final double EWMA_ALPHA = 0.1;
    /**
     * Detect and resolve thresholds differ so RTT hovering near one value does not toggle
     * congestion on and off every poll.
     */
    private static final double CONGESTION_DETECT_THRESHOLD_MS = 50.0;
    private static final double CONGESTION_RESOLVE_THRESHOLD_MS = 30.0;

    /**
     * Map shared with the caller and iterated on the monitor thread; entries are matched to stats
     * by track id, not by map key.
     */
    private final Map<String, RoomMessageHandler.ConsumerHolder> consumers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Volatile because the caller's thread writes these and the poll thread reads them.
     */
    private volatile SendTransport sendTransport;
    private volatile RecvTransport recvTransport;

    /**
     * Executor and futures are only touched by start and stop.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> sendStatsFuture;
    private ScheduledFuture<?> recvStatsFuture;

    /**
     * Last cumulative totalRoundTripTime and measurement count per remote-inbound-rtp id, so each
     * poll can average only the RTT measured since the previous poll.
     */
    private final Map<String, Map<String, Double>> remoteInbTraces = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> outbTraces = new ConcurrentHashMap<>();
    /**
     * Stays null until the first poll that yields an RTT sample.
     */
    private volatile Double ewmaRttInMs;
    /**
     * These flags hold the last reported state, so listeners hear only transitions.
     */
    private volatile boolean congested;
    private volatile boolean bandwidthLimited;
    private volatile boolean cpuLimited;

    /**
     * Time of the first zero-bitrate poll, or of the last STUCK event, per track.
     */
    private final Map<String, Long> stuckTraces = new ConcurrentHashMap<>();
    private final Map<String, Long> freezeTraces = new ConcurrentHashMap<>();
    /**
     * Time of the latest freezeCount increase per track; freezeResolved marks tracks already
     * reported as recovered since that freeze.
     */
    private final Map<String, Long> freezeTimestamps = new ConcurrentHashMap<>();
    private final Set<String> freezeResolved = ConcurrentHashMap.newKeySet();
    /**
     * Previous bytesReceived and stats timestamp per track, the baseline for the bitrate
     * calculation.
     */
    private final Map<String, Long> previousBytes = new ConcurrentHashMap<>();
    private final Map<String, Long> previousTimestamp = new ConcurrentHashMap<>();

    WebRtcStatsMonitor(Map<String, RoomMessageHandler.ConsumerHolder> consumers) {
        this.consumers = consumers;
    }


    void start(SendTransport sendTransport, RecvTransport recvTransport) {
        // Only the first caller wins, so a repeated start cannot create a second executor.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        this.sendTransport = sendTransport;
        this.recvTransport = recvTransport;

        // One thread runs both tasks, so the send and receive polls never overlap and the state
        // maps need no further locking between them.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WebRTC-Stats-Monitor");
            t.setDaemon(true);
            return t;
        });

        // Fixed delay puts each poll two seconds after the previous one ends, so a slow getStats
        // cannot queue up runs; the first poll comes two seconds after start.
        sendStatsFuture = executor.scheduleWithFixedDelay(
                this::processSendStats, SEND_POLL_INTERVAL_MS, SEND_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

        recvStatsFuture = executor.scheduleWithFixedDelay(
                this::processRecvStats, RECV_POLL_INTERVAL_MS, RECV_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

        SdkTracer.internal("Stats monitor started (send=" + SEND_POLL_INTERVAL_MS
                + "ms, recv=" + RECV_POLL_INTERVAL_MS + "ms)", ComponentCategory.MEDIA);
    }

    void stop() {
        if (!running.get()) {
            return;
        }

        if (sendStatsFuture != null) {
            // cancel(false) does not interrupt a poll in progress; shutdownNow below does.
            sendStatsFuture.cancel(false);
            sendStatsFuture = null;
        }
        if (recvStatsFuture != null) {
            recvStatsFuture.cancel(false);
            recvStatsFuture = null;
        }

        if (executor != null) {
            executor.shutdownNow();
            try {
                // Waits up to a second for a running poll to end before state is cleared; on
                // timeout it only logs a warning and carries on.
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    SdkTracer.warn("Stats monitor executor did not terminate in time", ComponentCategory.MEDIA);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            executor = null;
        }

        resetState();
        // Cleared before running drops, so a start right after stop sees empty history.
        running.set(false);

        SdkTracer.info("Stats monitor stopped", ComponentCategory.MEDIA);
    }

    boolean isRunning() {
        return running.get();
    }

    /**
     * Takes effect at the next poll, which reads the field once; RTT and reason history is kept
     * across the swap.
     */
    void updateSendTransport(SendTransport transport) {
        this.sendTransport = transport;
    }

    void updateRecvTransport(RecvTransport transport) {
        this.recvTransport = transport;
    }


    private void processSendStats() {
        // Copying into a local keeps one transport for the whole poll even if updateSendTransport
        // runs meanwhile.
        SendTransport transport = sendTransport;
        if (transport == null) {
            return;
        }

        try {
            if (transport.getClosed()) {
                return;
            }

            String statsJson = transport.getStats();
            if (statsJson == null || statsJson.isEmpty()) {
                return;
            }

            JSONArray stats = new JSONArray(statsJson);

            Map<String, String> currentOutbReasons = new HashMap<>();
            Map<String, Double> currentRttValues = new HashMap<>();

            for (int i = 0; i < stats.length(); i++) {
                JSONObject stat = stats.getJSONObject(i);
                String type = stat.optString("type", "");
                String id = stat.optString("id", "");

                if ("outbound-rtp".equals(type)) {
                    // A stream that reports no reason is treated as unlimited.
                    String reason = stat.optString("qualityLimitationReason", "none");
                    currentOutbReasons.put(id, reason);

                } else if ("remote-inbound-rtp".equals(type)) {
                    double totalRtt = stat.optDouble("totalRoundTripTime", 0.0);
                    long measurements = stat.optLong("roundTripTimeMeasurements", 0L);

                    // The first poll that sees an id only stores a baseline; an RTT comes from the
                    // second poll on.
                    Map<String, Double> trace = remoteInbTraces.get(id);
                    if (trace != null && measurements > 0) {
                        double prevTotalRtt = trace.getOrDefault("totalRoundTripTime", 0.0);
                        long prevMeasurements = trace.getOrDefault("roundTripTimeMeasurements", 0.0).longValue();
                        // Example: previous 1.2 s over 10 measurements, now 1.5 s over 13 gives
                        // 0.3 s / 3 = 100 ms.
                        long deltaMeasurements = measurements - prevMeasurements;

                        // No new measurements means no fresh RTT, and this also avoids dividing by
                        // zero.
                        if (deltaMeasurements > 0) {
                            double deltaTotalRtt = totalRtt - prevTotalRtt;
                            double avgRttMs = (deltaTotalRtt / deltaMeasurements) * 1000.0;
                            currentRttValues.put(id, avgRttMs);
                        }
                    }

                    // The baseline is replaced on every poll, whether or not an RTT was produced.
                    Map<String, Double> newTrace = new HashMap<>();
                    newTrace.put("totalRoundTripTime", totalRtt);
                    newTrace.put("roundTripTimeMeasurements", (double) measurements);
                    remoteInbTraces.put(id, newTrace);
                }
            }

            // Ids missing from this poll keep their last stored reason.
            for (Map.Entry<String, String> entry : currentOutbReasons.entrySet()) {
                outbTraces.computeIfAbsent(entry.getKey(), k -> new HashMap<>())
                        .put("qualityLimitationReason", entry.getValue());
            }

            // RTT is averaged over all streams that produced a sample this poll, and the EWMA is
            // updated before detectCongestion reads it.
            if (!currentRttValues.isEmpty()) {
                double sum = 0;
                for (double rtt : currentRttValues.values()) {
                    sum += rtt;
                }
                double avgRtt = sum / currentRttValues.size();

                if (ewmaRttInMs == null) {
                    ewmaRttInMs = avgRtt;
                } else {
                    ewmaRttInMs = avgRtt * EWMA_ALPHA + ewmaRttInMs * (1.0 - EWMA_ALPHA);
                }

                detectBandwidthLimitation(currentOutbReasons);
                detectCpuLimitation(currentOutbReasons);
                detectCongestion(avgRtt);
            } else {
                detectBandwidthLimitation(currentOutbReasons);
                detectCpuLimitation(currentOutbReasons);
            }

        } catch (Exception e) {
            SdkTracer.internal("Send stats error: " + e.getMessage(), ComponentCategory.MEDIA);
        }
    }


    private void detectBandwidthLimitation(Map<String, String> reasons) {
        // One outbound stream limited by bandwidth is enough; a poll with no outbound entries
        // clears the flag.
        boolean limited = reasons.containsValue("bandwidth");
        if (limited && !bandwidthLimited) {
            bandwidthLimited = true;
            traceWebRtcStats("Bandwidth Limitation detected", ComponentCategory.TRANSPORT);
            fireQualityLimitation(QualityLimitationType.BANDWIDTH, QualityLimitationState.DETECTED);
        } else if (!limited && bandwidthLimited) {
            bandwidthLimited = false;
            traceWebRtcStats("Bandwidth Limitation resolved", ComponentCategory.TRANSPORT);
            fireQualityLimitation(QualityLimitationType.BANDWIDTH, QualityLimitationState.RESOLVED);
        }
    }

    private void detectCpuLimitation(Map<String, String> reasons) {
        boolean limited = reasons.containsValue("cpu");
        if (limited && !cpuLimited) {
            cpuLimited = true;
            traceWebRtcStats("CPU Limitation detected", ComponentCategory.TRANSPORT);
            fireQualityLimitation(QualityLimitationType.CPU, QualityLimitationState.DETECTED);
        } else if (!limited && cpuLimited) {
            cpuLimited = false;
            traceWebRtcStats("CPU Limitation resolved", ComponentCategory.TRANSPORT);
            fireQualityLimitation(QualityLimitationType.CPU, QualityLimitationState.RESOLVED);
        }
    }

    private void detectCongestion(double avgRtt) {
        if (ewmaRttInMs == null) {
            return;
        }

        // The EWMA already includes avgRtt, so diff is 0.9 times the gap to the previous EWMA:
        // previous 100 ms, sample 160 ms gives an EWMA of 106 and a diff of 54, which is over 50.
        double diff = avgRtt - ewmaRttInMs;
        // Congestion is detected only while bandwidth-limited, but it can resolve regardless of
        // that flag.
        if (bandwidthLimited && diff > CONGESTION_DETECT_THRESHOLD_MS && !congested) {
            congested = true;
            traceWebRtcStats("Network Congestion detected, the network is bandwidth limited"
                            + " and the round trip time is increasing.",
                    ComponentCategory.TRANSPORT, congestionAttrs(avgRtt));
            fireQualityLimitation(QualityLimitationType.CONGESTION, QualityLimitationState.DETECTED);

        } else if (congested && diff < CONGESTION_RESOLVE_THRESHOLD_MS) {
            congested = false;
            traceWebRtcStats("Network Congestion resolved, the round trip time is back to normal.",
                    ComponentCategory.TRANSPORT, congestionAttrs(avgRtt));
            fireQualityLimitation(QualityLimitationType.CONGESTION, QualityLimitationState.RESOLVED);
        }
    }


    private void processRecvStats() {
        RecvTransport transport = recvTransport;
        if (transport == null) {
            return;
        }

        try {
            if (transport.getClosed()) {
                return;
            }

            String statsJson = transport.getStats();
            if (statsJson == null || statsJson.isEmpty()) {
                return;
            }

            JSONArray stats = new JSONArray(statsJson);
            // Wall-clock time drives the stuck and freeze timers, while the stats timestamp drives
            // the bitrate.
            long now = System.currentTimeMillis();

            // Indexed by trackIdentifier; entries without one are dropped, and a repeated
            // identifier keeps the last entry.
            Map<String, JSONObject> inboundStats = new HashMap<>();
            for (int i = 0; i < stats.length(); i++) {
                JSONObject stat = stats.getJSONObject(i);
                if ("inbound-rtp".equals(stat.optString("type", ""))) {
                    String trackId = stat.optString("trackIdentifier", "");
                    if (!trackId.isEmpty()) {
                        inboundStats.put(trackId, stat);
                    }
                }
            }

            for (Map.Entry<String, RoomMessageHandler.ConsumerHolder> entry : consumers.entrySet()) {
                RoomMessageHandler.ConsumerHolder holder = entry.getValue();
                Consumer consumer = holder.mConsumer;

                // Audio consumers are skipped, so only the other kinds are checked for stuck or
                // frozen streams.
                if ("audio".equals(consumer.getKind())) {
                    continue;
                }

                String trackId;
                try {
                    // getTrack or id may throw for a consumer being torn down; that consumer is
                    // skipped for this poll.
                    trackId = consumer.getTrack().id();
                } catch (Exception e) {
                    continue;
                }

                if (trackId == null) {
                    continue;
                }

                JSONObject statEntry = inboundStats.get(trackId);
                if (statEntry == null) {
                    continue;
                }

                String peerId = holder.peerId;

                long bytesReceived = statEntry.optLong("bytesReceived", 0L);
                // With no timestamp, now is used instead, which still gives a positive interval
                // between polls.
                long timestamp = statEntry.optLong("timestamp", now);

                Long prevBytesVal = previousBytes.get(trackId);
                Long prevTsVal = previousTimestamp.get(trackId);

                // The baseline is stored before the checks, so it is refreshed even on polls that
                // skip the rest.
                previousBytes.put(trackId, bytesReceived);
                previousTimestamp.put(trackId, timestamp);

                // freeze checks below only run once a valid sample interval exists
                if (prevBytesVal != null && prevTsVal != null) {
                    long byteDiff = bytesReceived - prevBytesVal;
                    double tsDiffSec = (timestamp - prevTsVal) / 1000.0;

                    if (tsDiffSec > 0) {
                        // Example: 250,000 bytes over 2 s is 250,000 × 8 / 2 / 1000 = 1000 kbps.
                        double bitrateKbps = (byteDiff * 8.0) / tsDiffSec / 1000.0;

                        // Only an exact zero counts; any received byte clears the stuck timer
                        // below.
                        if (bitrateKbps == 0) {
                            if (!stuckTraces.containsKey(trackId)) {
                                stuckTraces.put(trackId, now);
                            } else {
                                long stuckSince = stuckTraces.get(trackId);
                                long stuckDuration = now - stuckSince;
                                if (stuckDuration > STUCK_THRESHOLD_MS) {
                                    traceWebRtcStats("Stream: STUCK (peerId=" + peerId
                                                    + ", track=" + trackId + ", duration=" + stuckDuration + "ms)",
                                            ComponentCategory.MEDIA);
                                    fireStreamStateChanged(StreamState.STUCK, peerId, trackId);
                                    // re-trigger only after another STUCK_THRESHOLD_MS period
                                    stuckTraces.put(trackId, now);
                                }
                            }
                        } else {
                            stuckTraces.remove(trackId);
                        }
                    } else {
                        // A non-positive interval skips the freeze check, leaving freezeTraces
                        // unchanged for this poll.
                        continue;
                    }
                } else {
                    // On a track's first poll nothing is checked and freezeTraces is not seeded,
                    // so freeze events can appear from the third poll on.
                    continue;
                }

                long freezeCount = statEntry.optLong("freezeCount", 0L);
                Long prevFreezeCount = freezeTraces.get(trackId);

                // A higher freezeCount starts a new freeze and re-arms the resolved report.
                if (prevFreezeCount != null && freezeCount > prevFreezeCount) {
                    freezeTimestamps.put(trackId, now);
                    freezeResolved.remove(trackId);
                    traceWebRtcStats("Stream: FREEZE_DETECTED (peerId=" + peerId + ", freezeCount=" + freezeCount + ")",
                            ComponentCategory.MEDIA);
                    fireStreamStateChanged(StreamState.FREEZE_DETECTED, peerId, trackId);
                } else if (prevFreezeCount != null && freezeCount == prevFreezeCount && freezeCount > 0) {
                    Long freezeTs = freezeTimestamps.get(trackId);
                    // A track that already had freezes before its baseline has no timestamp and
                    // never reports resolved until a new freeze occurs.
                    if (freezeTs != null && !freezeResolved.contains(trackId)) {
                        long elapsed = now - freezeTs;
                        if (elapsed > FREEZE_RESOLVE_THRESHOLD_MS) {
                            freezeResolved.add(trackId);
                            traceWebRtcStats("Stream: FREEZE_RESOLVED (peerId=" + peerId + ")",
                                    ComponentCategory.MEDIA);
                            fireStreamStateChanged(StreamState.FREEZE_RESOLVED, peerId, trackId);
                        }
                    }
                }
                freezeTraces.put(trackId, freezeCount);
            }

        } catch (Exception e) {
            SdkTracer.internal("Recv stats error: " + e.getMessage(), ComponentCategory.MEDIA);
        }
    }


    private static void traceWebRtcStats(String message, ComponentCategory component) {
        traceWebRtcStats(message, component, null);
    }

    private static void traceWebRtcStats(String message, ComponentCategory component,
                                          Map<String, Object> attributes) {
        // Every stats event goes to all four outputs at warn level, whatever it reports.
        SdkTracer.to(OutputTarget.TO_BACKEND, OutputTarget.TO_CLIENT_LOGCAT, OutputTarget.TO_LOGCAT, OutputTarget.TO_INSPECTOR)
                .warn(message, component, attributes, true);
    }

    private Map<String, Object> congestionAttrs(double avgRtt) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("avgRoundTripTimeInMs", avgRtt);
        // This is the EWMA after avgRtt has been folded in.
        attrs.put("ewmaRttInMs", ewmaRttInMs);
        return attrs;
    }

    private void fireQualityLimitation(QualityLimitationType type, QualityLimitationState state) {
        // Listeners run on the main thread, and the listener list is read when the post runs, not
        // when the event was detected.
        mainHandler.post(() -> {
            for (RoomEventListener listener : Singleton.getListeners()) {
                listener.onQualityLimitation(type, state);
            }
        });
    }

    private void fireStreamStateChanged(StreamState state, String peerId, String streamId) {
        mainHandler.post(() -> {
            for (RoomEventListener listener : Singleton.getListeners()) {
                listener.onStreamStateChanged(state, peerId, streamId);
            }
        });
    }


    private void resetState() {
        remoteInbTraces.clear();
        outbTraces.clear();
        ewmaRttInMs = null;
        congested = false;

        bandwidthLimited = false;
        cpuLimited = false;

        stuckTraces.clear();
        freezeTraces.clear();
        freezeTimestamps.clear();
        freezeResolved.clear();
        previousBytes.clear();
        previousTimestamp.clear();

        // The transports are dropped so that a later start must supply new ones.
        sendTransport = null;
        recvTransport = null;
    }
}
