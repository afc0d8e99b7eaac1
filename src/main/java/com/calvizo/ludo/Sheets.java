/*
 * Builds a bottom-anchored gift dialog where the user picks one gift, one of the preset quantities
 * and any number of receivers. The chosen gift, quantity and receiver set are held in final
 * holders shared by every click listener. Each change runs the shared refresh step, which
 * re-highlights the chosen gift row and recomputes the price shown on the send button. Send checks
 * that a gift and at least one receiver are chosen, closes the dialog and hands the picks to the
 * listener.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Bottom sheets shared by several screens; today the gift picker (gift, quantity and receivers). */
public final class Sheets {

    /** Receives the chosen gift, its quantity and the ids of the receivers. */
    public interface GiftSendListener {
        /**
         * giftId is the gift's "id" or "" when it has none, qty is one of QUANTITIES, and userIds
         * keep the order in which receivers were first added, with the preselected ones first.
         */
        void onSend(String giftId, int qty, List<String> userIds);
    }

    /**
     * Quantity chips in display order; the first entry is the starting quantity and the one
     * highlighted when the dialog opens.
     */
    private static final int[] QUANTITIES = {1, 10, 99};

    private Sheets() {}

    /**
     * Shows the gifts with the user's coins and a roster of {userId, name, seat} receivers, with
     * the given receivers already selected. The only caller passes null for {@code extra} and 1
     * for {@code mode}; their roles are not fixed by the code yet.
     */
    public static void giftsSheet(Activity activity, JSONArray gifts, int coins, JSONArray roster,
                                  GiftSendListener onSend, Runnable extra, int mode,
                                  List<String> preselected) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // pad is the base spacing unit; rows use half or a third of it and the send button three
        // quarters, all derived from the same 16dp.
        int pad = Ui.dp(activity, 16);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(ApiClient.roundCard(ThemeColors.BG_NAVY2, Ui.dp(activity, 18)));
        root.addView(Ui.text(activity, "Send Gift", 18, Color.WHITE, true));
        root.addView(Ui.text(activity, "\uD83E\uDE99 " + coins + " coins", 13, ThemeColors.GOLD_BRIGHT));

        // The picks live in one-element arrays so that the click listeners can change them.
        final JSONObject[] gift = {gifts != null && gifts.length() > 0 ? gifts.optJSONObject(0) : null};
        final int[] qty = {QUANTITIES[0]};
        // A LinkedHashSet drops duplicate ids and keeps first-added order, so preselected [a, b,
        // a] becomes {a, b} and the total counts two receivers.
        final Set<String> receivers = new LinkedHashSet<>();
        if (preselected != null) receivers.addAll(preselected);
        // Created before refresh is defined because refresh writes this label; its styling and
        // click handling are set further down.
        final TextView send = Ui.text(activity, "", 15, Color.WHITE, true);

        LinearLayout giftList = new LinearLayout(activity);
        giftList.setOrientation(LinearLayout.VERTICAL);
        List<TextView> giftRows = new ArrayList<>();
        for (int i = 0; gifts != null && i < gifts.length(); i++) {
            JSONObject g = gifts.optJSONObject(i);
            // Null entries are skipped, so there can be fewer rows than gifts.length().
            if (g == null) continue;
            TextView row = Ui.text(activity, g.optString("icon", "\uD83C\uDF81") + "  " + g.optString("name", "Gift")
                    + "  \u00b7  " + g.optLong("price", 0) + " coins", 14, Color.WHITE);
            row.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
            // The tag holds the same JSONObject that gift[0] points to, which lets refresh compare
            // by identity with ==.
            row.setTag(g);
            giftRows.add(row);
            giftList.addView(row);
        }
        Runnable refresh = () -> {
            for (TextView row : giftRows) {
                row.setBackground(row.getTag() == gift[0]
                        ? ApiClient.roundCard(ThemeColors.withAlpha(ThemeColors.PURPLE, 0x88), Ui.dp(activity, 10)) : null);
            }
            // Price times quantity times receiver count, e.g. 50 coins x 10 x 2 receivers = 1000;
            // with no gift or no receivers the label shows 0.
            long total = gift[0] == null ? 0 : gift[0].optLong("price", 0) * qty[0] * receivers.size();
            send.setText("SEND \u00b7 " + total + " coins");
        };
        for (TextView row : giftRows) {
            // Picking a gift only replaces the choice; a gift row cannot be deselected.
            row.setOnClickListener(v -> { gift[0] = (JSONObject) v.getTag(); refresh.run(); });
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(giftList);
        // The gift list is capped at 220dp high and scrolls inside it.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 220)));

        LinearLayout qtyRow = new LinearLayout(activity);
        List<TextView> qtyChips = new ArrayList<>();
        for (int q : QUANTITIES) {
            TextView chip = Ui.text(activity, "x" + q, 13, Color.WHITE, true);
            Ui.chip(chip);
            chip.setOnClickListener(v -> {
                qty[0] = q;
                for (TextView c : qtyChips) {
                    // Only the clicked chip (c == v) turns purple; every other chip is reset to
                    // the card colour.
                    c.setBackground(ApiClient.roundCard(c == v ? ThemeColors.PURPLE : ThemeColors.CARD_NAVY, Ui.dp(activity, 12)));
                }
                refresh.run();
            });
            // Initial highlight for the default quantity, before any click.
            chip.setBackground(ApiClient.roundCard(q == qty[0] ? ThemeColors.PURPLE : ThemeColors.CARD_NAVY, Ui.dp(activity, 12)));
            qtyChips.add(chip);
            qtyRow.addView(chip, Ui.weight());
        }
        root.addView(Ui.margin(activity, qtyRow, pad / 2, pad / 2));

        // One checkable line per receiver, so a seat roster can send to several users at once.
        for (int i = 0; roster != null && i < roster.length(); i++) {
            JSONObject r = roster.optJSONObject(i);
            if (r == null) continue;
            String uid = r.optString("userId", "");
            TextView row = Ui.text(activity, "", 14, Color.WHITE);
            row.setPadding(pad / 2, pad / 3, pad / 2, pad / 3);
            Runnable mark = () -> row.setText((receivers.contains(uid) ? "\u2611  " : "\u2610  ") + r.optString("name", "User"));
            mark.run();
            row.setOnClickListener(v -> {
                // remove returns false when the id was absent, so the same call toggles: a second
                // tap removes the receiver again.
                if (!receivers.remove(uid)) receivers.add(uid);
                mark.run();
                refresh.run();
            });
            root.addView(row);
        }

        send.setGravity(Gravity.CENTER);
        send.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
        send.setBackground(ApiClient.roundCard(ThemeColors.GREEN_PRICE, Ui.dp(activity, 22)));
        send.setOnClickListener(v -> {
            // Checks run in this order and leave the dialog open, so the user can fix the missing
            // pick.
            if (gift[0] == null) { ApiClient.toast(activity, "Choose a gift"); return; }
            if (receivers.isEmpty()) { ApiClient.toast(activity, "Choose who receives it"); return; }
            dialog.dismiss();
            // The listener gets a copy, detached from the set that the open rows keep changing.
            onSend.onSend(gift[0].optString("id", ""), qty[0], new ArrayList<>(receivers));
        });
        root.addView(Ui.margin(activity, send, pad / 2, 0));
        // Sets the first send label and gift highlight, since no click has run refresh yet.
        refresh.run();

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window lets the rounded corners of root show instead of the default
            // dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }
}
