/*
 * Static helpers that screens compose into their views. screen builds the root with a layered
 * background, header and section build title rows, and card, pill and the back button share
 * glassBg's layered glass plate. press, animateIn and enterTab attach ViewPropertyAnimator motion.
 * Every size goes through dp. Several helpers cast the view's context to Activity, so those views
 * must be built with an Activity context or a ClassCastException follows.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// Shared "premium 3D depth" UI helpers: glass cards with top-lit gloss and
// gradient rims, press-in/out animation and staggered reveal animation.
public final class Premium3D {
  // Saturated accent colors.
  public static final int CYAN = Color.rgb(34, 211, 238);
  public static final int BLUE = Color.rgb(59, 130, 246);
  public static final int PURPLE = Color.rgb(168, 85, 247);
  public static final int PINK = Color.rgb(255, 79, 163);
  public static final int ORANGE = Color.rgb(251, 146, 60);
  public static final int GREEN = Color.rgb(32, 232, 144);
  public static final int TEAL = Color.rgb(45, 212, 191);
  public static final int GOLD = Color.rgb(255, 200, 61);
  public static final int MAGENTA = Color.rgb(232, 121, 249);

  private Premium3D() {}

  /**
   * Scales density-independent pixels to pixels and rounds: at density 2.75, 14 dp gives 38.5,
   * which rounds to 39 px.
   */
  static int dp(Context context, float value) {
    return Math.round(context.getResources().getDisplayMetrics().density * value);
  }

  // Root container for a screen with clipChildren(false): a WaraBackground
  // with a faint top accent wash layered over it.
  static LinearLayout screen(Activity activity, int accentA, int accentB) {
    // Subclassed only to re-clip ScrollView children; all other children draw unclipped because of
    // setClipChildren(false).
    LinearLayout root = new LinearLayout(activity) {
      // A scroll view is still clipped to its own bounds, so its rows stay between the header and
      // the bar below it.
      @Override protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (!(child instanceof ScrollView)) return super.drawChild(canvas, child, drawingTime);
        // Saving and restoring the canvas confines the clip to this one child's draw.
        int saved = canvas.save();
        canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saved);
        return more;
      }
    };
    root.setOrientation(LinearLayout.VERTICAL);
    root.setClipChildren(false);
    // The accent wash fades to fully transparent at the bottom.
    GradientDrawable wash = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
      Lux.alpha(accentA, 44),
      Lux.alpha(accentB, 30),
      Lux.alpha(accentA, 15),
      0
    });
    // LayerDrawable draws in array order, so the wash sits over the WaraBackground.
    root.setBackground(new LayerDrawable(new android.graphics.drawable.Drawable[]{
      new WaraBackground(activity.getResources().getDisplayMetrics().density),
      wash
    }));
    return root;
  }

  // Linear blend of two ARGB colors; fraction is clamped to [0, 1].
  static int mix(int from, int to, float fraction) {
    // Mixing opaque black into white at 0.5 gives 0 + 255 × 0.5 = 127.5 per channel, which rounds
    // to 128. A fraction of 1.7 behaves like 1.
    float clamped = Math.max(0f, Math.min(1f, fraction));
    int fromAlpha = Color.alpha(from);
    int toAlpha = Color.alpha(to);
    return Color.argb(
      Math.round(fromAlpha + (toAlpha - fromAlpha) * clamped),
      Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * clamped),
      Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * clamped),
      Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * clamped)
    );
  }

  static LinearLayout header(Activity activity, String kicker, String title, String subtitle,
      String glyph, Runnable back, int accentA, int accentB) {
    LinearLayout wrap = new LinearLayout(activity);
    wrap.setOrientation(LinearLayout.VERTICAL);
    wrap.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 7));
    wrap.setClipChildren(false);

    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // The back button exists only when a back action is supplied.
    if (back != null) {
      TextView backView = Ui.text(activity, "‹", 30, Color.WHITE, true);
      backView.setGravity(Gravity.CENTER);
      backView.setIncludeFontPadding(false);
      backView.setBackground(glassBg(activity, accentA, accentB, 22));
      backView.setContentDescription("Back");
      backView.setElevation(dp(activity, 5));
      backView.setOnClickListener(v -> back.run());
      press(backView);
      row.addView(backView, new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)));
    }

    LinearLayout titles = new LinearLayout(activity);
    titles.setOrientation(LinearLayout.VERTICAL);
    if (back != null) titles.setPadding(dp(activity, 12), 0, dp(activity, 8), 0);
    TextView small = Ui.text(activity, kicker, 9, Lux.lighten(accentA, 0.35f), true);
    small.setLetterSpacing(0.16f);
    titles.addView(small);
    TextView heading = Ui.text(activity, title, 24, Color.WHITE, true);
    heading.setIncludeFontPadding(false);
    heading.setShadowLayer(dp(activity, 8), 0, 0, Lux.alpha(accentA, 135));
    titles.addView(heading);
    row.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    TextView orb = Ui.text(activity, glyph, 21, Color.WHITE, true);
    orb.setGravity(Gravity.CENTER);
    GradientDrawable orbBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
      Lux.lighten(accentA, 0.1f),
      Lux.darken(accentB, 0.36f)
    });
    orbBg.setShape(GradientDrawable.OVAL);
    orb.setBackground(orbBg);
    orb.setElevation(dp(activity, 8));
    orb.setCameraDistance(dp(activity, 2200));
    row.addView(orb, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
    wrap.addView(row);

    if (subtitle != null && !subtitle.isEmpty()) {
      TextView sub = Ui.text(activity, subtitle, 11.5f, ThemeColors.TEXT_SECONDARY, false);
      // The 54 dp indent equals the 42 dp back button plus the titles' 12 dp padding, so the
      // subtitle lines up with the title text.
      sub.setPadding(dp(activity, back != null ? 54 : 2), dp(activity, 3), 0, 0);
      wrap.addView(sub);
    }

    // Neon divider that fades out.
    View line = new View(activity);
    GradientDrawable lineBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
      Lux.alpha(accentA, 175),
      Lux.alpha(accentB, 120),
      0
    });
    line.setBackground(lineBg);
    // -1 is MATCH_PARENT; the height never drops below 1 px even on low-density screens.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(1, dp(activity, 1)));
    lp.topMargin = dp(activity, 9);
    wrap.addView(line, lp);
    return wrap;
  }

  static LinearLayout section(Activity activity, String label, int accent) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(activity, 3), dp(activity, 14), dp(activity, 3), dp(activity, 7));
    TextView title = Ui.text(activity, label, 10, Lux.lighten(accent, 0.22f), true);
    title.setLetterSpacing(0.12f);
    row.addView(title);
    View line = new View(activity);
    line.setBackgroundColor(Lux.alpha(accent, 68));
    // Weight 1 with zero width lets the rule fill whatever space the label leaves.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Math.max(1, dp(activity, 1)), 1f);
    lp.leftMargin = dp(activity, 10);
    row.addView(line, lp);
    return row;
  }

  // Glass plate: dark tinted fill, a faint top gloss and a gradient rim.
  static Drawable glassBg(Context context, int accentA, int accentB, float radiusDp) {
    int radius = dp(context, radiusDp);
    // Each accent is darkened and then blended most of the way toward a near-black base, so the
    // plate stays dark for any accent.
    int top = mix(Lux.darken(accentA, 0.58f), Color.rgb(12, 7, 26), 0.56f);
    int bottom = mix(Lux.darken(accentB, 0.74f), Color.rgb(8, 4, 18), 0.6f);
    GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{Lux.alpha(top, 242), Lux.alpha(bottom, 246), Color.rgb(8, 4, 18)});
    fill.setCornerRadius(radius);
    GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
      new int[]{Lux.alpha(Color.WHITE, 24), 0});
    gloss.setCornerRadius(radius);
    // The gradient rim is the top layer, drawn over both fill and gloss, and its stroke is at
    // least 1 px.
    Lux.GradientStrokeDrawable drawable = new Lux.GradientStrokeDrawable(radius,
      Math.max(1f, dp(context, 1.1f)), Lux.alpha(accentA, 190), Lux.alpha(accentB, 140));
    return new LayerDrawable(new Drawable[]{fill, gloss, drawable});
  }

  // A fresh 3D card container, already styled via styleCard.
  static LinearLayout card(Activity activity, int accentA, int accentB) {
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(activity, 15), dp(activity, 14), dp(activity, 15), dp(activity, 14));
    styleCard(card, accentA, accentB);
    return card;
  }

  static void styleCard(View view, int accentA, int accentB) {
    Activity activity = (Activity) view.getContext();
    view.setBackground(glassBg(activity, accentA, accentB, 20));
    // With outline clipping off, children can draw past the rounded corners.
    view.setClipToOutline(false);
    view.setCameraDistance(dp(activity, 2800));
    view.setElevation(dp(activity, 7));
    // Colored shadows need API 28; older devices keep the default shadow color.
    if (Build.VERSION.SDK_INT >= 28) {
      view.setOutlineSpotShadowColor(Lux.alpha(accentA, 115));
      view.setOutlineAmbientShadowColor(Lux.alpha(accentB, 72));
    }
  }

  static TextView pill(Activity activity, String text, int accentA, int accentB, boolean solid) {
    // A solid pill uses dark text on its bright gradient; an outline pill uses white text on the
    // glass plate.
    TextView v = Ui.text(activity, text, 12, solid ? Color.rgb(9, 6, 18) : Color.WHITE, true);
    v.setGravity(Gravity.CENTER);
    v.setPadding(dp(activity, 14), dp(activity, 8), dp(activity, 14), dp(activity, 8));
    if (solid) {
      GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[]{Lux.lighten(accentA, 0.18f), accentB});
      bg.setCornerRadius(dp(activity, 20));
      v.setBackground(bg);
      v.setElevation(dp(activity, 8));
    } else {
      v.setBackground(glassBg(activity, accentA, accentB, 20));
      v.setElevation(dp(activity, 4));
    }
    press(v);
    return v;
  }

  // Press-in/press-out with a slight tilt, via touch listener so it
  // composes with the view's real click listener.
  static void press(View view) {
    Activity activity = (Activity) view.getContext();
    view.setCameraDistance(dp(activity, 2800));
    // setOnTouchListener replaces any earlier touch listener on the view. Returning false lets the
    // event continue to the click listener.
    view.setOnTouchListener((v, e) -> {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          // Cancelling first makes a quick re-press start from the current pose, not queue behind
          // the release animation.
          v.animate().cancel();
          v.animate().scaleX(0.972f).scaleY(0.972f).rotationX(2.4f)
            .translationZ(dp(activity, 8))
            .setStartDelay(0).setDuration(90).setInterpolator(new DecelerateInterpolator()).start();
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // Release and cancel both spring back to the flat pose over 200 ms.
          v.animate().rotationX(0f).scaleX(1f).scaleY(1f).translationZ(0f)
            .setStartDelay(0).setDuration(200).setInterpolator(new DecelerateInterpolator(1.7f)).start();
          break;
      }
      return false;
    });
  }

  // Staggered reveal; the start delay grows with the index.
  static void animateIn(View view, int index) {
    // Index 3 starts after 126 ms; a negative index is treated as 0.
    Activity activity = (Activity) view.getContext();
    view.setAlpha(0f);
    view.setTranslationY(dp(activity, 22));
    view.setScaleX(0.965f);
    view.setScaleY(0.965f);
    view.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
      .setStartDelay(Math.max(0, index) * 42L).setDuration(330)
      .setInterpolator(new DecelerateInterpolator(1.6f)).start();
  }

  // Soft fade/slide-in used when an inner tab/panel swaps content.
  static void enterTab(View view) {
    // Resets the start delay to 0, because the view's animator keeps any delay set earlier, for
    // example by animateIn.
    Activity activity = (Activity) view.getContext();
    view.setAlpha(0f);
    view.setTranslationY(dp(activity, 13));
    view.animate().alpha(1f).translationY(0f).setStartDelay(0).setDuration(260)
      .setInterpolator(new DecelerateInterpolator(1.5f)).start();
  }
}
