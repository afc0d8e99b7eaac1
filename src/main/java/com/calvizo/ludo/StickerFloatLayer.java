/*
 * A non-interactive overlay view that animates short "bursts": each burst call adds one rising
 * floater (a text glyph or a bitmap) plus a ring of sparks, and starts a Choreographer frame loop
 * if one isn't already running. Every frame, step advances positions, fades and lifetimes with a
 * clamped time delta, invalidate triggers onDraw, and the loop stops itself once both lists are
 * empty. The lists, the running flag and lastNs are shared between the burst methods, the frame
 * callback and onDraw, all of which run on the main thread. Detaching clears everything and
 * cancels the pending callback.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Lightweight overlay that floats sticker glyphs or bitmaps upward with a glow halo,
 * a short trail and a burst of sparks.
 */
public class StickerFloatLayer extends View {
    /**
     * Position is in pixels, vy in px/s, rot in degrees and rotV in degrees/s; age and life are
     * seconds.
     */
    private static final class Floater {
        String glyph;
        Bitmap bmp;
        boolean premium;
        float x;
        float y;
        float size;
        float vy;
        float rot;
        float rotV;
        float age;
        float life;
        float alpha;
        int tint;
        /**
         * Each entry holds {x, y, rot} from one frame; step keeps at most six.
         */
        final ArrayList<float[]> trail = new ArrayList<>();
    }

