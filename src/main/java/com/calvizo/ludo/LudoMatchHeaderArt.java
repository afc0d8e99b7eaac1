/*
 * Paints a title emblem scaled to the view's size: a soft radial glow, four pawns flanking a
 * tilted die, a crown above them, the word LUDO in a gradient with a drop shadow, a six-sided
 * banner holding MATCH, and an optional room line at the bottom. setRoom is the only input; it
 * stores the code and calls invalidate, so onDraw repaints with it. Shapes go back to front over
 * shared paints and a reused Path. Each step clears the shader or text shadow it set, so the next
 * shape starts from plain colors.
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
import android.graphics.Typeface;
import android.view.View;

public class LudoMatchHeaderArt extends View {
    private static final int RED = -52401;
    private static final int BLUE = -15301121;
    private static final int GOLD = -11172;
    private static final int GREEN = -15148662;
    private static final int YELLOW = -14040;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path path = new Path();
    /**
     * Never null: setRoom maps null to the empty string, and an empty value hides the room line.
     */
    private String room = "";

    public LudoMatchHeaderArt(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
        text.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);
        // Renders this view through a software layer instead of the hardware pipeline.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setRoom(String code) {
        room = code == null ? "" : code;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            float cx = ((float) w) / 2.0F;
            float d = getResources().getDisplayMetrics().density;
            fillPaint.setShader(new RadialGradient(cx, ((float) h) * 0.3F, ((float) w) * 0.48F, new int[]{2001731551, 861194495, 0}, new float[]{0.0F, 0.52F, 1.0F}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, ((float) h) * 0.3F, ((float) w) * 0.48F, fillPaint);
            fillPaint.setShader(null);
            // Drawing order sets what covers what: pawns first, then the die and crown, then the
            // text. The outer pawns use scale 0.74 and sit lower than the inner ones at 0.58.
            drawPawn(canvas, ((float) w) * 0.15F, ((float) h) * 0.4F, RED, 0.74F);
            drawPawn(canvas, ((float) w) * 0.29F, ((float) h) * 0.28F, BLUE, 0.58F);
            drawPawn(canvas, ((float) w) * 0.71F, ((float) h) * 0.28F, GREEN, 0.58F);
            drawPawn(canvas, ((float) w) * 0.85F, ((float) h) * 0.4F, YELLOW, 0.74F);
            drawDice(canvas, cx, ((float) h) * 0.32F, ((float) w) * 0.145F);
            drawCrown(canvas, cx, ((float) h) * 0.055F, ((float) w) * 0.095F);
            text.setTextSize(((float) w) * 0.17F);
            // The shadow is set just before LUDO and cleared right after, so the banner outline
            // and the room text are drawn without it; MATCH sets its own shadow.
            text.setShadowLayer(((float) w) * 0.016F, 0.0F, ((float) w) * 0.016F, -872415232);
            text.setShader(new LinearGradient(cx, ((float) h) * 0.34F, cx, ((float) h) * 0.7F, new int[]{-2640, -11971, -25344, -4695040}, null, Shader.TileMode.CLAMP));
            canvas.drawText("LUDO", cx, ((float) h) * 0.61F, text);
            text.setShader(null);
            text.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
            // Banner outline, traced for a 1000 by 500 view: bannerW = 380, bannerH = 85, by =
            // 315. The top edge runs from x = 310 to 690 at y = 315. The side points jut 25 px
            // outward to x = 285 and 715 at y ≈ 345. The bottom edge is inset 10 px, to x = 320
            // and 680 at y = 400.
            float bannerW = ((float) w) * 0.38F;
            float bannerH = ((float) h) * 0.17F;
            float by = ((float) h) * 0.63F;
            path.reset();
            path.moveTo((cx - (bannerW / 2.0F)) - (((float) w) * 0.025F), by + (0.35F * bannerH));
            path.lineTo(cx - (bannerW / 2.0F), by);
            path.lineTo((bannerW / 2.0F) + cx, by);
            path.lineTo((cx + (bannerW / 2.0F)) + (((float) w) * 0.025F), by + (0.35F * bannerH));
            path.lineTo((cx + (bannerW / 2.0F)) - (((float) w) * 0.01F), by + bannerH);
            path.lineTo((cx - (bannerW / 2.0F)) + (((float) w) * 0.01F), by + bannerH);
            path.close();
            fillPaint.setShader(new LinearGradient(0.0F, by, 0.0F, by + bannerH, new int[]{-7459841, -10613048, -13303697}, null, Shader.TileMode.CLAMP));
            canvas.drawPath(path, fillPaint);
            fillPaint.setShader(null);
            strokePaint.setColor(-1427982337);
            // Stroke width scales with screen density rather than view size, so the outline keeps
            // the same physical thickness at any view size.
            strokePaint.setStrokeWidth(1.2F * d);
            canvas.drawPath(path, strokePaint);
            text.setColor(-1);
            text.setTextSize(((float) w) * 0.07F);
            text.setShadowLayer(((float) w) * 0.01F, 0.0F, ((float) w) * 0.008F, -1157627904);
            canvas.drawText("MATCH", cx, by + (0.72F * bannerH), text);
            text.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
            // Drawn only for a nonempty code, in small text at 96% of the height.
            if (!room.isEmpty()) {
                text.setColor(-855641399);
                text.setTextSize(((float) w) * 0.026F);
                canvas.drawText("ROOM " + room, cx, ((float) h) * 0.96F, text);
            }
        }
    }

    /**
     * Outlines a three-point crown. The outer points sit 0.1·size below top and the center point
     * at top. The valleys sit at 0.86·base + 0.14·top, which works out to top + 0.5·size, and the
     * band edge is at base = top + 0.58·size. With size 95 (a 1000 px wide view), base is 55.1 px
     * below top. Three jewels then sit just above base, the center one largest.
     */
    private void drawCrown(Canvas canvas, float cx, float top, float size) {
        float base = top + (0.58F * size);
        path.reset();
        path.moveTo(cx - size, base);
        path.lineTo(cx - (0.78F * size), top + (0.1F * size));
        path.lineTo(cx - (0.32F * size), (base * 0.86F) + (0.14F * top));
        path.lineTo(cx, top);
        path.lineTo(cx + (0.32F * size), (base * 0.86F) + (0.14F * top));
        path.lineTo(cx + (0.78F * size), top + (0.1F * size));
        path.lineTo(cx + size, base);
        path.close();
        fillPaint.setShader(new LinearGradient(cx, top, cx, base + (0.3F * size), new int[]{-2128, -12744, -2257408}, null, Shader.TileMode.CLAMP));
        canvas.drawPath(path, fillPaint);
        fillPaint.setShader(null);
        strokePaint.setColor(-1426065977);
        strokePaint.setStrokeWidth(dp(1.2F));
        canvas.drawPath(path, strokePaint);
        drawJewel(canvas, cx, (top * 0.1F) + (0.9F * base), size * 0.12F, -50073);
        drawJewel(canvas, cx - (0.45F * size), (base * 0.88F) + (0.12F * top), size * 0.075F, -12396033);
        drawJewel(canvas, cx + (0.45F * size), (base * 0.88F) + (0.12F * top), size * 0.075F, -12396033);
    }

    /**
     * Draws a solid disc, then a smaller light dot shifted up and left by a quarter radius. It
     * sets only colors, so the caller must clear fillPaint's shader first, as drawCrown does.
     */
    private void drawJewel(Canvas canvas, float x, float y, float radius, int color) {
        fillPaint.setColor(color);
        canvas.drawCircle(x, y, radius, fillPaint);
        fillPaint.setColor(-1711276033);
        canvas.drawCircle(x - (radius * 0.25F), y - (radius * 0.25F), radius * 0.35F, fillPaint);
    }

    /**
     * Rotates -8 degrees about the die's center between save and restore, so only the die is
     * tilted; the shadow, face, stroke, pips and highlight all share the rotated frame.
     */
    private void drawDice(Canvas canvas, float cx, float cy, float size) {
        canvas.save();
        canvas.rotate(-8.0F, cx, cy);
        bounds.set(cx - (size / 2.0F), cy - (size / 2.0F), cx + (size / 2.0F), cy + (size / 2.0F));
        fillPaint.setColor(1996488704);
        RectF shadow = new RectF(bounds);
        shadow.offset(0.0F, 0.09F * size);
        canvas.drawRoundRect(shadow, size * 0.22F, size * 0.22F, fillPaint);
        fillPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, new int[]{-1, -854273, -4205330}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, size * 0.22F, size * 0.22F, fillPaint);
        fillPaint.setShader(null);
        strokePaint.setColor(-857081857);
        strokePaint.setStrokeWidth(dp(1.2F));
        canvas.drawRoundRect(bounds, size * 0.22F, size * 0.22F, strokePaint);
        fillPaint.setColor(-14464056);
        // Offsets stored as x, y pairs in units of the side; five pairs give four corner pips and
        // one center pip, and the loop steps by 2.
        float[] pips = {-0.24F, -0.24F, 0.24F, -0.24F, 0.0F, 0.0F, -0.24F, 0.24F, 0.24F, 0.24F};
        for (int i = 0; i < pips.length; i += 2) {
            canvas.drawCircle(cx + (size * pips[i]), cy + (size * pips[i + 1]), 0.065F * size, fillPaint);
        }
        fillPaint.setColor(-1996488705);
        canvas.drawCircle(cx - (0.22F * size), cy - (0.24F * size), 0.1F * size, fillPaint);
        canvas.restore();
    }

    private void drawPawn(Canvas canvas, float x, float y, int color, float scale) {
        // The size unit comes from the view height: on a 500 px tall view, base = 70 · scale,
        // which is 51.8 for the outer pawns and 40.6 for the inner ones.
        float base = (((float) getHeight()) * 0.14F) * scale;
        fillPaint.setColor(1711276032);
        canvas.drawOval(new RectF(x - (0.82F * base), y + (0.58F * base), x + (0.82F * base), y + (1.02F * base)), fillPaint);
        fillPaint.setShader(new LinearGradient(x, y - base, x, y + base, new int[]{Lux.lighten(color, 0.45F), color, Lux.darken(color, 0.45F)}, null, Shader.TileMode.CLAMP));
        Path body = new Path();
        // The body starts at the bottom-left, curves up to a neck 0.42·base above y, arches over
        // to the right-hand neck and falls to the bottom-right; close() joins the flat base. The
        // head is a separate circle centered 0.74·base above y.
        body.moveTo(x - (0.7F * base), y + (0.7F * base));
        body.cubicTo(x - (0.54F * base), y + (0.18F * base), x - (0.18F * base), y - (0.18F * base), x - (0.16F * base), y - (0.42F * base));
        body.cubicTo(x - (0.16F * base), y - (0.75F * base), x + (0.16F * base), y - (0.75F * base), x + (0.16F * base), y - (0.42F * base));
        body.cubicTo(x + (0.18F * base), y - (0.18F * base), x + (0.54F * base), y + (0.18F * base), x + (0.7F * base), y + (0.7F * base));
        body.close();
        canvas.drawPath(body, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setColor(color);
        canvas.drawCircle(x, y - (0.74F * base), 0.3F * base, fillPaint);
        fillPaint.setColor(1442840575);
        canvas.drawCircle(x - (0.08F * base), y - (0.82F * base), 0.09F * base, fillPaint);
        fillPaint.setColor(1728053247);
        canvas.drawCircle(x - (0.2F * base), y - (0.84F * base), 0.1F * base, fillPaint);
        // The head ring is stroked last, so it sits over the two highlight dots.
        strokePaint.setColor(-1711276033);
        strokePaint.setStrokeWidth(dp(1.0F));
        canvas.drawCircle(x, y - (0.74F * base), 0.3F * base, strokePaint);
    }

    private float dp(float value) {
        return getResources().getDisplayMetrics().density * value;
    }
}
