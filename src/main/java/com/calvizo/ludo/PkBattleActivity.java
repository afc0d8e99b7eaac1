/*
 * Drives a live two-player battle scoreboard whose views are all built in code, with the server as
 * the only source of scores. onCreate builds the views, queues a REST load on a single background
 * thread, and opens a socket.io connection shortly after. Full state objects from the initial
 * load, later reloads and the pk:result and pk:state_sync events all pass through apply, which
 * redraws both cards, scores, timer, gift lines and the overlay. Score and timer events patch only
 * their own views between full reloads. Network work runs on ioExecutor and posts its results to
 * the main-thread Handler, so state and the views are read and written only on the main thread.
 */
package com.calvizo.ludo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PK Battle live scoreboard. Shows the match state delivered by the server
 * over REST and socket.io; scores come only from the server.
 */
public class PkBattleActivity extends BaseActivity {

    /**
     * Intent extra key read in onCreate; when it is missing or empty, load looks up the active
     * match instead and adopts its id.
     */
    public static final String EXTRA_MATCH_ID = "pkMatchId";
    /**
     * Private preference file that holds only the "sound" flag here.
     */
    private static final String PREFS = "wara_pk";

    /**
     * Volatile because load's background task may assign it while the socket connect callback
     * reads it on a socket thread and the main thread reads it too.
     */
    private volatile String matchId;
    /**
     * Last state passed to apply; null until the first successful load. opponentId, sendGift,
     * confirmAbandon and updateTimer all read it.
     */
    private JSONObject state;

    private Socket socket;
    /**
     * A single thread runs REST calls one at a time in submission order, so the reconnect posted
     * by onResume queues behind the load queued in onCreate.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Tone volume 60 on a 0–100 scale on the music stream; released in onDestroy.
     */
    private final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
    private boolean soundOn = true;
    /**
     * True when the system animator duration scale is 0; it disables the VS pop, timer pulse,
     * overlay scale-ins and the enlarged leader card.
     */
    private boolean reducedMotion = false;

