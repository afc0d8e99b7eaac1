/*
 * Draws a glowing voice indicator for each seat over this layout's children, keyed by uid. Callers
 * place seats with setSeat, feed 0..1 levels with setLevel (which can come from the nested Meter),
 * and switch them on with setActive. Any of these setters starts a self-reposting frame runnable
 * that smooths each seat toward its target in two stages and invalidates. onDraw then paints a
 * cached halo bitmap and one ripple ring for each seat whose display value is visible. Seats are
 * created lazily by any setter, so a seat that only received levels has zero size and stays hidden
 * until setSeat gives it a diameter.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ring-less voice aura. A soft glowing ball is drawn per seat, with a ripple
 * ring around it.
 * Key behaviours implemented here:
 *   • the halo bitmap is sized from the seat's base diameter and cached;
 *   • ripples are clamped to the seat's maximum ripple radius;
 *   • both are fully transparent in silence; alpha + scale follow the output
 *     level with attack/release smoothing so they never flicker.
 */
public class AuraLayer extends FrameLayout {

    /** Per-seat state. */
    private static final class Glow {
        /**
         * Centre of the seat in this view's coordinates; the halo bitmap and ripple are both
         * centred here.
         */
        float cx;
        float cy;
        /**
         * Ball diameter; zero (the initial value, or after clearSeats) makes onDraw skip the seat.
         */
        float basePx;
        float maxRipplePx;
        /**
         * raw is the last clamped input, level follows it with attack/release smoothing, and disp
         * follows level and drives alpha, scale and ripple.
         */
        float raw;
        float level;
        float disp;
        /**
         * When false the tick target is 0 and the seat fades at MIC_OFF_RATE regardless of raw.
         */
        boolean micOn;
        /**
         * Shifts the breathing sine and the ripple phase so neighbouring seats do not pulse in
         * step.
         */
        int seatIndex;
    }

    private static final int GLOW_BLUE = 0xFF82AAFF;
    private static final int SHADOW_BLUE = 0xFF325AFF;
    private static final int HALO_BLUE = 0xFF96B9FF;
    private static final int HALO_LIGHT = 0xFFD2E4FF;
    private static final int HALO_EDGE = 0xFFDCEBFF;
    private static final int INNER_DEEP = 0xFF3C64FF;
    private static final int INNER_LIGHT = 0xFFBED7FF;
    private static final int RIPPLE_BLUE = INNER_LIGHT;

    /**
     * Fractions of the remaining gap covered per frame at 60 fps; the tick scales them by dt*60.
     * Example: level 0, target 1, dt 1/60 gives level 0.55, then disp 0.275.
     */
    private static final float ATTACK_RATE = 0.55f;
    private static final float RELEASE_RATE = 0.40f;
    private static final float DISPLAY_RATE = 0.50f;
    private static final float MIC_OFF_RATE = 0.70f;
    /**
     * disp below this is not drawn; raw below NOISE_GATE is treated as silence.
     */
    private static final float MIN_VISIBLE_DISP = 0.010f;
    private static final float NOISE_GATE = 0.05f;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Map<String, Glow> glows = new HashMap<>();
    /**
     * Keyed by the diameter rounded to whole pixels, so seats of equal size share one bitmap.
     */
    private final Map<Integer, Bitmap> haloCache = new HashMap<>();
    /**
     * lastTickAt of 0 tells the next tick to assume one 60 fps frame; ticking prevents frameTick
     * from being posted twice.
     */
    private long lastTickAt;
    private boolean ticking;

    public AuraLayer(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, and the halo is drawn there. The view is also made
        // non-clickable, non-focusable and hidden from accessibility.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        bitmapPaint.setFilterBitmap(true);
        ripplePaint.setStyle(Paint.Style.STROKE);
        ripplePaint.setStrokeWidth(dp(1.5f));
        ripplePaint.setColor(RIPPLE_BLUE);
    }

