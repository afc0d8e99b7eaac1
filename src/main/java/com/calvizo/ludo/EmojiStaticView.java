package com.calvizo.ludo;

import android.content.Context;
import android.view.View;

/** Shows one emoji as its static 3D image inside a message, or as the glyph when the image is missing. */
public class EmojiStaticView extends View {

    public EmojiStaticView(Context context, String emoji, int sizePx, int fallbackSp, int textColor) {
        super(context);
    }
}
