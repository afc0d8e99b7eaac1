/*
 * Lists the reasons a participant can leave a meeting, each with a fixed numeric code and a
 * readable message. fromCode maps a code back to its reason by a linear search over all constants.
 * An unmatched code, for example 9999, yields UNKNOWN (1007), never null, so callers always get a
 * usable message.
 */
package live.videosdk.rtc.android.lib;

public enum LeaveReason {
    WEBSOCKET_DISCONNECTED(1001, "Socket disconnected"),
    REMOVE_PEER(1002, "Participant was removed from the meeting"),
    REMOVE_PEER_VIEWER_MODE_CHANGED(1003, "Participant Removed because viewer mode was changed"),
    REMOVE_PEER_MEDIA_RELAY_STOP(1004, "Participant Removed because media relay was stopped"),
    SWITCH_ROOM(1005, "Participant switched to a different room"),
    ROOM_CLOSE(1006, "The meeting has been closed"),
    UNKNOWN(1007, "Participant disconnected due to an unknown reason"),
    REMOVE_ALL(1008, "Remove All from the meeting"),
    MEETING_END_API(1009, "Meeting Ended."),
    REMOVE_PEER_API(1010, "Participant removed from the meeting"),
    DUPLICATE_PARTICIPANT(1011, "Leaving meeting, since this participantId joined from another device"),
    MANUAL_LEAVE_CALLED(1101, "Participant manually called the leave() method to exit the meeting"),
    WEBSOCKET_CONNECTION_ATTEMPTS_EXHAUSTED(1102, "Meeting left after multiple failed websocket connection attempts."),
    JOIN_ROOM_FAILED(1103, "Meeting left due to an error while joining the room."),
    SWITCH_ROOM_FAILED(1104, "Meeting left due to an error while switching rooms.");

    private final int code;
    private final String message;

    LeaveReason(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static LeaveReason fromCode(int code) {
        for (LeaveReason reason : values()) {
            if (reason.code == code) {
                return reason;
            }
        }
        // Any code that does not appear above falls back here.
        return UNKNOWN;
    }
}
