/*
 * Shows a dialog for a room invite held in a JSON object and, when JOIN is tapped, runs the
 * optional callback and then opens LudoSetupActivity with the normalized room code. Invites with
 * no code, or with a missing or finishing activity, show nothing.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;

public final class LudoInvitePrompt {
    private LudoInvitePrompt() {}

    public static void show(Activity activity, JSONObject invite) {
        show(activity, invite, null);
    }

    public static void show(Activity activity, JSONObject invite, Runnable onLeaveBeforeJoin) {
        if (activity == null || invite == null || activity.isFinishing()) return;
        // Trimmed and upper-cased, so " ab12 " becomes "AB12"; a blank code ends here with no
        // dialog.
        String code = invite.optString("code", "").trim().toUpperCase();
        if (code.isEmpty()) return;

        String from = invite.optString("fromName", "A friend");
        int players = invite.optInt("players", 0);
        int target = invite.optInt("targetPlayers", 2);
        boolean isPublic = "public".equals(invite.optString("visibility", ""));
        // Clamped at zero; with target 4 and players 3 the text reads "3/4 players" and "1 seat
        // open".
        int vacant = Math.max(0, target - players);
        String message = from + " invited you to a "
                + (isPublic ? "public" : "private") + " Ludo room.\n\n"
                + "ROOM CODE  " + code + "\n"
                + players + "/" + target + " players  ·  "
                + vacant + (vacant == 1 ? " seat open" : " seats open");

        new AlertDialog.Builder(activity)
                .setTitle("LUDO INVITE")
                .setMessage(message)
                .setPositiveButton("JOIN", (dialog, which) -> {
                    // Runs before the activity starts, letting the caller leave its current room
                    // first.
                    if (onLeaveBeforeJoin != null) onLeaveBeforeJoin.run();
                    Intent intent = new Intent(activity, LudoSetupActivity.class);
                    intent.putExtra("ludo_code", code);
                    activity.startActivity(intent);
                })
                .setNegativeButton("LATER", null)
                .show();
    }
}
