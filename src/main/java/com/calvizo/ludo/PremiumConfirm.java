/*
 * Builds and shows a modal confirmation sheet: a vertical glass panel holding a badge, a headline,
 * a highlighted value, a note and a two-button row, inside a title-less Dialog whose window is
 * transparent, so only the panel's own background shows. The static show method is the only entry
 * point, and the private constructor blocks instantiation. CONFIRM dismisses the dialog and then
 * runs the caller's Runnable, while CANCEL or a tap outside only dismisses. The panel starts
 * hidden and is placed near the anchor and faded in only after its first layout pass, once its
 * measured size is known.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * PremiumConfirm — same premium metallic-glass sheet styling used by the
 * PremiumPicker / PremiumDatePicker family, for confirmation dialogs.
 *
 * The dialog has no title bar and a TRANSPARENT window background — the
 * sheet itself is the dark glass panel.
 */
public final class PremiumConfirm {

    private PremiumConfirm() {}

    /**
     * Show a premium confirm sheet near {@code anchor}.
     *
     * @param anchor    the button the user tapped (used for positioning)
     * @param title     headline
     * @param value     the action/value highlighted
     * @param note      small warning line (may be null/empty)
     * @param onConfirm runnable executed when CONFIRM is tapped
     */
    public static void show(final Activity a, final View anchor,
                            String title, String value, String note,
                            final Runnable onConfirm) {
        // Nothing is shown when there is no activity or it is finishing, because the dialog needs
        // a live window to attach to.
        if (a == null || a.isFinishing()) return;

        final Dialog dlg = new Dialog(a);
        // Window features must be requested before setContentView; Android throws if they are
        // requested after content has been added.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Width is computed once from the anchor and applied later through Window.setLayout, so
        // the MATCH_PARENT children below stretch to this width.
        final int panelW = PremiumPicker.dropdownWidth(a, anchor);

        // ---- glass panel (the whole dialog is the dark metallic glass) ----
        final LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a,16), dp(a,14), dp(a,16), dp(a,14));
        root.setBackground(Lux.glass(a, 20, ThemeColors.GLASS_STROKE_GOLD, Color.argb(248, 8, 20, 42), true));

        // lock badge
        TextView badge = new TextView(a);
        // The badge text is fixed and does not depend on title, value or note.
        badge.setText("🔒   6 MONTH LOCK");
        badge.setTextSize(9f);
        badge.setLetterSpacing(0.12f);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setTextColor(ThemeColors.GOLD_BRIGHT);
        badge.setPadding(dp(a,9), dp(a,5), dp(a,9), dp(a,5));
        badge.setBackground(Lux.glassSoft(a, 10));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bl.bottomMargin = dp(a, 8);
        root.addView(badge, bl);

        // headline
        TextView head = new TextView(a);
        // Only null falls back to "Confirm"; an empty title is shown as an empty line.
        head.setText(title == null ? "Confirm" : title);
        head.setTextSize(17f);
        head.setTextColor(Color.WHITE);
        head.setTypeface(null, Typeface.BOLD);
        Lux.glowText(head, ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 150), 6f);
        root.addView(head, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // value (highlighted action)
        TextView val = new TextView(a);
        val.setText(value == null ? "" : value);
        val.setTextSize(15f);
        val.setTypeface(null, Typeface.BOLD);
        val.setTextColor(ThemeColors.CYAN_BRIGHT);
        val.setPadding(0, dp(a,6), 0, dp(a,4));
        root.addView(val, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // note
        TextView noteTv = new TextView(a);
        // A null note becomes empty text, but the view stays in the layout, so its 12dp bottom
        // padding still separates the text from the buttons.
        noteTv.setText(note == null ? "" : note);
        noteTv.setTextSize(11f);
        noteTv.setTextColor(ThemeColors.TEXT_MUTED);
        noteTv.setPadding(0, 0, 0, dp(a,12));
        root.addView(noteTv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ---- buttons: CANCEL (glass) + CONFIRM (gold) ----
        LinearLayout btnRow = new LinearLayout(a);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);

        final TextView btnCancel = new TextView(a);
        btnCancel.setText("CANCEL");
        btnCancel.setTextSize(12f);
        btnCancel.setTypeface(null, Typeface.BOLD);
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setPadding(0, dp(a,12), 0, dp(a,12));
        btnCancel.setBackground(Lux.glassSoft(a, 14));
        btnCancel.setElevation(dp(a,4));
        btnCancel.setClickable(true);
        PremiumTouch.apply(btnCancel);
        btnCancel.setOnClickListener(v -> dlg.dismiss());
        // Zero width plus weight splits the row's remaining width: CANCEL gets 1 / 2.15 (about
        // 46.5%) and CONFIRM gets 1.15 / 2.15 (about 53.5%), after the 8dp gap.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cp.rightMargin = dp(a,8);
        btnRow.addView(btnCancel, cp);

        final TextView btnConfirm = new TextView(a);
        btnConfirm.setText("CONFIRM");
        btnConfirm.setTextSize(12f);
        btnConfirm.setTypeface(null, Typeface.BOLD);
        btnConfirm.setTextColor(ThemeColors.CARD_NAVY);
        btnConfirm.setGravity(Gravity.CENTER);
        btnConfirm.setPadding(0, dp(a,12), 0, dp(a,12));
        btnConfirm.setBackground(Lux.metal(dp(a,14),
                Lux.lighten(ThemeColors.GOLD_BRIGHT, 0.35f),
                ThemeColors.GOLD,
                Lux.darken(ThemeColors.GOLD, 0.28f)));
        btnConfirm.setElevation(dp(a,6));
        btnConfirm.setClickable(true);
        PremiumTouch.apply(btnConfirm);
        // Dismisses first and then runs the callback. CANCEL and outside taps never reach
        // onConfirm.
        btnConfirm.setOnClickListener(v -> { dlg.dismiss(); onConfirm.run(); });
        btnRow.addView(btnConfirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.15f));

        root.addView(btnRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dlg.setContentView(root);
        dlg.setCanceledOnTouchOutside(true);
        Window w = dlg.getWindow();
        if (w != null) {
            // Transparent BACKGROUND (the panel itself is the dark glass card) —
            // but DIM_BEHIND keeps the screen faded so the sheet pops.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.28f);
            // Width is pinned to panelW, and the height wraps the panel's content.
            w.setLayout(panelW, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Sets the entrance start state before show, so the first drawn frame is invisible, 12dp
        // lower and at 97% scale instead of flashing at full size.
        root.setAlpha(0f);
        root.setTranslationY(dp(a, 12));
        root.setScaleX(0.97f);
        root.setScaleY(0.97f);
        dlg.show();

        // Posting defers this until after the root has been laid out, so getWidth and getHeight
        // return measured sizes rather than 0. Placement happens before the 210 ms animation back
        // to the rest state.
        root.post(() -> {
            PremiumPicker.placeNear(a, dlg, anchor, root.getWidth(), root.getHeight());
            root.animate().alpha(1f).translationY(0).scaleX(1f).scaleY(1f)
                    .setDuration(210).start();
        });
    }

    /**
     * Converts dp to whole pixels using the screen density. For example, 16dp at density 2.75
     * gives round(44.0) = 44 px.
     */
    private static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }
}
