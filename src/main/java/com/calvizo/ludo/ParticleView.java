/*
 * Paints 42 faint coloured dots across the view, placed from a fixed random seed so a given size
 * always gives the same layout. Dot data is rebuilt on every size change, and onDraw draws nothing
 * until the first non-zero size arrives. When built with animate true, a runnable reposts itself
 * every 33ms, advancing a shared phase that makes each dot drift and twinkle. It is scheduled on
 * attach and removed on detach.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

/** Lightweight, optionally animated particle backdrop. */
public class ParticleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] xs, ys;
    private float[] radii;
    private int[] dotColors;
    private int[] alphas;
    private final int[] colors = {
            ThemeColors.BLUE, ThemeColors.PURPLE_BRIGHT,
            ThemeColors.CYAN_BRIGHT, ThemeColors.PINK};
    private float density = 1f;
    private float phase = 0f;
    private boolean animate;

    /**
     * Runs about 30 times a second; once animate is false it returns without reposting, so the
     * loop ends.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!animate) return;
            phase += 0.012f;
            invalidate();
            postDelayed(this, 33);
        }
    };

    /**
     * This constructor leaves animate false, giving a static backdrop.
     */
    public ParticleView(Context context) {
        super(context);
    }

    public ParticleView(Context context, boolean animate) {
        super(context);
        this.animate = animate;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animate) postDelayed(tick, 33);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tick);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size leaves the arrays null, which onDraw treats as nothing to draw.
        if (w <= 0 || h <= 0) return;
        int count = 42;
        xs = new float[count];
        ys = new float[count];
        radii = new float[count];
        dotColors = new int[count];
        alphas = new int[count];
        // The fixed seed gives the same dots after every rebuild at the same size.
        Random rnd = new Random(20240101L);
        density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            xs[i] = rnd.nextFloat() * w;
            ys[i] = rnd.nextFloat() * h;
            // Radii fall between 1.2 and 3.6 dp.
            radii[i] = (1.2f + rnd.nextFloat() * 2.4f) * density;
            dotColors[i] = colors[rnd.nextInt(colors.length)];
            // Base alpha is 18..57 out of 255, keeping the dots faint.
            alphas[i] = 18 + rnd.nextInt(40);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (xs == null) return;
        for (int i = 0; i < xs.length; i++) {
            float dx = 0, dy = 0;
            int a = alphas[i];
            if (animate) {
                // Each dot drifts at most 5dp on each axis, with its own offset of i in the phase
                // so the dots move out of step.
                dx = (float) Math.sin(phase + i * 0.7f) * 5f * density;
                dy = (float) Math.cos(phase * 0.8f + i * 0.5f) * 5f * density;
                // Twinkle adds 0..34 to the base alpha, so values stay within 18..91 before the
                // clamp below.
                a = (int) (alphas[i] + (Math.sin(phase * 2f + i) * 0.5 + 0.5) * 34);
            }
            paint.setColor(dotColors[i]);
            paint.setAlpha(Math.max(0, Math.min(255, a)));
            canvas.drawCircle(xs[i] + dx, ys[i] + dy, radii[i], paint);
        }
    }
}
