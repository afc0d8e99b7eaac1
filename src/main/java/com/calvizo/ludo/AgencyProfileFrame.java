/*
 * Holds the layout numbers for the agency owner's profile frame and builds the non-interactive
 * ImageView that shows its static drawable.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/** Shared Agency-account profile frame configuration. */
final class AgencyProfileFrame {
    /**
     * Scale factors relative to the avatar size; LEFT_FACTOR and TOP_FACTOR match the multipliers
     * used by leftFor and topFor.
     */
    static final float WIDTH_FACTOR = 1.70f;
    static final float HEIGHT_RATIO = 2.2228653f;
    static final float LEFT_FACTOR = -0.35f;
    static final float TOP_FACTOR = -1.40f;

    private AgencyProfileFrame() {}

    /**
     * Offsets are negative so the frame extends past the avatar's top-left corner. A 100 px avatar
     * gives left -35 and top -140.
     */
    static int leftFor(int avatarPx) { return -Math.round(avatarPx * 0.35f); }
    static int topFor(int avatarPx) { return -Math.round(avatarPx * 1.4f); }

    static ImageView view(Context context) {
        ImageView frame = new ImageView(context);
        frame.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.setAdjustViewBounds(false);
        frame.setContentDescription("Agency owner frame");
        frame.setClickable(false);
        frame.setFocusable(false);
        // The bundled drawable is loaded with disk caching turned off.
        Glide.with(context).load(Integer.valueOf(R.drawable.agency_profile_frame_static))
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(frame);
        return frame;
    }
}
