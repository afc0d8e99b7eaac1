package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import java.io.File;

/** Shows one emoji as its static 3D image inside a message, or as the glyph when the image is missing. */
public class EmojiStaticView extends View {

    private final String emoji;
    private final int sizePx;
    private final Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    private Bitmap bitmap;

    public EmojiStaticView(Context context, String emoji, int sizePx, int fallbackSp, int textColor) {
        super(context);
        this.emoji = emoji == null ? "" : emoji;
        this.sizePx = sizePx;
        glyph.setTextAlign(Paint.Align.CENTER);
        glyph.setColor(textColor);
        glyph.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fallbackSp,
                getResources().getDisplayMetrics()));
        setContentDescription(this.emoji);
        // The glyph shows until the image is on disk; a download that fails leaves the glyph.
        String key = EmojiParser.canonical(this.emoji);
        EmojiAssetManager assets = EmojiAssetManager.get(context);
        if (assets.isStaticAvailable(key)) load(assets.staticFile(key));
        else assets.ensureStaticAvailable(key, ok -> { if (ok) load(assets.staticFile(key)); });
    }

    private void load(File f) {
        if (f == null) return;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
        if (b == null) return;
        bitmap = b;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(sizePx, widthMeasureSpec), resolveSize(sizePx, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            dst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, null, dst, image);
            return;
        }
        // The glyph is centred on its own metrics: the baseline sits half the text height below the middle.
        Paint.FontMetrics fm = glyph.getFontMetrics();
        canvas.drawText(emoji, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2f, glyph);
    }
}
