package com.calvizo.ludo;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Helpers for the Wara glass theme.
 *
 * Builds layered drawables (glass panels, metallic fills, glowing orbs, the
 * room backdrop), colour manipulation, dp conversion and lightweight
 * micro-interactions (tap scale, glow text, pulse, float).
 */
public final class Lux {

    private Lux() {}

    /**
     * Rounds to the nearest pixel, so at density 3, 1.1 dp gives 3 px. Small values can round to
     * 0, which is why the stroke widths below are floored at 1 px.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Replace the alpha channel of {@code color} (0-255). */
    public static int alpha(int color, int a) {
        // Clamps a to 0..255 before shifting it into the top byte, so values out of range cannot
        // spill into the RGB bits. For example, a = 60 on 0xFF336699 gives 0x3C336699.
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
    }

    /**
     * Lighten a colour toward white by {@code f} (0..1). Used to compute
     * highlight tones from the base colour.
     */
    public static int lighten(int color, float f) {
        // Alpha is kept. Each channel moves the fraction f of its remaining distance to 255: r =
        // 100 at f = 0.18 gives 100 + 155 * 0.18 = 127.9, so 128.
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        r = Math.min(255, Math.round(r + (255 - r) * f));
        g = Math.min(255, Math.round(g + (255 - g) * f));
        b = Math.min(255, Math.round(b + (255 - b) * f));
        return Color.argb(a, r, g, b);
    }

    /** Darken a colour toward black by {@code f} (0..1). Shadow / depth tones. */
    public static int darken(int color, float f) {
        int a = Color.alpha(color);
        // Each channel is scaled by 1 - f, so 200 at f = 0.12 gives 176. Any f above 1 clamps the
        // channel to 0. Alpha is kept.
        int r = Math.max(0, Math.round(Color.red(color) * (1f - f)));
        int g = Math.max(0, Math.round(Color.green(color) * (1f - f)));
        int b = Math.max(0, Math.round(Color.blue(color) * (1f - f)));
        return Color.argb(a, r, g, b);
    }

