package com.calvizo.ludo;

import android.app.Activity;

import org.json.JSONArray;

import java.util.List;

/** Bottom sheets shared by several screens; today the gift picker (gift, quantity and receivers). */
public final class Sheets {

    /** Receives the chosen gift, its quantity and the ids of the receivers. */
    public interface GiftSendListener {
        void onSend(String giftId, int qty, List<String> userIds);
    }

    private Sheets() {}

    /**
     * Shows the gifts with the user's coins and a roster of {userId, name, seat} receivers, with
     * the given receivers already selected. The only caller passes null for {@code extra} and 1
     * for {@code mode}; their roles are not fixed by the code yet.
     */
    public static void giftsSheet(Activity activity, JSONArray gifts, int coins, JSONArray roster,
                                  GiftSendListener onSend, Runnable extra, int mode,
                                  List<String> preselected) {
    }
}
