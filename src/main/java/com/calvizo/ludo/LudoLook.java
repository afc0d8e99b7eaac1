/*
 * Stores three appearance choices (pawn skin, dice skin and board theme) as ints in a private
 * SharedPreferences file on the device, and maps each value to a display name. Every getter and
 * setter clamps its value to the 0–2 range of its constants, so an out-of-range stored or passed
 * value becomes the nearest valid one.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.content.SharedPreferences;

/** Device-local Ludo appearance choices. */
public final class LudoLook {
    private static final String FILE = "wara_ludo_look";
    private static final String PAWN = "pawn_skin";
    private static final String DICE = "dice_skin";
    private static final String BOARD = "board_theme";

    /**
     * Each choice uses the values 0, 1 and 2; the clamps below rely on the first and last constant
     * of each group being its minimum and maximum.
     */
    public static final int PAWN_CLASSIC = 0;
    public static final int PAWN_GOLD = 1;
    public static final int PAWN_NEON = 2;
    public static final int DICE_IVORY = 0;
    public static final int DICE_GOLD = 1;
    public static final int DICE_OBSIDIAN = 2;
    public static final int BOARD_ROYAL = 0;
    public static final int BOARD_EMERALD = 1;
    public static final int BOARD_MIDNIGHT = 2;

    private LudoLook() {}
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
    public static int pawnSkin(Context context) {
        // Clamps the stored value: a stored 5 reads as PAWN_NEON (2) and -1 as PAWN_CLASSIC, and a
        // missing entry gives the classic default.
        return Math.max(PAWN_CLASSIC, Math.min(PAWN_NEON, prefs(context).getInt(PAWN, PAWN_CLASSIC)));
    }
    public static void setPawnSkin(Context context, int value) {
        // The value is clamped before it is written, so values saved through these setters are
        // always 0–2; apply() writes asynchronously.
        prefs(context).edit().putInt(PAWN, Math.max(PAWN_CLASSIC, Math.min(PAWN_NEON, value))).apply();
    }
    public static int diceSkin(Context context) {
        return Math.max(DICE_IVORY, Math.min(DICE_OBSIDIAN, prefs(context).getInt(DICE, DICE_IVORY)));
    }
    public static void setDiceSkin(Context context, int value) {
        prefs(context).edit().putInt(DICE, Math.max(DICE_IVORY, Math.min(DICE_OBSIDIAN, value))).apply();
    }
    public static int boardTheme(Context context) {
        return Math.max(BOARD_ROYAL, Math.min(BOARD_MIDNIGHT, prefs(context).getInt(BOARD, BOARD_ROYAL)));
    }
    public static void setBoardTheme(Context context, int value) {
        prefs(context).edit().putInt(BOARD, Math.max(BOARD_ROYAL, Math.min(BOARD_MIDNIGHT, value))).apply();
    }
    public static String pawnName(int value) {
        // Any value other than gold or neon, out-of-range ones included, is named CLASSIC; the
        // dice and board names use the same fallback to their 0 option.
        return value == PAWN_GOLD ? "ROYAL GOLD" : value == PAWN_NEON ? "NEON GLOW" : "CLASSIC";
    }
    public static String diceName(int value) {
        return value == DICE_GOLD ? "GOLDEN DICE" : value == DICE_OBSIDIAN ? "OBSIDIAN" : "IVORY";
    }
    public static String boardName(int value) {
        return value == BOARD_EMERALD ? "EMERALD COURT" : value == BOARD_MIDNIGHT ? "MIDNIGHT ROYAL" : "ROYAL PURPLE";
    }
}