    /**
     * A vertical "lit from above" sheen gradient with an optional stroke.
     * A 3-stop rounded rect with a subtle top-light so the surface reads as a
     * curved object catching light rather than a flat block.
     */
    public static GradientDrawable sheen(int color, float radiusPx, int strokeColor, int strokePx) {
        // Stops run top to bottom: lighter by 0.18, then the base colour, then darker by 0.12.
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        lighten(color, 0.18f),
                        color,
                        darken(color, 0.12f)
                });
        d.setCornerRadius(radiusPx);
        // A strokeColor of 0 means no stroke, so fully transparent black can never be drawn as a
        // rim. The width is at least 1 px.
        if (strokeColor != 0) d.setStroke(Math.max(1, strokePx), strokeColor);
        return d;
    }

    /** A diagonal three-colour metal fill with rounded corners. */
    public static GradientDrawable metal(float radiusPx, int c1, int c2, int c3) {
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] { c1, c2, c3 });
        d.setCornerRadius(radiusPx);
        return d;
    }

    /** A soft radial glow for ambient depth. */
    public static GradientDrawable glowOrb(Context c, int color, float dpRadius) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The radius is given in dp and converted to px here. Alpha steps from 180 to 60 to fully
        // clear at the edge.
        d.setGradientRadius(dp(c, dpRadius));
        d.setColors(new int[] { alpha(color, 180), alpha(color, 60), 0x00000000 });
        return d;
    }

    /** The room backdrop. */
    public static Drawable background(Context c) {
        return new WaraBackground(c.getResources().getDisplayMetrics().density);
    }

    /** Glass rounded panel with a drop shadow. */
    public static Drawable glass(Context c, float radiusDp) {
        // Shadowed panel with the standard rim. The gold and soft variants differ only in rim
        // colour, or in fill and the absence of a shadow.
        return glass(c, radiusDp, ThemeColors.GLASS_STROKE, ThemeColors.GLASS_FILL, true);
    }

    public static Drawable glassGold(Context c, float radiusDp) {
        return glass(c, radiusDp, ThemeColors.GLASS_STROKE_GOLD, ThemeColors.GLASS_FILL, true);
    }

    public static Drawable glassSoft(Context c, float radiusDp) {
        return glass(c, radiusDp, ThemeColors.GLASS_STROKE, ThemeColors.GLASS_FILL_SOFT, false);
    }

    /**
     * Builds a glass panel. With {@code castShadow}: a shadow shape offset
     * beneath, a fill with a lit-from-above gradient, a top highlight band
     * simulating reflection and a gradient rim. Without it: a softer fill and
     * a thinner rim. Composed in a LayerDrawable.
     *
     * @param strokeColor rim colour.
     */
    public static Drawable glass(Context c, float radiusDp, int strokeColor,
            int fillColor, boolean castShadow) {
        // The radius is converted once and shared by every layer so that all corners line up.
        int r = dp(c, radiusDp);
        Drawable[] layers;

        if (castShadow) {
            // 1) occlusion shape (slightly offset, drawn first → acts as drop shadow)
            GradientDrawable shadow = new GradientDrawable();
            shadow.setColor(ThemeColors.SHADOW_DEEP);
            shadow.setCornerRadius(r);

            // 2) glass fill — lit-from-above so it reads as a curved panel
            GradientDrawable fill = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {
                            lighten(fillColor, 0.10f),
                            fillColor,
                            darken(fillColor, 0.10f)
                    });
            fill.setCornerRadius(r);

            // 3) top "reflection" highlight band fading to transparent
            GradientDrawable top = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {
                            ThemeColors.GLASS_HIGHLIGHT,
                            0x00FFFFFF
                    });
            top.setCornerRadius(r);

            // 4) crisp outer rim with a diagonal highlight→shadow gradient
            GradientStrokeDrawable stroke = new GradientStrokeDrawable(
                    r, dp(c, 1.1f),
                    strokeColor,
                    darken(strokeColor, 0.45f));

            // LayerDrawable draws index 0 first: shadow, then fill, then highlight, with the rim
            // on top. The inset below assumes the shadow stays at index 0.
            layers = new Drawable[] { shadow, fill, top, stroke };
        } else {
            GradientDrawable fill = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {
                            lighten(fillColor, 0.08f),
                            fillColor,
                            darken(fillColor, 0.08f)
                    });
            fill.setCornerRadius(r);

            GradientStrokeDrawable stroke = new GradientStrokeDrawable(
                    r, dp(c, 1f),
                    strokeColor,
                    darken(strokeColor, 0.45f));

            layers = new Drawable[] { fill, stroke };
        }

        LayerDrawable ld = new LayerDrawable(layers);
        // The shadow's bounds shrink by 1 dp on the left and right and 4 dp at the top, with no
        // bottom inset. All other layers span the full bounds.
        if (castShadow) {
            // Shift only the shadow layer down by a few dp for a shallow drop.
            ld.setLayerInset(0, dp(c, 1f), dp(c, 4f), dp(c, 1f), 0);
        }
        return ld;
    }

    /**
     * Glass-filled panel with a thicker two-colour gradient rim.
     */
    public static Drawable foil(Context c, float radiusDp, int c1, int c2) {
        int r = dp(c, radiusDp);
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        lighten(ThemeColors.GLASS_FILL, 0.08f),
                        ThemeColors.GLASS_FILL,
                        darken(ThemeColors.GLASS_FILL, 0.12f)
                });
        fill.setCornerRadius(r);
        GradientStrokeDrawable rim = new GradientStrokeDrawable(
                r, dp(c, 1.6f), c1, c2);
        return new LayerDrawable(new Drawable[] { fill, rim });
    }

    /** Flat rounded fill with optional stroke. */
    public static GradientDrawable solid(int fill, float radiusPx, int strokeColor, int strokePx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radiusPx);
        if (strokeColor != 0) d.setStroke(Math.max(1, strokePx), strokeColor);
        return d;
    }

    /** Quiet surface card with a subtle vertical gradient. */
    public static Drawable surface(Context c, float radiusDp) {
        return surface(c, radiusDp, ThemeColors.W_SURFACE, ThemeColors.W_BORDER);
    }

    public static Drawable surface(Context c, float radiusDp, int fill, int stroke) {
        int r = dp(c, radiusDp);
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        lighten(fill, 0.05f),
                        fill,
                        darken(fill, 0.06f)
                });
        d.setCornerRadius(r);
        // The rim is always 1 dp (at least 1 px). A stroke value of 0 means no rim.
        if (stroke != 0) d.setStroke(Math.max(1, dp(c, 1f)), stroke);
        return d;
    }

    /** Oval with a diagonal two-colour gradient. */
    public static GradientDrawable neonRing(int colorA, int colorB) {
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] { colorA, colorB, colorA });
        d.setShape(GradientDrawable.OVAL);
        return d;
    }

    /** Seat-badge ring: a bright rim + a darker inner disk. */
    public static LayerDrawable seatRing(Context c, int bright, int deep) {
        GradientDrawable outer = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] { lighten(bright, 0.25f), bright, darken(bright, 0.35f) });
        outer.setShape(GradientDrawable.OVAL);

        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.OVAL);
        inner.setColor(deep);

        LayerDrawable ld = new LayerDrawable(new Drawable[] { outer, inner });
        // Insetting the inner disk on every side leaves a bright ring of this width. At density 2
        // that is round(2.8) = 3 px.
        int inset = dp(c, 1.4f);
        ld.setLayerInset(1, inset, inset, inset, inset);
        return ld;
    }

    /* ── Micro-interactions ── */

    /** Subtle pressed-state: scale down on touch, spring back on release. */
    public static void tap(View v) {
        // This replaces any touch listener already set on the view.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                // CANCEL also restores full scale, so a gesture taken over by a parent does not
                // leave the view shrunk.
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.95f).scaleY(0.95f)
                                .setDuration(80).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f)
                                .setDuration(130).start();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        });
    }

    /** Glow shadow under a TextView's text. */
    public static void glowText(TextView t, int color) {
        glowText(t, color, 6f);
    }

    public static void glowText(TextView t, int color, float radiusDp) {
        // A zero offset centres the shadow under the glyphs, so it reads as a glow rather than a
        // drop shadow.
        t.setShadowLayer(dp(t.getContext(), radiusDp), 0, 0, color);
    }

    /** A pulse: fades alpha back and forth repeatedly. */
    public static ObjectAnimator pulse(View v, long periodMs) {
        // Each leg from 1 to 0.32 takes periodMs. With REVERSE, a full fade-out-and-back cycle
        // takes 2 * periodMs. The animator starts immediately and is returned so the caller can
        // stop it.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", 1f, 0.32f);
        anim.setDuration(periodMs);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean paused;
            @Override
            public void onViewAttachedToWindow(View vv) {
                if (paused) { paused = false; anim.start(); }
            }
            @Override
            public void onViewDetachedFromWindow(View vv) {
                v.animate().cancel();
                if (anim.isStarted()) { paused = true; anim.cancel(); }
            }
        });
        return anim;
    }

    /** A gentle repeating vertical float. */
    public static ObjectAnimator floaty(View v, float dyDp, long periodMs) {
        // The offset is converted to px once, when this is called. As with pulse, one up-and-down
        // cycle takes 2 * periodMs.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", 0f, dp(v.getContext(), dyDp));
        anim.setDuration(periodMs);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();
        return anim;
    }

    /* ── Custom drawables ── */

    /**
     * Thin diagonal-gradient stroke (top-left to bottom-right) so the rim has
     * a highlight→shadow beveled fade.
     */
    public static final class GradientStrokeDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float radius;
        private final float width;
        private final int c1, c2;

        public GradientStrokeDrawable(float radius, float width, int c1, int c2) {
            this.radius = radius;
            // Widths under 1 px are raised to 1 px.
            this.width = Math.max(1f, width);
            this.c1 = c1;
            this.c2 = c2;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(this.width);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Nothing is drawn until the drawable has real bounds.
            if (b.isEmpty()) return;
            // A stroke is centred on its path, so the rect is pulled in by half the width. Without
            // this, the outer half of the rim would fall outside the bounds.
            final float inset = width / 2f;
            rect.set(b.left + inset, b.top + inset,
                    b.right - inset, b.bottom - inset);
            // The shader is rebuilt on every draw because its endpoints depend on the current
            // bounds.
            paint.setShader(new LinearGradient(rect.left, rect.top,
                    rect.right, rect.bottom,
                    c1, c2, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override
        public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * A deep obsidian vertical gradient with two tinted radial glows, one near
     * the top right and one near the bottom left.
     */
    public static final class ObsidianDrawable extends Drawable {
        private boolean built;
        private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowA = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowB = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float w, h;

        /**
         * New bounds mark the shaders stale. Sizes are floored at 1 because RadialGradient rejects
         * a radius of 0 or less.
         */
        @Override public void onBoundsChange(Rect b) {
            w = Math.max(1, b.width());
            h = Math.max(1, b.height());
            built = false;
        }

        /**
         * For 1080 x 1920 bounds, the glows are centred at (864, 96) and (129.6, 1881.6), each
         * with radius 0.62 * 1920 = 1190.4. In both glows the last stop is transparent, so each
         * fades out at its radius.
         */
        private void build() {
            base.setShader(new LinearGradient(0, 0, 0, h,
                    ThemeColors.OBSIDIAN_TOP, ThemeColors.OBSIDIAN_BOTTOM, Shader.TileMode.CLAMP));
            glowA.setShader(new RadialGradient(w * 0.80f, h * 0.05f, Math.max(w, h) * 0.62f,
                    new int[] {
                            0x3A00D9FF,
                            0x14008CFF,
                            0x00000000
                    },
                    new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
            glowB.setShader(new RadialGradient(w * 0.12f, h * 0.98f, Math.max(w, h) * 0.62f,
                    new int[] {
                            0x34742BFF,
                            0x16B14DFF,
                            0x00000000
                    },
                    new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
            built = true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            // The shaders are built lazily on the first draw after a size change, so repeated
            // bounds changes cost nothing until something is painted.
            if (!built) build();
            canvas.drawRect(b, base);
            canvas.drawRect(b, glowA);
            canvas.drawRect(b, glowB);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
