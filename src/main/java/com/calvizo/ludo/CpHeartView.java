/*
 * Draws a gradient heart with a soft glow and an outer ring, all animated by one repeating
 * 1.5-second animator. The animator writes a 0–1 phase into pulse and invalidates the view. onDraw
 * turns that phase into a scale for the heart and glow and a slightly growing radius for the ring.
 * The animator starts in the constructor and again whenever the window becomes visible, and is
 * cancelled and cleared when the window is hidden or the view is detached; start's null check
 * keeps at most one running. setPalette swaps the three gradient colors and redraws.
 */
package com.calvizo.ludo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Small luxury pulsing heart. */
public class CpHeartView extends View {
    private final Paint heart = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ValueAnimator animator;
    /**
     * Current phase in [0, 1], written by the animator's update listener.
     */
    private float pulse;
    /**
     * A starts the heart gradient and is the ring's strongest color, B is the middle stop and the
     * glow tint, and C ends the gradient.
     */
    private int colorA = 0xffffd66b, colorB = 0xffff4fa3, colorC = 0xffa855f7;
    public CpHeartView(Context c) { this(c, null); }
    public CpHeartView(Context c, AttributeSet a) {
        super(c, a); setLayerType(LAYER_TYPE_HARDWARE, null); heart.setStyle(Paint.Style.FILL); glow.setStyle(Paint.Style.FILL); ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(dp(1.4f)); start();
    }
    public void setPalette(int a, int b, int c) { colorA = a; colorB = b; colorC = c; invalidate(); }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) start(); else if (animator != null) { animator.cancel(); animator = null; }
    }
    private void start() {
        if (animator != null) return;
        // Linear timing moves the phase at constant speed, so the beat shape comes only from the
        // sine in onDraw.
        animator = ValueAnimator.ofFloat(0f, 1f); animator.setDuration(1500); animator.setRepeatCount(ValueAnimator.INFINITE); animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> { pulse = (float) a.getAnimatedValue(); invalidate(); }); animator.start();
    }
    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); if (animator != null) animator.cancel(); animator = null; }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        // beat = 0.94 + 0.08·sin(2π·pulse), which ranges from 0.86 to 1.02; at pulse 0.25 it is
        // 1.02 and at 0.75 it is 0.86.
        float cx = w / 2f, cy = h / 2f; float beat = 0.94f + (float) Math.sin(pulse * Math.PI * 2f) * 0.08f;
        heart.setShader(new LinearGradient(cx - w * .28f, cy - h * .28f, cx + w * .28f, cy + h * .28f,
                new int[]{colorA, colorB, colorC}, null, Shader.TileMode.CLAMP));
        glow.setShader(new RadialGradient(cx, cy, w * .55f,
                new int[]{Color.argb(90, Color.red(colorB), Color.green(colorB), Color.blue(colorB)), Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        // Scaling around the center pulses the glow and heart in place; the restore before the
        // ring keeps the ring unscaled.
        canvas.save(); canvas.scale(beat, beat, cx, cy);
        // The heart is sized to 76% of the shorter side. In a 100×100 view s is 76, so the tip
        // sits at y 72.8 and the top dip at y 40.88.
        float s = Math.min(w, h) * .76f;
        path.reset();
        path.moveTo(cx, cy + s * .30f);
        path.cubicTo(cx - s * .62f, cy - s * .10f, cx - s * .52f, cy - s * .48f, cx - s * .22f, cy - s * .38f);
        path.cubicTo(cx - s * .08f, cy - s * .34f, cx, cy - s * .22f, cx, cy - s * .12f);
        path.cubicTo(cx, cy - s * .22f, cx + s * .08f, cy - s * .34f, cx + s * .22f, cy - s * .38f);
        // The right half mirrors the left curves across cx and ends back at the bottom tip.
        path.cubicTo(cx + s * .52f, cy - s * .48f, cx + s * .62f, cy - s * .10f, cx, cy + s * .30f);
        path.close();
        canvas.drawCircle(cx, cy, Math.min(w, h) * .46f, glow);
        canvas.drawPath(path, heart); canvas.restore();
        ring.setShader(new LinearGradient(0, 0, w, h, new int[]{Color.argb(210, Color.red(colorA), Color.green(colorA), Color.blue(colorA)), Color.argb(100, Color.red(colorC), Color.green(colorC), Color.blue(colorC)), Color.argb(55, Color.red(colorB), Color.green(colorB), Color.blue(colorB))}, null, Shader.TileMode.CLAMP));
        // The ring radius grows from 43% to 45.5% of the shorter side over each cycle, then jumps
        // back when the phase restarts.
        canvas.drawCircle(cx, cy, Math.min(w, h) * (.43f + pulse * .025f), ring);
    }
    private float dp(float v) { return getResources().getDisplayMetrics().density * v; }
}
