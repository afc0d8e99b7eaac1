/*
 * Builds a horizontal player seat: a 58dp avatar plate with stacked layers (halo, voice ring,
 * circular avatar, frame art, badges) and a narrow side column with the turn timer and gift
 * button. bind fills the seat from a player JSON object and bindInactive resets it to an open
 * seat. setVoiceState and setVoiceLevel drive the mic badge, voice ring and halo. A decorative
 * frame is resolved from the avatar source through FrameCatalog and rebuilt only when its code
 * changes; a catalog listener, held while the view is attached, retries once frame art loads.
 * Profile, mic and gift taps run stored Runnables, and a null one makes the tap do nothing.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Compact player seat: avatar with colored rim, voice state and turn timer. */
public class LudoSeatView extends LinearLayout {
    /**
     * The 58dp plate that every avatar layer is added to; the order of addView calls below sets
     * the draw order, from the halo at the back to the emoji anchor at the front.
     */
    private final FrameLayout avatarBox;
    /**
     * Glow layer keyed by uid; a seat is registered through bindHalo and removed when the bound
     * uid changes or the seat goes inactive.
     */
    private final AuraLayer halo;
    /**
     * Green stroked oval whose alpha and scale follow setVoiceLevel; it stays at alpha 0 whenever
     * the player cannot be heard.
     */
    private final android.view.View voiceRing;
    private final FrameLayout avatarInner;
    private final TextView avatarLetter;
    private final ImageView avatarImage;
    private final FrameLayout frameLayer;
    private final TextView inactiveBadge;
    private final FrameLayout micBadge;
    private final ImageView micIcon;
    private final android.view.View micSlash;
    private final android.view.View emojiEcho;
    private final LudoTurnTimerView turnTimer;
    /**
     * Last values given to setVoiceState (cleared by bindInactive); setVoiceLevel and bindHalo
     * read them to decide whether the seat may show speaking.
     */
    private boolean bot;
    private boolean voiceJoined;
    private boolean micMuted;
    /**
     * Last visibility passed to setTurnTimer, so the fade-in runs only when visibility flips and
     * not on every tick.
     */
    private boolean timerShown;
    private final ImageView giftIcon;
    private final TextView giftBadge;
    /**
     * Tap callbacks; each stays null until its setter runs, and the click listeners check for null
     * before running it.
     */
    private Runnable giftAction;
    private Runnable micToggle;
    private Runnable profileAction;

    /**
     * Defaults to blue; bind keeps the previous colour when the payload has no "color" key.
     */
    private String color = "blue";
    private String uid = "";
    /**
     * Uid currently registered with the halo, or "" for none; kept apart from uid so the old
     * registration can be removed after uid changes.
     */
    private String haloUid = "";
    /**
     * Pawn colour derived from color; avatarFill and avatarFrame both tint from it.
     */
    private int accent = LudoUi.BLUE_PAWN;
    private boolean turn;
    /**
     * Avatar source last handed to applyFrame, kept so frameReload and setTurnTimer can resolve
     * the frame again.
     */
    private String frameUrl = "";
    /**
     * Frame code from the last rebuild; "" means no frame is shown. applyFrame compares against it
     * to skip identical rebuilds.
     */
    private String frameCode = "";
    /**
     * One shared Runnable, so the same instance is added to and removed from the catalog's
     * listener list.
     */
    private final Runnable frameReload = () -> applyFrame(frameUrl);

