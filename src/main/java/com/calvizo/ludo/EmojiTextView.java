package com.calvizo.ludo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays out a message's text runs and emoji views in one wrapping flow, no wider than a maximum width. */
public class EmojiTextView extends ViewGroup {

    private int maxWidthPx = Integer.MAX_VALUE;

    public EmojiTextView(Context context) {
        super(context);
    }

    public void setMaxWidthPx(int px) {
        maxWidthPx = px > 0 ? px : Integer.MAX_VALUE;
        requestLayout();
    }

    /**
     * Children are placed left to right and wrap to a new line when the next one does not fit; each
     * line is as tall as its tallest child. A text run wider than the limit wraps inside itself,
     * because it is measured against the limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int limit = maxWidthPx;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            limit = Math.min(limit, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        }
        int childSpec = MeasureSpec.makeMeasureSpec(limit == Integer.MAX_VALUE ? 0 : limit,
                limit == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int x = 0, lineH = 0, width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            LayoutParams lp = c.getLayoutParams();
            int ws = lp != null && lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : childSpec;
            int hs = lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            c.measure(ws, hs);
            if (x > 0 && x + c.getMeasuredWidth() > limit) {
                height += lineH;
                x = 0;
                lineH = 0;
            }
            x += c.getMeasuredWidth();
            lineH = Math.max(lineH, c.getMeasuredHeight());
            width = Math.max(width, x);
        }
        height += lineH;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int limit = Math.min(maxWidthPx, r - l - getPaddingLeft() - getPaddingRight());
        int x = 0, y = getPaddingTop(), lineStart = 0, lineH = 0;
        for (int i = 0; i <= getChildCount(); i++) {
            View c = i < getChildCount() ? getChildAt(i) : null;
            if (c != null && c.getVisibility() == GONE) continue;
            // A line is placed once it is complete, so its children can be centred on its height.
            if (c == null || (x > 0 && x + c.getMeasuredWidth() > limit)) {
                int cx = getPaddingLeft();
                for (int j = lineStart; j < i; j++) {
                    View v = getChildAt(j);
                    if (v.getVisibility() == GONE) continue;
                    int top = y + (lineH - v.getMeasuredHeight()) / 2;
                    v.layout(cx, top, cx + v.getMeasuredWidth(), top + v.getMeasuredHeight());
                    cx += v.getMeasuredWidth();
                }
                if (c == null) break;
                y += lineH;
                x = 0;
                lineH = 0;
                lineStart = i;
            }
            x += c.getMeasuredWidth();
            lineH = Math.max(lineH, c.getMeasuredHeight());
        }
    }
}
