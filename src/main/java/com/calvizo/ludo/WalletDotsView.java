/*
 * Draws nine small translucent dots at fixed spots scaled to the view's current size.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class WalletDotsView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int[] X = {64, 74, 84, 92, 69, 81, 89, 73, 86};
    private static final int[] Y = {20, 31, 18, 38, 51, 45, 59, 66, 54};
    public WalletDotsView(Context context) { super(context); paint.setStyle(Paint.Style.FILL); }
    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        for (int i=0;i<X.length;i++) {
            paint.setColor(i % 3 == 0 ? 0x33D9A8FF : 0x22FFFFFF);
            // X and Y are percentages of width and height, so X[0]=64 on a 200px-wide view gives
            // 128px; dots 0, 4 and 8 get a 1.7dp radius, the rest 1.1dp.
            c.drawCircle(X[i] * w / 100f, Y[i] * h / 100f, dp(i % 4 == 0 ? 1.7f : 1.1f), paint);
        }
    }
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
