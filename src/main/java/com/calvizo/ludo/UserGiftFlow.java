/*
 * Opens the gift sheet for a single receiver and sends the chosen gift. open builds a one-seat
 * roster, fetches the gift catalogue and wallet on the caller's executor, and shows
 * Sheets.giftsSheet on the UI thread. The sheet's selection goes to send, which posts one request
 * per receiver and, after any success, shows GiftCombo. GiftCombo's resend goes to sendOnce, which
 * repeats the same requests and reports back through the combo's callback. Every request carries a
 * new random clientKey.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gift flow for sending gifts to a single user: loads the gift list and wallet,
 * shows the gift sheet and sends the chosen gift.
 */
public final class UserGiftFlow {
    private UserGiftFlow() {}

    /** Open the gift sheet with one preselected receiver. */
    public static void open(final Activity activity, final String userId, String userName,
                            final ExecutorService io) {
        // Returns silently for a closing activity or a missing receiver.
        if (activity == null || activity.isFinishing() || userId == null || userId.isEmpty()) return;
        // Compared against the signed-in ID so the sheet never opens with yourself as receiver.
        if (Session.userId() != null && Session.userId().equals(userId)) {
            Toast.makeText(activity, "You can't gift yourself", Toast.LENGTH_SHORT).show();
            return;
        }
        // The fallback name is used both in the roster and as the combo label.
        final String label = userName == null || userName.isEmpty() ? "User" : userName;
        final JSONArray roster = new JSONArray();
        try {
            JSONObject seat = new JSONObject();
            seat.put("userId", userId);
            seat.put("name", label);
            seat.put("seat", 0);
            roster.put(seat);
        } catch (Exception ignored) {}
        // The preselected ID matches the roster's only entry.
        final List<String> preselected = Collections.singletonList(userId);
        io.execute(() -> {
            try {
                // If either request or its JSON parse throws, control jumps to the catch below. A
                // missing "gifts" array becomes an empty list, and a missing wallet shows 0 coins.
                JSONArray gifts = new JSONObject(ApiClient.getStrict("/api/gifts")).optJSONArray("gifts");
                JSONObject wallet = new JSONObject(ApiClient.getStrict("/api/wallet")).optJSONObject("wallet");
                final int coins = wallet == null ? 0 : wallet.optInt("coins", 0);
                final JSONArray finalGifts = gifts == null ? new JSONArray() : gifts;
                activity.runOnUiThread(() -> {
                    // The activity may have closed while the requests were running.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    Sheets.giftsSheet(activity, finalGifts, coins, roster,
                            (giftId, qty, userIds) -> send(activity, io, finalGifts, giftId, qty, userIds, label),
                            null, 1, preselected);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, "Could not load gifts", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** Sends the gift to each receiver, then offers the combo resend. */
    private static void send(final Activity activity, final ExecutorService io,
                             final JSONArray gifts, final String giftId, final int qty,
                             List<String> userIds, final String label) {
        if (userIds == null || userIds.isEmpty()) return;
        // Copying the list fixes the receiver set; the same copy is reused for combo resends.
        final List<String> targets = new ArrayList<>(userIds);
        io.execute(() -> {
            int sent = 0;
            String error = null;
            for (String uid : targets) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("giftId", giftId);
                    // qty is clamped to at least 1, so 0 or -3 is sent as 1.
                    payload.put("qty", Math.max(1, qty));
                    payload.put("receiverId", uid);
                    // A fresh random key for each request gives every receiver and every send its
                    // own key.
                    payload.put("clientKey", UUID.randomUUID().toString());
                    JSONObject out = new JSONObject(ApiClient.post("/api/gifts/send", payload));
                    // error keeps the last failure, so if receiver A fails with "x" and then B
                    // fails with "y", the toast shows "y".
                    if (out.optBoolean("ok", false)) sent++;
                    else error = out.optString("error", "Gift failed");
                } catch (Exception e) {
                    error = "Could not send gift";
                }
            }
            final int count = sent;
            final String failure = error;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // One success is enough to show the toast and the combo even if other receivers
                // failed; the failure toast appears only when nothing was sent.
                if (count > 0) {
                    JSONObject gift = giftById(gifts, giftId);
                    String icon = gift == null ? "\uD83C\uDF81" : gift.optString("icon", "\uD83C\uDF81");
                    String name = gift == null ? "Gift" : gift.optString("name", "Gift");
                    Toast.makeText(activity, "Gift sent \u00b7 diamonds added", Toast.LENGTH_SHORT).show();
                    // The combo shows and resends the unclamped qty; the clamping happens again
                    // inside sendOnce.
                    GiftCombo.show(activity, icon, name, qty, label,
                            result -> sendOnce(activity, io, giftId, qty, targets, result));
                } else if (failure != null) {
                    Toast.makeText(activity, failure, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /** One combo send; reports success and the first error to the callback. */
    private static void sendOnce(final Activity activity, final ExecutorService io, final String giftId,
                                 final int qty, final List<String> targets, final GiftCombo.Result callback) {
        // The callback is invoked from the executor thread, not the UI thread, and no finishing
        // check is made here.
        io.execute(() -> {
            int sent = 0;
            String error = null;
            for (String uid : targets) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("giftId", giftId);
                    payload.put("qty", Math.max(1, qty));
                    payload.put("receiverId", uid);
                    payload.put("clientKey", UUID.randomUUID().toString());
                    JSONObject out = new JSONObject(ApiClient.post("/api/gifts/send", payload));
                    if (out.optBoolean("ok", false)) sent++;
                    else if (error == null) error = out.optString("error", "Gift failed");
                } catch (Exception e) {
                    if (error == null) error = "Could not send gift";
                }
            }
            // Reports true when any receiver succeeded; with two targets where one succeeds and
            // one fails, the result is true along with the failure's message.
            callback.onResult(sent > 0, error);
        });
    }

    /**
     * Linear search on the string "id"; returns null when either argument is null or nothing
     * matches.
     */
    static JSONObject giftById(JSONArray gifts, String giftId) {
        if (gifts == null || giftId == null) return null;
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject g = gifts.optJSONObject(i);
            if (g != null && giftId.equals(g.optString("id", ""))) return g;
        }
        return null;
    }
}
