package com.calvizo.ludo;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * The normal decorative frame, framing the avatar as a decorative overlay only.
 * The avatar remains the clickable base; this view is non-clickable so every touch
 * reaches the avatar underneath, and it carries no level text.
 *
 * Size and position helpers give the frame's layout relative to the avatar so the
 * caller can drop it into any parent.
 */
final class NormalBdFrameUi {
    private NormalBdFrameUi() { }

    // Width is derived from avatar * 1.6949153 and height from the frame's fixed
    // height/width ratio, so the frame never skews.
    static final float WIDTH_FACTOR = 1.6949153f;
    static final float HEIGHT_RATIO = 1.7777778f;
    // Decorative frame hole center = 0.508 * frameHeight below the frame top.
    static final float HOLE_Y = 0.508f;

    /**
     * Avatar 100 px gives width round(169.49) = 169, and leftFor then gives round(50 − 84.5) =
     * −34.
     */
    static int widthFor(int avatarPx) { return Math.round(avatarPx * WIDTH_FACTOR); }
    /**
     * Frame width 169 gives height round(300.44) = 300.
     */
    static int heightFor(int frameWidthPx) { return Math.round(frameWidthPx * HEIGHT_RATIO); }
    // Centers the wider frame horizontally on the avatar.
    static int leftFor(int avatarPx) { return Math.round(avatarPx / 2f - widthFor(avatarPx) / 2f); }
    /** Places the decorative hole over the avatar. Intentionally allows negative top/off-card bleed. */
    static int topFor(int avatarPx) {
        int w = widthFor(avatarPx);
        // Avatar 100 px gives width 169, height 300 and top round(50 − 152.4) = −102, so the frame
        // rises above the avatar.
        return Math.round(avatarPx / 2f - heightFor(w) * HOLE_Y);
    }

    /** Builds a non-clickable normal frame ImageView, optionally sized to a given frame width. */
    static ImageView view(Context c) { return view(c, 0); }
    static ImageView view(Context c, int frameWidthPx) {
        ImageView v = new ImageView(c);
        // Explicit frame size prevents ratio skew; no click/focus handlers are attached.
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setAdjustViewBounds(false);
        v.setContentDescription("Normal BD frame");
        v.setClickable(false);
        v.setFocusable(false);
        RequestManager glide = Glide.with(c);
        // No disk cache for this local resource, a failed load shows the static frame, and
        // ARGB_8888 keeps the overlay's alpha.
        RequestOptions opts = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                .error(R.drawable.normal_bd_frame_static)
                .format(DecodeFormat.PREFER_ARGB_8888);
        // Without a width Glide sizes to the view; with one, the height follows HEIGHT_RATIO.
        if (frameWidthPx > 0) opts = opts.override(frameWidthPx, heightFor(frameWidthPx));
        glide.load(R.drawable.normal_bd_frame).apply(opts).into(v);
        return v;
    }
}
