package com.calvizo.ludo;

import android.app.Activity;

import java.util.List;

/** Dialogs of the status screens and the video upload: a confirmation, an option list and a plain list. */
public final class StatusDialogs {

    private StatusDialogs() {}

    /** Asks for confirmation; onOk runs when the user accepts. colorA and colorB are the accent pair. */
    public static void confirm(Activity activity, String title, String message, String okLabel,
                               int colorA, int colorB, Runnable onOk) {
    }

    /** Offers the labelled options, each with an icon resource and a colour pair; the pick gets the chosen index. */
    public static void options(Activity activity, String title, String subtitle, String[] labels,
                               int[] iconRes, int[][] colorPairs, PremiumPicker.OnPick onPick) {
    }

    /** Shows a titled list of lines, such as the names of a status's viewers. */
    public static void list(Activity activity, String title, List<String> items) {
    }
}
