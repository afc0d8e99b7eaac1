/*
 * A dock button built from a FrameLayout, with a full-size icon and an optional small badge pinned
 * at the bottom centre. Callers set the icon and its tint, show a text badge, an ON/OFF badge or
 * no badge, and switch an active look that swaps the background. The active flag is stored only so
 * that isActive can report it.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class LudoDockButton extends FrameLayout {
    private final ImageView icon;
    private final TextView badge;
    private boolean active;

    public LudoDockButton(Context context) {
        super(context);
        // Clipping is turned off so the badge, pulled 1 dp below the bottom edge by its negative
        // margin, is still drawn.
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(true);
        setFocusable(true);
        setBackground(LudoUi.card(context, 0xCC160A2E, 23, LudoUi.GOLD));

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setPadding(dp(10), dp(10), dp(10), dp(10));
        addView(icon, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The badge starts hidden with empty text; one of the badge setters must run before it
        // shows.
        badge = LudoUi.text(context, "", 7.2f, LudoUi.BG, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(4), 0, dp(4), 0);
        badge.setBackground(LudoUi.card(context, LudoUi.GOLD, 9, LudoUi.GOLD_LIGHT));
        badge.setVisibility(GONE);
        LayoutParams badgeParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(13), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        badgeParams.bottomMargin = -dp(1);
        addView(badge, badgeParams);
        PremiumTouch.apply(this);
    }

    /**
     * A tint of 0 clears any earlier colour filter rather than applying a transparent one.
     */
    public void setIcon(int resId, int tint) {
        icon.setImageResource(resId);
        if (tint == 0) icon.clearColorFilter();
        else icon.setColorFilter(tint);
    }

    /**
     * Null or empty text hides the badge. Any other text shows it in the danger colours, replacing
     * an ON/OFF style if one was set.
     */
    public void setBadge(String text) {
        if (text == null || text.isEmpty()) {
            badge.setVisibility(GONE);
            return;
        }
        badge.setText(text);
        badge.setBackground(LudoUi.card(getContext(), LudoUi.DANGER, 9, 0xFFFF8FA1));
        badge.setTextColor(LudoUi.TEXT);
        badge.setVisibility(VISIBLE);
    }

    public void setOnOffBadge(boolean enabled) {
        badge.setText(enabled ? "ON" : "OFF");
        badge.setTextColor(enabled ? LudoUi.BG : LudoUi.TEXT);
        badge.setBackground(LudoUi.card(getContext(), enabled ? LudoUi.GOLD : LudoUi.DANGER,
                9, enabled ? LudoUi.GOLD_LIGHT : 0xFFFF8FA1));
        badge.setVisibility(VISIBLE);
    }

    public void clearBadge() { badge.setVisibility(GONE); }

    /**
     * Only the background changes; the icon and the badge keep their current state.
     */
    public void setActive(boolean enabled) {
        active = enabled;
        setBackground(LudoUi.card(getContext(), enabled ? LudoUi.GOLD : 0xCC160A2E,
                23, enabled ? LudoUi.GOLD_LIGHT : LudoUi.GOLD));
    }

    public boolean isActive() { return active; }

    /**
     * Forwards to LudoUi.dp using this view's context.
     */
    private int dp(float value) { return LudoUi.dp(getContext(), value); }
}
