/*
 * Draws a game-styled button: a TextView whose background is a custom Drawable that paints a
 * gradient fill, a top sheen, a gradient border, a glow halo and a sweeping shine band. The view
 * drives that Drawable's glow and shine animations: a touch listener gives press feedback, and
 * clicks go through a wrapper that plays the press, optionally waits, runs the caller's listener,
 * applies an activity transition and resets. The shared transitioning flag blocks repeat clicks
 * and touch feedback until the reset runs or the window regains focus.
 */
package com.calvizo.ludo;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

public class LudoButton extends TextView {
    public static final int STYLE_GOLD = 0;
    public static final int STYLE_PURPLE = 1;
    public static final int STYLE_GREEN = 2;
    public static final int STYLE_BLUE = 3;
    public static final int STYLE_PINK = 4;
    public static final int STYLE_BACK = 5;

    /**
     * The one background Drawable, also used directly for glow and shine animations and
     * enabled-state updates.
     */
    private final LudoButtonDrawable skin;
    /**
     * The caller's listener; the listener registered with the superclass is a wrapper that calls
     * it.
     */
    private View.OnClickListener action;
    /**
     * Set true when a click is accepted and cleared by resetPress or when window focus returns;
     * while true, clicks are ignored and touch feedback is skipped.
     */
    private boolean transitioning;
    /**
     * Milliseconds between the press animation starting and the listener running; zero runs it at
     * once.
     */
    private long actionDelay;

