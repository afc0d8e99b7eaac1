/*
 * Renders one seat's card in a Ludo game. bind fills the card from a player JSON object, the local
 * and active uids and a turn timer, while bindInactive shows an empty seat instead. Voice updates
 * arrive separately through setVoiceState and setVoiceLevel, and both are ignored while the seat
 * is inactive. Each entry point updates the shared fields and then calls renderMic and
 * renderStatus, which work out the mic button and the status line from those fields alone. Two
 * nested views draw the countdown bar and a continuously animated five-bar waveform.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vertical card whose child views are created once in the constructor and afterwards only
 * restyled; the fields below hold the last bound state so the render methods can be rerun after
 * any single change.
 */
public class LudoPlayerPanel extends LinearLayout {

    private final TextView turnTag;
    private final FrameLayout avatarWrap;
    private final TextView avatar;
    private final ImageView avatarImage;
    private final TextView name;
    private final TextView status;
    private final TextView levelView;
    private final TextView mic;
    private final LinearLayout dots;
    private final WaveformView wave;
    private final TextView pawnCount;
    private final TimerBar timer;
    /**
     * Accent used for the last avatar and shadow rebuild; starting at 0 makes the first bind with
     * a real pawn colour rebuild them.
     */
    private int lastAccent = 0;
    /**
     * Turn state the scale animation last moved to, so the animation only starts when the turn
     * actually flips.
     */
    private boolean lastTurn;

    private int accent = LudoUi.BLUE_PAWN;
    private String colorName = "blue";
    private String uid = "";
    private String label = "Player";
    private String myUid = "";
    private boolean bot;
    private boolean auto;
    private boolean online = true;
    private boolean mine;
    private boolean turn;
    private boolean inactive;
    private boolean speaking;
    private boolean voiceJoined;
    private boolean micMuted;
    private int rank;
    private int frozen;
    private int finished;
    private long remainingMs;
    private long totalMs;
    private float voiceLevel;
    /**
     * Run when the mic button is tapped; while it is null the click listener does nothing.
     */
    private Runnable micToggle;

    public LudoPlayerPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(LudoUi.dp(context, 5), LudoUi.dp(context, 6), LudoUi.dp(context, 5), LudoUi.dp(context, 5));
        setBackground(LudoUi.card(context, LudoUi.PANEL, 16, LudoUi.BORDER));
        setElevation(LudoUi.dp(context, 4));

