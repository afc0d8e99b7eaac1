/*
 * Draws a soft circular shadow: a radial gradient from a dark centre to a transparent rim, centred
 * in the view and sized to its shorter side. The shader is rebuilt only when the size changes, so
 * each draw is a single circle.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/**
 * A pure, static radial-gradient shadow view: a soft dark blob drawn under a seat.
 *
 * <p>The gradient is built once (in {@link #onSizeChanged}) so {@link #onDraw} is a single cheap
 * {@code drawCircle} per frame — safe to leave on screen for the whole match.
 */
public class SeatShadowView extends View {

    /** A heavy dark core that fades to zero alpha at the rim. */
    private static final int INNER_COLOR = 0xB3_00_00_00;   // centre — semi-transparent black
    private static final int MID_COLOR   = 0x99_00_00_00;   // ~60% black at 72% of the radius
    private static final int OUTER_COLOR = 0x00_00_00_00;   // rim — fully transparent

    private final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader shader;

    public SeatShadowView(Context context) {
        super(context);
        // Purely decorative: never steal touches from the seat photo / buttons stacked above it.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Using the shorter side keeps the circle inside a non-square view. A zero-size view gets
        // no shader and draws nothing.
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0f) {
            shader = null;
            return;
        }
        // The stops place MID_COLOR at 72% of the radius, so most of the fade to transparent
        // happens in the outer 28%. CLAMP extends the transparent rim color beyond the radius.
        shader = new RadialGradient(
                width / 2f,
                height / 2f,
                radius,
                new int[]{INNER_COLOR, MID_COLOR, OUTER_COLOR},
                new float[]{0f, 0.72f, 1f},
                Shader.TileMode.CLAMP
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shader == null) return;
        shaderPaint.setShader(shader);
        // The radius is recomputed from the current size, matching the one used to build the
        // shader.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, shaderPaint);
    }
}
