/*
 * Catalogs a fixed set of emoji codes with labels and fallback glyphs, and maps each code to chat
 * tokens and asset paths. A message carries a code inside a [[3d:...]] token, and codeFromContent
 * turns it back into a code only when the code is in the catalog. The loaders fetch the matching
 * Lottie, PNG, WebP or GIF asset for that code. Image views are filled through Glide from asset
 * URIs, while thumbnailBitmap decodes the PNG directly and keeps it in a 6 MiB LRU cache shared by
 * all callers.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Local 3D emoji pack, loaded from the app's bundled assets.
 * <p>
 * Asset path: {@code emoji/<format>/<code>_01.<ext>}
 */
public final class WaraEmojiPack {

    public static final String TOKEN_PREFIX = "[[3d:";
    public static final String TOKEN_SUFFIX = "]]";

    /** Catalog entry. */
    public static final class Item {
        public final String code;
        public final String label;
        /** Unicode fallback glyph. */
        public final String glyph;
        Item(String code, String label, String glyph) {
            this.code = code; this.label = label; this.glyph = glyph;
        }
    }

    /**
     * Insertion order is kept, so the picker shows items in the order they are added below;
     * re-adding a code would replace its entry in the same position.
     */
    private static final Map<String, Item> ITEMS = new LinkedHashMap<>();
    private static void add(String code, String label, String glyph) {
        ITEMS.put(code, new Item(code, label, glyph));
    }
    static {
        add("laugh", "Laugh",  "\uD83D\uDE02");
        add("love",  "Love",   "\uD83D\uDE0D");
        add("cool",  "Cool",   "\uD83D\uDE0E");
        add("angry", "Angry",  "\uD83D\uDE20");
        add("kiss",  "Kiss",   "\uD83D\uDE18");
        add("cry",   "Cry",    "\uD83D\uDE22");
        add("party", "Party",  "\uD83E\uDD73");
        add("fire",  "Fire",   "\uD83D\uDD25");
        add("crown", "Crown VIP", "\uD83D\uDC51");
        add("heart", "Heart",  "\uD83D\uDC96");
        add("wink",  "Wink",   "\uD83D\uDE09");
        add("wow",   "Wow",    "\uD83D\uDE32");
    }

    private WaraEmojiPack() {}

    /** Ordered read-only list for the picker grid. */
    public static List<Item> all() {
        // Each call wraps a fresh copy, so callers cannot change the catalog through it.
        return Collections.unmodifiableList(new ArrayList<>(ITEMS.values()));
    }

    /** Known catalog codes for bounds-check. */
    public static boolean isCode(String code) { return code != null && ITEMS.containsKey(code); }

    /** Catalog meta for a code (label, glyph). Returns null if unknown. */
    public static Item get(String code) { return ITEMS.get(code); }

    // ── compact token form ──
    public static String token(String code)     { return TOKEN_PREFIX + code + TOKEN_SUFFIX; }
    public static String codeFromContent(String content) {
        if (content == null) return null;
        String t = content.trim();
        // Rejects content no longer than the empty token [[3d:]] (7 characters); e.g. "
        // [[3d:fire]] " trims to a token and yields fire, while a token with an unknown code
        // yields null.
        if (t.length() <= TOKEN_PREFIX.length() + TOKEN_SUFFIX.length()) return null;
        if (!t.startsWith(TOKEN_PREFIX) || !t.endsWith(TOKEN_SUFFIX)) return null;
        String code = t.substring(TOKEN_PREFIX.length(), t.length() - TOKEN_SUFFIX.length());
        return isCode(code) ? code : null;
    }

    // ── asset path helpers ──
    static String lottieAsset(String code) { return "emoji/lottie/" + code + "_01.json"; }
    static String pngAsset(String code)    { return "emoji/png/" + code + "_01.png"; }
    static String webpAsset(String code)   { return "emoji/webp/" + code + "_01.webp"; }
    static String gifAsset(String code)    { return "emoji/gif/" + code + "_01.gif"; }

    private static Uri assetUri(String path) {
        // Glide reads bundled assets through this URI prefix, which Android maps to the app's
        // assets folder.
        return Uri.parse("file:///android_asset/" + path);
    }

    public static void loadThumb(Context c, ImageView view, String code) {
        RequestOptions opts = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(c).asBitmap().apply(opts)
                .load(assetUri(pngAsset(code))).into(view);
    }

    public static void playPreview(LottieAnimationView view, String code) {
        // Null views and unknown codes are ignored, so only catalog animations are played; they
        // loop until release is called.
        if (view == null || !isCode(code)) return;
        view.setAnimation(lottieAsset(code));
        view.setRepeatCount(LottieDrawable.INFINITE);
        view.playAnimation();
    }

    /** Stops the animation and clears the view's drawable. */
    public static void release(LottieAnimationView view) {
        if (view == null) return;
        view.cancelAnimation();
        view.clearAnimation();
        view.setImageDrawable(null);
        view.invalidate();
    }

    public static void loadChatAnimation(Context c, ImageView view, String code) {
        if (view == null || !isCode(code)) return;
        // Animated WebP decoding needs API 28+; older devices get the GIF.
        String path = (Build.VERSION.SDK_INT >= 28) ? webpAsset(code) : gifAsset(code);
        RequestOptions opts = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(c).asDrawable().apply(opts)
                .load(assetUri(path)).into(view);
    }

    public static Bitmap thumbnailBitmap(Context c, String code) {
        if (!isCode(code)) return null;
        Bitmap cached = BMP_CACHE.get(code);
        // A cached bitmap is returned as is and shared by every caller; a recycled one is decoded
        // again.
        if (cached != null && !cached.isRecycled()) return cached;
        InputStream is = null;
        try {
            is = c.getAssets().open(pngAsset(code));
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Keeps the PNG at its stored pixel size instead of scaling it for screen density.
            o.inScaled = false; // no density scaling
            Bitmap b = BitmapFactory.decodeStream(is, null, o);
            // A failed decode is not cached, so the next call retries; any exception returns null,
            // and the stream is closed in every case.
            if (b != null) BMP_CACHE.put(code, b);
            return b;
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) try { is.close(); } catch (Exception ignored) {}
        }
    }

    /** LRU cache for decoded png bitmaps. */
    private static final LruCache<String, Bitmap> BMP_CACHE = new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap v) {
            // Entries are weighed in bytes, so the 6 MiB limit holds about 96 bitmaps of 128x128
            // ARGB_8888 (65536 bytes each).
            return v.getByteCount();
        }
    };
}
