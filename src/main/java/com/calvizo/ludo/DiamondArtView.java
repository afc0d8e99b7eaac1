/*
 * Draws a decorative diamond made from a bitmap, surrounded by a radial glow, pulsing rings and
 * gold orbit arcs, with a glowing purple platform under it in the hero style. The size-dependent
 * geometry and shaders are built in onSizeChanged and reused by onDraw. A looping ValueAnimator,
 * started on attach and cancelled on detach, moves phase from 0 to 1 and redraws each frame.
 * onDraw reads phase to bob the gem and pulse the ring and neon alpha. The bitmap is static, so it
 * is decoded once and shared by every instance.
 */
package com.calvizo.ludo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Simple realistic diamond display. */
public class DiamondArtView extends View {
    /**
     * Style codes passed to the constructor. They pick the gem size and vertical placement, and
     * whether the rings and the platform are drawn.
     */
    public static final int STYLE_HERO = 0;
    public static final int STYLE_BALANCE = 1;
    public static final int STYLE_ICON = 2;

    private final int style;
    /**
     * The filter flag smooths the bitmap when it is scaled into the gem rect.
     */
    private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gold = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gold2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ray = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plat = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint platTop = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint platWall = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edgeSoft = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint platEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint neon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These rects are filled in by onSizeChanged and only read by onDraw, so nothing is allocated
     * for them while drawing.
     */
    private final RectF gem = new RectF(), ring1 = new RectF(), ring2 = new RectF(), base = new RectF(), baseTop = new RectF(), orbit1 = new RectF(), orbit2 = new RectF();
    private final Path platform = new Path(), platformTop = new Path(), wall = new Path();
    private final Path miniDiamond = new Path();
    /**
     * Decoded by the first constructor that finds it null, then reused by every later instance.
     */
    private static Bitmap sGem;
    private final float[] rayAngles = new float[10];
    /**
     * Animation progress in [0,1], written by the animator's update listener.
     */
    private float phase;
    private ValueAnimator anim;

    public DiamondArtView(Context c) { this(c, STYLE_HERO); }

    public DiamondArtView(Context c, int style) {
        super(c);
        this.style = style;
        ring.setStyle(Paint.Style.STROKE);
        gold.setStyle(Paint.Style.STROKE);
        gold2.setStyle(Paint.Style.STROKE);
        ray.setStyle(Paint.Style.STROKE);
        plat.setStyle(Paint.Style.FILL);
        platTop.setStyle(Paint.Style.FILL);
        platEdge.setStyle(Paint.Style.STROKE);
        neon.setStyle(Paint.Style.STROKE);
        shadow.setStyle(Paint.Style.FILL);
        spark.setStyle(Paint.Style.FILL);
        if (sGem == null) sGem = BitmapFactory.decodeResource(c.getResources(), R.drawable.real_diamond);
    }