    /**
     * @param baseDiameterPx diameter of the soft ball
     * @param seatIndex      stable seat slot index, offsets the ripple phase
     * @param maxRippleRadiusPx ripple radius ceiling (0 = unclamped)
     */
    public void setSeat(String uid, float cx, float cy, float baseDiameterPx,
                        int seatIndex, float maxRippleRadiusPx) {
        // Negative sizes are floored to 0, which hides the seat instead of drawing an inverted
        // ball.
        if (uid == null || uid.isEmpty()) return;
        Glow g = glow(uid);
        g.cx = cx;
        g.cy = cy;
        g.basePx = Math.max(0f, baseDiameterPx);
        g.maxRipplePx = Math.max(0f, maxRippleRadiusPx);
        g.seatIndex = seatIndex;
        // Restarts the animation so a seat that already holds a level is redrawn at its new place.
        scheduleTick();
        invalidate();
    }

    public void removeSeat(String uid) {
        if (uid == null) return;
        // Invalidates only when a seat actually existed.
        if (glows.remove(uid) != null) invalidate();
    }

    /**
     * Entries and their levels are kept; only sizes are zeroed, so nothing draws until setSeat is
     * called again, and seatUids still lists them.
     */
    public void clearSeats() {
        for (Glow g : glows.values()) {
            g.basePx = 0f;
            g.maxRipplePx = 0f;
        }
        invalidate();
    }

    public Set<String> seatUids() {
        // A copy, so callers can iterate it while calling removeSeat.
        return new HashSet<>(glows.keySet());
    }

    /** Raw 0..1 output level for uid; no effect unless active. */
    public void setLevel(String uid, float level) {
        if (uid == null || uid.isEmpty()) return;
        Glow g = glow(uid);
        // Clamps to 0..1, e.g. -0.2 becomes 0 and 1.3 becomes 1.
        float clamped = level < 0f ? 0f : (level > 1f ? 1f : level);
        // Changes under 0.001 are dropped without scheduling a tick.
        if (Math.abs(clamped - g.raw) < 0.001f) return;
        g.raw = clamped;
        scheduleTick();
    }

    /** Only active uids ever show the effect. */
    public void setActive(String uid, boolean on) {
        if (uid == null || uid.isEmpty()) return;
        Glow g = glow(uid);
        if (g.micOn == on) return;
        g.micOn = on;
        scheduleTick();
    }

    public boolean isActive(String uid) {
        Glow g = glows.get(uid);
        return g != null && g.micOn;
    }

    public float alphaOf(String uid) {
        Glow g = glows.get(uid);
        // Same alpha curve as drawHalo; e.g. disp 0.5 gives 0.2 + 0.4 = 0.6, while disp below 0.01
        // reports 0.
        if (g == null || g.disp < 0.01f) return 0f;
        return Math.min(1f, 0.2f + g.disp * 0.8f);
    }

    public float dispOf(String uid) {
        Glow g = glows.get(uid);
        return g == null ? 0f : g.disp;
    }

    public float levelOf(String uid) {
        Glow g = glows.get(uid);
        return g == null ? 0f : g.level;
    }

    public float diameterOf(String uid) {
        Glow g = glows.get(uid);
        return g == null ? 0f : g.basePx;
    }

    public boolean hasSeats() { return !glows.isEmpty(); }

    /**
     * Zeros every seat's levels and turns all mics off, then cancels any pending frame, so the
     * halos vanish at once rather than fading.
     */
    public void resetLevels() {
        for (Glow g : glows.values()) {
            g.raw = 0f;
            g.level = 0f;
            g.disp = 0f;
            g.micOn = false;
        }
        removeCallbacks(frameTick);
        ticking = false;
        invalidate();
    }

    /**
     * Creates the entry on first use, which is how setLevel and setActive can add seats.
     */
    private Glow glow(String uid) {
        Glow g = glows.get(uid);
        if (g == null) {
            g = new Glow();
            glows.put(uid, g);
        }
        return g;
    }

