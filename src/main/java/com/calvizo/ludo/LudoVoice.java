/*
 * Connects a match to a VideoSDK voice meeting, keeps call audio on the best available output, and
 * publishes a speaking level for every player. Control starts at start(), which may pause for the
 * microphone prompt; join() then fetches a token on a background thread and builds and joins the
 * meeting back on the main thread. The meeting listener then sets up routing, the microphone and
 * remote volume, and starts a poll loop. Every 95 ms that loop merges samples from local and
 * remote track sinks, a fallback AudioRecord meter and participant stats into a map that levelFor
 * reads. Posted work and notifications run on the main thread, while sinks and the recorder thread
 * write volatile fields and concurrent maps. stop() tears everything down and leaves the instance
 * unable to start again.
 */
package com.calvizo.ludo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import live.videosdk.rtc.android.Meeting;
import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.Stream;
import live.videosdk.rtc.android.VideoSDK;
import live.videosdk.rtc.android.lib.AppRTCAudioManager;
import live.videosdk.rtc.android.lib.audio.AudioRoutingManager;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.MicRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.MediaStreamTrack;

/**
 * Voice chat for a Ludo match: joins the match's VideoSDK meeting, routes the
 * call audio and meters speaking levels for every player.
 */
public final class LudoVoice {
    /**
     * Request codes handed to requestPermissions for the microphone and Bluetooth prompts;
     * onMicPermission and onBluetoothPermission take the matching results.
     */
    public static final int REQUEST_MIC = 73;
    public static final int REQUEST_BT = 74;

    /**
     * Internal route choices made by applyRoute; sdkRouteFor, sdkRouteMatches, applyPlatformRoute
     * and routeLabelFor each translate them, and any other value falls through to null, false or
     * the generic label.
     */
    private static final int ROUTE_EARPIECE = 1;
    private static final int ROUTE_SPEAKER = 2;
    private static final int ROUTE_WIRED = 3;
    private static final int ROUTE_BLUETOOTH = 4;

    /**
     * Fired on the main thread through notifyChanged when join state, mic state, mute choices or
     * the route label change, so a UI can re-read the getters.
     */
    public interface Listener {
        void onVoiceChanged();
    }

    /**
     * Single daemon thread shared by every instance for the voice-token request, so requests run
     * one after another and the thread does not hold the JVM open; results are always posted back
     * to main.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ludo-voice-token");
        thread.setDaemon(true);
        return thread;
    });

    private final Activity activity;
    private final String matchId;
    /**
     * All posted work, the poll loop and the delayed reapplies go through this main-looper
     * handler, and stop() clears every pending message on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so notifyChanged can iterate while a listener adds or removes itself.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The meeting, its id and the mode string ("SEND_AND_RECV" or "RECV_ONLY") are set together in
     * join and cleared together on leave, failure or stop; applyMic compares mode to decide
     * whether a mode change is needed first.
     */
    private Meeting meeting;
    private String meetingId;
    private String mode;
    /**
     * Text returned by routeLabel; empty until applyRoute runs, and reset to empty by
     * releaseAudio.
     */
    private String currentRouteLabel = "";

    /**
     * started blocks a second start() and stays true after stop(); joining covers only the token
     * fetch and is cleared as soon as its result is handled on main, before the SDK join
     * completes; micAsked marks a pending microphone prompt.
     */
    private boolean started;
    private boolean joining;
    private boolean joined;
    private boolean failed;
    private boolean micAsked;
    private boolean btAsked;
    private boolean scoReceiverRegistered;
    /**
     * True only while startLegacySco has turned SCO on, so stopLegacySco undoes only SCO that this
     * class started.
     */
    private boolean legacyScoStarted;
    private boolean micOn;
    private boolean speakerOn;
    private int voiceVolume;
    /**
     * Shared retry counter for applyMic and unmuteWhenReady, reset on join and on a mode change,
     * so each reset allows at most three delayed retries in total.
     */
    private int micRetries;
    /**
     * Set only by stop() and never cleared, so after stop every entry point and posted callback
     * that checks it does nothing.
     */
    private boolean stopping;

    /**
     * uids the local user muted; applyRemoteVolume plays their tracks at gain 0.
     * detachRemoteMeters does not clear it, so mute choices outlast a rejoin within this instance.
     */
    private final Set<String> remoteMuted = ConcurrentHashMap.newKeySet();
    /**
     * Published level per uid in 0..1, rewritten by levelPoll each cycle and cleared whenever
     * voice is not joined; levelFor reads it.
     */
    private final Map<String, Float> levels = new ConcurrentHashMap<>();
    /**
     * Separate meters for the track-sink path and the recorder path, so one source's history never
     * feeds the other; both are reset on a mic route change.
     */
    private final AuraLayer.Meter localSinkMeter = new AuraLayer.Meter();
    private final AuraLayer.Meter localRecMeter  = new AuraLayer.Meter();
    private AudioRouteManager audioRoute;
    private String micRouteLabel = "";
    private AudioTrack localMeterTrack;
    /**
     * Written by the local track sink and the recorder thread and read by levelPoll on main, hence
     * volatile; a timestamp of 0 means no sample since the last reset.
     */
    private volatile float localMeterLevel;
    private volatile long localMeterAt;
    private volatile float localRecRaw;
    private volatile long localRecAt;
    private BroadcastReceiver scoReceiver;
    private AudioRecord localRecorder;
    private Thread localRecThread;
    private volatile boolean localRecReading;
    /**
     * Per-uid remote metering state: the track currently carrying a sink, the sink reused across
     * track changes, its meter, the latest level and the time it was taken; detachRemoteMeters
     * clears all of them together.
     */
    private final Map<String, AudioTrack> remoteMeterTracks = new ConcurrentHashMap<>();
    private final Map<String, AudioTrackSink> remoteMeterSinks = new ConcurrentHashMap<>();
    private final Map<String, AuraLayer.Meter> remoteMeters = new ConcurrentHashMap<>();
    private final Map<String, Float> remoteLevels = new ConcurrentHashMap<>();

    private final Map<String, Long> remoteLevelAt = new ConcurrentHashMap<>();
    /**
     * Runs for each buffer of the local WebRTC track, possibly off the main thread, and measures
     * only 16-bit PCM. duplicate() gives an independent position, so reading does not advance the
     * SDK's buffer. RMS of the signed little-endian samples divided by 32768 gives 0..1; for
     * example, a buffer in which every sample is ±16384 yields 0.5. That value is smoothed by the
     * meter's push and stored with its time.
     */
    private final AudioTrackSink localMeterSink =
            (data, bitsPerSample, sampleRate, numberOfChannels, numberOfFrames, absoluteCaptureTimestampMs) -> {
                if (data == null || bitsPerSample != 16) return;
                try {
                    ByteBuffer b = data.duplicate();
                    b.order(ByteOrder.LITTLE_ENDIAN);
                    int samples = b.remaining() / 2;
                    if (samples <= 0) return;
                    double sum = 0;
                    for (int i = 0; i < samples; i++) {
                        short v = b.getShort();
                        sum += (double) v * v;
                    }
                    float rms = (float) Math.sqrt(sum / samples) / 32768f;
                    localMeterLevel = localSinkMeter.push(rms);
                    localMeterAt = SystemClock.uptimeMillis();
                } catch (Throwable ignored) {}
            };

