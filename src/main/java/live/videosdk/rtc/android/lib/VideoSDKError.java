/*
 * Defines a fixed catalogue of error kinds, each pairing a numeric code with a user-facing
 * message. Codes are grouped by range: 3xxx for client-side conditions such as device access,
 * tracks, codecs and connection state; 4xxx for rejected tokens, account and usage limits, and
 * requests that failed; 5xxx for features that stopped after they had started. A static map built
 * once during class initialization lets fromCode turn a received number back into a constant.
 * toJson turns a constant into a three-key JSON object for reporting. Because the code number is
 * the lookup key, each code must stay unique across all constants.
 */
package live.videosdk.rtc.android.lib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public enum VideoSDKError {
    /**
     * Codes 3001 to 3016 run without gaps and cover conditions raised around the local device and
     * meeting state. Each message string is returned unchanged by getMessage and toJson, so any
     * edit to the wording reaches whatever displays it.
     */
    ERROR_ACTION_PERFORMED_BEFORE_MEETING_JOINED(3001, "The meeting is not connected yet. All actions on meeting should be performed after meeting is joined successfully."),
    ERROR_CAMERA_ACCESS(3002,"Something went wrong. Unable to access camera."),
    ERROR_MIC_ACCESS_DENIED(3003, "It seems like microphone access was denied or dismissed. To proceed, kindly grant access through your device's settings."),
    ERROR_CAMERA_ACCESS_DENIED(3004, "It seems like camera access was denied or dismissed. To proceed, kindly grant access through your device's settings."),
    ERROR_CUSTOM_SCREEN_SHARE_TRACK_ENDED(3005, "The provided custom track is in an ended state. Please try again with new custom track."),
    ERROR_CUSTOM_SCREEN_SHARE_TRACK_DISPOSED(3006, "The provided custom track was disposed. Please try again with new custom track."),
    ERROR_CHANGE_WEBCAM(3007, "Something went wrong, and the camera could not be changed. Please try again."),
    ERROR_VIDEO_PRODUCE_CODEC_NOT_SUPPORTED(3008, "The provided video codec is not supported by the device. Falling back to VP8."),
    ERROR_MULTISTREAM_NOT_SUPPORTED(3009, "Multistream is not supported for provided video codec."),
    ERROR_BLUETOOTH_AUDIO_ROUTE_FAILED(3010, "Bluetooth audio route failed. SCO connection could not be established after multiple attempts."),
    ERROR_BLUETOOTH_PERMISSION_DENIED(3011, "Bluetooth permission not granted. To proceed, kindly grant access through your device's settings."),
    ERROR_GET_SERVER_CONFIG_FAILED(3012, "Unable to fetch server configuration. Please verify your token and network connection."),
    OPERATION_TIMEOUT(3013, "Operation timeout."),
    ERROR_MEETING_RECONNECTING(3014, "The meeting is reconnecting. Please try again once it reconnects."),
    ERROR_OPERATION_ABORTED(3015, "The operation was aborted before it completed."),
    ERROR_ALREADY_IN_REQUESTED_STATE(3016, "The requested state is already active."),


    /**
     * Codes from 4001 upward cover token and account rejections, usage limits and requests that
     * failed. The numbering is not contiguous: for example, 4033, 4034 and 4060 to 4064 are not
     * assigned to any constant here, so fromCode returns null for those numbers.
     */
    INVALID_API_KEY(4001, "'apikey' provided in the token is empty or invalid, please verify it on the dashboard."),
    INVALID_TOKEN(4002, "'token' is empty or invalid or might have expired."),
    INVALID_MEETING_ID(4003,"'meetingId' is empty or invalid, please verify it or generate new meetingId using the API."),
    INVALID_PARTICIPANT_ID(4004, "'participantId' is empty or invalid, it shouldn't contain any whitespaces."),
    DUPLICATE_PARTICIPANT(4005, "Leaving meeting, since this 'participantId' joined from another device."),
    ACCOUNT_DEACTIVATED(4006, "It seems your account is deactivated by VideoSDK for some reason, you can reach out to us at support@vendor.example."),
    ACCOUNT_DISCONTINUED(4007, "Server will respond you with specific message."),
    INVALID_PERMISSIONS(4008, "'permissions' provided in the token are invalid, please don't use 'allow_join' or 'allow_mod' with 'ask_join'."),
    MAX_PARTICIPANT_REACHED(4009, "You have reached max participant limit in a meeting. To increase contact at support@vendor.example"),
    MAX_SPEAKER_REACHED(4010, "You have reached max speaker limit in a meeting. To increase contact at support@vendor.example"),
    START_RECORDING_FAILED(4011, "Recording start request failed due to an unknown error."),
    STOP_RECORDING_FAILED(4012, "Recording stop request failed due to an unknown error."),
    START_LIVESTREAM_FAILED(4013, "Livestream start request failed due to an unknown error."),
    STOP_LIVESTREAM_FAILED(4014, "Livestream stop request failed due to an unknown error."),
    INVALID_LIVESTREAM_CONFIG(4015, "Livestream 'outputs' configuration provided was invalid."),
    START_HLS_FAILED(4016, "HLS start request failed due to an unknown error."),
    STOP_HLS_FAILED(4017, "HLS stop request failed due to an unknown error."),
    PREV_RECORDING_PROCESSING(4018, "Previous recording session is being processed, please try again after few seconds."),
    PREV_RTMP_RECORDING_PROCESSING(4019, "Previous RTMP recording session is being processed, please try again after few seconds!"),
    PREV_HLS_STREAMING_PROCESSING(4020, "Previous HLS streaming session is being processed, please try again after few seconds!"),
    ADD_ON_SERVICES_DISABLED(4021, "Add-On services are disabled for your account! Please contact us at support@vendor.example.!"),
    UNAUTHORIZED_MEETING_ID(4022, "'token' is not valid for the provided meetingId."),
    /**
     * The constant name is emitted verbatim by getName and under "name" in toJson. Renaming this
     * constant, including its spelling, therefore changes the output that callers receive, not
     * just the Java identifier.
     */
    UNAUTHORIZED_PARTCIPANT_ID(4023, "'token' is not valid for the provided participantId."),
    UNAUTHORIZED_ROLE(4024, "Role provided in 'token' is not valid for joining the meeting."),
    UNAUTHORIZED_REQUEST(4025, "Your request does not match the security configuration."),
    MAX_SPEAKER_LIMIT_REACHED_ON_ORGANIZATION(4026, "You have reached max speaker limit on organization. To increase contact at support@vendor.example"),
    MAX_VIEWER_LIMIT_REACHED_ON_ORGANIZATION(4027, "You have reached max viewer limit on organization. To increase contact at support@vendor.example"),
    MAX_RECORDING_LIMIT_REACHED_ON_ORGANIZATION(4028, "You have reached max limit of recording on organization. To increase contact at support@vendor.example"),
    MAX_HLS_LIMIT_REACHED_ON_ORGANIZATION(4029, "You have reached max limit of hls on organization. To increase contact at support@vendor.example"),
    MAX_LIVESTREAM_LIMIT_REACHED_ON_ORGANIZATION(4030, "You have reached max limit of livestream on organization. To increase contact at support@vendor.example."),

    START_TRANSCRIPTION_FAILED(4031, "Transcription start request failed due to an unknown error."),
    STOP_TRANSCRIPTION_FAILED(4032, "Transcription stop request failed due to an unknown error."),
    START_PARTICIPANT_RECORDING_FAILED(4035, "Participant recording start request failed due to an unknown error."),
    STOP_PARTICIPANT_RECORDING_FAILED(4036, "Participant recording stop request failed due to an unknown error."),
    START_TRACK_RECORDING_FAILED(4037, "Track recording start request failed due to an unknown error."),
    STOP_TRACK_RECORDING_FAILED(4038, "Track recording stop request failed due to an unknown error."),
    START_COMPOSITE_RECORDING_FAILED(4039, "Composite recording start request failed due to an unknown error."),
    /**
     * As with every constant, this identifier's exact spelling is what getName and toJson report.
     * Any caller matching on the name string depends on it staying as written.
     */
    STOP_COMPPOSITE_RECORDING_FAILED(4040, "Composite recording stop request failed due to an unknown error."),
    MAX_RECV_ONLY_LIMIT_REACHED_ON_ORGANIZATION(4041,
            "You have reached the maximum limit for participants joining with RECV_ONLY mode in your organization. To increase the limit, please contact support at support@vendor.example."),
    START_TRANSLATION_FAILED(4042, "Translation start request failed due to an unknown error."),
    STOP_TRANSLATION_FAILED(4043, "Translation stop request failed due to an unknown error."),
    CHANGE_TRANSLATION_LANGUAGE_FAILED(4044, "Change translation language request failed due to an unknown error."),
    FAILED_TO_SET_VALUE(4045, "Failed to set realtime store value."),

    FAILED_TO_GET_VALUE(4046, "Failed to get realtime store value."),
    ADAPTIVE_SUBSCRIPTION_NOT_ENABLED_BY_SDK(4047, "Adaptive subscription is not enabled by the SDK. Please contact at support@vendor.example"),
    ADAPTIVE_SUBSCRIPTION_ENABLE_FAILED(4048, "Adaptive subscription is already enabled."),
    ADAPTIVE_SUBSCRIPTION_DISABLE_FAILED(4049, "Adaptive subscription is already disabled."),
    CREATE_CONSUMER_FAILED(4050, "Failed to create consumer."),
    CODEC_NOT_SUPPORTED(4051, "Your platform doesn't support the remote participant's video codec."),
    MEETING_ID_DISABLED(4052, "'meetingId' is disabled, please generate a new meetingId using the API."),
    APIKEY_DEACTIVATED(4053, "'apikey' provided in the token is deactivated, please verify it on the dashboard."),

    START_WHITEBOARD_FAILED(4054, "Failed to start the whiteboard. Please try again."),
    STOP_WHITEBOARD_FAILED(4055, "Failed to stop the whiteboard. Please try again."),
    WHITEBOARD_OPERATION_IN_PROGRESS(4056, "A whiteboard operation is already in progress. Please wait for it to complete."),
    PAUSE_ALL_STREAMS_FAILED(4057, "Failed to pause all streams. Please try again."),
    RESUME_ALL_STREAMS_FAILED(4058, "Failed to resume all streams. Please try again."),
    RESPOND_ENTRY_FAILED(4059, "Failed to respond to the entry request. Please try again."),
    CHANGE_MODE_FAILED(4065, "Failed to change the meeting mode. Please try again."),
    REMOVE_PARTICIPANT_FAILED(4066, "Failed to remove the participant. Please try again."),
    ENABLE_PARTICIPANT_MIC_FAILED(4067, "Failed to enable the participant's microphone. Please try again."),
    DISABLE_PARTICIPANT_MIC_FAILED(4068, "Failed to disable the participant's microphone. Please try again."),
    ENABLE_PARTICIPANT_WEBCAM_FAILED(4069, "Failed to enable the participant's webcam. Please try again."),
    DISABLE_PARTICIPANT_WEBCAM_FAILED(4070, "Failed to disable the participant's webcam. Please try again."),
    PIN_FAILED(4071, "Failed to pin the participant. Please try again."),
    UNPIN_FAILED(4072, "Failed to unpin the participant. Please try again."),
    SET_QUALITY_FAILED(4073, "Failed to set the stream quality. Please try again."),
    PAUSE_STREAM_FAILED(4074, "Failed to pause the stream. Please try again."),
    RESUME_STREAM_FAILED(4075, "Failed to resume the stream. Please try again."),
    SWITCH_MEETING_FAILED(4076, "Failed to switch the meeting. Please try again."),
    SWITCH_PARTICIPANT_ROOM_FAILED(4077, "Failed to switch the participant's room. Please try again."),
    REQUEST_MEDIA_RELAY_FAILED(4078, "Failed to request media relay. Please try again."),
    STOP_MEDIA_RELAY_FAILED(4079, "Failed to stop media relay. Please try again."),
    CONSUME_MIC_STREAMS_FAILED(4080, "Failed to consume the participant's microphone streams. Please try again."),
    CONSUME_WEBCAM_STREAMS_FAILED(4081, "Failed to consume the participant's webcam streams. Please try again."),
    STOP_CONSUMING_MIC_STREAMS_FAILED(4082, "Failed to stop consuming the participant's microphone streams. Please try again."),
    STOP_CONSUMING_WEBCAM_STREAMS_FAILED(4083, "Failed to stop consuming the participant's webcam streams. Please try again."),
    RESPOND_MEDIA_RELAY_REQUEST_FAILED(4084, "Failed to respond to the media relay request. Please try again."),
    FAILED_TO_OBSERVE_VALUE(4085, "Failed to start observing the realtime store value."),
    FAILED_TO_STOP_OBSERVING_VALUE(4086, "Failed to stop observing the realtime store value."),
    PUBSUB_PUBLISH_FAILED(4087, "Failed to publish the message to the pubsub topic. Please try again."),
    PUBSUB_SUBSCRIBE_FAILED(4088, "Failed to subscribe to the pubsub topic. Please try again."),
    PUBSUB_UNSUBSCRIBE_FAILED(4089, "Failed to unsubscribe from the pubsub topic. Please try again."),


    /**
     * Codes 5001 to 5007 report recording, livestream, HLS or transcription sessions that ended
     * after starting. The cause is either an unknown error or the duration limit stated in the
     * message.
     */
    RECORDING_FAILED(5001, "Recording stopped due to an unknown error."),
    LIVESTREAM_FAILED(5002, "Livestream stopped due to an unknown error."),
    HLS_FAILED(5003, "HLS stopped due to an unknown error."),
    RECORDING_DURATION_LIMIT_REACHED(5004, "Recording has been automatically stopped by the system, due to max duration limit of 2 hours reached for a single Recording."),
    LIVESTREAM_DURATION_LIMIT_REACHED(5005, "Livestream has been automatically stopped by the system, due to max duration limit of 2 hours reached for a single RTMP."),
    HLS_DURATION_LIMIT_REACHED(5006, "Hls has been automatically stopped by the system, due to max duration limit of 2 hours reached for a single HLS."),
    /**
     * The semicolon ends the constant list and is required before the fields and methods that
     * follow. values() returns constants in this declaration order, which is also the order in
     * which the static block registers them.
     */
    TRANSCRIPTION_FAILED(5007, "Transcription stopped due to an unknown error.");


    /**
     * Lookup table from code to constant. It is written only during class initialization by the
     * static block and only read afterwards, through fromCode. It is never exposed to callers, so
     * it stays exactly one entry per distinct code.
     */
    private static final Map<Integer, VideoSDKError> BY_CODE = new HashMap<>();
    /**
     * Numeric code, used as the key in BY_CODE and written under "code" by toJson. It is set once
     * per constant by the constructor and never changes.
     */
    private final int code;
    /**
     * Human-readable text, returned by getMessage and written under "message" by toJson. It is
     * fixed per constant.
     */
    private final String message;

    static {
        // Registration happens here rather than in the constructor. Java forbids an enum
        // constructor from touching a non-constant static field like BY_CODE, and at that point
        // the map would not yet exist, since enum constants are created before later static fields
        // are initialized. HashMap.put overwrites on a repeated key, so if two constants ever
        // shared a code, the later-declared one would silently win in fromCode.
        for (VideoSDKError error : values()) {
            BY_CODE.put(error.code, error);
        }
    }

    /**
     * Enum constructors are implicitly private. This runs once per constant, in declaration order,
     * with the two arguments listed beside each constant.
     */
    VideoSDKError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Inverse of fromCode. For every constant x, fromCode(x.getCode()) returns x as long as codes
     * remain unique.
     */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the declared identifier, for example "INVALID_TOKEN" for the constant with code
     * 4002. This is independent of the message text.
     */
    public String getName() {
        return this.name();
    }

    /**
     * The int is boxed to an Integer for the HashMap lookup. Any number not registered yields null
     * rather than an exception, so callers must check the result. For example, fromCode(4002)
     * returns INVALID_TOKEN, while fromCode(4033) and fromCode(0) both return null.
     */
    public static VideoSDKError fromCode(int code) {
        return BY_CODE.get(code);
    }

    /**
     * Builds a new JSONObject on each call, so callers may modify the result without affecting
     * other callers. For INVALID_TOKEN, the object holds code 4002, name "INVALID_TOKEN" and that
     * constant's message. Each value is written through JsonUtils.jsonPut rather than
     * JSONObject.put directly.
     */
    public JSONObject toJson() {
        JSONObject error = new JSONObject();
        JsonUtils.jsonPut(error, "code", this.code);
        // Uses the same value that getName returns, so the JSON name and getName always agree.
        JsonUtils.jsonPut(error, "name", this.name());
        JsonUtils.jsonPut(error, "message", this.message);
        return error;
    }
}
