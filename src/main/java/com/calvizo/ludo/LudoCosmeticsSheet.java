/*
 * Shows a dialog for picking one of three pawn skins and one of three board themes. When each row
 * of three buttons is built, it is highlighted from the current LudoLook value. A tap hands the
 * new choice to LudoLook, sends both current values to the game view if one was given,
 * re-highlights that row through bind, and runs onChanged. onChanged also runs when the dialog is
 * dismissed, so callers get it once per tap plus once on close.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class LudoCosmeticsSheet {
    /**
     * Maps a button index to its caption, so bind can serve both the pawn row and the board row.
     */
    private interface Label { String get(int skin); }
    private LudoCosmeticsSheet() {}

    public static void show(Activity activity, LudoGameWebView gameView, Runnable onChanged) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int side = LudoUi.dp(activity, 20), top = LudoUi.dp(activity, 8);
        root.setPadding(side, top, side, top);

        root.addView(section(activity, "PAWN SKIN"));
        LinearLayout pawnRow = new LinearLayout(activity);
        pawnRow.setOrientation(LinearLayout.HORIZONTAL);
        // The array is final so the click lambdas can reach all three buttons; every slot is
        // filled by the end of the loop, before any click can happen.
        final TextView[] pawnButtons = new TextView[3];
        for (int i = 0; i < 3; i++) {
            final int skin = i;
            TextView b = LudoUi.button(activity, LudoLook.pawnName(skin), false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LudoUi.dp(activity, 48), 1);
            if (i > 0) lp.leftMargin = LudoUi.dp(activity, 5);
            pawnRow.addView(b, lp);
            b.setOnClickListener(v -> {
                LudoLook.setPawnSkin(activity, skin);
                // The board theme is read back from LudoLook so the game view receives the
                // unchanged theme alongside the new skin.
                if (gameView != null) gameView.setLook(skin, LudoLook.boardTheme(activity));
                bind(activity, pawnButtons, skin, n -> LudoLook.pawnName(n));
                if (onChanged != null) onChanged.run();
            });
            pawnButtons[i] = b;
        }
        root.addView(pawnRow);
        bind(activity, pawnButtons, LudoLook.pawnSkin(activity), n -> LudoLook.pawnName(n));
        root.addView(hint(activity, "Gold and neon add premium base rings. Same pawn shape and movement."));

        root.addView(section(activity, "BOARD THEME"));
        LinearLayout boardRow = new LinearLayout(activity);
        boardRow.setOrientation(LinearLayout.HORIZONTAL);
        final TextView[] boardButtons = new TextView[3];
        for (int i = 0; i < 3; i++) {
            final int theme = i;
            TextView b = LudoUi.button(activity, LudoLook.boardName(theme), false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LudoUi.dp(activity, 48), 1);
            if (i > 0) lp.leftMargin = LudoUi.dp(activity, 5);
            boardRow.addView(b, lp);
            b.setOnClickListener(v -> {
                LudoLook.setBoardTheme(activity, theme);
                if (gameView != null) gameView.setLook(LudoLook.pawnSkin(activity), theme);
                bind(activity, boardButtons, theme, n -> LudoLook.boardName(n));
                if (onChanged != null) onChanged.run();
            });
            boardButtons[i] = b;
        }
        root.addView(boardRow);
        bind(activity, boardButtons, LudoLook.boardTheme(activity), n -> LudoLook.boardName(n));
        root.addView(hint(activity, "Theme changes lighting and ambience only. Cells never move."));

        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("👑  ROYAL LOOK")
                .setView(scroll)
                .setPositiveButton("DONE", null)
                .create();
        // Runs onChanged on every dismissal, whether through DONE or otherwise, in addition to the
        // calls made on each tap.
        dialog.setOnDismissListener(d -> { if (onChanged != null) onChanged.run(); });
        // Styling waits for the show listener because the window, title and button views are
        // looked up on the dialog after it is shown.
        dialog.setOnShowListener(d -> styleDialog(activity, dialog));
        dialog.show();
    }

    /**
     * Restyles the shown dialog with a card background, centres it and sets its width to 92% of
     * the screen; for example, 1080 px becomes 993 px after truncation.
     */
    private static void styleDialog(Activity activity, AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(LudoUi.card(activity, 0xFA1A0838, 20, LudoUi.GOLD));
            int w = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        // The title view is found by the platform resource name "alertTitle". An id of zero means
        // it was not found, and the title is then left unstyled.
        int id = activity.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = id == 0 ? null : dialog.findViewById(id);
        if (title != null) { title.setTextColor(LudoUi.GOLD_LIGHT); title.setLetterSpacing(0.06f); }
        // Styles whichever of the three standard dialog button views are found; null lookups are
        // skipped.
        int[] ids = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
        for (int n : ids) {
            TextView b = dialog.findViewById(n);
            if (b != null) {
                b.setTextColor(LudoUi.GOLD_LIGHT);
                b.setBackground(LudoUi.card(activity, 0xCC160A2E, 14, LudoUi.GOLD));
            }
        }
    }

    /**
     * Redraws every button in a row. The button whose index equals selected gets a check-mark
     * prefix and a gold fill; the rest get plain captions on the panel fill. If selected is
     * outside 0..2, no button is marked.
     */
    private static void bind(Activity activity, TextView[] buttons, int selected, Label label) {
        for (int i = 0; i < buttons.length; i++) {
            boolean on = i == selected;
            buttons[i].setText((on ? "✓ " : "") + label.get(i));
            buttons[i].setTextColor(on ? LudoUi.BG : LudoUi.GOLD_LIGHT);
            buttons[i].setBackground(on
                    ? LudoUi.card(activity, LudoUi.GOLD, 14, LudoUi.GOLD_LIGHT)
                    : LudoUi.card(activity, LudoUi.PANEL, 14, LudoUi.BORDER));
        }
    }

    private static TextView section(Activity activity, String label) {
        TextView v = LudoUi.text(activity, label, 10, LudoUi.GOLD, true);
        v.setLetterSpacing(0.12f);
        v.setPadding(0, LudoUi.dp(activity, 14), 0, LudoUi.dp(activity, 6));
        return v;
    }

    private static TextView hint(Activity activity, String value) {
        TextView v = LudoUi.text(activity, value, 8, LudoUi.MUTED, false);
        v.setPadding(0, LudoUi.dp(activity, 4), 0, 0);
        return v;
    }
}
