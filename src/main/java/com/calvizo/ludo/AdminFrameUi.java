/*
 * Builds a non-clickable, non-focusable ImageView that Glide fills with the admin frame drawable.
 * Callers can turn an avatar size into a frame width with widthFor and pass it to view, which uses
 * heightFor to request a matching height.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/** Admin frame overlay view and its sizing ratios relative to the avatar. */
final class AdminFrameUi {
    static final float WIDTH_FACTOR = 1.754386F;
    static final float HEIGHT_RATIO = 1.0777777F;
    static final float HOLE_Y = 0.49F;

    private AdminFrameUi() {}

    /**
     * Rounds to the nearest pixel; e.g. a 100 px avatar gives round(175.44) = 175.
     */
    static int widthFor(int avatarPx) {
        return Math.round(avatarPx * WIDTH_FACTOR);
    }

    /**
     * Takes the frame width, not the avatar size; e.g. 175 px gives round(188.61) = 189.
     */
    static int heightFor(int widthPx) {
        return Math.round(widthPx * HEIGHT_RATIO);
    }

    static ImageView view(Context context) {
        return view(context, 0);
    }

    static ImageView view(Context context, int targetW) {
        ImageView v = new ImageView(context);
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setAdjustViewBounds(false);
        v.setContentDescription("Admin frame");
        v.setClickable(false);
        v.setFocusable(false);
        
        RequestManager rm = Glide.with(context);
        // Skips the disk cache, shows the static frame drawable if loading fails, and prefers
        // ARGB_8888 decoding.
        RequestOptions opts = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                .error(R.drawable.admin_frame_static)
                .format(DecodeFormat.PREFER_ARGB_8888);
        // A targetW of zero or less, as the one-argument overload passes, sets no override size.
        if (targetW > 0) opts = opts.override(targetW, heightFor(targetW));
        
        rm.load(R.drawable.admin_frame)
                .apply(opts)
                .into(v);
        return v;
    }
}