    public LudoSeatView(Context ctx) {
        super(ctx);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        setClipChildren(false);
        setClipToPadding(false);
        // Preload first and then register, so frames that finish loading later call applyFrame
        // with the current frameUrl.
        FrameCatalog.preload(ctx);
        FrameCatalog.addFrameLoadedListener(frameReload);

        // Frames decorate the original avatar plate instead of resizing it.
        avatarBox = new FrameLayout(ctx);
        // Clipping is off so the 150dp halo and oversized frame art can draw beyond the 58dp
        // plate.
        avatarBox.setClipChildren(false);
        avatarBox.setClipToPadding(false);
        // A 29dp radius on a 58dp box makes the outline a full circle.
        avatarBox.setOutlineProvider(roundOutline(29));
        avatarBox.setClickable(true);
        avatarBox.setFocusable(true);
        avatarBox.setOnClickListener(v -> { if (profileAction != null) profileAction.run(); });
        addView(avatarBox, new LayoutParams(dp(58), dp(58)));

        halo = new AuraLayer(ctx);
        halo.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
        // Index 0 puts the halo beneath all other layers; being 150dp and centred, it overhangs
        // the plate by 46dp on each side.
        avatarBox.addView(halo, 0, new FrameLayout.LayoutParams(dp(150), dp(150), Gravity.CENTER));

        GradientDrawable voiceRingBg = new GradientDrawable();
        voiceRingBg.setShape(GradientDrawable.OVAL);
        voiceRingBg.setColor(Color.TRANSPARENT);
        // Math.max keeps the stroke at least one pixel wide on low-density screens.
        voiceRingBg.setStroke(Math.max(1, dp(2)), LudoUi.GREEN_PAWN);
        voiceRing = new android.view.View(ctx);
        voiceRing.setBackground(voiceRingBg);
        // Hidden through alpha, not visibility, so setVoiceLevel reveals it by changing alpha and
        // scale alone.
        voiceRing.setAlpha(0f);
        voiceRing.setVisibility(VISIBLE);
        avatarBox.addView(voiceRing, new FrameLayout.LayoutParams(dp(58), dp(58), Gravity.CENTER));

        avatarInner = new FrameLayout(ctx);
        // Clipping to a 25dp-radius outline on the 50dp box crops both the letter and the photo to
        // a circle.
        avatarInner.setClipToOutline(true);
        avatarInner.setOutlineProvider(roundOutline(25));
        avatarInner.setBackground(avatarFill(accent));
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(dp(50), dp(50), Gravity.CENTER);
        avatarBox.addView(avatarInner, avatarParams);

        // The letter is added before the image, so a visible photo covers it and the letter shows
        // only when the image is GONE.
        avatarLetter = LudoUi.text(ctx, "?", 17, LudoUi.BG, true);
        avatarLetter.setGravity(Gravity.CENTER);
        avatarInner.addView(avatarLetter, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        avatarImage = new ImageView(ctx);
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setVisibility(GONE);
        avatarInner.addView(avatarImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Selected frame layer: transparent ring art sits around the avatar.
        frameLayer = new FrameLayout(ctx);
        // Frame art is often larger than the 58dp layer, so its children must not be clipped.
        frameLayer.setClipChildren(false);
        avatarBox.addView(frameLayer, new FrameLayout.LayoutParams(
                dp(58), dp(58), Gravity.CENTER));

        inactiveBadge = LudoUi.text(ctx, "INACTIVE", 5.4f, LudoUi.GOLD_LIGHT, true);
        inactiveBadge.setGravity(Gravity.CENTER);
        inactiveBadge.setLetterSpacing(0.05f);
        inactiveBadge.setVisibility(GONE);
        inactiveBadge.setPadding(dp(3), 0, dp(3), 0);
        inactiveBadge.setBackground(LudoUi.card(ctx, 0xE60A0717, 5, LudoUi.GOLD));
        FrameLayout.LayoutParams inactParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Sits on the lower edge of the plate, over the bottom of the avatar.
        inactParams.bottomMargin = dp(2);
        avatarBox.addView(inactiveBadge, inactParams);

        micBadge = new FrameLayout(ctx);
        micBadge.setVisibility(GONE);
        micBadge.setContentDescription("Microphone");
        micBadge.setClickable(true);
        // The whole badge is the tap target; it only runs micToggle, and setVoiceState changes the
        // badge's look.
        micBadge.setOnClickListener(v -> { if (micToggle != null) micToggle.run(); });
        micIcon = new ImageView(ctx);
        micIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        micIcon.setImageResource(R.drawable.seat_mic);
        micIcon.setPadding(dp(4), dp(4), dp(4), dp(4));
        micBadge.addView(micIcon, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        micSlash = new android.view.View(ctx);
        GradientDrawable micSlashBg = new GradientDrawable();
        micSlashBg.setColor(LudoUi.TEXT);
        micSlashBg.setCornerRadius(dp(1));
        micSlash.setBackground(micSlashBg);
        micSlash.setRotation(45f);
        micSlash.setVisibility(GONE);
        // Diagonal slash across the mic, shown while muted.
        micBadge.addView(micSlash, new FrameLayout.LayoutParams(dp(14), dp(2), Gravity.CENTER));
        // Pinned to the bottom-end corner of the plate with zero margins.
        FrameLayout.LayoutParams micParams = new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.END | Gravity.BOTTOM);
        micParams.bottomMargin = dp(0);
        micParams.rightMargin = dp(0);
        avatarBox.addView(micBadge, micParams);

        // Gift-value chip above the avatar.
        giftBadge = LudoUi.text(ctx, "", 7.2f, LudoUi.GOLD_LIGHT, true);
        giftBadge.setGravity(Gravity.CENTER);
        giftBadge.setPadding(dp(4), 0, dp(4), 0);
        giftBadge.setBackground(LudoUi.card(ctx, 0xE612062A, 9, LudoUi.GOLD));
        giftBadge.setVisibility(GONE);
        FrameLayout.LayoutParams giftParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(15), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // The negative margin lifts the chip 7dp above the plate, and the 10dp elevation draws it
        // above sibling layers with lower elevation.
        giftParams.topMargin = -dp(7);
        giftBadge.setElevation(dp(10));
        avatarBox.addView(giftBadge, giftParams);

        // Invisible anchor at the avatar edge for floating emoji echoes.
        emojiEcho = new android.view.View(ctx);
        emojiEcho.setClickable(false);
        emojiEcho.setFocusable(false);
        FrameLayout.LayoutParams echoParams = new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.TOP | Gravity.END);
        echoParams.topMargin = dp(2);
        // The -1dp right margin pushes the anchor slightly past the plate's edge.
        echoParams.rightMargin = -dp(1);
        avatarBox.addView(emojiEcho, echoParams);

        LinearLayout side = new LinearLayout(ctx);
        side.setOrientation(VERTICAL);
        side.setGravity(Gravity.CENTER);
        side.setPadding(dp(3), 0, 0, 0);
        // 31dp wide (28dp content plus 3dp left padding) and 58dp tall to match the avatar plate.
        addView(side, new LayoutParams(dp(31), dp(58)));

        turnTimer = new LudoTurnTimerView(ctx);
        // INVISIBLE rather than GONE keeps the timer's slot, so the gift icon below it does not
        // move.
        turnTimer.setVisibility(INVISIBLE);
        side.addView(turnTimer, new LayoutParams(dp(28), dp(28)));

        giftIcon = new ImageView(ctx);
        giftIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        giftIcon.setImageResource(R.drawable.gift);
        giftIcon.setPadding(dp(4), dp(4), dp(4), dp(4));
        giftIcon.setBackground(LudoUi.card(ctx, 0xCC160A2E, 14, LudoUi.GOLD));
        giftIcon.setContentDescription("Send gift");
        giftIcon.setClickable(true);
        giftIcon.setVisibility(GONE);
        // Visibility and action are both set together through setGiftTarget.
        giftIcon.setOnClickListener(v -> { if (giftAction != null) giftAction.run(); });
        LayoutParams giftSideParams = new LayoutParams(dp(28), dp(28));
        giftSideParams.topMargin = dp(2);
        side.addView(giftIcon, giftSideParams);
    }

    /**
     * Runs on every attach, including after an earlier detach.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach removes the listener, so it is added again here to resume frame reloads after
        // reattaching.
        FrameCatalog.addFrameLoadedListener(frameReload);
        // Let frame art overflow the seat by disabling clipping on every ancestor.
        ViewParent parent = getParent();
        // Walks up to the root, turning off clipping on each ViewGroup parent; this changes shared
        // containers too, not just this seat.
        while (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            group.setClipChildren(false);
            group.setClipToPadding(false);
            parent = group.getParent();
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Removed before super so the catalog stops calling applyFrame on a view that is off
        // screen.
        FrameCatalog.removeFrameLoadedListener(frameReload);
        super.onDetachedFromWindow();
    }

    public String color() { return color; }
    /** Bound player's uid, or "" when the seat is empty/inactive. */
    public String uid() { return uid; }
    /**
     * Anchors for overlays: the avatar plate itself and the whole seat for speech bubbles.
     */
    public android.view.View avatarAnchor() { return avatarBox; }
    /** Overlay point for emoji echoes at the avatar's top-end corner. */
    public android.view.View emojiEchoAnchor() { return emojiEcho; }
    public android.view.View bubbleAnchor() { return this; }

    /**
     * Expected to be called repeatedly (for example each tick); the timer values are pushed on
     * every visible call, while the show animation runs only on a change.
     */
    public void setTurnTimer(long remainingMs, long totalMs, int urgentColor, boolean visible) {
        applyFrame(frameUrl); // no-op while the frame code is unchanged
        if (visible != timerShown) {
            timerShown = visible;
            // Keep an invisible slot so the avatar never shifts. Fade only on change.
            turnTimer.setVisibility(visible ? VISIBLE : INVISIBLE);
            // Cancelling first stops an unfinished fade-in from continuing after the timer has
            // been hidden or restarted.
            turnTimer.animate().cancel();
            if (visible) {
                // Starts from alpha 0 and 70% scale, then grows to full size over 190ms.
                turnTimer.setAlpha(0f); turnTimer.setScaleX(0.7f); turnTimer.setScaleY(0.7f);
                turnTimer.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(190).start();
            }
        }
        if (visible) turnTimer.setTimer(remainingMs, totalMs, urgentColor, true);
    }

    public void setGiftTarget(boolean visible, Runnable action) {
        giftAction = action;
        // The action is replaced even when the icon is hidden, so a null action is fine for hidden
        // seats.
        giftIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Tap the avatar to open the player's profile. */
    public void setOnProfileClick(Runnable action) {
        profileAction = action;
    }

    /** Gift chip "💎 value" on the avatar; hidden at 0. */
    public void setGiftDiamonds(long diamonds) {
        // Zero or negative hides the chip and leaves its old text in place; the next positive
        // value overwrites it.
        if (diamonds <= 0) { giftBadge.setVisibility(GONE); return; }
        // Example: 1500 is formatted by FormatUtil.formatNumber after the diamond prefix.
        giftBadge.setText("💎 " + FormatUtil.formatNumber(diamonds));
        giftBadge.setVisibility(VISIBLE);
    }

    public void setOnMicToggle(Runnable action) { micToggle = action; }

    public void setVoiceState(boolean joined, boolean muted, boolean isBot) {
        voiceJoined = joined;
        micMuted = muted;
        bot = isBot;
        // A seat may glow only when a real, joined, unmuted human is bound; an empty uid counts as
        // an open seat.
        boolean speakingEligible = joined && !muted && !isBot && !uid.isEmpty();
        // Bots and open seats show no mic badge.
        if (isBot || uid.isEmpty()) {
            micBadge.setVisibility(GONE);
            voiceRing.setAlpha(0f);
            halo.setActive(uid, false);
            return;
        }
        halo.setActive(uid, speakingEligible);
        micBadge.setVisibility(VISIBLE);
        // Three looks: not joined is a dimmed grey badge, muted is a red badge with the slash,
        // live is a gold badge.
        if (!joined) {
            micIcon.setColorFilter(LudoUi.MUTED);
            micBadge.setBackground(LudoUi.card(getContext(), LudoUi.PANEL, 20, LudoUi.BORDER));
            micBadge.setAlpha(0.58f);
            micSlash.setVisibility(GONE);
            voiceRing.setAlpha(0f);
        } else if (muted) {
            micIcon.setColorFilter(LudoUi.TEXT);
            micBadge.setBackground(LudoUi.card(getContext(), LudoUi.DANGER, 20, 0xFFFF8FA1));
            micBadge.setAlpha(1f);
            micSlash.setVisibility(VISIBLE);
            voiceRing.setAlpha(0f);
        } else {
            micIcon.setColorFilter(LudoUi.BG);
            micBadge.setBackground(LudoUi.card(getContext(), LudoUi.GOLD, 20, LudoUi.GOLD_LIGHT));
            micBadge.setAlpha(1f);
            micSlash.setVisibility(GONE);
        }
    }

    public void setVoiceLevel(float level) {
        // Uses the flags stored by setVoiceState, so it must follow that call to take effect;
        // otherwise the ring and halo are reset to silent.
        if (!voiceJoined || micMuted || bot || uid.isEmpty()) {
            voiceRing.setAlpha(0f); voiceRing.setScaleX(1f); voiceRing.setScaleY(1f);
            halo.setLevel(uid, 0f);
            return;
        }
        // Clamps to 0..1. Example: 0.5 gives alpha min(1, 0.75) = 0.75 and scale 1.09; 0.02 is
        // under the 0.03 floor, so alpha is 0; 2.0 clamps to 1, giving alpha 1 and scale 1.18.
        float v = Math.max(0f, Math.min(1f, level));
        voiceRing.setAlpha(v > 0.03f ? Math.min(1f, 0.25f + v) : 0f);
        float s = 1f + v * 0.18f;
        voiceRing.setScaleX(s);
        voiceRing.setScaleY(s);
        halo.setLevel(uid, v);
    }

    /**
     * Rebinds every visible part of the seat from the payload; voice state is not reset here, so
     * setVoiceState is expected to follow for a new player.
     */
    public void bind(JSONObject player, boolean isTurn) {
        turn = isTurn;
        // A missing uid becomes "", which the voice and halo methods treat as an open seat.
        uid = player.optString("uid", "");
        color = player.optString("color", color);
        accent = LudoUi.pawnColor(color);
        String name = player.optString("name", "Player");
        // Avatar lookup order: "avatar", then "avatarUrl", then the session's own avatar when this
        // seat is the signed-in user, then the user directory cache, then an async directory
        // fetch.
        String avatar = player.optString("avatar", player.optString("avatarUrl", ""));
        if (avatar.isEmpty() && Session.userId() != null && Session.userId().equals(uid)) {
            avatar = Session.avatar();
        }
        // Fall back to the user directory when the seat payload carries no avatar.
        if (avatar.isEmpty() && !uid.isEmpty()) {
            JSONObject cached = UserDirectory.cached(uid);
            if (cached != null) avatar = cached.optString("avatarUrl", "");
            else {
                final String bindUid = uid;
                // The async reply sets frameUrl and the image itself, because the synchronous path
                // below has already run with an empty avatar.
                UserDirectory.get(uid, (u, s, a) -> {
                    // Drops the reply if the seat has been rebound to another uid since the
                    // request started.
                    if (u == null || !bindUid.equals(uid)) return;
                    String au = u.optString("avatarUrl", "");
                    if (au.isEmpty()) return;
                    frameUrl = au;
                    applyFrame(au);
                    avatarImage.setVisibility(VISIBLE);
                    ImageLoader.loadAvatar(getContext(), avatarImage, au);
                });
            }
        }

        // offsetByCodePoints takes the whole first code point, so a name starting with a surrogate
        // pair is not split; "ana" shows "A".
        avatarLetter.setText(name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase());
        // Yellow seats use the dark background colour for the letter so it stays readable on the
        // light fill.
        avatarLetter.setTextColor("yellow".equals(color) ? LudoUi.BG : LudoUi.TEXT);
        avatarLetter.setVisibility(VISIBLE);
        // Set before applyFrame so later reloads resolve from this same source.
        frameUrl = avatar;
        applyFrame(frameUrl);

        boolean hasAvatar = !avatar.isEmpty();
        if (hasAvatar) {
            avatarImage.setVisibility(VISIBLE);
            ImageLoader.loadAvatar(getContext(), avatarImage, avatar);
        } else {
            avatarImage.setVisibility(GONE);
            // Clearing the drawable stops the previous player's photo from showing if the image is
            // made visible again.
            avatarImage.setImageDrawable(null);
        }

        inactiveBadge.setVisibility(GONE);
        avatarInner.setBackground(avatarFill(accent));
        avatarBox.setBackground(avatarFrame(isTurn, false));
        // "online" wins over "connected"; if neither is present the seat is treated as online.
        setAlpha(player.optBoolean("online", player.optBoolean("connected", true)) ? 1f : 0.55f);
        setElevation(LudoUi.dp(getContext(), isTurn ? 8 : 2));
        bindHalo();
        // The seat whose turn it is grows to 104.5%; others return to 100% over 180ms.
        animate().scaleX(isTurn ? 1.045f : 1f).scaleY(isTurn ? 1.045f : 1f).setDuration(180).start();
    }

    /** Registers this seat with the halo layer; empty seats are skipped. */
    private void bindHalo() {
        // When the uid changes, the previous uid's halo registration is removed before the new one
        // is recorded.
        if (!haloUid.equals(uid)) {
            if (!haloUid.isEmpty()) halo.removeSeat(haloUid);
            haloUid = uid == null ? "" : uid;
        }
        if (uid.isEmpty()) return;
        // Seat centre at 75dp, the middle of the 150dp halo layer.
        halo.setSeat(uid, dp(75), dp(75), dp(84), haloIndex(), dp(100));
        // Recomputes the glow from stored voice flags, because bind may run after setVoiceState.
        halo.setActive(uid, voiceJoined && !micMuted && !bot);
    }

    /** 0 blue / 1 red / 2 green / 3 yellow. */
    private int haloIndex() {
        // Any colour other than red, green or yellow, including unknown ones, maps to 0 (blue).
        if ("red".equals(color)) return 1;
        if ("green".equals(color)) return 2;
        if ("yellow".equals(color)) return 3;
        return 0;
    }

    /** Seat without a joined player — render it empty. */
    public void bindInactive(String seatColor) {
        // Clears player and voice state first so later voice or level calls treat this as an open
        // seat.
        turn = false;
        uid = "";
        bot = false; voiceJoined = false; micMuted = false;
        if (micBadge != null) micBadge.setVisibility(GONE);
        if (voiceRing != null) voiceRing.setAlpha(0f);
        // Removes the halo registration and resets the "" key so no glow or level lingers.
        if (!haloUid.isEmpty()) { halo.removeSeat(haloUid); haloUid = ""; }
        halo.setActive("", false);
        halo.setLevel("", 0f);
        if (giftBadge != null) giftBadge.setVisibility(GONE);
        // A null colour falls back to blue.
        color = seatColor == null ? "blue" : seatColor;
        accent = LudoUi.pawnColor(color);
        avatarLetter.setVisibility(VISIBLE);
        // The letter is the first character of the colour name, so "red" shows "R".
        avatarLetter.setText(color.substring(0, 1).toUpperCase());
        avatarLetter.setTextColor("yellow".equals(color) ? LudoUi.BG : LudoUi.TEXT);
        avatarImage.setVisibility(GONE);
        avatarImage.setImageDrawable(null);
        inactiveBadge.setVisibility(VISIBLE);
        avatarInner.setBackground(avatarFill(accent));
        // Inactive/open seats use the quiet base ring, not the active seat colour.
        frameUrl = "";
        // An empty source resolves through FrameCatalog and, if the code differs from the current
        // one, the frame layer is cleared.
        applyFrame("");
        avatarBox.setBackground(avatarFrame(false, true));
        setAlpha(0.58f);
        setElevation(LudoUi.dp(getContext(), 1));
        animate().scaleX(1f).scaleY(1f).setDuration(160).start();
    }

    /** Rebuilds the frame layer only when the frame code changes. */
    private void applyFrame(String source) {
        // The result must be non-null, as equals is called on it; "" means no frame, which leaves
        // the layer empty after clearing.
        String code = FrameCatalog.frameForAvatar(source);
        if (code.equals(frameCode)) return;
        frameCode = code;
        // Cleared before building, so the layer holds at most one frame view.
        frameLayer.removeAllViews();
        if (code.isEmpty()) return;

        if ("gold_crown_host".equals(code)) {
            ImageView crown = new ImageView(getContext());
            crown.setImageResource(R.drawable.gold_crown_frame);
            crown.setScaleType(ImageView.ScaleType.FIT_CENTER);
            crown.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int crownSize = CrownFrame.sizeFor(dp(50));
            // Centre the crown's ring over the avatar centre.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(crownSize, crownSize);
            // Shifts the crown so its ring centre, given as a fraction of the crown's size, lands
            // on the plate's centre at 29dp.
            lp.leftMargin = dp(29) - Math.round(crownSize * CrownFrame.CENTER_X);
            lp.topMargin = dp(29) - Math.round(crownSize * CrownFrame.CENTER_Y);
            frameLayer.addView(crown, lp);
        } else if ("agency_owner_frame".equals(code)) {
            ImageView agencyFrame = AgencyProfileFrame.view(getContext());
            agencyFrame.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int avatarSize = dp(50);
            // Width scales with the 50dp avatar; the margins below start from the avatar's
            // top-left corner (29dp minus 25dp) and add the frame's own offsets.
            int frameSize = Math.round(avatarSize * AgencyProfileFrame.WIDTH_FACTOR);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(frameSize, Math.round(frameSize * AgencyProfileFrame.HEIGHT_RATIO));
            // Offsets are measured from the actual 50dp avatar inside the 58dp row.
            lp.leftMargin = dp(29) - avatarSize / 2 + AgencyProfileFrame.leftFor(avatarSize);
            lp.topMargin = dp(29) - avatarSize / 2 + AgencyProfileFrame.topFor(avatarSize);
            frameLayer.addView(agencyFrame, lp);
        } else if ("bd_frame".equals(code)) {
            ImageView bdFrame = BlueBdFrame.view(getContext());
            bdFrame.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int avatarSize = dp(50);
            int frameWidth = BlueBdFrame.widthFor(avatarSize);
            int frameHeight = BlueBdFrame.heightFor(frameWidth);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(frameWidth, frameHeight);
            // Centres the frame on the plate: a frame W wide gets left margin 29dp minus W/2, and
            // the same holds for height.
            lp.leftMargin = dp(29) - frameWidth / 2;
            lp.topMargin = dp(29) - frameHeight / 2;
            frameLayer.addView(bdFrame, lp);
        } else if ("normal_bd_frame".equals(code)) {
            ImageView normalBdFrame = NormalBdFrameUi.view(getContext());
            normalBdFrame.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int avatarSize = dp(50);
            int frameWidth = NormalBdFrameUi.widthFor(avatarSize);
            int frameHeight = NormalBdFrameUi.heightFor(frameWidth);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(frameWidth, frameHeight);
            // Horizontally centred; vertically, the frame's HOLE_Y fraction of its height is
            // placed at the plate centre.
            lp.leftMargin = dp(29) - frameWidth / 2;
            // The avatar opening sits slightly below half height.
            lp.topMargin = dp(29) - Math.round(frameHeight * NormalBdFrameUi.HOLE_Y);
            frameLayer.addView(normalBdFrame, lp);
        } else if ("admin_frame".equals(code)) {
            ImageView adminFrame = AdminFrameUi.view(getContext());
            adminFrame.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int avatarSize = dp(50);
            int frameWidth = AdminFrameUi.widthFor(avatarSize);
            int frameHeight = AdminFrameUi.heightFor(frameWidth);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(frameWidth, frameHeight);
            // Same scheme as above: centred horizontally, with the opening's height fraction
            // placed on the plate centre.
            lp.leftMargin = dp(29) - frameWidth / 2;
            // The avatar opening is centred at 49% of the frame height.
            lp.topMargin = dp(29) - Math.round(frameHeight * AdminFrameUi.HOLE_Y);
            frameLayer.addView(adminFrame, lp);
        } else if (RoleFrames.handles(code)) {
            ImageView roleFrame = RoleFrames.view(getContext(), code);
            roleFrame.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int avatarSize = dp(50);
            int frameWidth = RoleFrames.widthFor(code, avatarSize);
            int frameHeight = RoleFrames.heightFor(code, frameWidth);
            // Place inside the 58dp seat plate (centre 29dp) so the visible ring
            // hugs the avatar.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(frameWidth, frameHeight);
            // Each role code supplies its own width, height and opening height, so one branch
            // serves all role frames.
            lp.leftMargin = dp(29) - frameWidth / 2;
            lp.topMargin = dp(29) - Math.round(frameHeight * RoleFrames.holeY(code));
            frameLayer.addView(roleFrame, lp);
        } else {
            // Codes not matched above fall back to a catalog ring at 54dp, centred just outside
            // the 50dp avatar.
            View ring = FrameCatalog.ringFor(getContext(), code);
            ring.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            frameLayer.addView(ring, new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER));
        }
        fitFrameScale();
        // Each rebuild fades the new frame in from transparent over 240ms.
        frameLayer.setAlpha(0f);
        frameLayer.animate().alpha(1f).setDuration(240)
                .setInterpolator(new DecelerateInterpolator(1.3f)).start();
    }

    /** Frames intentionally drawn at their authored scale; never resized to the body. */
    private void fitFrameScale() {
        int frameHeight = 0;
        if (frameLayer.getChildCount() > 0) {
            View frame = frameLayer.getChildAt(0);
            frameHeight = frame.getLayoutParams() != null ? frame.getLayoutParams().height : 0;
            if (frameHeight <= 0) frameHeight = frame.getHeight();
        }
        // Resets the frame layer and avatar plate to scale 1 after each rebuild, so frames show at
        // the sizes set in their layout params.
        frameLayer.setScaleX(1f); frameLayer.setScaleY(1f);
        avatarInner.setScaleX(1f); avatarInner.setScaleY(1f);
    }

    /**
     * Oval diagonal gradient from a lighter tint through the pawn colour to a darker shade.
     */
    private GradientDrawable avatarFill(int color) {
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Lux.lighten(color, 0.48f), color, Lux.darken(color, 0.35f)});
        bg.setShape(GradientDrawable.OVAL);
        return bg;
    }

    /**
     * Background ring behind the avatar; inactive seats use lower gradient alpha (70/90 against
     * 190/235).
     */
    private GradientDrawable avatarFrame(boolean active, boolean inactive) {
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Lux.alpha(Lux.lighten(accent, 0.35f), inactive ? 70 : 190),
                        Lux.alpha(Lux.darken(accent, 0.55f), inactive ? 90 : 235)});
        bg.setShape(GradientDrawable.OVAL);
        // Active turn gets a 2.4dp gold stroke; other seats get 1.6dp, grey-blue when inactive or
        // the accent otherwise.
        bg.setStroke(Math.max(1, dp(active ? 2.4f : 1.6f)),
                inactive ? 0x66708898 : (active ? LudoUi.GOLD_LIGHT : Lux.alpha(accent, 220)));
        return bg;
    }

    /**
     * Corner radius in dp; using half the view's size makes the outline a circle.
     */
    private ViewOutlineProvider roundOutline(int sizeDp) {
        return new ViewOutlineProvider() {
            @Override public void getOutline(android.view.View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(sizeDp));
            }
        };
    }

    /**
     * All sizes in this view pass through here to convert dp to pixels for the current screen.
     */
    private int dp(float v) { return LudoUi.dp(getContext(), v); }
}
