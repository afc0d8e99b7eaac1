/*
 * Draws a preview of one frame image. The bitmap comes from a drawable resource found from the
 * code or, failing that, from a preview URL loaded with Glide. Decoded bitmaps and their opaque
 * bounding boxes sit in static maps shared by all instances, keyed by code or by "url:" plus the
 * URL. onDraw scales the opaque region to fit the view with edge padding. With no bitmap, it draws
 * a stroked circle in the fallback colour instead.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashMap;
import java.util.Map;

final class FramePreviewView extends View {
    /**
     * Diameter of the fallback circle as a share of the view width.
     */
    private static final float HOLE_FRACTION = 0.6f;
    /**
     * Padding on each side as a share of the view width, used for both axes.
     */
    private static final float EDGE_PADDING = 0.06f;

    /**
     * Keys are either a frame code or "url:" plus the remote URL; only the first is written by
     * loadBitmap.
     */
    private static final Map<String, Bitmap> BITMAPS = new HashMap<>();
    /**
     * Keyed by the bitmap's identity hash code as a string.
     */
    private static final Map<String, Rect> BOUNDS = new HashMap<>();

    private final String code;
    private final int fallbackColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private Bitmap bitmap;

    FramePreviewView(Context context, String code, int fallbackColor, String previewUrl) {
        super(context);
        this.code = code == null ? "" : code;
        this.fallbackColor = fallbackColor;
        // A local resource wins; the remote URL is tried only when no local bitmap decodes.
        bitmap = loadBitmap(getContext(), this.code);
        if (bitmap == null && previewUrl != null && !previewUrl.trim().isEmpty()) {
            loadRemote(previewUrl.trim());
        }
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    FramePreviewView(Context context, String code, int fallbackColor) {
        this(context, code, fallbackColor, "");
    }

    private void loadRemote(String url) {
        Bitmap cached = BITMAPS.get("url:" + url);
        if (cached != null) {
            bitmap = cached;
            return;
        }
        Glide.with(this).asBitmap().load(url)
                .into(new CustomViewTarget<FramePreviewView, Bitmap>(this) {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {}

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The copy is what gets cached and drawn, so it stays usable after Glide
                        // releases its own resource.
                        Bitmap copy = resource.copy(Bitmap.Config.ARGB_8888, false);
                        if (copy == null) return;
                        bitmap = copy;
                        BITMAPS.put("url:" + url, copy);
                        invalidate();
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        // Drops only this view's reference, which makes onDraw use the fallback
                        // circle; the copy in BITMAPS is kept.
                        bitmap = null;
                    }
                });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        canvas.save();
        // The clip keeps the scaled image inside the view even when the opaque box sits near the
        // bitmap's edge.
        canvas.clipRect(0, 0, w, h);

        if (bitmap == null || bitmap.isRecycled()) {
            drawFallback(canvas, w, h);
            canvas.restore();
            return;
        }

        // Fit the opaque part of the frame image into the view, centred with edge padding
        Rect b = bounds(bitmap);
        float pad = w * EDGE_PADDING;
        // For a 100×100 view, pad is 6; an opaque box of 400×300 at (50,100) gives scale
        // min(88/400, 88/300) = 0.22, dx = 6 − 11 = −5 and dy = 17 − 22 = −5. Math.max(1, …)
        // avoids division by zero.
        float scale = Math.min((w - pad * 2f) / Math.max(1, b.width()),
                               (h - pad * 2f) / Math.max(1, b.height()));
        float dx = (w - b.width() * scale) / 2f - b.left * scale;
        float dy = (h - b.height() * scale) / 2f - b.top * scale;
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }

    private void drawFallback(Canvas canvas, int w, int h) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(2f, w * 0.035f));
        p.setColor(fallbackColor);
        // For w = 100 the circle is 60 px across with a 3.5 px stroke, centred in the view.
        float d = w * HOLE_FRACTION;
        canvas.drawOval((w - d) / 2f, (h - d) / 2f, (w + d) / 2f, (h + d) / 2f, p);
    }

    private static Bitmap loadBitmap(Context context, String code) {
        if (code.isEmpty()) return null;
        Bitmap cached = BITMAPS.get(code);
        if (cached != null) return cached;

        // Lookup order is CircleAvatar.staticRes, then a drawable named code + "_static", then one
        // named code; 0 means not found.
        int res = CircleAvatar.staticRes(code);
        if (res == 0) {
            try {
                res = context.getResources().getIdentifier(code + "_static", "drawable", context.getPackageName());
            } catch (Throwable ignored) {}
        }
        if (res == 0) {
            try {
                res = context.getResources().getIdentifier(code, "drawable", context.getPackageName());
            } catch (Throwable ignored) {}
        }
        if (res == 0) {
            BITMAPS.put(code, null);
            return null;
        }

        Bitmap bmp = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), res, bounds);
            // Downsample so the longest side is at most 512 px
            int sample = 1;
            // For a 2000×1000 image the sample goes 1 → 2 → 4, stopping when 2000/4 = 500 ≤ 512.
            int max = Math.max(bounds.outWidth, bounds.outHeight);
            while (max / sample > 512) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // Turning off density scaling leaves the decoded size set only by inSampleSize.
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmp = BitmapFactory.decodeResource(context.getResources(), res, opts);
        } catch (Throwable ignored) {}
        // The result is stored even when decoding threw and bmp is still null.
        BITMAPS.put(code, bmp);
        return bmp;
    }

    // Bounding box of the non-transparent pixels, or the whole bitmap if none
    private static Rect bounds(Bitmap bmp) {
        String key = String.valueOf(System.identityHashCode(bmp));
        Rect cached = BOUNDS.get(key);
        if (cached != null) return cached;

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                // A pixel counts as opaque when its top (alpha) byte is non-zero.
                if ((px[row + x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        Rect result;
        // A fully transparent bitmap leaves right < left, so the whole bitmap is used.
        if (right < left || bottom < top) {
            result = new Rect(0, 0, w, h);
        } else {
            // Rect's right and bottom are exclusive, hence the +1.
            result = new Rect(left, top, right + 1, bottom + 1);
        }
        BOUNDS.put(key, result);
        return result;
    }
}
