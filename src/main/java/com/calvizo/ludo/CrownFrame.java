package com.calvizo.ludo;

import android.app.Activity;
import android.widget.ImageView;

/** Shared crown frame placement so every avatar uses one artwork consistently. */
final class CrownFrame {
    // Relative center of the transparent hole in the crown frame artwork.
    static final float CENTER_X = 0.49907407f;
    static final float CENTER_Y = 0.5407407f;
    // Relative diameter of the transparent aperture in the artwork.
    static final float HOLE_DIAMETER = 0.6296296f;

    private CrownFrame() {}

    static int sizeFor(int avatarPx) {
        // The frame is sized so the avatar covers 90% of the hole. For example, a 100px avatar
        // gives round(90 / 0.6296) = 143px.
        return Math.round(avatarPx * 0.90f / HOLE_DIAMETER);
    }

    static int leftFor(int framePx, int avatarPx) {
        // Puts the avatar's centre on the hole's centre. For example, frame 143, avatar 100 gives
        // round(71.37) - 50 = 21.
        return Math.round(framePx * CENTER_X) - avatarPx / 2;
    }

    static int topFor(int framePx, int avatarPx) {
        // Same as leftFor, using the hole's lower centre. For example, round(143 × 0.5407) - 50 =
        // 77 - 50 = 27.
        return Math.round(framePx * CENTER_Y) - avatarPx / 2;
    }

    static ImageView view(Activity activity) {
        ImageView v = new ImageView(activity);
        v.setImageResource(R.drawable.gold_crown_frame);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setAdjustViewBounds(false);
        v.setContentDescription("Gold crown frame");
        return v;
    }
}
