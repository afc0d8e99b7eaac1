/*
 * Builds a four-tab messaging screen: recent chats, status updates, people counts and families,
 * each drawn into one shared content column. Every network call runs on a single background
 * executor and posts its result back with runOnUiThread, so requests run one at a time in the
 * order they were queued. Live socket events and presence changes update the chats list in place
 * or trigger a reload, but only while the activity is resumed. The currently drawn tab, the cached
 * conversation array and the bound socket are shared between the render, load and event paths, and
 * onDestroy undoes every registration made in onCreate and onResume.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Life cycle order matters: onCreate registers the presence listener, connects and binds the
 * socket, then draws the tab bar and first tab; onResume rebinds and redraws; onDestroy releases
 * all of it.
 */
public class MessagesActivity extends BaseActivity {
    /**
     * One worker thread, so a slow request such as the conversation list delays every later load,
     * search or read-receipt call queued behind it; shutdownNow in onDestroy stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * messagesCol and statusCol point at the column of the most recently built Chats or Status
     * tab, and async results look them up here instead of capturing them.
     */
    private LinearLayout content, statusCol, messagesCol;
    /**
     * Views of the official-notifications row, kept so loadOfficialSummary can update them after
     * its background requests finish.
     */
    private TextView loadingChats, officialPreviewView, officialTimeView, officialNameView, officialBadge;
    /**
     * Index of the visible tab: 0 Chats, 1 Status, 2 Friends, 3 Family; any other value falls
     * through to Family in renderTab.
     */
    private int tab = 0;
    /**
     * Starts true so the first render animates; set again on each tab tap and cleared by
     * renderTab, so re-renders from onResume or presence events appear without the entry
     * animation.
     */
    private boolean animateNextTab = true;
    /**
     * Conversation objects sorted newest first; findConversation returns objects from this array
     * and callers mutate them in place before re-rendering.
     */
    private JSONArray conversations = new JSONArray();
    /**
     * The socket the three listeners are attached to, so bindChatSocket can detach them when
     * ConnectionManager hands out a different socket.
     */
    private Socket chatSocket;
    /**
     * True only between onResume and onPause; socket handlers ignore events while false.
     */
    private boolean resumed;
    /**
     * The tab bar view currently in root, removed before a rebuilt bar is inserted so only one bar
     * is ever shown.
     */
    private LinearLayout tabBarStored;

    /**
     * Posts onto the main looper so presence refreshes touch views on the UI thread whatever
     * thread the listener is called from.
     */
    private final Handler presenceUi = new Handler(Looper.getMainLooper());
    /**
     * While resumed, reloads the conversation list on the Chats tab or redraws any other tab,
     * unless the activity is finishing or onCreate has not yet built the content column.
     */
    private final Runnable presenceRefresh = () -> {
        if (!isFinishing() && resumed && content != null) { if (tab == 0 && messagesCol != null) loadConversations(); else renderTab(tab); }
    };
    /**
     * Debounces presence changes: each event cancels the pending refresh and schedules a new one
     * 400 ms out, so five status changes arriving 100 ms apart cause a single redraw 400 ms after
     * the last.
     */
    private final ConnectionManager.PresenceListener presenceListener = (userId, online) ->
            { presenceUi.removeCallbacks(presenceRefresh); presenceUi.postDelayed(presenceRefresh, 400); };

