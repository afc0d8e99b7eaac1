/*
 * Draws one seat frame. On API 28+ it uses the animated bitmap shared through SeatFrameAnimator.
 * Below that, or until the bitmap exists, it uses a static drawable loaded once in the
 * constructor. Depending on fitCenter, either image is stretched to the view or fitted inside it
 * with its aspect ratio kept. The view registers with the animator only while it is on screen, so
 * the shared ticker invalidates it each frame and stops once no view is registered.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A seat/portrait frame that animates with ONE shared decode (see
 * {@link SeatFrameAnimator}) instead of one decoder per view. It draws the
 * shared {@link Bitmap} into this view's bounds; the shared driver invalidates
 * it whenever the frame advances.
 *
 * Two fit modes:
 *  - {@code fitCenter=false} (default): stretch the bitmap to fill the view's bounds.
 *  - {@code fitCenter=true}: draw the bitmap inside a centered box that
 *    preserves its ASPECT RATIO.
 */
final class SeatFrameView extends View {

    private final int animRes;
    private final Drawable fallback;
    private final boolean fitCenter;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Rect dst = new Rect();
    /**
     * Tracks whether this view is in the animator's set, so every register call is paired with
     * exactly one unregister.
     */
    private boolean registered = false;

    SeatFrameView(Context context, int animRes, int staticRes) {
        this(context, animRes, staticRes, false);
    }

    /**
     * animRes 0 means no animated art and staticRes 0 means no static art; with both absent the
     * view draws nothing.
     */
    SeatFrameView(Context context, int animRes, int staticRes, boolean fitCenter) {
        super(context);
        this.animRes = animRes;
        this.fitCenter = fitCenter;
        Drawable resolved = null;
        if (staticRes != 0) {
            try {
                resolved = ContextCompat.getDrawable(context, staticRes);
            } catch (Throwable ignored) {
                // Leave null — frame simply stays blank if the static art is missing.
            }
        }
        fallback = resolved;
        // Decorative only: hidden from accessibility and never takes clicks or focus.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Drawing is skipped until layout gives a size, which also keeps the fit math below from
        // working against a zero box.
        if (width <= 0 || height <= 0) return;
        // frame() also triggers the decode on the first draw. It returns null while loading or
        // after a failure, which selects the fallback branch.
        Bitmap bitmap = Build.VERSION.SDK_INT >= 28
                ? SeatFrameAnimator.frame(getContext(), animRes)
                : null;
        if (bitmap != null) {
            if (fitCenter) {
                fitBitmap(canvas, bitmap, width, height);
            } else {
                // Stretch mode: the whole bitmap is scaled into the view bounds, ignoring aspect
                // ratio.
                dst.set(0, 0, width, height);
                canvas.drawBitmap(bitmap, null, dst, paint);
            }
        } else if (fallback != null) {
            if (fitCenter) {
                fitDrawable(canvas, fallback, width, height);
            } else {
                fallback.setBounds(0, 0, width, height);
                fallback.draw(canvas);
            }
        }
    }

    /** FIT_CENTER: scale the bitmap by its aspect ratio, centered in the box. */
    private void fitBitmap(Canvas canvas, Bitmap bitmap, int width, int height) {
        // The smaller ratio makes the image fit both sides. For a 200x100 view and a 720x1280
        // bitmap, scale is min(0.278, 0.078) = 0.078125, giving 56x100 drawn at left 72, top 0.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int targetWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int targetHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        int left = (width - targetWidth) / 2;
        int top = (height - targetHeight) / 2;
        dst.set(left, top, left + targetWidth, top + targetHeight);
        canvas.drawBitmap(bitmap, null, dst, paint);
    }

    /** FIT_CENTER for the static fallback drawable (same math, intrinsic size). */
    private void fitDrawable(Canvas canvas, Drawable drawable, int width, int height) {
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report non-positive values; those are stretched to
        // the whole view instead.
        if (imageWidth > 0 && imageHeight > 0) {
            float scale = Math.min(width / (float) imageWidth, height / (float) imageHeight);
            int targetWidth = Math.max(1, Math.round(imageWidth * scale));
            int targetHeight = Math.max(1, Math.round(imageHeight * scale));
            int left = (width - targetWidth) / 2;
            int top = (height - targetHeight) / 2;
            drawable.setBounds(left, top, left + targetWidth, top + targetHeight);
        } else {
            drawable.setBounds(0, 0, width, height);
        }
        drawable.draw(canvas);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncRegistration();
    }

    /**
     * The view leaves the animator's set before the detach completes, so the ticker no longer
     * invalidates it.
     */
    @Override protected void onDetachedFromWindow() {
        unregister();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncRegistration();
    }

    /**
     * This is also called when an ancestor's visibility changes, which is why the check below uses
     * isShown().
     */
    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncRegistration();
    }

    private void syncRegistration() {
        // isShown() catches hidden ancestors that this view's own visibility does not reflect.
        boolean onScreen = isAttachedToWindow()
                && getWindowVisibility() == View.VISIBLE
                && getVisibility() == View.VISIBLE
                && isShown();
        if (onScreen && !registered) {
            registered = true;
            SeatFrameAnimator.register(this);
        } else if (!onScreen && registered) {
            unregister();
        }
    }

    private void unregister() {
        if (!registered) return;
        registered = false;
        SeatFrameAnimator.unregister(this);
    }
}
