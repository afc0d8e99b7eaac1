/*
 * An ImageView that shows full art fetched by ImageLoader.loadFull over a radial halo tinted from
 * the glow color, with an endless gentle bob. start builds one ObjectAnimator that drives
 * translationY and scale through matching keyframes. stop, and detaching from the window, cancel
 * it and reset the transforms. The reduced-motion flag makes start only reset the transforms, and
 * turning it on stops a running loop, so it can be set before or after start.
 */
package com.calvizo.ludo;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/** Full SVIP avatar art loaded from a URL. Halo is drawn from the glow
 *  color; a subtle infinite bob animates it. */
public final class SvipArtView extends ImageView {

    private int glow = 0xFFFFC83D;
    private ObjectAnimator animator;
    private boolean reducedMotion;

    public SvipArtView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(false);
    }

    public void setGlow(int color) {
        glow = color;
        final GradientDrawable halo = new GradientDrawable();
        halo.setShape(GradientDrawable.OVAL);
        halo.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        halo.setGradientRadius(getResources().getDisplayMetrics().density * 160f);
        // The halo has a 160dp gradient radius and starts at alpha 70 of the glow color, fading to
        // transparent. It replaces any background set earlier.
        halo.setColors(new int[]{Color.argb(70, Color.red(glow), Color.green(glow), Color.blue(glow)), 0x00000000});
        setBackground(halo);
    }

    public void load(String url) {
        if (url == null || url.isEmpty()) return;
        // Loading needs an Activity context. With any other context, or a null or empty url, the
        // current image stays as it is.
        if (getContext() instanceof Activity) {
            ImageLoader.loadFull((Activity) getContext(), this, url);
        }
    }

    public void setReducedMotion(boolean reduced) {
        reducedMotion = reduced;
        if (reduced) stop();
    }

    public void start() {
        if (reducedMotion) {
            setTranslationY(0f);
            setScaleX(1f);
            setScaleY(1f);
            return;
        }
        // A second start while the loop is running does nothing, so start can be called on every
        // bind without stacking animators.
        if (animator != null && animator.isRunning()) return;
        // Five evenly spaced keyframes over 4200ms put the 7dp rise at 1050ms, the return at
        // 2100ms, the 4dp dip at 3150ms and rest at 4200ms. Scale peaks with each swing, and
        // because the first and last values match, each repeat starts without a jump.
        final PropertyValuesHolder up = PropertyValuesHolder.ofFloat("translationY", 0f, -dp(7), 0f, dp(4), 0f);
        final PropertyValuesHolder s1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.018f, 1f, 1.008f, 1f);
        final PropertyValuesHolder s2 = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.018f, 1f, 1.008f, 1f);
        animator = ObjectAnimator.ofPropertyValuesHolder(this, up, s1, s2);
        animator.setDuration(4200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Cancelling leaves the view at its mid-cycle values, so the rest pose is restored
        // explicitly.
        setTranslationY(0f);
        setScaleX(1f);
        setScaleY(1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    private float dp(float v) {
        return getResources().getDisplayMetrics().density * v;
    }
}
