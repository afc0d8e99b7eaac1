package com.calvizo.ludo;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a chat-message content view that renders emoji as 3D assets, with a
 * fallback chain:
 *
 *   1. Animated Lottie emoji
 *   2. Static 3D emoji PNG
 *   3. Unicode emoji text
 *
 * Plain words stay as TextViews with clickable auto-linked text. Leading
 * whitespace-only runs never produce an empty text view.
 *
 * Each render() builds a fresh subtree.
 */
public final class EmojiMessageRenderer {
    private EmojiMessageRenderer() {}

    /** Minimal context provider so the renderer works from any activity. */
    public interface ActivityLike {
        Context context();
    }

    /**
     * Per-feed playback tracker: remembers which keys have already played.
     * {@link #clear()} forgets them all.
     */
    public static final class PlaybackTracker {
        /**
         * Guarded by synchronized, so one tracker can be shared across threads.
         */
        private final Set<String> played = new HashSet<>();
        /** True the first time this key is seen (and for null/empty keys). */
        public boolean shouldPlay(String key) {
            // Null or empty keys always play and are never recorded.
            if (key == null || key.isEmpty()) return true;
            synchronized (played) {
                if (played.contains(key)) return false;
                played.add(key);
                return true;
            }
        }
        public void clear() { synchronized (played) { played.clear(); } }
    }

    /**
     * Render {@code content} into a standalone view.
     * Emoji-only messages render larger when {@code bigIfOnlyEmoji} is set.
     */
    public static View render(ActivityLike host, String content, int textColor,
                              int maxWidthPx, float textSizeSp,
                              boolean bigIfOnlyEmoji, String msgKey,
                              PlaybackTracker tracker) {
        Context ctx = host.context();
        // Null content parses to no segments, so hasEmoji stays false and an empty plain view is
        // returned.
        String text = content == null ? "" : content;
        List<EmojiParser.Segment> segs = EmojiParser.parse(text);

        EmojiAnimationRegistry lottie = EmojiAnimationRegistry.get(ctx);
        EmojiStaticRegistry staticReg = EmojiStaticRegistry.get(ctx);
        AnimatedEmojiEngine engine = AnimatedEmojiEngine.get(ctx);
        boolean animOn = engine.isEnabled();

        // Does the message contain ANY animated/static emoji at all?
        boolean hasEmoji = false;
        boolean allEmoji = true;
        for (EmojiParser.Segment s : segs) {
            if (s.emoji) {
                // With animation off, no Lottie lookup is made, so only a static asset can count.
                boolean hasAnimated = animOn && lottie.lookup(s.text) != null;
                boolean hasStatic = staticReg.has(s.text);
                int kind = EmojiResolver.resolve(hasAnimated, animOn, hasStatic);
                if (kind != EmojiResolver.NONE) hasEmoji = true;
            } else if (!s.text.trim().isEmpty()) {
                allEmoji = false;
            }
        }
        // Plain words, or emoji without any asset → plain TextView path.
        if (!hasEmoji) return plain(ctx, text, textColor, maxWidthPx, textSizeSp);

        EmojiTextView root = new EmojiTextView(ctx);
        root.setMaxWidthPx(maxWidthPx);

        // Emoji-only messages use 46 dp assets with 32 sp text. Otherwise 26 dp assets with the
        // caller's text size.
        boolean big = bigIfOnlyEmoji && allEmoji;
        int emojiDp = big ? 46 : 26;
        int emojiPx = dp(ctx, emojiDp);
        float textSp = big ? 32f : textSizeSp;
        int fallbackSp = big ? 32 : 20;

        // Counts only asset views, animated and static, so an animated key is "msgKey:n" where n
        // is its place among asset emoji. A null msgKey gives keys like "null:0", which are
        // tracked like any other.
        int inlineIdx = 0;
        StringBuilder run = new StringBuilder();
        for (EmojiParser.Segment s : segs) {
            if (s.emoji) {
                EmojiAnimationRegistry.Entry e = animOn ? lottie.lookup(s.text) : null;
                boolean hasStatic = staticReg.has(s.text);
                int kind = EmojiResolver.resolve(e != null, animOn, hasStatic);

                if (kind == EmojiResolver.ANIMATED) {
                    // The pending text is flushed first, so text and emoji views keep message
                    // order.
                    flushText(root, run, textColor, maxWidthPx, textSp);
                    String key = msgKey + ":" + inlineIdx;
                    EmojiAnimationView view = new EmojiAnimationView(ctx, e, s.text,
                            emojiPx, fallbackSp, textColor, key, tracker);
                    root.addView(view, new ViewGroup.LayoutParams(emojiPx, emojiPx));
                    inlineIdx++;
                } else if (kind == EmojiResolver.STATIC_3D) {
                    flushText(root, run, textColor, maxWidthPx, textSp);
                    EmojiStaticView sv = new EmojiStaticView(ctx, s.text, emojiPx, fallbackSp, textColor);
                    root.addView(sv, new ViewGroup.LayoutParams(emojiPx, emojiPx));
                    inlineIdx++;
                } else {
                    // Emoji with no asset stay inside the surrounding text run.
                    run.append(s.text); // plain glyph fallback
                }
            } else {
                run.append(s.text);
            }
        }
        flushText(root, run, textColor, maxWidthPx, textSp);
        return root;
    }

    private static void flushText(EmojiTextView root, StringBuilder run, int textColor,
                                  int maxWidthPx, float textSizeSp) {
        if (run.length() == 0) return;
        String t = run.toString();
        run.setLength(0);
        // Never start the row with a whitespace-only text view.
        if (t.isEmpty() || (t.trim().isEmpty() && root.getChildCount() == 0)) return;
        TextView tv = styledText(root.getContext(), t, textColor, maxWidthPx, textSizeSp);
        root.addView(tv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The color-aware text view with blue, clickable auto-links. */
    public static TextView styledText(Context ctx, String content, int textColor,
                                      int maxWidthPx, float textSizeSp) {
        TextView text = new TextView(ctx);
        text.setText(content == null ? "" : content);
        // The single-argument setTextSize is in sp.
        text.setTextSize(textSizeSp);
        text.setTextColor(textColor);
        // Clickable links (web/email/phone/map). Blue link text.
        text.setAutoLinkMask(Linkify.ALL);
        text.setLinkTextColor(0xFF1A73E8);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setMaxWidth(maxWidthPx);
        return text;
    }

    /** Plain full-text view (no emoji assets). */
    public static View plain(Context ctx, String content, int textColor,
                             int maxWidthPx, float textSizeSp) {
        return styledText(ctx, content, textColor, maxWidthPx, textSizeSp);
    }

    /** Apply the shadow to every text leaf. */
    public static void setShadow(View v, float r, float dx, float dy, int color) {
        // Recurses through groups so text inside a mixed emoji row is shadowed too.
        if (v instanceof TextView) {
            ((TextView) v).setShadowLayer(r, dx, dy, color);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                setShadow(g.getChildAt(i), r, dx, dy, color);
            }
        }
    }

    /**
     * 26 dp at density 3.0 gives 78 px.
     */
    private static int dp(Context c, float v) {
        return Math.round(c.getResources().getDisplayMetrics().density * v);
    }
}
