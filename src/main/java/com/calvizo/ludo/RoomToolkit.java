package com.calvizo.ludo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

/** Helpers for the party-room cards, the mini player and avatars. */
public final class RoomToolkit {
    private RoomToolkit() {}

    /** Pairs of gradient stops that an initial-letter avatar picks from by name. */
    private static final int[][] AVATAR_COLORS = {
            {0xFF7C3AED, 0xFF22D3EE},
            {0xFFFF4FA3, 0xFFA855F7},
            {0xFFFFC83D, 0xFFFB923C},
            {0xFF20E890, 0xFF2DD4BF},
            {0xFF3B82F6, 0xFF22D3EE},
            {0xFFE879F9, 0xFF7C3AED},
    };

    public static int dp(Context c, float value) {
        return Lux.dp(c, value);
    }

    public static int withAlpha(int color, int alpha) {
        return Lux.alpha(color, alpha);
    }

    /**
     * Gradient stops for a room background preset; the first is the base colour. "Constellation"
     * is the only preset the app names, so every other name falls back to it.
     */
    public static int[] presetColors(String preset) {
        return new int[]{0xFF4C1D95, 0xFF0B1230, 0xFF22D3EE};
    }

    /** Two stops chosen by the name's hash, so the same person always gets the same colours. */
    public static int[] avatarColors(String name) {
        int h = name == null ? 0 : name.hashCode();
        return AVATAR_COLORS[Math.floorMod(h, AVATAR_COLORS.length)].clone();
    }

    public static Drawable gradient(Context c, int[] colors, int radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static void loadImage(Context c, ImageView v, String url) {
        ImageLoader.load(c, v, url);
    }

    public static void loadAvatar(Context c, ImageView v, String url) {
        ImageLoader.loadAvatar(c, v, url);
    }

    public static String initial(String name) {
        return OfficialUi.initial(name);
    }

    /** A room category as a label: "music" becomes "Music", and an empty category is "Chat". */
    public static String catLabel(String category) {
        String c = category == null ? "" : category.trim();
        if (c.isEmpty()) return "Chat";
        return c.substring(0, 1).toUpperCase() + c.substring(1);
    }

    /**
     * Nothing to free: this class keeps no images of its own and loads through ImageLoader, whose
     * memory cache the app clears right after this call.
     */
    public static void clearImageCaches() {
    }
}
