package com.calvizo.ludo;

import android.content.Context;
import android.view.ViewGroup;

/** Lays out a message's text runs and emoji views in one wrapping flow, no wider than a maximum width. */
public class EmojiTextView extends ViewGroup {

    public EmojiTextView(Context context) {
        super(context);
    }

    public void setMaxWidthPx(int px) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
