/*
 * Paints a full-size decorative backdrop in onDraw from the view's current width and height. It
 * lays down a vertical five-stop gradient, then five radial glows through drawGlow, then a field
 * of dots placed by two paired percentage tables, and finally a radial glow confined to a wide
 * oval at the bottom. Positions and radii scale with the view size, except dot radii, which go
 * through dp. Shared paints have their shader cleared after each use so that later solid fills
 * draw in their own colors.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public class LudoMatchBackdrop extends View {
    /**
     * Horizontal dot positions as percentages of the width; entry i pairs with STAR_Y[i], so both
     * arrays must keep the same length (17 here), because the loop checks its bound only against
     * STARS.
     */
    private static final int[] STARS = {8, 12, 19, 27, 36, 44, 52, 61, 69, 76, 84, 91, 15, 31, 47, 67, 88};
    private static final int[] STAR_Y = {16, 31, 8, 23, 12, 28, 18, 8, 25, 15, 31, 22, 47, 54, 42, 58, 49};
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path ray = new Path();
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LudoMatchBackdrop(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn until layout gives a positive size, and shaders are rebuilt on every
        // frame from the current height, so a resize needs no extra handling.
        if (w > 0 && h > 0) {
            fill.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, (float) h, new int[]{-15203021, -13890980, -12250231, -14413745, -16318190}, new float[]{0.0F, 0.18F, 0.48F, 0.8F, 1.0F}, Shader.TileMode.CLAMP));
            canvas.drawRect(0.0F, 0.0F, (float) w, (float) h, fill);
            fill.setShader(null);
            drawGlow(canvas, ((float) w) * 0.02F, ((float) h) * 0.06F, ((float) w) * 0.72F, 1717105919);
            drawGlow(canvas, ((float) w) * 0.98F, ((float) h) * 0.1F, ((float) w) * 0.58F, 1728041805);
            drawGlow(canvas, ((float) w) * 0.14F, ((float) h) * 0.42F, ((float) w) * 0.68F, 1435196671);
            drawGlow(canvas, ((float) w) * 0.88F, ((float) h) * 0.56F, ((float) w) * 0.62F, 1157586831);
            drawGlow(canvas, ((float) w) * 0.5F, ((float) h) * 0.9F, ((float) w) * 0.78F, 1442829133);
            dot.setStyle(Paint.Style.FILL);
            int i = 0;
            while (i < STARS.length) {
                // Converts a percentage to pixels: on a 1000 px wide view, STARS[0] = 8 puts the
                // first dot at x = 80.
                float x = (((float) STARS[i]) * ((float) w)) / 100.0F;
                float y = (((float) STAR_Y[i]) * ((float) h)) / 100.0F;
                // Every fourth dot (indices 0, 4, 8, 12 and 16) is bright: it gets a larger core,
                // then a wider 4 dp halo drawn over it at the same spot.
                boolean bright = i % 4 == 0;
                dot.setColor(bright ? -1426071414 : 1441323007);
                canvas.drawCircle(x, y, dp(bright ? 1.5F : 0.9F), dot);
                if (bright) {
                    dot.setColor(587202559);
                    canvas.drawCircle(x, y, dp(4.0F), dot);
                }
                i++;
            }
            // The oval spans 0.84h to 1.18h, so its lower part falls outside the view and only the
            // upper dome shows. The gradient radius (0.55w) exceeds the oval's half-width (0.4w),
            // so the sides are cut off before the colors fully fade.
            oval.set(((float) w) * 0.1F, ((float) h) * 0.84F, ((float) w) * 0.9F, ((float) h) * 1.18F);
            glow.setShader(new RadialGradient(((float) w) * 0.5F, ((float) h) * 0.96F, ((float) w) * 0.55F, new int[]{872409504, 371952895, 0}, new float[]{0.0F, 0.45F, 1.0F}, Shader.TileMode.CLAMP));
            canvas.drawOval(oval, glow);
            glow.setShader(null);
        }
    }

    /**
     * Draws a die centered at half the width and 94.5% of the height, with a side of 13% of the
     * width: a drop shadow, a gradient face and five pips. It then draws a pawn on each side; the
     * tilt is applied between save and restore, so the pawns are not rotated.
     */
    private void drawBottomDecor(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float cx = ((float) w) * 0.5F;
        float cy = ((float) h) * 0.945F;
        float side = ((float) w) * 0.13F;
        canvas.save();
        canvas.rotate(-8.0F, cx, cy);
        shapePaint.setColor(1140850688);
        // This shadow rectangle reaches further below the center than above it and is then pushed
        // down by 8% of the side, so it shows mostly past the die's lower edge.
        RectF shadow = new RectF(cx - (0.62F * side), cy - (0.36F * side), cx + (0.62F * side), cy + (0.62F * side));
        shadow.offset(0.0F, side * 0.08F);
        canvas.drawRoundRect(shadow, side * 0.2F, side * 0.2F, shapePaint);
        shapePaint.setShader(new LinearGradient(cx, cy - (side / 2.0F), cx, cy + (side / 2.0F), new int[]{-1426063361, -1712655617, 1720232152}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(cx - (side / 2.0F), cy - (side / 2.0F), cx + (side / 2.0F), cy + (side / 2.0F)), side * 0.2F, side * 0.2F, shapePaint);
        shapePaint.setShader(null);
        shapePaint.setColor(1713587368);
        float[][] pips = {new float[]{-0.24F, -0.24F}, new float[]{0.24F, -0.24F}, new float[]{0.0F, 0.0F}, new float[]{-0.24F, 0.24F}, new float[]{0.24F, 0.24F}};
        for (float[] pip : pips) {
            canvas.drawCircle(cx + (side * pip[0]), cy + (side * pip[1]), side * 0.07F, shapePaint);
        }
        canvas.restore();
        drawBottomPawn(canvas, ((float) w) * 0.18F, ((float) h) * 0.925F, ((float) w) * 0.065F, -1155818497, -16102758);
        drawBottomPawn(canvas, ((float) w) * 0.82F, ((float) h) * 0.925F, ((float) w) * 0.065F, -1140897430, -6613968);
    }

    /**
     * Paints a shaded ball of the given radius. A flattened shadow goes underneath it, then a
     * radial gradient centered up and to the left of the ball's center, then a small highlight dot
     * in that same area.
     */
    private void drawBottomPawn(Canvas canvas, float x, float y, float size, int light, int deep) {
        shapePaint.setColor(1711276032);
        canvas.drawOval(new RectF(x - (1.15F * size), y + (0.75F * size), x + (1.15F * size), y + (1.15F * size)), shapePaint);
        shapePaint.setShader(new RadialGradient(x - (0.28F * size), y - (0.28F * size), 1.4F * size, new int[]{-1711276033, light, deep}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, size, shapePaint);
        shapePaint.setShader(null);
        shapePaint.setColor(1442840575);
        canvas.drawCircle(x - (0.25F * size), y - (0.28F * size), 0.24F * size, shapePaint);
    }

    /**
     * The circle radius equals the gradient radius, so the drawn edge lands on the fully
     * transparent final stop and no hard rim appears.
     */
    private void drawGlow(Canvas canvas, float x, float y, float radius, int color) {
        // Middle stop keeps the color's RGB with a fixed low alpha.
        glow.setShader(new RadialGradient(x, y, radius, new int[]{color, 0xffffff & color | 0x22000000, 0}, new float[]{0.0F, 0.48F, 1.0F}, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, radius, glow);
        glow.setShader(null);
    }

    /**
     * Converts dp to pixels by the display density; at density 2, dp(1.5F) gives 3 px.
     */
    private float dp(float value) {
        return getResources().getDisplayMetrics().density * value;
    }
}