        turnTag = LudoUi.text(context, "", 6.6f, LudoUi.GOLD_LIGHT, true);
        turnTag.setGravity(Gravity.CENTER);
        turnTag.setSingleLine(true);
        turnTag.setEllipsize(TextUtils.TruncateAt.END);
        turnTag.setVisibility(INVISIBLE);
        // The tag row has a fixed 9dp height and starts INVISIBLE rather than GONE, so it keeps
        // its space and showing it on a turn change doesn't shift the rows below (-1 and -2 are
        // MATCH_PARENT and WRAP_CONTENT).
        addView(turnTag, new LayoutParams(-1, LudoUi.dp(context, 9)));

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        avatarWrap = new FrameLayout(context);
        avatarWrap.setBackground(avatarBackground(LudoUi.BLUE_PAWN));
        avatar = LudoUi.text(context, "?", 12.5f, LudoUi.BG, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setShadowLayer(LudoUi.dp(context, 3), 0, 0, 0x8840B8FF);
        avatarWrap.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        avatarImage = new ImageView(context);
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setVisibility(GONE);
        // The image is added after the initial letter so it draws on top; it stays GONE until bind
        // receives an avatar URL, leaving the letter visible.
        avatarWrap.addView(avatarImage, new FrameLayout.LayoutParams(-1, -1));
        topRow.addView(avatarWrap, new LayoutParams(LudoUi.dp(context, 27), LudoUi.dp(context, 27)));

        LinearLayout names = new LinearLayout(context);
        names.setOrientation(VERTICAL);
        names.setPadding(LudoUi.dp(context, 5), 0, LudoUi.dp(context, 2), 0);
        name = LudoUi.text(context, "Player", 9.5f, LudoUi.TEXT, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        status = LudoUi.text(context, "Waiting", 7.5f, LudoUi.MUTED, false);
        status.setSingleLine(true);
        status.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        names.addView(name);
        names.addView(status, new LayoutParams(-2, -2));
        // Zero width with weight 1 lets the name column take whatever space the avatar, level
        // badge and mic button leave, with long names ellipsized.
        topRow.addView(names, new LayoutParams(0, -2, 1));

        levelView = LudoUi.text(context, "", 6.5f, LudoUi.GOLD_LIGHT, true);
        levelView.setGravity(Gravity.CENTER);
        levelView.setPadding(LudoUi.dp(context, 3), LudoUi.dp(context, 1), LudoUi.dp(context, 3), LudoUi.dp(context, 1));
        levelView.setBackground(LudoUi.card(context, LudoUi.PANEL_LIGHT, 6, LudoUi.GOLD));
        levelView.setVisibility(GONE);
        LayoutParams levelLp = new LayoutParams(-2, -2);
        levelLp.rightMargin = LudoUi.dp(context, 2);
        topRow.addView(levelView, levelLp);

        mic = LudoUi.text(context, "🎤", 10, LudoUi.GOLD_LIGHT, true);
        mic.setGravity(Gravity.CENTER);
        mic.setBackground(LudoUi.card(context, LudoUi.PANEL_LIGHT, 20, LudoUi.GOLD));
        mic.setContentDescription("Player microphone");
        mic.setOnClickListener(v -> {
            if (micToggle != null) micToggle.run();
        });
        LayoutParams micLp = new LayoutParams(LudoUi.dp(context, 24), LudoUi.dp(context, 24));
        micLp.leftMargin = LudoUi.dp(context, 1);
        topRow.addView(mic, micLp);
        addView(topRow, new LayoutParams(-1, -2));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(0, LudoUi.dp(context, 3), 0, 0);
        dots = new LinearLayout(context);
        dots.setOrientation(HORIZONTAL);
        dots.setGravity(Gravity.CENTER_VERTICAL);
        // Exactly four dots, one per pawn; bind and bindInactive recolour them by child index.
        for (int i = 0; i < 4; i++) {
            TextView dot = LudoUi.text(context, "●", 7, LudoUi.TEXT, false);
            dot.setPadding(0, 0, LudoUi.dp(context, 1), 0);
            dots.addView(dot);
        }
        bottom.addView(dots, new LayoutParams(-2, -2));
        wave = new WaveformView(context);
        // The waveform takes the remaining width between the dots and the pawn counter.
        LayoutParams waveLp = new LayoutParams(0, LudoUi.dp(context, 11), 1);
        waveLp.leftMargin = LudoUi.dp(context, 4);
        bottom.addView(wave, waveLp);
        pawnCount = LudoUi.text(context, "0/4", 7.5f, LudoUi.MUTED, true);
        bottom.addView(pawnCount);
        addView(bottom, new LayoutParams(-1, -2));

        timer = new TimerBar(context);
        LayoutParams timerLp = new LayoutParams(-1, LudoUi.dp(context, 3));
        timerLp.topMargin = LudoUi.dp(context, 4);
        addView(timer, timerLp);
    }

    public String uid() {
        return uid;
    }

    public void setOnMicToggle(Runnable action) {
        micToggle = action;
    }

    public void setVoiceState(boolean joined, boolean muted) {
        // Calls for inactive seats or with unchanged flags return early, avoiding redundant
        // re-renders. Leaving voice or muting clears the level, the speaking flag, the waveform
        // and the avatar scale so they don't stay at the last measured level.
        if (inactive) return;
        if (voiceJoined == joined && micMuted == muted) return;
        voiceJoined = joined;
        micMuted = muted;
        if (!joined || muted) {
            voiceLevel = 0f;
            speaking = false;
            wave.setLevel(0f);
            avatarWrap.setScaleX(1f);
            avatarWrap.setScaleY(1f);
        }
        renderMic();
        renderStatus();
    }

    public void setVoiceLevel(float value) {
        if (inactive) return;
        // Clamped to 0..1; for example 0.5 scales the avatar to 1.05, and 1.7 is treated as 1,
        // giving 1.10.
        voiceLevel = Math.max(0f, Math.min(1f, value));
        wave.setLevel(voiceLevel);
        // Speaking needs a joined, unmuted mic and a level above 0.075; the status is re-rendered
        // only when this flag flips, not on every level update.
        boolean nextSpeaking = voiceJoined && !micMuted && voiceLevel > 0.075f;
        float scale = 1f + voiceLevel * 0.10f;
        avatarWrap.setScaleX(scale);
        avatarWrap.setScaleY(scale);
        if (nextSpeaking != speaking) {
            speaking = nextSpeaking;
            renderStatus();
        }
    }

    public void bind(JSONObject player, String myUid, String activeUid, long remainingMs, long totalMs) {
        // A null player leaves the panel unchanged; otherwise the inactive flag is cleared, so
        // voice updates are accepted again afterwards.
        if (player == null) return;
        inactive = false;
        this.myUid = myUid == null ? "" : myUid;
        this.remainingMs = remainingMs;
        this.totalMs = totalMs;
        uid = player.optString("uid", "");
        colorName = player.optString("color", "blue");
        int level = player.optInt("level", 0);
        accent = LudoUi.pawnColor(colorName);
        label = player.optString("name", "Player");
        bot = player.optBoolean("bot", false);
        auto = player.optBoolean("auto", false);
        // Online falls back to the connected key, and then to true when neither key is present.
        online = player.optBoolean("online", player.optBoolean("connected", true));
        rank = player.optInt("finishedRank", 0);
        frozen = player.optInt("frozen", 0);
        mine = uid.equals(this.myUid);
        turn = uid.equals(activeUid);

        // homeCount from the payload wins; pawn positions are counted instead only when it is
        // missing or not positive.
        finished = player.optInt("homeCount", 0);
        int[] pawns = new int[4];
        JSONArray array = player.optJSONArray("pawns");
        if (array != null) {
            // Pawns missing from a short array stay 0, and entries that aren't integers become -1;
            // both count as not home.
            for (int i = 0; i < Math.min(4, array.length()); i++) pawns[i] = array.optInt(i, -1);
        }
        // Positions of 56 and beyond count as pawns that reached home.
        if (finished <= 0) {
            // For pawns [56, 60, 12, -1] with no homeCount, finished becomes 2 and the counter
            // shows 2/4.
            for (int pawn : pawns) {
                if (pawn >= 56) finished++;
            }
        }
        // offsetByCodePoints takes the whole first code point, so a name starting with a
        // surrogate-pair character isn't cut in half; an empty name shows ?.
        avatar.setText(label.isEmpty() ? "?" : label.substring(0, label.offsetByCodePoints(0, 1)).toUpperCase());
        // The tag text is refreshed on every bind but shown only while this seat holds the turn.
        turnTag.setText(shortName(label).toUpperCase() + "'S TURN");
        turnTag.setTextColor(turn ? LudoUi.GOLD_LIGHT : LudoUi.MUTED);
        turnTag.setVisibility(turn ? VISIBLE : INVISIBLE);
        String avatarUrl = player.optString("avatar", player.optString("avatarUrl", ""));
        if (!avatarUrl.isEmpty()) {
            avatarImage.setVisibility(VISIBLE);
            ImageLoader.loadAvatar(getContext(), avatarImage, avatarUrl);
        } else {
            avatarImage.setVisibility(GONE);
            avatarImage.setImageDrawable(null);
        }
        levelView.setText("Lv " + level);
        levelView.setVisibility(VISIBLE);
        name.setText(shortName(label));
        name.setTextColor(turn ? LudoUi.GOLD_LIGHT : LudoUi.TEXT);

        for (int i = 0; i < dots.getChildCount(); i++) {
            TextView dot = (TextView) dots.getChildAt(i);
            // A dot is lit in the accent colour while its pawn is below 56, so dots dim as pawns
            // reach home.
            boolean leftHome = i < pawns.length && pawns[i] < 56;
            dot.setTextColor(leftHome ? accent : LudoUi.BORDER);
            dot.setAlpha(leftHome ? 1f : 0.5f);
        }
        // The counter shows how many pawns are still out, 4 minus finished.
        pawnCount.setText((4 - finished) + "/4");

        // Fraction of the turn left, clamped to 0..1: 15000 of 30000 ms gives 0.5, and a total of
        // zero or less gives an empty bar.
        float progress = totalMs > 0L ? Math.max(0f, Math.min(1f, remainingMs / (float) totalMs)) : 0f;
        timer.setProgress(progress);
        timer.setColor(accent);
        setElevation(LudoUi.dp(getContext(), turn ? 9f : 4f));
        // The avatar gradient, initial colour and coloured shadows depend only on the accent, so
        // they are rebuilt only when it changes. The panel background also depends on the turn, so
        // it is rebuilt in both branches. Coloured outline shadows need API 28.
        if (accent != lastAccent) {
            lastAccent = accent;
            setBackground(panelBackground(accent, turn));
            avatarWrap.setBackground(avatarBackground(accent));
            // Yellow avatars draw the initial in the dark background colour for contrast.
            avatar.setTextColor("yellow".equals(colorName) ? LudoUi.BG : LudoUi.TEXT);
            if (Build.VERSION.SDK_INT >= 28) {
                setOutlineSpotShadowColor(Lux.alpha(accent, 150));
                setOutlineAmbientShadowColor(Lux.alpha(accent, 74));
            }
        } else {
            setBackground(panelBackground(accent, turn));
        }

        // Finished players fade to 0.72 and offline ones to 0.58; a finish rank takes precedence
        // over being offline.
        setAlpha(rank > 0 ? 0.72f : (online ? 1f : 0.58f));
        if (turn != lastTurn) {
            lastTurn = turn;
            // The active seat grows to 1.025 over 190 ms and shrinks back when its turn ends.
            animate().scaleX(turn ? 1.025f : 1f).scaleY(turn ? 1.025f : 1f).setDuration(190L).start();
        }
        renderMic();
        renderStatus();
    }

    /**
     * Shows an empty seat in the given colour, defaulting to blue, and resets the player and voice
     * fields so later renders start from a neutral state.
     */
    public void bindInactive(String color) {
        inactive = true;
        // Clearing lastTurn means the next bind that gives this seat the turn runs the grow
        // animation.
        lastTurn = false;
        myUid = "";
        uid = "";
        colorName = color == null ? "blue" : color;
        accent = LudoUi.pawnColor(colorName);
        // For red this gives Red Seat, and the avatar letter becomes R.
        label = colorName.substring(0, 1).toUpperCase() + colorName.substring(1) + " Seat";
        bot = false;
        auto = false;
        online = false;
        mine = false;
        turn = false;
        speaking = false;
        voiceLevel = 0f;
        wave.setLevel(0f);
        avatarWrap.setScaleX(1f);
        avatarWrap.setScaleY(1f);
        voiceJoined = false;
        micMuted = false;
        rank = 0;
        frozen = 0;
        finished = 0;
        remainingMs = 0L;
        totalMs = 0L;
        avatar.setText(colorName.substring(0, 1).toUpperCase());
        avatarImage.setVisibility(GONE);
        avatarImage.setImageDrawable(null);
        levelView.setText("Lv —");
        levelView.setVisibility(VISIBLE);
        name.setText(shortName(label));
        name.setTextColor(LudoUi.MUTED);
        turnTag.setVisibility(INVISIBLE);
        for (int i = 0; i < dots.getChildCount(); i++) {
            TextView dot = (TextView) dots.getChildAt(i);
            dot.setTextColor(LudoUi.BORDER);
            dot.setAlpha(0.45f);
        }
        pawnCount.setText("—");
        timer.setProgress(0f);
        timer.setColor(accent);
        setBackground(inactiveBackground(accent));
        avatarWrap.setBackground(avatarBackground(accent));
        avatar.setTextColor("yellow".equals(colorName) ? LudoUi.BG : LudoUi.TEXT);
        setElevation(LudoUi.dp(getContext(), 2f));
        setAlpha(0.62f);
        // Scale is animated back to 1 regardless of the previous turn state, removing any turn
        // emphasis.
        animate().scaleX(1f).scaleY(1f).setDuration(160L).start();
        renderMic();
        renderStatus();
    }

    /**
     * Inactive and bot seats get a disabled placeholder. For people the button is enabled and has
     * three states: not joined (dim mic), muted (crossed speaker on the danger colour) or live
     * (gold). Text size is reset because the placeholder states shrink it.
     */
    private void renderMic() {
        if (inactive) {
            mic.setText("—");
            mic.setTextSize(7f);
            mic.setTextColor(LudoUi.MUTED);
            mic.setBackground(LudoUi.card(getContext(), LudoUi.PANEL_LIGHT, 20, LudoUi.BORDER));
            mic.setEnabled(false);
            mic.setAlpha(0.5f);
            return;
        }
        if (bot) {
            mic.setText("BOT");
            mic.setTextSize(6.5f);
            mic.setTextColor(LudoUi.GOLD);
            mic.setBackground(LudoUi.card(getContext(), LudoUi.PANEL_LIGHT, 20, LudoUi.GOLD));
            mic.setAlpha(1f);
            mic.setEnabled(false);
            return;
        }
        mic.setTextSize(10f);
        mic.setEnabled(true);
        if (!voiceJoined) {
            mic.setText("🎤");
            mic.setTextColor(LudoUi.MUTED);
            mic.setBackground(LudoUi.card(getContext(), LudoUi.PANEL_LIGHT, 20, LudoUi.BORDER));
            mic.setAlpha(0.62f);
        } else if (micMuted) {
            mic.setText("🔇");
            mic.setTextColor(LudoUi.TEXT);
            mic.setBackground(LudoUi.card(getContext(), LudoUi.DANGER, 20, 0xFFFF8FA1));
            mic.setAlpha(1f);
        } else {
            mic.setText("🎤");
            mic.setTextColor(LudoUi.BG);
            mic.setBackground(LudoUi.card(getContext(), LudoUi.GOLD, 20, LudoUi.GOLD_LIGHT));
            mic.setAlpha(1f);
        }
    }

    /**
     * Picks the first matching case in priority order: finish rank, bot, offline, speaking, muted,
     * auto play, then plain online. Background and padding are cleared first because only the bot
     * case sets a pill, which would otherwise stay after the seat stops being a bot.
     */
    private void renderStatus() {
        if (inactive) {
            status.setText("INACTIVE");
            status.setTextColor(LudoUi.GOLD_LIGHT);
            status.setBackground(null);
            status.setPadding(0, 0, 0, 0);
            return;
        }
        status.setBackground(null);
        status.setPadding(0, 0, 0, 0);
        if (rank > 0) {
            status.setText("Finished " + LudoUi.ordinal(rank));
            status.setTextColor(LudoUi.GOLD);
        } else if (bot) {
            status.setText(turn ? "BOT · PLAYING" : "BOT · WAITING");
            status.setTextColor(turn ? LudoUi.BG : LudoUi.GOLD_LIGHT);
            status.setPadding(LudoUi.dp(getContext(), 4), LudoUi.dp(getContext(), 1), LudoUi.dp(getContext(), 4), LudoUi.dp(getContext(), 1));
            status.setBackground(LudoUi.card(getContext(), turn ? LudoUi.GOLD : LudoUi.PANEL_LIGHT, 6, turn ? LudoUi.GOLD_LIGHT : LudoUi.GOLD));
        } else if (!online) {
            status.setText("OFFLINE · RECONNECTING");
            status.setTextColor(LudoUi.DANGER);
        } else if (speaking) {
            status.setText(mine ? "You are speaking" : "Speaking");
            status.setTextColor(LudoUi.GREEN_PAWN);
        } else if (micMuted && voiceJoined) {
            status.setText(turn ? "Your turn · muted" : "Mic muted");
            status.setTextColor(LudoUi.DANGER);
        } else if (auto) {
            status.setText("Auto Play");
            status.setTextColor(LudoUi.GOLD);
        } else {
            status.setText(turn ? "ONLINE · PLAYING" : "ONLINE · WAITING");
            status.setTextColor(turn ? LudoUi.GOLD : LudoUi.MUTED);
        }
        // Unless the player has a rank, pawn and freeze states then override the case chosen
        // above. For example, an offline player with frozen 1 shows Frozen · turn skipped. All
        // four pawns home wins over frozen.
        if (rank == 0 && finished >= 4) {
            status.setText("Pawns home");
            status.setTextColor(LudoUi.GOLD);
        } else if (rank == 0 && frozen > 0) {
            status.setText("Frozen · turn skipped");
            status.setTextColor(LudoUi.DANGER);
        }
    }

    /**
     * Darker translucent gradient with a faint accent border for empty seats.
     */
    private GradientDrawable inactiveBackground(int color) {
        GradientDrawable out = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xB30B1220, 0xE60A0F18, Lux.alpha(Lux.darken(color, 0.72f), 0x5A)});
        out.setCornerRadius(LudoUi.dp(getContext(), 16));
        out.setStroke(Math.max(1, LudoUi.dp(getContext(), 1)), Lux.alpha(color, 0x5A));
        return out;
    }

    /**
     * The active panel gets a stronger accent tint at the top left and a thicker gold stroke;
     * Math.max keeps the stroke at least one pixel on low-density screens.
     */
    private GradientDrawable panelBackground(int color, boolean active) {
        GradientDrawable out = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Lux.alpha(Lux.lighten(color, 0.16f), active ? 0x78 : 0x48),
                0xF20C0820,
                Lux.alpha(Lux.darken(color, 0.55f), 0x8C)
        });
        out.setCornerRadius(LudoUi.dp(getContext(), 16));
        out.setStroke(Math.max(1, LudoUi.dp(getContext(), active ? 1.6f : 1.1f)),
                active ? LudoUi.GOLD : Lux.alpha(color, 0x96));
        return out;
    }

    /**
     * Oval gradient from a lightened to a darkened accent, ringed in translucent white.
     */
    private GradientDrawable avatarBackground(int color) {
        GradientDrawable out = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Lux.lighten(color, 0.52f), color, Lux.darken(color, 0.40f)});
        out.setShape(GradientDrawable.OVAL);
        out.setStroke(Math.max(1, LudoUi.dp(getContext(), 1.3f)), 0xCCFFFFFF);
        return out;
    }

    /**
     * After trimming, names longer than 11 characters are cut at the first space, so Player Number
     * One becomes Player; a long name without spaces is kept whole.
     */
    private String shortName(String value) {
        if (value == null) return "Player";
        String clean = value.trim();
        int cut = clean.indexOf(' ');
        if (clean.length() > 11 && cut > 0) return clean.substring(0, cut);
        return clean;
    }

    /**
     * Countdown bar: a full-width dark track with the fill drawn over it from the left.
     */
    private static class TimerBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private float progress;
        private int color = LudoUi.GOLD;

        TimerBar(Context context) {
            super(context);
        }

        void setProgress(float value) {
            progress = value;
            invalidate();
        }

        void setColor(int value) {
            color = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            rect.set(0, 0, getWidth(), getHeight());
            paint.setColor(0xFF162A49);
            canvas.drawRoundRect(rect, getHeight() / 2f, getHeight() / 2f, paint);
            // Progress is clamped here rather than in setProgress; with no time left the fill is
            // skipped and only the track shows.
            rect.right = getWidth() * Math.max(0f, Math.min(1f, progress));
            if (rect.right <= 0f) return;
            paint.setColor(color);
            canvas.drawRoundRect(rect, getHeight() / 2f, getHeight() / 2f, paint);
        }
    }

    /**
     * Five rounded bars that ease toward heights derived from the voice level plus a sine wobble,
     * redrawn on every animation frame.
     */
    private static class WaveformView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Current bar heights as fractions of the view height, carried between frames for easing.
         */
        private final float[] bars = new float[5];
        private float level;

        WaveformView(Context context) {
            super(context);
        }

        void setLevel(float value) {
            level = Math.max(0f, Math.min(1f, value));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            if (width <= 0f || height <= 0f) return;
            // For a 100px wide view the gap is 5.5px and each bar is 15.6px wide.
            float gap = Math.max(1f, width * 0.055f);
            float barWidth = Math.max(1.4f, (width - gap * (bars.length - 1)) / bars.length);
            long frame = SystemClock.uptimeMillis();
            for (int i = 0; i < bars.length; i++) {
                // Each bar's sine phase is offset by 1.35 radians and advances with uptime, so the
                // bars move out of step.
                float idle = (float) Math.sin((frame / 120.0) + i * 1.35);
                // At or below 0.01 every bar targets 10% of the height; at level 0.5 the target
                // ranges from 0.33 to 0.63 as the sine swings.
                float target = level <= 0.01f ? 0.10f : Math.min(1f, 0.17f + level * (0.62f + 0.30f * idle));
                // Each frame closes 38% of the remaining gap, so a bar at 0.10 heading for 0.63
                // reaches about 0.30 on the next frame.
                bars[i] += (target - bars[i]) * 0.38f;
                float barHeight = Math.max(1.5f, height * bars[i]);
                float left = i * (barWidth + gap);
                rect.set(left, (height - barHeight) / 2f, left + barWidth, (height + barHeight) / 2f);
                // Opacity rises with level from 0xA0 toward 0xFA at full volume, and bars turn
                // gold above the same 0.075 threshold that marks speaking.
                int alpha = level <= 0.01f ? 0x5A : 0xA0 + (int) (level * 0x5A);
                paint.setColor(Lux.alpha(level > 0.075f ? LudoUi.GOLD_LIGHT : LudoUi.MUTED, alpha));
                canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint);
            }
            // Another frame is requested every time, so the view keeps redrawing while shown, even
            // when silent.
            postInvalidateOnAnimation();
        }
    }
}
