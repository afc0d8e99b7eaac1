/*
 * Shows the player's Ludo friends and pending friend requests, and invites an online friend into a
 * new private room. Each time the screen resumes, two server lists (mutual friends and followers)
 * are fetched on one background thread, and the list is rebuilt from them on the UI thread. A
 * follower whose id is not among the friends is listed as a request. ACCEPT posts a follow and
 * reloads. INVITE drives the shared LudoSocket through its callbacks: create a room on connect,
 * send the invite on the first lobby state, then open LudoSetupActivity when the server confirms
 * the invite. The fields inviteeId, matchId and handedOff carry that sequence between callbacks
 * and decide whether onDestroy closes the socket.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ludo friends and friend requests. Friends are people who follow each other; a request is
 * someone who follows this player without being followed back, and accepting it follows them.
 * Inviting an online friend opens a private room for the two of them and sends the invite.
 */
public class LudoFriendsActivity extends BaseActivity {
    /**
     * A single worker thread, so loads and accepts run one after another in the order they were
     * queued; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout content;
    private LudoSocket socket;
    /** The friend being invited, while their room is being created. */
    private String inviteeId;
    /**
     * Empty means no room exists yet for the current invite; the listener fills it from the first
     * lobby state and clears it after the handoff or an error.
     */
    private String matchId = "";
    /** Set once the room is handed to LudoSetupActivity, which then owns the shared socket. */
    private boolean handedOff;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        LinearLayout root = LudoRoyalUi.page(this, "FRIENDS & REQUESTS", "INVITE FRIENDS TO A PRIVATE TABLE");
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(LudoUi.text(this, "Loading friends...", 11, LudoUi.MUTED, false));
        root.addView(content);
    }

    @Override protected void onResume() {
        super.onResume();
        load();
    }

    /**
     * Both requests must succeed: a failure in either leaves its array null, and render then shows
     * the error line instead of half a list.
     */
    private void load() {
        io.execute(() -> {
            JSONArray friends = null;
            JSONArray fans = null;
            try {
                friends = new JSONObject(ApiClient.getStrict("/api/friends")).optJSONArray("friends");
                fans = new JSONObject(ApiClient.getStrict("/api/friends/fans")).optJSONArray("users");
            } catch (Exception ignored) {}
            final JSONArray f = friends;
            final JSONArray r = fans;
            // The requests can outlast the screen, so nothing is drawn once it is finishing or
            // destroyed.
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) render(f, r); });
        });
    }

    private void render(JSONArray friends, JSONArray fans) {
        content.removeAllViews();
        if (friends == null || fans == null) {
            content.addView(LudoUi.text(this, "Could not load your friends. Try again later.", 11, LudoUi.DANGER, false));
            return;
        }
        // Friend ids are collected first so a follower who is already a friend is not listed as a
        // request; with followers A and B and friend B, only A shows under REQUESTS.
        Set<String> friendIds = new HashSet<>();
        for (int i = 0; i < friends.length(); i++) friendIds.add(friends.optJSONObject(i).optString("id", ""));

        section("REQUESTS");
        int requests = 0;
        for (int i = 0; i < fans.length(); i++) {
            JSONObject fan = fans.optJSONObject(i);
            if (fan == null || friendIds.contains(fan.optString("id", ""))) continue;
            requests++;
            TextView accept = LudoUi.button(this, "ACCEPT", true);
            // Each button captures its own follower object, so the tap accepts the row it sits on.
            accept.setOnClickListener(v -> accept(fan.optString("id", "")));
            content.addView(row(fan, "WANTS TO BE FRIENDS", accept));
        }
        if (requests == 0) note("No new requests.");

        section("FRIENDS");
        if (friends.length() == 0) note("No friends yet. Follow each other to become Ludo friends.");
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.optJSONObject(i);
            boolean online = friend.optBoolean("online", false);
            TextView invite = LudoUi.button(this, "INVITE", online);
            // Offline friends get a disabled, half-transparent button, so only online friends can
            // be invited.
            invite.setEnabled(online);
            invite.setAlpha(online ? 1f : .5f);
            invite.setOnClickListener(v -> invite(friend.optString("id", "")));
            content.addView(row(friend, online ? "● ONLINE" : "OFFLINE", invite));
        }
    }

    private void accept(String userId) {
        io.execute(() -> {
            String error = null;
            try {
                // Following a follower back makes the follow mutual, which is what moves them from
                // REQUESTS to FRIENDS on the next load.
                ApiClient.postStrict("/api/friends/follow", new JSONObject().put("userId", userId));
            } catch (ApiClient.ApiException e) {
                // The server's own message is shown when the API error carries one; any other
                // failure gets the generic text.
                error = e.getMessage() == null ? "Could not accept the request" : e.getMessage();
            } catch (Exception e) {
                error = "Could not accept the request";
            }
            final String message = error;
            runOnUiThread(() -> {
                if (message != null) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                // The list reloads even after a failure so it matches the server. Once onDestroy
                // has shut the executor down, no reload is queued.
                if (!io.isShutdown()) load();
            });
        });
    }

    /** Creates a private classic room, invites the friend to it, then opens its lobby as host. */
    private void invite(String friendId) {
        // Only one invite can run at a time: taps while inviteeId is set are ignored, as is a row
        // with no id.
        if (inviteeId != null || friendId.isEmpty()) return;
        inviteeId = friendId;
        // The new invite's room has not been handed to the setup screen yet, so onDestroy may
        // close the socket again.
        handedOff = false;
        socket = LudoSocket.shared();
        socket.connect(new LudoSocket.Listener() {
            @Override public void onConnected() {
                // A reconnect after the room exists does not create a second room, because matchId
                // is already set.
                if (matchId.isEmpty()) socket.create(2, Session.name(), Session.avatar(), "private", "classic");
            }
            @Override public void onDisconnected() {}
            @Override public void onState(JSONObject state) {
                // Only the first lobby state for this invite is used; later states, and states
                // with any other status, leave the invite alone.
                if (!matchId.isEmpty() || !"lobby".equals(state.optString("status", ""))) return;
                matchId = state.optString("id", "");
                socket.invite(matchId, inviteeId);
            }
            @Override public void onInviteSent(JSONObject payload) {
                // A repeated confirmation, or one that arrives before a room exists, does not open
                // the setup screen a second time.
                if (handedOff || matchId.isEmpty()) return;
                handedOff = true;
                Toast.makeText(LudoFriendsActivity.this, "Invite sent to " + payload.optString("toName", "your friend"), Toast.LENGTH_SHORT).show();
                Intent setup = new Intent(LudoFriendsActivity.this, LudoSetupActivity.class);
                setup.putExtra(LudoSetupActivity.EXTRA_MATCH_ID, matchId);
                startActivity(setup);
                // Both are cleared so another invite can start when the player returns. handedOff
                // stays true, so onDestroy leaves the socket open for LudoSetupActivity.
                inviteeId = null;
                matchId = "";
            }
            @Override public void onResult(JSONObject result) {}
            @Override public void onError(String message) {
                // The room made for a refused invite is left, so the next invite makes a room of its own.
                if (!matchId.isEmpty()) socket.leave(matchId);
                // Clearing the invitee lets the player tap INVITE again after the error.
                inviteeId = null;
                matchId = "";
                Toast.makeText(LudoFriendsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void section(String title) {
        TextView heading = LudoUi.text(this, title, 10, LudoUi.GOLD_LIGHT, true);
        heading.setLetterSpacing(0.1f);
        heading.setPadding(0, LudoUi.dp(this, 16), 0, LudoUi.dp(this, 7));
        content.addView(heading);
    }

    private void note(String text) {
        content.addView(LudoUi.text(this, text, 10.5f, LudoUi.MUTED, false));
    }

    private LinearLayout row(JSONObject user, String status, TextView action) {
        // The display name falls back to the username, then to "Friend".
        String name = user.optString("name", user.optString("username", "Friend"));
        return LudoRoyalUi.row(this, LudoUi.text(this, name, 13, LudoUi.TEXT, true),
                LudoUi.text(this, status, 9, status.startsWith("●") ? LudoUi.GREEN_PAWN : LudoUi.MUTED, true),
                action, new LinearLayout.LayoutParams(LudoUi.dp(this, 92), LudoUi.dp(this, 40)));
    }

    @Override protected void onDestroy() {
        io.shutdownNow();
        // The socket is closed only if this screen never handed a room to LudoSetupActivity.
        if (!handedOff && socket != null) socket.close();
        super.onDestroy();
    }
}
