/*
 * Builds three kinds of centred glass dialogs: a two-button confirmation, a list of tappable
 * options and a read-only scrolling list. Each public method returns early for a null or finishing
 * activity, then builds its card, adds its own controls and passes the card to show for the window
 * setup. card() must run before show() because it requests the no-title feature, which Android
 * accepts only before content is set. Every action button closes the dialog before it calls back.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Dialogs of the status screens and the video upload: a confirmation, an option list and a plain list. */
public final class StatusDialogs {

    private StatusDialogs() {}

    /** Asks for confirmation; onOk runs when the user accepts. colorA and colorB are the accent pair. */
    public static void confirm(Activity activity, String title, String message, String okLabel,
                               int colorA, int colorB, Runnable onOk) {
        // A dialog is not attached to an activity that is closing.
        if (activity == null || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout card = card(activity, dialog, title, message, colorA, colorB);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, Ui.dp(activity, 16), 0, 0);
        // Cancel gets the glass background and OK the vibrant one, so the two buttons stand apart.
        TextView cancel = button(activity, "Cancel", Premium3D.glassBg(activity, colorA, colorB, 16));
        cancel.setOnClickListener(v -> dialog.dismiss());
        buttons.addView(cancel, Ui.weight());
        TextView ok = button(activity, okLabel, StatusUi.vibrantBg(activity, colorA, colorB, 16));
        // The dialog closes before the action runs, so an action that opens a screen or another
        // dialog never finds this one on top.
        ok.setOnClickListener(v -> { dialog.dismiss(); if (onOk != null) onOk.run(); });
        // Both buttons weigh 1, so they split the row equally, with a 10dp gap before OK.
        LinearLayout.LayoutParams olp = Ui.weight();
        olp.leftMargin = Ui.dp(activity, 10);
        buttons.addView(ok, olp);
        card.addView(buttons);
        show(activity, dialog, card);
    }

    /** Offers the labelled options, each with an icon resource and a colour pair; the pick gets the chosen index. */
    public static void options(Activity activity, String title, String subtitle, String[] labels,
                               int[] iconRes, int[][] colorPairs, PremiumPicker.OnPick onPick) {
        if (activity == null || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout card = card(activity, dialog, title, subtitle, Premium3D.PURPLE, Premium3D.CYAN);
        // labels sets the row count, so iconRes and colorPairs need at least as many entries and
        // every pair two colours; shorter arrays throw when indexed.
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            LinearLayout row = StatusUi.actionButton(activity, iconRes[i], labels[i], colorPairs[i][0], colorPairs[i][1]);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            // The index passed back is the label's position, e.g. tapping the second row calls
            // onPick(1).
            row.setOnClickListener(v -> { dialog.dismiss(); if (onPick != null) onPick.onPick(index); });
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Ui.dp(activity, 10);
            card.addView(row, lp);
        }
        show(activity, dialog, card);
    }

    /** Shows a titled list of lines, such as the names of a status's viewers. */
    public static void list(Activity activity, String title, List<String> items) {
        if (activity == null || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout card = card(activity, dialog, title, null, Premium3D.CYAN, Premium3D.PURPLE);
        LinearLayout lines = new LinearLayout(activity);
        lines.setOrientation(LinearLayout.VERTICAL);
        // A null and an empty list both show the single "Nobody yet" line.
        if (items == null || items.isEmpty()) lines.addView(Ui.text(activity, "Nobody yet", 14, ThemeColors.TEXT_MUTED));
        else for (String item : items) {
            TextView line = Ui.text(activity, item, 15, Color.WHITE, true);
            line.setPadding(0, Ui.dp(activity, 7), 0, Ui.dp(activity, 7));
            lines.addView(line);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(lines);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = Ui.dp(activity, 10);
        card.addView(scroll, slp);
        TextView close = button(activity, "Close", Premium3D.glassBg(activity, Premium3D.CYAN, Premium3D.PURPLE, 16));
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.topMargin = Ui.dp(activity, 14);
        card.addView(close, clp);
        show(activity, dialog, card);
    }

    /** The glass card every dialog shares: a title, and a muted line under it when there is one. */
    private static LinearLayout card(Activity activity, Dialog dialog, String title, String message, int colorA, int colorB) {
        // Requested here, before show() calls setContentView, as Android requires for window
        // features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 16), Ui.dp(activity, 18), Ui.dp(activity, 16));
        card.setBackground(Premium3D.glassBg(activity, colorA, colorB, 26));
        TextView head = Ui.text(activity, title == null ? "" : title, 18, Color.WHITE, true);
        // The title glows in the first accent colour at partial alpha.
        head.setShadowLayer(Ui.dp(activity, 6), 0, 0, Lux.alpha(colorA, 170));
        card.addView(head);
        // A null or empty message adds no subtitle line; list() always passes null.
        if (message != null && !message.isEmpty()) {
            TextView sub = Ui.text(activity, message, 13, Lux.alpha(Color.WHITE, 205));
            sub.setPadding(0, Ui.dp(activity, 6), 0, 0);
            card.addView(sub);
        }
        return card;
    }

    private static TextView button(Activity activity, String label, android.graphics.drawable.Drawable bg) {
        TextView b = Ui.text(activity, label, 13, Color.WHITE, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 11), Ui.dp(activity, 14), Ui.dp(activity, 11));
        b.setBackground(bg);
        Premium3D.press(b);
        return b;
    }

    private static void show(Activity activity, Dialog dialog, LinearLayout card) {
        dialog.setContentView(card);
        // A tap outside closes the dialog like Cancel, so onOk and onPick do not run.
        dialog.setCanceledOnTouchOutside(true);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 340dp and the screen width minus 32dp; on a 360dp-wide
            // screen at density 2 that is min(680, 720 - 64) = 656px.
            w.setLayout(Math.min(Ui.dp(activity, 340), activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 32)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }
}
