/*
 * Plays one server-run Ludo match. Each time the socket connects, the screen asks the server to
 * sync the match. Every reported state goes through onState to render, which passes it to the
 * board page, rebinds the four seats and panels by colour, plays the newest event and updates the
 * fallback controls. The first time the state is live, render also starts voice and music. Taps
 * from the board page or the fallback controls become roll, move, power, undo and auto requests,
 * each checked against the last state's turn and phase. A 250 ms tick counts the turn rings down
 * to a deadline set on each state, and showResult ends voice and music and lays a results card
 * over the screen, once. A static weak reference to the newest screen lets app-wide code ask
 * whether a match is live and pause it in the background.
 */
package com.calvizo.ludo;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tools.r8.annotations.LambdaMethod;
import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Ludo match screen, opened with the String extras "ludo_match_id" and "ludo_code". The server
 * runs the rules: this screen sends the player's rolls and moves, draws each state on the board page
 * (or on its own ROLL and pawn controls when the page cannot run), and carries the match's seats,
 * chat, gifts, voice and music.
 */
public class LudoMatchActivity extends BaseActivity implements LudoSocket.Listener, LudoGameWebView.Listener,
        LudoVoice.Listener, LudoMiniPlayer.Controller {
    /** Seat corners in the board's colours: red and yellow above it, blue and green below. */
    private static final String[] COLORS = {"red", "yellow", "blue", "green"};

    /**
     * The newest match screen, so that the app-wide hooks below can reach it. Held weakly, so that
     * a finished screen is not kept alive.
     */
    private static WeakReference<LudoMatchActivity> current = new WeakReference<>(null);

    /**
     * Background thread for gift catalogue loads and gift sends; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Both maps are keyed by colour and filled in build through seatRow. render, renderVoice and
     * renderVoiceLevels look up every colour in COLORS, so all four entries must exist.
     */
    private final Map<String, LudoSeatView> seats = new HashMap<>();
    private final Map<String, LudoPlayerPanel> panels = new HashMap<>();

    private String matchId = "";
    private String code = "";
    private String myUid = "";
    private LudoSocket socket;
    // Invites to another room, while this screen shows; joining one leaves this match first.
    private final ConnectionManager.LudoInviteListener inviteListener = invite -> {
        // Registered only between onResume and onPause, so a screen that is not in front shows no
        // invite prompt.
        if (!isFinishing()) LudoInvitePrompt.show(this, invite, () -> socket.leave(matchId));
    };
    private LudoGameWebView board;
    private LudoChatPanel chat;
    private LudoVoice voice;
    private LudoSfx sfx;
    private LudoHaptics haptics;
    private LudoMusic music;
    private FrameLayout root;
    private LudoMatchHeaderArt headerArt;
    private LudoDockButton micButton;
    private LudoDockButton speakerButton;
    private LudoDockButton autoButton;
    private TextView voiceStatus;
    private TextView powerChip;
    private View controls;
    private TextView turnLine;
    private TextView diceLine;
    private TextView eventLine;
    private TextView rollButton;
    private final TextView[] pawnButtons = new TextView[4];
    /**
     * The last state from the server, or null before the first one; onBackPressed, myTurn, player
     * and renderTimers all check for null.
     */
    private JSONObject state;
    // The first state after opening or reconnecting is drawn without animation.
    private boolean snapNext = true;
    /**
     * Set once by startPlaying on the first live state; it gates music restarts and the release of
     * the room music hold.
     */
    private boolean playing;
    /**
     * Set once by showResult; blocks a second results card and auto toggles after the end.
     */
    private boolean finished;
    /**
     * Keeps finish from running twice, for example when onMatchLeft arrives after leaveMatch has
     * already closed the screen.
     */
    private boolean closing;
    /**
     * -1 means no state seen yet, so playEvent treats the next state as the first and plays no
     * sound for it.
     */
    private long lastSeq = -1;
    /**
     * The full turn length from the last state, used as the ring's total while it counts down.
     */
    private long turnTotal;
    // When the current turn's timer runs out, on the elapsedRealtime clock.
    private long turnDeadline;

    /**
     * Posts itself again every 250 ms from onCreate until onDestroy removes all pending callbacks.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            renderTimers();
            ui.postDelayed(this, 250);
        }
    };

    /** True while a match owns the call audio: its voice started with play and it has not ended. */
    static boolean hasActiveMatch() {
        LudoMatchActivity a = current.get();
        // A screen that has not reached play, has shown its result or is destroyed does not count
        // as an active match.
        return a != null && a.playing && !a.finished && !a.isDestroyed();
    }

    /**
     * Called by WaraApp when the last started activity stops. Music and the board pause; the socket
     * and the voice stay, so the match goes on and the player still hears the table.
     */
    static void onAppToBackground() {
        LudoMatchActivity a = current.get();
        // A screen that returned from onCreate before building (not logged in) has no board or
        // music, so there is nothing to pause.
        if (a == null || a.board == null) return;
        a.music.pause();
        a.board.pauseView();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        // Without a session the screen goes to login and finishes before building anything; socket
        // stays null, which onResume, onPause and onDestroy use to skip their work.
        if (!Session.isLoggedIn()) { startActivity(new Intent(this, AuthActivity.class)); finish(); return; }
        myUid = Session.userId();
        // Missing extras become empty strings. An empty match id is taken from the first state
        // received, and an empty code from that state too.
        matchId = extra(getIntent(), "ludo_match_id");
        code = extra(getIntent(), "ludo_code");
        sfx = new LudoSfx(this);
        haptics = new LudoHaptics(this);
        music = new LudoMusic(this);
        socket = LudoSocket.shared();
        build();
        board.setListener(this);
        board.init(boardSettings());
        // The newest screen replaces any earlier one for the static hooks.
        current = new WeakReference<>(this);
        ui.post(tick);
    }

    private static String extra(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value.trim();
    }

    /** What the board page starts with, from the stored settings, as the settings sheet sets them. */
    private JSONObject boardSettings() {
        JSONObject o = new JSONObject();
        try {
            int quality = LudoAudioPrefs.boardQuality(this);
            o.put("myUid", myUid);
            o.put("matchId", matchId);
            o.put("code", code);
            o.put("diceSkin", LudoLook.diceSkin(this));
            // Stored quality 0 or below maps to "low", 1 to "medium", and anything higher to
            // "high"; for example 2 gives "high".
            o.put("quality", quality <= 0 ? "low" : quality == 1 ? "medium" : "high");
            o.put("reducedMotion", LudoAudioPrefs.reducedMotion(this));
            o.put("audioEnabled", LudoAudioPrefs.sfxEnabled(this));
            // The page receives the two stored volumes multiplied and divided by 100; for example
            // 80 and 50 give round(4000 / 100) = 40.
            o.put("audioVolume", Math.round(LudoAudioPrefs.masterVolume(this) * LudoAudioPrefs.gameVolume(this) / 100f));
            o.put("pawnSkin", LudoLook.pawnSkin(this));
            o.put("boardTheme", LudoLook.boardTheme(this));
        } catch (Exception ignored) {}
        return o;
    }

    private void build() {
        getWindow().setStatusBarColor(LudoUi.BG);
        getWindow().setNavigationBarColor(LudoUi.BG);
        root = new FrameLayout(this);
        root.addView(new LudoMatchBackdrop(this), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(8), 0, dp(8), dp(10));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout header = new FrameLayout(this);
        headerArt = new LudoMatchHeaderArt(this);
        // The code may still be empty here; onState sets it again once a state reveals it.
        headerArt.setRoom(code);
        header.addView(headerArt, new FrameLayout.LayoutParams(-1, -1));
        TextView back = LudoUi.text(this, "‹", 32, LudoUi.GOLD_LIGHT, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Leave match");
        // The back arrow goes through onBackPressed, so a live match still asks before leaving.
        back.setOnClickListener(v -> onBackPressed());
        header.addView(back, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.START | Gravity.CENTER_VERTICAL));
        LudoDockButton minimize = dockButton(R.drawable.ic_ludo_chevron, "Minimize", this::minimize);
        header.addView(minimize, new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.END | Gravity.CENTER_VERTICAL));
        column.addView(header, new LinearLayout.LayoutParams(-1, dp(78)));

        column.addView(seatRow("red", "yellow"));
        // The board is the largest square that fits between the seat rows.
        FrameLayout boardBox = new FrameLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Both sides are forced to the smaller available size; for example 360 wide and
                // 500 high measure as 360 × 360.
                int side = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthSpec),
                        MeasureSpec.getSize(heightSpec)), MeasureSpec.EXACTLY);
                super.onMeasure(side, side);
            }
        };
        board = new LudoGameWebView(this);
        boardBox.addView(board, new FrameLayout.LayoutParams(-1, -1));
        controls = buildControls();
        // The fallback controls sit over the board and stay hidden unless the board page fails.
        controls.setVisibility(View.GONE);
        boardBox.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 lets the board box take whatever height the header, seat rows,
        // voice line and dock leave.
        LinearLayout.LayoutParams boardLp = new LinearLayout.LayoutParams(-1, 0, 1);
        boardLp.gravity = Gravity.CENTER_HORIZONTAL;
        column.addView(boardBox, boardLp);
        column.addView(seatRow("blue", "green"));

        voiceStatus = LudoUi.text(this, "VOICE STARTS WITH THE MATCH", 8.5f, LudoUi.MUTED, true);
        voiceStatus.setGravity(Gravity.CENTER);
        voiceStatus.setLetterSpacing(0.08f);
        column.addView(voiceStatus, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout dock = new LinearLayout(this);
        dock.setGravity(Gravity.CENTER);
        dock.setPadding(0, dp(8), 0, 0);
        TextView chip = LudoUi.chip(this, "CHAT", LudoUi.GOLD_LIGHT);
        chip.setOnClickListener(v -> chat.toggle());
        dock.addView(chip, new LinearLayout.LayoutParams(-2, dp(40)));
        // A royal match's power cards and its undo, shown only in that mode.
        powerChip = LudoUi.chip(this, "POWER", LudoUi.GOLD);
        powerChip.setVisibility(View.GONE);
        powerChip.setOnClickListener(v -> openPowers());
        LinearLayout.LayoutParams powerLp = new LinearLayout.LayoutParams(-2, dp(40));
        powerLp.leftMargin = dp(10);
        dock.addView(powerChip, powerLp);
        // After a refused voice join the dock's microphone asks for the voice again; otherwise it switches the mic.
        micButton = dockButton(R.drawable.seat_mic, "Microphone", () -> { if (voice != null && voice.isFailed()) voice.retry(); else toggleMicOf(myUid); });
        speakerButton = dockButton(R.drawable.seat_speaker, "Speaker", this::toggleSpeaker);
        autoButton = dockButton(R.drawable.ic_ludo_auto, "Auto play", this::toggleAuto);
        LudoDockButton settings = dockButton(R.drawable.ic_ludo_settings, "Settings",
                () -> LudoSettingsSheet.show(this, board, voice, this::onSettingsChanged));
        for (View b : new View[]{micButton, speakerButton, autoButton, settings}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(46), dp(46));
            lp.leftMargin = dp(10);
            dock.addView(b, lp);
        }
        column.addView(dock, new LinearLayout.LayoutParams(-1, -2));
        // The content view goes in before the chat panel, which is given the same root.
        setContentView(root);
        chat = new LudoChatPanel(this, root, chip, myUid, text -> socket.sendChat(matchId, text));
        // Before any voice exists, this shows the stored mic and speaker preferences and the
        // waiting text.
        renderVoice();
    }

    private LudoDockButton dockButton(int icon, String label, Runnable action) {
        LudoDockButton b = new LudoDockButton(this);
        b.setIcon(icon, LudoUi.GOLD_LIGHT);
        b.setContentDescription(label);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /** A row of two corners: each a seat with its player panel on the board's side. */
    private LinearLayout seatRow(String left, String right) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        row.addView(seat(left));
        row.addView(panel(left), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -2, 1);
        gap.leftMargin = dp(8);
        row.addView(panel(right), gap);
        row.addView(seat(right));
        return row;
    }

    private LudoSeatView seat(String color) {
        LudoSeatView s = new LudoSeatView(this);
        s.bindInactive(color);
        // The seat's uid is read at tap time, so the action follows whoever the latest state
        // seated there.
        s.setOnMicToggle(() -> toggleMicOf(s.uid()));
        s.setOnProfileClick(() -> openProfile(s.uid()));
        seats.put(color, s);
        return s;
    }

    private LudoPlayerPanel panel(String color) {
        LudoPlayerPanel p = new LudoPlayerPanel(this);
        p.bindInactive(color);
        p.setOnMicToggle(() -> toggleMicOf(p.uid()));
        panels.put(color, p);
        return p;
    }

    /**
     * The screen's own dice and pawn controls. The board page draws and taps the match when it runs;
     * when it cannot (LudoGameWebView reports an error), these take its place so the match goes on.
     */
    private View buildControls() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Being clickable, the box takes touches inside it instead of letting them through to the
        // board page underneath.
        box.setBackground(LudoUi.card(this, 0xE60B0618, 18, LudoUi.GOLD));
        box.setClickable(true);
        turnLine = LudoUi.text(this, "WAITING FOR THE MATCH", 13, LudoUi.GOLD_LIGHT, true);
        turnLine.setGravity(Gravity.CENTER);
        box.addView(turnLine);
        diceLine = LudoUi.text(this, "🎲", 34, LudoUi.TEXT, true);
        diceLine.setGravity(Gravity.CENTER);
        box.addView(diceLine);
        eventLine = LudoUi.text(this, "", 10, LudoUi.MUTED, true);
        eventLine.setGravity(Gravity.CENTER);
        box.addView(eventLine, new LinearLayout.LayoutParams(-1, -2));
        rollButton = control("ROLL");
        rollButton.setTextSize(16);
        // The ROLL button goes through the same onDiceTap as the board page, so both obey the same
        // turn and phase check.
        rollButton.setOnClickListener(v -> onDiceTap());
        LinearLayout.LayoutParams rollLp = new LinearLayout.LayoutParams(dp(150), dp(46));
        rollLp.topMargin = dp(10);
        box.addView(rollButton, rollLp);
        LinearLayout pawns = new LinearLayout(this);
        pawns.setPadding(0, dp(12), 0, 0);
        for (int i = 0; i < 4; i++) {
            final int index = i;
            TextView b = control("PAWN " + (i + 1));
            b.setContentDescription("Pawn " + (i + 1));
            b.setOnClickListener(v -> onPawnTap(index));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1);
            if (i > 0) lp.leftMargin = dp(5);
            pawns.addView(b, lp);
            pawnButtons[i] = b;
        }
        box.addView(pawns, new LinearLayout.LayoutParams(-1, -2));
        return box;
    }

    /** A plain tap target: dice and pawn taps must not be swallowed by a double-tap guard. */
    private TextView control(String label) {
        TextView b = LudoUi.text(this, label, 10, LudoUi.GOLD_LIGHT, true);
        b.setGravity(Gravity.CENTER);
        // Controls start disabled and unlit until the first state reaches renderControls.
        styleControl(b, false, false);
        return b;
    }

    private void styleControl(TextView b, boolean enabled, boolean lit) {
        // enabled decides whether taps reach the listener; lit only swaps to the gold highlight
        // colours.
        b.setEnabled(enabled);
        b.setSelected(lit);
        b.setAlpha(enabled ? 1f : 0.5f);
        b.setTextColor(lit ? LudoUi.BG : LudoUi.GOLD_LIGHT);
        b.setBackground(LudoUi.card(this, lit ? LudoUi.GOLD : LudoUi.PANEL, 12, lit ? LudoUi.GOLD_LIGHT : LudoUi.BORDER));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String id = extra(intent, "ludo_match_id");
        // The new intent is stored so later reads of getIntent, including after recreate, see it.
        setIntent(intent);
        // Another match than the one shown gets a fresh screen; the one shown is synced again when
        // it resumes.
        if (!id.isEmpty() && !id.equals(matchId)) { recreate(); return; }
        // The same match keeps its id; only a code missing until now is filled, and the next state
        // is drawn without animation.
        if (code.isEmpty()) code = extra(intent, "ludo_code");
        snapNext = true;
    }

    @Override protected void onResume() {
        super.onResume();
        // socket is null only when onCreate sent the player to login, and then there is nothing to
        // resume.
        if (socket == null) return;
        // Back on screen: a minimized session of this match ends, and the shared socket, which the
        // lobby screens may have taken meanwhile, reports to this screen again.
        LudoMiniPlayer.get().clearIfController(this);
        ConnectionManager.get().addLudoInviteListener(inviteListener);
        // Connecting with this screen as listener leads to onConnected, which syncs the match
        // again.
        socket.connect(this);
        board.resumeView();
        // Music comes back only for a match that has started and has no result yet.
        if (playing && !finished) music.start();
    }

    @Override protected void onPause() {
        if (socket != null) {
            // The same null check as onResume: a screen that never built has nothing to pause.
            ConnectionManager.get().removeLudoInviteListener(inviteListener);
            board.pauseView();
            music.pause();
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Stops the timer tick along with any other pending UI work before the views are released.
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
        if (socket != null) {
            // The shared socket stays open: the screen that comes back (a tournament, the lobby)
            // goes on using it.
            LudoMiniPlayer.get().clearIfController(this);
            board.release();
            if (voice != null) voice.stop();
            sfx.release();
            haptics.release();
            music.release();
            // The room music hold is given back only if startPlaying took it.
            if (playing) RoomMusic.releaseHold();
        }
        // A newer screen may already be current; only this screen's own reference is cleared.
        if (current.get() == this) current.clear();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // An empty result array, as when the request is interrupted, counts as refused.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (voice == null) return;
        // The request code tells the voice which permission answered: microphone or Bluetooth.
        if (requestCode == LudoVoice.REQUEST_MIC) voice.onMicPermission(granted);
        else if (requestCode == LudoVoice.REQUEST_BT) voice.onBluetoothPermission(granted);
    }

    @Override public void onBackPressed() {
        // Before the first state, or after the result, there is no place to give up, so the screen
        // closes without asking.
        if (finished || state == null) { closeScreen(); return; }
        new AlertDialog.Builder(this)
                .setTitle("LEAVE MATCH?")
                .setMessage("Leaving gives up your place in this match. Minimize to keep playing while you look around.")
                .setPositiveButton("LEAVE", (d, w) -> leaveMatch())
                .setNeutralButton("MINIMIZE", (d, w) -> minimize())
                .setNegativeButton("STAY", null)
                .show();
    }

    private void leaveMatch() {
        // The server is told first, then the screen closes.
        socket.leave(matchId);
        closeScreen();
    }

    private void closeScreen() {
        if (closing) return;
        closing = true;
        finish();
    }

    /** The match goes on behind the lobby, with a bubble to come back to it. */
    private void minimize() {
        // The mini player keeps this screen as its controller; closing from the bubble comes back
        // through onCloseMatchRequested.
        LudoMiniPlayer.get().minimize(this, code, matchId, this);
        startActivity(new Intent(this, LudoLobbyActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Override public void onCloseMatchRequested() {
        leaveMatch();
    }

    @Override public void onConnected() {
        // Runs on every connect, including reconnects, so the server resends this match's state to
        // the shared socket.
        socket.sync(matchId, code, Session.name(), Session.avatar());
        board.setConnected(true);
    }

    @Override public void onDisconnected() {
        // The state after a reconnect may jump ahead, so it is drawn without animation.
        snapNext = true;
        board.setConnected(false);
    }

    @Override public void onState(JSONObject s) {
        // The shared socket may still be in the room of an earlier match.
        String id = s.optString("id", "");
        if (!matchId.isEmpty() && !matchId.equals(id)) return;
        // A screen opened without an id adopts the first state's match.
        if (matchId.isEmpty()) matchId = id;
        // A code missing until now is taken from the state and shown in the header.
        if (code.isEmpty()) { code = s.optString("code", ""); headerArt.setRoom(code); }
        render(s);
    }

    @Override public void onResult(JSONObject result) {
        // Results identify their match by "matchId", or by "id" when that key is missing.
        if (matchId.equals(result.optString("matchId", result.optString("id", "")))) showResult(result);
    }

    /**
     * The socket and the board page both report errors here. The page fails once, and is marked
     * failed before it reports: from then on the screen's own controls play the match.
     */
    @Override public void onError(String message) {
        if (board.hasFailed() && controls.getVisibility() != View.VISIBLE) {
            controls.setVisibility(View.VISIBLE);
            return;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // Before any state, these two server messages mean the match cannot be shown. The line is
        // visible only while the fallback controls are showing.
        if (state == null && ("room not found".equals(message) || "not a player".equals(message))) {
            turnLine.setText("THIS MATCH IS NOT AVAILABLE");
        }
    }

    @Override public void onMatchLeft(JSONObject data) {
        // A notice without a match id is taken as being for this match.
        if (matchId.equals(data.optString("matchId", matchId))) closeScreen();
    }

    @Override public void onChat(JSONObject item) {
        // As with match-left notices, chat without a match id counts as this match's.
        if (!matchId.equals(item.optString("matchId", matchId))) return;
        chat.addIncoming(item);
        LudoSeatView s = seatOf(item.optString("uid", ""));
        // The message text is also played over the sender's seat, if the sender is seated.
        if (s != null) EmojiAvatarOverlay.play(s.emojiEchoAnchor(), item.optString("text", ""));
    }

    @Override public void onRoomGift(JSONObject gift) {
        if (!matchId.equals(gift.optString("matchId", matchId))) return;
        LudoSeatView s = seatOf(gift.optString("toUid", ""));
        // The seat shows the receiver's running total from the server rather than adding to its
        // own count.
        if (s != null) s.setGiftDiamonds(gift.optLong("totalDiamonds", 0));
        sfx.gift();
    }

    @Override public void onReady() {
        // The board page is running again, so the fallback controls step aside.
        controls.setVisibility(View.GONE);
    }

    @Override public void onDiceTap() {
        // Rolls are sent only on the player's own turn and in the roll phase of the last state;
        // each carries a fresh random id.
        if (!myTurn() || !"roll".equals(state.optString("phase"))) return;
        socket.roll(matchId, UUID.randomUUID().toString());
        sfx.dice();
        haptics.dice();
    }

    @Override public void onPawnTap(int index) {
        // Any of the player's pawns may be tapped on their move; the server says why a move is refused.
        if (!myTurn() || !"move".equals(state.optString("phase"))) return;
        // The index is the pawn's position in the player's pawn list, 0 to 3, as the fallback
        // buttons number it.
        socket.move(matchId, index, UUID.randomUUID().toString());
        haptics.tap();
    }

    private boolean myTurn() {
        // It is the player's turn only while the status is "playing" and the turn uid is theirs.
        return state != null && "playing".equals(state.optString("status")) && myUid.equals(state.optString("turnUid"));
    }

    private void render(JSONObject s) {
        state = s;
        String status = s.optString("status", "");
        String turnUid = s.optString("turnUid", "");
        String phase = s.optString("phase", "");
        boolean live = "playing".equals(status);
        turnTotal = s.optLong("turnMs", 0);
        // The deadline goes on the monotonic clock; for example 12000 ms remaining at elapsed
        // 100000 gives 112000, and the tick shows max(0, 112000 − now).
        turnDeadline = SystemClock.elapsedRealtime() + s.optLong("turnRemainingMs", 0);
        // The animation flag is used once and cleared, so only the first state after opening or
        // reconnecting snaps.
        board.applyState(s, snapNext);
        snapNext = false;

        JSONObject gifts = s.optJSONObject("gifts");
        List<String> seated = new ArrayList<>();
        JSONArray players = s.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            // Players without a colour the screen knows, or null entries, are skipped.
            LudoSeatView seat = p == null ? null : seats.get(p.optString("color"));
            if (seat == null) continue;
            String color = p.optString("color");
            String uid = p.optString("uid", "");
            String name = p.optString("name", "Player");
            seated.add(color);
            seat.bind(p, live && uid.equals(turnUid));
            // The panel lookup cannot fail here because seats and panels hold the same four
            // colours. Outside live play no turn uid is passed, so no panel shows a turn.
            panels.get(color).bind(p, myUid, live ? turnUid : "", s.optLong("turnRemainingMs", 0), turnTotal);
            // Gifting is offered only during play, to people who are neither bots nor the player.
            seat.setGiftTarget(live && !p.optBoolean("bot") && !uid.equals(myUid), () -> openGifts(uid, name));
            seat.setGiftDiamonds(gifts == null ? 0 : gifts.optLong(uid, 0));
        }
        // Colours no player holds in this state go back to empty seats, which also clears anyone
        // who has left.
        for (String color : COLORS) {
            if (seated.contains(color)) continue;
            seats.get(color).bindInactive(color);
            panels.get(color).bindInactive(color);
        }
        JSONObject me = player(myUid);
        autoButton.setOnOffBadge(me != null && me.optBoolean("auto"));
        JSONArray cards = me == null ? null : me.optJSONArray("cards");
        powerChip.setText("POWER " + (cards == null ? 0 : cards.length()));
        // The power chip shows only during a live royal match.
        powerChip.setVisibility(live && "royal".equals(s.optString("mode")) ? View.VISIBLE : View.GONE);
        board.setDiceEnabled(myTurn() && "roll".equals(phase));
        chat.addHistory(s.optJSONArray("chat"));
        playEvent(s);
        renderControls(s, me, phase);
        // Voice and music start on the first live state, once per screen.
        if (live && !playing) startPlaying();
        renderVoice();
        renderTimers();
        // A cancelled match gets a result with no rankings, which shows as "MATCH CLOSED".
        if ("cancelled".equals(status) && !finished) showResult(new JSONObject());
    }

    private JSONObject player(String uid) {
        JSONArray players = state == null ? null : state.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            if (p != null && uid != null && uid.equals(p.optString("uid"))) return p;
        }
        return null;
    }

    private LudoSeatView seatOf(String uid) {
        JSONObject p = player(uid);
        return p == null ? null : seats.get(p.optString("color"));
    }

    private String nameOf(String uid) {
        if (myUid.equals(uid)) return "YOU";
        JSONObject p = player(uid);
        return (p == null ? "Player" : p.optString("name", "Player")).toUpperCase();
    }

    /** Sounds, vibration and the event line for the newest step; the first state plays nothing. */
    private void playEvent(JSONObject s) {
        long seq = s.optLong("seq", 0);
        boolean first = lastSeq < 0;
        // A state with the same seq as the last one repeats an event already played, so it does
        // nothing.
        if (seq == lastSeq) return;
        lastSeq = seq;
        JSONObject e = s.optJSONObject("lastEvent");
        if (e == null) return;
        eventLine.setText(describe(e, s));
        // The first state only sets the text: with lastSeq −1 and seq 7, the line is written and
        // no sound plays; seq 8 then plays.
        if (first) return;
        // A missing steps value counts as one step for the sounds and vibration.
        int steps = e.optInt("steps", 1);
        switch (e.optString("type")) {
            case "roll":
                sfx.diceLand();
                if (steps == 6) { sfx.six(); haptics.six(); }
                break;
            case "capture": sfx.capture(); haptics.capture(); break;
            case "safe": sfx.safe(); sfx.steps(steps); break;
            case "home": sfx.home(); break;
            case "finish": sfx.finish(); break;
            case "power": case "undo": sfx.button(); break;
            default: sfx.steps(steps); haptics.steps(steps); break;
        }
        // The turn cue plays when the dice pass to the player after someone else's event, not
        // after their own roll.
        if (myTurn() && "roll".equals(s.optString("phase")) && !myUid.equals(e.optString("uid"))) sfx.turn();
    }

    private String describe(JSONObject e, JSONObject s) {
        String who = nameOf(e.optString("uid"));
        int steps = e.optInt("steps", 0);
        switch (e.optString("type")) {
            case "roll":
                // A roll that no pawn can use passes the turn at once.
                return who + " ROLLED " + steps + (e.optString("uid").equals(s.optString("turnUid")) ? "" : " · NO MOVE");
            case "capture":
                JSONArray hit = e.optJSONArray("captured");
                // The victim is named from the first captured entry only; with none it reads "A
                // PAWN".
                String victim = hit == null || hit.length() == 0 ? "A" : nameOf(hit.optJSONObject(0).optString("uid")) + "'S";
                return who + " CAPTURED " + victim + " PAWN";
            case "home": return who + " BROUGHT A PAWN HOME";
            case "finish": return who + " FINISHED " + LudoUi.ordinal(e.optInt("rank", 1)).toUpperCase();
            case "safe": return who + " MOVED " + steps + " TO A SAFE SQUARE";
            case "power":
                String target = e.optString("targetUid", "");
                return who + " PLAYED " + e.optString("card").toUpperCase() + (target.isEmpty() ? "" : " ON " + nameOf(target));
            case "undo": return who + " TOOK BACK A MOVE";
            default: return who + " MOVED " + steps;
        }
    }

    private void renderControls(JSONObject s, JSONObject me, String phase) {
        boolean mine = myTurn();
        String status = s.optString("status");
        // Outside play, the status itself is shown in capitals; during play, the line names whose
        // turn it is and, on the player's turn, what to do.
        turnLine.setText(!"playing".equals(status) ? status.toUpperCase()
                : mine ? ("roll".equals(phase) ? "YOUR TURN · ROLL THE DICE" : "YOUR TURN · MOVE A PAWN")
                : nameOf(s.optString("turnUid")) + "'S TURN");
        int dice = s.optInt("dice", 0);
        diceLine.setText(dice > 0 ? "🎲 " + dice : "🎲");
        boolean canRoll = mine && "roll".equals(phase);
        styleControl(rollButton, canRoll, canRoll);
        JSONArray pawns = me == null ? null : me.optJSONArray("pawns");
        JSONArray movable = s.optJSONArray("movable");
        for (int i = 0; i < 4; i++) {
            // Pawn positions: −1 or missing is the yard, 56 and above is home, anything else a
            // square; for example 3 reads "SQ 3" and 56 reads "HOME".
            int pos = pawns == null ? -1 : pawns.optInt(i, -1);
            boolean lit = false;
            // A pawn is lit when its index appears in the state's movable list, and only on the
            // player's turn.
            for (int j = 0; mine && movable != null && j < movable.length(); j++) lit |= movable.optInt(j) == i;
            pawnButtons[i].setText("PAWN " + (i + 1) + "\n" + (pos < 0 ? "YARD" : pos >= 56 ? "HOME" : "SQ " + pos));
            // In the move phase every pawn button is enabled, not only the lit ones, so the server
            // decides whether a move is allowed.
            styleControl(pawnButtons[i], mine && "move".equals(phase), lit && "move".equals(phase));
        }
    }

    /**
     * Lists what the player can play: each card they still hold with its possible targets, and the
     * undo while their own move is the latest event (a move's event carries where the pawn came
     * from). The server refuses what its rules do not allow and says why.
     */
    private void openPowers() {
        JSONObject me = player(myUid);
        JSONArray cards = me == null ? null : me.optJSONArray("cards");
        JSONArray players = state.optJSONArray("players");
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (int c = 0; cards != null && c < cards.length(); c++) {
            String card = cards.optString(c);
            JSONArray mine = me.optJSONArray("pawns");
            // Release lists only the first pawn still in the yard, at −1, then stops; with pawns
            // at 5, −1 and −1 it offers pawn 2.
            for (int i = 0; "release".equals(card) && i < 4; i++) {
                if (mine.optInt(i) != -1) continue;
                final int pawn = i;
                labels.add("RELEASE · PAWN " + (i + 1) + " LEAVES THE YARD");
                actions.add(() -> socket.power(matchId, card, pawn, "", -1));
                break;
            }
            for (int k = 0; !"release".equals(card) && players != null && k < players.length(); k++) {
                JSONObject p = players.optJSONObject(k);
                String uid = p.optString("uid");
                // The player, anyone who has left, and anyone already ranked are not offered as
                // targets.
                if (uid.equals(myUid) || p.optBoolean("left") || p.optInt("finishedRank") > 0) continue;
                if ("freeze".equals(card)) {
                    labels.add("FREEZE · " + nameOf(uid));
                    actions.add(() -> socket.power(matchId, card, -1, uid, -1));
                }
                JSONArray pawns = p.optJSONArray("pawns");
                for (int j = 0; "bump".equals(card) && pawns != null && j < 4; j++) {
                    // Only pawns on squares 0 to 50 can be bumped; yard pawns, at −1, and pawns
                    // beyond 50 are left out.
                    if (pawns.optInt(j, -1) < 0 || pawns.optInt(j) > 50) continue;
                    final int pawn = j;
                    labels.add("BUMP · " + nameOf(uid) + "'S PAWN " + (j + 1));
                    actions.add(() -> socket.power(matchId, card, -1, uid, pawn));
                }
            }
        }
        JSONObject e = state.optJSONObject("lastEvent");
        // Undo is offered when the newest event is the player's own, records a "from" position,
        // and is not a power card.
        if (e != null && myUid.equals(e.optString("uid")) && e.has("from") && !"power".equals(e.optString("type"))) {
            labels.add("UNDO MY LAST MOVE");
            actions.add(() -> socket.undo(matchId));
        }
        if (labels.isEmpty()) { Toast.makeText(this, "Nothing to play now", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(this)
                .setTitle("POWER CARDS")
                .setItems(labels.toArray(new String[0]), (d, w) -> actions.get(w).run())
                .setNegativeButton("CLOSE", null)
                .show();
    }

    /** Each seat's turn ring counts down to the server's deadline between states. */
    private void renderTimers() {
        // Before the first state there are no turn times to show.
        if (state == null) return;
        boolean live = "playing".equals(state.optString("status"));
        String turnUid = state.optString("turnUid", "");
        long left = Math.max(0, turnDeadline - SystemClock.elapsedRealtime());
        for (LudoSeatView seat : seats.values()) {
            // Only the seat whose player holds the turn runs its ring; empty seats never do.
            seat.setTurnTimer(left, turnTotal, LudoUi.DANGER, live && !seat.uid().isEmpty() && seat.uid().equals(turnUid));
        }
    }

    /** Play has begun: the voice joins, the Ludo music starts and holds the room's music back. */
    private void startPlaying() {
        playing = true;
        // The voice is created for this match only when play begins, so before that the dock works
        // on stored preferences.
        voice = new LudoVoice(this, matchId);
        voice.addListener(this);
        voice.setLevelListener(this::renderVoiceLevels);
        voice.start();
        music.start();
        // Held until showResult or onDestroy gives the hold back.
        RoomMusic.holdForGame();
    }

    @Override public void onVoiceChanged() {
        renderVoice();
    }

    private void renderVoice() {
        boolean joined = voice != null && voice.isJoined();
        // With no voice yet, the badges show the stored preferences that the voice will start
        // with.
        micButton.setOnOffBadge(voice != null ? voice.micOn() : LudoAudioPrefs.micOn(this));
        speakerButton.setOnOffBadge(voice != null ? voice.speakerOn() : LudoAudioPrefs.speakerOn(this));
        voiceStatus.setText(voice != null ? voice.statusText() : "VOICE STARTS WITH THE MATCH");
        for (String color : COLORS) {
            String uid = seats.get(color).uid();
            JSONObject p = player(uid);
            boolean muted = voice != null && voice.isPlayerMuted(uid);
            // Bot seats are flagged so the seat can show them differently from silent players.
            seats.get(color).setVoiceState(joined, muted, p != null && p.optBoolean("bot"));
            panels.get(color).setVoiceState(joined, muted);
        }
    }

    private void renderVoiceLevels() {
        for (String color : COLORS) {
            // Without a voice every level is 0, which leaves the seat and panel meters idle.
            float level = voice == null ? 0f : voice.levelFor(seats.get(color).uid());
            seats.get(color).setVoiceLevel(level);
            panels.get(color).setVoiceLevel(level);
        }
    }

    /** The player's own mic switches the microphone; another player's mutes them for this phone only. */
    private void toggleMicOf(String uid) {
        if (uid == null || uid.isEmpty()) return;
        if (myUid.equals(uid)) {
            // The new microphone setting is the opposite of the current one, taken from the voice
            // when it exists and from preferences otherwise.
            boolean on = !(voice != null ? voice.micOn() : LudoAudioPrefs.micOn(this));
            if (voice != null) voice.setMic(on); else LudoAudioPrefs.setMicOn(this, on);
            if (on) sfx.micOn(); else sfx.micOff();
        } else if (voice != null) {
            // Muting another player changes only what this phone plays and needs a running voice.
            voice.setPlayerMuted(uid, !voice.isPlayerMuted(uid));
        }
        renderVoice();
    }

    private void toggleSpeaker() {
        // Before play, the speaker choice is stored so the voice starts with it.
        if (voice != null) voice.setSpeaker(!voice.speakerOn());
        else LudoAudioPrefs.setSpeakerOn(this, !LudoAudioPrefs.speakerOn(this));
        renderVoice();
    }

    private void toggleAuto() {
        JSONObject me = player(myUid);
        if (me == null || finished) return;
        // Only a request is sent: the auto badge changes when the next state reports the new
        // setting.
        socket.setAuto(matchId, !me.optBoolean("auto"));
    }

    private void onSettingsChanged() {
        music.refresh();
        renderVoice();
    }

    private void openProfile(String uid) {
        JSONObject p = player(uid);
        // Bots and uids not in the state have no profile to open.
        if (p == null || p.optBoolean("bot")) return;
        startActivity(new Intent(this, ProfileActivity.class).putExtra("userId", uid));
    }

    private void showResult(JSONObject result) {
        // Runs once per screen: a cancelled state and a result message can both arrive.
        if (finished) return;
        finished = true;
        if (voice != null) voice.stop();
        music.pause();
        if (playing) RoomMusic.releaseHold();
        board.setDiceEnabled(false);
        String winner = result.optString("winnerUid", "");
        // Winning needs a non-empty winner uid equal to the player's; a cancelled match has none.
        boolean won = !winner.isEmpty() && myUid.equals(winner);
        JSONArray rankings = result.optJSONArray("rankings");

        FrameLayout overlay = new FrameLayout(this);
        overlay.setClickable(true);
        overlay.setBackgroundColor(0xE60B0618);
        if (won) overlay.addView(new LudoCelebrationView(this), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(22), dp(20), dp(22), dp(18));
        card.setBackground(LudoUi.card(this, 0xFA1A0838, 22, LudoUi.GOLD));
        // Without rankings the match is shown as closed rather than won or lost.
        TextView title = LudoUi.text(this, rankings == null ? "MATCH CLOSED" : won ? "YOU WIN!" : "MATCH OVER", 24, LudoUi.GOLD_LIGHT, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title);
        for (int i = 0; rankings != null && i < rankings.length(); i++) {
            JSONObject r = rankings.optJSONObject(i);
            if (r == null) continue;
            // A missing rank falls back to the row's position; for example the third entry reads
            // as third.
            String label = LudoUi.ordinal(r.optInt("rank", i + 1)) + "   " + r.optString("name", "Player")
                    + (r.optBoolean("bot") ? " · BOT" : "") + (myUid.equals(r.optString("uid")) ? " · YOU" : "");
            // The first row is drawn in gold and bold.
            TextView row = LudoUi.text(this, label, 14, i == 0 ? LudoUi.GOLD : LudoUi.TEXT, i == 0);
            row.setPadding(0, dp(8), 0, 0);
            card.addView(row);
        }
        TextView done = LudoUi.button(this, "BACK TO LOBBY", true);
        done.setOnClickListener(v -> closeScreen());
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(-1, dp(48));
        doneLp.topMargin = dp(16);
        card.addView(done, doneLp);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        cardLp.leftMargin = dp(24);
        cardLp.rightMargin = dp(24);
        overlay.addView(card, cardLp);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        if (won) { sfx.win(); haptics.win(); } else sfx.lose();
    }

    /** Opens the gift sheet with the other players of the match, this one picked. */
    private void openGifts(String uid, String name) {
        // The roster lists the human players other than the player, each with its index in the
        // state's player list as its seat.
        JSONArray roster = new JSONArray();
        JSONArray players = state == null ? null : state.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            if (p == null || p.optBoolean("bot") || myUid.equals(p.optString("uid"))) continue;
            try {
                roster.put(new JSONObject().put("userId", p.optString("uid")).put("name", p.optString("name", "Player")).put("seat", i));
            } catch (Exception ignored) {}
        }
        // The match id is copied so the sheet's sends go to the match the sheet was opened for.
        String id = matchId;
        io.execute(() -> {
            try {
                JSONArray gifts = new JSONObject(ApiClient.getStrict("/api/gifts")).optJSONArray("gifts");
                JSONObject wallet = new JSONObject(ApiClient.getStrict("/api/wallet")).optJSONObject("wallet");
                int coins = wallet == null ? 0 : wallet.optInt("coins", 0);
                JSONArray list = gifts == null ? new JSONArray() : gifts;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // The sheet opens with the tapped player already chosen.
                    Sheets.giftsSheet(this, list, coins, roster,
                            (giftId, qty, userIds) -> sendGifts(id, list, giftId, qty, userIds, name),
                            null, 1, Collections.singletonList(uid));
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Could not load gifts", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** Sends the gift once to each receiver, then offers the combo that sends it again. */
    private void sendGifts(String matchId, JSONArray gifts, String giftId, int qty, List<String> userIds, String label) {
        // With no receivers picked, nothing is sent and no combo is offered.
        if (userIds == null || userIds.isEmpty()) return;
        // A private copy of the receivers, so every combo resend goes to the same people.
        List<String> targets = new ArrayList<>(userIds);
        sendGiftCombo(matchId, giftId, qty, targets, (ok, error) -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (!ok) {
                Toast.makeText(this, error == null ? "Gift failed" : error, Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject gift = UserGiftFlow.giftById(gifts, giftId);
            Toast.makeText(this, "Gift sent \u00b7 diamonds added", Toast.LENGTH_SHORT).show();
            // A single receiver is shown by the tapped name, several by count, for example "3
            // players"; a gift missing from the catalogue shows a default icon and name.
            GiftCombo.show(this, gift == null ? "\uD83C\uDF81" : gift.optString("icon", "\uD83C\uDF81"),
                    gift == null ? "Gift" : gift.optString("name", "Gift"), qty,
                    targets.size() == 1 ? label : targets.size() + " players",
                    new GiftComboSender(this, matchId, giftId, qty, targets));
        }));
    }

    /**
     * Sends one gift combo to the targets and reports to result. GiftComboSender calls it on each
     * combo send.
     */
    void sendGiftCombo(String matchId, String giftId, int qty,
                       List<String> targets, GiftCombo.Result result) {
        io.execute(() -> {
            int sent = 0;
            String error = null;
            for (String uid : targets) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("giftId", giftId);
                    // A quantity below 1 is sent as 1; for example 0 becomes 1.
                    payload.put("qty", Math.max(1, qty));
                    payload.put("receiverId", uid);
                    // Each send, including each combo repeat, gets a fresh random client key.
                    payload.put("clientKey", UUID.randomUUID().toString());
                    // The match id tells the server which table shows the gift.
                    payload.put("roomId", matchId);
                    JSONObject out = new JSONObject(ApiClient.post("/api/gifts/send", payload));
                    // Only the first failure's message is kept; later ones do not replace it.
                    if (out.optBoolean("ok", false)) sent++;
                    else if (error == null) error = out.optString("error", "Gift failed");
                } catch (Exception e) {
                    if (error == null) error = "Could not send gift";
                }
            }
            // The send counts as done when at least one receiver got the gift; if 2 of 3 succeed,
            // the result is true and the message for the failed one is passed along.
            result.onResult(sent > 0, error);
        });
    }

    /**
     * Lets GiftCombo repeat a gift: it keeps the values of the first send and replays them through
     * sendGiftCombo on each repeat.
     */
    @LambdaMethod(
      holder = "Lcom/calvizo/ludo/LudoMatchActivity;",
      method = "lambda$sendGifts$33",
      proto = "(Ljava/lang/String;Ljava/lang/String;ILjava/util/List;Lcom/calvizo/ludo/GiftCombo$Result;)V"
    )
    @SynthesizedClassV2(apiLevel = -2, kind = 28, versionHash = "8052e0ef0af91e082f8addbbb306731451cf52174e715027b3ed66999f7a84f9")
    static final class GiftComboSender implements GiftCombo.Sender {
        /**
         * Passes the four captured constructor values, in order, followed by the combo result on each
         * send.
         */
        @Override
        public final void send(GiftCombo.Result result) {activity.sendGiftCombo(matchId, giftId, qty, targets, result);}
        /**
         * Each repeat runs on this screen's background thread through its sendGiftCombo.
         */
        public final LudoMatchActivity activity;
        public final java.lang.String matchId;
        public final java.lang.String giftId;
        public final int qty;
        public final List targets;
        /**
         * Holds the activity and the values it captured, unchanged, until send is called.
         */
        public GiftComboSender(LudoMatchActivity activity, java.lang.String matchId, java.lang.String giftId, int qty, List targets) {
            this.activity = activity;
            this.matchId = matchId;
            this.giftId = giftId;
            this.qty = qty;
            this.targets = targets;
        }
    }

    private int dp(float value) {
        // Converts dp to pixels for this screen's display.
        return LudoUi.dp(this, value);
    }
}