    private void scheduleTick() {
        if (ticking) return;
        ticking = true;
        // Without this reset the first frame after a pause would see a long gap, which would then
        // be clamped to 50 ms.
        lastTickAt = 0L;
        postOnAnimation(frameTick);
    }

    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            // Cleared first so the runnable counts as stopped unless it reposts itself below.
            ticking = false;
            long now = SystemClock.uptimeMillis();
            // dt is clamped to 1..50 ms; a 200 ms stall becomes 0.05 s, so one step moves at most
            // rate*3 of the gap before the min(1) cap.
            float dt = lastTickAt == 0L ? (1f / 60f)
                    : Math.min(0.05f, Math.max(0.001f, (now - lastTickAt) / 1000f));
            lastTickAt = now;
            boolean more = false;
            for (Glow g : glows.values()) {
                float target = g.micOn && !(g.raw < NOISE_GATE) ? g.raw : 0f;
                // Mic off always uses the fast release; otherwise rising targets use ATTACK_RATE
                // and falling ones RELEASE_RATE.
                float rate = !g.micOn ? MIC_OFF_RATE
                        : target > g.level ? ATTACK_RATE : RELEASE_RATE;
                // The min(1f, …) stops overshoot at large dt; e.g. MIC_OFF_RATE at 50 ms gives
                // 2.1, capped to 1, so level snaps to the target.
                g.level += (target - g.level) * Math.min(1f, rate * dt * 60f);
                g.disp += (g.level - g.disp) * Math.min(1f, DISPLAY_RATE * dt * 60f);
                // Exponential decay never reaches zero, so tiny values are snapped to 0 to let the
                // loop stop.
                if (target == 0f) {
                    if (g.level < 0.003f) g.level = 0f;
                    if (g.disp < 0.004f) g.disp = 0f;
                }
                // Keeps ticking while any seat is moving or still visible, which also keeps the
                // time-based breathing and ripple animating.
                if (target > 0f || g.level > 0f || g.disp > 0f) more = true;
            }
            invalidate();
            if (more) {
                ticking = true;
                postOnAnimation(this);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After reattaching, frames resume only once a setter calls scheduleTick.
        removeCallbacks(frameTick);
        ticking = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) return;
        long now = SystemClock.uptimeMillis();
        // Seconds of uptime feed the breathing sine and ripple phase, so they advance on every
        // redraw rather than on the tick.
        float t = now / 1000f;
        for (Glow g : glows.values()) {
            if (g.disp < MIN_VISIBLE_DISP || g.basePx <= 0f) continue;
            drawHalo(canvas, g, t);
        }
    }

    private void drawHalo(Canvas canvas, Glow g, float t) {
        // Alpha runs from 0.2 to 1. Breath scales the ball by 0.97 + 0.1*disp plus a ±0.018 sine
        // at 2.4 rad/s; e.g. disp 1 gives 1.07 ± 0.018.
        float alpha = Math.min(1f, 0.2f + g.disp * 0.8f);
        float breath = 0.97f + g.disp * 0.1f + 0.018f * (float) Math.sin(t * 2.4f + g.seatIndex);
        float baseR = g.basePx / 2f;

        // The bitmap is drawn centred on the seat and scaled about that point. A null bitmap skips
        // the ball but still draws the ripple.
        Bitmap bmp = haloBitmap(g.basePx);
        if (bmp != null) {
            int save = canvas.save();
            canvas.translate(g.cx, g.cy);
            canvas.scale(breath, breath);
            bitmapPaint.setAlpha((int) (alpha * 255));
            canvas.drawBitmap(bmp, -bmp.getWidth() / 2f, -bmp.getHeight() / 2f, bitmapPaint);
            canvas.restoreToCount(save);
        }

        // Single ripple ring, phase-offset per seat and clamped to maxRipplePx.
        float p = (t * 0.8f + g.seatIndex * 0.37f) % 1f;
        // Java's % keeps the dividend's sign, so a negative remainder is folded back into 0..1. p
        // cycles every 1.25 s.
        if (p < 0f) p += 1f;
        // The ring fades as it grows. Example: p 0.5 and disp 1 give a = 0.45 and a paint alpha of
        // 0.45*0.4*255 ≈ 45.
        float a = (1f - p) * g.disp * 0.9f;
        if (a > 0.01f) {
            // The radius grows from 1.1 to about 1.28 ball radii, times breath, then is capped at
            // maxRipplePx when that is set.
            float radius = baseR * 1.1f * (1f + p * 0.16f) * breath;
            if (g.maxRipplePx > 0f && radius > g.maxRipplePx) radius = g.maxRipplePx;
            ripplePaint.setAlpha((int) (Math.min(1f, a) * 0.4f * 255));
            canvas.drawCircle(g.cx, g.cy, radius, ripplePaint);
        }
    }

    /**
     * Bright ball drawn as a CACHED bitmap: radial halo + drop shadow + liquid
     * body + clipped inner swirl + refraction band + edge ring + gloss. The
     * glow spreads 24dp beyond the ball.
     */
    private Bitmap haloBitmap(float basePx) {
        int key = Math.round(basePx);
        Bitmap cached = haloCache.get(key);
        if (cached != null) return cached;
        Bitmap bmp = buildHalo(basePx);
        if (bmp != null) {
            // When a fifth size arrives the whole cache is dropped rather than evicting a single
            // entry.
            if (haloCache.size() >= 4) haloCache.clear();
            haloCache.put(key, bmp);
        }
        return bmp;
    }

    private Bitmap buildHalo(float d) {
        float R = d / 2f;
        // Balls of 2 px or less get no bitmap, so haloCache never stores them and they are rebuilt
        // each frame.
        if (R <= 1f) return null;
        float OUT = dp(24f);    // outer halo spread beyond the ball
        float LIFT = dp(8f);    // scene-lift shadow below the ball
        float SHR = dp(18f);    // scene-shadow spread
        // PAD is max(24, 8 + 18) + 4 = 30 dp. Example at density 2 with d = 100: R = 50, PAD = 60,
        // w = 220 and h = 236. The ball sits at the bitmap's centre so it lines up with the seat,
        // and the shadow sits 16 px lower.
        float PAD = Math.max(OUT, LIFT + SHR) + dp(4f);
        int w = (int) Math.ceil(2 * (R + PAD));
        int h = (int) Math.ceil(2 * (R + PAD) + LIFT);
        try {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            float cx = w / 2f;
            float cy = h / 2f;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Outer halo: solid up to the ball's rim, fading out beyond it.
            float outR = R + OUT;
            // The middle stop at R/outR keeps full halo alpha up to the rim and fades only the 24
            // dp beyond it.
            p.setShader(new RadialGradient(cx, cy, outR,
                    new int[]{rgba(0.75f, 0x82, 0xAA, 0xFF), rgba(0.75f, 0x82, 0xAA, 0xFF),
                            rgba(0f, 0x82, 0xAA, 0xFF)},
                    new float[]{0f, R / outR, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, outR, p);

            // Scene-lift shadow under the ball (baked in so it scales with the ball).
            float brR = R + SHR;
            p.setShader(new RadialGradient(cx, cy + LIFT, brR,
                    new int[]{rgba(0.35f, 0x32, 0x5A, 0xFF), rgba(0.35f, 0x32, 0x5A, 0xFF),
                            rgba(0f, 0x32, 0x5A, 0xFF)},
                    new float[]{0f, R / brR, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy + LIFT, brR, p);

            // Liquid body: transparent fill, halo read near the rim, crisp edge.
            p.setShader(new RadialGradient(cx, cy, R,
                    new int[]{rgba(0f, 0x96, 0xB9, 0xFF), rgba(0f, 0x96, 0xB9, 0xFF),
                            rgba(0.45f, 0x96, 0xB9, 0xFF), rgba(0.80f, 0xD2, 0xE4, 0xFF),
                            rgba(0.15f, 0x96, 0xB9, 0xFF)},
                    new float[]{0f, 0.58f, 0.72f, 0.86f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, R, p);

            // Inner deep swirl (clipped so it never spills past the rim).
            Path clip = new Path();
            clip.addCircle(cx, cy, R, Path.Direction.CW);
            // Both the swirl and the two linear bands below are clipped to the ball until
            // restoreToCount at the end of this block.
            int saved = c.save();
            c.clipPath(clip);
            p.setShader(new RadialGradient(cx, cy, R,
                    new int[]{rgba(0f, 0xBE, 0xD7, 0xFF), rgba(0f, 0xBE, 0xD7, 0xFF),
                            rgba(0.5f, 0xBE, 0xD7, 0xFF)},
                    new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, R, p);

            // Subtle blue refraction band at the bottom inside the sphere.
            float bandH = dp(14f);
            // CLAMP extends the transparent start colour above the band, so only the bottom 14 dp
            // of the ball is tinted.
            p.setShader(new LinearGradient(0f, cy + R - bandH, 0f, cy + R,
                    rgba(0f, 0x3C, 0x64, 0xFF), rgba(0.45f, 0x3C, 0x64, 0xFF),
                    Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, R, p);

            // Small white liquid reflection at the top edge.
            float whiH = dp(12f);
            // This is the mirror image of the bottom band: fully opaque at the top edge, fading
            // out over 12 dp.
            p.setShader(new LinearGradient(0f, cy - R, 0f, cy - R + whiH,
                    rgba(0.35f, 255, 255, 255), rgba(0f, 255, 255, 255),
                    Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, R, p);
            c.restoreToCount(saved);
            p.setShader(null);

            // Thin bright edge ring.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2f));
            p.setColor(rgba(0.85f, 0xDC, 0xEB, 0xFF));
            // Inset by 0.75 dp so the 2 dp stroke sits mostly inside the ball's rim.
            c.drawCircle(cx, cy, R - dp(0.75f), p);
            p.setStyle(Paint.Style.FILL);

            // Diagonal glossy wash across the upper-left of the liquid.
            float gx = cx - R + 0.26f * R;
            float gy = cy - R + 0.10f * R;
            // An oval R wide and 0.44R tall placed in the upper-left of the ball, then blurred and
            // rotated −24° about its own centre.
            RectF gloss = new RectF(gx, gy, gx + R, gy + 0.44f * R);
            p.setShader(new LinearGradient(0f, gloss.top, 0f, gloss.bottom,
                    rgba(0.75f, 255, 255, 255), rgba(0f, 255, 255, 255),
                    Shader.TileMode.CLAMP));
            p.setMaskFilter(new BlurMaskFilter(dp(2f), BlurMaskFilter.Blur.NORMAL));
            int sl = c.save();
            c.rotate(-24f, gloss.centerX(), gloss.centerY());
            c.drawOval(gloss, p);
            c.restoreToCount(sl);
            p.setMaskFilter(null);
            p.setShader(null);
            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /**
     * The alpha fraction is rounded and clamped to 0..255 before packing.
     */
    private static int rgba(float alpha, int r, int g, int b) {
        int a = Math.max(0, Math.min(255, Math.round(255f * alpha)));
        return Color.argb(a, r, g, b);
    }

    /**
     * Per-source audio → 0..1 output level detector. dBFS floor tracking with
     * hysteresis; only the level is produced, never any colour/animation.
     */
    public static final class Meter {
        /**
         * floorDb is the running noise-floor estimate, smooth is the output, open is the gate
         * state, and frames counts non-silent samples for the fast-adapt window.
         */
        private float floorDb = -50f;
        private float smooth;
        private boolean open;
        private int frames;

        public synchronized void reset() {
            floorDb = -50f;
            smooth = 0f;
            open = false;
            frames = 0;
        }

        public synchronized float push(float rms) {
            // Near-zero RMS closes the gate and halves the output each call; below 0.01 it reports
            // 0 while smooth keeps decaying.
            if (rms <= 1e-6f) {
                open = false;
                smooth += (0f - smooth) * 0.5f;
                return smooth < 0.01f ? 0f : smooth;
            }
            // Treats rms as linear amplitude with 1.0 at full scale; e.g. rms 0.1 gives −20 dB.
            float db = 20f * (float) Math.log10(rms);
            ++frames;
            // Adapt the noise floor upwards quickly for the first 300 frames, slowly afterwards.
            float riseRate = frames < 300 ? 0.020f : 0.0003f;
            // The floor drops 20% of the gap toward quieter input, but rises only by riseRate, so
            // speech does not quickly become the new floor.
            if (db < floorDb) floorDb += (db - floorDb) * 0.20f;
            else floorDb += (db - floorDb) * riseRate;
            // The floor is held between −65 and −38 dB.
            if (floorDb < -65f) floorDb = -65f;
            if (floorDb > -38f) floorDb = -38f;
            float over = db - floorDb;
            // Hysteresis: the gate opens above 12 dB over the floor and closes below 7 dB, so
            // levels between those keep the current state.
            if (!open && over > 12f) open = true;
            else if (open && over < 7f) open = false;
            float target = 0f;
            if (open) {
                float span = 25f;
                // Maps 7..32 dB above the floor onto 0..1. Example: floor −50 nudged to −49.4 by a
                // −20 dB frame early on gives over 29.4, so the target is 22.4/25 ≈ 0.90.
                float frac = Math.max(0f, (over - 7f) / span);
                target = Math.min(1f, frac);
            }
            // Rises by half the gap per call and falls by 15%, e.g. 0 toward 0.90 gives 0.45.
            smooth += (target - smooth) * (target > smooth ? 0.5f : 0.15f);
            if (smooth < 0.01f) smooth = 0f;
            return smooth;
        }
    }
}
