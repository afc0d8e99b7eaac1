package com.calvizo.ludo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits a chat message into an ordered run of plain-text words and emoji
 * graphemes, so the renderer can swap each emoji for a 3D asset (Lottie / PNG)
 * while leaving normal words as text.
 *
 * The parser has no Android dependencies; unknown input simply yields its
 * codepoints back as plain text.
 *
 * Emoji detection covers:
 *  - emoji blocks (emoticons, symbols, dingbats, skin-tone modifiers,
 *    ZWJ sequences like 👨‍👩‍👧 / 🏳️‍🌈, and variation-selector sequences)
 *  - regional-indicator flag pairs (🇮🇳)
 *  - keycap sequences (1️⃣ / #️⃣)
 *  - common text-presentation symbols (❤️ ⭐ ✨ ☀)
 */
public final class EmojiParser {

    /** A parsed message segment: either a run of plain text or one emoji grapheme. */
    public static final class Segment {
        public final String text;
        public final boolean emoji;
        public Segment(String text, boolean emoji) {
            this.text = text;
            this.emoji = emoji;
        }
    }

    private EmojiParser() {}

    /**
     * Parse {@code input} into ordered segments.
     * Consecutive non-emoji codepoints are merged into one plain segment;
     * each emoji grapheme becomes its own segment.
     */
    public static List<Segment> parse(String input) {
        List<Segment> out = new ArrayList<>();
        // Empty or null input gives an empty list, never a single empty segment.
        if (input == null || input.isEmpty()) return out;

        int i = 0;
        int n = input.length();
        StringBuilder plain = new StringBuilder();

        while (i < n) {
            int cp = input.codePointAt(i);
            int cpLen = Character.charCount(cp);

            // Lengths are in chars, not code points, so i advances past whole surrogate pairs.
            int emojiLen = emojiSequenceLength(input, i);
            if (emojiLen > 0) {
                if (plain.length() > 0) {
                    out.add(new Segment(plain.toString(), false));
                    plain.setLength(0);
                }
                out.add(new Segment(input.substring(i, i + emojiLen), true));
                i += emojiLen;
            } else {
                plain.appendCodePoint(cp);
                i += cpLen;
            }
        }
        if (plain.length() > 0) {
            out.add(new Segment(plain.toString(), false));
        }
        return out;
    }

    /**
     * Length (chars) of the emoji grapheme starting at {@code start}, or 0 if the
     * codepoint there is not part of an emoji. Handles ZWJ chains, skin-tone
     * modifiers, variation selectors, flags, keycaps and tag sequences.
     */
    public static int emojiSequenceLength(String s, int start) {
        if (s == null || start < 0 || start >= s.length()) return 0;
        int i = start;
        int cp = s.codePointAt(i);

        // Flag: two regional indicators.
        if (isRegionalIndicator(cp)) {
            int next = i + Character.charCount(cp);
            if (next < s.length() && isRegionalIndicator(s.codePointAt(next))) {
                return next + Character.charCount(s.codePointAt(next)) - start;
            }
            return 0; // a lone regional indicator is not a visual emoji
        }

        // Keycap: [#*0-9] + optional VS16 + U+20E3.
        if (isKeycapBase(cp)) {
            int j = i + Character.charCount(cp);
            if (j < s.length() && s.codePointAt(j) == 0xFE0F) {
                // U+FE0F is a single char, so +1 is exact.
                j += 1;
            }
            if (j < s.length() && s.codePointAt(j) == 0x20E3) {
                return j + Character.charCount(0x20E3) - start;
            }
            // fall through: a bare digit / # / * is not an emoji base
        }

        // Digits, '#' and '*' lie outside every base range, so a bare one returns 0 here.
        if (!isEmojiBase(cp)) return 0;

        // Emoji base codepoint. Consume modifiers / joiners to form the grapheme.
        int end = i + Character.charCount(cp);
        // Variation selectors and skin tones may repeat and appear in any order.
        end = consumeModifiers(s, end);
        // ZWJ chains: base (modifiers) (ZWJ base (modifiers))*
        while (end < s.length() && s.codePointAt(end) == 0x200D) {
            // ZWJ is a single char. A ZWJ not followed by a base ends the grapheme before it, and
            // the ZWJ becomes plain text.
            int afterZwj = end + 1;
            if (afterZwj < s.length() && isEmojiBase(s.codePointAt(afterZwj))) {
                end = afterZwj + Character.charCount(s.codePointAt(afterZwj));
                end = consumeModifiers(s, end);
            } else {
                break;
            }
        }
        // Trailing tag sequences (subdivision flags like 🏴).
        while (end < s.length()) {
            int t = s.codePointAt(end);
            if (t >= 0xE0020 && t <= 0xE007E) {
                end += Character.charCount(t);
            } else if (t == 0xE007F) {
                end += Character.charCount(t);
                break;
            } else {
                break;
            }
        }
        return end - start;
    }

    private static int consumeModifiers(String s, int end) {
        while (end < s.length()) {
            int cp = s.codePointAt(end);
            if (cp == 0xFE0F || cp == 0xFE0E) {            // variation selectors
                end += Character.charCount(cp);
            } else if (cp >= 0x1F3FB && cp <= 0x1F3FF) {  // skin-tone modifiers
                end += Character.charCount(cp);
            } else {
                break;
            }
        }
        return end;
    }

    public static boolean isKeycapBase(int cp) {
        return cp == '#' || cp == '*' || (cp >= '0' && cp <= '9');
    }

    public static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    /** True for codepoints that typically open an emoji grapheme. */
    public static boolean isEmojiBase(int cp) {
        // Regional indicators fall in this range but are handled above. A lone skin-tone codepoint
        // does count as a base.
        if (cp >= 0x1F000 && cp <= 0x1FBFF) return true;   // supplementary emoji / symbol blocks
        if (cp >= 0x2600 && cp <= 0x27BF) return true;     // misc symbols + dingbats
        if (cp >= 0x2B00 && cp <= 0x2BFF) return true;     // arrows / shapes (★ etc.)
        if (cp >= 0x2300 && cp <= 0x23FF) return true;     // misc technical (⌚⏰)
        if (cp >= 0x2190 && cp <= 0x21FF) return true;     // arrows (←↑)
        if (cp == 0x00A9 || cp == 0x00AE || cp == 0x2122) return true; // © ® ™
        return false;
    }

    /**
     * Canonical uppercase-hex key for an emoji grapheme (codepoints joined by '-',
     * variation selectors stripped).
     *   "❤️" → "2764", "👨‍👩‍👧" → "1F468-200D-1F469-200D-1F467", "😂" → "1F602"
     */
    public static String canonical(String emoji) {
        if (emoji == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < emoji.length(); ) {
            int cp = emoji.codePointAt(i);
            i += Character.charCount(cp);
            // Both selectors are dropped, so a glyph with or without U+FE0F maps to the same key.
            if (cp == 0xFE0F || cp == 0xFE0E) continue; // VS16/VS15 are not coded
            if (sb.length() > 0) sb.append('-');
            // No zero padding: U+00A9 becomes "A9".
            sb.append(Integer.toHexString(cp).toUpperCase(java.util.Locale.US));
        }
        return sb.toString();
    }

    /**
     * Strip the skin-tone modifiers (U+1F3FB..1F3FF) out of a canonical key.
     *   "1F937-1F3FD" → "1F937".
     */
    public static String withoutSkinTone(String canonicalKey) {
        if (canonicalKey == null || canonicalKey.isEmpty()) return "";
        // Splits on the same '-' that canonical() inserts.
        String[] parts = canonicalKey.split("-");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if ("1F3FB".equals(p) || "1F3FC".equals(p) || "1F3FD".equals(p)
                    || "1F3FE".equals(p) || "1F3FF".equals(p)) continue;
            if (sb.length() > 0) sb.append('-');
            sb.append(p);
        }
        return sb.toString();
    }

    /**
     * True when {@code text} contains at least one emoji and nothing else but
     * whitespace.
     */
    public static boolean isEmojiOnly(String text) {
        // Empty text parses to no segments, so the result is false.
        if (text == null) return false;
        List<Segment> segs = parse(text);
        boolean any = false;
        for (Segment s : segs) {
            if (s.emoji) { any = true; continue; }
            if (!s.text.trim().isEmpty()) return false;
        }
        return any;
    }
}
