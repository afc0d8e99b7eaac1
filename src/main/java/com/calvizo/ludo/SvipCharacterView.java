/*
 * Paints an animated character on a Canvas from the values given to setData: a level, a kind
 * string and three colors. A single phase from 0 to 1, run by a repeating 4800ms ValueAnimator,
 * drives both the whole-figure breathing scale and the orbit of the particles. Each animation
 * frame stores the phase and invalidates. onDraw stacks aura, particles, platform, body, head and
 * crown inside one scale around the figure's center. With reduced motion the phase is held at 0,
 * breathing is fixed at 1 and no particles are drawn.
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

/**
 * SVIP character drawn with Canvas: aura, floating particles, platform, body,
 * kind-specific head and crown, colored by the accent and glow colors.
 * Motion is a gentle breathing (scale) + particle drift driven by one phase
 * that obeys reduced-motion.
 */
public final class SvipCharacterView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke paint used only for the three light bands across the body.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int level = 1;
    private String kind = "tiger";
    private int accent = 0xFF18C98B;
    private int accent2 = 0xFFB8C4CE;
    private int glow = 0xFFFFC83D;
    private boolean reducedMotion;
    private float phase;
    private ValueAnimator anim;

    public SvipCharacterView(Context context) {
        super(context);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(1.2f));
    }

    public void setData(int level, String kind, int accent, int accent2, int glow) {
        // Levels below 1 become 1 and a null kind becomes tiger. Kinds other than dragon, phoenix,
        // lion and tiger get a plain round head.
        this.level = Math.max(1, level);
        this.kind = kind == null ? "tiger" : kind;
        this.accent = accent;
        this.accent2 = accent2;
        this.glow = glow;
        invalidate();
    }

    public void setReducedMotion(boolean reduced) {
        reducedMotion = reduced;
        if (reduced) stop();
        invalidate();
    }

    public void start() {
        if (reducedMotion) {
            phase = 0f;
            invalidate();
            return;
        }
        // No second animator is built while one runs. stop drops a cancelled animator, so a later
        // start creates a fresh one.
        if (anim != null && anim.isRunning()) return;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(4800);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.start();
    }

    public void stop() {
        if (anim != null) {
            anim.cancel();
            anim = null;
        }
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas c) {
        final int w = getWidth();
        final int h = getHeight();
        // Nothing is drawn until layout has given the view a size.
        if (w <= 0 || h <= 0) return;

        final float cx = w / 2f;
        final float cy = h * 0.53f;
        // One full sine turn per cycle keeps the scale between 0.982 and 1.018. It is 1 at phase
        // 0, 0.5 and 1, so the loop has no jump.
        final float breathe = reducedMotion ? 1f
                : 1f + (float) Math.sin(phase * Math.PI * 2) * 0.018f;

        c.save();
        // Every layer below is scaled together about (cx, cy). The restore at the end undoes this
        // before the next frame.
        c.scale(breathe, breathe, cx, cy);

        // 1. Aura
        paint.setShader(new RadialGradient(cx, cy, Math.min(w, h) * 0.52f,
                new int[]{Color.argb(120, Color.red(glow), Color.green(glow), Color.blue(glow)),
                        0x00000000}, null, Shader.TileMode.CLAMP));
        // The gradient radius is 52% of the short side but the circle only 50%, so the aura is cut
        // off just before it reaches full transparency.
        c.drawCircle(cx, cy, Math.min(w, h) * 0.5f, paint);
        paint.setShader(null);

        // 2. Floating particles
        final int pn = reducedMotion ? 0 : 14;
        for (int i = 0; i < pn; i++) {
            // 6.283 is about 2π, so each particle circles once per cycle, and each starts 0.77
            // radians ahead of the one before.
            final float ang = phase * 6.283f + i * 0.77f;
            // i % 4 spreads particles over four rings at 28%, 34.5%, 41% and 47.5% of the short
            // side. Each orbit is squashed to 55% height and lifted by 8% of the view height.
            final float rad = Math.min(w, h) * (0.28f + (i % 4) * 0.065f);
            final float x = cx + (float) Math.cos(ang) * rad;
            final float y = cy + (float) Math.sin(ang) * rad * 0.55f - h * 0.08f;
            // Alpha cycles with i: particle 0 gets 80, particle 5 gets 145, and particle 8 gets 84
            // after the wrap at 100. Dot sizes step through 1.2, 2.2 and 3.2dp.
            paint.setColor(Color.argb(80 + (i * 13) % 100,
                    Color.red(accent2), Color.green(accent2), Color.blue(accent2)));
            c.drawCircle(x, y, dp(1.2f) + (i % 3) * dp(1), paint);
        }

        // 3. Ground platform
        final Paint ground = new Paint(Paint.ANTI_ALIAS_FLAG);
        ground.setShader(new LinearGradient(cx - w * 0.28f, 0, cx + w * 0.28f, 0,
                new int[]{0x00000000,
                        Color.argb(180, Color.red(accent2), Color.green(accent2), Color.blue(accent2)),
                        0x00000000},
                null, Shader.TileMode.CLAMP));
        // The platform ellipse spans 79% to 86% of the height, just below the body's bottom at
        // 77%.
        c.drawOval(cx - w * 0.27f, h * 0.79f, cx + w * 0.27f, h * 0.86f, ground);

        // 4. Body
        final Path body = new Path();
        final float bt = h * 0.29f;
        final float bb = h * 0.77f;
        body.moveTo(cx, bt);
        // Two mirrored cubic curves trace a teardrop from its tip at 29% of the height down to 77%
        // and back up.
        body.cubicTo(cx + w * 0.18f, bt + h * 0.10f, cx + w * 0.20f, bb - h * 0.16f, cx, bb);
        body.cubicTo(cx - w * 0.20f, bb - h * 0.16f, cx - w * 0.18f, bt + h * 0.10f, cx, bt);
        final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bodyPaint.setShader(new LinearGradient(cx, bt, cx, bb,
                new int[]{Lux.lighten(accent, 0.3f), accent, Lux.darken(accent, 0.52f)},
                null, Shader.TileMode.CLAMP));
        c.drawPath(body, bodyPaint);
        line.setColor(Color.argb(150, 255, 255, 255));
        for (int r = 1; r <= 3; r++) {
            // The bands fall at the quarter points of the body, at 41%, 53% and 65% of the height.
            final float ry = bt + (bb - bt) * (r / 4f);
            c.drawLine(cx - w * 0.12f, ry, cx + w * 0.12f, ry, line);
        }

        // 5. Head (kind silhouette)
        final float hr = Math.min(w, h) * 0.15f;
        drawHead(c, cx, h * 0.34f, hr);

        // 6. Crown
        drawCrown(c, cx, h * 0.24f);

        c.restore();
    }

    private void drawHead(Canvas c, float cx, float cy, float r) {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(cx, cy - r, cx, cy + r,
                new int[]{Lux.lighten(accent2, 0.25f), accent, Lux.darken(accent, 0.45f)},
                null, Shader.TileMode.CLAMP));
        final Path face = new Path();
        // Dragon is an eight-point outline with two side horns and a center spike. Phoenix is a
        // pointed oval made from two curves.
        if ("dragon".equals(kind)) {
            face.moveTo(cx - r, cy + r * 0.5f);
            face.lineTo(cx - r * 0.8f, cy - r * 0.65f);
            face.lineTo(cx - r * 0.25f, cy - r * 0.25f);
            face.lineTo(cx, cy - r);
            face.lineTo(cx + r * 0.25f, cy - r * 0.25f);
            face.lineTo(cx + r * 0.8f, cy - r * 0.65f);
            face.lineTo(cx + r, cy + r * 0.5f);
            face.lineTo(cx, cy + r);
        } else if ("phoenix".equals(kind)) {
            face.moveTo(cx, cy - r);
            face.cubicTo(cx + r * 0.9f, cy - r * 0.4f, cx + r, cy + r * 0.45f, cx, cy + r);
            face.cubicTo(cx - r, cy + r * 0.45f, cx - r * 0.9f, cy - r * 0.4f, cx, cy - r);
        } else if ("lion".equals(kind) || "tiger".equals(kind)) {
            face.addCircle(cx, cy, r, Path.Direction.CW);
            final Path ear = new Path();
            ear.moveTo(cx - r * 0.8f, cy - r * 0.5f);
            ear.lineTo(cx - r * 0.5f, cy - r * 1.05f);
            ear.lineTo(cx - r * 0.15f, cy - r * 0.65f);
            ear.close();
            c.drawPath(ear, p);
            ear.reset();
            ear.moveTo(cx + r * 0.8f, cy - r * 0.5f);
            ear.lineTo(cx + r * 0.5f, cy - r * 1.05f);
            ear.lineTo(cx + r * 0.15f, cy - r * 0.65f);
            ear.close();
            c.drawPath(ear, p);
        } else {
            face.addCircle(cx, cy, r, Path.Direction.CW);
        }
        c.drawPath(face, p);

        // eyes + mouth
        final Paint eye = new Paint(Paint.ANTI_ALIAS_FLAG);
        eye.setColor(glow);
        // An 8dp shadow layer in the glow color gives each eye a halo.
        eye.setShadowLayer(dp(8), 0, 0, glow);
        c.drawCircle(cx - r * 0.35f, cy, r * 0.11f, eye);
        c.drawCircle(cx + r * 0.35f, cy, r * 0.11f, eye);
        // The shared paint's shader was cleared after the aura, so setColor alone sets the mouth
        // colors.
        paint.setColor(Color.argb(190, 255, 255, 255));
        c.drawCircle(cx, cy + r * 0.35f, r * 0.22f, paint);
        paint.setColor(glow);
        c.drawCircle(cx, cy + r * 0.35f, r * 0.09f, paint);
    }

    private void drawCrown(Canvas c, float cx, float cy) {
        final Paint crown = new Paint(Paint.ANTI_ALIAS_FLAG);
        crown.setColor(glow);
        crown.setShadowLayer(dp(12), 0, 0, glow);
        final Path p = new Path();
        // The crown's half-width is 6.5% of the short side. Its outline rises to three spikes, the
        // middle one tallest at cw above cy.
        final float cw = Math.min(getWidth(), getHeight()) * 0.065f;
        p.moveTo(cx - cw, cy + cw * 0.5f);
        p.lineTo(cx - cw * 0.7f, cy - cw * 0.7f);
        p.lineTo(cx - cw * 0.25f, cy - cw * 0.1f);
        p.lineTo(cx, cy - cw);
        p.lineTo(cx + cw * 0.25f, cy - cw * 0.1f);
        p.lineTo(cx + cw * 0.7f, cy - cw * 0.7f);
        p.lineTo(cx + cw, cy + cw * 0.5f);
        p.close();
        c.drawPath(p, crown);
    }

    private float dp(float v) {
        return getResources().getDisplayMetrics().density * v;
    }
}
