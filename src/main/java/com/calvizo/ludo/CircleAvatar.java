/*
 * Shows a circular avatar: a gradient disc with the name's first letter, covered by a photo when a
 * URL is given, with an optional stroked ring and a decorative frame drawn around it. setAvatar
 * and setInitial fill the inner circle, and setAvatar and the frame setters all end in
 * updateFrameOverlay. That method picks a frame code (an explicit code, or FrameCatalog's lookup
 * by avatar URL), builds the overlay view and requests layout. onMeasure sizes a square box and
 * insets the inner circle, and onLayout places the frame with geometry chosen by its code.
 * currentFrameCode is the shared cache key: setters blank it to force a rebuild, and setFrameFit
 * makes the view resize its own layout params to fit the frame.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Locale;

/**
 * Children are stacked with inner (letter, then photo) first and the frame view added last and
 * brought to front, so the frame always draws over the photo.
 */
public final class CircleAvatar extends FrameLayout {
    /**
     * Stored internally as a Runnable through a method reference; it is run after every frame
     * change, including removal.
     */
    public interface FrameChangedListener { void onFrameChanged(); }
    private final FrameLayout inner;
    private final ImageView photo;
    private final TextView initialView;
    /**
     * The current frame view, either a direct child or the only child of frameClipWrapper; null
     * when no frame is shown.
     */
    private View frameOverlay;
    /**
     * Last applied code, "" for none. Setting it to null forces the next updateFrameOverlay to
     * rebuild, because "x".equals(null) is false.
     */
    private String currentFrameCode = "";
    private boolean frameOverlayEnabled = true;
    private String currentAvatarUrl = "";
    private Runnable frameChangedListener;
    /**
     * Once explicitFrameCodeSet is true the catalog lookup is never used again; setFrameCode(null)
     * stores "" and so removes the frame rather than falling back to the catalog.
     */
    private String explicitFrameCode = "";
    private boolean explicitFrameCodeSet;
    private String name = "";
    private int ringWidthPx;
    private int ringGapPx;
    private int extraInsetPx;
    /**
     * Starts at -1 so the first measure pass always sets the letter's text size.
     */
    private int lastInnerSize = -1;
    /**
     * Shared oval outline sized to each view's current bounds, used for clip-to-outline on inner,
     * photo and the clip wrapper.
     */
    private static final ViewOutlineProvider OVAL = new ViewOutlineProvider() {
        @Override public void getOutline(View view, Outline outline) { outline.setOval(0, 0, view.getWidth(), view.getHeight()); }
    };

    public CircleAvatar(Context context) { this(context, null); }
    public CircleAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The outer box does not clip, so a frame larger than the box can still draw outside it.
        setClipChildren(false);
        setClipToPadding(false);
        inner = new FrameLayout(context);
        inner.setClipChildren(true);
        inner.setClipToPadding(true);
        inner.setClipToOutline(true);
        inner.setOutlineProvider(OVAL);
        // -1 is MATCH_PARENT; onMeasure and onLayout still size and centre inner explicitly.
        addView(inner, new LayoutParams(-1, -1));

