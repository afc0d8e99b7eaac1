package com.calvizo.ludo;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/** Native presentation for the Country Official avatar frame. */
final class CountryOfficialFrameUi {
    /** Vertical position of the avatar hole within the frame. */
    static final float HOLE_Y = 0.571f;

    /** Frame height relative to its width. */
    static final float HEIGHT_RATIO = 1.4722222f;

    /** Frame width relative to the avatar size. */
    static final float WIDTH_FACTOR = 1.9342359f;

    private CountryOfficialFrameUi() {}

    static int widthFor(int avatarSize) {
        // Example: avatarSize 100 gives round(193.42) = 193.
        return Math.round(avatarSize * WIDTH_FACTOR);
    }

    static int heightFor(int frameWidth) {
        // Example: frameWidth 193 gives round(284.14) = 284.
        return Math.round(frameWidth * HEIGHT_RATIO);
    }

    static ImageView view(Context context) {
        ImageView overlay = new ImageView(context);
        // Stretches the drawable to exactly the size computed by widthFor and heightFor.
        overlay.setScaleType(ImageView.ScaleType.FIT_XY);
        overlay.setContentDescription("Country Official frame");
        // The frame must never swallow taps meant for the view beneath it.
        overlay.setClickable(false);
        overlay.setFocusable(false);
        // If the main drawable fails to load, the static one is shown instead.
        Glide.with(context).load(R.drawable.country_official_frame)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.country_official_frame_static)
                .into(overlay);
        return overlay;
    }
}
