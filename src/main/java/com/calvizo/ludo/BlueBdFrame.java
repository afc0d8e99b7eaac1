package com.calvizo.ludo;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * The blue BD frame, the twin of NormalBdFrameUi: a decorative, non-clickable overlay that lets
 * every touch reach the avatar under it. Callers centre it on the avatar.
 */
final class BlueBdFrame {
    private BlueBdFrame() { }

    // The blue frame uses the normal frame's proportions, so both frames fit the same avatar alike.
    static final float WIDTH_FACTOR = 1.6949153f;
    static final float HEIGHT_RATIO = 1.7777778f;

    static int widthFor(int avatarPx) { return Math.round(avatarPx * WIDTH_FACTOR); }

    static int heightFor(int frameWidthPx) { return Math.round(frameWidthPx * HEIGHT_RATIO); }

    static ImageView view(Context c) { return view(c, 0); }

    /** A frame width of 0 lets Glide size the image to the view. */
    static ImageView view(Context c, int frameWidthPx) {
        ImageView v = new ImageView(c);
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setAdjustViewBounds(false);
        v.setContentDescription("Blue BD frame");
        v.setClickable(false);
        v.setFocusable(false);
        // A local resource needs no disk cache; ARGB_8888 keeps the overlay's transparency, and a
        // failed load shows the static frame.
        RequestOptions opts = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                .error(R.drawable.blue_bd_frame_static)
                .format(DecodeFormat.PREFER_ARGB_8888);
        if (frameWidthPx > 0) opts = opts.override(frameWidthPx, heightFor(frameWidthPx));
        Glide.with(c).load(R.drawable.blue_bd_frame).apply(opts).into(v);
        return v;
    }
}
