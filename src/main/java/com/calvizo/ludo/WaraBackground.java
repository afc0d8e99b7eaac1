/*
 * Paints a full-screen backdrop in layers: a diagonal gradient fill, fifteen fanned light rays,
 * two radial glows, a field of stars and three arcs near the bottom. Star positions and sizes
 * depend on the bounds, so onBoundsChange marks the drawable stale and draw rebuilds it lazily
 * before painting. A fixed seed gives the same star layout for the same size. Alpha and colour
 * filter calls have no effect, and the drawable reports itself opaque.
 */
package com.calvizo.ludo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.util.Random;

public final class WaraBackground extends Drawable {
    private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rays = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stars = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rings = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path rayPath = new Path();
    private final RectF arcBox = new RectF();
    /**
     * Per-star position, radius, alpha and colour choice, filled in build and reused on every
     * draw.
     */
    private final float[] starX = new float[72];
    private final float[] starY = new float[72];
    private final float[] starR = new float[72];
    private final int[] starA = new int[72];
    private final boolean[] starGold = new boolean[72];
    private final float density;
    private float width;
    private float height;
    private boolean built;

    public WaraBackground(float density) {
        this.density = density;
    }

    @Override public void onBoundsChange(Rect bounds) {
        // Clamped to at least 1 so the gradients and star placement never work with a zero size.
        width = Math.max(1, bounds.width());
        height = Math.max(1, bounds.height());
        built = false;
    }

    private void build() {
        base.setShader(new LinearGradient(0f, 0f, width * 0.38f, height,
                new int[]{ThemeColors.OBSIDIAN_TOP, ThemeColors.OBSIDIAN_CORE, ThemeColors.OBSIDIAN_BOTTOM},
                new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
        Random random = new Random(91);
        for (int i = 0; i < starX.length; i++) {
            starX[i] = random.nextFloat() * width;
            starY[i] = random.nextFloat() * height;
            // Radius is 0.8 to 2.7 dp converted to pixels, alpha is 55 to 204, and about 32
            // percent of stars use the gold colour.
            starR[i] = (0.8f + random.nextFloat() * 1.9f) * density;
            starA[i] = 55 + random.nextInt(150);
            starGold[i] = random.nextInt(100) < 32;
        }
        rays.setStyle(Paint.Style.FILL);
        glow.setStyle(Paint.Style.FILL);
        stars.setStyle(Paint.Style.FILL);
        rings.setStyle(Paint.Style.STROKE);
        built = true;
    }

    @Override public void draw(Canvas c) {
        if (!built) build();
        Rect b = getBounds();
        c.drawRect(b, base);
        float cx = width * 0.53f;
        // The apex sits 10 percent of the height above the top, so rays enter from off-screen and
        // fan down to 96 percent of the height.
        float ty = -height * 0.10f;
        float by = height * 0.96f;
        for (int i = 0; i < 15; i++) {
            // This local base is an angle in degrees, not the base paint: rays run from -63 to 63
            // in 9 degree steps, so i=7 gives 0, a vertical ray.
            float base = -90f + 27f + i * 9f;
            float spread = i % 2 == 0 ? 2.4f : 1.4f;
            // The tangent of each edge angle times the ray length gives the horizontal offset at
            // the bottom; even rays are 4.8 degrees wide and odd ones 2.8.
            float left = (float) Math.tan(Math.toRadians(base - spread)) * (by - ty);
            float right = (float) Math.tan(Math.toRadians(base + spread)) * (by - ty);
            rayPath.reset();
            rayPath.moveTo(cx, ty);
            rayPath.lineTo(cx + left, by);
            rayPath.lineTo(cx + right, by);
            rayPath.close();
            rays.setColor(i % 2 == 0
                    ? Lux.alpha(ThemeColors.PURPLE_BRIGHT, 25)
                    : Lux.alpha(ThemeColors.GOLD_BRIGHT, 16));
            c.drawPath(rayPath, rays);
        }
        // Both glow shaders are built on each draw from the current width and height; the second
        // glow reuses the same paint with a gold shader near the top right.
        glow.setShader(new RadialGradient(width * 0.50f, height * 0.13f,
                Math.max(width, height) * 0.58f,
                new int[]{Lux.alpha(ThemeColors.PURPLE_BRIGHT, 108),
                        Lux.alpha(ThemeColors.PURPLE, 42), Color.TRANSPARENT},
                new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(b, glow);
        glow.setShader(new RadialGradient(width * 0.92f, height * 0.22f, width * 0.70f,
                new int[]{Lux.alpha(ThemeColors.GOLD_BRIGHT, 46), Color.TRANSPARENT},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(b, glow);
        for (int i = 0; i < starX.length; i++) {
            stars.setColor(Lux.alpha(starGold[i] ? ThemeColors.GOLD_LIGHT : ThemeColors.LILAC,
                    starA[i]));
            c.drawCircle(starX[i], starY[i], starR[i], stars);
        }
        rings.setStrokeWidth(Math.max(1f, width * 0.0045f));
        rings.setColor(Lux.alpha(ThemeColors.GOLD_BRIGHT, 32));
        // Each oval extends below the bounds, and the sweep from 194 to 346 degrees covers only
        // its upper edge, which shows as a curve near the bottom.
        arcBox.set(-width * 0.20f, height * 0.63f, width * 1.20f, height * 1.42f);
        c.drawArc(arcBox, 194f, 152f, false, rings);
        rings.setColor(Lux.alpha(ThemeColors.PURPLE_BRIGHT, 30));
        arcBox.set(-width * 0.08f, height * 0.69f, width * 1.08f, height * 1.32f);
        c.drawArc(arcBox, 199f, 142f, false, rings);
        rings.setColor(Lux.alpha(ThemeColors.GOLD_LIGHT, 20));
        arcBox.set(width * 0.03f, height * 0.74f, width * 0.97f, height * 1.24f);
        c.drawArc(arcBox, 203f, 134f, false, rings);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
