package com.calvizo.ludo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Premium emoji catalog.
 *
 * Some emoji are marked "premium" so the chat can give them a richer
 * presentation. The emoji itself is never changed.
 */
public final class EmojiFx {

    private EmojiFx() {}

    /** Emoji that count as "premium". */
    private static final Set<String> PREMIUM = new HashSet<>(Arrays.asList(
            "\u2728", "\ud83d\udd25", "\ud83c\udf89", "\ud83c\udf8a", "\ud83d\udc96", "\ud83d\udc9d",
            "\ud83d\udc98", "\u2764\ufe0f", "\ud83d\udc9c", "\ud83d\udc99", "\ud83d\udc9a", "\ud83e\udde1",
            "\ud83e\udd73", "\ud83d\udc51", "\ud83d\udc8e", "\ud83d\ude80", "\ud83c\udf1f", "\u2b50",
            "\ud83d\udcaf", "\ud83c\udf86", "\ud83c\udf87", "\ud83e\udea9", "\ud83e\udef6", "\ud83d\ude0d",
            "\ud83d\ude02", "\ud83e\udd29", "\ud83c\udf08", "\ud83c\udfc6", "\ud83c\udf7e", "\ud83c\udf88",
            "\ud83e\udd84", "\ud83d\ude3b", "\u26a1", "\u2600\ufe0f", "\ud83c\udf19", "\ud83c\udf40"));

    /** True if the glyph is exactly one of the premium emoji. */
    public static boolean isPremium(String glyph) {
        // Exact match only. A glyph with and without a trailing U+FE0F counts as two different
        // strings.
        return glyph != null && PREMIUM.contains(glyph);
    }

    /** The first premium emoji found, or null. */
    public static String firstPremium(String content) {
        if (content == null || content.isEmpty()) return null;
        // Walks one code point at a time and tests it alone or with one following U+FE0F. For a
        // longer sequence only its first code point (plus a selector) is tested.
        for (int i = 0; i < content.length(); ) {
            int cp = content.codePointAt(i);
            int len = Character.charCount(cp);
            String seg = content.substring(i, Math.min(content.length(), i + len));
            // Allow a trailing variation selector to be part of the match.
            if (i + len < content.length() && content.charAt(i + len) == 0xFE0F) {
                seg = content.substring(i, i + len + 1);
            }
            if (PREMIUM.contains(seg)) return seg;
            i += len;
        }
        return null;
    }

    /** A vibrant tint derived from the emoji so each one feels themed. */
    public static int tintFor(String emoji) {
        // String.hashCode is defined by the language, so the same emoji always gets the same
        // palette entry. Null maps to the first entry.
        int h = (emoji == null) ? 0 : Math.abs(emoji.hashCode());
        return PALETTE[h % PALETTE.length];
    }

    /** Several vibrant tints based on the emoji's tint. */
    public static int[] tints(String emoji) {
        int base = tintFor(emoji);
        // Four tints, with the emoji's own tint at both ends.
        return new int[]{ base, ThemeColors.GOLD_BRIGHT, ThemeColors.CYAN_BRIGHT, base };
    }

    private static final int[] PALETTE = {
            ThemeColors.CYAN_BRIGHT, ThemeColors.GOLD_BRIGHT,
            ThemeColors.PURPLE_BRIGHT, ThemeColors.PINK,
            ThemeColors.BLUE, ThemeColors.GREEN_ONLINE };
}
