package live.videosdk.rtc.android;

import java.util.HashMap;
import java.util.Map;

import live.videosdk.rtc.android.lib.Errors;
import live.videosdk.rtc.android.lib.JsonUtils;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.lib.RoomClient;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.VideoSDKError;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.EventCategory;
import live.videosdk.rtc.android.lib.tracing.OutputTarget;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.lib.tracing.SpanScope;

import org.json.JSONObject;

/**
 * Guards user actions against the current meeting state.
 *
 * When an action is not allowed, a structured error is traced through
 * {@link SdkTracer} and dispatched to the registered {@link RoomEventListener}s
 * via {@code onError}. The meeting state is only read, never written.
 */
public final class MeetingStateGuard {

    private MeetingStateGuard() {
    }

    /**
     * Returns {@code true} if {@code methodName} is allowed in the current
     * meeting state. If it is not, an instrumented error is emitted and
     * {@code false} is returned.
     */
    public static boolean allows(String methodName) {
        return blockedReason(methodName) == null;
    }

    /** Evaluates against an explicit state instead of the current one. */
    static boolean allows(String methodName, MeetingState state) {
        return blockedReason(methodName, state) == null;
    }

    /**
     * Returns {@code true} when the user has joined and the meeting is not
     * reconnecting. Emits no error.
     */
    static boolean allowsSilently() {
        return allowsSilently(currentState(), Singleton.isUserInMeeting);
    }

    /**
     * A null state counts as not reconnecting, so with no room client the result depends only on
     * isUserInMeeting.
     */
    static boolean allowsSilently(MeetingState state, boolean isUserInMeeting) {
        return isUserInMeeting && state != MeetingState.RECONNECTING;
    }

    /**
     * Evaluates {@code methodName} against the current meeting state; returns the
     * emitted error message when blocked, or {@code null} when allowed.
     */
    public static String blockedReason(String methodName) {
        return blockedReason(methodName, currentState(), Singleton.isUserInMeeting);
    }

    /**
     * Evaluates against an explicit state, treating the user as joined only when
     * {@code state == CONNECTED}.
     */
    static String blockedReason(String methodName, MeetingState state) {
        // Here RECONNECTING makes isUserInMeeting false, so this overload reports the "must join"
        // error and never the reconnecting one.
        return blockedReason(methodName, state, state == MeetingState.CONNECTED);
    }

    /**
     * Blocks actions before the meeting is joined and while it is reconnecting.
     */
    static String blockedReason(String methodName, MeetingState state, boolean isUserInMeeting) {
        // The join check runs first, so a user who is not in the meeting gets the join error even
        // while reconnecting.
        if (!isUserInMeeting) {
            return emit(VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_MEETING_JOINED,
                    "You must join the meeting before calling the " + methodName + "() method.");
        }
        if (state == MeetingState.RECONNECTING && isUserInMeeting) {
            return emit(VideoSDKError.ERROR_MEETING_RECONNECTING,
                    VideoSDKError.ERROR_MEETING_RECONNECTING.getMessage());
        }
        return null;
    }

    public static boolean allowsLeave() {
        return allowsLeave(currentState());
    }

    /** Leaving is allowed only while connected or reconnecting. */
    static boolean allowsLeave(MeetingState state) {
        // A null state, when no room client exists, is neither CONNECTED nor DISCONNECTED, so it
        // gets the "must join" error.
        if (state != MeetingState.CONNECTED && state != MeetingState.RECONNECTING) {
            if (state == MeetingState.DISCONNECTED) {
                emit(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE, "You have already left the meeting");
                return false;
            }
            emit(VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_MEETING_JOINED,
                    "You must join the meeting before calling the leave() method.");
            return false;
        }
        return true;
    }

    /**
     * Null until a room client is set.
     */
    private static MeetingState currentState() {
        RoomClient roomClient = Singleton.roomClient;
        return roomClient != null ? roomClient.getMeetingState() : null;
    }

    /**
     * The error is always traced. Listeners are told only when Errors has a payload for the code,
     * and the given message replaces that payload's "message". The message is returned so callers
     * can pass it on.
     */
    private static String emit(VideoSDKError error, String message) {
        trace(error, message);
        JSONObject payload = Errors.getErrors(error.getCode());
        if (payload != null) {
            JsonUtils.jsonPut(payload, "message", message);
            for (RoomEventListener listener : Singleton.getListeners()) {
                listener.onError(payload);
            }
        }
        return message;
    }

    private static void trace(VideoSDKError error, String message) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("error", message);
        attributes.put("code", error.getCode());
        attributes.put("name", error.getName());
        // Reconnecting is reported as telemetry and is not sent to the backend.
        boolean reconnecting = error == VideoSDKError.ERROR_MEETING_RECONNECTING;
        EventCategory category = reconnecting ? EventCategory.TELEMETRY : EventCategory.ERROR;
        SpanScope span = (reconnecting
                ? SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT, OutputTarget.TO_INSPECTOR,
                OutputTarget.TO_TELEMETRY)
                : SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT, OutputTarget.TO_INSPECTOR,
                OutputTarget.TO_TELEMETRY, OutputTarget.TO_BACKEND))
                .startSpan(message, attributes, null, ComponentCategory.MEETING, category);
        SdkTracer.endSpan(span, false, message, category, Boolean.valueOf(!reconnecting), attributes);
    }
}