    public DiamondArtView(Context c, boolean isIcon) {
        this(c, isIcon ? STYLE_ICON : STYLE_HERO);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Zero-size layouts are skipped so the rects and gradient radii are never built from a
        // zero size.
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f;
        float gs;
        float top;
        if (style == STYLE_ICON) {
            gs = Math.min(w, h) * 0.98f;
            top = (h - gs) / 2f;
        } else if (style == STYLE_BALANCE) {
            gs = Math.min(w, h) * 0.88f;
            top = (h - gs) / 2f;
        } else {
            // Hero leaves room below the gem for the platform. For w=400 and h=1000,
            // gs=min(336,780)=336 and top=30.
            gs = Math.min(w * 0.84f, h * 0.78f);
            top = h * 0.03f;
        }
        float gl = cx - gs / 2f;
        float gt = top;
        gem.set(gl, gt, gl + gs, gt + gs);

        // ring1 reaches rr past each side of the gem. For gs=336, rr is about 80.6 px.
        float rr = gs * 0.24f;
        ring1.set(gl - rr, gt + gs * 0.18f, gl + gs + rr, gt + gs * 0.78f);
        ring2.set(ring1.left - gs * 0.12f, ring1.top - gs * 0.10f, ring1.right + gs * 0.12f, ring1.bottom + gs * 0.13f);
        orbit1.set(cx - gs * 0.72f, gt + gs * 0.20f, cx + gs * 0.72f, gt + gs * 0.80f);
        orbit2.set(cx - gs * 0.62f, gt + gs * 0.29f, cx + gs * 0.62f, gt + gs * 0.72f);

        // Math.max keeps the gradient radius positive, which RadialGradient requires.
        glow.setShader(new RadialGradient(cx, gt + gs * 0.45f, Math.max(1.f, gs * 0.98f),
                new int[]{0x667b55ff, 0x33502daa, 0x00000000}, new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));

        ring.setStrokeWidth(dp(1.3f));
        ring.setColor(0x269c6bff);
        gold.setStrokeWidth(dp(1.2f));
        gold.setColor(0xccffd45c);
        gold2.setStrokeWidth(dp(1.0f));
        gold2.setColor(0x77fff3b0);
        ray.setStrokeWidth(dp(1.0f));
        ray.setColor(0x267a55ff);
        neon.setStrokeWidth(dp(1.4f));
        neon.setColor(0x66b55cff);
        platEdge.setStrokeWidth(dp(0.8f));
        platEdge.setColor(0xffffd66b);
        edgeSoft.setStyle(Paint.Style.STROKE);
        edgeSoft.setStrokeWidth(dp(0.7f));
        edgeSoft.setColor(0x88ffd66b);

        // The platform sits at 78% of the height. Its height is capped at 96dp or 18% of h,
        // whichever is smaller. For h=1000 on a density-3 screen that is min(288,180)=180.
        if (style == STYLE_HERO) {
            float meshH = Math.min(dp(96), h * 0.18f);
            base.set(w * 0.11f, h * 0.78f, w - w * 0.11f, h * 0.78f + meshH);
            baseTop.set(base.left + base.width() * 0.03f, base.top - base.height() * 0.06f, base.right - base.width() * 0.03f, base.top + base.height() * 0.40f);
            wall.reset();
            // The wall joins the lower half of the top ellipse to the lower half of the base
            // ellipse, forming the platform's visible front side.
            wall.moveTo(baseTop.left, baseTop.centerY());
            wall.cubicTo(baseTop.left, baseTop.bottom, baseTop.right, baseTop.bottom, baseTop.right, baseTop.centerY());
            wall.lineTo(base.right, base.centerY());
            wall.cubicTo(base.right, base.bottom, base.left, base.bottom, base.left, base.centerY());
            wall.close();
            platform.reset();
            platform.addOval(base, Path.Direction.CW);
            platformTop.reset();
            platformTop.addOval(baseTop, Path.Direction.CW);

            plat.setShader(new LinearGradient(0, base.top, 0, base.bottom,
                    new int[]{0xff17003d, 0xff4900b8, 0xff10002f}, null, Shader.TileMode.CLAMP));
            platTop.setShader(new LinearGradient(base.left, 0, base.right, 0,
                    new int[]{0xff20004f, 0xff4a0c9b, 0xff8a5bdf}, null, Shader.TileMode.CLAMP));
            platWall.setShader(new LinearGradient(0, baseTop.centerY(), 0, base.bottom,
                    new int[]{0xff7b35d6, 0xff4a0fa0, 0xff24005a}, null, Shader.TileMode.CLAMP));
            shadow.setShader(new RadialGradient(cx, base.top + base.height() * 0.12f, Math.max(1f, base.width() * 0.38f),
                    new int[]{0x66000000, 0x22000000, 0x00000000}, new float[]{0f, 0.60f, 1f}, Shader.TileMode.CLAMP));
        }

        miniDiamond.reset();
        // A small rhombus 10dp tall and 6dp wide, centred on the origin.
        miniDiamond.moveTo(0, -dp(5));
        miniDiamond.lineTo(dp(3), 0);
        miniDiamond.lineTo(0, dp(5));
        miniDiamond.lineTo(-dp(3), 0);
        miniDiamond.close();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f;
        // The icon stays still. Other styles bob by up to 1% of the height, for example ±10 px
        // when h=1000, completing one cycle per 4.6 s animation loop.
        float floatY = style == STYLE_ICON ? 0 : (float) Math.sin(phase * Math.PI * 2.0) * h * 0.010f;

        c.drawCircle(cx, gem.centerY(), gem.width() * 0.86f, glow);

        if (style != STYLE_ICON) {
            // ring1 alpha swings from 14 to 46 and ring2 alpha from 8 to 32, half a cycle out of
            // step. Alpha is set back to 255 so the shaded fill at the end of onDraw is governed
            // only by its gradient's own alpha.
            ring.setAlpha((int) (30 + 16 * Math.sin(phase * Math.PI * 2.0)));
            c.drawOval(ring1, ring);
            ring.setAlpha((int) (20 + 12 * Math.cos(phase * Math.PI * 2.0)));
            c.drawOval(ring2, ring);
            ring.setAlpha(255);
            // Angles are in degrees, clockwise from 3 o'clock. The arcs cover only part of each
            // orbit and are not closed to the centre.
            c.drawArc(orbit1, 160, 220, false, gold);
            c.drawArc(orbit2, 200, 190, false, gold2);
        }

        // Keep the diamond image raw. Only glow, rings and the base are drawn around it.
        if (style == STYLE_HERO) {
            // Drawn back to front: base ellipse, front wall, top face, then shadow and rim strokes
            // on the top face.
            c.drawOval(base, plat);
            c.drawPath(wall, platWall);
            c.drawOval(baseTop, platTop);
            c.drawOval(baseTop, shadow);
            c.drawOval(baseTop, edgeSoft);
            c.drawArc(baseTop, 195, 150, false, platEdge);
            // The neon rim pulses between alpha 27 and 63 along the front of the base.
            neon.setAlpha((int) (45 + 18 * Math.sin(phase * Math.PI * 2.0)));
            c.drawArc(base, 20, 140, false, neon);
            neon.setAlpha(255);
        }

        // save and restore limit the float offset to the bitmap, so the glow, rings and platform
        // stay fixed.
        c.save();
        c.translate(0, floatY);
        // A null source rect scales the whole bitmap into gem.
        if (sGem != null && !sGem.isRecycled()) c.drawBitmap(sGem, null, gem, bmp);
        c.restore();

        if (style == STYLE_HERO) {
            // The ring paint is briefly reused as a gradient fill for the glow where the gem meets
            // the platform. Its stroke style and empty shader are restored for the next frame's
            // rings.
            ring.setStyle(Paint.Style.FILL);
            ring.setShader(new RadialGradient(cx, base.top, gem.width() * 0.32f,
                    new int[]{0x55e9ffff, 0x338b5cff, 0x00000000}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, base.top, gem.width() * 0.32f, ring);
            ring.setShader(null);
            ring.setStyle(Paint.Style.STROKE);
        }
    }

    private void start() {
        // Prevents a second animator when attach happens while one is already running.
        if (anim != null && anim.isRunning()) return;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(4600);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        // Each tick stores the progress and requests a redraw, which drives every phase-based
        // effect.
        anim.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.start();
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); start(); }
    /**
     * Cancelling and clearing anim stops redraws while detached and lets start build a fresh
     * animator on the next attach.
     */
    @Override protected void onDetachedFromWindow() { if (anim != null) { anim.cancel(); anim = null; } super.onDetachedFromWindow(); }
    /**
     * Converts dp to pixels with the current display density.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
