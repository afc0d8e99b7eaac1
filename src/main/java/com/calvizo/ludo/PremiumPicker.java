/*
 * Shows a modal picker dialog listing string options near an anchor view, and reports the tapped
 * row's index through OnPick. show builds a header, an optional subtitle and a height-capped
 * scrolling list, and highlights the row at selectedIndex. It fixes the window width with
 * dropdownWidth before showing. After the first layout, a posted task calls placeNear with the
 * measured panel size and plays the panel's entrance animation, while the rows fade in one after
 * another. Tapping outside closes the dialog with no callback.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Premium animated selection panel used for overlay/secondary dropdown-style choices. */
public final class PremiumPicker {
    private PremiumPicker() {}

    public interface OnPick { void onPick(int index); }

    public static void show(Activity activity, View anchor, String title, String subtitle,
                            String[] options, int selectedIndex, OnPick listener) {
        // Returns without showing anything when there is no usable activity or no options to list,
        // and the listener is then never called.
        if (activity == null || activity.isFinishing() || options == null || options.length == 0) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int width = dropdownWidth(activity, anchor);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 14));
        root.setBackground(Lux.glass(activity, 22f, ThemeColors.GLASS_STROKE_GOLD, Color.argb(246, 8, 20, 42), true));

        TextView head = new TextView(activity);
        head.setText(title == null ? "Select" : title);
        head.setTextSize(16);
        head.setTextColor(Color.WHITE);
        head.setTypeface(null, Typeface.BOLD);
        Lux.glowText(head, ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 160), 6f);
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = new TextView(activity);
            sub.setText(subtitle);
            sub.setTextSize(10);
            sub.setTextColor(ThemeColors.TEXT_MUTED);
            sub.setPadding(0, dp(activity, 2), 0, dp(activity, 8));
            root.addView(sub, new LinearLayout.LayoutParams(-1, -2));
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, dp(activity, 4), 0, 0);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new LinearLayout.LayoutParams(-1, -2));
        // Each row takes 46dp plus its 6dp bottom margin. At density 2 that is 92 + 12 = 104 px
        // per row, so 3 options give 3 * 104 + 12 = 324 px, which is below the 220dp (440 px) cap.
        int itemHeight = dp(activity, 46) + dp(activity, 6);
        int listHeight = Math.min(options.length * itemHeight + dp(activity, 6), dp(activity, 220));
        // The 64dp floor keeps a one-option list from collapsing to a sliver.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, Math.max(dp(activity, 64), listHeight)));

        TextView[] rows = new TextView[options.length];
        for (int i = 0; i < options.length; i++) {
            final int index = i;
            TextView row = new TextView(activity);
            row.setText(options[i]);
            row.setTextSize(13.5f);
            row.setTypeface(null, Typeface.BOLD);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(activity, 15), dp(activity, 10), dp(activity, 15), dp(activity, 10));
            // A selectedIndex outside 0..length-1, such as -1, highlights no row.
            boolean selected = i == selectedIndex;
            row.setTextColor(selected ? ThemeColors.GOLD_BRIGHT : Color.WHITE);
            row.setBackground(selected ? Lux.glassGold(activity, 14f) : Lux.glassSoft(activity, 14f));
            row.setElevation(dp(activity, selected ? 5 : 2));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.bottomMargin = dp(activity, 6);
            list.addView(row, rp);
            PremiumTouch.apply(row);
            Lux.tap(row);
            // The dialog is dismissed before the callback runs, and the listener is called without
            // a null check, so callers must pass one.
            row.setOnClickListener(v -> { dialog.dismiss(); listener.onPick(index); });
            rows[i] = row;
        }
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.28f);
            w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // The entrance start state is set before show so the first drawn frame is already hidden
        // and offset.
        root.setAlpha(0f); root.setTranslationY(dp(activity, 12));
        root.setScaleX(0.97f); root.setScaleY(0.97f);
        dialog.show();
        // Posted so the root has been laid out, since getWidth and getHeight are 0 before layout.
        // placeNear would otherwise fall back to its 300dp by 240dp defaults.
        root.post(() -> {
            placeNear(activity, dialog, anchor, root.getWidth(), root.getHeight());
            root.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                    .setDuration(210).start();
        });
        for (int i = 0; i < rows.length; i++) {
            TextView row = rows[i];
            row.setAlpha(0f); row.setTranslationY(dp(activity, 14));
            // The stagger delay is 50 ms plus 14 ms per row, with the index capped at 22, so row 0
            // starts at 50 ms and every row from 22 on starts at 358 ms.
            row.animate().alpha(1f).translationY(0f)
                    .setStartDelay(50L + Math.min(i, 22) * 14L).setDuration(160).start();
        }
    }

    /**
     * Uses the anchor's width only when it exceeds 160dp, otherwise 300dp, and never more than the
     * screen width minus 12dp on each side. For a 1080 px screen at density 3 with a 400 px
     * anchor, 400 < 480 gives 900, and min(900, 1008) = 900.
     */
    static int dropdownWidth(Activity activity, View anchor) {
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        int margin = dp(activity, 12);
        int desired = anchor != null && anchor.getWidth() > dp(activity, 160)
                ? anchor.getWidth() : dp(activity, 300);
        return Math.min(desired, screenW - margin * 2);
    }

    /**
     * Centers the panel on the anchor and clamps it inside 12dp side margins. It puts the panel
     * 6dp below the anchor, or above it if the panel would come within 28dp of the screen bottom.
     * With a null anchor, loc stays {0, 0}, so the panel is centered on the screen and sits 6dp
     * from the top.
     */
    static void placeNear(Activity activity, Dialog dialog, View anchor, int width, int height) {
        Window w = dialog.getWindow();
        if (w == null) return;
        int[] loc = new int[2];
        if (anchor != null) anchor.getLocationOnScreen(loc);
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        int margin = dp(activity, 12);
        int panelW = width > 0 ? width : dp(activity, 300);
        int panelH = height > 0 ? height : dp(activity, 240);
        int targetCx = loc[0] + (anchor != null ? anchor.getWidth() / 2 : screenW / 2);
        int x = targetCx - panelW / 2;
        x = Math.max(margin, Math.min(x, screenW - panelW - margin));
        int y = loc[1] + (anchor != null ? anchor.getHeight() : 0) + dp(activity, 6);
        // At density 2, an anchor at y 1800 with height 100 on a 2000 px screen and a 400 px panel
        // gives y = 1912. Since 1912 + 400 exceeds 2000 - 56, y flips to max(48, 1800 - 400 - 12)
        // = 1388.
        if (y + panelH > screenH - dp(activity, 28)) y = Math.max(dp(activity, 24), loc[1] - panelH - dp(activity, 6));
        WindowManager.LayoutParams lp = w.getAttributes();
        // TOP | START gravity makes lp.x and lp.y offsets from the screen's top-left, which
        // matches the getLocationOnScreen coordinates.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = x; lp.y = y; lp.width = panelW; lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.28f; w.setAttributes(lp);
    }

    /**
     * Rounds to whole pixels, so equal dp inputs always give equal pixel sizes.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }
}
