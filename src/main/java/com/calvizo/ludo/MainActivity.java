package com.calvizo.ludo;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher. Logged out it hands over to AuthActivity; logged in it is the Party tab, a two
 * column grid of live rooms loaded page by page. Being the root of the app, it also hosts the
 * hooks nothing else calls: the notification permission request, the room invite popup and the
 * agency/join tokens that AgencyDeepLinkActivity passes on.
 */
public class MainActivity extends BaseActivity {
    /**
     * One worker runs room pages and invite lookups in order; shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The rooms shown, changed only on the UI thread. It is kept apart from adapter.rooms(),
     * because setRooms clears its own list before copying the one it is given.
     */
    private final List<JSONObject> rooms = new ArrayList<>();
    private PartyRoomAdapter adapter;
    private RecyclerView recycler;
    private GridLayoutManager grid;
    private TextView emptyView;
    private boolean loading;
    private boolean hasMore;
    /** The last page received; the next page asked for is page + 1. */
    private int page;
    private boolean firstLoad = true;

    /**
     * Socket events arrive off the UI thread, so the popup is posted to it.
     */
    private final ConnectionManager.InviteListener inviteListener = (roomId, title, inviterName, couple) ->
            runOnUiThread(() -> showInvite(roomId, title, inviterName, couple));

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }
        keepPendingToken(getIntent());
        LastScreen.saveTab(this, "main");
        // A room still saved from before the app was closed comes back as the bubble on this screen.
        MiniPlayer.get().restoreFromSession(this);

        LinearLayout root = Premium3D.screen(this, Premium3D.PURPLE, Premium3D.PINK);
        root.addView(Premium3D.header(this, "LIVE NOW", "Party", "Voice rooms you can join",
                "🎉", null, Premium3D.PURPLE, Premium3D.PINK));
        FrameLayout body = new FrameLayout(this);
        recycler = new RecyclerView(this);
        adapter = new PartyRoomAdapter(this, room -> LiveRoomActivity.launch(this, room.toString(), false));
        grid = new GridLayoutManager(this, 2);
        // The loading footer spans both columns; isFooterPosition agrees with the adapter's row
        // kinds, skeleton mode included.
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) { return adapter.isFooterPosition(position) ? 2 : 1; }
        });
        recycler.setLayoutManager(grid);
        recycler.setAdapter(adapter);
        recycler.setClipToPadding(false);
        recycler.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 16));
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy > 0) loadMoreIfNearEnd();
            }
        });
        body.addView(recycler, new FrameLayout.LayoutParams(-1, -1));
        emptyView = Ui.text(this, "", 14, ThemeColors.TEXT_MUTED);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        body.addView(emptyView, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(NavHelper.buildFloating(this, "Party"));
        setContentView(root);
        adapter.showSkeleton();

        NotifService.ensurePermission(this);
        ConnectionManager.get().addInviteListener(inviteListener);
        // connect is idempotent; it makes sure invites arrive even when NotifService did not start.
        ConnectionManager.get().connect(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // AgencyDeepLinkActivity reaches a running MainActivity with SINGLE_TOP, so the token
        // comes through here rather than onCreate.
        setIntent(intent);
        if (adapter != null) keepPendingToken(intent);
    }

    /**
     * The token is kept as pending, in the same preference AgencyDeepLinkActivity writes (also
     * while signed out), and every pending token is then redeemed, so a link opened before
     * sign-in is used on the first start after it.
     */
    private void keepPendingToken(Intent intent) {
        if (intent == null) return;
        String agency = intent.getStringExtra("agency_token");
        String join = intent.getStringExtra("join_token");
        if (agency != null && !agency.isEmpty()) {
            getSharedPreferences(AgencyDeepLinkActivity.PREFS, MODE_PRIVATE).edit()
                    .putString(AgencyDeepLinkActivity.KEY_PENDING, agency).apply();
        }
        if (join != null && !join.isEmpty()) {
            getSharedPreferences(AgencyDeepLinkActivity.PREFS, MODE_PRIVATE).edit()
                    .putString(AgencyDeepLinkActivity.KEY_PENDING_JOIN, join).apply();
        }
        redeem(AgencyDeepLinkActivity.KEY_PENDING, "/api/official/invite/redeem");
        redeem(AgencyDeepLinkActivity.KEY_PENDING_JOIN, "/api/official/invite-link/redeem");
    }

    /**
     * The token is forgotten once the server has answered, whatever the answer, and kept for the
     * next start when the server was not reached.
     */
    private void redeem(String key, String path) {
        SharedPreferences prefs = getSharedPreferences(AgencyDeepLinkActivity.PREFS, MODE_PRIVATE);
        String token = prefs.getString(key, "");
        if (token.isEmpty()) return;
        io.execute(() -> {
            String message;
            try {
                message = new JSONObject(ApiClient.postStrict(path, new JSONObject().put("token", token)))
                        .optString("message", "Invite accepted");
            } catch (ApiClient.ApiException e) {
                message = e.getMessage() != null ? e.getMessage() : "Could not use the invite link";
                if (e.code < 0) return;
            } catch (Exception e) {
                message = "Could not use the invite link";
            }
            prefs.edit().remove(key).apply();
            String shown = message;
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(this).setTitle("Invite link")
                        .setMessage(shown).setPositiveButton("OK", null).show();
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null when onCreate sent the user to AuthActivity.
        if (adapter == null) return;
        // Consumed on every resume; a return through a nav tab keeps the rooms shown, any other
        // return reloads the first page.
        boolean tabReturn = NavHelper.consumeTabSwitch();
        if (firstLoad || !tabReturn) {
            firstLoad = false;
            loadRooms(false);
        }
    }

    /**
     * Only one page request runs at a time. A reload keeps the rooms on screen until the first
     * page replaces them.
     */
    private void loadRooms(boolean append) {
        if (loading) return;
        loading = true;
        final int next = append ? page + 1 : 1;
        io.execute(() -> {
            JSONObject data = null;
            JSONArray arr = null;
            try {
                String res = ApiClient.get("/api/rooms?page=" + next);
                data = new JSONObject(res == null ? "{}" : res);
                arr = data.optJSONArray("rooms");
            } catch (Exception ignored) {}
            final JSONArray list = arr;
            final boolean more = data != null && data.optBoolean("hasMore", false);
            runOnUiThread(() -> applyRooms(append, next, list, more));
        });
    }

    /**
     * The next page is asked for within four rows of the end, which is where the footer row
     * appears.
     */
    private void loadMoreIfNearEnd() {
        if (loading || !hasMore || isDestroyed()) return;
        if (grid.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) loadRooms(true);
    }

    /**
     * A failed page keeps what is shown and leaves page and hasMore as they were, so scrolling
     * asks for the same page again. Rooms are kept unique by id.
     */
    private void applyRooms(boolean append, int pageNo, JSONArray list, boolean more) {
        if (isDestroyed()) return;
        loading = false;
        if (list == null) {
            if (rooms.isEmpty()) {
                adapter.setRooms(null, false);
                emptyView.setText("Could not load rooms.");
                emptyView.setVisibility(View.VISIBLE);
            } else if (append) {
                ApiClient.toast(this, "Could not load more rooms");
            }
            return;
        }
        if (!append) rooms.clear();
        Set<String> seen = new HashSet<>();
        for (JSONObject r : rooms) seen.add(r.optString("id", ""));
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            if (r == null) continue;
            String id = r.optString("id", "");
            if (!id.isEmpty() && seen.add(id)) rooms.add(r);
        }
        page = pageNo;
        hasMore = more;
        // The footer row stays while more pages exist; reaching it asks for the next one.
        adapter.setRooms(rooms, more);
        emptyView.setText("No live rooms right now.");
        emptyView.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
        // A page too short to scroll would leave the footer on screen with nothing asking for
        // more, so the check also runs once the new rows are laid out.
        if (more) recycler.post(this::loadMoreIfNearEnd);
    }

    private void showInvite(String roomId, String title, String inviterName, boolean couple) {
        if (isFinishing() || isDestroyed() || roomId == null || roomId.isEmpty()) return;
        String who = inviterName == null || inviterName.isEmpty() ? "Someone" : inviterName;
        String where = title == null || title.isEmpty() ? "a live room" : title;
        new AlertDialog.Builder(this)
                .setTitle(couple ? "Couple room invitation" : "Room invitation")
                .setMessage(who + " invited you to " + where + ".")
                .setPositiveButton("Join", (d, w) -> openInvitedRoom(roomId))
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * The invite carries only the room id, and the room screen needs the room itself, so it is
     * fetched first, as PkInviteCenter does.
     */
    private void openInvitedRoom(String roomId) {
        io.execute(() -> {
            JSONObject room = null;
            try {
                String res = ApiClient.get("/api/rooms/" + roomId);
                if (res != null) room = new JSONObject(res).optJSONObject("room");
            } catch (Exception ignored) {}
            final JSONObject r = room;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (r == null) ApiClient.toast(this, "Room unavailable");
                else LiveRoomActivity.launch(this, r.toString(), false);
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) ConnectionManager.get().removeInviteListener(inviteListener);
        io.shutdownNow();
    }
}
