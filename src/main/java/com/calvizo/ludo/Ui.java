package com.calvizo.ludo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small builders shared by the screens made in code. */
public final class Ui {
    private Ui() {}

    public static int dp(Context c, float value) {
        return Lux.dp(c, value);
    }

    public static TextView text(Context c, String s, float sp, int color) {
        return text(c, s, sp, color, false);
    }

    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        return LudoUi.text(c, s, sp, color, bold);
    }

    /**
     * Wraps the view in a vertical LinearLayout that spaces it by top and bottom pixels. The view
     * spans the wrapper's width.
     */
    public static LinearLayout margin(Context c, View v, int top, int bottom) {
        LinearLayout wrap = new LinearLayout(c);
        wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        lp.bottomMargin = bottom;
        wrap.addView(v, lp);
        return wrap;
    }

    /** A fresh params object each time, because one instance cannot be shared between views. */
    public static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    /** Pill spacing for a short label; callers give it their own background. */
    public static void chip(TextView t) {
        Context c = t.getContext();
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 10), dp(c, 5), dp(c, 10), dp(c, 5));
    }

    /** The brand mark, sized for a LinearLayout header row. */
    public static View logo(Context c, int sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(R.drawable.warachat_mark);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setContentDescription("Wara");
        int px = dp(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        return v;
    }
}