    public LudoButton(Context context, int style) {
        super(context);
        // Corner radius in dp; the Drawable multiplies it by screen density, and only the back
        // style raises it to 22.
        int radius = 14;
        int top;
        int middle;
        int bottom;
        int stroke;
        int glow;
        int text;

        // Any style value not listed, including out-of-range ones, falls through to the purple
        // colours.
        switch (style) {
            case STYLE_GREEN:
                top = Color.rgb(49, 224, 127);
                middle = Color.rgb(17, 170, 79);
                bottom = Color.rgb(7, 104, 46);
                stroke = Color.rgb(126, 255, 180);
                glow = Color.rgb(53, 255, 143);
                text = Color.WHITE;
                break;
            case STYLE_PINK:
                top = Color.rgb(255, 79, 173);
                middle = Color.rgb(214, 25, 124);
                bottom = Color.rgb(126, 5, 75);
                stroke = Color.rgb(255, 145, 208);
                glow = Color.rgb(255, 65, 175);
                text = Color.WHITE;
                break;
            case STYLE_BLUE:
                top = Color.rgb(65, 181, 255);
                middle = Color.rgb(23, 112, 230);
                bottom = Color.rgb(8, 57, 151);
                stroke = Color.rgb(135, 222, 255);
                glow = Color.rgb(54, 184, 255);
                text = Color.WHITE;
                break;
            case STYLE_GOLD:
                top = Color.rgb(255, 228, 116);
                middle = Color.rgb(255, 193, 46);
                bottom = Color.rgb(221, 142, 0);
                stroke = Color.rgb(255, 242, 177);
                glow = Color.rgb(255, 211, 74);
                text = Color.rgb(40, 20, 0);
                break;
            case STYLE_BACK:
                radius = 22;
                top = Color.rgb(68, 24, 128);
                middle = Color.rgb(41, 8, 84);
                bottom = Color.rgb(22, 3, 47);
                stroke = Color.rgb(255, 201, 61);
                glow = Color.rgb(255, 211, 74);
                text = Color.rgb(255, 231, 154);
                break;
            case STYLE_PURPLE:
            default:
                top = Color.rgb(133, 67, 255);
                middle = Color.rgb(84, 25, 194);
                bottom = Color.rgb(46, 8, 112);
                stroke = Color.rgb(189, 127, 255);
                glow = Color.rgb(177, 77, 255);
                text = Color.rgb(255, 230, 168);
                break;
        }

        skin = new LudoButtonDrawable(context, radius, top, middle, bottom, stroke, glow);
        setBackground(skin);
        setTextColor(text);
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        setIncludeFontPadding(false);
        // Text shadow of 4dp blur, centred, tinted with the style's glow colour.
        setShadowLayer(LudoUi.dp(context, 4), 0, 0, Lux.alpha(glow, 170));
        int horizontal = LudoUi.dp(context, 14);
        int vertical = LudoUi.dp(context, 12);
        setPadding(horizontal, vertical, horizontal, vertical);
        setClickable(true);
        setFocusable(true);

        // Returning false leaves the event to TextView's own handling, which performs the click;
        // this listener only adds scale and glow feedback.
        setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (!transitioning) {
                    view.animate().cancel();
                    view.animate().scaleX(0.965f).scaleY(0.965f).setDuration(90)
                            .setInterpolator(new DecelerateInterpolator()).start();
                    skin.animateGlowTo(0.62f, 100);
                }
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !transitioning) {
                view.animate().scaleX(1f).scaleY(1f).setDuration(150)
                        .setInterpolator(new DecelerateInterpolator()).start();
                // The glow fade waits 170ms and checks the flag again, so a click accepted in that
                // window keeps the full glow from playPress instead of fading.
                postDelayed(() -> {
                    if (!transitioning) skin.animateGlowTo(0f, 240);
                }, 170);
            }
            return false;
        });
    }

    public void setActionDelay(long milliseconds) {
        // Negative delays are clamped to 0, which makes the listener run synchronously.
        actionDelay = Math.max(0, milliseconds);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        action = listener;
        if (listener == null) {
            super.setOnClickListener(null);
        } else {
            super.setOnClickListener(view -> handlePremiumClick());
        }
    }

    private void handlePremiumClick() {
        // Drops clicks while a previous one is still in progress, such as a quick double tap.
        if (transitioning || action == null) return;
        transitioning = true;
        setSelected(true);
        playPress();

        // With a delay, the listener runs only after the press animation has had that long to
        // play.
        if (actionDelay > 0) {
            postDelayed(this::runAction, actionDelay);
        } else {
            runAction();
        }
    }

    private void runAction() {
        // The listener can be cleared during the delay; then only the visual state is reset.
        if (action == null) {
            resetPress();
            return;
        }
        // The finally block applies the transition and schedules the reset even if the listener
        // throws; the exception still propagates.
        try {
            action.onClick(this);
        } finally {
            // Runs right after the listener so the override applies to an activity start or finish
            // the listener has just requested.
            applyTransition();
            // Clicks are accepted again 340ms after the listener runs.
            postDelayed(this::resetPress, 340);
        }
    }

    /**
     * Plays the click sound, grows the view to 1.025 and back, fades glow to full and sweeps the
     * shine from -1.1 to 1.45 over 760ms; the Drawable only paints the band while shine is between
     * -1 and 1.9.
     */
    private void playPress() {
        LudoSfx.click(getContext());
        animate().cancel();
        animate().scaleX(1.025f).scaleY(1.025f).setDuration(150)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> animate().scaleX(1f).scaleY(1f).setDuration(220)
                        .setInterpolator(new DecelerateInterpolator()).start())
                .start();
        skin.animateGlowTo(1f, 130);
        skin.animateShine(-1.1f, 1.45f, 760);
    }

    /**
     * Setting shine to -2 puts it outside the painted range, hiding the band.
     */
    private void resetPress() {
        transitioning = false;
        setSelected(false);
        animate().scaleX(1f).scaleY(1f).setDuration(180).start();
        skin.animateGlowTo(0f, 280);
        skin.setShine(-2f);
    }

    /**
     * A finishing activity gets the exit animation pair, any other the enter pair; without an
     * Activity in the context chain nothing happens, and any error from the call is swallowed.
     */
    private void applyTransition() {
        Activity activity = findActivity(getContext());
        if (activity == null) return;
        try {
            if (activity.isFinishing()) {
                activity.overridePendingTransition(R.anim.ludo_hold, R.anim.ludo_exit);
            } else {
                activity.overridePendingTransition(R.anim.ludo_enter, R.anim.ludo_hold);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks down the ContextWrapper chain until an Activity is found; returns null for chains that
     * end in a non-Activity context.
     */
    private static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The null check covers calls that arrive before the constructor has assigned skin.
        if (skin != null) {
            skin.setEnabled(isEnabled());
            invalidate();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // On regaining focus, for example after returning from a screen opened by the click, the
        // button is restored 120ms later unless it is being pressed; this also clears a
        // transitioning flag left set.
        if (hasWindowFocus) {
            postDelayed(() -> {
                if (!isPressed()) {
                    transitioning = false;
                    setSelected(false);
                    animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    // Clears cached gradients so they are rebuilt on the next draw.
                    skin.refresh();
                    skin.animateGlowTo(0f, 220);
                    skin.setShine(-2f);
                }
            }, 120);
        }
    }

    /**
     * Paints the button layers in a fixed order: halo, solid and gradient fill, shine band, sheen,
     * border, glow edge line and a disabled overlay.
     */
    public static final class LudoButtonDrawable extends Drawable {
        private final float radius;
        private final float density;
        private final int top;
        private final int middle;
        private final int bottom;
        private final int stroke;
        private final int glow;

        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pathStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint disabled = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final RectF inner = new RectF();
        private final Path shineClip = new Path();

        private Shader fillShader;
        private Shader sheenShader;
        private Shader strokeShader;
        /**
         * Glow strength, clamped to 0..1 by setGlow; it scales every glow-related alpha.
         */
        private float glow01;
        /**
         * Horizontal position of the shine band; -2 keeps it hidden.
         */
        private float shine = -2f;
        private boolean enabled = true;
        /**
         * Size the cached gradients were built for; zero forces a rebuild on the next draw.
         */
        private int width;
        private int height;
        private ValueAnimator glowAnimator;
        private ValueAnimator shineAnimator;

        LudoButtonDrawable(Context context, float radiusDp, int top, int middle, int bottom, int stroke, int glow) {
            density = context.getResources().getDisplayMetrics().density;
            radius = radiusDp * density;
            this.top = top;
            this.middle = middle;
            this.bottom = bottom;
            this.stroke = stroke;
            this.glow = glow;

            fill.setStyle(Paint.Style.FILL);
            sheen.setStyle(Paint.Style.FILL);
            shinePaint.setStyle(Paint.Style.FILL);
            pathStroke.setStyle(Paint.Style.STROKE);
            halo.setStyle(Paint.Style.STROKE);
            disabled.setStyle(Paint.Style.FILL);
            disabled.setColor(Color.argb(122, 2, 0, 10));
        }

        public void setGlow(float value) {
            glow01 = Math.max(0f, Math.min(1f, value));
            invalidateSelf();
        }

        public void setShine(float value) {
            shine = value;
            invalidateSelf();
        }

        public void setEnabled(boolean value) {
            enabled = value;
            invalidateSelf();
        }

        public void animateGlowTo(float target, long duration) {
            if (glowAnimator != null) glowAnimator.cancel();
            // Starts from the current glow value so an interrupted animation continues without a
            // jump.
            glowAnimator = ValueAnimator.ofFloat(glow01, target);
            glowAnimator.setDuration(duration);
            glowAnimator.setInterpolator(new DecelerateInterpolator());
            glowAnimator.addUpdateListener(a -> setGlow((float) a.getAnimatedValue()));
            glowAnimator.start();
        }

        public void animateShine(float from, float to, long duration) {
            if (shineAnimator != null) shineAnimator.cancel();
            shineAnimator = ValueAnimator.ofFloat(from, to);
            shineAnimator.setDuration(duration);
            shineAnimator.setInterpolator(new DecelerateInterpolator());
            shineAnimator.addUpdateListener(a -> setShine((float) a.getAnimatedValue()));
            shineAnimator.start();
        }

        @Override
        public void onBoundsChange(Rect bounds) {
            // Zeroing the cached size makes build recreate the gradients for the new bounds.
            width = 0;
            height = 0;
        }

        public void refresh() {
            width = 0;
            height = 0;
            fillShader = null;
            sheenShader = null;
            strokeShader = null;
            invalidateSelf();
        }

        // Rebuilds the gradients only when the size changed or they were cleared.
        private void build() {
            Rect bounds = getBounds();
            // Clamping to 1 avoids building gradients with zero size.
            int w = Math.max(1, bounds.width());
            int h = Math.max(1, bounds.height());
            if (w == width && h == height && fillShader != null) return;
            width = w;
            height = h;
            fillShader = new LinearGradient(0, 0, w, h,
                    new int[]{Lux.lighten(top, 0.10f), middle,
                            Lux.darken(bottom, 0.12f)},
                    new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP);
            // White at alpha 112 at the top, fading to transparent at 62% of the height.
            sheenShader = new LinearGradient(0, 0, 0, h * 0.62f,
                    new int[]{Color.argb(112, 255, 255, 255), Color.argb(0, 255, 255, 255)},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            strokeShader = new LinearGradient(0, 0, w, h,
                    new int[]{Lux.lighten(stroke, 0.28f), stroke, Lux.darken(stroke, 0.30f)},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            build();
            rect.set(bounds);
            // Keeps the radius within half the shorter side: 14dp at density 3 is 42px, so a
            // 60px-tall button gets 30px.
            float safeRadius = Math.min(radius, Math.min(rect.width(), rect.height()) / 2f);

            if (glow01 > 0.01f) {
                // Concentric strokes that grow wider and fainter form the halo.
                for (int i = 0; i < 4; i++) {
                    // Across i = 0..3 the strokes are 2.1, 3.9, 5.7 and 7.5 dp wide with alpha 92,
                    // 73, 54 and 35 times glow01; each is inset by half its width so it stays
                    // inside the bounds.
                    float width = density * (2.1f + i * 1.8f);
                    halo.setStrokeWidth(width);
                    halo.setColor(Lux.alpha(glow, (int) (glow01 * (92 - i * 19))));
                    float offset = width / 2f;
                    inner.set(rect.left + offset, rect.top + offset,
                            rect.right - offset, rect.bottom - offset);
                    canvas.drawRoundRect(inner, safeRadius, safeRadius, halo);
                }
                fill.setShader(null);
                fill.setColor(Lux.alpha(glow, (int) (glow01 * 22)));
                canvas.drawRoundRect(rect, safeRadius, safeRadius, fill);
            }

            fill.setShader(null);
            // An opaque middle-colour fill goes down first, then the gradient is drawn over it.
            fill.setColor(middle);
            canvas.drawRoundRect(rect, safeRadius, safeRadius, fill);
            fill.setShader(fillShader);
            canvas.drawRoundRect(rect, safeRadius, safeRadius, fill);

            // A bright diagonal band sweeps across the button while shine moves through its range.
            if (shine > -1f && shine < 1.9f) {
                canvas.save();
                shineClip.reset();
                shineClip.addRoundRect(rect, safeRadius, safeRadius, Path.Direction.CW);
                canvas.clipPath(shineClip);
                float band = rect.height() * 0.46f;
                // Maps shine to the band centre: at -1 it is 2.65 widths left of the button, at
                // 0.5 it is at the centre, at 1 it is 1.55 widths past the left edge; the band
                // spans 0.46 of the height on each side.
                float centerX = rect.left - rect.width() * 0.55f + rect.width() * 2.1f * shine;
                // A new gradient is built each frame because the band centre moves.
                shinePaint.setShader(new LinearGradient(centerX - band, 0, centerX + band, 0,
                        new int[]{0, Color.argb(105, 255, 255, 255), 0},
                        new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, shinePaint);
                canvas.restore();
            }

            sheen.setShader(sheenShader);
            canvas.drawRoundRect(rect, safeRadius, safeRadius, sheen);

            // Border width is at least 1px and inset by half its width so the whole stroke lies
            // inside the bounds.
            float strokeWidth = Math.max(1f, density * 1.45f);
            inner.set(rect.left + strokeWidth / 2f, rect.top + strokeWidth / 2f,
                    rect.right - strokeWidth / 2f, rect.bottom - strokeWidth / 2f);
            pathStroke.setStrokeWidth(strokeWidth);
            pathStroke.setShader(strokeShader);
            canvas.drawRoundRect(inner, safeRadius, safeRadius, pathStroke);

            // A thin white line over the border appears once glow passes 0.05, with alpha up to
            // 135.
            if (glow01 > 0.05f) {
                pathStroke.setStrokeWidth(Math.max(1f, density * 1.1f));
                pathStroke.setShader(null);
                pathStroke.setColor(Lux.alpha(Color.WHITE, (int) (glow01 * 135)));
                canvas.drawRoundRect(inner, safeRadius, safeRadius, pathStroke);
            }

            // The translucent dark overlay is drawn last so it dims every layer.
            if (!enabled) {
                canvas.drawRoundRect(rect, safeRadius, safeRadius, disabled);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
