/*
 * Draws 48 falling, drifting confetti pieces over the whole view, placed purely from elapsed time
 * since construction and each piece's index. It requests another frame after every draw, so it
 * animates while drawn, and it takes no clicks or focus.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public final class LudoCelebrationView extends View {
    private static final int[] COLORS = {0xFFFFD45C, 0xFF67E8FF, 0xFF9B6BFF, 0xFFFF5C8A, 0xFF53E6A1};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Time base for the animation; positions depend only on time since this moment.
     */
    private final long started = SystemClock.uptimeMillis();

    public LudoCelebrationView(Context c) { super(c); setClickable(false); setFocusable(false); }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w=getWidth(), h=getHeight();
        if (w<=0 || h<=0) return;
        float t=(SystemClock.uptimeMillis()-started)/1000f;
        // Each piece of confetti derives a fixed start position and fall speed from its index.
        for (int i=0;i<48;i++) {
            // Example: i = 3 gives 111 % 100 = 11, a start at 11% of the height.
            float seed=((i*37)%100)/100f;
            // Fall speed is a fraction of the height per second, from 0.06 to 0.132.
            float speed=0.06f+(i%7)*0.012f;
            // Positions wrap over h + 40 pixels and are shifted up 30, so each piece re-enters
            // from just above the top.
            float y=((h*seed + h*t*speed) % (h+40)) - 30;
            float x=(((i*53)%100)/100f)*w + (float)Math.sin(t*1.4+i)*w*0.025f;
            paint.setColor(COLORS[i % COLORS.length]);
            // Every fifth piece is an outlined ring; the others are spinning rectangles.
            if (i%5==0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1.4f));
                c.drawCircle(x,y,dp(3),paint);
                paint.setStyle(Paint.Style.FILL);
            } else {
                c.save();
                c.rotate((t*70f+i*31f)%360f, x,y);
                c.drawRect(x-dp(2.5f), y-dp(1.5f), x+dp(2.5f), y+dp(1.5f), paint);
                c.restore();
            }
        }
        postInvalidateOnAnimation();
    }
    private float dp(float v){ return getResources().getDisplayMetrics().density*v; }
}
