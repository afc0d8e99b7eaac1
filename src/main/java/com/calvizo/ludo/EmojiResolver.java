package com.calvizo.ludo;

/**
 * Android-free decision helper for which emoji render pass to use.
 *
 * Ordering is a strict fallback chain; each level only applies when the one
 * above it is unavailable:
 *
 *   1. Animated Lottie 3D   — emoji has an animated entry and animation is enabled.
 *   2. Static 3D emoji PNG  — a static asset exists.
 *   3. Unicode emoji text   — final fallback (returns NONE so the caller leaves
 *                              the glyph in its text run).
 */
public final class EmojiResolver {
    public static final int NONE = 0;
    public static final int ANIMATED = 1;
    public static final int STATIC_3D = 2;

    private EmojiResolver() {}

    /**
     * @param hasAnimatedEntry   an animated asset exists for this emoji
     * @param animationEnabled   the animation engine is enabled
     * @param hasStaticAsset     a static 3D asset exists
     */
    public static int resolve(boolean hasAnimatedEntry, boolean animationEnabled,
                              boolean hasStaticAsset) {
        // An animated entry is ignored while animation is off, and a static asset is used instead
        // if present.
        if (hasAnimatedEntry && animationEnabled) return ANIMATED;
        if (hasStaticAsset) return STATIC_3D;
        // NONE tells the caller to keep the glyph in its text run.
        return NONE;
    }
}