    /**
     * Session.load runs before anything reads Session.userId or Session.name; a failure to save
     * the last screen is swallowed so it can never block the screen from opening.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Session.load(this);
        try { LastScreen.saveTab(this, "messages"); } catch (Exception ignored) {}
        LinearLayout root = Premium3D.screen(this, Premium3D.CYAN, Premium3D.PURPLE);
        root.addView(Premium3D.header(this, "SOCIAL HUB", "Messages",
                "Chats · Status · Friends · Family", "💬", null, Premium3D.CYAN, Premium3D.PURPLE));
        // content takes weight 1 with zero height, so it fills whatever space the header, tab bar
        // and floating nav leave.
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1)); root.addView(NavHelper.buildFloating(this, "Messages"));
        setContentView(root);
        // Registered before connecting so no presence change during connection is missed; removed
        // again in onDestroy.
        ConnectionManager.get().addPresenceListener(presenceListener);
        ConnectionManager.get().connect(this); bindChatSocket();
        // The tab bar must be added after content exists, because addTabBarToRoot inserts it at
        // content's index, placing it directly above the content column.
        renderTabBar(root); renderTab(tab);
    }

    /**
     * Rebuilds the whole bar from scratch on every tab change, so the active highlight is simply
     * whichever index equals tab at build time.
     */
    private void renderTabBar(LinearLayout root) {
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 6)); wrap.setClipChildren(false);
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER); bar.setPadding(Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5));
        bar.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.CYAN, 27)); bar.setClipChildren(false); bar.setElevation(Ui.dp(this, 13));
        String[] labels = {"Chats", "Status", "Friends", "Family"};
        // Accent pairs line up by index with labels, so labels and accents must stay the same
        // length and order.
        int[][] accents = {
                {Premium3D.CYAN, Premium3D.BLUE},
                {Premium3D.PINK, Premium3D.ORANGE},
                {Premium3D.GREEN, Premium3D.TEAL},
                {Premium3D.PURPLE, Premium3D.GOLD}
        };
        for (int i = 0; i < labels.length; i++) {
            // idx is a final copy of i so each click lambda keeps its own tab index.
            final int idx = i; boolean isActive = tab == idx;
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER); item.setPadding(0, Ui.dp(this, 9), 0, Ui.dp(this, 9));
            int accentFrom = accents[i][0];
            int accentTo = accents[i][1];
            // Only the active item gets a gradient background, border, glow and elevation;
            // inactive items stay transparent with secondary text.
            if (isActive) {
                GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{Lux.darken(accentFrom, .18f), Lux.darken(accentTo, .38f),
                                Color.rgb(10, 6, 22)});
                bg.setCornerRadius(Ui.dp(this, 17)); bg.setStroke(Ui.dp(this, 1), Lux.alpha(accentFrom, 210));
                item.setBackground(bg); item.setElevation(Ui.dp(this, 8));
            }
            TextView t = Ui.text(this, labels[i], 12.5f, isActive ? Color.WHITE : ThemeColors.TEXT_SECONDARY, isActive);
            t.setGravity(Gravity.CENTER); if (isActive) Lux.glowText(t, Lux.alpha(accentFrom, 170), 7f);
            item.addView(t, new LinearLayout.LayoutParams(-2, -2));
            // A tap rebuilds the bar to move the highlight, then redraws the content with the
            // entry animation.
            item.setOnClickListener(v -> { tab = idx; animateNextTab = true; renderTabBar(root); renderTab(tab); });
            // Zero width with weight 1 gives all four items equal widths regardless of label
            // length.
            Premium3D.press(item); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0); bar.addView(item, p);
        }
        wrap.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        addTabBarToRoot(root, wrap);
    }

    /**
     * Swapping out the previous bar keeps root's child order header, bar, content, nav on every
     * rebuild.
     */
    private void addTabBarToRoot(LinearLayout root, LinearLayout bar) {
        if (tabBarStored != null) root.removeView(tabBarStored);
        tabBarStored = bar;
        // indexOfChild(content) places the bar immediately before content; content must already be
        // a child of root.
        root.addView(tabBarStored, root.indexOfChild(content));
    }

    /**
     * Clears every view of the previous tab before building the new one; each builder starts its
     * own loads, so switching tabs always refetches.
     */
    private void renderTab(int which) {
        content.removeAllViews();
        if (which == 0) renderMessagesTab();
        else if (which == 1) renderStatusTab();
        else if (which == 2) renderFriendsTab();
        else renderFamilyTab();
        // The animation flag is consumed here, so only the first render after a tab tap animates.
        if (animateNextTab) { Premium3D.enterTab(content); animateNextTab = false; }
    }

    // ───────────── CHATS ─────────────
    private void renderMessagesTab() {
        messagesCol = new LinearLayout(this); messagesCol.setOrientation(LinearLayout.VERTICAL);
        messagesCol.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 24));
        LinearLayout searchCard = Premium3D.card(this, Premium3D.CYAN, Premium3D.BLUE);
        searchCard.setOrientation(LinearLayout.HORIZONTAL); searchCard.setGravity(Gravity.CENTER_VERTICAL);
        searchCard.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 7), Ui.dp(this, 7));
        searchCard.addView(Ui.text(this, "🔍", 16, Premium3D.CYAN));
        EditText search = new EditText(this); search.setHint("Search users to chat");
        search.setHintTextColor(ThemeColors.TEXT_MUTED); search.setTextColor(Color.WHITE);
        search.setSingleLine(true); search.setBackground(null); search.setPadding(Ui.dp(this, 9), 0, 0, 0);
        searchCard.addView(search, Ui.weight());
        TextView go = Premium3D.pill(this, "Find", Premium3D.CYAN, Premium3D.BLUE, true);
        // The query is trimmed; an empty query still searches and lists the directory without a
        // filter.
        go.setOnClickListener(v -> searchUsers(search.getText().toString().trim()));
        searchCard.addView(go);
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, -2);
        searchLp.bottomMargin = Ui.dp(this, 8); messagesCol.addView(searchCard, searchLp);
        View official = officialRow();
        LinearLayout.LayoutParams officialLp = new LinearLayout.LayoutParams(-1, -2);
        officialLp.bottomMargin = Ui.dp(this, 4);
        messagesCol.addView(official, officialLp);
        messagesCol.addView(Premium3D.section(this, "RECENT CHATS", Premium3D.CYAN));
        // Kept in a field so renderConversations can remove it exactly once when the first result
        // arrives.
        loadingChats = Ui.text(this, "Loading...", 14, ThemeColors.TEXT_MUTED);
        messagesCol.addView(loadingChats);
        ScrollView sc = new ScrollView(this);
        LinearLayout holder = new LinearLayout(this); holder.setOrientation(LinearLayout.VERTICAL);
        holder.addView(messagesCol);
        sc.addView(holder);
        content.addView(sc, new LinearLayout.LayoutParams(-1, -1));
        // Both loads are queued on the single executor, so the conversation list is requested
        // before the notification summary.
        loadConversations(); loadOfficialSummary();
    }

    // Official row: brand avatar + title + one-line preview + separate right rail.
    private LinearLayout officialRow() {
        LinearLayout r = chatRowShell(Premium3D.GOLD, Premium3D.CYAN);
        // Empty name and URL are passed because the official flag makes avatarFrame show the logo
        // instead of a CircleAvatar.
        r.addView(avatarFrame("", "", true), avatarLayoutParams());

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        officialNameView = Ui.text(this, "Official Notifications", 15, Color.WHITE, true);
        officialNameView.setSingleLine(true); officialNameView.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(officialNameView);

        officialPreviewView = Ui.text(this, "News, updates and family alerts", 13, 0x99FFFFFF);
        officialPreviewView.setSingleLine(true); officialPreviewView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
        plp.topMargin = Ui.dp(this, 3); col.addView(officialPreviewView, plp);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1);
        clp.gravity = Gravity.CENTER_VERTICAL; r.addView(col, clp);

        LinearLayout side = new LinearLayout(this); side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.END);
        // Hidden until loadOfficialSummary has a non-empty formatted time for the newest
        // notification.
        officialTimeView = Ui.text(this, "", 11, 0x99FFFFFF); officialTimeView.setSingleLine(true);
        officialTimeView.setVisibility(View.GONE); side.addView(officialTimeView);
        // A zero count leaves the badge gone until an unread count arrives.
        officialBadge = badgeView(0);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.topMargin = Ui.dp(this, 4); side.addView(officialBadge, bp);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.gravity = Gravity.TOP; slp.leftMargin = Ui.dp(this, 8); slp.topMargin = Ui.dp(this, 8); r.addView(side, slp);

        r.setOnClickListener(v -> startActivity(new Intent(this, NotificationActivity.class)));
        LinearLayout holder = new LinearLayout(this); holder.setOrientation(LinearLayout.VERTICAL);
        holder.addView(r, new LinearLayout.LayoutParams(-1, -2)); addDivider(holder); return holder;
    }

    /**
     * Fetches the notification list and the unread count as two separate requests, each in its own
     * try, so if one fails the other still applies and the failed one keeps its default (null list
     * or zero count).
     */
    private void loadOfficialSummary() {
        executor.execute(() -> {
            JSONArray list = null; int count = 0;
            // A null response is parsed as "{}", which yields a null list rather than an
            // exception.
            try { String res = ApiClient.get("/api/notifications"); list = new JSONObject(res == null ? "{}" : res).optJSONArray("notifications"); } catch (Exception ignored) {}
            try { String res = ApiClient.get("/api/notifications/unread-count"); count = new JSONObject(res == null ? "{}" : res).optInt("count", 0); } catch (Exception ignored) {}
            final JSONArray items = list; final int unread = count;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // The first array element is treated as the latest notification; an empty or
                // missing list leaves the default preview text.
                JSONObject latest = items != null && items.length() > 0 ? items.optJSONObject(0) : null;
                String preview = ""; String time = "";
                // The preview prefers body, then title; for example an item with only a title
                // "Update" shows "Update", and one with neither shows the default sentence.
                if (latest != null) { preview = latest.optString("body", latest.optString("title", "")); time = chatTime(latest.optString("createdAt", "")); }
                // Unread notifications brighten the preview, time and name colours, matching the
                // unread styling of conversation rows.
                if (officialPreviewView != null) { officialPreviewView.setText(preview.isEmpty() ? "News, updates and family alerts" : preview); officialPreviewView.setTextColor(unread > 0 ? 0xB3FFFFFF : 0x99FFFFFF); }
                if (officialTimeView != null) { officialTimeView.setText(time); officialTimeView.setTextColor(unread > 0 ? 0xFFF2F5FA : 0x99FFFFFF); officialTimeView.setVisibility(time.isEmpty() ? View.GONE : View.VISIBLE); }
                if (officialNameView != null) { officialNameView.setTextColor(unread > 0 ? Color.WHITE : 0xFFE7EBF2); }
                // updateBadge shows the count or hides the badge at zero, the same as for
                // conversation badges.
                updateBadge(officialBadge, unread);
            });
        });
    }

    /**
     * Runs the directory lookup off the main thread; the results replace any earlier results box
     * in the Chats column.
     */
    private void searchUsers(String q) {
        executor.execute(() -> {
            // Without a query the request goes to the bare directory path; with "ann lee" it
            // becomes "?q=ann+lee" after URL encoding.
            String url = "/api/users/directory" + (q.isEmpty() ? "" : "?q=" + URLEncoder.encode(q));
            String res = ApiClient.get(url); JSONArray arr = null;
            // A missing or malformed response leaves arr null, which showSearchResults renders as
            // a failure message rather than an empty list.
            try { arr = new JSONObject(res == null ? "{}" : res).optJSONArray("users"); } catch (Exception ignored) {}
            JSONArray users = arr; runOnUiThread(() -> showSearchResults(users));
        });
    }

    /**
     * Does nothing if the Chats column has never been built; otherwise removes the previous
     * "results" box and appends a fresh one at the end of the column.
     */
    private void showSearchResults(JSONArray users) {
        if (messagesCol == null) return;
        // Walks backwards so removing a child does not shift the indexes still to be visited.
        for (int i = messagesCol.getChildCount() - 1; i >= 0; i--) {
            View v = messagesCol.getChildAt(i);
            if (v instanceof LinearLayout && v.getTag() != null && "results".equals(v.getTag())) messagesCol.removeView(v);
        }
        LinearLayout box = new LinearLayout(this); box.setTag("results"); box.setOrientation(LinearLayout.VERTICAL);
        // Null means the request or parse failed; an empty array means the search succeeded with
        // no matches.
        if (users == null) box.addView(Ui.text(this, "Search failed. Try again.", 13, ThemeColors.TEXT_MUTED));
        else if (users.length() == 0) box.addView(Ui.text(this, "No users found.", 13, ThemeColors.TEXT_MUTED));
        else for (int i = 0; i < users.length(); i++) {
            // Non-object entries are skipped rather than stopping the list.
            JSONObject o = users.optJSONObject(i); if (o == null) continue;
            // The display name falls back to username and then to "User"; the id goes into the
            // profile intent, while userIdNum is only shown as text.
            String id = o.optString("id", ""); String nm = o.optString("displayName", o.optString("username", "User"));
            String realId = o.optString("userIdNum", ""); String avatar = o.optString("avatarUrl", "");
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8)); Premium3D.styleCard(row, Premium3D.PURPLE, Premium3D.PINK); Premium3D.press(row);
            CircleAvatar av = new CircleAvatar(this); av.setAvatar(nm, avatar);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)); alp.rightMargin = Ui.dp(this, 10); row.addView(av, alp);
            LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
            col.addView(Ui.text(this, nm, 15, Color.WHITE));
            if (!realId.isEmpty()) col.addView(Ui.text(this, "ID " + realId, 12, ThemeColors.TEXT_MUTED));
            row.addView(col, new LinearLayout.LayoutParams(0, -2, 1)); row.setOnClickListener(v -> {
                Intent it = new Intent(this, ProfileActivity.class); it.putExtra("userId", id); startActivity(it);
            }); box.addView(Ui.margin(this, row, 3, 3));
        }
        LinearLayout parentCol = messagesCol; parentCol.addView(box);
        LinearLayout back = Ui.margin(this, Ui.text(this, "‹ back", 13, ThemeColors.BLUE), 4, 8);
        back.setOnClickListener(v -> parentCol.removeView(box)); box.addView(back);
    }

    /**
     * Any exception, including a null response reaching the JSONObject constructor, ends in
     * renderConversations(null), which shows the load-failure message.
     */
    private void loadConversations() {
        executor.execute(() -> {
            try {
                JSONArray arr = new JSONObject(ApiClient.get("/api/messages/conversations")).optJSONArray("conversations");
                runOnUiThread(() -> renderConversations(arr));
            } catch (Exception e) { runOnUiThread(() -> renderConversations(null)); }
        });
    }

    /**
     * Ignores results that arrive after the user left the Chats tab, since messagesCol still
     * refers to the old, detached column.
     */
    private void renderConversations(JSONArray arr) {
        if (messagesCol == null || tab != 0) return;
        // The loading label is removed only once; later calls find loadingChats null and skip
        // this.
        if (loadingChats != null) { messagesCol.removeView(loadingChats); loadingChats = null; }
        // Removes every previous "conv" box from the end backwards, so repeated loads and socket
        // updates never stack duplicate lists.
        for (int i = messagesCol.getChildCount() - 1; i >= 0; i--) {
            View v = messagesCol.getChildAt(i);
            if (v instanceof LinearLayout && v.getTag() != null && "conv".equals(v.getTag())) messagesCol.removeView(v);
        }
        LinearLayout box = new LinearLayout(this); box.setTag("conv"); box.setOrientation(LinearLayout.VERTICAL);
        if (arr == null) box.addView(Ui.margin(this, Ui.text(this, "Could not load chats.", 14, ThemeColors.TEXT_MUTED), 4, 0));
        else { conversations = sortedConversations(arr);
            if (conversations.length() == 0) box.addView(Ui.margin(this, Ui.text(this, "No conversations yet.\nSearch above or let your followers message you.", 14, ThemeColors.TEXT_MUTED), 4, 0));
            else for (int i = 0; i < conversations.length(); i++) { JSONObject o = conversations.optJSONObject(i); if (o == null) continue; box.addView(convRow(o)); if (i < conversations.length() - 1) addDivider(box); }
        }
        messagesCol.addView(box);
    }

    /**
     * Builds one chat row; the avatar opens the peer's profile while a tap anywhere else on the
     * row opens the chat and clears its unread count.
     */
    private LinearLayout convRow(JSONObject o) {
        String userId = o.optString("userId", ""); String name = o.optString("name", "User"); String avatarUrl = o.optString("avatarUrl", "");
        int unread = o.optInt("unread", 0); String last = messagePreview(o.optString("lastMessage", ""), o.optString("lastType", ""), o.optBoolean("lastMine", false));
        String time = chatTime(o.optString("updatedAt", ""));
        // Unread conversations get warmer accent colours and brighter text than read ones.
        LinearLayout r = chatRowShell(unread > 0 ? Premium3D.PINK : Premium3D.CYAN, unread > 0 ? Premium3D.ORANGE : Premium3D.PURPLE);
        View convAvatar = avatarFrame(name, avatarUrl, false); convAvatar.setOnClickListener(v -> openUserProfile(userId)); r.addView(convAvatar, avatarLayoutParams());

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        TextView nameView = Ui.text(this, name, 15, unread > 0 ? Color.WHITE : 0xFFE7EBF2, true); nameView.setSingleLine(true); nameView.setEllipsize(TextUtils.TruncateAt.END); col.addView(nameView);
        TextView msg = Ui.text(this, last, 13, unread > 0 ? 0xB3FFFFFF : 0x99FFFFFF); msg.setSingleLine(true); msg.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2); mlp.topMargin = Ui.dp(this, 3); col.addView(msg, mlp);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1); clp.gravity = Gravity.CENTER_VERTICAL; r.addView(col, clp);

        // The right-hand rail is added only when there is a time or an unread count, so rows with
        // neither give the text column the full width.
        if (!time.isEmpty() || unread > 0) {
            LinearLayout side = new LinearLayout(this); side.setOrientation(LinearLayout.VERTICAL); side.setGravity(Gravity.END);
            TextView timeView = Ui.text(this, time, 11, unread > 0 ? 0xFFF2F5FA : 0x99FFFFFF); timeView.setSingleLine(true);
            if (!time.isEmpty()) side.addView(timeView);
            if (unread > 0) { TextView unreadView = badgeView(unread); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2); bp.topMargin = Ui.dp(this, 4); side.addView(unreadView, bp); }
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2); slp.gravity = Gravity.TOP; slp.leftMargin = Ui.dp(this, 8); slp.topMargin = Ui.dp(this, 8); r.addView(side, slp);
        }
        r.setOnClickListener(v -> openChat(userId, name, avatarUrl)); return r;
    }

    /**
     * Media type overrides the text and an empty result becomes "Say hi!"; for example type
     * "audio" with lastMine true gives "You: 🎤 Voice message", and empty text of no special type
     * gives "Say hi!".
     */
    private String messagePreview(String text, String type, boolean mine) {
        String preview = text == null ? "" : text;
        if ("image".equals(type)) preview = "📷 Photo";
        else if ("audio".equals(type)) preview = "🎤 Voice message";
        if (preview.isEmpty()) preview = "Say hi!";
        return mine ? "You: " + preview : preview;
    }

    /**
     * Returns without navigating when the id is null or empty, so rows without a userId do nothing
     * on avatar tap.
     */
    private void openUserProfile(String userId) {
        if (userId == null || userId.isEmpty()) return;
        Intent p = new Intent(this, ProfileActivity.class);
        p.putExtra("userId", userId);
        startActivity(p);
    }

    /**
     * Two-argument form that opens the chat with an empty avatar URL.
     */
    private void openChat(String userId, String name) { openChat(userId, name, ""); }

    /**
     * Clears the unread count before launching, so the list already shows the conversation as read
     * when the user returns.
     */
    private void openChat(String userId, String name, String avatarUrl) {
        clearUnread(userId);
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("peerId", userId);
        i.putExtra("peerName", name);
        i.putExtra("peerAvatar", avatarUrl);
        startActivity(i);
    }

    /**
     * Zeroes the local unread count and redraws at once, then tells the server in the background;
     * the server call is queued even when there was no local conversation or no unread count.
     */
    private void clearUnread(String userId) {
        if (userId == null || userId.isEmpty()) return;
        JSONObject c = findConversation(userId);
        // Redraws only when the count actually changed, avoiding a needless rebuild of the whole
        // list.
        if (c != null && c.optInt("unread", 0) > 0) {
            try { c.put("unread", 0); } catch (Exception ignored) {}
            renderConversations(conversations);
        }
        executor.execute(() -> {
            try { ApiClient.post("/api/messages/" + userId + "/read", new JSONObject()); }
            catch (Exception ignored) {}
        });
    }

    /**
     * Uses the cyan and purple accents as the default row colours.
     */
    private LinearLayout chatRowShell() { return chatRowShell(Premium3D.CYAN, Premium3D.PURPLE); }

    /**
     * Common row frame for chats and the official row: padded, at least 76 dp high, clickable,
     * styled as a card with an 8 dp gap below.
     */
    private LinearLayout chatRowShell(int accentA, int accentB) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(this, 11), Ui.dp(this, 10), Ui.dp(this, 11), Ui.dp(this, 10)); r.setMinimumHeight(Ui.dp(this, 76)); r.setClickable(true);
        Premium3D.styleCard(r, accentA, accentB); Premium3D.press(r);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = Ui.dp(this, 8); r.setLayoutParams(lp);
        return r;
    }

    /**
     * Fixed 56 dp square that matches the outer size set in avatarFrame, centred vertically
     * against the text column.
     */
    private LinearLayout.LayoutParams avatarLayoutParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56));
        p.rightMargin = Ui.dp(this, 12);
        p.gravity = Gravity.CENTER_VERTICAL;
        return p;
    }

    /**
     * Draws a thin oval ring behind either the logo or a CircleAvatar; the logo is sized 52 dp
     * inside the 56 dp frame, leaving 2 dp of ring on each side.
     */
    private FrameLayout avatarFrame(String name, String avatarUrl, boolean official) {
        int outer = Ui.dp(this, 56); int inner = Ui.dp(this, 52);
        FrameLayout frame = new FrameLayout(this);
        GradientDrawable ring = new GradientDrawable(); ring.setShape(GradientDrawable.OVAL); ring.setColor(Color.TRANSPARENT);
        ring.setStroke(Math.max(1, Ui.dp(this, 1.5f)), 0x55D7DEEA); frame.setBackground(ring);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER);
        if (official) {
            ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.warachat_mark);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(ThemeColors.CARD_NAVY);
            // Clipping to the oval background outline keeps the logo inside the circle.
            logo.setBackground(bg); logo.setOutlineProvider(ViewOutlineProvider.BACKGROUND); logo.setClipToOutline(true);
            frame.addView(logo, lp);
        } else {
            // The CircleAvatar fills the whole frame and relies on its own inset to stay inside
            // the ring.
            CircleAvatar avatar = new CircleAvatar(this); avatar.setInset(5.5f); avatar.setAvatar(name, avatarUrl);
            frame.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        }
        frame.setLayoutParams(new LinearLayout.LayoutParams(outer, outer)); return frame;
    }

    /**
     * Picks a palette colour from the name's hash; masking with 0x7fffffff clears the sign bit so
     * the modulo is never negative, giving an index from 0 to 4, and a null name always maps to
     * index 0.
     */
    private int avatarColor(String name) {
        int hash = name == null ? 0 : name.hashCode();
        int[] palette = new int[]{0xFF3E5C85, 0xFF5B4B8A, 0xFF2E6F63, 0xFF7A4E3A, 0xFF4F5B66};
        return palette[(hash & 0x7fffffff) % palette.length];
    }

    /**
     * The badge is built hidden or visible through updateBadge, so creation and later updates
     * follow the same display rules.
     */
    private TextView badgeView(int count) {
        TextView badge = Ui.text(this, "", 10, Color.WHITE, true); badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(Ui.dp(this, 20)); badge.setMinHeight(Ui.dp(this, 20)); badge.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
        badge.setBackground(ApiClient.roundCard(ThemeColors.PURPLE_BRIGHT, Ui.dp(this, 10))); updateBadge(badge, count); return badge;
    }

    /**
     * Counts above 99 are capped, so 150 shows "99+" and 7 shows "7"; zero or negative counts hide
     * the badge entirely.
     */
    private void updateBadge(TextView badge, int count) {
        if (badge == null) return;
        if (count > 0) { badge.setText(count > 99 ? "99+" : String.valueOf(count)); badge.setVisibility(View.VISIBLE); }
        else { badge.setText(""); badge.setVisibility(View.GONE); }
    }

    /**
     * Adds a transparent 2 dp spacer between rows.
     */
    private void addDivider(LinearLayout parent) { parent.addView(new View(this), new LinearLayout.LayoutParams(-1, Ui.dp(this, 2))); }

    /**
     * Returns a new array sorted by update time, newest first, dropping any non-object entries; a
     * conversation with a missing or unparseable time gets 0 and sinks to the bottom.
     */
    private JSONArray sortedConversations(JSONArray arr) {
        List<JSONObject> list = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) list.add(o); }
        // Arguments are swapped in Long.compare (b before a) to produce descending order.
        Collections.sort(list, (a, b) -> Long.compare(conversationMs(b), conversationMs(a))); JSONArray out = new JSONArray();
        for (JSONObject o : list) out.put(o); return out;
    }

    private long conversationMs(JSONObject o) { return o == null ? 0L : parseTimestamp(o.optString("updatedAt", "")); }

    /**
     * Linear search of the cached conversations by userId; returns the live object, so edits to it
     * change what the next render shows.
     */
    private JSONObject findConversation(String userId) {
        if (userId == null) return null;
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject o = conversations.optJSONObject(i);
            if (o != null && userId.equals(o.optString("userId", ""))) return o;
        }
        return null;
    }

    /**
     * Applies an incoming socket message to the cached list: ignored while paused, for the user's
     * own or echoed messages, or for messages addressed to someone else.
     */
    private void onChatMessage(JSONObject m) {
        if (m == null || isFinishing() || !resumed) return;
        String sender = m.optString("senderId", ""); String me = Session.userId();
        // An empty sender is dropped, and so is a message whose sender is the signed-in user.
        if (sender.isEmpty() || (me != null && me.equals(sender))) return;
        if (m.optBoolean("echo", false)) return;
        String receiver = m.optString("receiverId", "");
        // A receiver id is checked only when both it and the session user id are present; messages
        // for another user are dropped.
        if (me != null && !receiver.isEmpty() && !me.equals(receiver)) return;
        // A sender with no existing conversation triggers a full reload instead of building a new
        // row locally.
        JSONObject c = findConversation(sender); if (c == null) { loadConversations(); return; }
        try { c.put("lastMessage", m.optString("content", "")); c.put("lastType", m.optString("mediaType", "")); c.put("lastMine", false);
            // Each message raises the unread count by one, and a missing createdAt is replaced by
            // the current UTC time so the conversation sorts to the top on the next render.
            c.put("unread", c.optInt("unread", 0) + 1); String created = m.optString("createdAt", ""); c.put("updatedAt", created.isEmpty() ? nowIso() : created); } catch (Exception ignored) {}
        // Re-rendering re-sorts the list, moving this conversation to its new position.
        renderConversations(conversations);
    }

    /**
     * Formats a timestamp for chat rows: clock time for today, "Yesterday" for the previous
     * calendar day, otherwise a short day/month/year date; unparseable input gives an empty
     * string.
     */
    private String chatTime(String raw) {
        long ms = parseTimestamp(raw); if (ms <= 0) return "";
        Calendar now = Calendar.getInstance(); Calendar then = Calendar.getInstance(); then.setTimeInMillis(ms);
        // Compares both year and day of year, since matching day of year alone would also match
        // the same day in another year.
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
            return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(ms));
        // Cloning now and stepping back one day handles year boundaries, where yesterday has a
        // different year.
        Calendar yesterday = (Calendar) now.clone(); yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) return "Yesterday";
        return new SimpleDateFormat("dd/MM/yy", Locale.US).format(new Date(ms));
    }

    /**
     * Accepts numeric epoch values or ISO-like date strings and returns milliseconds, or 0 when
     * nothing matches.
     */
    private long parseTimestamp(String raw) {
        if (raw == null) return 0L; String s = raw.trim(); if (s.isEmpty()) return 0L;
        // Positive numbers below 100000000000 are read as seconds and scaled, so 1700000000
        // becomes 1700000000000 ms, while a 13-digit value is already milliseconds.
        try { long n = Long.parseLong(s); if (n > 0) return n < 100000000000L ? n * 1000L : n; } catch (Exception ignored) {}
        boolean utc = false;
        // A trailing Z marks the string as UTC and is removed before parsing; without it the
        // string is read in the device's default time zone.
        if (s.endsWith("Z") || s.endsWith("z")) { utc = true; s = s.substring(0, s.length() - 1); }
        // A space between date and time is turned into the T the patterns expect.
        s = s.replace(' ', 'T');
        int dot = s.indexOf('.'); if (dot >= 0 && s.length() > dot + 4) s = s.substring(0, dot + 4);
        // A fraction selects the millisecond pattern first and then the six-digit pattern;
        // otherwise only whole seconds are tried.
        String[] patterns = s.indexOf('.') >= 0
                ? new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSSSSS"}
                : new String[]{"yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            // Strict parsing rejects out-of-range fields instead of rolling them over into the
            // next unit.
            try { SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US); f.setLenient(false);
                f.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
                Date d = f.parse(s); if (d != null) return d.getTime(); } catch (Exception ignored) {}
        }
        return 0L;
    }

    /**
     * Current time as a UTC ISO string with milliseconds and a Z, in the same shape that
     * parseTimestamp reads back.
     */
    private String nowIso() { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date()); }
    /**
     * Accepts the payload either as a JSONObject or as text to parse, then handles it on the UI
     * thread; malformed payloads are dropped silently.
     */
    private final Emitter.Listener chatMessageListener = args -> { if (args == null || args.length == 0) return; try { final JSONObject m = args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject(String.valueOf(args[0])); runOnUiThread(() -> onChatMessage(m)); } catch (Throwable ignored) {} };
    /**
     * Any deleted message reloads the whole conversation list, but only while the screen is
     * resumed.
     */
    private final Emitter.Listener chatDeletedListener = args -> runOnUiThread(() -> { if (resumed && !isFinishing()) loadConversations(); });
    /**
     * New statuses reload the status list only while the Status tab is showing.
     */
    private final Emitter.Listener statusNewListener = args -> runOnUiThread(() -> { if (resumed && !isFinishing() && tab == 1) loadStatuses(); });
    /**
     * Safe to call repeatedly: it returns early if there is no socket yet or the same one is
     * already bound, and moves all three listeners off the old socket before attaching them to a
     * new one.
     */
    private void bindChatSocket() { ConnectionManager.get().connect(this); Socket s = ConnectionManager.get().socket(); if (s == null || s == chatSocket) return; if (chatSocket != null) { chatSocket.off("chat:message", chatMessageListener); chatSocket.off("chat:deleted", chatDeletedListener); chatSocket.off("status:new", statusNewListener); } chatSocket = s; chatSocket.on("chat:message", chatMessageListener); chatSocket.on("chat:deleted", chatDeletedListener); chatSocket.on("status:new", statusNewListener); }
    /**
     * Detaches all three listeners and forgets the socket so a later bind attaches again.
     */
    private void unbindChatSocket() { if (chatSocket != null) { chatSocket.off("chat:message", chatMessageListener); chatSocket.off("chat:deleted", chatDeletedListener); chatSocket.off("status:new", statusNewListener); chatSocket = null; } }

    // ───────────── STATUS ─────────────
    private void renderStatusTab() {
        statusCol = new LinearLayout(this);
        statusCol.setOrientation(LinearLayout.VERTICAL);
        statusCol.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 24));
        statusCol.addView(Ui.margin(this, Ui.text(this, "Loading status updates…", 14, ThemeColors.TEXT_MUTED), 6, 0));

        // A FrameLayout lets the button column sit over the scroll view instead of below it.
        FrameLayout container = new FrameLayout(this);
        ScrollView sc = new ScrollView(this); sc.setClipChildren(false); sc.addView(statusCol);
        container.addView(sc, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout fabs = new LinearLayout(this); fabs.setOrientation(LinearLayout.VERTICAL); fabs.setGravity(Gravity.CENTER_HORIZONTAL);
        fabs.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        fabs.setBackground(Premium3D.glassBg(this, Premium3D.CYAN, Premium3D.PINK, 34));
        fabs.setElevation(Ui.dp(this, 12));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        // The 75 dp bottom margin keeps the buttons above the bottom of the content area.
        flp.setMargins(0, 0, Ui.dp(this, 16), Ui.dp(this, 75)); container.addView(fabs, flp);
        FrameLayout pencil = StatusUi.iconCircle(this, R.drawable.ic_status_pen,
                Premium3D.CYAN, Premium3D.PURPLE, 46, "Write a text status");
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)); plp.bottomMargin = Ui.dp(this, 8);
        fabs.addView(pencil, plp);
        // The "mode" extra tells StatusComposerActivity whether the text or photo composer was
        // chosen.
        pencil.setOnClickListener(v -> { Intent i = new Intent(this, StatusComposerActivity.class); i.putExtra("mode", "text"); startActivity(i); });
        FrameLayout camera = StatusUi.iconCircle(this, R.drawable.ic_attach_camera,
                Premium3D.PINK, Premium3D.ORANGE, 58, "Add a photo status");
        fabs.addView(camera, new LinearLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 58)));
        camera.setOnClickListener(v -> { Intent i = new Intent(this, StatusComposerActivity.class); i.putExtra("mode", "photo"); startActivity(i); });

        content.addView(container, new LinearLayout.LayoutParams(-1, -1));
        loadStatuses();
    }

    /**
     * A failed or malformed response leaves groups null, which renders as if there were no
     * statuses.
     */
    private void loadStatuses() { executor.execute(() -> {
        JSONArray groups = null;
        try { groups = new JSONObject(ApiClient.get("/api/stories")).optJSONArray("statuses"); } catch (Exception ignored) {}
        final JSONArray g = groups; runOnUiThread(() -> renderStatuses(g));
    }); }

    /**
     * Rebuilds the whole column: the user's own status, then unseen groups, then viewed groups,
     * each under its own section heading.
     */
    private void renderStatuses(JSONArray groups) {
        // Does nothing if the Status tab was never built.
        if (statusCol == null) return;
        statusCol.removeAllViews();
        statusCol.addView(Premium3D.section(this, "MY STATUS", Premium3D.PINK));

        JSONObject mine = null;
        JSONArray unseen = new JSONArray(), viewed = new JSONArray();
        if (groups != null) for (int i = 0; i < groups.length(); i++) { JSONObject g = groups.optJSONObject(i); if (g == null) continue;
            // Each group lands in exactly one bucket; "mine" takes priority over "unseen", and if
            // several groups are marked mine the last one wins.
            if (g.optBoolean("mine", false)) mine = g; else if (g.optBoolean("unseen", false)) unseen.put(g); else viewed.put(g); }

        statusCol.addView(myStatusRow(mine));
        statusCol.addView(Premium3D.section(this, "RECENT UPDATES", Premium3D.ORANGE));

        // With no unseen groups a placeholder card takes their place, while the viewed section
        // below is still drawn if it has entries.
        if (unseen.length() == 0) {
            LinearLayout empty = new LinearLayout(this); empty.setOrientation(LinearLayout.HORIZONTAL);
            empty.setGravity(Gravity.CENTER_VERTICAL); empty.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
            empty.setBackground(StatusUi.vibrantBg(this, Premium3D.PURPLE, Premium3D.CYAN, 20));
            empty.setElevation(Ui.dp(this, 5));
            ImageView spark = new ImageView(this); spark.setImageResource(R.drawable.ic_status_sparkle);
            spark.setColorFilter(Color.WHITE);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26)); slp.rightMargin = Ui.dp(this, 11); empty.addView(spark, slp);
            TextView emptyText = Ui.text(this, "No new updates yet.\nShare the first moment!", 13, Color.WHITE, true); emptyText.setLineSpacing(0, 1.12f);
            empty.addView(emptyText, Ui.weight()); statusCol.addView(Ui.margin(this, empty, 4, 8));
        } else for (int i = 0; i < unseen.length(); i++) { JSONObject g = unseen.optJSONObject(i); if (g != null) statusCol.addView(statusRow(g)); }

        // The viewed heading appears only when there is at least one viewed group.
        if (viewed.length() > 0) { statusCol.addView(Premium3D.section(this, "VIEWED UPDATES", Premium3D.PURPLE));
            for (int i = 0; i < viewed.length(); i++) { JSONObject g = viewed.optJSONObject(i); if (g != null) statusCol.addView(statusRow(g)); } }

        // Every child, headings included, is passed to animateIn with its position in the column.
        for (int i = 0; i < statusCol.getChildCount(); i++) StatusUi.animateIn(statusCol.getChildAt(i), i);
    }

    /**
     * Shows the user's own status summary; the whole row opens the user's statuses when there are
     * any and the composer otherwise, while the plus button always opens the composer.
     */
    private LinearLayout myStatusRow(JSONObject mine) {
        // The update count is the length of the group's items array, and zero when there is no
        // group or no items.
        int count = 0; if (mine != null) { JSONArray items = mine.optJSONArray("items"); count = items == null ? 0 : items.length(); }
        final int total = count; String myName = Session.name();
        String myAvatar = mine == null ? "" : mine.optString("avatarUrl", "");
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 12), Ui.dp(this, 13));
        r.setBackground(StatusUi.vibrantBg(this, Premium3D.PINK, Premium3D.PURPLE, 22));
        r.setElevation(Ui.dp(this, 8));
        Premium3D.press(r);
        r.addView(ringAvatar(myName, myAvatar, Premium3D.GOLD, 60));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(this, 13), 0, Ui.dp(this, 8), 0);
        String myTime = mine != null ? timeAgo(mine.optString("updatedAt", "")) : "";
        TextView nameView = Ui.text(this, "My Status", 17, Color.WHITE, true);
        nameView.setShadowLayer(Ui.dp(this, 6), 0, 0, Lux.alpha(Premium3D.PINK, 170));
        col.addView(nameView);
        // For example 3 items with an update time two hours ago gives "2h ago · 3 updates", and
        // one item with no time gives "Just now · 1 update".
        String statusLine = count == 0 ? "Tap to add your first update" :
                ((myTime.isEmpty() ? "Just now" : myTime) + " · " + count + (count == 1 ? " update" : " updates"));
        TextView sub = Ui.text(this, statusLine, 12, Lux.alpha(Color.WHITE, 215)); sub.setPadding(0, Ui.dp(this, 2), 0, 0);
        col.addView(sub); r.addView(col, Ui.weight());
        FrameLayout add = StatusUi.iconCircle(this, R.drawable.ic_nav_plus,
                Premium3D.GOLD, Premium3D.ORANGE, 46, "Add status");
        // Opens the composer without a "mode" extra, unlike the floating buttons.
        add.setOnClickListener(v -> startActivity(new Intent(this, StatusComposerActivity.class)));
        r.addView(add, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
        r.setOnClickListener(v -> { if (total > 0) startActivity(new Intent(this, StatusMyActivity.class)); else startActivity(new Intent(this, StatusComposerActivity.class)); });
        return Ui.margin(this, r, 0, Ui.dp(this, 9));
    }

    /**
     * One row per other user's status group; unseen groups get warmer colours, higher elevation, a
     * gold ring and a NEW badge.
     */
    private LinearLayout statusRow(JSONObject g) {
        String userId = g.optString("userId", ""); String name = g.optString("name", "User"); String avatar = g.optString("avatarUrl", "");
        boolean unseen = g.optBoolean("unseen", false); JSONArray items = g.optJSONArray("items"); int count = items == null ? 0 : items.length();
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(this, 13), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        r.setBackground(StatusUi.vibrantBg(this, unseen ? Premium3D.PINK : Premium3D.PURPLE, unseen ? Premium3D.ORANGE : Premium3D.CYAN, 22));
        r.setElevation(Ui.dp(this, unseen ? 8 : 5));
        Premium3D.press(r);
        r.addView(ringAvatar(name, avatar, unseen ? Premium3D.GOLD : Premium3D.TEAL, 58));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        TextView nameView = Ui.text(this, name, 16, Color.WHITE, true);
        nameView.setShadowLayer(Ui.dp(this, 5), 0, 0, Lux.alpha(ThemeColors.SHADOW, 190));
        col.addView(nameView);
        TextView sub = Ui.text(this, statusSubtitle(g), 12, Lux.alpha(Color.WHITE, 210)); sub.setMaxLines(1);
        sub.setEllipsize(TextUtils.TruncateAt.END); sub.setPadding(0, Ui.dp(this, 2), 0, 0);
        col.addView(sub); r.addView(col, Ui.weight());
        if (unseen) {
            TextView badge = Ui.text(this, "NEW", 9, Color.WHITE, true);
            badge.setLetterSpacing(.08f); badge.setGravity(Gravity.CENTER); badge.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
            badge.setBackground(StatusUi.vibrantBg(this, Premium3D.CYAN, Premium3D.BLUE, 11));
            badge.setElevation(Ui.dp(this, 4));
            r.addView(badge);
        }
        // The viewer is opened by user id and name, and the name falls back to "Status" here
        // rather than "User".
        r.setOnClickListener(v -> openStatusViewer(g.optString("userId", ""), g.optString("name", "Status")));
        return Ui.margin(this, r, 0, Ui.dp(this, 9));
    }

    /**
     * Builds "count · time · text", adding text only when the newest item (the last in the array)
     * is a text status; for example 2 items, "5m ago" and a last text "hi" gives "2 updates · 5m
     * ago · hi".
     */
    private String statusSubtitle(JSONObject g) {
        JSONArray items = g.optJSONArray("items"); int n = items == null ? 0 : items.length();
        String last = "";
        if (n > 0) { JSONObject it = items.optJSONObject(n - 1); if (it != null && "text".equals(it.optString("kind"))) last = " · " + it.optString("content", ""); }
        String t = timeAgo(g.optString("updatedAt", "")); return (n == 1 ? "1 update" : n + " updates") + (t.isEmpty() ? "" : " · " + t) + last;
    }

    private void openStatusViewer(String userId, String name) { Intent i = new Intent(this, StatusViewerActivity.class); i.putExtra("statusUserId", userId); i.putExtra("statusUserName", name); startActivity(i); }
    /**
     * Ring width and gap are fixed; only the ring colour and the square size in dp vary between
     * callers.
     */
    private View ringAvatar(String name, String avatarUrl, int ringColor, int sizeDp) { CircleAvatar avatar = new CircleAvatar(this); avatar.setRing(ringColor, 2.5f, 4f); avatar.setAvatar(name, avatarUrl); avatar.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, sizeDp), Ui.dp(this, sizeDp))); return avatar; }
    /**
     * Treats a timestamp without a Z or plus sign as UTC, reads it to whole seconds and buckets
     * the age in seconds; any parse failure returns an empty string.
     */
    private String timeAgo(String iso) { if (iso == null || iso.isEmpty()) return ""; try { String s = iso.endsWith("Z") || iso.contains("+") ? iso : iso.replace(' ', 'T') + "Z"; SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); if (s.endsWith("Z")) s = s.substring(0, s.length() - 1); f.setLenient(true); long ms = f.parse(s).getTime() - FormatUtil.offsetMs(s); long diff = (System.currentTimeMillis() - ms) / 1000;
            // Examples: 45 s gives "just now", 5400 s gives "1h ago", 100000 s gives "Yesterday",
            // 200000 s gives "2d ago"; every whole day from two days on is counted this way.
            if (diff < 60) return "just now"; if (diff < 3600) return (diff / 60) + "m ago"; if (diff < 86400) return (diff / 3600) + "h ago"; if (diff < 172800) return "Yesterday"; return (diff / 86400) + "d ago";
        } catch (Exception e) { return ""; } }

    // ───────────── FRIENDS ─────────────
    private void renderFriendsTab() {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 24));
        col.addView(Premium3D.section(this, "PEOPLE", Premium3D.GREEN));
        col.addView(Ui.text(this, "Loading...", 14, ThemeColors.TEXT_MUTED));
        ScrollView sc = new ScrollView(this); sc.addView(col);
        content.addView(sc, new LinearLayout.LayoutParams(-1, -1));
        executor.execute(() -> {
            // The three requests run one after another in one try, so any failure shows a single
            // error instead of partial counts.
            try { JSONObject fr = new JSONObject(ApiClient.get("/api/friends")); JSONObject fw = new JSONObject(ApiClient.get("/api/friends/following")); JSONObject fa = new JSONObject(ApiClient.get("/api/friends/fans"));
                // len treats a missing array as zero, so absent lists display 0 rather than
                // failing.
                int friends = len(fr.optJSONArray("friends")); int following = len(fw.optJSONArray("users")); int fans = len(fa.optJSONArray("users"));
                // The lambda captures col directly, so the result fills this column even if the
                // user has since switched tabs.
                runOnUiThread(() -> { col.removeAllViews(); col.addView(Premium3D.section(this, "PEOPLE", Premium3D.GREEN));
                    LinearLayout stats = new LinearLayout(this); stats.setOrientation(LinearLayout.HORIZONTAL);
                    addStatCard(stats, friendStatCard("Friends", friends, Premium3D.CYAN, 0, "Mutual follows."), 0);
                    addStatCard(stats, friendStatCard("Following", following, Premium3D.PURPLE, 1, "People you follow."), 1);
                    addStatCard(stats, friendStatCard("Fans", fans, Premium3D.GOLD, 2, "They follow you."), 2);
                    LinearLayout.LayoutParams statsLp = new LinearLayout.LayoutParams(-1, -2); statsLp.bottomMargin = Ui.dp(this, 10); col.addView(stats, statsLp); });
            } catch (Exception e) { runOnUiThread(() -> { col.removeAllViews(); col.addView(Ui.text(this, "Could not load people.", 14, ThemeColors.TEXT_MUTED)); }); } });
    }

    private int len(JSONArray a) { return a == null ? 0 : a.length(); }
    /**
     * Equal widths through weight 1, with a gap before every card after the first.
     */
    private void addStatCard(LinearLayout row, View card, int index) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); if (index > 0) lp.leftMargin = Ui.dp(this, 7); row.addView(card, lp); }
    /**
     * subtab picks the second accent colour and is passed as the "tab" extra, so card 0, 1 or 2
     * opens the matching FriendsActivity tab.
     */
    private LinearLayout friendStatCard(String label, int count, int color, int subtab, String hint) { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 11)); int accentB = subtab == 0 ? Premium3D.BLUE : subtab == 1 ? Premium3D.MAGENTA : Premium3D.ORANGE; Premium3D.styleCard(r, color, accentB); Premium3D.press(r); TextView title = Ui.text(this, label.toUpperCase(), 9, Lux.lighten(color, .25f), true); title.setLetterSpacing(.06f); r.addView(title); TextView value = Ui.text(this, String.valueOf(count), 27, Color.WHITE, true); value.setPadding(0, Ui.dp(this, 2), 0, 0); r.addView(value); TextView body = Ui.text(this, hint, 9, ThemeColors.TEXT_SECONDARY, false); body.setMaxLines(2); body.setEllipsize(TextUtils.TruncateAt.END); body.setPadding(0, Ui.dp(this, 3), 0, 0); r.addView(body); r.setOnClickListener(v -> { Intent i = new Intent(this, FriendsActivity.class); i.putExtra("tab", subtab); startActivity(i); }); return r; }

    // ───────────── FAMILY ─────────────
    private void renderFamilyTab() {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 24));
        col.addView(familyActions());
        col.addView(Premium3D.section(this, "MY FAMILIES", Premium3D.PURPLE)); col.addView(Ui.text(this, "Loading...", 14, ThemeColors.TEXT_MUTED));
        col.addView(Premium3D.section(this, "JOIN REQUESTS", Premium3D.GOLD)); col.addView(Ui.text(this, "Loading...", 14, ThemeColors.TEXT_MUTED));
        ScrollView sc = new ScrollView(this); sc.addView(col);
        content.addView(sc, new LinearLayout.LayoutParams(-1, -1));
        loadFamilyTab(col);
    }

    /**
     * Fetches the user's families and pending join requests in sequence; both must succeed, or the
     * column is replaced by one error line and the action buttons are gone too.
     */
    private void loadFamilyTab(LinearLayout col) {
        executor.execute(() -> {
            try { JSONObject mine = new JSONObject(ApiClient.get("/api/families/mine")); JSONObject reqs = new JSONObject(ApiClient.get("/api/families/requests/mine")); JSONArray families = mine.optJSONArray("families"), requests = reqs.optJSONArray("requests");
                // Rebuilds from scratch, including fresh action buttons, so the placeholders drawn
                // by renderFamilyTab never remain.
                runOnUiThread(() -> { col.removeAllViews(); col.addView(familyActions());
                    col.addView(Premium3D.section(this, "MY FAMILIES", Premium3D.PURPLE));
                    if (families == null || families.length() == 0) col.addView(Ui.margin(this, Ui.text(this, "You are not in any family yet.\nCreate or join one to unlock family chat.", 14, ThemeColors.TEXT_MUTED), 4, 0));
                    else for (int i = 0; i < families.length(); i++) { JSONObject o = families.optJSONObject(i); if (o != null) col.addView(familyRow(o)); }
                    col.addView(Premium3D.section(this, "JOIN REQUESTS", Premium3D.GOLD));
                    if (requests == null || requests.length() == 0) col.addView(Ui.margin(this, Ui.text(this, "No pending requests.", 14, ThemeColors.TEXT_MUTED), 4, 0));
                    else for (int i = 0; i < requests.length(); i++) { JSONObject o = requests.optJSONObject(i); if (o != null) { LinearLayout t = Ui.margin(this, Ui.text(this, "• Request to join \"" + o.optString("familyName", "a family") + "\" is pending approval", 14, ThemeColors.TEXT_SECONDARY), 4, 4); col.addView(t); } }
                });
            } catch (Exception e) { runOnUiThread(() -> { col.removeAllViews(); col.addView(Ui.text(this, "Could not load families.", 14, ThemeColors.TEXT_MUTED)); }); }
        });
    }

    /**
     * Two equal-width buttons that start the create-family and family-search screens.
     */
    private LinearLayout familyActions() { LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); TextView create = Premium3D.pill(this, "＋  CREATE FAMILY", Premium3D.GOLD, Premium3D.ORANGE, true); create.setOnClickListener(v -> startActivity(new Intent(this, CreateFamilyActivity.class))); actions.addView(create, new LinearLayout.LayoutParams(0, -2, 1)); TextView find = Premium3D.pill(this, "🔍  SEARCH", Premium3D.PURPLE, Premium3D.CYAN, false); find.setOnClickListener(v -> startActivity(new Intent(this, FamilySearchActivity.class))); LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -2, 1); fp.leftMargin = Ui.dp(this, 8); actions.addView(find, fp); return actions; }
    /**
     * Owners get gold styling in the card, the avatar ring and the role badge; every other role
     * uses purple and cyan.
     */
    private LinearLayout familyRow(JSONObject o) { String fid = o.optString("id", ""); String fname = o.optString("name", "Family"); String ownerId = o.optString("ownerId", ""), ownerName = o.optString("ownerName", ""), ownerIdNum = o.optString("ownerUserIdNum", ""); int members = o.optInt("members", 0); String role = o.optString("myRole", "member"); LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(10, 10, 10, 10); r.setClipChildren(false); Premium3D.styleCard(r, "owner".equals(role) ? Premium3D.GOLD : Premium3D.PURPLE, "owner".equals(role) ? Premium3D.ORANGE : Premium3D.CYAN); Premium3D.press(r);
        // The avatar shows the owner's name when known and otherwise the family name, and tapping
        // it opens the owner's profile.
        CircleAvatar avatar = new CircleAvatar(this); avatar.setRing("owner".equals(role) ? Premium3D.GOLD : Premium3D.CYAN, 1.8f, 3f); avatar.setAvatar(ownerName.isEmpty() ? fname : ownerName, o.optString("ownerAvatarUrl", "")); LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)); alp.rightMargin = Ui.dp(this, 12); r.addView(avatar, alp); avatar.setOnClickListener(v -> openOwnerProfile(ownerId));
        // The detail line shows "Owner name · N members" when an owner name exists, otherwise just
        // "N members".
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(0, 0, Ui.dp(this, 4), 0); col.addView(Ui.text(this, fname, 16, Color.WHITE, true)); String detail = members + " members"; if (!ownerName.isEmpty()) detail = "Owner " + ownerName + " · " + detail; col.addView(Ui.text(this, detail, 11.5f, ThemeColors.TEXT_MUTED)); if (!ownerIdNum.isEmpty()) col.addView(Ui.text(this, "Owner ID " + ownerIdNum, 10.5f, ThemeColors.TEXT_MUTED)); r.addView(col, Ui.weight());
        TextView roleBadge = Ui.text(this, role.toUpperCase(), 9.5f, "owner".equals(role) ? ThemeColors.GOLD : ThemeColors.TEXT_SECONDARY, true); Ui.chip(roleBadge); roleBadge.setBackground(Premium3D.glassBg(this, "owner".equals(role) ? Premium3D.GOLD : Premium3D.PURPLE, "owner".equals(role) ? Premium3D.PURPLE : Premium3D.CYAN, 14)); r.addView(roleBadge);
        // The chat button opens the family chat, while a tap elsewhere on the row opens the member
        // list.
        FrameLayout chatBox = new FrameLayout(this); chatBox.setBackground(Premium3D.glassBg(this, Premium3D.CYAN, Premium3D.PURPLE, 22)); chatBox.setContentDescription("Open family chat"); PremiumIcons chat = new PremiumIcons(this); chat.setIcon(2); chatBox.addView(chat, new FrameLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26), Gravity.CENTER)); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)); cp.setMargins(Ui.dp(this, 8), 0, 0, 0); r.addView(chatBox, cp); chatBox.setOnClickListener(v -> { Intent i = new Intent(this, FamilyChatActivity.class); i.putExtra("familyId", fid); i.putExtra("familyName", fname); startActivity(i); });
        r.setOnClickListener(v -> { Intent i = new Intent(this, FamilyMembersActivity.class); i.putExtra("familyId", fid); i.putExtra("familyName", fname); startActivity(i); });
        return Ui.margin(this, r, 0, Ui.dp(this, 8)); }
    /**
     * Ignores a null or empty owner id, so rows without one do nothing on avatar tap.
     */
    private void openOwnerProfile(String userId) { if (userId == null || userId.isEmpty()) return; Intent i = new Intent(this, ProfileActivity.class); i.putExtra("userId", userId); startActivity(i); }

    /**
     * Marks the screen resumed and rebinds in case the connection produced a new socket while
     * away.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; bindChatSocket();
        // Skips the redraw when NavHelper.consumeTabSwitch() returns true; otherwise redraws the
        // current tab only once some content exists, without the entry animation.
        if (NavHelper.consumeTabSwitch()) return; if (content != null && content.getChildCount() > 0) renderTab(tab); }
    /**
     * Clearing the flag makes socket handlers ignore events until the next onResume.
     */
    @Override protected void onPause() { super.onPause(); resumed = false; }
    /**
     * Releases in reverse of setup: socket listeners, the presence listener, any pending debounced
     * refresh, then the worker thread.
     */
    @Override protected void onDestroy() { super.onDestroy(); unbindChatSocket(); ConnectionManager.get().removePresenceListener(presenceListener); presenceUi.removeCallbacks(presenceRefresh); executor.shutdownNow(); }
}
