package com.calvizo.ludo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.Target;

/**
 * Image loading through Glide, called on the UI thread. Relative server paths are resolved
 * against the backend origin, and requests to that origin carry the session token.
 */
public final class ImageLoader {
    private ImageLoader() {}

    /** Seat-sized circles never show more than this many dp, so a larger decode would be wasted. */
    private static final int SMALL_AVATAR_DP = 96;

    // Glide sizes every load to its target view, so the plain entry points share one request.
    public static void load(Context c, ImageView v, String url) {
        request(c, url).into(v);
    }

    public static void loadAvatar(Context c, ImageView v, String url) {
        request(c, url).into(v);
    }

    public static void loadAvatarSmall(Context c, ImageView v, String url) {
        int px = Lux.dp(c, SMALL_AVATAR_DP);
        request(c, url).override(px, px).into(v);
    }

    public static void loadThumb(Context c, ImageView v, String url) {
        request(c, url).into(v);
    }

    public static void loadFeedImage(Context c, ImageView v, String url) {
        request(c, url).into(v);
    }

    /** Full-size art with its alpha kept, for artwork that floats over a glow. */
    public static void loadFull(Context c, ImageView v, String url) {
        request(c, url).override(Target.SIZE_ORIGINAL).format(DecodeFormat.PREFER_ARGB_8888).into(v);
    }

    /** Cancels a pending load, so a recycled view never shows the previous image. */
    public static void clear(ImageView v) {
        Glide.with(v.getContext()).clear(v);
    }

    public static void clearMemory(Context c) {
        Glide.get(c).clearMemory();
    }

    /**
     * The absolute URL of a size variant of an image, e.g. "avatar", asked for with a "variant"
     * query parameter. Only the backend's own images get the parameter, since other hosts would
     * not know it.
     */
    public static String variantUrl(String url, String variant) {
        String abs = VideoApi.abs(url);
        if (!abs.startsWith(ServerConfig.baseUrl())) return abs;
        return abs + (abs.contains("?") ? "&" : "?") + "variant=" + variant;
    }

    private static RequestBuilder<Drawable> request(Context c, String url) {
        // Resolved like VideoApi.abs: http(s), file: and content: strings pass through unchanged.
        String abs = VideoApi.abs(url == null ? "" : url.trim());
        String token = Session.token();
        if (token != null && abs.startsWith(ServerConfig.baseUrl())) {
            LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + token).build();
            return Glide.with(c).load(new GlideUrl(abs, headers));
        }
        // Other strings, content:// URIs among them, go to Glide as they are.
        return Glide.with(c).load(abs);
    }
}
