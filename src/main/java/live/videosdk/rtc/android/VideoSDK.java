package live.videosdk.rtc.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.github.crow_misia.mediasoup.MediasoupClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import live.videosdk.rtc.android.lib.AppRTCAudioManager;
import live.videosdk.rtc.android.lib.BitrateMode;
import live.videosdk.rtc.android.lib.Errors;
import live.videosdk.rtc.android.lib.MeetingMode;
import live.videosdk.rtc.android.lib.PeerConnectionUtils;
import live.videosdk.rtc.android.lib.RoomClient;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.RoomOptions;
import live.videosdk.rtc.android.lib.Utils;
import live.videosdk.rtc.android.lib.audio.AudioDevice;
import live.videosdk.rtc.android.lib.audio.AudioRoutingManager;
import live.videosdk.rtc.android.lib.e2ee.BaseKeyProvider;
import live.videosdk.rtc.android.lib.lv.RoomStore;
import live.videosdk.rtc.android.lib.model.Me;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.EventCategory;
import live.videosdk.rtc.android.lib.tracing.InspectorOutput;
import live.videosdk.rtc.android.lib.tracing.LogLevel;
import live.videosdk.rtc.android.lib.tracing.LogcatOutput;
import live.videosdk.rtc.android.lib.tracing.OutputTarget;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.lib.tracing.SpanScope;
import live.videosdk.rtc.android.lib.tracing.TelemetryOutput;
import live.videosdk.rtc.android.listeners.VideoFrameProcessor;
import live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo;
import live.videosdk.rtc.android.mediaDevice.DeviceInfo;
import live.videosdk.rtc.android.mediaDevice.FacingMode;
import live.videosdk.rtc.android.mediaDevice.VideoDeviceInfo;
import live.videosdk.rtc.android.permission.Permission;
import live.videosdk.rtc.android.permission.PermissionHandler;
import live.videosdk.rtc.android.permission.Permissions;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CapturerObserver;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Video SDK basic features class.
 */
public class VideoSDK {

    private static final String TAG = "VideoSDK";

    private static String token;

    /**
     * Must be a key in Config.getVideoProfiles(); the create methods return null for configs that
     * are not there.
     */
    private static final String DEFAULT_CAMERA_ENCODER_CONFIG = "h720p_w1280p";
    private static final String DEFAULT_AUDIO_ENCODER_CONFIG = "speech_standard";
    private static final String DEFAULT_CAMERA_FACING_MODE = "front";

    private static Context appContext;
    private static final PeerConnectionUtils peerConnectionUtils = PeerConnectionUtils.getInstance();

    private static Activity meetingActivity;

    private static final JSONObject errorCodes = Errors.getErrorCodes();

    /**
     * Starts true so the first resume does not re-enable a camera the SDK never turned off.
     */
    private static boolean isWebCamOn = true;

    private static BaseKeyProvider keyProvider;

    public static String getToken() {
        return token;
    }

    // Audio Manager to select appropriate audio device based on device availability.
    public static AppRTCAudioManager audioManager = new AppRTCAudioManager();

    public static volatile AudioRoutingManager audioRoutingManager;

    public interface CustomTrackListener {
        void onTrackReady(CustomStreamTrack customStreamTrack);
    }


    /**
     * Initialize the videoSDK.
     * This methods must be called before calling any meeting level API.
     *
     * @param appContext app context reference.
     */
    public static void initialize(Context appContext) {

        // The context must actually be an Application, or this cast and the one used for lifecycle
        // callbacks throw ClassCastException. MediasoupClient gets a no-op logger, so its logs are
        // dropped.
        MediasoupClient.initialize(
                (Application) appContext,
                (priority, tag, t, message, args) -> {
                    // Empty listener - no logging
                }
        );

        // The span is opened before telemetry is registered and appContext is stored, and closed
        // right after. Calling initialize again registers another set of lifecycle callbacks and
        // replaces the routing manager.
        SpanScope sc = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT).startSpan(
                "SDK Initialized", null, null, ComponentCategory.MEETING);

        // Automatically enable default telemetry output (shipper)
        enableTelemetry();

        VideoSDK.appContext = appContext;

        SdkTracer.endSpan(sc);


        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            // Resuming turns the camera back on and stopping turns it off. If
            // setActivityForLifeCycle was never called, or its activity was destroyed, every
            // activity in the app drives this, not just the meeting screen.
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (enableActivityLifecycle) {
                    if (meetingActivity != null) {
                        if (activity.equals(meetingActivity)) {
                            VideoSDK.webCamOn();
                        }
                    } else {
                        VideoSDK.webCamOn();
                    }
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

                if (enableActivityLifecycle) {
                    if (meetingActivity != null) {
                        if (activity.equals(meetingActivity)) {
                            VideoSDK.webCamOff();
                        }
                    } else {
                        VideoSDK.webCamOff();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Clearing the reference means the destroyed activity is not held. From then on
                // every activity triggers the lifecycle camera toggling, until
                // setActivityForLifeCycle is called again.
                if (activity.equals(meetingActivity)) {
                    meetingActivity = null;
                }
            }
        });

        // Each initialize builds a new routing manager. It is volatile so threads reading it in
        // getAudioDevices and the setters see the latest instance.
        audioRoutingManager = new AudioRoutingManager(appContext);

        // The routing failure is turned into error 3010 and sent to every room listener. If Errors
        // has no entry for that code, nothing is reported.
        audioRoutingManager.setOnAudioRouteFailedListener(failedDevice -> {
            JSONObject errorJson = Errors.getErrors(3010);
            if (errorJson != null) {
                for (RoomEventListener listener : Singleton.getListeners()) {
                    listener.onError(errorJson);
                }
            }
        });

        // A denied Bluetooth permission is turned into error 3011 for every room listener. It is
        // skipped when the code has no entry.
        audioRoutingManager.setOnBluetoothPermissionDeniedListener(() -> {
            JSONObject errorJson = Errors.getErrors(3011);
            if (errorJson != null) {
                for (RoomEventListener listener : Singleton.getListeners()) {
                    listener.onError(errorJson);
                }
            }
        });

