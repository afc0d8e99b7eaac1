/*
 * Paints a gold ring with a diamond gem, a soft halo and seven orbiting sparkles, animated by a
 * looping animator that writes a 0 to 1 phase for onDraw to read. Each animator tick invalidates
 * the view, and the phase drives the sway, the sparkle positions and their brightness. The
 * animator is started in the constructor, on attach and when the window turns visible. It is
 * cancelled and dropped on detach or when the window hides.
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
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CpRingView extends View {
    private final Paint gold = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gem = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sparkle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path diamond = new Path();
    private ValueAnimator animator;
    /**
     * Fraction of the current 4200 ms cycle, from 0 to 1, written by the update listener and read
     * only in onDraw.
     */
    private float phase;
    private int gemColor = CpTheme.CYAN;

    public CpRingView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        gold.setStyle(Paint.Style.STROKE);
        gem.setStyle(Paint.Style.FILL);
        glow.setStyle(Paint.Style.FILL);
        sparkle.setStyle(Paint.Style.FILL);
        start();
    }

    public void setGemColor(int color) {
        gemColor = color;
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator == null) start();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) start();
        else if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void start() {
        // This guard keeps the constructor, onAttachedToWindow and visibility changes from
        // stacking several animators, since a null field is the only sign that none is running.
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(4200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        animator = null;
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f;
        float cy = h / 2f;
        // Ring radius tracks the shorter side, so a 200 by 300 view gives r = 56, which leaves
        // room for sparkles that reach 1.42r sideways.
        float r = Math.min(w, h) * 0.28f;
        // Sway in degrees swings between -5 and +5 once per cycle; at phase 0.25 it is sin(pi/2) *
        // 5 = 5.
        float sway = (float) Math.sin(phase * Math.PI * 2.0) * 5f;

        // The halo fades from translucent gold through faint cyan to transparent over 2.1r, and it
        // is drawn before the rotation so it never sways.
        glow.setShader(new RadialGradient(cx, cy, r * 2.1f,
                new int[]{Color.argb(80, 214, 168, 79), Color.argb(25, 143, 231, 242), Color.TRANSPARENT},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r * 2.1f, glow);

        canvas.save();
        canvas.rotate(sway, cx, cy);

        gold.setStrokeWidth(Math.max(2f, r * 0.12f));
        gold.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                new int[]{Color.rgb(255, 232, 170), CpTheme.GOLD, Color.rgb(104, 74, 28), Color.rgb(255, 220, 150)},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, gold);
        gold.setStrokeWidth(Math.max(1f, r * 0.035f));
        gold.setShader(null);
        gold.setColor(Color.argb(150, 255, 238, 190));
        canvas.drawCircle(cx, cy, r * 0.78f, gold);

        // The gem centre sits 0.84r above the ring centre, and the diamond reaches 0.62 gs left,
        // right and up and 0.78 gs down.
        float gy = cy - r * 0.84f;
        float gs = r * 0.34f;
        diamond.reset();
        diamond.moveTo(cx, gy - gs * 0.62f);
        diamond.lineTo(cx + gs * 0.62f, gy);
        diamond.lineTo(cx, gy + gs * 0.78f);
        diamond.lineTo(cx - gs * 0.62f, gy);
        diamond.close();
        gem.setShader(new LinearGradient(cx, gy - gs, cx, gy + gs,
                new int[]{Color.WHITE, gemColor, Color.rgb(50, 170, 196)},
                null, Shader.TileMode.CLAMP));
        canvas.drawPath(diamond, gem);
        gem.setShader(null);
        gem.setColor(Color.argb(120, 255, 255, 255));
        diamond.reset();
        diamond.moveTo(cx, gy - gs * 0.55f);
        diamond.lineTo(cx - gs * 0.28f, gy - gs * 0.05f);
        diamond.lineTo(cx, gy + gs * 0.18f);
        diamond.close();
        canvas.drawPath(diamond, gem);

        for (int i = 0; i < 7; i++) {
            // Seven sparkles are spaced 2π/7 apart, and each one advances one full turn per cycle
            // on an ellipse with horizontal radius 1.42r and vertical radius 0.92r.
            double angle = phase * Math.PI * 2.0 + i * (Math.PI * 2.0 / 7.0);
            float sx = cx + (float) Math.cos(angle) * r * 1.42f;
            float sy = cy + (float) Math.sin(angle) * r * 0.92f;
            // Alpha pulses between 70 and 230 and is offset by i radians per sparkle, so the
            // sparkles flicker out of step; when the sine is 1, the alpha is 70 + 160 * 1 = 230.
            int alpha = (int) (70 + 160 * (0.5f + 0.5f * (float) Math.sin(phase * Math.PI * 2.0 + i)));
            sparkle.setColor(Color.argb(alpha, 255, 235, 180));
            canvas.drawCircle(sx, sy, Math.max(1f, r * 0.035f), sparkle);
        }
        canvas.restore();
    }
}
