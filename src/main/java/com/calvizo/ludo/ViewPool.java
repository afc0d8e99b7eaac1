/*
 * Keeps pools of row layouts, body TextViews and title TextViews for reuse when a room list is
 * rebuilt, plus a list of bitmaps whose recycling it owns. Callers take views with the obtain
 * methods, hand whole rows back through recycleRow, and call clear when the list goes away. Clear
 * recycles every owned bitmap and empties all pools. All views are built on the given Activity,
 * and each pool has a cap, so views returned past it are simply not kept.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;

/**
 * Small view/bitmap reuse helper for long room lists.
 */
public final class ViewPool {
    private final Activity activity;

    /**
     * Caps applied in recycleRow are 32 rows, 48 body texts and 24 titles; ownBitmap caps bitmaps
     * at 32.
     */
    private final ArrayDeque<LinearLayout> rowPool = new ArrayDeque<>();
    private final ArrayDeque<TextView> textPool = new ArrayDeque<>();
    private final ArrayDeque<TextView> titlePool = new ArrayDeque<>();
    private final ArrayDeque<Bitmap> bitmapPool = new ArrayDeque<>();

    public ViewPool(Activity activity) {
        this.activity = activity;
    }

    public LinearLayout obtainRow() {
        LinearLayout v = rowPool.pollFirst();
        if (v == null) {
            v = new LinearLayout(activity);
            v.setOrientation(LinearLayout.HORIZONTAL);
            v.setGravity(Gravity.CENTER_VERTICAL);
            v.setPadding(RoomToolkit.dp(activity, 12), RoomToolkit.dp(activity, 10),
                    RoomToolkit.dp(activity, 12), RoomToolkit.dp(activity, 10));
            v.setBackground(ApiClient.roundCard(ThemeColors.CARD_NAVY,
                    RoomToolkit.dp(activity, 14)));
        }
        // Runs for both new and pooled rows, so a reused row never carries children from its last
        // use.
        v.removeAllViews();
        return v;
    }

    public TextView obtainText() {
        TextView v = textPool.pollFirst();
        if (v == null) {
            v = new TextView(activity);
            v.setTextSize(13);
            v.setTextColor(ThemeColors.TEXT_SECONDARY);
        }
        // Only drawables and the tag are reset on reuse; text, visibility and listeners keep their
        // last values, so callers must set them.
        v.setCompoundDrawables(null, null, null, null);
        v.setTag(null);
        return v;
    }

    public TextView obtainTitle() {
        TextView v = titlePool.pollFirst();
        if (v == null) {
            v = new TextView(activity);
            v.setTextSize(15);
            v.setTextColor(0xFFFFFFFF);
            v.setTypeface(null, Typeface.BOLD);
        }
        v.setTag(null);
        return v;
    }

    public void recycleRow(LinearLayout v) {
        if (v == null) return;
        for (int i = 0; i < v.getChildCount(); i++) {
            View c = v.getChildAt(i);
            if (c instanceof TextView) {
                TextView t = (TextView) c;
                // A bold typeface marks a title: obtainTitle sets BOLD and obtainText does not, so
                // each text view returns to the pool it came from.
                if (t.getTypeface() != null && t.getTypeface().isBold()) {
                    if (titlePool.size() < 24) titlePool.addLast(t);
                } else if (textPool.size() < 48) {
                    textPool.addLast(t);
                }
            } else if (c instanceof LinearLayout) {
                // Nested rows are emptied and pooled as rows too, after their own text children
                // have been sorted into pools.
                recycleRow((LinearLayout) c);
            }
        }
        v.removeAllViews();
        if (rowPool.size() < 32) rowPool.addLast(v);
    }

    /** Keep ownership of a bitmap so clear() recycles it. */
    public void ownBitmap(Bitmap b) {
        if (b != null && !b.isRecycled() && bitmapPool.size() < 32) bitmapPool.addLast(b);
    }

    /** Recycle a bitmap immediately and drop it from the pool. */
    public void recycleBitmap(Bitmap b) {
        if (b != null && !b.isRecycled()) b.recycle();
        // Removal runs even when the bitmap was already recycled, so clear never sees it again.
        if (b != null) bitmapPool.remove(b);
    }

    public void clear(ViewGroup container) {
        if (container != null) container.removeAllViews();
        while (!bitmapPool.isEmpty()) {
            Bitmap b = bitmapPool.pollFirst();
            if (b != null && !b.isRecycled()) b.recycle();
        }
        rowPool.clear();
        textPool.clear();
        titlePool.clear();
    }

    public int rowPoolSize() {
        return rowPool.size();
    }

    public int textPoolSize() {
        return textPool.size();
    }

    public int bitmapPoolSize() {
        return bitmapPool.size();
    }
}
