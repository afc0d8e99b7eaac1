package com.calvizo.ludo;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/** Geometry and view for the manager frame drawn around an avatar. */
final class ManagerFrameUi {

    /** Manager frame width relative to an avatar width. */
    static final float WIDTH_FACTOR = 1.8018018f;
    /**
     * Frame height relative to the frame's own width. For a 100 px avatar, widthFor gives
     * round(180.18) = 180 and heightFor(180) gives 201.
     */
    static final float HEIGHT_RATIO = 1.1166667f;
    /** Vertical position of the avatar hole, as a fraction of the frame height. */
    static final float HOLE_Y = 0.479f;

    private ManagerFrameUi() {}

    static int widthFor(int avatarPx) {
        return Math.round(avatarPx * WIDTH_FACTOR);
    }

    static int heightFor(int widthPx) {
        return Math.round(widthPx * HEIGHT_RATIO);
    }

    /**
     * FIT_XY stretches the image to exactly the size computed above. Nothing is cached on disk. If
     * loading fails, the static drawable is shown instead.
     */
    static ImageView view(Context context) {
        ImageView frame = new ImageView(context);
        frame.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.setContentDescription("Manager frame");
        frame.setClickable(false);
        frame.setFocusable(false);
        ((RequestBuilder) ((RequestBuilder) Glide.with(context)
                .load(Integer.valueOf(R.drawable.manager_frame))
                .diskCacheStrategy(DiskCacheStrategy.NONE))
                .error(R.drawable.manager_frame_static))
                .into(frame);
        return frame;
    }
}
