/*
 * Custom View that draws a circular turn countdown: a dark disc with twelve ticks, an arc that
 * shrinks clockwise from the top as time runs out, a small cap above the ring, and the whole
 * seconds left in the centre. setTimer stores clamped values and invalidates, and onDraw derives
 * every color and size from those values and the view's current size.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public class LudoTurnTimerView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crown = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private long remainingMs;
    /**
     * Defaults to 5 s until setTimer is called; setTimer keeps it at least 1 so the ratio in
     * onDraw never divides by zero.
     */
    private long totalMs = 5000;
    private int accent = LudoUi.GOLD;
    private boolean active;

    public LudoTurnTimerView(Context context) {
        super(context);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(dp(3.2f));
        track.setColor(0x55241546);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setStrokeWidth(dp(3.2f));
        tick.setStrokeWidth(dp(1f));
        tick.setColor(0x88FFD66B);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        crown.setColor(0xFFFFD45C);
    }

    /**
     * Negative remaining becomes 0 and total at least 1; setTimer(-200, 0, c, true) draws the 2°
     * stub and "0".
     */
    public void setTimer(long remaining, long total, int color, boolean on) {
        remainingMs = Math.max(0, remaining);
        totalMs = Math.max(1, total);
        accent = color;
        active = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        float cx = width / 2f;
        // With the centre 1 dp low and a 5 dp margin, the ring sits 4 dp from the top, enough for
        // the cap that reaches 3.6 dp above it.
        float cy = height / 2f + dp(1f);
        float r = Math.min(width, height) / 2f - dp(5f);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, track);
        // The shared track paint is switched to a fill for the inner disc and restored below,
        // because the ring at the next draw needs the stroke setup.
        track.setStyle(Paint.Style.FILL);
        track.setColor(0xE612062A);
        canvas.drawCircle(cx, cy, Math.max(1f, r - dp(1.8f)), track);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x55241546);
        // One tick every 30° starting at 12 o'clock (−90°); every third tick, at 12, 3, 6 and 9,
        // reaches 4.6 dp inward instead of 3.4 dp.
        for (int i = 0; i < 12; i++) {
            double angle = Math.toRadians((i * 30) - 90);
            float inner = r - dp(i % 3 == 0 ? 4.6f : 3.4f);
            float outer = r - dp(1.2f);
            canvas.drawLine(cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
                    cx + (float) Math.cos(angle) * outer, cy + (float) Math.sin(angle) * outer, tick);
        }
        // 2500 of 5000 ms gives 0.5, a 180° arc; at least 2° is drawn so an expired timer still
        // shows a stub.
        float ratio = Math.max(0f, Math.min(1f, remainingMs / (float) totalMs));
        // Only an active timer turns to the danger color in its last 3000 ms; an inactive one
        // draws a muted arc.
        int color = active && remainingMs <= 3000 ? LudoUi.DANGER : accent;
        arc.setColor(active ? color : 0x664C3A72);
        canvas.drawArc(oval, -90f, Math.max(2f, 360f * ratio), false, arc);
        if (r > dp(12f)) {
            float caps = dp(7f);
            crown.setColor(active ? 0xFFFFD45C : 0x664C3A72);
            canvas.drawRoundRect(cx - caps / 2f, cy - r - dp(3.6f), cx + caps / 2f, cy - r - dp(0.2f),
                    dp(2f), dp(2f), crown);
        }
        // Rounds up, so 2001 ms shows 3 and 1 ms shows 1; only 0 shows 0.
        long seconds = Math.max(0, (remainingMs + 999) / 1000);
        text.setColor(active ? (remainingMs <= 3000 ? LudoUi.DANGER : LudoUi.GOLD_LIGHT) : LudoUi.MUTED);
        text.setTextSize(r * 0.82f);
        // Offsetting by half of ascent plus descent centres the digits vertically on cy.
        float baseline = cy - ((text.descent() + text.ascent()) / 2f);
        canvas.drawText(String.valueOf(seconds), cx, baseline, text);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