    // UI
    private FrameLayout root;
    private FrameLayout overlay;
    private LinearLayout cardA, cardB;
    private CircleAvatar avatarA, avatarB;
    /**
     * countdown is reassigned each time showCountdown builds a new box.
     */
    private TextView nameA, nameB, metaA, metaB, scoreA, scoreB, diff, timer, connection, lastGift,
            countdown, topGifter;
    private View resultCard;
    private ScoreBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        // The extra can be absent, leaving matchId null; load treats null and empty alike.
        matchId = getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_MATCH_ID);
        soundOn = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("sound", true);
        float anim = 1f;
        // Reading the global setting may throw; the fallback of 1 keeps animations on.
        try { anim = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f); }
        catch (Exception ignored) {}
        reducedMotion = anim == 0f;

        // build must come before load, because apply writes into the views build creates.
        build();
        load();
        // Socket setup is deferred 350 ms on the main thread. The connect handler sends pk:sync
        // with whatever matchId is known then, and load also sends its own pk:sync once it learns
        // the id if the socket is already connected.
        ui.postDelayed(this::connectSocket, 350);
    }

    // ================= layout =================
    private void build() {
        // root stacks the main column and the overlay; overlay is added last so countdown and
        // result boxes draw above everything.
        root = new FrameLayout(this);
        root.setBackground(StatusUi.background(this, Premium3D.GOLD, Premium3D.PINK, Premium3D.PURPLE));

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 18));

        // top bar
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout back = StatusUi.iconCircle(this, R.drawable.ic_status_close, Premium3D.PINK,
                ThemeColors.RED_ERROR, 38, "Leave PK");
        // Same path as the system back button, so leaving mid-match always asks first.
        back.setOnClickListener(v -> confirmAbandon());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(Ui.dp(this, 10), 0, 0, 0);
        TextView kicker = Ui.text(this, "ROYAL PK BATTLE", 9, Premium3D.GOLD, true);
        kicker.setLetterSpacing(0.16f);
        titles.addView(kicker);
        // Placeholder until the first updateTimer call.
        timer = Ui.text(this, "05:00", 24, Color.WHITE, true);
        titles.addView(timer);
        top.addView(titles, Ui.weight());

        connection = Ui.text(this, "● connecting", 9, ThemeColors.GOLD, true);
        top.addView(connection);
        TextView sound = Ui.text(this, soundOn ? "🔊" : "🔇", 19, Color.WHITE);
        sound.setGravity(Gravity.CENTER);
        sound.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        // The toggle is persisted at once; the confirmation tone plays only when turning sound on,
        // since beep is silent while soundOn is false.
        sound.setOnClickListener(v -> {
            soundOn = !soundOn;
            sound.setText(soundOn ? "🔊" : "🔇");
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("sound", soundOn).apply();
            if (soundOn) beep(ToneGenerator.TONE_PROP_ACK);
        });
        top.addView(sound);
        main.addView(top);

        // ------- players -------
        LinearLayout players = new LinearLayout(this);
        players.setGravity(Gravity.CENTER);
        players.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 10));
        // Both cards get width 0 and weight 1, so they split the row equally around the VS label.
        cardA = playerCard(true);
        players.addView(cardA, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView vs = Ui.text(this, "VS", 24, Premium3D.GOLD, true);
        vs.setGravity(Gravity.CENTER);
        vs.setShadowLayer(Ui.dp(this, 8), 0, 0, Premium3D.PINK);
        players.addView(vs);
        cardB = playerCard(false);
        players.addView(cardB, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        main.addView(players);
        if (!reducedMotion) {
            // VS starts at 40% scale and fully transparent, then overshoots to full size.
            vs.setScaleX(0.4f); vs.setScaleY(0.4f); vs.setAlpha(0f);
            vs.animate().scaleX(1).scaleY(1).alpha(1).setDuration(420)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(2f)).start();
        }

        // ------- score energy bar -------
        bar = new ScoreBar(this);
        // -1 is MATCH_PARENT; the bar is full width and 22 dp tall.
        main.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(this, 22)));
        diff = Ui.text(this, "Draw", 12, Premium3D.GOLD, true);
        diff.setGravity(Gravity.CENTER);
        diff.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 8));
        main.addView(diff);

        // ------- last gift -------
        lastGift = Ui.text(this, "Gifts will animate here", 11, Lux.alpha(Color.WHITE, 180));
        lastGift.setGravity(Gravity.CENTER);
        main.addView(lastGift);
        topGifter = Ui.text(this, "", 12, Premium3D.CYAN, true);
        topGifter.setGravity(Gravity.CENTER);
        topGifter.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 12));
        main.addView(topGifter);
        TextView sendGift = Ui.text(this, "SEND GIFT", 13, Color.WHITE, true);
        sendGift.setGravity(Gravity.CENTER);
        sendGift.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        sendGift.setBackground(StatusUi.vibrantBg(this, Premium3D.GOLD, Premium3D.ORANGE, 20));
        sendGift.setElevation(Ui.dp(this, 8));
        Premium3D.press(sendGift);
        sendGift.setOnClickListener(v -> showGifts());
        main.addView(sendGift, new LinearLayout.LayoutParams(-1, -2));

        TextView note = Ui.text(this, "Score only from verified gifts.", 9.5f, Lux.alpha(Color.WHITE, 150));
        main.addView(note);

        root.addView(main, new FrameLayout.LayoutParams(-1, -1));
        // Starts empty; showCountdown and showResult replace its children.
        overlay = new FrameLayout(this);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    /**
     * Builds one player column and, as a side effect, stores its avatar, name, meta and score
     * views in the A fields when left is true or the B fields otherwise. It must run once per side
     * before apply or updateScores, which write those fields. Gold marks the left player and cyan
     * the right one.
     */
    private LinearLayout playerCard(boolean left) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
        col.setBackground(Premium3D.glassBg(this, left ? Premium3D.GOLD : Premium3D.CYAN, Premium3D.PURPLE, 22));
        col.setElevation(Ui.dp(this, 10));
        CircleAvatar av = new CircleAvatar(this);
        av.setRing(left ? Premium3D.GOLD : Premium3D.CYAN, 2.4f, 4f);
        col.addView(av, new LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 72)));
        TextView n = Ui.text(this, "Player", 14, Color.WHITE, true);
        n.setGravity(Gravity.CENTER);
        // A single line with an end ellipsis keeps a long name from widening its card.
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        n.setPadding(0, Ui.dp(this, 5), 0, 0);
        col.addView(n);
        TextView meta = Ui.text(this, "", 9.5f, Lux.alpha(Color.WHITE, 190));
        meta.setGravity(Gravity.CENTER);
        col.addView(meta);
        TextView score = Ui.text(this, "0", 25, left ? Premium3D.GOLD : Premium3D.CYAN, true);
        score.setGravity(Gravity.CENTER);
        score.setPadding(0, Ui.dp(this, 4), 0, 0);
        col.addView(score);
        if (left) { avatarA = av; nameA = n; metaA = meta; scoreA = score; }
        else { avatarB = av; nameB = n; metaB = meta; scoreB = score; }
        return col;
    }

    // ================= data =================
    private void load() {
        // Runs off the main thread. With a known matchId it asks PkApi.state for that match;
        // otherwise PkApi.active supplies both the id (empty if absent) and the state. The result
        // and the failure flag are then handed to the main thread in one post.
        ioExecutor.execute(() -> {
            JSONObject s = null;
            boolean failed = false;
            try {
                if (matchId != null && !matchId.isEmpty()) s = PkApi.state(matchId).optJSONObject("state");
                else {
                    JSONObject a = PkApi.active();
                    matchId = a.optString("matchId", "");
                    // Emitting touches the socket field, so it is posted to the main thread; when
                    // the socket is not yet connected, the connect handler sends pk:sync instead.
                    ui.post(() -> {
                        try { if (socket != null && socket.connected())
                            socket.emit("pk:sync", new JSONObject().put("matchId", matchId)); }
                        catch (Exception ignored) {}
                    });
                    s = a.optJSONObject("state");
                }
            } catch (ApiClient.ApiException e) { failed = e.code != 404; }
            catch (Exception e) { failed = true; }
            JSONObject fs = s;
            boolean loadFailed = failed;
            ui.post(() -> {
                // Example outcomes: no state after a failed request while an earlier state exists
                // keeps the old screen, as on a reload triggered by a gift event. No state with no
                // earlier state, or after a 404, shows a toast and finishes. Otherwise the new
                // state is applied.
                if (fs == null && loadFailed && state != null) return;
                if (fs == null) { toast("PK match not found"); finish(); return; }
                apply(fs);
            });
        });
    }

    private void apply(JSONObject s) {
        // Stored before the views update, so updateTimer below checks the new status.
        state = s;
        if (s == null) return;
        JSONObject a = s.optJSONObject("playerA");
        JSONObject b = s.optJSONObject("playerB");
        // A missing player object leaves that card showing its previous content.
        if (a != null) {
            avatarA.setAvatar(PkApi.name(a), PkApi.avatar(a));
            nameA.setText(PkApi.name(a));
            // Defaults give "Lv 1 · ID " when level and id are absent.
            metaA.setText("Lv " + a.optInt("level", 1) + " · ID " + a.optString("userIdNum", ""));
        }
        if (b != null) {
            avatarB.setAvatar(PkApi.name(b), PkApi.avatar(b));
            nameB.setText(PkApi.name(b));
            metaB.setText("Lv " + b.optInt("level", 1) + " · ID " + b.optString("userIdNum", ""));
        }
        updateScores(s.optLong("scoreA", 0), s.optLong("scoreB", 0));
        updateTimer(s.optInt("remainingSec", 0));
        updateTop(s);
        String status = s.optString("status", "");
        // countdown status shows the countdown box, completed shows the result box, and any other
        // status clears the overlay.
        if ("countdown".equals(status)) showCountdown("PK BATTLE", "Get ready…");
        else if ("completed".equals(status)) showResult(s);
        else {
            clearOverlay();
        }
        // Any applied state marks the connection live, even one delivered over REST.
        connection.setText("● live");
        connection.setTextColor(ThemeColors.GREEN_ONLINE);
    }

    /**
     * Example: a=1500, b=200 shows "1.5K" and "200", diff "<A name> +1.3K ahead" in gold, and
     * enlarges card A to 1.03. The name comes from the name view, so it reads "Player" until apply
     * sets names.
     */
    private void updateScores(long a, long b) {
        scoreA.setText(compact(a)); scoreB.setText(compact(b));
        bar.set(a, b);
        if (a == b) { diff.setText("Draw · " + compact(a)); diff.setTextColor(Premium3D.GOLD); }
        else {
            boolean left = a > b;
            long d = Math.abs(a - b);
            diff.setText((left ? nameA : nameB).getText() + " +" + compact(d) + " ahead");
            diff.setTextColor(left ? Premium3D.GOLD : Premium3D.CYAN);
        }
        // Only the leader is enlarged; on a draw or with reduced motion both cards return to scale
        // 1.
        cardA.setScaleX(!reducedMotion && a > b ? 1.03f : 1f);
        cardA.setScaleY(!reducedMotion && a > b ? 1.03f : 1f);
        cardB.setScaleX(!reducedMotion && b > a ? 1.03f : 1f);
        cardB.setScaleY(!reducedMotion && b > a ? 1.03f : 1f);
    }

    private void updateTimer(int sec) {
        // A completed match at zero shows 00:00 and keeps the previous color.
        if (sec <= 0 && state != null && "completed".equals(state.optString("status"))) {
            timer.setText("00:00");
            return;
        }
        // Example: 125 seconds gives "02:05".
        timer.setText(String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60));
        // Each update in the last ten seconds turns the text red, pulses it and beeps once; zero
        // or more than ten seconds resets the color to white.
        if (sec <= 10 && sec > 0) {
            timer.setTextColor(ThemeColors.RED_ERROR);
            if (!reducedMotion) timer.animate().scaleX(1.18f).scaleY(1.18f).setDuration(140).withEndAction(
                    () -> timer.animate().scaleX(1f).scaleY(1f).setDuration(140).start()).start();
            beep(93);
        } else {
            timer.setTextColor(Color.WHITE);
        }
    }

    /**
     * Only the first entry of gifts is shown; a missing or empty array leaves lastGift's previous
     * text in place.
     */
    private void updateTop(JSONObject s) {
        JSONArray gifts = s.optJSONArray("gifts");
        if (gifts != null && gifts.length() > 0) {
            JSONObject g = gifts.optJSONObject(0);
            if (g != null) lastGift.setText("🌹 " +
                    g.optString("senderName", "Player") + " → +" + compact(g.optLong("points", 0)));
        }
        JSONObject top = s.optJSONObject("topGifter");
        // The top gifter's id is matched against playerA and then playerB to show a name; an
        // unmatched id is shown as is.
        if (top == null || top.optString("id", "").isEmpty()) {
            topGifter.setText("");
        } else {
            String id = top.optString("id", "");
            String n = id;
            JSONObject a = s.optJSONObject("playerA");
            JSONObject b = s.optJSONObject("playerB");
            if (a != null && id.equals(a.optString("id"))) n = a.optString("name", id);
            else if (b != null && id.equals(b.optString("id"))) n = b.optString("name", id);
            topGifter.setText("👑 Top gifter: " + n + " · " + compact(top.optLong("points", 0)));
        }
    }

    /**
     * Each call discards the current overlay and rebuilds the box, so repeated pk:countdown events
     * replay the scale-in with the new text.
     */
    private void showCountdown(String title, String sub) {
        clearOverlay();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 28), Ui.dp(this, 30), Ui.dp(this, 28), Ui.dp(this, 30));
        box.setBackground(StatusUi.vibrantBg(this, Premium3D.PURPLE, Premium3D.PINK, 26));
        box.setElevation(Ui.dp(this, 20));
        countdown = Ui.text(this, title, 30, Premium3D.GOLD, true);
        countdown.setGravity(Gravity.CENTER);
        box.addView(countdown);
        TextView s = Ui.text(this, sub, 13, Color.WHITE, true);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, Ui.dp(this, 8), 0, 0);
        box.addView(s);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        overlay.addView(box, lp);
        if (!reducedMotion) {
            box.setScaleX(0.7f); box.setScaleY(0.7f);
            box.animate().scaleX(1).scaleY(1).setDuration(260)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.7f)).start();
        }
    }

    private void showResult(JSONObject s) {
        // myRole "A" compares the winner with playerA's id; any other value, including empty,
        // compares it with playerB's id.
        String my = s.optString("myRole", "");
        String winner = s.optString("winnerId", "");
        String me = "";
        if ("A".equals(my)) me = s.optJSONObject("playerA") != null ? s.optJSONObject("playerA").optString("id") : "";
        else me = s.optJSONObject("playerB") != null ? s.optJSONObject("playerB").optString("id") : "";
        String title; int color;
        // Example: an empty winnerId gives DRAW in gold. With myRole "B" and winnerId equal to
        // playerB's id it gives VICTORY; any other non-empty winner gives DEFEAT in red with the
        // NACK tone.
        if (winner.isEmpty()) { title = "DRAW"; color = Premium3D.GOLD; }
        else if (winner.equals(me)) { title = "VICTORY"; color = Premium3D.GOLD; }
        else { title = "DEFEAT"; color = ThemeColors.RED_ERROR; }
        clearOverlay();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 26), Ui.dp(this, 26), Ui.dp(this, 26), Ui.dp(this, 22));
        box.setBackground(StatusUi.vibrantBg(this, Premium3D.PURPLE, Premium3D.PINK, 26));
        box.setElevation(Ui.dp(this, 20));
        TextView t = Ui.text(this, title, 34, color, true);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(Ui.dp(this, 8), 0, 0, color);
        box.addView(t);
        // Scores are always shown A then B, whatever the viewer's role.
        TextView sc = Ui.text(this, compact(s.optLong("scoreA", 0)) + "  —  " + compact(s.optLong("scoreB", 0)),
                20, Color.WHITE, true);
        sc.setGravity(Gravity.CENTER);
        sc.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 4));
        box.addView(sc);
        TextView reason = Ui.text(this, "Reason: " + s.optString("endReason", "completed"), 10.5f,
                Lux.alpha(Color.WHITE, 200));
        reason.setGravity(Gravity.CENTER);
        box.addView(reason);
        TextView back = Ui.text(this, "BACK TO ROOM", 13, Color.WHITE, true);
        back.setGravity(Gravity.CENTER);
        back.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12));
        back.setBackground(StatusUi.vibrantBg(this, Premium3D.GOLD, Premium3D.ORANGE, 18));
        Premium3D.press(back);
        // Leaves without an abandon request, since the match is already over.
        back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.topMargin = Ui.dp(this, 16);
        box.addView(back, blp);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        overlay.addView(box, lp);
        if (!reducedMotion) {
            box.setAlpha(0f); box.setScaleX(0.8f); box.setScaleY(0.8f);
            box.animate().alpha(1).scaleX(1).scaleY(1).setDuration(320).start();
        }
        beep(title.equals("DEFEAT") ? ToneGenerator.TONE_PROP_NACK : ToneGenerator.TONE_PROP_ACK);
    }

    /**
     * Removes countdown or result boxes and resets resultCard.
     */
    private void clearOverlay() { overlay.removeAllViews(); resultCard = null; }

    // ============== gift shop ==============
    private void showGifts() {
        // Fetches the catalogue off the main thread; any exception leaves the array null and ends
        // in a toast.
        ioExecutor.execute(() -> {
            JSONArray gifts = null;
            try { gifts = PkApi.get("/api/gifts").optJSONArray("gifts"); } catch (Exception ignored) {}
            JSONArray arr = gifts;
            ui.post(() -> {
                if (arr == null) { toast("Could not load gifts"); return; }
                List<String> labels = new ArrayList<>();
                List<JSONObject> picks = new ArrayList<>();
                // Keeps at most 8 gifts, skipping null entries and the two ids excluded below.
                // labels and picks grow together, so the dialog index selects the matching gift.
                for (int i = 0; i < arr.length() && picks.size() < 8; i++) {
                    JSONObject g = arr.optJSONObject(i);
                    if (g == null) continue;
                    String id = g.optString("id", "");
                    if ("royal_wedding_ring".equals(id) || "breakup".equals(id)) continue;
                    labels.add(g.optString("icon", "🎁") + " " + g.optString("name", "Gift") +
                            " · " + g.optLong("price", 0) + " coins");
                    picks.add(g);
                }
                if (labels.isEmpty()) { toast("No gift available"); return; }
                new AlertDialog.Builder(this)
                        .setTitle("Send Gift")
                        .setItems(labels.toArray(new String[0]), (d, which) -> sendGift(picks.get(which)))
                        .setNegativeButton("Cancel", null).show();
            });
        });
    }

    /**
     * The receiver and room are read on the main thread before queuing, so the background task
     * never touches state. Each send carries qty 1 and a fresh "pk_" + UUID clientKey, and roomId
     * is added only when the state has a non-empty one. Scores are not changed here; they arrive
     * through socket events.
     */
    private void sendGift(JSONObject gift) {
        String receiver = opponentId();
        if (receiver.isEmpty()) { toast("Opponent not found"); return; }
        String room = state != null ? state.optString("roomId", "") : "";
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("receiverId", receiver);
                body.put("giftId", gift.optString("id", ""));
                body.put("qty", 1);
                body.put("clientKey", "pk_" + UUID.randomUUID());
                if (!room.isEmpty()) body.put("roomId", room);
                JSONObject res = PkApi.post("/api/gifts/send", body);
                ui.post(() -> {
                    // An ok of false shows the server's error text, or "Gift failed" when none is
                    // given.
                    if (res.optBoolean("ok", false)) { toast("Gift sent"); beep(ToneGenerator.TONE_PROP_ACK); }
                    else toast(res.optString("error", "Gift failed"));
                });
            } catch (Exception e) { ui.post(() -> toast("Gift failed")); }
        });
    }

    /**
     * myRole "A" targets playerB; any other role targets playerA. Returns "" when there is no
     * state or no opponent id.
     */
    private String opponentId() {
        if (state == null) return "";
        String my = state.optString("myRole", "");
        JSONObject op = "A".equals(my) ? state.optJSONObject("playerB") : state.optJSONObject("playerA");
        return op != null ? op.optString("id", "") : "";
    }

    // ============== socket ==============
    private void connectSocket() {
        try {
            IO.Options opts = new IO.Options();
            // Tries WebSocket first and falls back to long polling, with unlimited reconnect
            // attempts.
            opts.transports = new String[]{"websocket", "polling"};
            opts.reconnection = true;
            opts.reconnectionAttempts = Integer.MAX_VALUE;
            socket = IO.socket(ServerConfig.baseUrl(), opts);

            // Runs on every connect, including reconnects: it authenticates with the session token
            // before asking for a pk:sync of the current matchId. Listener callbacks arrive off
            // the main thread, which is why each one posts to ui.
            socket.on(Socket.EVENT_CONNECT, args -> {
                try {
                    socket.emit("auth", new JSONObject().put("token", Session.token()));
                    socket.emit("pk:sync", new JSONObject().put("matchId", matchId));
                    ui.post(() -> { connection.setText("● live"); connection.setTextColor(ThemeColors.GREEN_ONLINE); });
                } catch (Exception ignored) {}
            });
            socket.on(Socket.EVENT_DISCONNECT, args -> ui.post(() -> {
                connection.setText("● reconnecting"); connection.setTextColor(ThemeColors.GOLD);
            }));
            socket.on("pk:countdown", args -> ui.post(() -> {
                int sec = arg(args).optInt("seconds", 0);
                // seconds above 0 show the number; 0 or a missing value shows "GO!".
                showCountdown("PK BATTLE", sec > 0 ? String.valueOf(sec) : "GO!");
                beep(ToneGenerator.TONE_PROP_BEEP);
            }));
            socket.on("pk:started", args -> ui.post(() -> {
                clearOverlay();
                // durationSec defaults to 300, matching the initial "05:00" text.
                updateTimer(arg(args).optInt("durationSec", 300));
                beep(ToneGenerator.TONE_PROP_PROMPT);
            }));
            socket.on("pk:timer_update", args -> ui.post(() -> updateTimer(arg(args).optInt("remainingSec", 0))));
            socket.on("pk:timer_effect", args -> ui.post(() -> {
                int sec = arg(args).optInt("seconds", 0);
                // Beeps only at the 60, 30 and 10 second marks.
                if (sec == 60 || sec == 30 || sec == 10) beep(93);
            }));
            socket.on("pk:score_update", args -> ui.post(() -> {
                JSONObject o = arg(args);
                updateScores(o.optLong("scoreA", 0), o.optLong("scoreB", 0));
            }));
            socket.on("pk:gift_received", args -> ui.post(() -> {
                JSONObject o = arg(args);
                lastGift.setText("🎁 +" + compact(o.optLong("points", 0)) + " gift received");
                beep(ToneGenerator.TONE_PROP_ACK);
                // Shows the points right away, then reloads full state so scores, gift list and
                // top gifter catch up.
                load();
            }));
            // completed triggers a REST reload instead of reading its payload; result and
            // state_sync payloads are applied directly.
            socket.on("pk:completed", args -> ui.post(() -> load()));
            socket.on("pk:result", args -> ui.post(() -> apply(arg(args))));
            socket.on("pk:state_sync", args -> ui.post(() -> apply(arg(args))));
            socket.on("pk:player_disconnected", args -> ui.post(() -> {
                connection.setText("● opponent reconnecting"); connection.setTextColor(ThemeColors.GOLD);
            }));
            socket.on("pk:player_reconnected", args -> ui.post(() -> {
                connection.setText("● live"); connection.setTextColor(ThemeColors.GREEN_ONLINE);
            }));
            // Connects only after every listener is registered, so no early event lacks a handler.
            socket.connect();
        } catch (Exception ignored) {}
    }

    /**
     * Normalizes an event payload: the first argument as a JSONObject, or parsed from its string
     * form. A missing or unparsable payload gives an empty object, so handlers' opt calls fall
     * back to their defaults instead of seeing null.
     */
    private static JSONObject arg(Object[] args) {
        if (args == null || args.length == 0) return new JSONObject();
        Object a = args[0];
        try { return a instanceof JSONObject ? (JSONObject) a : new JSONObject(String.valueOf(a)); }
        catch (Exception e) { return new JSONObject(); }
    }

    private void confirmAbandon() {
        // A completed match closes at once; otherwise leaving needs confirmation.
        if (state != null && "completed".equals(state.optString("status"))) { finish(); return; }
        new AlertDialog.Builder(this)
                .setTitle("Leave PK Battle?")
                .setMessage("If you leave now, the opponent will win.")
                .setPositiveButton("Leave", (d, w) -> ioExecutor.execute(() -> {
                    // The abandon request is sent only when matchId is known, and the screen
                    // finishes after the request returns, whether it succeeded or not.
                    try { if (matchId != null && !matchId.isEmpty())
                        PkApi.post("/api/pk/" + matchId + "/abandon", new JSONObject()); }
                    catch (Exception ignored) {}
                    ui.post(this::finish);
                }))
                .setNegativeButton("Stay", null).show();
    }

    @Override public void onBackPressed() { confirmAbandon(); }

    /**
     * Sends pk:leave while paused but keeps the socket open for resume.
     */
    @Override protected void onPause() {
        super.onPause();
        try { if (socket != null && socket.connected())
            socket.emit("pk:leave", new JSONObject().put("matchId", matchId)); }
        catch (Exception ignored) {}
    }

    /**
     * Also runs on first start, queued after onCreate's load; with no matchId yet the reconnect
     * request is skipped.
     */
    @Override protected void onResume() {
        super.onResume();
        if (matchId != null && !matchId.isEmpty())
            ioExecutor.execute(() -> {
                try { PkApi.post("/api/pk/" + matchId + "/reconnect", new JSONObject()); }
                catch (Exception ignored) {}
            });
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Audio/socket cleanup ضروری
        try { if (socket != null) { socket.disconnect(); } } catch (Exception ignored) {}
        try { tone.release(); } catch (Exception ignored) {}
        // shutdownNow interrupts a running REST call and drops queued ones; removing Handler
        // callbacks drops pending posts, including a connectSocket still waiting out its delay.
        ioExecutor.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }

    /**
     * 110 ms tone; a no-op while muted, and tone errors are ignored.
     */
    private void beep(int type) {
        if (!soundOn) return;
        try { tone.startTone(type, 110); } catch (Exception ignored) {}
    }

    /**
     * Routed through runOnUiThread so it can be called from any thread.
     */
    private void toast(String s) { runOnUiThread(() -> ApiClient.toast(this, s)); }

    /**
     * Example: 2500 gives "2.5K" and 999 gives "999"; negative values fall through and print as
     * is.
     */
    private static String compact(long n) {
        if (n >= 1_000_000_000L) return String.format(Locale.US, "%.1fB", n / 1_000_000_000d);
        if (n >= 1_000_000L) return String.format(Locale.US, "%.1fM", n / 1_000_000d);
        if (n >= 1_000L) return String.format(Locale.US, "%.1fK", n / 1_000d);
        return String.valueOf(n);
    }

    /** Gold↔cyan energy bar; نمایش بصری state سرور، منبع واقعی امتیاز نیست. */
    private static final class ScoreBar extends View {
        /**
         * One Paint is reused for track, both fills and the divider; shaders are swapped between
         * draws.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private long a = 0, b = 0;
        ScoreBar(Context c) { super(c); }
        /**
         * Stores the scores and invalidates so onDraw runs with the new split.
         */
        void set(long sa, long sb) { a = sa; b = sb; invalidate(); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), rad = h / 2f;
            p.setColor(0x33000000);
            r.set(0, 0, w, h); c.drawRoundRect(r, rad, rad, p);
            // total is at least 1, so a 0–0 score gives split 0 without dividing by zero. Example:
            // w=300, a=3, b=1 gives split 225.
            long total = Math.max(1, a + b);
            float split = w * (float) a / total;
            p.setShader(new android.graphics.LinearGradient(0, 0, Math.max(1, split), h,
                    new int[]{Premium3D.GOLD, Premium3D.ORANGE}, null, android.graphics.Shader.TileMode.CLAMP));
            // The gold segment is at least one pill diameter wide, so its rounded left cap still
            // shows when A has no points.
            r.set(0, 0, Math.max(rad * 2, split), h); c.drawRoundRect(r, rad, rad, p);
            p.setShader(new android.graphics.LinearGradient(split, 0, w, h,
                    new int[]{Premium3D.CYAN, Premium3D.BLUE}, null, android.graphics.Shader.TileMode.CLAMP));
            // The cyan segment starts no later than one diameter from the right edge, keeping its
            // cap visible when B has no points.
            r.set(Math.min(w - rad * 2, split), 0, w, h); c.drawRoundRect(r, rad, rad, p);
            p.setShader(null);
            p.setColor(0xCCFFFFFF);
            // A 3-pixel white divider centered on split, clamped to the view's bounds.
            r.set(Math.max(0, split - 1.5f), 1, Math.min(w, split + 1.5f), h - 1); c.drawRoundRect(r, 2, 2, p);
        }
    }
}
