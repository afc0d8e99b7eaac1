/*
 * Walks a view tree recursively and gives each clickable view that has no StateListAnimator yet a
 * press animation. Pressing shrinks the view to 96.5% and lifts it in Z, and releasing restores
 * its scale and Z.
 */
package com.calvizo.ludo;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;
import android.view.ViewGroup;

/** Attaches a tactile press animation to every clickable view in a view tree. */
public final class PremiumTouch {
    private PremiumTouch() {}

    public static void apply(View root) {
        if (root == null) return;
        // Views that already have a state animator keep it, so calling apply again does not stack
        // animators. Clickability is read at call time, so views made clickable later are skipped.
        if (root.isClickable() && root.getStateListAnimator() == null) {
            root.setStateListAnimator(pressAnimator(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
        }
    }

    private static StateListAnimator pressAnimator(View view) {
        ObjectAnimator sx = ObjectAnimator.ofFloat(view, "scaleX", 0.965f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(view, "scaleY", 0.965f);
        // The lift target is fixed when the animator is built. With elevation 0 at density 2 it is
        // max(0, 1) + 6 = 7 px.
        ObjectAnimator z = ObjectAnimator.ofFloat(view, "translationZ",
                Math.max(view.getElevation(), 1f) + dp(view, 3));
        AnimatorSet down = new AnimatorSet();
        down.playTogether(sx, sy, z);
        down.setDuration(85);
        ObjectAnimator sx2 = ObjectAnimator.ofFloat(view, "scaleX", 1f);
        ObjectAnimator sy2 = ObjectAnimator.ofFloat(view, "scaleY", 1f);
        ObjectAnimator z2 = ObjectAnimator.ofFloat(view, "translationZ", 0f);
        AnimatorSet up = new AnimatorSet();
        up.playTogether(sx2, sy2, z2);
        up.setDuration(150);
        StateListAnimator animator = new StateListAnimator();
        animator.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, down);
        // Any enabled state that is not pressed falls through to this entry and runs the release
        // set. A disabled view matches neither entry.
        animator.addState(new int[]{android.R.attr.state_enabled}, up);
        return animator;
    }

    private static float dp(View view, float value) {
        return value * view.getResources().getDisplayMetrics().density;
    }
}
