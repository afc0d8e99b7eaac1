/*
 * Builds a room state from a parsed JSON value, reading the room id, host identity and seat list.
 * Anything that is not a JSONObject yields a state with a null roomId and the default host fields.
 */
package com.calvizo.ludo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* Parsed voice-room state. */
public class VoiceRoomState {
    public String roomId;
    public String hostUid = "22000000";
    public String hostName = "host_user";
    public List<MicSeat> seats = new ArrayList<>();

    public static VoiceRoomState fromJson(Object raw) {
        VoiceRoomState s = new VoiceRoomState();
        if (!(raw instanceof JSONObject)) return s;
        JSONObject o = (JSONObject) raw;
        s.roomId = o.optString("roomId", null);
        // A nested host object takes priority; otherwise the flat hostUid and hostName keys are
        // read, and missing keys keep the defaults.
        JSONObject host = o.optJSONObject("host");
        if (host != null) {
            s.hostUid = host.optString("uid", s.hostUid);
            s.hostName = host.optString("name", s.hostName);
        } else {
            s.hostUid = o.optString("hostUid", s.hostUid);
            s.hostName = o.optString("hostName", s.hostName);
        }
        JSONArray arr = o.optJSONArray("seats");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                Object item = arr.opt(i);
                if (item instanceof JSONObject) {
                    MicSeat seat = MicSeat.fromJson((JSONObject) item);
                    // A seat whose parsed index is 0 and whose object has no index key takes its
                    // array position i; skipped non-object entries still advance i.
                    if (seat.index == 0 && !((JSONObject) item).has("index")) seat.index = i;
                    s.seats.add(seat);
                }
            }
        }
        return s;
    }
}