        // This keeps the selected device's label and id both as the enum name.
        // setSelectedAudioDevice depends on that, because it maps the id back with valueOf.
        audioRoutingManager.start((activeDevice, selectedDevice, availableDevices) -> {
            selectedAudioDevice = new AudioDeviceInfo(selectedDevice.name(), selectedDevice.name());
            if (audioDeviceChangeEvent != null) {
                SdkTracer.traceEvent("Emitting Device Change Event", (Map) null,
                        (SpanScope) null, ComponentCategory.MEDIA,
                        EventCategory.TELEMETRY);
                audioDeviceChangeEvent.onAudioDeviceChanged(
                        selectedAudioDevice,
                        VideoSDK.getAudioDevices());
            }
            // Forward to legacy listener for backward compat
            if (audioManagerEvents != null) {
                // If the selected device has no legacy counterpart, valueOf throws and the whole
                // legacy event is dropped. The new-style listener above has already been notified
                // by then.
                try {
                    AppRTCAudioManager.AudioDevice legacySelected =
                            AppRTCAudioManager.AudioDevice.valueOf(selectedDevice.name());
                    java.util.Set<AppRTCAudioManager.AudioDevice> legacyAvailable = new java.util.HashSet<>();
                    for (live.videosdk.rtc.android.lib.audio.AudioDevice ad : availableDevices) {
                        // Available devices with no legacy counterpart are left out one by one, so
                        // the legacy set can be smaller than availableDevices.
                        try {
                            legacyAvailable.add(AppRTCAudioManager.AudioDevice.valueOf(ad.name()));
                        } catch (IllegalArgumentException ignored) {}
                    }
                    SdkTracer.traceEvent(
                            "Emitting Device Change Event", (Map) null,
                            (SpanScope) null, ComponentCategory.MEDIA,
                            EventCategory.TELEMETRY);
                    audioManagerEvents.onAudioDeviceChanged(legacySelected, legacyAvailable);
                } catch (IllegalArgumentException ignored) {}
            }
        });

    }

    /**
     * Set encryption key provider which is used to encrypt and decrypt the media data.
     *
     * @param keyProvider Key provider object which contains symmetric key.
     *                    {@link BaseKeyProvider#setSharedKey} or {@link BaseKeyProvider#setKey} methods are used to set the key.
     */
    public static void setKeyProvider(BaseKeyProvider keyProvider) {
        // A null provider is ignored and the current one is kept. A provider with neither key set
        // is rejected before it replaces anything.
        if (keyProvider != null) {
            // Validate before setting
            if (keyProvider.sharedKey == null && keyProvider.key == null) {
                throw new IllegalArgumentException("KeyProvider must have sharedKey or key to be set. " +
                        "Please call setSharedKey() or setKey() before passing the provider.");
            }
            VideoSDK.keyProvider = keyProvider;
        }
    }

    /**
     * Returns the encryption key provider object which is set by {@link #setKeyProvider}.
     */
    public static BaseKeyProvider getKeyProvider() {
        return keyProvider;
    }

    /**
     * If mobile wants to turn on and off camera we need to set foreground activity.
     *
     * @param activity activity where videoSDK instance is to be created
     */
    public static void setActivityForLifeCycle(Activity activity) {
        meetingActivity = activity;
    }

    private static boolean enableActivityLifecycle = true;

    public static void setEnableActivityLifecycle(boolean enableActivityLifecycle) {
        VideoSDK.enableActivityLifecycle = enableActivityLifecycle;
    }

    /**
     * To configure the token of videoSDK.
     *
     * @param token token generated using videoSDK API.
     */
    public static void config(String token) {
        VideoSDK.token = token;
        java.util.Map<String, Object> attrs = new java.util.HashMap<>();
        // Only whether a token is present is logged; its value is never written to the trace.
        attrs.put("token", token != null ? "***" : "null");
        SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT).info(
                "Configuring VideoSDK with token", ComponentCategory.MEETING, attrs);
    }

    // Debug mode passed to the room client
    private static boolean debugMode = true;

    /**
     * Set debug mode of the meeting client.
     */
    public static void setDebugMode(boolean debugMode) {
        VideoSDK.debugMode = debugMode;
    }

    /**
     * Set the minimum log level for SDK logs.
     * Use this to filter logs based on severity.
     * <p>
     * <b>Usage:</b>
     * <pre>
     * VideoSDK.setLogLevel(LogLevel.DEBUG);
     * </pre>
     *
     * @param level the minimum log level
     */
    public static void setLogLevel(LogLevel level) {
        SdkTracer.setLogLevel(level);
        SdkTracer.info("VideoSDK Log Level set to: " + level.name(), ComponentCategory.MEETING);
    }

    /**
     * Get the current minimum log level.
     *
     * @return current log level
     */
    public static LogLevel getLogLevel() {
        return SdkTracer.getLogLevel();
    }

    // Enable/disable backend telemetry (OpenTelemetry shipping)
    private static TelemetryOutput telemetryOutput = null;

    // Enable/disable inspector output (for SDK debugger)
    private static InspectorOutput inspectorOutput = null;

    // Enable/disable logcat output (Maintainer only)
    private static LogcatOutput logcatOutput = null;

    /**
     * Enable logcat output for SDK logs.
     * <b>For SDK maintainers only.</b>
     */
    private static void enableLogcatForMaintainer() {
        if (logcatOutput == null) {
            logcatOutput = new LogcatOutput();
            SdkTracer.registerOutput(logcatOutput);
            SdkTracer.internal("VideoSDK Logcat Output Enabled", ComponentCategory.INTERNAL);
        }
    }

    /**
     * Enable telemetry from SDK to VideoSDK collector.
     * <p>
     * Telemetry is <b>enabled by default</b>. Call this only if you want to explicitly enable it.
     * <p>
     * <b>Usage:</b>
     * <pre>
     * // Telemetry is already enabled by default, but you can explicitly enable it:
     * VideoSDK.enableTelemetry();
     * </pre>
     */
    public static void enableTelemetry() {
        // This runs from initialize and from every initMeeting, so a disableTelemetry call made
        // before initMeeting is undone; telemetry stays off only if it is disabled after
        // initMeeting.
        if (telemetryOutput == null) {
            telemetryOutput = new TelemetryOutput();
            SdkTracer.registerOutput(telemetryOutput);
        }
    }

    /**
     * Disable telemetry from SDK to VideoSDK collector.
     * <p>
     * Note: Telemetry is enabled by default. Use this method to disable it.
     */
    public static void disableTelemetry() {
        if (telemetryOutput != null) {
            SdkTracer.unregisterOutput(telemetryOutput);
            telemetryOutput = null;
        }
    }

    /**
     * Check if telemetry is currently enabled.
     *
     * @return true if telemetry is enabled, false otherwise
     */
    public static boolean isTelemetryEnabled() {
        return telemetryOutput != null;
    }

    /**
     * Enable inspector output for SDK debugger.
     * <p>
     * Inspector is <b>disabled by default</b>. Call this to enable SDK debugger communication.
     * <p>
     * <b>Usage:</b>
     * <pre>
     * // Enable inspector for SDK debugging
     * VideoSDK.enableInspector();
     * </pre>
     */
    public static void enableInspector() {
        if (inspectorOutput == null) {
            inspectorOutput = new InspectorOutput();
            SdkTracer.registerOutput(inspectorOutput);
        }
    }

    /**
     * Disable inspector output for SDK debugger.
     * <p>
     * Note: Inspector is disabled by default. Use this method to disable after enabling.
     */
    public static void disableInspector() {
        if (inspectorOutput != null) {
            SdkTracer.unregisterOutput(inspectorOutput);
            inspectorOutput = null;
        }
    }

    /**
     * Get the inspector output instance for additional configuration.
     * <p>
     * Returns <code>null</code> if inspector is not enabled.
     *
     * @return InspectorOutput instance or null if not enabled
     */
    public static InspectorOutput getInspectorOutput() {
        return inspectorOutput;
    }

    /**
     * Disable logcat output for SDK logs.
     */
    public static void disableLogcatForMaintainer() {
        if (logcatOutput != null) {
            SdkTracer.unregisterOutput(logcatOutput);
            logcatOutput = null;
        }
    }

    /**
     * Check if maintainer logcat output is enabled.
     *
     * @return true if logcat is enabled
     */
    public static boolean isMaintainerLogcatEnabled() {
        return logcatOutput != null;
    }

    /**
     * Initialize new meeting.
     *
     * @param context               application context instance.
     * @param meetingId             meeting Id of the meeting.
     * @param name                  name of the participant.
     * @param micEnabled            whether to enable microphone or not.
     * @param webcamEnabled         whether to enable webcam or not.
     * @param participantId         If participant Id is not given by user then SDK will generate a random participant id.
     * @param mode                  mode of the meeting.
     * @param multiStream           whether to use multiStream or singleStream.
     * @param customTracks          map containing {@link CustomStreamTrack}.
     * @param metaData              data associated with participant in this session, can be accessed by other participants using the {@link Participant} object.
     * @param signalingBaseUrl      provide the custom signaling base url.
     * @param preferredProtocolEnum preferred protocol from enum {@link PreferredProtocol}
     * @param codecSwitchEnabled    whether codec switching is enabled.
     * @param enableBatching        enable layers batching.
     * @return {@link Meeting} object
     * @throws NullPointerException will be thrown when meetingId or token is missing.
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, String participantId, String mode, boolean multiStream,
                                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                                      String signalingBaseUrl, PreferredProtocol preferredProtocolEnum,
                                      boolean codecSwitchEnabled, boolean enableBatching) {
        // A null protocol maps to UDP_OVER_TCP. The overloads without codecSwitchEnabled or
        // enableBatching pass true for them.
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled,
                participantId, preferredProtocolEnum != null ? preferredProtocolEnum.name() : "UDP_OVER_TCP",
                mode, multiStream, customTracks, metaData, signalingBaseUrl, codecSwitchEnabled, enableBatching);
    }

    /**
     *
     * Use PreferredProtocol enum for protocol selection.
     */
    public static Meeting initMeeting (Context context, String meetingId, String name, boolean micEnabled,
                                       boolean webcamEnabled, String participantId, String mode, boolean multiStream,
                                       Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                                       String signalingBaseUrl, PreferredProtocol preferredProtocolEnum) {
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled,
                participantId, preferredProtocolEnum != null ? preferredProtocolEnum.name() : "UDP_OVER_TCP",
                mode, multiStream, customTracks, metaData, signalingBaseUrl, true, true);
    }

    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, String participantId, String mode, boolean multiStream,
                                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                                      String signalingBaseUrl, PreferredProtocol preferredProtocolEnum,
                                      boolean codecSwitchEnabled) {
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled,
                participantId, preferredProtocolEnum != null ? preferredProtocolEnum.name() : "UDP_OVER_TCP",
                mode, multiStream, customTracks, metaData, signalingBaseUrl, codecSwitchEnabled, true);
    }

    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, String participantId, String mode, boolean multiStream,
                                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData) {
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled,
                participantId, "UDP_OVER_TCP",
                mode, multiStream, customTracks, metaData, null, true, true);
    }

    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, String participantId, String mode, boolean multiStream,
                                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                                      boolean codecSwitchEnabled) {
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled,
                participantId, "UDP_OVER_TCP",
                mode, multiStream, customTracks, metaData, null, codecSwitchEnabled, true);
    }

    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, String participantId, String mode, boolean multiStream,
                                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                                      String signalingBaseUrl) {
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled,
                participantId, "UDP_OVER_TCP",
                mode, multiStream, customTracks, metaData, signalingBaseUrl, true, true);
    }

    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, String participantId, String mode, boolean multiStream,
                                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                                      String signalingBaseUrl, boolean codecSwitchEnabled) {
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled,
                participantId, "UDP_OVER_TCP",
                mode, multiStream, customTracks, metaData, signalingBaseUrl, codecSwitchEnabled, true);
    }

    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, String participantId, String mode, boolean multiStream,
                                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                                      PreferredProtocol preferredProtocolEnum, boolean codecSwitchEnabled) {
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled,
                participantId, preferredProtocolEnum != null ? preferredProtocolEnum.name() : "UDP_OVER_TCP",
                mode, multiStream, customTracks, metaData, null, codecSwitchEnabled, true);
    }

    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, String participantId, String mode, boolean multiStream,
                                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                                      PreferredProtocol preferredProtocolEnum) {
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled,
                participantId, preferredProtocolEnum != null ? preferredProtocolEnum.name() : "UDP_OVER_TCP",
                mode, multiStream, customTracks, metaData, null, true, true);
    }

    /**
     * Common implementation of all public initMeeting overloads.
     */
    private static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, String participantId, String preferredProtocol,
                                      String mode, boolean multiStream,
                                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                                      String signalingBaseUrl, boolean codecSwitchEnabled, boolean enableBatching) {
        Map<String, Object> initAttrs = new java.util.HashMap<>();
        initAttrs.put("meetingId", meetingId != null ? meetingId : "null");
        initAttrs.put("micEnabled", String.valueOf(micEnabled));
        initAttrs.put("webcamEnabled", String.valueOf(webcamEnabled));
        initAttrs.put("mode", mode != null ? mode : "null");
        initAttrs.put("multiStream", String.valueOf(multiStream));

        SpanScope sc = SdkTracer.to(OutputTarget.TO_CLIENT_LOGCAT, OutputTarget.TO_LOGCAT)
            .startSpan("Initializing the meeting", initAttrs, null,
                ComponentCategory.MEETING, EventCategory.TELEMETRY);

        // The span is ended as failed before each throw, so the failed start is still recorded.
        // The meetingId check runs before telemetry is switched on, and the token check runs
        // after.
        if (meetingId == null) {
            SdkTracer.endSpan(sc, false, "meetingId not provided");
            throw new NullPointerException("meetingId not provided");
        }

        // Automatically enable default telemetry output (shipper)
        enableTelemetry();

        // config(token) must have been called first. The token is a static shared by every meeting
        // created afterwards.
        if (token == null) {
            SdkTracer.endSpan(sc, false, "Token not provided");
            throw new NullPointerException("Token not provided, please provide token in VideoSDK.config() method.");
        }

        // A null or empty participant id is replaced by 8 random characters.
        if (participantId != null) {
            if (participantId.isEmpty()) {
                participantId = Utils.getRandomString(8);
            }
        } else {
            participantId = Utils.getRandomString(8);
        }

        // Only a null name is replaced, with 6 random characters. An empty string is kept as
        // given.
        if (name == null) {
            name = Utils.getRandomString(6);
        }

        RoomOptions mOptions = new RoomOptions();

        mOptions.setProduce(true);
        mOptions.setConsume(true);
        mOptions.setMicEnabled(micEnabled);
        mOptions.setWebcamEnabled(webcamEnabled);
        mOptions.setMultiStream(multiStream);
        mOptions.setEnableBatching(enableBatching);
        mOptions.setCodecSwitchEnabled(codecSwitchEnabled);

        // The protocol is matched case-insensitively, so "tcp_only" becomes "TCP_ONLY". Any other
        // value, including a typo, falls back to UDP_OVER_TCP without an error.
        if (preferredProtocol.toUpperCase(Locale.ROOT).equals("UDP_ONLY") || preferredProtocol.toUpperCase(Locale.ROOT).equals("UDP_OVER_TCP")|| preferredProtocol.toUpperCase(Locale.ROOT).equals("TCP_ONLY")) {
            mOptions.setPreferredProtocol(preferredProtocol.toUpperCase());
        }else {
            mOptions.setPreferredProtocol("UDP_OVER_TCP");
        }

        // Each initMeeting replaces the shared RoomStore. This happens before the mode check, so a
        // rejected mode still leaves a fresh, empty store in place.
        Singleton.roomStore = new RoomStore();

        if (mode == null) {
            mode = MeetingMode.SEND_AND_RECV.toString();
        }

        // Modes are compared case-sensitively with the MeetingMode strings. Anything else throws
        // an Error, not an Exception, so catch (Exception) around initMeeting will not catch it.
        if (mode.equals(MeetingMode.SEND_AND_RECV.toString()) || mode.equals(MeetingMode.SIGNALLING_ONLY.toString()) ||
                mode.equals(MeetingMode.RECV_ONLY.toString()) || mode.equals(MeetingMode.CONFERENCE.toString()) ||
                mode.equals(MeetingMode.VIEWER.toString())) {
            Singleton.roomClient = new RoomClient(context, Singleton.roomStore, meetingId,
                    participantId, name, false, false,
                    mOptions, token, mode, customTracks, metaData, signalingBaseUrl, debugMode);
        } else {
            throw new Error("mode can only be either SEND_AND_RECV, SIGNALLING_ONLY, RECV_ONLY, CONFERENCE, or VIEWER");
        }


        // The local Participant takes its id and display name from the store, not from the
        // participantId and name arguments here.
        Me me = Singleton.roomStore.getMe().getValue();

        Participant localParticipant = new Participant(me.getId(), me.getDisplayName(), true, mode, metaData);

        SdkTracer.endSpan(sc, true, "Meeting initialized successfully");
        return new Meeting(meetingId, localParticipant);
    }

    /**
     * Get a map which contains error code and message.
     */
    public static JSONObject getErrorCodes() {
        return errorCodes;
    }


    private static boolean isNullOrEmpty(String str) {
        return "".equals(str) || str == null;
    }

    /**
     * Blank or null input gives "front". Other input is trimmed and lowercased, so " Back " gives
     * "back". Any value other than front or back logs an error and falls back to "front".
     */
    private static String resolveCameraFacingMode(String facingMode) {
        if (facingMode == null || facingMode.trim().isEmpty()) {
            return DEFAULT_CAMERA_FACING_MODE;
        }

        String normalizedFacingMode = facingMode.trim().toLowerCase(Locale.ROOT);
        if ("front".equals(normalizedFacingMode) || "back".equals(normalizedFacingMode)) {
            return normalizedFacingMode;
        }

        SdkTracer.error(
                "Unknown camera facing mode \"" + facingMode + "\"; using \""
                        + DEFAULT_CAMERA_FACING_MODE + "\"",
                ComponentCategory.MEDIA, true);
        return DEFAULT_CAMERA_FACING_MODE;
    }

    /**
     * A device chosen with setSelectedVideoDevice wins over the one passed to the create call. The
     * track's reported device id and facing mode follow it, even when the two differ.
     */
    private static VideoDeviceInfo resolveCreatedVideoDevice(VideoDeviceInfo requestedDevice) {
        VideoDeviceInfo selectedDevice = getSelectedVideoDevice();
        return selectedDevice != null ? selectedDevice : requestedDevice;
    }

    /**
     * This runs only when the flag says the SDK itself turned the camera off. The flag starts
     * true, so a resume before any stop does nothing, and a camera the user turned off stays off.
     */
    private static void webCamOn() {
        if (Singleton.isUserInMeeting && !isWebCamOn) {
            Singleton.roomClient.enableCam(null, null);
            isWebCamOn = true;
        }
    }

    /**
     * The check is against the room client's real webcam state rather than the flag. This means
     * only a camera that was on gets flagged for re-enabling on the next resume.
     */
    private static void webCamOff() {
        if (Singleton.isUserInMeeting && Singleton.roomClient.isWebcamEnabled()) {
            Singleton.roomClient.disableCam(null, null);
            isWebCamOn = false;
        }
    }

    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode,
                                                           CustomStreamTrack.VideoMode optimizationMode,
                                                           boolean multiStream, Context context,
                                                           VideoDeviceInfo videoDeviceInfo,
                                                           Integer maxLayer, BitrateMode bitrateMode) {
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode,
                multiStream, context, videoDeviceInfo, maxLayer, bitrateMode, null);
    }

    /**
     * Create a custom video track with maxLayer, bitrateMode, and codec.
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode,
                                                           CustomStreamTrack.VideoMode optimizationMode,
                                                           boolean multiStream, Context context,
                                                           VideoDeviceInfo videoDeviceInfo,
                                                           Integer maxLayer, BitrateMode bitrateMode,
                                                           VideoCodec codec) {
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode,
                multiStream, context, videoDeviceInfo, maxLayer, bitrateMode, codec);
    }

    /**
     * Create a custom video track using {@link CapturerObserver}.
     * Use this method when you have to capture frame from other module and pass then to
     * custom video track using {@link CapturerObserver} instance and publish it in a meeting.
     *
     * @param encoderConfig      encoder config
     * @param facingMode         facing mode of the camera
     * @param optimizationMode   optimization mode, see {@link CustomStreamTrack.VideoMode}.
     * @param multiStream        whether to use multi stream
     * @param context            application context
     * @param capturerObserver   capturer observer instance
     * @param videoDeviceInfo    selected video device instance
     * @return {@link CustomStreamTrack}
     */
    public static CustomStreamTrack createCameraVideoTrack(
            String encoderConfig, String facingMode, CustomStreamTrack.VideoMode optimizationMode,
            boolean multiStream, Context context, CapturerObserver capturerObserver, VideoDeviceInfo videoDeviceInfo) {
        // Unlike the other overloads, this one builds the track with the default codec, max layer
        // and bitrate mode. It feeds the given CapturerObserver into the video source.
        if (encoderConfig == null || encoderConfig.trim().isEmpty()) {
            encoderConfig = DEFAULT_CAMERA_ENCODER_CONFIG;
        } else {
            encoderConfig = encoderConfig.trim();
        }
        facingMode = resolveCameraFacingMode(facingMode);
        java.util.Map<String, Object> spanAttrs = new java.util.HashMap<>();
        spanAttrs.put("config", encoderConfig);
        spanAttrs.put("facingMode", facingMode);
        spanAttrs.put("multiStream", String.valueOf(multiStream));

        SpanScope sc = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT).startSpan(
                "Creating Custom Video Track", spanAttrs, null,
                ComponentCategory.MEDIA);

        // A missing camera permission raises error 3004 on every room listener and returns null.
        // If reading the error message fails, only a warning is logged and listeners are not told.
        if (!checkPermission(context, Manifest.permission.CAMERA)) {
            JSONObject jsonErrorObject = Errors.getErrors(3004);
            if (jsonErrorObject != null) {
                try {
                    String msg = jsonErrorObject.getString("message");
                    java.util.Map<String, Object> attrs = new java.util.HashMap<>();
                    attrs.put("error", "Error in createCameraVideoTrack() :: Permission not allowed");
                    SdkTracer.backendError(msg, ComponentCategory.MEDIA, attrs);
                    for (RoomEventListener listener : Singleton.getListeners()) {
                        listener.onError(jsonErrorObject);
                    }
                } catch (JSONException e) {
                    SdkTracer.warn("createCameraVideoTrack() | jsonException", ComponentCategory.MEDIA);
                }
            }
            SdkTracer.endSpan(sc, false, "Error: Camera permission denied");
            return null;
        }


        // An unknown config ends the span and returns null without raising onError. Only the
        // permission failure notifies listeners.
        if (!Config.getVideoProfiles().has(encoderConfig)) {
            SdkTracer.endSpan(sc, false, "Error: Unknown camera encoder config " + encoderConfig);
            return null;
        }
        // Capture is stopped only after the permission and profile checks pass. An exception below
        // returns null with the previous capture already stopped.
        peerConnectionUtils.stopCapture();

        try {

            JSONObject jsonObject = Config.getVideoProfiles().getJSONObject(encoderConfig);

            VideoDeviceInfo resolvedVideoDevice = resolveCreatedVideoDevice(videoDeviceInfo);
            String deviceId = resolvedVideoDevice != null ? resolvedVideoDevice.getDeviceId() : null;
            mVideoSource = peerConnectionUtils.createVideoSource(context,
                    jsonObject.getInt("height"), jsonObject.getInt("width"),
                    jsonObject.getInt("frameRate"), facingMode, capturerObserver,
                    deviceId);

            VideoTrack videoTrack = peerConnectionUtils.createVideoTrack(context, "video",
                    jsonObject.getInt("height"), jsonObject.getInt("width"),
                    jsonObject.getInt("frameRate"), facingMode, mVideoSource,
                    deviceId);
            // FacingMode constant names are lowercase, so name() gives the same "front" or "back"
            // strings that resolveCameraFacingMode returns.
            String resolvedFacingMode = resolvedVideoDevice != null
                    ? resolvedVideoDevice.getFacingMode().name()
                    : facingMode;

            CustomStreamTrack customStreamTrack = new CustomStreamTrack(videoTrack, encoderConfig, peerConnectionUtils,
                    optimizationMode, multiStream, mVideoSource, resolvedFacingMode, DEFAULT_VIDEO_CODEC,
                    DEFAULT_MAX_LAYER, DEFAULT_BITRATE_MODE, deviceId);
            SdkTracer.endSpan(sc, true, "Custom Video Track created successfully");

            return customStreamTrack;

        } catch (Exception e) {

            // Any failure while building the source or track, including a profile missing height,
            // width or frameRate, ends here and the method returns null.
            SdkTracer.endSpan(sc, false, "Error: Not able to create videoTrack");
            e.printStackTrace();

        }

        return null;
    }

    private static boolean checkPermission(Context context, String permission) {
        // Outside of an IPC call this checks the app's own permission.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private static VideoSource mVideoSource;

    /**
     * Set custom video track during create meeting.<br>
     * Note: If custom camera track is not set, then SDK will use default camera track.
     *
     * @param context            context instance of android.
     * @param encoderConfig      encoder config.
     * @param facingMode         facing mode of the camera.
     * @param optimizationMode   optimization mode, see {@link CustomStreamTrack.VideoMode}.
     * @param multiStream        if needs to enable multistream then set it to true else false for single stream.
     * @param videoDeviceInfo    selected video device instance.
     * @return {@link CustomStreamTrack} instance.
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode,
                                                           CustomStreamTrack.VideoMode optimizationMode,
                                                           boolean multiStream, Context context,
                                                           VideoDeviceInfo videoDeviceInfo) {
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode,
                multiStream, context, videoDeviceInfo, null, null, null);
    }

    /**
     * Create a custom video track with a custom max simulcast layer count.
     * <p>
     * The max layer will be clamped between 1 and 3.
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode,
                                                           CustomStreamTrack.VideoMode optimizationMode,
                                                           boolean multiStream, Context context,
                                                           VideoDeviceInfo videoDeviceInfo, Integer maxLayer) {
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode,
                multiStream, context, videoDeviceInfo, maxLayer, null, null);
    }

    /**
     * Create a custom video track with a custom bitrate mode applied to all streams.
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode,
                                                           CustomStreamTrack.VideoMode optimizationMode,
                                                           boolean multiStream, Context context,
                                                           VideoDeviceInfo videoDeviceInfo, BitrateMode bitrateMode) {
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode,
                multiStream, context, videoDeviceInfo, null, bitrateMode, null);
    }

    /**
     * Internal helper for creating a custom camera video track with optional maxLayer, bitrateMode, and codec.
     */
    private static CustomStreamTrack createCameraVideoTrackInternal(String encoderConfig, String facingMode,
                                                                   CustomStreamTrack.VideoMode optimizationMode,
                                                                   boolean multiStream, Context context,
                                                                   VideoDeviceInfo videoDeviceInfo,
                                                                   Integer maxLayer, BitrateMode bitrateMode,
                                                                   VideoCodec codec) {
        // Blank or null configs fall back to the 720p default; other values are trimmed before the
        // profile lookup.
        if (encoderConfig == null || encoderConfig.trim().isEmpty()) {
            encoderConfig = DEFAULT_CAMERA_ENCODER_CONFIG;
        } else {
            encoderConfig = encoderConfig.trim();
        }
        facingMode = resolveCameraFacingMode(facingMode);
        int actualMaxLayer = DEFAULT_MAX_LAYER;
        if (maxLayer != null) {
            // Clamps the layer count into 1..3. For example, 0 becomes 1, 5 becomes 3 and 2 stays
            // 2. A null value uses DEFAULT_MAX_LAYER, which is 3.
            actualMaxLayer = Math.max(1, Math.min(3, maxLayer));
        }
        BitrateMode actualBitrateMode = bitrateMode != null ? bitrateMode : DEFAULT_BITRATE_MODE;
        VideoCodec actualCodec = codec != null ? codec : DEFAULT_VIDEO_CODEC;

        java.util.Map<String, Object> spanAttrs = new java.util.HashMap<>();
        spanAttrs.put("config", encoderConfig);
        spanAttrs.put("facingMode", facingMode);
        spanAttrs.put("multiStream", String.valueOf(multiStream));
        spanAttrs.put("maxLayer", String.valueOf(actualMaxLayer));
        spanAttrs.put("bitrateMode", actualBitrateMode.name());

        SpanScope sc = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT).startSpan(
                "Creating Custom Video Track", spanAttrs, null,
                ComponentCategory.MEDIA);

        // A missing camera permission raises error 3004 on every room listener and returns null.
        // If reading the error message fails, only a warning is logged and listeners are not told.
        if (!checkPermission(context, Manifest.permission.CAMERA)) {
            JSONObject jsonErrorObject = Errors.getErrors(3004);
            if (jsonErrorObject != null) {
                try {
                    String msg = jsonErrorObject.getString("message");
                    java.util.Map<String, Object> attrs = new java.util.HashMap<>();
                    attrs.put("error", "Error in createCameraVideoTrack() :: Permission not allowed");
                    SdkTracer.backendError(msg, ComponentCategory.MEDIA, attrs);
                    for (RoomEventListener listener : Singleton.getListeners()) {
                        listener.onError(jsonErrorObject);
                    }
                } catch (JSONException e) {
                    SdkTracer.warn("createCameraVideoTrack() | jsonException", ComponentCategory.MEDIA);
                }
            }
            SdkTracer.endSpan(sc, false, "Error: Camera permission denied");
            return null;
        }


        // An unknown config ends the span and returns null without raising onError. Only the
        // permission failure notifies listeners.
        if (!Config.getVideoProfiles().has(encoderConfig)) {
            SdkTracer.endSpan(sc, false, "Error: Unknown camera encoder config " + encoderConfig);
            return null;
        }
        // Capture is stopped only after the permission and profile checks pass, so a rejected call
        // leaves the current capture running. After this point, a failure in the try block leaves
        // no capture running.
        peerConnectionUtils.stopCapture();

        try {

            JSONObject jsonObject = Config.getVideoProfiles().getJSONObject(encoderConfig);

            VideoDeviceInfo resolvedVideoDevice = resolveCreatedVideoDevice(videoDeviceInfo);
            String deviceId = resolvedVideoDevice != null ? resolvedVideoDevice.getDeviceId() : null;
            // mVideoSource is a single shared field, so each successful call replaces the source
            // that earlier tracks were built with.
            mVideoSource = peerConnectionUtils.createVideoSource(context,
                    jsonObject.getInt("height"), jsonObject.getInt("width"),
                    jsonObject.getInt("frameRate"), facingMode, null,
                    deviceId);

            VideoTrack videoTrack = peerConnectionUtils.createVideoTrack(context, "video",
                    jsonObject.getInt("height"), jsonObject.getInt("width"),
                    jsonObject.getInt("frameRate"), facingMode, mVideoSource,
                    deviceId);
            String resolvedFacingMode = resolvedVideoDevice != null
                    ? resolvedVideoDevice.getFacingMode().name()
                    : facingMode;

            CustomStreamTrack customStreamTrack = new CustomStreamTrack(videoTrack, encoderConfig, peerConnectionUtils,
                    optimizationMode, multiStream, mVideoSource, resolvedFacingMode, actualCodec, actualMaxLayer,
                    actualBitrateMode, deviceId);
            SdkTracer.endSpan(sc, true, "Custom Video Track created successfully");

            return customStreamTrack;

        } catch (Exception e) {

            SdkTracer.endSpan(sc, false, "Error: Not able to create videoTrack");
            e.printStackTrace();

        }

        return null;
    }

    /**
     * Create custom audio track during create meeting.<br>
     * Note: If custom audio track is not set, then SDK will use default audio track.
     * {@link VideoSDK#initMeeting}
     *
     * @param micConfig microphone config.
     * @param context   context instance of android.
     * @return {@link CustomStreamTrack} instance.
     */
    public static CustomStreamTrack createAudioTrack(String micConfig, Context context) {
        // Blank or null configs fall back to the default speech profile; other values are trimmed
        // before the profile lookup.
        if (micConfig == null || micConfig.trim().isEmpty()) {
            micConfig = DEFAULT_AUDIO_ENCODER_CONFIG;
        } else {
            micConfig = micConfig.trim();
        }

        java.util.Map<String, Object> spanAttrs = new java.util.HashMap<>();
        spanAttrs.put("config", micConfig);

        SpanScope sc = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT).startSpan(
                "Creating Custom Audio Track", spanAttrs, null,
                ComponentCategory.MEDIA);

        // A missing microphone permission raises error 3003 on every room listener and returns
        // null.
        if (!checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
            JSONObject jsonErrorObject = Errors.getErrors(3003);
            if (jsonErrorObject != null) {
                try {
                    String msg = jsonErrorObject.getString("message");
                    java.util.Map<String, Object> attrs = new java.util.HashMap<>();
                    attrs.put("error", "Error in createAudioTrack() :: Permission not allowed");
                    SdkTracer.backendError(msg, ComponentCategory.MEDIA, attrs);
                    for (RoomEventListener listener : Singleton.getListeners()) {
                        listener.onError(jsonErrorObject);
                    }
                } catch (JSONException e) {
                    SdkTracer.warn("createAudioTrack() | jsonException", ComponentCategory.MEDIA);
                }
            }
            SdkTracer.endSpan(sc, false, "Error: Microphone permission denied");
            return null;
        }

        // The config must be a key in the audio profiles, or the call returns null with no
        // listener notified. Past this check, the current audio source is stopped.
        if (!Config.getAudioProfiles().has(micConfig)) {
            SdkTracer.endSpan(sc, false, "Error: Unknown audio encoder config " + micConfig);
            return null;
        }
        peerConnectionUtils.stopAudioSource();


        // The track is always created under the id "mic"; micConfig is only stored on the
        // CustomStreamTrack.
        AudioTrack audioTrack = peerConnectionUtils.createAudioTrack(context, "mic");
        CustomStreamTrack customStreamTrack = new CustomStreamTrack(audioTrack, micConfig, peerConnectionUtils);
        SdkTracer.endSpan(sc);

        return customStreamTrack;
    }

    /**
     * Creates custom screenshare track with given configuration
     *
     * @param ssConfig     screenShare config
     * @param data         intent data for screenShare
     * @param context      application context
     * @param trackHandler custom track handler
     */
    public static void createScreenShareVideoTrack(String ssConfig, Intent data, Context context,
                                                   CustomTrackListener trackHandler) {
        // A null intent reports a null track synchronously, without starting the service or
        // stopping any running screen capture.
        if (data == null) {
            trackHandler.onTrackReady(null);
        } else {
            peerConnectionUtils.stopScreenShareCapture();
            Intent intent = new Intent(context, ScreenShareService.class);
            context.startService(intent);

            // The screen share track is created 2 seconds after the service is started.
            new Handler().postDelayed(() -> {
                try {

                    JSONObject jsonObject;
                    if (ssConfig != null) {
                        // An unknown ssConfig makes getJSONObject throw JSONException. That is
                        // printed, the service is stopped and trackHandler gets a null track.
                        jsonObject = Config.getScreenShareProfiles().getJSONObject(ssConfig);
                    } else {
                        jsonObject = Config.getScreenShareProfiles().getJSONObject("h720p_15fps");
                    }
                    VideoTrack videoTrack = peerConnectionUtils.createScreenShareVideoTrack(context,
                            "share", data, jsonObject);
                    // The track records ssConfig as given, so it holds null when the default
                    // "h720p_15fps" profile was used.
                    CustomStreamTrack customTrack = new CustomStreamTrack(videoTrack, ssConfig, peerConnectionUtils);
                    trackHandler.onTrackReady(customTrack);

                } catch (JSONException e) {
                    e.printStackTrace();
                    context.stopService(intent);
                    trackHandler.onTrackReady(null);
                }
            }, 2000);
        }
    }

    /**
     * Get the list of available mic and web cam of devices.
     *
     * @return video and audio devices list set
     */
    public static Set<DeviceInfo> getDevices() {
        Set<DeviceInfo> deviceInfoSet = new HashSet<>();

        // get video devices
        Set<VideoDeviceInfo> videoDeviceInfoSet = getVideoDevices();

        // Video entries keep their facing mode, and audio entries get a null facing mode.
        for (VideoDeviceInfo videoDeviceInfo : videoDeviceInfoSet) {
            DeviceInfo deviceInfo = new DeviceInfo(videoDeviceInfo.getLabel(), videoDeviceInfo.getKind(),
                    videoDeviceInfo.getDeviceId(), videoDeviceInfo.getFacingMode());
            deviceInfoSet.add(deviceInfo);
        }

        // get audio devices
        Set<AudioDeviceInfo> audioDeviceInfoSet = getAudioDevices();

        for (AudioDeviceInfo audioDeviceInfo : audioDeviceInfoSet) {
            DeviceInfo deviceInfo = new DeviceInfo(audioDeviceInfo.getLabel(), audioDeviceInfo.getKind(),
                    audioDeviceInfo.getDeviceId(), null);
            deviceInfoSet.add(deviceInfo);
        }

        return deviceInfoSet;
    }

    static Set<VideoDeviceInfo> videoDevices = new HashSet<>();

    /**
     * Get the list of available web cam devices.
     *
     * @return web cam list set
     */
    @SuppressLint("NewApi")
    public static Set<VideoDeviceInfo> getVideoDevices() {
        // A new set is built on every call, so sets returned earlier are not changed by later
        // scans. appContext must already be set by initialize.
        videoDevices = new HashSet<>();

        // Camera2 is used when the device supports it; otherwise the legacy Camera1 enumerator
        // lists the cameras.
        boolean useCamera2 = Camera2Enumerator.isSupported(appContext);
        java.util.Map<String, Object> spanAttrs = new java.util.HashMap<>();
        spanAttrs.put("camera2Supported", String.valueOf(useCamera2));

        SpanScope sc = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT).startSpan(
                "Getting Video Devices", spanAttrs, null,
                ComponentCategory.MEDIA);

        CameraEnumerator enumerator;

        if (useCamera2) {
            enumerator = new Camera2Enumerator(appContext);
        } else {
            enumerator = new Camera1Enumerator();
        }

        for (String deviceName : enumerator.getDeviceNames()) {
            FacingMode mode = FacingMode.front;
            String label = "Camera " + deviceName;
            if (enumerator.isFrontFacing(deviceName)) {
                mode = FacingMode.front;
                label = "Camera " + deviceName + " (Front Camera)";
            } else if (enumerator.isBackFacing(deviceName)) {
                mode = FacingMode.back;
                label = "Camera " + deviceName + " (Back Camera)";
            }
            VideoDeviceInfo videoDeviceInfo = new VideoDeviceInfo(label, deviceName, mode);
            videoDevices.add(videoDeviceInfo);
        }

        java.util.List<String> devicesScan = new java.util.ArrayList<>();
        for (VideoDeviceInfo d : videoDevices) {
            devicesScan.add(d.getLabel() + " [" + d.getFacingMode() + "]");
        }
        SdkTracer.endSpan(sc, true, "Video devices retrieved: " + devicesScan);

        return videoDevices;
    }

    /**
     * Get the list of available microphone devices.
     *
     * @return microphone list set
     */

    public static Set<AudioDeviceInfo> getAudioDevices() {

        SpanScope sc = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT).startSpan(
                "Getting Audio Devices", null, null,
                ComponentCategory.MEDIA);

        Set<AudioDeviceInfo> audioDeviceInfoSet = new HashSet<>();

        // Before initialize there is no routing manager, so this returns an empty set.
        if (audioRoutingManager != null) {
            for (live.videosdk.rtc.android.lib.audio.AudioDevice device : audioRoutingManager.getAvailableDevices()) {
                audioDeviceInfoSet.add(new AudioDeviceInfo(device.name(), device.name()));
            }
        }

        java.util.List<String> devicesScan = new java.util.ArrayList<>();
        for (AudioDeviceInfo d : audioDeviceInfoSet) {
            devicesScan.add(d.getLabel());
        }
        SdkTracer.endSpan(sc, true, "Audio devices retrieved: " + devicesScan);

        return audioDeviceInfoSet;
    }

    /**
     * Set the audio device change listener.
     * Note: The listener is invoked immediately and whenever the selected audio device changes.
     */
    public static void setAudioDeviceChangeListener(AudioDeviceChangeEvent audioDeviceChangeEvent) {
        // The listener is called at once with the current selection, which is null until the
        // routing manager reports its first device.
        VideoSDK.audioDeviceChangeEvent = audioDeviceChangeEvent;
        if (audioDeviceChangeEvent != null) {
            audioDeviceChangeEvent.onAudioDeviceChanged(selectedAudioDevice, VideoSDK.getAudioDevices());
        }
    }

    public interface AudioDeviceChangeEvent {
        void onAudioDeviceChanged(AudioDeviceInfo updatedAudioDevice, Set<AudioDeviceInfo> audioDevices);
    }

    public static AudioDeviceChangeEvent audioDeviceChangeEvent;

    public static AppRTCAudioManager.AudioManagerEvents audioManagerEvents;

    private static AudioDeviceInfo selectedAudioDevice;

    /**
     * Returns selected audio device.
     *
     * @return audio device instance
     */
    public static AudioDeviceInfo getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    /**
     * Returns the currently active audio device based on the actually applied audio output route.
     *
     * @return currently active audio device info
     */
    public static AudioDeviceInfo getActiveAudioDevice() {
        // Without a routing manager this returns null. The label and id are both the enum name.
        if (audioRoutingManager != null) {
            live.videosdk.rtc.android.lib.audio.AudioDevice active = audioRoutingManager.getActiveDevice();
            return new AudioDeviceInfo(active.name(), active.name());
        }
        return null;
    }

    public static void setSelectedAudioDevice(AudioDeviceInfo selectedAudioDevice) {
        VideoSDK.selectedAudioDevice = selectedAudioDevice;
        if (audioRoutingManager != null) {
            // valueOf throws IllegalArgumentException unless the device id is exactly an
            // AudioDevice constant name, like the ids built in getAudioDevices. The field is
            // assigned before this call, so it keeps the new value even when the lookup throws.
            audioRoutingManager.selectDevice(
                    live.videosdk.rtc.android.lib.audio.AudioDevice.valueOf(
                            selectedAudioDevice.getDeviceId()));
        }
    }

    /**
     * Enable or disable proximity sensor for call-style behaviour.
     *
     * @param enable true to enable proximity sensor, false to disable
     */
    public static void setProximityEnabled(boolean enable) {
        if (audioRoutingManager != null) {
            audioRoutingManager.setProximityEnabled(enable);
        }
    }

    /**
     * Set the audio manager mode used for audio routing.
     * The {@code mode} parameter accepts standard Android {@code AudioManager} mode constants
     * (e.g. {@code AudioManager.MODE_IN_COMMUNICATION}).
     *
     * @param mode one of the {@code AudioManager.MODE_*} constants
     */
    public static void setMediaMode(int mode) {
        if (audioRoutingManager != null) {
            audioRoutingManager.setMediaMode(mode);
        }
    }

    /**
     * Once set, this overrides the requested device in every camera track created afterwards.
     */
    private static VideoDeviceInfo selectedVideoDevice;

    /**
     * Returns selected video device.
     *
     * @return video device instance
     */
    public static VideoDeviceInfo getSelectedVideoDevice() {
        return selectedVideoDevice;
    }

    public static void setSelectedVideoDevice(VideoDeviceInfo selectedVideoDevice) {
        VideoSDK.selectedVideoDevice = selectedVideoDevice;
    }


    /**
     * check for permissions using this method.
     *
     * @param context           context instance
     * @param permission        {@link Permission#video}, {@link Permission#audio} etc.
     * @param rationale         rationale message.
     * @param options           permission options.
     * @param permissionHandler {@link PermissionHandler} callbacks.
     */
    public static void checkPermissions(Context context, List<Permission> permission, String rationale,
                                        Permissions.Options options, PermissionHandler permissionHandler) {
        List<String> list = new ArrayList<>();

        // Audio asks for MODIFY_AUDIO_SETTINGS together with RECORD_AUDIO.
        if (permission.contains(Permission.audio)) {
            list.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            list.add(Manifest.permission.RECORD_AUDIO);
        }

        if (permission.contains(Permission.video)) {
            list.add(Manifest.permission.CAMERA);
        }

        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so it is
        // requested only there. On older versions the bluetooth option adds nothing.
        if (permission.contains(Permission.bluetooth) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        Permissions.check(context, list.toArray(new String[0]), rationale, options, permissionHandler);
    }

    /**
     * check for permissions using this method.
     *
     * @param context           context instance
     * @param permission        {@link Permission#video}, {@link Permission#audio} etc.
     * @param permissionHandler {@link PermissionHandler} callbacks.
     */
    public static void checkPermissions(Context context, List<Permission> permission, PermissionHandler permissionHandler) {
        List<String> list = new ArrayList<>();

        if (permission.contains(Permission.audio)) {
            list.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            list.add(Manifest.permission.RECORD_AUDIO);
        }

        if (permission.contains(Permission.video)) {
            list.add(Manifest.permission.CAMERA);
        }

        if (permission.contains(Permission.bluetooth) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        Permissions.check(context, list.toArray(new String[0]), null, null, permissionHandler);
    }


    /**
     * check for permissions using this method.
     *
     * @param context           context instance
     * @param permission        {@link Permission#video}, {@link Permission#audio} etc.
     * @param rationale         rationale message.
     * @param permissionHandler {@link PermissionHandler} callbacks.
     */
    public static void checkPermissions(Context context, List<Permission> permission, String rationale,
                                        PermissionHandler permissionHandler) {
        List<String> list = new ArrayList<>();

        if (permission.contains(Permission.audio)) {
            list.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            list.add(Manifest.permission.RECORD_AUDIO);
        }

        if (permission.contains(Permission.video)) {
            list.add(Manifest.permission.CAMERA);
        }

        if (permission.contains(Permission.bluetooth) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        Permissions.check(context, list.toArray(new String[0]), rationale, null, permissionHandler);
    }

    /**
     * check for permissions using this method.
     *
     * @param context           context instance
     * @param permission        {@link Permission#video}, {@link Permission#audio} etc.
     * @param options           permission options.
     * @param permissionHandler {@link PermissionHandler} callbacks.
     */
    public static void checkPermissions(Context context, List<Permission> permission,
                                        Permissions.Options options, PermissionHandler permissionHandler) {
        List<String> list = new ArrayList<>();

        if (permission.contains(Permission.audio)) {
            list.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            list.add(Manifest.permission.RECORD_AUDIO);
        }

        if (permission.contains(Permission.video)) {
            list.add(Manifest.permission.CAMERA);
        }

        if (permission.contains(Permission.bluetooth) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        Permissions.check(context, list.toArray(new String[0]), null, options, permissionHandler);
    }

    /**
     * Use this method to apply video processor.
     */
    public static void applyVideoProcessor(VideoFrameProcessor videoFrameProcessor) {
        PeerConnectionUtils.addVideoProcessor(videoFrameProcessor);
    }

    /**
     * use this method to remove the existing video processor.
     */
    public static void removeVideoProcessor() {
        PeerConnectionUtils.removeVideoProcessor();
    }

    private static final BitrateMode DEFAULT_BITRATE_MODE = BitrateMode.BALANCED;
    /**
     * Also the upper bound of the maxLayer clamp in createCameraVideoTrackInternal.
     */
    private static final int DEFAULT_MAX_LAYER = 3;
    private static final VideoCodec DEFAULT_VIDEO_CODEC = VideoCodec.VP8;

    @Deprecated
    public static Integer maxLayer = DEFAULT_MAX_LAYER;
    @Deprecated
    public static BitrateMode bitrateMode = DEFAULT_BITRATE_MODE;

    /**
     * The constant names are the exact protocol strings accepted by the private initMeeting.
     */
    public enum PreferredProtocol {
        /** Use UDP for media transmission. */
        UDP_ONLY,
        /** Use UDP with TCP fallback. */
        UDP_OVER_TCP,
        /** Use TCP for media transmission. */
        TCP_ONLY
    }
}
