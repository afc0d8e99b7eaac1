package com.calvizo.ludo;

/**
 * The app palette: obsidian and navy backgrounds, translucent glass panels and bright accents.
 * Text colours stay light enough to read on the navy cards.
 */
public final class ThemeColors {
    private ThemeColors() {}

    // Backgrounds, darkest first.
    public static final int OBSIDIAN_TOP = 0xFF0B1230;
    public static final int OBSIDIAN_CORE = 0xFF080C22;
    public static final int OBSIDIAN_BOTTOM = 0xFF04060F;
    public static final int BG = 0xFF070B1A;
    public static final int BG_NAVY = 0xFF0A1128;
    public static final int BG_NAVY2 = 0xFF0E1733;
    public static final int CARD_NAVY = 0xFF141E3C;
    public static final int CARD_NAVY_ALT = 0xFF1B2749;
    public static final int W_SURFACE = 0xFF121A33;
    public static final int W_BORDER = 0xFF27355C;

    // Glass panels are translucent so the backdrop glows through them.
    public static final int GLASS_FILL = 0xD9131C38;
    public static final int GLASS_FILL_SOFT = 0x99131C38;
    public static final int GLASS_STROKE = 0x40FFFFFF;
    public static final int GLASS_STROKE_GOLD = 0xB3FFC83D;
    public static final int GLASS_HIGHLIGHT = 0x26FFFFFF;
    public static final int BORDER_LIGHT = 0x40FFFFFF;
    public static final int DIVIDER = 0x1FFFFFFF;
    public static final int SHADOW = 0xFF05070F;
    public static final int SHADOW_DEEP = 0x66000000;

    // Text on the dark backgrounds.
    public static final int TEXT_SECONDARY = 0xFFB8C3DB;
    public static final int TEXT_MUTED = 0xFF8E9BB8;

    // Accents. GOLD, CYAN_BRIGHT, PURPLE, PINK and BLUE match Premium3D.
    public static final int GOLD = 0xFFFFC83D;
    public static final int GOLD_BRIGHT = 0xFFFFD95A;
    public static final int GOLD_LIGHT = 0xFFFFE8A3;
    public static final int GOLD_SOFT = 0xFF3A2E10;
    public static final int NEO_GOLD = 0xFFFFCF40;
    public static final int CYAN_BRIGHT = 0xFF22D3EE;
    public static final int CYAN_LIGHT = 0xFFA5F3FC;
    public static final int NEO_CYAN = 0xFF00E5FF;
    public static final int PURPLE = 0xFFA855F7;
    public static final int PURPLE_BRIGHT = 0xFFC084FC;
    public static final int NEO_PURPLE = 0xFFB14DFF;
    public static final int LILAC = 0xFFD8C7FF;
    public static final int PINK = 0xFFFF4FA3;
    public static final int BLUE = 0xFF3B82F6;
    public static final int GREEN_ONLINE = 0xFF22E08A;
    public static final int GREEN_PRICE = 0xFF16A34A;
    public static final int RED_ERROR = 0xFFFF5A6E;
    public static final int W_ERROR = 0xFFEF4444;

    /** The colour with its alpha byte replaced; alpha is clamped to 0..255. */
    public static int withAlpha(int color, int alpha) {
        return Lux.alpha(color, alpha);
    }
}
