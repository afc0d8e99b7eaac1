/*
 * Builds the Ludo lobby screen in code and sends each button to another Ludo activity. Two kinds
 * of background work run on a single-thread executor: fetching the player's level and fetching any
 * unfinished match. Their results are posted back through a main-thread handler. onCreate sends
 * users without a session to sign-in before building any views. onResume registers the invite
 * listener, loads the level, starts a 20-second level poll and refreshes the resume card, and
 * onPause removes the listener and the poll. resumeRequest acts as a generation counter so only
 * the newest active-match reply is rendered, and onDestroy bumps it, clears pending posts and
 * stops the executor.
 */
package com.calvizo.ludo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LudoLobbyActivity extends BaseActivity {
    /**
     * Single background thread, so the profile, level and active-match requests run one after
     * another in the order they were submitted; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that moves network results back onto the UI and schedules the level poll
     * and the banner fade-out.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private EditText codeInput;
    private LinearLayout resumeHolder; // filled with a resume card when an unfinished match exists
    /**
     * Generation counter for refreshResume: each call takes the next value, and a reply whose
     * value no longer matches is dropped, so a slower older reply cannot overwrite a newer one.
     */
    private int resumeRequest;
    private LudoRoyalUi.LevelBadge levelBadge;
    private TextView levelUpBanner;
    /**
     * True while a level request is in flight, which makes loadLevel skip overlapping calls from
     * onResume and the poll; it is read and written only on the main thread.
     */
    private boolean levelLoading;
    /**
     * Registered in onResume and removed in onPause, so invite prompts appear only while this
     * screen is in the foreground; the isFinishing check keeps a prompt off a closing activity.
     */
    private final ConnectionManager.LudoInviteListener inviteListener = invite -> {
        if (!isFinishing()) LudoInvitePrompt.show(this, invite);
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        // Without a logged-in session, the sign-in screen opens and this activity finishes before
        // build runs, so the view fields stay null.
        if (!Session.isLoggedIn()) { startActivity(new Intent(this, AuthActivity.class)); finish(); return; }
        build();
        loadProfile();
    }

    /** Adopts the server's avatar when it differs from the one saved in the session. */
    private void loadProfile() {
        // Runs off the main thread; any network or JSON failure is swallowed and the saved avatar
        // is kept, including a missing user object, where the null me throws inside the try.
        io.execute(() -> {
            try {
                JSONObject me = new JSONObject(ApiClient.getStrict("/api/auth/me")).optJSONObject("user");
                String cloudAvatar = me.optString("avatarUrl", "");
                // An empty server value never clears a saved avatar; only a non-empty URL that
                // differs from the saved one replaces it.
                if (!cloudAvatar.isEmpty() && !cloudAvatar.equals(Session.avatar())) {
                    Session.setAvatar(this, cloudAvatar);
                }
            } catch (Exception ignored) {}
        });
    }

    private void build() {
        getWindow().setStatusBarColor(Color.rgb(25, 4, 55));
        getWindow().setNavigationBarColor(Color.rgb(17, 2, 40));

        // A frame is the root so the level-up banner can float above the scrolling column instead
        // of taking space in it.
        android.widget.FrameLayout screen = new android.widget.FrameLayout(this);
        screen.setBackground(LudoRoyalUi.background(this));
        setContentView(screen);

        // fillViewport stretches the column to at least the screen height even when its content is
        // shorter.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(LudoUi.dp(this, 14), 0, LudoUi.dp(this, 14), LudoUi.dp(this, 26));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, the same shorthand used for every layout
        // param below.
        scroll.addView(root, new android.widget.FrameLayout.LayoutParams(-1, -2));
        screen.addView(scroll, new android.widget.FrameLayout.LayoutParams(-1, -1));

        levelBadge = new LudoRoyalUi.LevelBadge(this);
        // The badge callback is posted through the handler, so showLevelUp always runs on the main
        // thread whichever thread the badge reports from.
        levelBadge.setOnLevelUpListener(newLevel -> ui.post(() -> showLevelUp(newLevel)));
        root.addView(LudoRoyalUi.header(this, "LUDO", "CLASSIC BOARD GAME", this::finish, levelBadge));

        // Starts hidden; renderResume fills and shows it only when the active-match reply carries
        // a matchId.
        resumeHolder = new LinearLayout(this); resumeHolder.setOrientation(LinearLayout.VERTICAL);
        resumeHolder.setVisibility(View.GONE);
        LinearLayout.LayoutParams holderLp = new LinearLayout.LayoutParams(-1, -2);
        holderLp.bottomMargin = LudoUi.dp(this, 4);
        root.addView(resumeHolder, holderLp);

        root.addView(hero(), new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 152)));
        root.addView(LudoRoyalUi.subtitlePill(this, "Classic Ludo  ·  2 to 4 Players  ·  Real Players or Friends"));

        LudoRoyalUi.ActionButton quick = LudoRoyalUi.actionButton(this, "QUICK MATCH", R.drawable.ic_ludo_bolt, LudoButton.STYLE_GOLD, 17f);
        quick.setOnAction(() -> startActivity(new Intent(this, LudoMatchmakingActivity.class)));
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 55));
        root.addView(quick, qlp);

        addAction(root, "SELECT GAME MODE", R.drawable.ic_ludo_mode, LudoButton.STYLE_PURPLE, 14.5f,
                () -> startActivity(new Intent(this, LudoModeActivity.class)));
        addAction(root, "MY LUDO - HISTORY & ACHIEVEMENTS", R.drawable.ic_ludo_trophy, LudoButton.STYLE_PURPLE, 12.2f,
                () -> startActivity(new Intent(this, LudoProfileActivity.class)));
        addAction(root, "CREATE ROOM", R.drawable.ic_ludo_plus, LudoButton.STYLE_GREEN, 14.8f, this::chooseCreate);
        addAction(root, "BROWSE PUBLIC ROOMS", R.drawable.ic_ludo_search, LudoButton.STYLE_BLUE, 14.2f,
                () -> startActivity(new Intent(this, LudoRoomsActivity.class)));
        addAction(root, "FRIENDS & REQUESTS", R.drawable.ic_ludo_friends, LudoButton.STYLE_PINK, 14.5f,
                () -> startActivity(new Intent(this, LudoFriendsActivity.class)));

        root.addView(LudoRoyalUi.ribbon(this, "OR JOIN A FRIEND"));
        LinearLayout join = new LinearLayout(this); join.setOrientation(LinearLayout.HORIZONTAL);
        join.setGravity(Gravity.CENTER_VERTICAL); join.setPadding(0, LudoUi.dp(this, 4), 0, 0);
        codeInput = new EditText(this); LudoRoyalUi.styleCodeInput(codeInput);
        // Caps typing at six characters, the length joinRoom requires.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        join.addView(codeInput, new LinearLayout.LayoutParams(0, LudoUi.dp(this, 50), 1));
        TextView joinBtn = LudoRoyalUi.goldJoinButton(this, "JOIN");
        joinBtn.setOnClickListener(v -> joinRoom());
        LinearLayout.LayoutParams jlp = new LinearLayout.LayoutParams(LudoUi.dp(this, 104), LudoUi.dp(this, 50));
        jlp.leftMargin = LudoUi.dp(this, 8);
        join.addView(joinBtn, jlp);
        root.addView(join, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1, -2); ilp.topMargin = LudoUi.dp(this, 14);
        root.addView(LudoRoyalUi.infoCard(this, new String[]{
                "Find Match pairs you with real players of the same size.",
                "Create a private or public room, or join a friend with a 6-character code.",
                "Public rooms appear in the browser with live seats and expiry.",
                "Bots join only when the host turns on Fill with bots.",
                "Roll a 6 to bring a pawn out. First to finish all four wins."
        }), ilp);
        // The banner is created hidden and fully transparent; showLevelUp makes it visible,
        // animates it in and later fades it out again.
        levelUpBanner = LudoUi.text(this, "", 12.5f, Color.rgb(55, 29, 0), true);
        levelUpBanner.setGravity(Gravity.CENTER);
        levelUpBanner.setLetterSpacing(0.06f);
        levelUpBanner.setPadding(LudoUi.dp(this, 18), LudoUi.dp(this, 8), LudoUi.dp(this, 18), LudoUi.dp(this, 8));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(255, 233, 127), Color.rgb(255, 193, 36), Color.rgb(216, 134, 0)});
        bg.setCornerRadius(LudoUi.dp(this, 20));
        bg.setStroke(Math.max(1, LudoUi.dp(this, 1.2f)), Color.rgb(255, 247, 195));
        levelUpBanner.setBackground(bg);
        levelUpBanner.setVisibility(View.GONE);
        levelUpBanner.setAlpha(0f);
        // Elevation keeps the banner drawn above the scroll view, which sits in the same frame and
        // was added earlier.
        levelUpBanner.setElevation(LudoUi.dp(this, 12));
        android.widget.FrameLayout.LayoutParams blp = new android.widget.FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        blp.topMargin = LudoUi.dp(this, 72);
        screen.addView(levelUpBanner, blp);
    }

    /** Centered logo hero. */
    private View hero() {
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        // Clipping is off because the 196dp halo is larger than the 152dp hero row it sits in, so
        // the parent bounds would otherwise cut it.
        wrap.setClipChildren(false); wrap.setClipToPadding(false);
        // Soft radial halo behind the logo.
        GradientDrawable glow = new GradientDrawable(); glow.setShape(GradientDrawable.OVAL);
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setGradientRadius(LudoUi.dp(this, 92));
        // The last stop is 0, a fully transparent colour, so the radial gradient fades to nothing
        // at its radius and the halo has no hard edge.
        glow.setColors(new int[]{
                Lux.alpha(Color.rgb(214, 92, 255), 122),
                Lux.alpha(Color.rgb(85, 77, 255), 42), 0
        });
        View haloView = new View(this); haloView.setBackground(glow);
        wrap.addView(haloView, new android.widget.FrameLayout.LayoutParams(LudoUi.dp(this, 196), LudoUi.dp(this, 196), Gravity.CENTER));
        ImageView iv = new ImageView(this); iv.setImageResource(R.drawable.ludo_hero);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAdjustViewBounds(false);
        android.widget.FrameLayout.LayoutParams ilp =
                new android.widget.FrameLayout.LayoutParams(LudoUi.dp(this, 142), LudoUi.dp(this, 142), Gravity.CENTER);
        wrap.addView(iv, ilp);
        return wrap;
    }

    /**
     * Adds one full-width 50dp action button with a 7dp gap above it; target runs when the button
     * fires its action.
     */
    private void addAction(LinearLayout root, String text, int icon, int type, float textSp, Runnable target) {
        LudoRoyalUi.ActionButton button = LudoRoyalUi.actionButton(this, text, icon, type, textSp);
        button.setOnAction(target);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 50)); lp.topMargin = LudoUi.dp(this, 7);
        root.addView(button, lp);
    }

    /** Lets the host pick a private or a public room. */
    private void chooseCreate() {
        // A new dialog is built on each call; each room choice dismisses it before starting setup,
        // so it is gone when the user comes back.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the rounded gradient box show its corners instead
        // of the default dialog frame.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(LudoUi.dp(this, 20), LudoUi.dp(this, 18), LudoUi.dp(this, 20), LudoUi.dp(this, 18));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(47, 12, 89), Color.rgb(22, 4, 53), Color.rgb(9, 1, 25)});
        bg.setCornerRadius(LudoUi.dp(this, 24));
        bg.setStroke(LudoUi.dp(this, 1), LudoRoyalUi.GOLD);
        box.setBackground(bg);
        TextView kicker = LudoUi.text(this, "ROYAL LUDO", 9, LudoRoyalUi.GOLD, true);
        kicker.setLetterSpacing(0.14f); box.addView(kicker);
        TextView title = LudoUi.text(this, "Create a Room", 22, LudoRoyalUi.WHITE, true);
        title.setPadding(0, LudoUi.dp(this, 2), 0, LudoUi.dp(this, 2)); box.addView(title);
        TextView subtitle = LudoUi.text(this,
                "Choose how your table is discovered, then share the code.", 11, LudoRoyalUi.LILAC, false);
        subtitle.setPadding(0, 0, 0, LudoUi.dp(this, 14)); box.addView(subtitle);

        LudoRoyalUi.ActionButton privateRoom = LudoRoyalUi.actionButton(this,
                "PRIVATE ROOM", R.drawable.ic_ludo_plus, LudoButton.STYLE_GREEN, 14);
        privateRoom.setOnAction(() -> { dialog.dismiss(); createRoom(false); });
        box.addView(privateRoom);
        TextView privateMeta = LudoUi.text(this,
                "Share a 6-character code with your friends.", 9.5f, LudoUi.MUTED, false);
        privateMeta.setPadding(LudoUi.dp(this, 6), LudoUi.dp(this, 3), 0, LudoUi.dp(this, 10)); box.addView(privateMeta);

        LudoRoyalUi.ActionButton publicRoom = LudoRoyalUi.actionButton(this,
                "PUBLIC ROOM", R.drawable.ic_ludo_search, LudoButton.STYLE_BLUE, 14);
        publicRoom.setOnAction(() -> { dialog.dismiss(); createRoom(true); });
        box.addView(publicRoom);
        TextView publicMeta = LudoUi.text(this,
                "Listed in the room browser for everyone to join.", 9.5f, LudoUi.MUTED, false);
        publicMeta.setPadding(LudoUi.dp(this, 6), LudoUi.dp(this, 3), 0, LudoUi.dp(this, 6)); box.addView(publicMeta);
        TextView cancel = LudoUi.text(this, "CANCEL", 9.5f, LudoRoyalUi.LILAC, true);
        cancel.setLetterSpacing(0.08f); cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, LudoUi.dp(this, 14), 0, LudoUi.dp(this, 4)); cancel.setOnClickListener(v -> dialog.dismiss());
        box.addView(cancel); dialog.setContentView(box); dialog.setCanceledOnTouchOutside(true);
        // Width is set after show() to 90% of the screen width, for example 972 px on a 1080 px
        // display; the height wraps the content.
        dialog.show(); if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(Math.round(getResources().getDisplayMetrics().widthPixels * 0.9f), -2);
    }

    /**
     * Both choices open the setup screen; only a public room adds the visibility extra, so a
     * private room is the case with no extra.
     */
    private void createRoom(boolean openRoom) {
        Intent setup = new Intent(this, LudoSetupActivity.class);
        if (openRoom) setup.putExtra("ludo_visibility", "public");
        startActivity(setup);
    }

    private void joinRoom() {
        // Trims and upper-cases, so " ab12cd" becomes "AB12CD"; the length filter blocks a seventh
        // character, so this check catches short or blank codes, including six typed characters
        // that shrink after trimming.
        String code = codeInput.getText().toString().trim().toUpperCase();
        if (code.length() != 6) { Toast.makeText(this, "Enter the full 6-character room code", Toast.LENGTH_SHORT).show(); return; }
        // Joining uses the same setup screen as creating a room, told apart by the ludo_code
        // extra.
        Intent join = new Intent(this, LudoSetupActivity.class);
        join.putExtra("ludo_code", code);
        startActivity(join);
    }

    private void loadLevel() {
        // Skips when a request is already running or the badge was never built.
        if (levelLoading || levelBadge == null) return;
        levelLoading = true;
        io.execute(() -> {
            // -1 means "no level" and stays when the request fails or stats or level is absent; in
            // that case the badge is left unchanged.
            int level = -1;
            try {
                JSONObject data = new JSONObject(ApiClient.getStrict("/api/ludo/hub"));
                JSONObject stats = data.optJSONObject("stats");
                if (stats != null) level = stats.optInt("level", -1);
            } catch (Exception ignored) {}
            final int value = level;
            ui.post(() -> {
                // The flag is cleared before the lifecycle check so a later loadLevel can still
                // run even if this result is discarded.
                levelLoading = false;
                if (isFinishing() || isDestroyed() || levelBadge == null) return;
                if (value >= 0) levelBadge.setLevel(value);
            });
        });
    }

    private void showLevelUp(int level) {
        if (levelUpBanner == null || isFinishing()) return;
        // Cancelling first lets a second level-up restart the entrance from the reset values below
        // instead of from mid-animation.
        levelUpBanner.animate().cancel();
        levelUpBanner.setText("LEVEL UP  ·  LEVEL " + level);
        levelUpBanner.setVisibility(View.VISIBLE);
        levelUpBanner.setAlpha(0f);
        levelUpBanner.setScaleX(0.72f);
        levelUpBanner.setScaleY(0.72f);
        levelUpBanner.setTranslationY(-LudoUi.dp(this, 12));
        // Entrance: from transparent, 72% scale and 12dp higher to full size in place over 420 ms;
        // the overshoot tension of 1.2 carries it slightly past full size before it settles.
        levelUpBanner.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                .setDuration(420).setInterpolator(new OvershootInterpolator(1.2f)).start();
        // 1600 ms after the entrance starts, the banner fades out while drifting 16dp up over 430
        // ms, and it is set GONE when that ends.
        ui.postDelayed(() -> {
            if (isFinishing() || levelUpBanner == null) return;
            levelUpBanner.animate().alpha(0f).translationY(-LudoUi.dp(this, 16))
                    .setDuration(430).withEndAction(() -> levelUpBanner.setVisibility(View.GONE)).start();
        }, 1600);
    }

    /** Shows a resume card for the player's in-progress match, if there is one. */
    private void refreshResume() {
        if (resumeHolder == null) return;
        // The pre-increment stamps this call: if onResume runs twice, requests 1 and 2 go out, and
        // a late reply for 1 is ignored because resumeRequest is then 2.
        final int request = ++resumeRequest;
        io.execute(() -> {
            // Stays null on any failure or when the reply has no match object; renderResume then
            // hides the card, including one shown earlier.
            JSONObject active = null;
            try {
                JSONObject data = new JSONObject(ApiClient.getStrict("/api/ludo/active"));
                active = data.optJSONObject("match");
            } catch (Exception ignored) {}
            final JSONObject match = active;
            ui.post(() -> {
                if (request != resumeRequest || isFinishing() || isDestroyed()) return;
                renderResume(match);
            });
        });
    }

    private void renderResume(JSONObject match) {
        if (resumeHolder == null) return;
        // Clears the previous card first so repeated refreshes never stack cards.
        resumeHolder.removeAllViews();
        String matchId = match == null ? "" : match.optString("matchId", "");
        // A null match or one without a matchId hides the holder, so everything below can rely on
        // match being non-null.
        if (matchId.isEmpty()) { resumeHolder.setVisibility(View.GONE); return; }

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(LudoUi.dp(this, 14), LudoUi.dp(this, 13), LudoUi.dp(this, 14), LudoUi.dp(this, 13));
        card.setBackground(LudoRoyalUi.panel(
                this, 16, Color.rgb(51, 13, 94), Color.rgb(25, 4, 55),
                Color.rgb(255, 201, 61), 1.3f));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.bottomMargin = LudoUi.dp(this, 10); card.setLayoutParams(clp);

        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView kicker = LudoUi.text(this, "LIVE TABLE", 11, LudoRoyalUi.GOLD_LIGHT, true);
        top.addView(kicker, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(LudoUi.chip(this, "IN PROGRESS", LudoUi.GREEN_PAWN));
        card.addView(top);

        TextView title = LudoUi.text(this, "CONTINUE YOUR MATCH", 16, LudoRoyalUi.WHITE, true);
        title.setPadding(0, LudoUi.dp(this, 7), 0, LudoUi.dp(this, 2)); card.addView(title);

        String mode = modeLabel(match.optString("mode", "classic"));
        // The player count prefers targetPlayers; when that is zero or missing it falls back to
        // the length of the players array, and with neither the count is left out of the meta
        // line.
        int total = match.optInt("targetPlayers", 0);
        if (total <= 0) { JSONArray people = match.optJSONArray("players"); total = people == null ? 0 : people.length(); }
        // Example: mode "team", botMatch true, targetPlayers 4 and code "AB12CD" give "TEAM 2v2  ·
        // PRACTICE  ·  4 PLAYERS  ·  ROOM AB12CD".
        String meta = mode + (match.optBoolean("botMatch", false) ? "  ·  PRACTICE" : "") +
                (total > 0 ? "  ·  " + total + " PLAYERS" : "");
        String code = match.optString("code", "");
        if (!code.isEmpty()) meta += "  ·  ROOM " + code;
        card.addView(LudoUi.text(this, meta, 10, LudoRoyalUi.LILAC, false));

        TextView button = LudoUi.button(this, "RESUME MATCH", true);
        // The delay is set only when the factory returned a LudoButton; any other TextView is used
        // without it.
        if (button instanceof LudoButton) ((LudoButton) button).setActionDelay(760);
        button.setOnClickListener(v -> openResume(match));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 44));
        blp.topMargin = LudoUi.dp(this, 11); card.addView(button, blp);
        card.setClickable(true); card.setFocusable(true); Lux.tap(card);
        // The whole card and its button both lead to openResume with the same match object
        // captured here.
        card.setOnClickListener(v -> openResume(match));

        resumeHolder.addView(card);
        resumeHolder.setVisibility(View.VISIBLE);
    }

    private void openResume(JSONObject match) {
        String matchId = match == null ? "" : match.optString("matchId", "");
        // Repeats renderResume's check, so this does nothing when there is no matchId.
        if (matchId.isEmpty()) return;
        Intent game = new Intent(this, LudoMatchActivity.class);
        game.putExtra("ludo_match_id", matchId);
        game.putExtra("ludo_code", match.optString("code", ""));
        startActivity(game);
    }

    /**
     * Unknown or missing modes fall back to CLASSIC, which includes the "classic" default that
     * renderResume passes.
     */
    private String modeLabel(String mode) {
        if ("duel".equals(mode)) return "1v1 DUEL";
        if ("team".equals(mode)) return "TEAM 2v2";
        if ("royal".equals(mode)) return "ROYAL BATTLE";
        return "CLASSIC";
    }

    @Override protected void onResume() {
        super.onResume();
        ConnectionManager.get().addLudoInviteListener(inviteListener);
        // The null check covers the case where build never ran.
        if (codeInput != null) codeInput.clearFocus();
        loadLevel();
        // Removing before posting keeps at most one poll pending; the first poll fires 20 s after
        // the immediate loadLevel above.
        ui.removeCallbacks(levelPoll);
        ui.postDelayed(levelPoll, 20_000L);
        refreshResume();
    }

    /**
     * Reloads the level every 20 s and reschedules itself while the activity is alive; onPause
     * removes it, so polling runs only while the screen is resumed.
     */
    private final Runnable levelPoll = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed()) return;
            loadLevel();
            ui.postDelayed(this, 20_000L);
        }
    };

    @Override protected void onPause() {
        ui.removeCallbacks(levelPoll);
        ConnectionManager.get().removeLudoInviteListener(inviteListener);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Bumping the counter invalidates any active-match reply still in flight, and clearing the
        // handler drops pending polls, posted results and the banner fade; shutdownNow discards
        // queued tasks and tries to interrupt the running one.
        resumeRequest++;
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }
}