        initialView = new TextView(context);
        initialView.setGravity(Gravity.CENTER);
        initialView.setTextColor(Color.WHITE);
        initialView.setTypeface(null, Typeface.BOLD);
        initialView.setIncludeFontPadding(false);
        initialView.setSingleLine(true);
        inner.addView(initialView, new LayoutParams(-1, -1));
        photo = new ImageView(context);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setClipToOutline(true);
        photo.setOutlineProvider(OVAL);
        photo.setBackgroundColor(Color.TRANSPARENT);
        inner.addView(photo, new LayoutParams(-1, -1));
        // Sets up the "?" letter on its gradient and hides the photo before any data arrives.
        setAvatar("", "");
        FrameCatalog.preload(context);
        // Registers this view with FrameCatalog; onFrameCatalogLoaded re-runs the frame lookup
        // when it is called.
        FrameCatalog.watch(this);
    }
    /**
     * A positive width draws a transparent oval with a stroke as this box's background, and
     * contentInsetPx then uses width plus gap. Example at density 2: width 2dp and gap 1dp give 4
     * + 2 = 6px per side, so a 96px box gets an 84px inner circle.
     */
    public void setRing(int color, float widthDp, float gapDp) {
        ringWidthPx = Math.max(0, dp(widthDp)); ringGapPx = Math.max(0, dp(gapDp));
        if (ringWidthPx <= 0) setBackground(null); else { GradientDrawable ring = new GradientDrawable(); ring.setShape(GradientDrawable.OVAL); ring.setColor(Color.TRANSPARENT); ring.setStroke(ringWidthPx, color); setBackground(ring); }
        requestLayout();
    }
    /**
     * Used only while there is no ring; applyFrameFit also overwrites it.
     */
    public void setInset(float insetDp) { extraInsetPx = Math.max(0, dp(insetDp)); requestLayout(); }

    /**
     * The URL is trimmed and stored for the catalog lookup. An empty URL, or the literal text
     * "null", hides the photo so the letter disc shows.
     */
    public void setAvatar(String name, String url) {
        this.name = name == null ? "" : name;
        currentAvatarUrl = url == null ? "" : url.trim();
        initialView.setText(initial(this.name));
        GradientDrawable fallback = new GradientDrawable(GradientDrawable.Orientation.TL_BR, RoomToolkit.avatarColors(this.name));
        fallback.setShape(GradientDrawable.OVAL);
        initialView.setBackground(fallback);
        initialView.setContentDescription(this.name + " avatar");
        ImageLoader.clear(photo);
        // Drops the old image before any new load, so a previous user's photo is not left showing.
        photo.setImageDrawable(null);
        String safeUrl = url == null ? "" : url.trim();
        if (safeUrl.isEmpty() || "null".equals(safeUrl)) {
            photo.setVisibility(GONE);
        } else {
            photo.setVisibility(VISIBLE);
            photo.setContentDescription(this.name + " profile photo");
            // Seat-sized circles use the smaller image load.
            if (seatFrame) ImageLoader.loadAvatarSmall(getContext(), photo, safeUrl);
            else ImageLoader.loadAvatar(getContext(), photo, safeUrl);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setAdjustViewBounds(false);
        }
        setContentDescription(this.name + " avatar");
        // A new URL can map to a different catalog frame, so the overlay is re-evaluated.
        updateFrameOverlay();
        requestLayout();
    }
    public void setFrameOverlay(boolean enabled) {
        frameOverlayEnabled = enabled;
        updateFrameOverlay();
    }

    /**
     * Re-runs the lookup, which matters when no explicit code is set and the catalog answer for
     * the current URL has changed.
     */
    void onFrameCatalogLoaded() {
        updateFrameOverlay();
    }

    /**
     * Turns off clipping on every ancestor ViewGroup up the chain. It stops at the first one
     * tagged with the string "wara_keep_clip", forces clipping on for that one, and leaves
     * anything above it untouched.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Let the frame draw past ancestors, up to one tagged to keep its clipping.
        for (ViewParent parent = getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
            ViewGroup group = (ViewGroup) parent;
            Object tag = group.getTag();
            if (tag instanceof String && "wara_keep_clip".equals(tag)) {
                group.setClipChildren(true);
                group.setClipToPadding(true);
                break;
            }
            group.setClipChildren(false);
            group.setClipToPadding(false);
        }
    }

    /**
     * Passing the same trimmed code twice does nothing. A new code blanks currentFrameCode to
     * null, so the overlay is rebuilt even if the resolved code matches the one showing.
     */
    public void setFrameCode(String code) {
        String next = code == null ? "" : code.trim();
        if (explicitFrameCodeSet && next.equals(explicitFrameCode)) return;
        explicitFrameCode = next;
        explicitFrameCodeSet = true;
        currentFrameCode = null;
        updateFrameOverlay();
    }

    /** Static grids pass true so a still frame image is preferred and the
     *  animated seat view is never used. */
    private boolean staticFrame;
    /**
     * Only a real change blanks the cache. The call rebuilds the overlay only when a frame code is
     * in effect, because an empty code still equals "".
     */
    public void setStaticFrame(boolean on) {
        if (staticFrame == on) return;
        staticFrame = on;
        currentFrameCode = ""; // force re-evaluation
        updateFrameOverlay();
    }

    /** Seat frames animate on API 28+, load the smaller avatar image and
     *  appear without the fade-in. */
    private boolean seatFrame;
    /**
     * Like setStaticFrame, a change blanks the cache so the overlay is rebuilt with the new seat
     * behaviour.
     */
    public void setSeatFrame(boolean on) {
        if (seatFrame == on) return;
        seatFrame = on;
        currentFrameCode = ""; // force re-evaluation
        updateFrameOverlay();
    }

    /**
     * When enabled, applyFrameFit resizes this view so an avatar of frameFitInnerPx keeps its size
     * while the frame grows the box.
     */
    private boolean frameFitEnabled;
    private int frameFitInnerPx;

    /**
     * Maps each of the nine known codes to its still drawable; 0 means no still image for that
     * code.
     */
    static int staticRes(String code) {
        if (code == null) return 0;
        switch (code) {
            case "gold_crown_host": return R.drawable.gold_crown_frame;
            case "super_admin_frame": return R.drawable.super_admin_frame_static;
            case "admin_frame": return R.drawable.admin_frame_static;
            case "manager_frame": return R.drawable.manager_frame_static;
            case "country_official_frame": return R.drawable.country_official_frame_static;
            case "all_country_official_frame": return R.drawable.all_country_official_frame_static;
            case "agency_owner_frame": return R.drawable.agency_profile_frame_static;
            case "bd_frame": return R.drawable.blue_bd_frame_static;
            case "normal_bd_frame": return R.drawable.normal_bd_frame_static;
            default: return 0;
        }
    }

    /**
     * Lists the same nine codes as staticRes. Known codes use the resource switches above, and
     * every other code is resolved by drawable name.
     */
    private static boolean isKnownFrameCode(String code) {
        if (code == null) return false;
        switch (code) {
            case "gold_crown_host":
            case "super_admin_frame":
            case "manager_frame":
            case "admin_frame":
            case "country_official_frame":
            case "all_country_official_frame":
            case "agency_owner_frame":
            case "bd_frame":
            case "normal_bd_frame":
                return true;
            default:
                return false;
        }
    }

    /**
     * Only called for known codes. Three codes have fixed animated drawables, and the rest are
     * answered by RoleFrames when it handles them, or 0.
     */
    private static int animatedSeatRes(String code) {
        if (code == null) return 0;
        switch (code) {
            case "admin_frame":
                return R.drawable.admin_frame;
            case "bd_frame":
                return R.drawable.blue_bd_frame;
            case "normal_bd_frame":
                return R.drawable.normal_bd_frame;
            default:
                // Role frames supply their own animated drawable.
                return RoleFrames.handles(code) ? RoleFrames.animatedRes(code) : 0;
        }
    }

    /**
     * Looks up a drawable named code + "_static", so "x" looks for "x_static". getIdentifier
     * returns 0 when no such drawable exists, and any thrown error is also mapped to 0.
     */
    private int resolvedStaticRes(String code) {
        if (code == null || code.isEmpty()) return 0;
        try {
            return getResources().getIdentifier(code + "_static", "drawable", getContext().getPackageName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Same lookup as resolvedStaticRes but for a drawable named exactly after the code.
     */
    private int resolvedAnimatedRes(String code) {
        if (code == null || code.isEmpty()) return 0;
        try {
            return getResources().getIdentifier(code, "drawable", getContext().getPackageName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * When true, the frame is placed inside an oval-clipped wrapper, so nothing of it shows
     * outside the box's circle.
     */
    private boolean frameClipToAvatar;
    private FrameLayout frameClipWrapper;
    /** Unknown frame code that resolved to a drawable by name; laid out at
     *  1.9x the avatar size. */
    private boolean genericFrame;

    /**
     * The inner size is at least 1px, and the fit is applied at once with whatever frame is
     * current.
     */
    public void setFrameFit(float innerDp) {
        frameFitEnabled = true;
        frameFitInnerPx = Math.max(1, dp(innerDp));
        applyFrameFit();
    }

    /** Outer box size needed to show the given frame around an avatar of the
     *  given inner size. */
    private int framedSizeFor(String code, int inner) {
        // Every case adds 2dp of padding to the largest of the frame's width, height and the inner
        // size.
        int ringWhitePad = dp(2);
        if (code == null || code.isEmpty()) return inner + ringWhitePad;
        switch (code) {
            case "gold_crown_host":
                // The box is never smaller than the avatar, even if the crown is.
                return Math.max(inner, CrownFrame.sizeFor(inner)) + ringWhitePad;
            case "agency_owner_frame":
                { int w = Math.round(inner * AgencyProfileFrame.WIDTH_FACTOR),
                      h = Math.round(w * AgencyProfileFrame.HEIGHT_RATIO);
                  // This frame gets 4dp of extra room on top of the shared padding.
                  return Math.max(w, h) + ringWhitePad + dp(4); }
            case "bd_frame":
                { int w = BlueBdFrame.widthFor(inner), h = BlueBdFrame.heightFor(w);
                  return Math.max(w, h) + ringWhitePad; }
            case "normal_bd_frame":
                { int w = NormalBdFrameUi.widthFor(inner), h = NormalBdFrameUi.heightFor(w);
                  return Math.max(w, h) + ringWhitePad; }
            case "admin_frame":
                { int w = AdminFrameUi.widthFor(inner), h = AdminFrameUi.heightFor(w);
                  return Math.max(w, h) + ringWhitePad; }
            default:
                if (RoleFrames.handles(code)) {
                    int w = RoleFrames.widthFor(code, inner);
                    return Math.max(w, RoleFrames.heightFor(code, w)) + ringWhitePad;
                }
                // Any other frame gets a 2.4x box.
                return Math.round(inner * 2.4f) + ringWhitePad;
        }
    }

    /**
     * A change rebuilds only when a frame or wrapper exists, so it matters only after a frame is
     * shown.
     */
    public void setFrameClipToAvatar(boolean on) {
        if (frameClipToAvatar == on) return;
        frameClipToAvatar = on;
        if (frameOverlay != null || frameClipWrapper != null) { currentFrameCode = ""; updateFrameOverlay(); }
    }

    /** Resizes this view's layout params so the current frame fits around the
     *  fixed inner avatar size. */
    private void applyFrameFit() {
        if (!frameFitEnabled) return;
        // The avatar is kept at least 12dp. Half the size difference becomes the inset, so
        // onMeasure's inner circle equals inner when there is no ring. Example: 244px box and
        // 100px inner give 72px each side and 244 - 144 = 100.
        int inner = Math.max(dp(12), frameFitInnerPx);
        int nest = framedSizeFor(currentFrameCode, inner);
        extraInsetPx = Math.max(0, (nest - inner) / 2);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // With no layout params yet (not added to a parent), only a relayout is requested, and the
        // box keeps its measured size.
        if (lp != null && (lp.width != nest || lp.height != nest)) {
            lp.width = nest; lp.height = nest;
            setLayoutParams(lp);
        }
        requestLayout();
    }

    public void setFrameChangedListener(FrameChangedListener listener) {
        // The listener is run once right away so the caller can read the current frame state.
        frameChangedListener = listener == null ? null : listener::onFrameChanged;
        if (frameChangedListener != null) frameChangedListener.run();
    }

    /** How many px the frame image hangs BELOW this avatar's bottom edge
     *  once laid out; 0 when there is no frame or nothing overflows. */
    public int frameBottomOverflowPx() {
        // Coordinates come from the frame's last layout, so the result is 0 until onLayout has
        // placed a frame. The clip wrapper spans the whole box at 0,0, so the value is the same
        // with or without it.
        View fv = frameOverlay;
        if (fv == null) return 0;
        return Math.max(0, fv.getBottom() - getHeight());
    }

    /** Frame image extents relative to the avatar view (0 / width when no
     *  frame is applied). */
    public int frameLeftPx() { View f = frameOverlay; return f == null ? 0 : f.getLeft(); }
    /**
     * Each getter reads the last layout of the frame view and is meaningful only after onLayout.
     */
    public int frameTopPx() { View f = frameOverlay; return f == null ? 0 : f.getTop(); }
    public int frameRightPx() { View f = frameOverlay; return f == null ? getWidth() : f.getRight(); }
    public boolean hasFrame() { return frameOverlay != null; }

    /** Currently applied frame code ("" when none). */
    public String frameCode() { return currentFrameCode == null ? "" : currentFrameCode; }

    /**
     * Rebuilds only when the wanted code differs from currentFrameCode. It removes the old overlay
     * (or its wrapper), creates a view for the new code, attaches it, refits the box and notifies
     * the listener.
     */
    private void updateFrameOverlay() {
        // Disabled overlays force "". Otherwise an explicit code wins, and without one the catalog
        // decides from the current avatar URL.
        String code = frameOverlayEnabled
                ? (explicitFrameCodeSet ? (explicitFrameCode == null ? "" : explicitFrameCode.trim()) : FrameCatalog.frameForAvatar(currentAvatarUrl))
                : "";
        if (code.equals(currentFrameCode)) return;
        // Both references are cleared before removal. onMeasure and onLayout read them, so they
        // must never point at a detached view.
        View previousFrame = frameOverlay; FrameLayout previousWrapper = frameClipWrapper; frameClipWrapper = null; frameOverlay = null;
        if (previousWrapper != null) removeView(previousWrapper); else if (previousFrame != null) removeView(previousFrame);
        currentFrameCode = code;
        if (code.isEmpty()) {
            // Frame removed: the slot shrinks back to the plain avatar size.
            if (frameFitEnabled) applyFrameFit();
            requestLayout();
            if (frameChangedListener != null) frameChangedListener.run();
            return;
        }
        // Known codes use the switch tables, and unknown codes are looked up by drawable name; a
        // symbolic id, when nonzero, takes priority.
        boolean known = isKnownFrameCode(code);
        int symbolicStatic = known ? staticRes(code) : 0;
        int symbolicAnim = known ? animatedSeatRes(code) : 0;
        int resolvedStatic = known ? 0 : resolvedStaticRes(code);
        int resolvedAnim = known ? 0 : resolvedAnimatedRes(code);
        int staticRes = symbolicStatic != 0 ? symbolicStatic : resolvedStatic;
        int animRes = symbolicAnim != 0 ? symbolicAnim : resolvedAnim;
        // genericFrame marks an unknown code that matched a drawable, so onLayout draws it at
        // 1.9x. Codes with no drawable fall to the catalog ring instead.
        genericFrame = !known && (resolvedAnim != 0 || resolvedStatic != 0);
        // Static grids prefer a still image and never use the animated seat view.
        int stillRes = staticFrame ? staticRes : 0;
        // Animated seat frames need seat mode, API 28 (P) or later and no static mode. Example:
        // "bd_frame" in seat mode on API 28+ uses blue_bd_frame in a SeatFrameView, while in
        // static mode it shows blue_bd_frame_static as a plain image.
        int animatePath = (seatFrame && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                && !staticFrame) ? animRes : 0;
        if (animatePath != 0) {
            frameOverlay = new SeatFrameView(getContext(), animRes, staticRes,
                    /* userFrame */ !known);
        } else if (stillRes != 0) {
            ImageView img = new ImageView(getContext());
            img.setImageResource(stillRes);
            // FIT_XY stretches the still image to whatever size onLayout gives it.
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            frameOverlay = img;
        } else if ("gold_crown_host".equals(code)) {
            ImageView img = new ImageView(getContext());
            img.setImageResource(R.drawable.gold_crown_frame);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            frameOverlay = img;
        } else if ("agency_owner_frame".equals(code)) {
            ImageView img = AgencyProfileFrame.view(getContext());
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); frameOverlay = img;
        } else if ("bd_frame".equals(code)) {
            // Seat mode passes 160 to the frame builder and other modes pass 0; the same pattern
            // applies to the next three builders.
            ImageView img = BlueBdFrame.view(getContext(), seatFrame ? 160 : 0);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); frameOverlay = img;
        } else if ("normal_bd_frame".equals(code)) {
            ImageView img = NormalBdFrameUi.view(getContext(), seatFrame ? 160 : 0);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); frameOverlay = img;
        } else if ("admin_frame".equals(code)) {
            ImageView img = AdminFrameUi.view(getContext(), seatFrame ? 160 : 0);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); frameOverlay = img;
        } else if (RoleFrames.handles(code)) {
            ImageView img = RoleFrames.view(getContext(), code, seatFrame ? 160 : 0);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); frameOverlay = img;
        } else if (animRes != 0) {
            ImageView img = new ImageView(getContext());
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Unknown-code animated drawables are handed to Glide instead of being set directly.
            Glide.with(getContext()).load(animRes).into(img);
            frameOverlay = img;
        } else if (staticRes != 0) {
            ImageView img = new ImageView(getContext());
            img.setImageResource(staticRes);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            frameOverlay = img;
        } else {
            // Last resort for codes with no drawable: the catalog builds a ring view, which
            // onLayout sizes to the avatar plus 3dp.
            View img = FrameCatalog.ringFor(getContext(), code);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            frameOverlay = img;
        }
        // Optionally clip the frame to the avatar circle inside a wrapper view.
        if (frameClipToAvatar) {
            // The wrapper fills the box and clips to its oval, and the frame becomes its only
            // child.
            frameClipWrapper = new FrameLayout(getContext());
            frameClipWrapper.setClipToOutline(true);
            frameClipWrapper.setOutlineProvider(OVAL);
            frameClipWrapper.setClipChildren(true);
            frameClipWrapper.setClipToPadding(true);
            frameClipWrapper.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(frameClipWrapper, new LayoutParams(-1, -1));
            frameClipWrapper.addView(frameOverlay);
            frameClipWrapper.bringToFront();
            // Outside seat mode, the frame fades in from transparent at 94% scale to full over
            // 260ms; seat frames appear at once.
            if (!seatFrame) { frameClipWrapper.setAlpha(0f); frameClipWrapper.setScaleX(0.94f); frameClipWrapper.setScaleY(0.94f);
                frameClipWrapper.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new DecelerateInterpolator(1.4f)).start(); }
        } else { addView(frameOverlay); frameOverlay.bringToFront(); if (!seatFrame) { frameOverlay.setAlpha(0f); frameOverlay.setScaleX(0.94f); frameOverlay.setScaleY(0.94f);
            frameOverlay.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new DecelerateInterpolator(1.4f)).start(); } }
        // Frame applied: grow the slot to fit the frame.
        if (frameFitEnabled) applyFrameFit();
        requestLayout();
        if (frameChangedListener != null) frameChangedListener.run();
    }

    /**
     * Updates only the letter, gradient and description; the photo, URL and frame stay as they
     * were.
     */
    public void setInitial(String name) {
        this.name = name == null ? "" : name; initialView.setText(initial(this.name));
        GradientDrawable fallback = new GradientDrawable(GradientDrawable.Orientation.TL_BR, RoomToolkit.avatarColors(this.name)); fallback.setShape(GradientDrawable.OVAL); initialView.setBackground(fallback);
        setContentDescription(this.name + " avatar"); requestLayout();
    }
    private static String initial(String name) {
        // Takes the first code point rather than the first char, so a character outside the BMP
        // stays whole. Empty or blank names give "?", and "émile" gives "É".
        String value = name == null ? "" : name.trim(); if (value.isEmpty()) return "?"; return value.substring(0, value.offsetByCodePoints(0, 1)).toUpperCase(Locale.US);
    }
    /**
     * A ring's width plus gap overrides any inset set by setInset or applyFrameFit.
     */
    private int contentInsetPx() { return ringWidthPx > 0 ? ringWidthPx + ringGapPx : extraInsetPx; }
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square box from the smaller given side (48dp when none); the inner
        // avatar is inset by the ring or frame inset.
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        // A zero side takes the other side's value, and both zero fall back to 48dp. Example:
        // specs of 0 and 120px give a 120px box.
        int diameter = Math.min(w > 0 ? w : h, h > 0 ? h : w);
        if (diameter <= 0) diameter = dp(48);
        // The inner circle is never below 1px, even if the insets exceed the box.
        int innerDiameter = Math.max(1, diameter - (contentInsetPx() * 2));
        inner.measure(MeasureSpec.makeMeasureSpec(innerDiameter, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(innerDiameter, MeasureSpec.EXACTLY));
        // The wrapper always fills the box. The frame view itself is measured later, in onLayout,
        // at its code-specific size.
        if (frameClipWrapper != null) frameClipWrapper.measure(MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY));
        setMeasuredDimension(diameter, diameter);
        if (innerDiameter != lastInnerSize) {
            lastInnerSize = innerDiameter;
            // The letter is 34% of the inner diameter, so a 100px circle gets 34px text; it is
            // recalculated only when the diameter changes.
            initialView.setTextSize(TypedValue.COMPLEX_UNIT_PX, innerDiameter * 0.34f);
        }
    }
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The inner circle is centred in the box.
        int width = getWidth(), height = getHeight(), diameter = Math.min(width, height); int innerDiameter = inner.getMeasuredWidth(); int l = (width - innerDiameter) / 2, t = (height - innerDiameter) / 2;
        // The wrapper is laid out before the frame, so the explicit frame layout below replaces
        // whatever position the wrapper gives its child.
        inner.layout(l, t, l + innerDiameter, t + innerDiameter); if (frameClipWrapper != null) frameClipWrapper.layout(0,0,width,height);
        // Every branch measures the frame at an exact size and places it around the box centre, cx
        // and cy.
        if (frameOverlay != null) { int cx = width/2, cy = height/2;
            if ("gold_crown_host".equals(currentFrameCode)) {
                int size = CrownFrame.sizeFor(Math.max(1, innerDiameter));
                // The crown is square, and the point at CENTER_X, CENTER_Y of its size is put on
                // the box centre.
                int frameLeft = cx - Math.round(size * CrownFrame.CENTER_X);
                int frameTop = cy - Math.round(size * CrownFrame.CENTER_Y);
                frameOverlay.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
                frameOverlay.layout(frameLeft, frameTop, frameLeft + size, frameTop + size);
            } else if ("agency_owner_frame".equals(currentFrameCode)) {
                int innerPx = Math.max(1, innerDiameter);
                int frameWidth = Math.round(innerPx * AgencyProfileFrame.WIDTH_FACTOR);
                int frameHeight = Math.round(frameWidth * AgencyProfileFrame.HEIGHT_RATIO);
                // The agency frame is offset from the inner circle's top-left corner, not centred,
                // using the frame's own leftFor and topFor.
                int frameLeft = cx - innerPx / 2 + AgencyProfileFrame.leftFor(innerPx);
                int frameTop = cy - innerPx / 2 + AgencyProfileFrame.topFor(innerPx);
                frameOverlay.measure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY));
                frameOverlay.layout(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);
            } else if ("bd_frame".equals(currentFrameCode)) {
                int innerPx = Math.max(1, innerDiameter);
                int frameWidth = BlueBdFrame.widthFor(innerPx);
                int frameHeight = BlueBdFrame.heightFor(frameWidth);
                // The blue bd frame is centred both ways on the box centre.
                int frameLeft = cx - frameWidth / 2, frameTop = cy - frameHeight / 2;
                frameOverlay.measure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY));
                frameOverlay.layout(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);
            } else if ("normal_bd_frame".equals(currentFrameCode)) {
                int innerPx = Math.max(1, innerDiameter);
                int frameWidth = NormalBdFrameUi.widthFor(innerPx);
                int frameHeight = NormalBdFrameUi.heightFor(frameWidth);
                int frameLeft = cx - frameWidth / 2;
                // Horizontally centred. Vertically, the point at HOLE_Y of the frame's height sits
                // on the centre, so the hole lines up with the avatar.
                int frameTop = cy - Math.round(frameHeight * NormalBdFrameUi.HOLE_Y);
                frameOverlay.measure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY));
                frameOverlay.layout(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);
            } else if ("admin_frame".equals(currentFrameCode)) {
                int innerPx = Math.max(1, innerDiameter);
                int frameWidth = AdminFrameUi.widthFor(innerPx);
                int frameHeight = AdminFrameUi.heightFor(frameWidth);
                int frameLeft = cx - frameWidth / 2;
                // Same hole alignment as the normal bd frame, using the admin frame's own factors.
                int frameTop = cy - Math.round(frameHeight * AdminFrameUi.HOLE_Y);
                frameOverlay.measure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY));
                frameOverlay.layout(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);
            } else if (RoleFrames.handles(currentFrameCode)) {
                // Place the role frame's hole center (at holeY of its height)
                // on the avatar center.
                int innerPx = Math.max(1, innerDiameter);
                int frameWidth = RoleFrames.widthFor(currentFrameCode, innerPx);
                int frameHeight = RoleFrames.heightFor(currentFrameCode, frameWidth);
                int frameLeft = cx - frameWidth / 2;
                int frameTop = cy - Math.round(frameHeight * RoleFrames.holeY(currentFrameCode));
                frameOverlay.measure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY));
                frameOverlay.layout(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);
            } else if (genericFrame) {
                // Unknown frame resolved by name: 1.9x the avatar, centred.
                int innerPx = Math.max(1, innerDiameter);
                // Example: a 100px inner circle gives a 190px frame with its left edge at cx - 95.
                int frameSize = Math.round(innerPx * 1.9f);
                int frameLeft = cx - frameSize / 2, frameTop = cy - frameSize / 2;
                frameOverlay.measure(MeasureSpec.makeMeasureSpec(frameSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameSize, MeasureSpec.EXACTLY));
                frameOverlay.layout(frameLeft, frameTop, frameLeft + frameSize, frameTop + frameSize);
            } else {
                // The catalog ring is 3dp larger than the inner circle and centred on it.
                int frameSize = innerDiameter + dp(3), frameLeft = cx - frameSize/2, frameTop = cy - frameSize/2;
                frameOverlay.measure(MeasureSpec.makeMeasureSpec(frameSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameSize, MeasureSpec.EXACTLY));
                frameOverlay.layout(frameLeft, frameTop, frameLeft + frameSize, frameTop + frameSize);
            }
        }
    }
    /**
     * Rounds to the nearest pixel, so 2.5dp at density 2 is 5px and 0.2dp at density 2 rounds to
     * 0.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