    private Runnable levelListener;
    private final Runnable levelPoll = new Runnable() {
        @Override public void run() {
            // When not joined, the loop clears levels and does not repost, so polling stops until
            // applyRemoteVolume posts it again.
            if (!joined || meeting == null) { levels.clear(); return; }
            try {
                // Local level: prefer the SDK track sink, fall back to the recorder
                // meter, and restart the recorder while the sink is stale.
                long localNow = SystemClock.uptimeMillis();
                String myUid = Session.userId();
                if (myUid != null && !myUid.isEmpty()) {
                    // 420 ms is about four 95 ms poll cycles. For example, with a sink sample at
                    // t=1000 and a poll at t=1500 the sink is stale, so the recorder level is used
                    // if it is fresh, otherwise 0.
                    boolean sinkFresh = localMeterAt != 0 && localNow - localMeterAt <= 420;
                    boolean recFresh = localRecAt != 0 && localNow - localRecAt <= 420;
                    float localLevel = sinkFresh ? localMeterLevel
                            : (recFresh ? localRecRaw : 0f);
                    levels.put(myUid, localLevel);
                    // startLocalRecorder returns early when its recorder produced a level within
                    // 2.5 s, so calling it on every stale poll does not churn recorders.
                    if (!sinkFresh && joined && micOn) startLocalRecorder();
                }
                Map<String, Participant> participants = meeting.getParticipants();
                if (participants != null) {
                    for (Participant p : participants.values()) {
                        // The local participant is skipped because its level was already taken
                        // from the local sources above.
                        if (p == null || p == meeting.getLocalParticipant()) continue;
                        String uid = participantUid(p);
                        if (uid == null || uid.isEmpty()) continue;

                        // Done first so that a newly published or replaced remote track starts
                        // feeding samples from this cycle on.
                        refreshRemoteMeter(p, uid);

                        // The remote level is the larger of a sink sample under 420 ms old and any
                        // level key found in the participant's audio stats; for example, sink 0.2
                        // and stats audioLevel 35 give max(0.2, 0.35) = 0.35.
                        float level = 0f;
                        Long sampleAt = remoteLevelAt.get(uid);
                        if (sampleAt != null && localNow - sampleAt <= 420) {
                            Float sampled = remoteLevels.get(uid);
                            if (sampled != null) level = sampled;
                        }
                        try {
                            float fromStats = extractAudioLevel(p.getAudioStats());
                            if (fromStats > level) level = fromStats;
                        } catch (Throwable ignored) {}
                        levels.put(uid, level);
                    }
                }
            } catch (Throwable ignored) {
            }
            // The level listener runs on main after every cycle, even one that threw.
            if (levelListener != null) {
                try { levelListener.run(); } catch (Throwable ignored) {}
            }
            // Reposts itself; callers that start the loop remove pending copies first, so a single
            // chain runs.
            main.postDelayed(this, 95);
        }
    };

    private final MeetingEventListener listener = new MeetingEventListener() {
        // Moves the SDK callback onto main before touching state. The order is: attach the local
        // meter, route, start the route manager, apply the mic, then apply volume, which also
        // starts levelPoll.
        @Override public void onMeetingJoined() {
            main.post(() -> {
                if (stopping) return;
                Log.i("LudoVoice", "voice joined mode=" + mode);
                joined = true;
                failed = false;
                micRetries = 0;
                syncLocalAudioMeter();
                VoiceSession.setActive(true);
                try { meeting.enableAdaptiveSubscriptions(); } catch (Throwable ignored) {}
                applyRoute();
                // Also follow microphone input changes through the project's route manager.
                startAudioRouteManager();
                applyMic();
                applyRemoteVolume();
                // A single extra reapply 900 ms later covers tracks and devices that settle after
                // the join.
                for (long delay : new long[]{ 900 }) {
                    main.postDelayed(() -> {
                        applyRoute();
                        applyRemoteVolume();
                    }, delay);
                }
                notifyChanged();
            });
        }

        // Does the same local cleanup as failJoin and forgets the meeting; a leave not caused by
        // stop() marks voice failed, so statusText shows VOICE UNAVAILABLE and retry() may rejoin.
        @Override public void onMeetingLeft() {
            main.post(() -> {
                Log.i("LudoVoice", "voice left stopping=" + stopping);
                joined = false;
                stopAudioRouteManager();
                stopLocalRecorder();
                detachRemoteMeters();
                detachLocalMeter();
                levels.clear();
                main.removeCallbacks(levelPoll);
                meeting = null;
                meetingId = null;
                mode = null;
                VoiceSession.setActive(false);
                if (!stopping) failed = true;
                notifyChanged();
            });
        }

        @Override public void onParticipantJoined(Participant participant) {
            // A remote track can appear slightly after join; reapply route and volume.
            main.postDelayed(() -> {
                applyRoute();
                applyRemoteVolume();
            }, 500);
        }

        // Errors after joining are only logged; before the join, failJoin runs on main and
        // discards any half-built meeting.
        @Override public void onError(JSONObject error) {
            Log.w("LudoVoice", "meeting error " + error);
            if (joined) return;
            main.post(() -> failJoin());
        }

        // A remote request to turn on this device's mic is accepted only when RECORD_AUDIO is
        // already granted; it never prompts the user.
        @Override public void onMicRequested(String participantId, MicRequestListener requestListener) {
            if (requestListener == null) return;
            boolean allowed = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (allowed) requestListener.accept(); else requestListener.reject();
        }
    };

    /**
     * Audio preferences are read once here, and the setters write them back. A null match id
     * becomes empty, which makes start() a no-op.
     */
    public LudoVoice(Activity activity, String matchId) {
        this.activity = activity;
        this.matchId = matchId == null ? "" : matchId;
        micOn = LudoAudioPrefs.micOn(activity);
        speakerOn = LudoAudioPrefs.speakerOn(activity);
        voiceVolume = LudoAudioPrefs.voiceVolume(activity);
    }

