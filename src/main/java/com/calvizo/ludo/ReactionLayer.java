/*
 * Shows floating reactions over the screen: react shows a text glyph and reactBitmap shows an
 * image, and both hand off to spawn. spawn makes an 84dp view at a random spot in the lower-middle
 * band of the layer and pops it in over 240 ms. When that ends, glideUp makes it rise, drift
 * sideways, grow and fade, then removes it. Each spawned view runs its own animations, and all of
 * them share one Random. The layer does not clip its children and stays out of touch, focus and
 * accessibility, so it works as a passive overlay.
 */
package com.calvizo.ludo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class ReactionLayer extends FrameLayout {
  private final Random rnd = new Random();

  public ReactionLayer(Context context) {
    super(context);
    // Clipping is off so that views scaled past their 84dp box, or rising above the top edge, are
    // drawn by this layer and not cut off.
    setClipChildren(false);
    setClipToPadding(false);
    setClickable(false);
    setFocusable(false);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  public void react(String glyph) {
    // A null or empty glyph spawns nothing.
    if (glyph == null || glyph.isEmpty()) return;
    spawn(null, glyph);
  }

  public void reactBitmap(Bitmap bmp) {
    if (bmp == null) return;
    spawn(bmp, null);
  }

  /**
   * Callers pass exactly one non-null argument, and a non-null bitmap wins.
   */
  private void spawn(Bitmap bmp, String glyph) {
    View target;
    if (bmp != null) {
      ImageView image = new ImageView(getContext());
      target = image;
      image.setImageBitmap(bmp);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    } else {
      TextView text = new TextView(getContext());
      target = text;
      text.setText(glyph);
      text.setTextSize(46f);
      text.setGravity(Gravity.CENTER);
    }
    int size = dp(84);
    // Before the first layout the size is 0, so the screen size is used.
    int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    LayoutParams lp = new LayoutParams(size, size);
    // For w=1000, x = 160 + nextInt(680), so 160..839; for h=2000, y = 1100 + nextInt(320).
    // Math.max(1, …) keeps the nextInt bound positive on a tiny layer.
    int x = (int) (w * 0.16f + rnd.nextInt(Math.max(1, (int) (w * 0.68f))));
    int y = (int) (h * 0.55f + rnd.nextInt(Math.max(1, (int) (h * 0.16f))));
    // Keeps the box inside the layer; if the layer is narrower than the box, the margin falls to
    // 0.
    lp.leftMargin = Math.max(0, Math.min(w - size, x));
    lp.topMargin = Math.max(0, Math.min(h - size, y));
    target.setLayoutParams(lp);
    // The pop-in below starts from invisible and 55% size.
    target.setAlpha(0f);
    target.setScaleX(0.55f);
    target.setScaleY(0.55f);
    addView(target);
    // glideUp starts only after the pop-in ends, so its start values of scale 1 and alpha 1 match
    // where the pop-in stops.
    target.animate().alpha(1f).scaleX(1f).scaleY(1f)
        .setDuration(240).setInterpolator(new android.view.animation.DecelerateInterpolator())
        .withEndAction(() -> glideUp(target, lp)).start();
  }

  private void glideUp(View view, LayoutParams lp) {
    // Moving up by topMargin plus 110dp puts the view's top 110dp above the layer's top, so the
    // rise carries it off the top.
    float rise = lp.topMargin + dp(110);
    // The sideways drift is between -55dp and +55dp.
    float drift = (rnd.nextFloat() - 0.5f) * dp(110);
    // The duration is 2600..3999 ms. For dur=3000, the fade starts at 2100 and lasts 900, so it
    // ends with the motion.
    long dur = rnd.nextInt(1400) + 2600;
    long fadeStart = (long) (dur * 0.7);
    ObjectAnimator ty = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -rise);
    ObjectAnimator tx = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, drift);
    ObjectAnimator sx = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.22f);
    ObjectAnimator sy = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.22f);
    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
    ty.setDuration(dur); tx.setDuration(dur); sx.setDuration(dur); sy.setDuration(dur);
    ty.setInterpolator(new android.view.animation.DecelerateInterpolator(1.5f));
    tx.setInterpolator(new android.view.animation.LinearInterpolator());
    sx.setInterpolator(new android.view.animation.LinearInterpolator());
    sy.setInterpolator(new android.view.animation.LinearInterpolator());
    alpha.setStartDelay(fadeStart);
    alpha.setDuration(Math.max(300, dur - fadeStart));
    AnimatorSet set = new AnimatorSet();
    set.playTogether(ty, tx, sx, sy, alpha);
    set.addListener(new AnimatorListenerAdapter() {
      // Removes the view when all five animations finish, so reactions don't pile up in the layer.
      @Override public void onAnimationEnd(Animator animation) { removeView(view); }
    });
    set.start();
  }

  private int dp(int value) {
    // Turns dp into pixels for this display, rounded to the nearest pixel.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
