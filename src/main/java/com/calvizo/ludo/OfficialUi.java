/*
 * Static factory helpers that build this app's screens in code rather than from XML layouts.
 * screen() gives the vertical root, header() gives a title row whose back arrow closes the
 * activity, and content() gives a padded column that scroll() wraps so it can grow past the
 * viewport. card() holds grouped items, and personRow() turns a user JSONObject into an avatar, a
 * name, a flag/country/ID line and an optional tag pill. Every size passes through dp() and every
 * label through text(), so spacing follows display density and text styling stays in one place.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class OfficialUi {
    private OfficialUi() {}

    /**
     * Converts density-independent pixels to whole pixels by scaling with display density and
     * rounding, e.g. 16dp at density 2.75 gives 44px.
     */
    public static int dp(Activity a, float value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout screen(Activity a) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Lux.background(a));
        return root;
    }

    public static LinearLayout header(Activity a, String title, String subtitle) {
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(a, 16), dp(a, 16), dp(a, 16), dp(a, 10));

        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView back = text(a, "‹", 32, ThemeColors.GOLD_BRIGHT, false);
        back.setGravity(Gravity.CENTER);
        // The arrow closes the hosting activity, so a header only makes sense on a screen that is
        // its own activity.
        back.setOnClickListener(v -> a.finish());
        row.addView(back, new LinearLayout.LayoutParams(dp(a, 38), dp(a, 44)));

        TextView t = text(a, title, 21, 0xFFFFFFFF, true);
        t.setPadding(dp(a, 8), 0, 0, 0);
        // Zero width with weight 1 gives the title whatever width the 38dp back arrow leaves.
        row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wrap.addView(row);

        // A null or empty subtitle adds no second line at all.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = text(a, subtitle, 12, ThemeColors.TEXT_MUTED, false);
            // The 44dp left inset moves the subtitle past the back-arrow column so it sits under
            // the title rather than under the arrow.
            sub.setPadding(dp(a, 44), dp(a, 2), 0, 0);
            wrap.addView(sub);
        }
        return wrap;
    }

    public static ScrollView scroll(Activity a, LinearLayout content) {
        ScrollView sc = new ScrollView(a);
        // Content may draw into any padding of the scroll view instead of being cut off at its
        // padding edge.
        sc.setClipToPadding(false);
        // Full width but WRAP_CONTENT height lets the child grow taller than the viewport, which
        // is what makes scrolling possible.
        sc.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return sc;
    }

    public static LinearLayout content(Activity a) {
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        // The larger 28dp bottom padding leaves space below the last item when scrolled to the
        // end.
        content.setPadding(dp(a, 16), dp(a, 2), dp(a, 16), dp(a, 28));
        return content;
    }

    public static LinearLayout card(Activity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(a, 14), dp(a, 14), dp(a, 14), dp(a, 14));
        // Premium card: layered gradient + glowing border + lift
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF241050, 0xFF12082F, 0xFF09041D});
        d.setCornerRadius(dp(a, 20));
        d.setStroke(dp(a, 1), 0x556B4CFF);
        card.setBackground(d);
        card.setElevation(dp(a, 7));
        // Coloured shadows need API 28 (P); older devices keep the default shadow colour from the
        // elevation alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            card.setOutlineSpotShadowColor(0x668B5CFF);
            card.setOutlineAmbientShadowColor(0x335B2AC8);
        }
        return card;
    }

    public static LinearLayout personRow(Activity a, JSONObject u) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(a, 7), 0, dp(a, 7));
        // Only a missing key falls through: displayName, then username, then the literal "Member";
        // an empty displayName stays empty.
        String name = u.optString("displayName", u.optString("username", "Member"));
        // An empty avatarUrl makes avatar() skip the image and show only the letter circle.
        String avatar = u.optString("avatarUrl", "");
        // Passing 48 to avatar() matches the 48dp box and selects the larger 19sp initial.
        row.addView(avatar(a, name, avatar, 48), new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48)));

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(a, 12), 0, 0, 0);
        TextView n = text(a, name, 15, 0xFFFFFFFF, true);
        n.setSingleLine(true);
        col.addView(n);

        String cc = u.optString("countryCode", "");
        String flag = flag(cc);
        // The ID prefers userIdNum, then id; with neither, the line ends in "ID " with nothing
        // after it.
        String id = u.optString("userIdNum", u.optString("id", ""));
        // Example: countryCode "fr" and userIdNum "512" give the flag, then "fr   ·   ID 512"; the
        // code is shown as given, since only flag() uppercases it. An empty code shows the globe
        // and "Country —".
        TextView meta = text(a, flag + "  " + (cc.isEmpty() ? "Country —" : cc) + "   ·   ID " + id, 11.5f, ThemeColors.TEXT_MUTED, false);
        meta.setPadding(0, dp(a, 3), 0, 0);
        col.addView(meta);

        String tag = u.optString("officialTag", "");
        // The pill row is added only for a non-empty officialTag, so untagged users get a two-line
        // row.
        if (!tag.isEmpty()) {
            TextView pill = tagPill(a, tag);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.topMargin = dp(a, 5);
            col.addView(pill, tp);
        }
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Official tag pill: a tinted gradient capsule with a matching rim, labelled
     * and coloured from {@link Badges} when the code is known.
     */
    public static TextView tagPill(Activity a, String code) {
        // An unknown code (null Tag) falls back to showing the raw code in CYAN_BRIGHT.
        Badges.Tag t = Badges.officialTag(code);
        String label = (t != null) ? t.label : code;
        int c = (t != null) ? t.color : ThemeColors.CYAN_BRIGHT;
        TextView v = text(a, label, 9, c, true);
        v.setLetterSpacing(0.10f);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(a, 9), dp(a, 4), dp(a, 9), dp(a, 4));
        // The same hue at alpha 75 fades to alpha 22 left to right, and the rim uses alpha 190 so
        // it reads stronger than the fill.
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{withAlpha(c, 75), withAlpha(c, 22)});
        d.setCornerRadius(dp(a, 12));
        d.setStroke(dp(a, 1), withAlpha(c, 190));
        v.setBackground(d);
        return v;
    }

    public static FrameLayout avatar(Activity a, String name, String avatar, int sizeDp) {
        FrameLayout box = new FrameLayout(a);
        // Avatars of 44dp or smaller use a 16sp initial and larger ones 19sp.
        TextView initial = text(a, initial(name), sizeDp <= 44 ? 16 : 19, ThemeColors.CYAN_BRIGHT, true);
        initial.setGravity(Gravity.CENTER);
        GradientDrawable bgt = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF2E146D, 0xFF120733});
        bgt.setShape(GradientDrawable.OVAL);
        bgt.setStroke(dp(a, 1.5f), 0x99B795FF);
        initial.setBackground(bgt);
        // -1 is MATCH_PARENT, so the letter circle fills the whole box.
        box.addView(initial, new FrameLayout.LayoutParams(-1, -1));
        // The ImageView is stacked over the letter circle, which stays visible underneath while
        // the ImageView has no picture.
        if (avatar != null && !avatar.isEmpty()) {
            ImageView img = new ImageView(a);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            box.addView(img, new FrameLayout.LayoutParams(-1, -1));
            // The URL is made absolute first, so server-relative paths such as "/a.png" get the
            // base URL.
            RoomToolkit.loadAvatar(a, img, absolute(avatar));
        }
        return box;
    }

    public static TextView action(Activity a, String label, int color, int textColor) {
        TextView v = text(a, label, 12, textColor, true);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(a, 16), dp(a, 10), dp(a, 16), dp(a, 10));
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{color, Lux.darken(color, 0.32f)});
        d.setCornerRadius(dp(a, 15));
        d.setStroke(dp(a, 1), Lux.lighten(color, 0.35f));
        v.setBackground(d);
        v.setClickable(true);
        PremiumTouch.apply(v);
        return v;
    }

    public static TextView text(Activity a, String s, float sp, int color, boolean bold) {
        TextView v = new TextView(a);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(color);
        // Non-bold text keeps the TextView's default typeface untouched.
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return v;
    }

    /**
     * Builds a flag emoji from two Unicode regional-indicator symbols; anything that is not two
     * ASCII letters after trimming yields the globe.
     */
    public static String flag(String cc) {
        if (cc == null || cc.trim().length() != 2) return "🌐";
        String c = cc.trim().toUpperCase();
        char a = c.charAt(0), b = c.charAt(1);
        if (a < 'A' || a > 'Z' || b < 'A' || b > 'Z') return "🌐";
        // 0x1F1E6 is regional indicator A, so "de" becomes U+1F1E9 U+1F1EA; these lie beyond the
        // BMP, hence Character.toChars producing surrogate pairs.
        int cp1 = 0x1F1E6 + (a - 'A');
        int cp2 = 0x1F1E6 + (b - 'A');
        return new String(Character.toChars(cp1)) + new String(Character.toChars(cp2));
    }

    public static String absolute(String url) {
        if (url == null) return "";
        // Only paths starting with "/" get the server base URL prepended; full URLs pass through
        // unchanged and null becomes "".
        if (url.startsWith("/")) return ServerConfig.baseUrl() + url;
        return url;
    }

    public static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and replaces the top byte with alpha, e.g. withAlpha(0xFF00FFCC, 75)
        // gives 0x4B00FFCC; alpha is expected in 0..255.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    public static String initial(String name) {
        if (name == null || name.trim().isEmpty()) return "?";
        // The end index comes from offsetByCodePoints, so a leading emoji or other surrogate pair
        // is kept whole instead of being split; a blank name gives "?".
        return name.trim().substring(0, name.trim().offsetByCodePoints(0, 1)).toUpperCase();
    }
}