    public void addListener(Listener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setLevelListener(Runnable listener) {
        levelListener = listener;
    }

    public boolean isJoined() { return joined; }
    /**
     * A pending microphone prompt also counts as joining for callers.
     */
    public boolean isJoining() { return joining || micAsked; }
    public boolean isFailed() { return failed; }
    public boolean micOn() { return micOn; }
    public boolean speakerOn() { return speakerOn; }
    public int voiceVolume() { return voiceVolume; }
    /**
     * An unknown or empty uid reads as 0.
     */
    public float levelFor(String uid) {
        if (uid == null || uid.isEmpty()) return 0f;
        Float v = levels.get(uid);
        return v == null ? 0f : v;
    }

    public boolean isPlayerMuted(String uid) {
        // An empty uid reports as muted. The local user maps to the mic switch, and any other uid
        // maps to remoteMuted.
        if (uid == null || uid.isEmpty()) return true;
        String me = Session.userId();
        if (me != null && uid.equals(me)) return !micOn;
        return remoteMuted.contains(uid);
    }

    /** Mutes or unmutes one player; for the local player this switches the microphone. */
    public void setPlayerMuted(String uid, boolean muted) {
        if (uid == null || uid.isEmpty()) return;
        String me = Session.userId();
        if (me != null && uid.equals(me)) {
            setMic(!muted);
            return;
        }
        // Remote muting only changes local playback gain; nothing is sent to the meeting.
        if (muted) remoteMuted.add(uid); else remoteMuted.remove(uid);
        applyRemoteVolume();
        notifyChanged();
    }

    public String routeLabel() {
        return currentRouteLabel.isEmpty() ? "Audio route" : currentRouteLabel;
    }

    /**
     * Checked in this order, so joined wins over any leftover flag; a stopped instance has only
     * started set and shows VOICE IDLE.
     */
    public String statusText() {
        if (joined) return "VOICE LIVE  ·  " + (micOn ? "MIC ON" : "MIC OFF");
        if (joining) return "CONNECTING VOICE...";
        if (micAsked) return "ALLOW MICROPHONE...";
        if (failed) return "VOICE UNAVAILABLE";
        if (started) return "VOICE IDLE";
        return "VOICE STARTS WITH THE MATCH";
    }

    public void start() {
        // Does nothing after stop or when already started; with no match id, voice never starts.
        if (matchId.isEmpty() || started || stopping) return;
        started = true;
        // Prompts first only when the saved preference wants the mic; otherwise it joins
        // receive-only without prompting.
        if (LudoAudioPrefs.micOn(activity)
                && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micAsked = true;
            notifyChanged();
            // Do not connect yet; joining continues from the microphone permission result.
            activity.requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQUEST_MIC);
            return;
        }
        // The Bluetooth prompt does not block: join proceeds, and a later grant reroutes through
        // onBluetoothPermission.
        ensureBluetoothPermission();
        join();
    }

    /**
     * Allowed only when idle, failed or never started; it clears the flags so start() re-evaluates
     * the permission from scratch.
     */
    public void retry() {
        if (joined || joining || stopping) return;
        started = false;
        failed = false;
        micAsked = false;
        start();
    }

