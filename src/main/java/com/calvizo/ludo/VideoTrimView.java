/*
 * Draws a horizontal track with two round thumbs marking a start and end time within a video, and
 * lets the user drag them. setRange sets the length and first selection; touches map x to
 * milliseconds through msFor, and update keeps the selection at least minGapMs and at most 120 s
 * long before redrawing and telling the listener. The listener hears every change during a drag
 * with fromTouchUp false, then once more with true when the finger lifts or the gesture is
 * cancelled.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public final class VideoTrimView extends View {
    public interface Listener {
        void onRangeChanged(long startMs, long endMs, boolean fromTouchUp);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final RectF selected = new RectF();
    private final float density;
    private Listener listener;
    /**
     * Until setRange runs, the length is 1 ms and all of it is selected.
     */
    private long maxMs = 1;
    private long startMs = 0;
    private long endMs = 1;
    private long minGapMs = 1000;
    private final long maxRangeMs = 120000;
    /**
     * The thumb being dragged: 0 for start, 1 for end, -1 for none.
     */
    private int active = -1;

    public VideoTrimView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setFocusable(true);
        setContentDescription("Trim video start and end");
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /**
     * Clamps in order: length at least 1000 ms; gap maxMs/20 kept within 200 to 1000 ms (10 s
     * gives 500, 60 s gives 1000, 2 s gives 200); start within 0 to maxMs minus the gap; end from
     * start plus the gap up to maxMs; then the span is cut to 120 s, so setRange(300000, 0,
     * 300000) ends as 0 to 120000.
     */
    public void setRange(long maxMs, long startMs, long endMs) {
        this.maxMs = Math.max(1000, maxMs);
        this.minGapMs = Math.min(1000, Math.max(200, this.maxMs / 20));
        this.startMs = Math.max(0, Math.min(startMs, this.maxMs - minGapMs));
        this.endMs = Math.max(this.startMs + minGapMs, Math.min(endMs, this.maxMs));
        if (this.endMs - this.startMs > maxRangeMs) this.endMs = this.startMs + maxRangeMs;
        invalidate();
    }

    public long getStartMs() { return startMs; }
    public long getEndMs() { return endMs; }

    private float pad() { return 18f * density; }
    private float thumbR() { return 13f * density; }
    private float centerY() { return getHeight() / 2f; }

    /**
     * Maps a time linearly between the padded edges, clamping times outside 0..maxMs to the ends.
     */
    private float xFor(long ms) {
        float left = pad();
        float right = getWidth() - pad();
        float p = maxMs <= 0 ? 0f : (float) ms / (float) maxMs;
        p = Math.max(0f, Math.min(1f, p));
        return left + (right - left) * p;
    }

    private long msFor(float x) {
        float left = pad();
        float right = getWidth() - pad();
        // A view too narrow for its padding maps every x to 0.
        if (right <= left) return 0;
        float p = (x - left) / (right - left);
        p = Math.max(0f, Math.min(1f, p));
        // A touch in the left padding gives 0 and one in the right padding gives maxMs; the
        // product is truncated.
        return (long) (p * maxMs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = pad();
        float right = getWidth() - pad();
        float cy = centerY();
        float trackH = 8f * density;
        track.set(left, cy - trackH / 2f, right, cy + trackH / 2f);
        // The shader is cleared first because a set shader overrides the paint color for the plain
        // track.
        paint.setShader(null);
        paint.setColor(0x66FFFFFF);
        canvas.drawRoundRect(track, trackH / 2f, trackH / 2f, paint);

        float sx = xFor(startMs);
        float ex = xFor(endMs);
        selected.set(sx, cy - trackH / 2f, ex, cy + trackH / 2f);
        // The gradient is rebuilt on each draw so it spans exactly the selected segment.
        paint.setShader(new LinearGradient(sx, 0, ex, 0, new int[]{Premium3D.PINK, Premium3D.PURPLE, Premium3D.CYAN}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(selected, trackH / 2f, trackH / 2f, paint);
        paint.setShader(null);

        drawThumb(canvas, sx, cy);
        drawThumb(canvas, ex, cy);
    }

    private void drawThumb(Canvas canvas, float x, float cy) {
        float r = thumbR();
        paint.setColor(0x55000000);
        canvas.drawCircle(x, cy + 2f * density, r + 2f * density, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, cy, r, paint);
        paint.setColor(Premium3D.PINK);
        canvas.drawCircle(x, cy, r - 4f * density, paint);
        paint.setColor(0xCCFFFFFF);
        canvas.drawRoundRect(x - 2f * density, cy - 5f * density, x + 2f * density, cy + 5f * density, 2f * density, 2f * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float sx = xFor(startMs);
                float ex = xFor(endMs);
                // Takes the thumb nearer the touch; a tie goes to the start thumb.
                active = Math.abs(x - sx) <= Math.abs(x - ex) ? 0 : 1;
                // Keeps a scrolling parent from taking over the drag until the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(true);
                update(x, false);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(x, false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last position is applied with done true before the active thumb is cleared.
                update(x, true);
                active = -1;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Moves only the active thumb, keeping it minGapMs from the other, inside the track and within
     * a 120 s span: with end at 150000, dragging start to 10000 gives 140000, so start becomes
     * 30000. The listener is called even when nothing moved.
     */
    private void update(float x, boolean done) {
        long ms = msFor(x);
        if (active == 0) {
            startMs = Math.min(ms, endMs - minGapMs);
            startMs = Math.max(0, startMs);
            if (endMs - startMs > maxRangeMs) startMs = endMs - maxRangeMs;
        } else if (active == 1) {
            endMs = Math.max(ms, startMs + minGapMs);
            endMs = Math.min(maxMs, endMs);
            if (endMs - startMs > maxRangeMs) endMs = startMs + maxRangeMs;
        }
        invalidate();
        if (listener != null) listener.onRangeChanged(startMs, endMs, done);
    }
}
