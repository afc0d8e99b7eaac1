/*
 * Holds one mic seat, with its index, status and occupant, and converts it to and from JSON.
 * fromJson never returns null; missing or unrecognised fields fall back to index 0 and EMPTY.
 */
package com.calvizo.ludo;

import org.json.JSONObject;

public class MicSeat {

    public enum Status {
        EMPTY,
        LOCKED,
        OCCUPIED
    }

    public int index;
    public Status status = Status.EMPTY;
    public String userId;
    public String userName;

    public static MicSeat fromJson(JSONObject o) {
        MicSeat seat = new MicSeat();

        if (o == null) {
            return seat;
        }

        seat.index = o.optInt("index", 0);
        seat.status = parseStatus(o.optString("status", "EMPTY"));
        seat.userId = o.optString("userId", null);
        seat.userName = o.optString("userName", null);

        // JSON nulls come back as the literal string "null".
        if ("null".equals(seat.userId)) {
            seat.userId = null;
        }

        if ("null".equals(seat.userName)) {
            seat.userName = null;
        }

        return seat;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();

        try {
            o.put("index", index);
            o.put("status", status.name());
            // Under org.json, putting a null value removes the key instead of writing JSON null,
            // and fromJson then reads the missing key back as null.
            o.put("userId", userId);
            o.put("userName", userName);
        } catch (Exception ignored) {
        }

        return o;
    }

    private static Status parseStatus(String value) {
        if (value == null) {
            return Status.EMPTY;
        }

        try {
            // Matching ignores case, so "occupied" maps to OCCUPIED, while unknown text such as
            // "taken" falls back to EMPTY.
            return Status.valueOf(value.toUpperCase(java.util.Locale.ROOT));
        } catch (Exception ignored) {
            return Status.EMPTY;
        }
    }
}