    private void ensureBluetoothPermission() {
        // Below API 31 nothing is requested here. The prompt is shown at most once per instance
        // because btAsked is never reset.
        if (Build.VERSION.SDK_INT < 31 || btAsked) return;
        if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) return;
        btAsked = true;
        activity.requestPermissions(new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, REQUEST_BT);
    }

    public void onBluetoothPermission(boolean granted) {
        if (granted) applyRoute();
    }

    public void onMicPermission(boolean granted) {
        // A denial that arrives without our own prompt is ignored; a grant is always taken, even
        // an unsolicited one.
        if (!micAsked && !granted) return;
        micAsked = false;
        if (!granted) {
            // A denial still joins voice, but receive-only, because the saved preference is turned
            // off before join reads it.
            micOn = false;
            LudoAudioPrefs.setMicOn(activity, false);
            if (!started) start(); else if (!joined && !joining) join();
            notifyChanged();
            return;
        }
        micOn = true;
        LudoAudioPrefs.setMicOn(activity, true);
        // Join if not connected yet; if already joined, only publish local audio.
        if (!started) start();
        else if (!joined && !joining) join();
        else if (joined) applyMic();
        notifyChanged();
    }

    /**
     * The preference is stored before the permission check, so a later grant in onMicPermission
     * finds micOn already true.
     */
    public void setMic(boolean on) {
        micOn = on;
        LudoAudioPrefs.setMicOn(activity, on);
        if (on && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micAsked = true;
            notifyChanged();
            activity.requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQUEST_MIC);
            return;
        }
        applyMic();
        notifyChanged();
    }

    public void setSpeaker(boolean on) {
        speakerOn = on;
        LudoAudioPrefs.setSpeakerOn(activity, on);
        applyRoute();
        applyRemoteVolume();
        notifyChanged();
    }

    /**
     * Clamped to 0..100, so 140 stores 100 and -5 stores 0; applyRemoteVolume maps the value to
     * track gain, for example 70 to 0.7.
     */
    public void setVoiceVolume(int value) {
        voiceVolume = Math.max(0, Math.min(100, value));
        LudoAudioPrefs.setVoiceVolume(activity, voiceVolume);
        applyRemoteVolume();
    }

    /**
     * Teardown order: release the mic guard and route manager, stop local metering and remote
     * sinks, cancel polling and every pending main-thread post, then leave the meeting and release
     * routing. started stays true and stopping is never cleared, so this instance cannot start
     * again.
     */
    public void stop() {
        stopping = true;
        MicNoiseGuard.release("ludo");
        stopAudioRouteManager();
        stopLocalRecorder();
        detachRemoteMeters();
        detachLocalMeter();
        levels.clear();
        main.removeCallbacks(levelPoll);
        started = true;
        joining = false;
        joined = false;
        failed = false;
        micAsked = false;
        // Also drops queued token results, delayed reapplies and notifyChanged reposts that have
        // not run yet.
        main.removeCallbacksAndMessages(null);
        VoiceSession.setActive(false);
        if (meeting != null) {
            // Release the mic before detaching the listener and leaving.
            try { meeting.getLocalParticipant().disableMic(); } catch (Throwable ignored) {}
            try { meeting.removeAllListeners(); } catch (Throwable ignored) {}
            try { meeting.leave(); } catch (Throwable ignored) {}
            meeting = null;
        }
        meetingId = null;
        mode = null;
        releaseAudio();
        notifyChanged();
    }

    /**
     * Runs in two phases: identity and mic intent are read on the calling thread, the token
     * request runs on IO, and the meeting is built back on main.
     */
    private void join() {
        if (joining || joined || stopping) return;
        // Paired with MicNoiseGuard.release("ludo") in stop(), using the same tag.
        MicNoiseGuard.acquire(activity, "ludo");
        joining = true;
        failed = false;
        notifyChanged();

        String name = Session.name() == null ? "Player" : Session.name();
        String uid = Session.userId() == null ? "" : Session.userId();
        // The mic is published at join only when both the preference and the permission allow it;
        // otherwise the meeting starts RECV_ONLY, and applyMic can switch the mode later.
        boolean wantsMic = LudoAudioPrefs.micOn(activity)
                && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        IO.execute(() -> {
            String loadedToken = null;
            String loadedMeetingId = null;
            try {
                JSONObject request = new JSONObject();
                request.put("matchId", matchId);
                // An exception, a null body or "ok" false leaves the token null, and the
                // main-thread step then reports failure.
                String raw = ApiClient.post("/api/ludo/voice-token", request);
                if (raw != null) {
                    JSONObject response = new JSONObject(raw);
                    if (response.optBoolean("ok", false)) {
                        loadedToken = response.optString("token", "");
                        loadedMeetingId = response.optString("meetingId", "");
                    }
                }
            } catch (Exception error) {
                Log.w("LudoVoice", "token request failed", error);
            }
            final String token = loadedToken;
            final String newMeetingId = loadedMeetingId;
            main.post(() -> {
                // Cleared before any early return, so a later retry() is not blocked by a stale
                // joining flag.
                joining = false;
                // Results that arrive after stop, or once the activity is finishing or destroyed,
                // are discarded.
                if (stopping || activity.isFinishing() || activity.isDestroyed()) return;
                if (token == null || token.isEmpty() || newMeetingId == null || newMeetingId.isEmpty()) {
                    Log.w("LudoVoice", "token response missing token or meeting");
                    failed = true;
                    notifyChanged();
                    return;
                }
                try {
                    VideoSDK.config(token);
                    String requestedMode = wantsMic ? "SEND_AND_RECV" : "RECV_ONLY";
                    meeting = VideoSDK.initMeeting(activity, newMeetingId, name, wantsMic,
                            false, uid, requestedMode, false, null, null);
                    meetingId = newMeetingId;
                    mode = requestedMode;
                    // micOn is overwritten with what was actually requested at join.
                    micOn = wantsMic;
                    meeting.addEventListener(listener);
                    meeting.join();
                    // Remote volume is reapplied after 1.5 s for tracks that arrive after the
                    // join.
                    main.postDelayed(this::applyRemoteVolume, 1500);
                    notifyChanged();
                } catch (Throwable error) {
                    Log.e("LudoVoice", "could not start voice", error);
                    meeting = null;
                    meetingId = null;
                    mode = null;
                    failed = true;
                    notifyChanged();
                }
            });
        });
    }

    /**
     * Acts only before a successful join. It does the same teardown as stop() except that it keeps
     * the mic guard, does not disable the mic, keeps other pending posts and leaves stopping
     * unset, so retry() can start over.
     */
    private void failJoin() {
        if (joined) return;
        failed = true;
        joining = false;
        micAsked = false;
        stopAudioRouteManager();
        stopLocalRecorder();
        detachRemoteMeters();
        detachLocalMeter();
        levels.clear();
        main.removeCallbacks(levelPoll);
        VoiceSession.setActive(false);
        if (meeting != null) {
            try { meeting.removeAllListeners(); } catch (Throwable ignored) {}
            try { meeting.leave(); } catch (Throwable ignored) {}
            meeting = null;
        }
        meetingId = null;
        mode = null;
        releaseAudio();
        notifyChanged();
    }

    private void applyMic() {
        // Has no effect until joined; setMic before the join only records the choice, and
        // onMeetingJoined applies it.
        if (meeting == null || !joined) return;
        boolean ok = micOn && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        try {
            if (ok) {
                // A RECV_ONLY meeting must change mode first, and the unmute is then delayed 600
                // ms for the new mode.
                if (!"SEND_AND_RECV".equals(mode)) {
                    meeting.changeMode("SEND_AND_RECV");
                    mode = "SEND_AND_RECV";
                    micRetries = 0;
                    main.postDelayed(this::unmuteWhenReady, 600);
                } else {
                    unmuteWhenReady();
                }
            } else {
                // Turning the mic off mutes it, disables the local mic and stops the fallback
                // recorder, so nothing here keeps the microphone open.
                meeting.muteMic();
                try { meeting.getLocalParticipant().disableMic(); } catch (Throwable ignored) {}
                stopLocalRecorder();
            }
        } catch (Throwable e) {
            // Only the enabling path retries. With micRetries at 0, 1 or 2 a retry is scheduled
            // 900 ms later; at 3 it gives up until the counter is reset.
            if (ok && micRetries++ < 3) main.postDelayed(this::applyMic, 900);
        }
    }

    /**
     * State is checked again because this may run 600 or 900 ms after it was scheduled.
     */
    private void unmuteWhenReady() {
        if (meeting == null || !joined || !micOn) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
        // Make sure the local mic track exists before unmuting.
        try { meeting.getLocalParticipant().enableMic(); } catch (Throwable ignored) {}
        try {
            meeting.unmuteMic();
            // Start the recorder-based meter as a fallback level source.
            startLocalRecorder();
            notifyChanged();
        } catch (Throwable e) {
            // Shares micRetries with applyMic, so the two together get at most three retries per
            // reset.
            if (micRetries++ < 3) main.postDelayed(this::unmuteWhenReady, 900);
        }
    }

    /**
     * Sets every remote audio track's gain to voiceVolume/100, or 0 for muted players, then
     * re-syncs the local meter and restarts the poll loop; after a join, this restart is what
     * starts levelPoll.
     */
    private void applyRemoteVolume() {
        if (meeting == null) return;
        double volume = voiceVolume / 100.0;
        try {
        Map<String, Participant> participants = meeting.getParticipants();
        if (participants == null) return;
        for (Participant p : participants.values()) {
            if (p == null || p == meeting.getLocalParticipant()) continue;
            String uid = participantUid(p);
            boolean mutedPlayer = uid != null && remoteMuted.contains(uid);
            Map<String, Stream> streams = p.getStreams();
            if (streams == null) continue;
            for (Stream stream : streams.values()) {
                if (stream == null) continue;
                MediaStreamTrack track = null;
                try { track = stream.getTrack(); } catch (Throwable ignored) {}
                if (track instanceof AudioTrack) {
                    try { ((AudioTrack) track).setVolume(mutedPlayer ? 0.0 : volume); }
                    catch (Throwable ignored) {}
                }
            }
        }
        } catch (Throwable ignored) {
        }

        syncLocalAudioMeter();
        if (joined) {
            // Removing before posting keeps exactly one poll chain however often this runs.
            main.removeCallbacks(levelPoll);
            main.post(levelPoll);
        }
    }

    /**
     * The key for levels and mutes: the metadata "uid" when it is non-empty, otherwise the SDK
     * participant id, or null if reading that throws.
     */
    private String participantUid(Participant p) {
        if (p == null) return null;
        try {
            JSONObject meta = p.getMetaData();
            if (meta != null) {
                String uid = meta.optString("uid", "");
                if (!uid.isEmpty()) return uid;
            }
        } catch (Throwable ignored) {}
        try { return p.getId(); } catch (Throwable ignored) { return null; }
    }

    /**
     * Attaches a level meter sink to the participant's first remote audio track,
     * moving it over when that track changes.
     */
    private void refreshRemoteMeter(Participant p, String uid) {
        if (p == null || uid == null || uid.isEmpty()) return;

        AudioTrack fresh = null;
        try {
            Map<String, Stream> streams = p.getStreams();
            if (streams != null) {
                for (Stream stream : streams.values()) {
                    if (stream == null) continue;
                    MediaStreamTrack track = stream.getTrack();
                    if (track instanceof AudioTrack) {
                        fresh = (AudioTrack) track;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // The same track, including none before and none now, means nothing to do. Otherwise the
        // sink leaves the old track before joining the new one, so one sink never feeds from two
        // tracks.
        AudioTrack old = remoteMeterTracks.get(uid);
        if (fresh == old) return;
        if (old != null) {
            AudioTrackSink oldSink = remoteMeterSinks.get(uid);
            if (oldSink != null) {
                try { old.removeSink(oldSink); } catch (Throwable ignored) {}
            }
            remoteMeterTracks.remove(uid);
        }
        if (fresh == null) return;

        // The sink for each uid is created once and reused, so its meter history carries across
        // track swaps.
        AudioTrackSink sink = remoteMeterSinks.get(uid);
        if (sink == null) {
            sink = createRemoteSink(uid);
            remoteMeterSinks.put(uid, sink);
        }
        try {
            fresh.addSink(sink);
            // The track is recorded only after addSink succeeds, so a failed attach is tried again
            // on the next poll.
            remoteMeterTracks.put(uid, fresh);
        } catch (Throwable ignored) {}
    }

    /**
     * Uses the same RMS calculation as localMeterSink but writes into the per-uid maps; the meter
     * is created on the first sample.
     */
    private AudioTrackSink createRemoteSink(String uid) {
        return (data, bitsPerSample, sampleRate, numberOfChannels, numberOfFrames, absoluteCaptureTimestampMs) -> {
            if (data == null || bitsPerSample != 16) return;
            try {
                ByteBuffer b = data.duplicate();
                b.order(ByteOrder.LITTLE_ENDIAN);
                int samples = b.remaining() / 2;
                if (samples <= 0) return;
                double sum = 0;
                for (int i = 0; i < samples; i++) {
                    short v = b.getShort();
                    sum += (double) v * v;
                }
                float rms = (float) Math.sqrt(sum / samples) / 32768f;
                AuraLayer.Meter meter = remoteMeters.computeIfAbsent(uid, id -> new AuraLayer.Meter());
                remoteLevels.put(uid, meter.push(rms));
                remoteLevelAt.put(uid, SystemClock.uptimeMillis());
            } catch (Throwable ignored) {}
        };
    }

    /**
     * Sinks are removed from their tracks before the per-uid maps are cleared, so the tracks stop
     * calling them.
     */
    private void detachRemoteMeters() {
        for (Map.Entry<String, AudioTrack> entry : remoteMeterTracks.entrySet()) {
            AudioTrackSink sink = remoteMeterSinks.get(entry.getKey());
            if (sink != null) {
                try { entry.getValue().removeSink(sink); } catch (Throwable ignored) {}
            }
        }
        remoteMeterTracks.clear();
        remoteMeterSinks.clear();
        remoteMeters.clear();
        remoteLevels.clear();
        remoteLevelAt.clear();
    }

    /**
     * Finds the largest numeric value under any level-like key anywhere in the stats tree. The
     * start value -1 means nothing was found, and that case returns 0.
     */
    private float extractAudioLevel(JSONObject stats) {
        if (stats == null) return 0f;
        double peak = maxLevelIn(stats, -1);
        if (peak < 0) return 0f;
        return normaliseLevel(peak);
    }

    private double maxLevelIn(Object node, double best) {
        if (node == null) return best;
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = o.opt(key);
                // Numbers under level keys count. Every other value is recursed into, and a value
                // that is neither an object nor an array returns best unchanged.
                if (value instanceof Number && isLevelKey(key)) {
                    best = Math.max(best, ((Number) value).doubleValue());
                } else {
                    best = maxLevelIn(value, best);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) best = maxLevelIn(a.opt(i), best);
        }
        return best;
    }

    private boolean isLevelKey(String key) {
        if (key == null) return false;
        // Case-insensitive, so "audioLevel" and "AUDIO_LEVEL" both match.
        String k = key.toLowerCase();
        return k.equals("level") || k.equals("audiolevel") || k.equals("audio_level")
                || k.equals("energy") || k.equals("rms") || k.equals("volume")
                || k.equals("audioenergy") || k.equals("amplitude");
    }

    /**
     * The scale is chosen by magnitude: up to 1 is taken as a fraction, up to 100 as a percentage,
     * up to 32768 as a 16-bit amplitude, and anything larger becomes 1. For example, 0.4 gives
     * 0.4, 45 gives 0.45, 16384 gives 0.5 and 50000 gives 1.
     */
    private float normaliseLevel(double peak) {
        float normalised;
        if (peak <= 1.0) normalised = (float) peak;
        else if (peak <= 100.0) normalised = (float) (peak / 100.0);
        else if (peak <= 32768.0) normalised = (float) (peak / 32768.0);
        else normalised = 1f;
        return Math.max(0f, Math.min(1f, normalised));
    }

    /**
     * Attaches the local meter to the local participant's first audio track. If there is no such
     * track yet it does nothing; applyRemoteVolume and mic route changes call it again.
     */
    private void syncLocalAudioMeter() {
        try {
            if (meeting == null) return;
            Participant local = meeting.getLocalParticipant();
            if (local == null || local.getStreams() == null) return;
            for (Stream stream : local.getStreams().values()) {
                if (stream == null) continue;
                MediaStreamTrack track = stream.getTrack();
                if (track instanceof AudioTrack) {
                    attachLocalMeter((AudioTrack) track);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    private void attachLocalMeter(AudioTrack track) {
        // Passing the same track is a no-op, so repeated syncs keep the sink attached once.
        if (track == null || track == localMeterTrack) return;
        detachLocalMeter();
        try {
            track.addSink(localMeterSink);
            localMeterTrack = track;
        } catch (Throwable ignored) {}
    }

    private void detachLocalMeter() {
        if (localMeterTrack != null) {
            try { localMeterTrack.removeSink(localMeterSink); } catch (Throwable ignored) {}
        }
        localMeterTrack = null;
        // Zeroing the timestamp makes levelPoll treat the sink as stale at once.
        localMeterLevel = 0f;
        localMeterAt = 0;
    }

    // ── Route & device manager ────────────────────────────────────────────

    private void startAudioRouteManager() {
        // One route manager at a time; its input changes arrive in onMicRouteChanged.
        if (audioRoute != null) return;
        audioRoute = new AudioRouteManager(activity, this::onMicRouteChanged);
        audioRoute.start();
    }

    private void stopAudioRouteManager() {
        if (audioRoute == null) return;
        audioRoute.stop();
        audioRoute = null;
        micRouteLabel = "";
    }

    /**
     * On a new input device the old levels are discarded and the recorder is stopped, so the next
     * stale poll restarts it with setPreferredDevice on the new input; the track sink is re-synced
     * in case the track changed.
     */
    private void onMicRouteChanged(android.media.AudioDeviceInfo input, String label) {
        micRouteLabel = label == null ? "" : label;
        localSinkMeter.reset();
        localRecMeter.reset();
        localMeterLevel = 0f;
        localRecRaw = 0f;
        stopLocalRecorder();
        syncLocalAudioMeter();
        try { MicNoiseGuard.refreshNow(); } catch (Throwable ignored) {}
        Log.i("LudoVoice", "mic route " + micRouteLabel);
    }

    /**
     * A fallback meter that reads the mic directly at 16 kHz mono 16-bit. For example, a minimum
     * of 1280 bytes gives max(2560, 4096) = 4096 bytes for AudioRecord and a 2048-byte read
     * buffer, which is 1024 samples or 64 ms per read.
     */
    private void startLocalRecorder() {
        long localNow = SystemClock.uptimeMillis();
        if (localRecorder != null) {
            // Keep a recorder that produced a level recently; only restart a stale one.
            if (localNow - localRecAt < 2500) return;
            stopLocalRecorder();
        }
        // Checked after the stale-restart step, so a stale recorder is stopped even when a new one
        // is no longer allowed.
        if (!joined || !micOn || meeting == null) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;

        int rate = 16000;
        int min = AudioRecord.getMinBufferSize(rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a non-positive error code on failure, and a fixed 3200 bytes is
        // used in that case.
        if (min <= 0) min = 3200;
        final int bufSize = Math.max(min * 2, 4096);
        AudioRecord rec = null;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            // A recorder that fails to initialise is released and abandoned; the next stale poll
            // tries again.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release(); rec = null;
            }
        } catch (Throwable ignored) { rec = null; }
        if (rec == null) return;

        try {
            android.media.AudioDeviceInfo preferred =
                    audioRoute != null ? audioRoute.currentInput() : null;
            if (preferred != null) rec.setPreferredDevice(preferred);
        } catch (Throwable ignored) {}
        final AudioRecord recorder = rec;
        try { recorder.startRecording(); } catch (Throwable t) {
            try { recorder.release(); } catch (Throwable ignored) {}
            return;
        }
        // Only keep the recorder when Android reports it as actually recording.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            try { recorder.release(); } catch (Throwable ignored) {}
            return;
        }
        // localRecAt is set now, so polls within 2.5 s keep this recorder even before its first
        // read.
        localRecorder = recorder;
        localRecAt = SystemClock.uptimeMillis();
        localRecReading = true;
        localRecThread = new Thread(() -> {
            byte[] buf = new byte[Math.max(bufSize / 2, 2048)];
            long lastNonZeroRead = SystemClock.uptimeMillis();
            // The loop ends when the recorder is stopped or replaced, on a read error or negative
            // count, or after a second of empty reads.
            while (localRecReading && localRecorder == recorder) {
                int read;
                try { read = recorder.read(buf, 0, buf.length); }
                catch (Throwable t) { break; }
                if (read < 0) break;
                if (read == 0) {
                    // Give up after a second of empty reads.
                    if (SystemClock.uptimeMillis() - lastNonZeroRead > 1000) break;
                    continue;
                }
                lastNonZeroRead = SystemClock.uptimeMillis();
                int n = read / 2;
                if (n <= 0) continue;
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    // Decodes little-endian: the low byte is masked to 0..255 and the high byte is
                    // shifted left with its sign kept, so bytes 0x00 and 0x80 give -32768.
                    short v = (short) (buf[i * 2] & 0xff | (buf[i * 2 + 1] << 8));
                    sum += (double) v * v;
                }
                float rms = (float) Math.sqrt(sum / n) / 32768f;
                localRecRaw = localRecMeter.push(rms);
                localRecAt = SystemClock.uptimeMillis();
            }
            // Only clean up if no replacement recorder has taken over.
            if (localRecorder == recorder) {
                localRecorder = null;
                localRecThread = null;
                localRecReading = false;
                localRecRaw = 0f;
                localRecAt = 0;
                try { recorder.stop(); } catch (Throwable ignored) {}
                try { recorder.release(); } catch (Throwable ignored) {}
            }
        }, "ludo-local-mic-meter");
        localRecThread.start();
    }

    /**
     * localRecorder is cleared first, so the reader loop sees a different recorder and exits
     * without its own cleanup; stop and release then run on a short-lived thread instead of the
     * caller's.
     */
    private void stopLocalRecorder() {
        AudioRecord rec = localRecorder;
        localRecorder = null;
        localRecThread = null;
        localRecReading = false;
        localRecRaw = 0f;
        localRecAt = 0;
        if (rec == null) return;
        new Thread(() -> {
            try { rec.stop(); } catch (Throwable ignored) {}
            try { rec.release(); } catch (Throwable ignored) {}
        }, "ludo-local-mic-stop").start();
    }

    /**
     * Recomputes the route from scratch on each call: on join, participant arrival, device and SCO
     * changes, speaker toggles and Bluetooth grants. The callbacks it registers stay until
     * releaseAudio.
     */
    private void applyRoute() {
        // Keep the SDK's proximity sensor off.
        try { VideoSDK.setProximityEnabled(false); } catch (Throwable ignored) {}
        AudioManager audioManager = null;
        try { audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE); }
        catch (Throwable ignored) {}
        if (audioManager == null) return;
        registerRouteCallback(audioManager);
        registerScoReceiver();

        // For example, Bluetooth SCO (rank 90) and a wired headset (80) both connected gives
        // Bluetooth, and a wired headset alone gives wired even when speakerOn is true.
        int externalType = bestExternalType(audioManager);
        int desiredRoute;

        // Prefer a connected Bluetooth or wired device, otherwise the loudspeaker
        // when requested, then the earpiece.
        if (isBluetoothType(externalType)) desiredRoute = ROUTE_BLUETOOTH;
        else if (isWiredType(externalType)) desiredRoute = ROUTE_WIRED;
        else if (hasSdkRoute(ROUTE_BLUETOOTH)) desiredRoute = ROUTE_BLUETOOTH;
        else if (hasSdkRoute(ROUTE_WIRED)) desiredRoute = ROUTE_WIRED;
        else desiredRoute = speakerOn ? ROUTE_SPEAKER : ROUTE_EARPIECE;

        // Moving off Bluetooth ends any SCO link this class opened.
        if (desiredRoute != ROUTE_BLUETOOTH) stopLegacySco(audioManager);
        // Both SDK and platform routing are applied, with no short-circuit, so the SDK selection
        // and AudioManager agree; the route counts as applied if either succeeds.
        boolean sdkRouted = applySdkRoute(desiredRoute);
        boolean platformRouted = applyPlatformRoute(audioManager, desiredRoute);
        boolean routed = sdkRouted || platformRouted;
        if (!routed) {
            // The fallback tries speaker or earpiece through the SDK first, and through the
            // platform only if the SDK fails.
            int fallbackRoute = speakerOn ? ROUTE_SPEAKER : ROUTE_EARPIECE;
            routed = applySdkRoute(fallbackRoute)
                    || applyPlatformRoute(audioManager, fallbackRoute);
            if (routed) desiredRoute = fallbackRoute;
        }
        if (!routed) {
            // When nothing was applied, the SDK device selection is cleared and the label shows
            // the generic text.
            try { VideoSDK.audioRoutingManager.clearDeviceSelection(); } catch (Throwable ignored) {}
        }
        setRouteLabel(routeLabelFor(desiredRoute, routed));
    }

    /**
     * Returns the highest-ranked connected Bluetooth or wired output type, or 0 (TYPE_UNKNOWN)
     * when there is none, which fails both type checks in applyRoute.
     */
    private int bestExternalType(AudioManager am) {
        int best = 0, bestRank = -1;
        try {
            for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if (!isExternalType(type)) continue;
                int rank = externalRank(type);
                if (rank > bestRank) { bestRank = rank; best = type; }
            }
        } catch (Throwable ignored) {}
        return best;
    }

    /**
     * SDK devices are matched by substring of their id, as in sdkRouteMatches.
     */
    private boolean hasSdkRoute(int route) {
        try {
            Set<live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo> devices =
                    VideoSDK.getAudioDevices();
            if (devices == null) return false;
            for (live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo device : devices) {
                if (device != null && sdkRouteMatches(device.getDeviceId(), route)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private boolean isExternalType(int type) {
        return isBluetoothType(type) || isWiredType(type);
    }

    private boolean isBluetoothType(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }

    private boolean isWiredType(int type) {
        return type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_USB_ACCESSORY
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_DOCK
                || type == AudioDeviceInfo.TYPE_AUX_LINE
                || type == AudioDeviceInfo.TYPE_HDMI
                || type == AudioDeviceInfo.TYPE_HDMI_ARC
                || type == AudioDeviceInfo.TYPE_HDMI_EARC
                || type == AudioDeviceInfo.TYPE_LINE_ANALOG
                || type == AudioDeviceInfo.TYPE_LINE_DIGITAL;
    }

    /**
     * Bluetooth SCO (90) ranks highest, then BLE headset (88), USB headset (86), hearing aid (84)
     * and wired headset (80); A2DP (70) and HDMI (50) rank lower. Every external type has a rank
     * above 0, so bestExternalType always replaces its -1 start.
     */
    private int externalRank(int type) {
        if (type == AudioDeviceInfo.TYPE_USB_HEADSET) return 86;
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return 90;
        if (type == AudioDeviceInfo.TYPE_BLE_HEADSET) return 88;
        if (type == AudioDeviceInfo.TYPE_HEARING_AID) return 84;
        if (type == AudioDeviceInfo.TYPE_BLE_SPEAKER) return 68;
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return 70;
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) return 80;
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) return 78;
        if (type == AudioDeviceInfo.TYPE_USB_DEVICE) return 60;
        if (type == AudioDeviceInfo.TYPE_USB_ACCESSORY) return 58;
        if (type == AudioDeviceInfo.TYPE_AUX_LINE) return 56;
        if (type == AudioDeviceInfo.TYPE_LINE_ANALOG || type == AudioDeviceInfo.TYPE_LINE_DIGITAL) return 54;
        if (type == AudioDeviceInfo.TYPE_DOCK) return 52;
        if (type == AudioDeviceInfo.TYPE_HDMI || type == AudioDeviceInfo.TYPE_HDMI_ARC || type == AudioDeviceInfo.TYPE_HDMI_EARC) return 50;
        return 0;
    }

    private String sdkRouteFor(int route) {
        switch (route) {
            case ROUTE_BLUETOOTH: return "BLUETOOTH";
            case ROUTE_WIRED: return "WIRED_HEADSET";
            case ROUTE_SPEAKER: return "SPEAKER_PHONE";
            case ROUTE_EARPIECE: return "EARPIECE";
            default: return null;
        }
    }

    /**
     * If the SDK's active device already fits the route, nothing is reselected; otherwise the
     * first matching device is selected. With no SDK devices the result is false, and platform
     * routing does the work.
     */
    private boolean applySdkRoute(int route) {
        String wanted = sdkRouteFor(route);
        if (wanted == null) return false;
        try {
            Set<live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo> devices =
                    VideoSDK.getAudioDevices();
            if (devices == null || devices.isEmpty()) return false;

            live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo active =
                    VideoSDK.getActiveAudioDevice();
            if (active != null && sdkRouteMatches(active.getDeviceId(), route)) return true;

            for (live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo device : devices) {
                if (device != null && sdkRouteMatches(device.getDeviceId(), route)) {
                    VideoSDK.setSelectedAudioDevice(device);
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Substring match on SDK device ids; for example, "WIRED_HEADSET" matches ROUTE_WIRED and
     * "SPEAKER_PHONE" matches ROUTE_SPEAKER.
     */
    private boolean sdkRouteMatches(String deviceId, int route) {
        if (deviceId == null) return false;
        switch (route) {
            case ROUTE_BLUETOOTH:
                return deviceId.contains("BLUETOOTH") || deviceId.contains("BLE_")
                        || deviceId.contains("HEARING_AID");
            case ROUTE_WIRED:
                return deviceId.contains("WIRED") || deviceId.contains("USB")
                        || deviceId.contains("AUX") || deviceId.contains("LINE_")
                        || deviceId.contains("DOCK") || deviceId.contains("HDMI")
                        || deviceId.contains("HEADPHONE") || deviceId.contains("HEADSET");
            case ROUTE_SPEAKER:
                return deviceId.contains("SPEAKER");
            case ROUTE_EARPIECE:
                return deviceId.contains("EARPIECE");
            default:
                return false;
        }
    }

    /**
     * Communication mode is set first on every call. On API 31+ setCommunicationDevice is tried
     * with a priority list, otherwise legacy calls run. Non-Bluetooth routes report success even
     * when only the speakerphone flag was set; only an exception returns false.
     */
    private boolean applyPlatformRoute(AudioManager am, int route) {
        try { am.setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Throwable ignored) {}
        try {
            if (route == ROUTE_BLUETOOTH) {
                if (Build.VERSION.SDK_INT >= 31 && setCommunicationDevice(am,
                        new int[]{ AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                                AudioDeviceInfo.TYPE_BLE_HEADSET,
                                AudioDeviceInfo.TYPE_BLE_SPEAKER,
                                AudioDeviceInfo.TYPE_HEARING_AID })) return true;
                // Bluetooth falls back to SCO when no listed device accepts on API 31+, and always
                // below 31.
                return startLegacySco(am);
            }
            stopLegacySco(am);
            if (route == ROUTE_WIRED) {
                if (Build.VERSION.SDK_INT >= 31 && setCommunicationDevice(am,
                        new int[]{ AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                                AudioDeviceInfo.TYPE_USB_HEADSET,
                                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
                                AudioDeviceInfo.TYPE_AUX_LINE,
                                AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL,
                                AudioDeviceInfo.TYPE_DOCK, AudioDeviceInfo.TYPE_HDMI,
                                AudioDeviceInfo.TYPE_HDMI_ARC, AudioDeviceInfo.TYPE_HDMI_EARC })) return true;
                am.setSpeakerphoneOn(false);
                return true;
            }
            if (route == ROUTE_SPEAKER) {
                if (Build.VERSION.SDK_INT >= 31 && setCommunicationDevice(am,
                        new int[]{ AudioDeviceInfo.TYPE_BUILTIN_SPEAKER })) return true;
                am.setSpeakerphoneOn(true);
                return true;
            }

            if (Build.VERSION.SDK_INT >= 31 && setCommunicationDevice(am,
                    new int[]{ AudioDeviceInfo.TYPE_BUILTIN_EARPIECE })) return true;
            am.setSpeakerphoneOn(false);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The outer loop over types makes the array order the priority: the first type with a device
     * that accepts wins, whatever the order of the device list.
     */
    private boolean setCommunicationDevice(AudioManager am, int[] preferredTypes) {
        if (Build.VERSION.SDK_INT < 31) return false;
        try {
            List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
            if (devices == null) return false;
            for (int type : preferredTypes) {
                for (AudioDeviceInfo device : devices) {
                    if (device != null && device.getType() == type
                            && am.setCommunicationDevice(device)) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Starts SCO only if it is not already on and marks it for stopLegacySco; the speakerphone is
     * turned off so audio goes to the headset.
     */
    private boolean startLegacySco(AudioManager am) {
        try {
            if (!am.isBluetoothScoOn()) am.startBluetoothSco();
            am.setBluetoothScoOn(true);
            legacyScoStarted = true;
            am.setSpeakerphoneOn(false);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    private void stopLegacySco(AudioManager am) {
        if (!legacyScoStarted) return;
        legacyScoStarted = false;
        try { am.stopBluetoothSco(); } catch (Throwable ignored) {}
        try { am.setBluetoothScoOn(false); } catch (Throwable ignored) {}
    }

    private String routeLabelFor(int route, boolean routed) {
        if (!routed) return "Audio route";
        switch (route) {
            case ROUTE_BLUETOOTH: return "Bluetooth";
            case ROUTE_WIRED: return "Wired headset";
            case ROUTE_SPEAKER: return "Loudspeaker";
            case ROUTE_EARPIECE: return "Earpiece";
            default: return "Audio route";
        }
    }

    /**
     * Notifies only when the text changes, since applyRoute runs often.
     */
    private void setRouteLabel(String label) {
        if (label == null || label.isEmpty()) label = "Audio route";
        if (label.equals(currentRouteLabel)) return;
        currentRouteLabel = label;
        notifyChanged();
    }

    /**
     * Registered once per instance. Only the connected and disconnected SCO states trigger a
     * reroute, so intermediate states cause no extra reroutes; from API 33 the receiver is
     * registered as not exported.
     */
    private void registerScoReceiver() {
        if (scoReceiverRegistered || scoReceiver != null) return;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state != AudioManager.SCO_AUDIO_STATE_CONNECTED && state != AudioManager.SCO_AUDIO_STATE_DISCONNECTED) return;
                main.post(() -> {
                    if (!stopping && joined) { applyRoute(); applyRemoteVolume(); }
                });
            }
        };
        scoReceiver = receiver;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        try {
            if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else activity.registerReceiver(receiver, filter);
            scoReceiverRegistered = true;
        } catch (Throwable ignored) { scoReceiver = null; }
    }

    // ── Android device callback ──
    private AudioDeviceCallback routeCallback;
    /**
     * Callbacks are delivered on the main handler but still post, so they run after already queued
     * work, and they reroute only while joined and not stopping.
     */
    private void registerRouteCallback(AudioManager am) {
        if (routeCallback != null) return;
        routeCallback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                onRouteDevicesChanged();
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                onRouteDevicesChanged();
            }
        };
        try { am.registerAudioDeviceCallback(routeCallback, main); }
        catch (Throwable ignored) { routeCallback = null; }
    }

    private void onRouteDevicesChanged() {
        main.post(() -> {
            if (!stopping && joined) {
                applyRoute();
                applyRemoteVolume();
            }
        });
    }

    /**
     * Undoes what applyRoute set up and hands audio back: the device callback, the SCO receiver,
     * any SCO link, the communication device or speakerphone, and the SDK audio and routing
     * managers. The label is cleared without notifying, and callers notify afterwards.
     */
    private void releaseAudio() {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                if (routeCallback != null) {
                    try { am.unregisterAudioDeviceCallback(routeCallback); }
                    catch (Throwable ignored) {}
                    routeCallback = null;
                }
                if (scoReceiverRegistered && scoReceiver != null) {
                    try { activity.unregisterReceiver(scoReceiver); } catch (Throwable ignored) {}
                }
                scoReceiver = null;
                scoReceiverRegistered = false;
                stopLegacySco(am);
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
                else am.setSpeakerphoneOn(false);
            }
        } catch (Throwable ignored) {}
        currentRouteLabel = "";
        try {
            AppRTCAudioManager audio = VideoSDK.audioManager;
            if (audio != null) audio.stop();
        } catch (Throwable ignored) {}
        try {
            AudioRoutingManager routing = VideoSDK.audioRoutingManager;
            if (routing != null) routing.releaseRoute();
        } catch (Throwable ignored) {}
        AudioRoute.forceReleaseCall(activity);
    }


    /**
     * Always delivers on the main thread, reposting itself when called from elsewhere; a listener
     * that throws does not stop the others.
     */
    private void notifyChanged() {
        if (!main.getLooper().getThread().equals(Thread.currentThread())) {
            main.post(this::notifyChanged);
            return;
        }
        for (Listener listener : listeners) {
            try { listener.onVoiceChanged(); } catch (Throwable ignored) {}
        }
    }
}