    private static final class Spark {
        float x;
        float y;
        float vx;
        float vy;
        float r;
        float age;
        float life;
        float alpha;
        int color;
    }

    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bmpDst = new RectF();
    private final ArrayList<Floater> floaters = new ArrayList<>();
    private final ArrayList<Spark> sparks = new ArrayList<>();
    private final Random rnd = new Random();

    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!running) return;
            // Elapsed milliseconds, assumed to be 16 on the first frame and capped at 48, so a 100
            // ms stall advances the animation by only 48 ms.
            long dt = lastNs == 0 ? 16L : Math.min(48L, (frameTimeNanos - lastNs) / 1_000_000L);
            lastNs = frameTimeNanos;
            step(dt / 1000f);
            invalidate();
            // Resetting lastNs makes the next start use the 16 ms default instead of the gap since
            // the last frame.
            if (floaters.isEmpty() && sparks.isEmpty()) {
                running = false;
                lastNs = 0;
            } else {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    private long lastNs;
    /**
     * Guards against posting the frame callback twice when bursts arrive while animating.
     */
    private boolean running;
    private final float density;

    public StickerFloatLayer(Context context) {
        super(context);
        // A plain View skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        // A non-clickable view leaves taps to the views underneath.
        setClickable(false);
        setFocusable(false);
        density = getResources().getDisplayMetrics().density;
        text.setTextAlign(Paint.Align.CENTER);
        ring.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing running also makes any callback already dispatched return immediately.
        running = false;
        floaters.clear();
        sparks.clear();
        Choreographer.getInstance().removeFrameCallback(frame);
    }

    public void burst(String glyph) {
        if (glyph == null || glyph.isEmpty()) return;
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is zero, so the call is retried after the view is laid out.
        if (w <= 0 || h <= 0) {
            post(() -> burst(glyph));
            return;
        }

        boolean premium = EmojiFx.isPremium(glyph);
        Floater floater = new Floater();
        floater.glyph = glyph;
        floater.premium = premium;
        floater.tint = EmojiFx.tintFor(glyph);
        // 20% (premium) or 15% of the shorter side, times 0.92 to 1.20; on a 1080×1920 view a
        // plain glyph is about 149 to 194 px.
        floater.size = Math.min(w, h) * (premium ? 0.200f : 0.150f) * (0.92f + rnd.nextFloat() * 0.28f);
        // x falls within the middle 64% of the width.
        floater.x = w * (0.18f + rnd.nextFloat() * 0.64f);
        floater.y = h - floater.size * 0.60f;
        // Upward speed is 30 to 42% of the height per second, i.e. 576 to 806 px/s for h = 1920.
        floater.vy = -h * (0.30f + rnd.nextFloat() * 0.12f);
        floater.rot = (rnd.nextFloat() - 0.5f) * 16f;
        floater.rotV = (rnd.nextFloat() - 0.5f) * 16f;
        floater.life = 2.8f + rnd.nextFloat() * 0.9f;
        floaters.add(floater);
        spawnSparks(floater);
        // Starts the frame loop only when it is idle.
        if (!running) {
            running = true;
            lastNs = 0;
            Choreographer.getInstance().postFrameCallback(frame);
        }
    }

    public void burstBitmap(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) return;
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            post(() -> burstBitmap(bmp));
            return;
        }

        Floater floater = new Floater();
        floater.bmp = bmp;
        // A non-null glyph keeps the text calls in drawFloater valid; the bitmap path returns
        // before the main text layers are drawn.
        floater.glyph = "";
        // Bitmaps always get the premium treatment: 12 sparks and the expanding gold ring.
        floater.premium = true;
        floater.tint = ThemeColors.GOLD_BRIGHT;
        floater.size = Math.min(w, h) * 0.240f * (0.92f + rnd.nextFloat() * 0.24f);
        floater.x = w * (0.20f + rnd.nextFloat() * 0.60f);
        floater.y = h - floater.size * 0.62f;
        floater.vy = -h * (0.30f + rnd.nextFloat() * 0.12f);
        floater.rot = (rnd.nextFloat() - 0.5f) * 12f;
        floater.rotV = (rnd.nextFloat() - 0.5f) * 12f;
        floater.life = 2.6f + rnd.nextFloat() * 0.8f;
        floaters.add(floater);
        spawnSparks(floater);
        if (!running) {
            running = true;
            lastNs = 0;
            Choreographer.getInstance().postFrameCallback(frame);
        }
    }

    private void step(float dt) {
        // Iterating backwards lets remove(i) run without skipping the next element.
        for (int i = floaters.size() - 1; i >= 0; i--) {
            Floater f = floaters.get(i);
            f.age += dt;
            f.y += f.vy * dt;
            // Horizontal velocity is 26 dp/s times sin(3.2·age), which makes x sway about ±8 dp
            // (26/3.2).
            f.x += (float) Math.sin(f.age * 3.2f) * 26f * density * dt;
            f.rot += f.rotV * dt;
            f.trail.add(new float[]{f.x, f.y, f.rot});
            if (f.trail.size() > 6) f.trail.remove(0);

            // Fades in over 0.32 s and out over the last 0.70 s; with life 3.0 and age 2.65,
            // fadeOut = 0.5.
            float fadeIn = Math.min(1f, f.age / 0.32f);
            float fadeOut = Math.max(0f, Math.min(1f, (f.life - f.age) / 0.70f));
            f.alpha = Math.max(0f, Math.min(fadeIn, fadeOut));
            // Removed at the end of its life or once it has risen fully above the top edge.
            if (f.age >= f.life || f.y < -f.size) floaters.remove(i);
        }

        for (int i = sparks.size() - 1; i >= 0; i--) {
            Spark s = sparks.get(i);
            s.age += dt;
            s.x += s.vx * dt;
            s.y += s.vy * dt;
            // Constant downward acceleration of 42 dp/s² makes the sparks arc.
            s.vy += 42f * density * dt;
            s.alpha = Math.max(0f, 1f - s.age / s.life);
            if (s.age >= s.life) sparks.remove(i);
        }
    }

    private void spawnSparks(Floater f) {
        // Premium floaters get 12 sparks and others get 7.
        int num = f.premium ? 12 : 7;
        for (int i = 0; i < num; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            // Speeds range from 60 to 170 dp/s in a uniformly random direction.
            float speed = 60f + rnd.nextFloat() * 110f;
            speed *= density;
            Spark s = new Spark();
            s.x = f.x;
            // Sparks start at the halo centre, 22% of the size above the text baseline.
            s.y = f.y - f.size * 0.22f;
            s.vx = (float) Math.cos(ang) * speed;
            s.vy = (float) Math.sin(ang) * speed;
            s.r = (1.4f + rnd.nextFloat() * 2.4f) * density;
            s.life = 0.5f + rnd.nextFloat() * 0.6f;
            // Each spark is randomly either the floater's tint or bright gold.
            s.color = rnd.nextBoolean() ? f.tint : ThemeColors.GOLD_BRIGHT;
            sparks.add(s);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sparks are painted first so the floaters cover them.
        for (Spark s : sparks) {
            dot.setColor(s.color);
            dot.setAlpha((int) (s.alpha * 220));
            canvas.drawCircle(s.x, s.y, s.r, dot);
        }
        for (Floater f : floaters) drawFloater(canvas, f);
    }

    private void drawFloater(Canvas canvas, Floater f) {
        int alpha = (int) (f.alpha * 255);
        // Nearly invisible floaters are skipped entirely.
        if (alpha <= 4) return;

        float cy = f.y - f.size * 0.22f;
        float haloRadius = f.size * 0.95f;
        // y is the text baseline, so the halo is centred higher to sit on the glyph's visual
        // middle, fading from 55% of the floater's alpha to transparent.
        glow.setShader(new RadialGradient(f.x, cy, haloRadius,
                RoomToolkit.withAlpha(f.tint, (int) (alpha * 0.55f)),
                RoomToolkit.withAlpha(f.tint, 0), Shader.TileMode.CLAMP));
        canvas.drawCircle(f.x, cy, haloRadius, glow);
        // Clears the shader so the shared glow paint carries no gradient into later draws.
        glow.setShader(null);

        if (f.premium) {
            // The ring grows from 0.5 to 1.4 times the size over 0.55 s, while its alpha and
            // stroke width fall to zero and a 1 px minimum.
            float prog = Math.min(1f, f.age / 0.55f);
            float ringR = f.size * (0.50f + prog * 0.90f);
            ring.setColor(ThemeColors.GOLD_BRIGHT);
            ring.setAlpha((int) (f.alpha * 0.60f * (1f - prog) * 255));
            ring.setStrokeWidth(Math.max(1f, (2.4f * density) * (1f - prog)));
            canvas.drawCircle(f.x, f.y - f.size * 0.22f, ringR, ring);
        }

        text.setTextSize(f.size);
        // The last trail entry is skipped because it is the current position; older points are
        // fainter, e.g. with six entries point 4 gets 4/6·0.22 ≈ 0.147 of alpha and point 0 gets
        // none.
        for (int i = 0; i < f.trail.size() - 1; i++) {
            float[] point = f.trail.get(i);
            float tA = ((float) i / Math.max(1, f.trail.size())) * 0.22f * f.alpha;
            text.setAlpha((int) (tA * 255));
            canvas.save();
            canvas.rotate(point[2], point[0], point[1]);
            canvas.drawText(f.glyph, point[0], point[1], text);
            canvas.restore();
        }

        // A sine pop scales the floater up to 1.18 at 0.14 s and back to 1.0 by 0.28 s.
        float pop = f.age < 0.28f ? (float) Math.sin(f.age / 0.28f * Math.PI) * 0.18f : 0f;
        float scale = 1f + pop;

        canvas.save();
        canvas.rotate(f.rot, f.x, f.y);
        canvas.scale(scale, scale, f.x, f.y);

        // The bitmap fills a square of side size centred on the halo; restore must run before the
        // early return to keep the canvas save stack balanced.
        if (f.bmp != null && !f.bmp.isRecycled()) {
            float h = f.size * 0.5f;
            bmpDst.set(f.x - h, cy - h, f.x + h, cy + h);
            bmpPaint.setAlpha(alpha);
            canvas.drawBitmap(f.bmp, null, bmpDst, bmpPaint);
            canvas.restore();
            return;
        }

        // Three text passes: a faint offset shadow down-right, the full-alpha glyph, then a faint
        // highlight up-left.
        text.setAlpha((int) (f.alpha * 0.30f * 255));
        canvas.drawText(f.glyph, f.x + density * 1.5f, f.y + density * 2.5f, text);
        text.setAlpha(alpha);
        canvas.drawText(f.glyph, f.x, f.y, text);
        text.setAlpha((int) (f.alpha * 0.35f * 255));
        canvas.drawText(f.glyph, f.x - density * 1.2f, f.y - density * 1.6f, text);
        canvas.restore();
    }
}
