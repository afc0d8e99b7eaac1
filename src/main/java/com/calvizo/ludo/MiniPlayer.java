/*
 * Keeps one process-wide floating pill that stands for a minimized live room, holding the room's
 * JSON and id and, while they are set, placing a draggable bubble into the content view of each
 * screen other than the live-room and match screens. minimize or restoreFromSession sets that
 * state, and attach builds the pill, places it at a saved screen position or the default
 * bottom-start corner, and installs drag handling. A tap reopens the room through restore, and the
 * close button ends it through the controller or, without one, through a background leave request.
 * The drag position lives in shared preferences as screen coordinates. Activity and controller are
 * held only weakly.
 */
package com.calvizo.ludo;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class MiniPlayer {
    /**
     * Set as the tag of every built pill so purge can find and remove copies left in a content
     * view.
     */
    private static final String TAG = "wara_mini_bubble";

    private static final int COVER_DP = 60;
    /**
     * Eager singleton; all screens share the same room state and bubble through get().
     */
    private static final MiniPlayer INSTANCE = new MiniPlayer();

    /**
     * Implemented by the screen that owns a room; closeFromBubble hands the close to it when the
     * weak reference still resolves, otherwise it leaves the room itself.
     */
    public interface RoomController { void onCloseRoomRequested(); }

    public static MiniPlayer get() { return INSTANCE; }

    /**
     * A non-null value is the only signal that a room is minimized; isActive and attach both test
     * it.
     */
    private String roomJson = null;
    /**
     * Kept non-null (minimize maps null to empty) because it is spliced into the leave URL.
     */
    private String roomId = "";
    private WeakReference<Activity> hostActivity = new WeakReference<>(null);
    private WeakReference<RoomController> controller = new WeakReference<>(null);

    private View bubble;
    private ViewGroup host;

    private MiniPlayer() {}

    public boolean isActive() { return roomJson != null; }

    /**
     * Stores the room, drops any saved drag position so the new bubble starts in the default
     * corner, then attaches; if act is itself a room screen, attach only detaches.
     */
    public void minimize(Activity act, String json, String id, RoomController ctl) {
        roomJson = json;
        roomId = id == null ? "" : id;
        controller = new WeakReference<>(ctl);
        resetPosition(act);
        attach(act);
    }

    /**
     * Rebuilds state from the persisted RoomSession without attaching, so the caller must call
     * attach afterwards. It does nothing when a room is already held, when act is a room screen,
     * or when the stored id is missing or empty. No controller is set, so closing goes through the
     * leave-request path.
     */
    public void restoreFromSession(Activity act) {
        if (act == null || roomJson != null) return;
        if (act instanceof LiveRoomActivity || act instanceof LudoMatchActivity) return;
        String json = RoomSession.json(act);
        String id = RoomSession.id(act);
        if (json == null || id == null || id.isEmpty()) return;
        roomJson = json;
        roomId = id;
        controller = new WeakReference<>(null);
        resetPosition(act);
    }

    /**
     * Removing both keys makes applySavedPosition read the default -1 and fall back to the default
     * corner; preference errors are ignored.
     */
    private void resetPosition(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().remove(KEY_X).remove(KEY_Y).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Forgets the room and controller and removes the bubble; nothing persisted is touched here.
     */
    public void clear() {
        roomJson = null;
        roomId = "";
        controller = new WeakReference<>(null);
        detach();
    }

    // --- attach / detach ---
    public void attach(final Activity act) {
        // Requires a held room and a non-room screen. Attaching to the same root that already
        // holds the bubble is a no-op, so calling this on each resume does not rebuild it.
        if (roomJson == null) return;
        if (act == null) return;
        if (act instanceof LiveRoomActivity || act instanceof LudoMatchActivity) { detach(); return; }

        final ViewGroup root = act.findViewById(android.R.id.content);
        if (root == null) return;
        if (root == host && bubble != null && bubble.getParent() == root) return;

        // detach pulls the bubble off the previous screen and purge removes any tagged pill left
        // in this root, so at most one pill shows.
        detach();
        purge(root);

        final View view = build(act);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Default spot: bottom-start, 12dp from the left and 96dp above the bottom; setAbsolute
        // later switches to top-start margins.
        lp.gravity = Gravity.BOTTOM | Gravity.START;
        lp.leftMargin = dp(act, 12);
        lp.bottomMargin = dp(act, 96);
        root.addView(view, lp);

        bubble = view;
        host = root;
        hostActivity = new WeakReference<>(act);

        // Starts hidden at 90% scale. With a saved position the reveal waits until after
        // placement, so the pill does not flash at the default corner first.
        view.setAlpha(0f);
        view.setScaleX(0.9f);
        view.setScaleY(0.9f);

        boolean restored = applySavedPosition(act, view, root);
        if (!restored) reveal(view);

        installDrag(act, view, root);
    }

    /**
     * Saved values are screen coordinates. They are converted inside post, after layout, when the
     * root's location and sizes are valid. Example: saved (300, 900) with the root at screen (0,
     * 80) gives local (300, 820), then setAbsolute clamps it. A saved value of -1 means none; 0 is
     * a valid position.
     */
    private boolean applySavedPosition(final Activity act, final View view, final ViewGroup root) {
        SharedPreferences sp = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final int x = sp.getInt(KEY_X, -1);
        final int y = sp.getInt(KEY_Y, -1);
        if (x < 0 || y < 0) return false;

        view.post(() -> {
            int[] rootLoc = new int[2];
            root.getLocationOnScreen(rootLoc);
            int localX = x - rootLoc[0];
            int localY = y - rootLoc[1];
            setAbsolute(view, root, localX, localY);
            reveal(view);
        });
        return true;
    }

    /**
     * Grows and fades the pill to full size over 220ms.
     */
    private void reveal(View view) {
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start();
    }

    // --- pull to move ---
    private static final String PREFS = "wara_mini_player";
    /**
     * Both keys must be present and non-negative for a saved position to apply.
     */
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";

    /**
     * Moves the pill with translation while dragging and commits the result to layout margins on
     * release. Taps are turned into clicks by hand, because the listener consumes every DOWN.
     */
    private void installDrag(final Activity act, final View view, final ViewGroup root) {
        // Movement up to this many pixels still counts as a tap.
        final int slop = ViewConfiguration.get(act).getScaledTouchSlop();
        view.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state, reset on each DOWN.
            float downRawX, downRawY;
            int startLeft, startTop;
            long downTime;
            boolean dragging;

            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = e.getRawX();
                        downRawY = e.getRawY();
                        downTime = System.currentTimeMillis();
                        // Layout position at press time; translations during the drag are offsets
                        // from it.
                        startLeft = v.getLeft();
                        startTop = v.getTop();
                        dragging = false;
                        // Stops the reveal animation so it does not fight the drag, and shows the
                        // bubble at full size and opacity.
                        v.animate().cancel();
                        v.setAlpha(1f);
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                        return true;

                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - downRawX;
                        float dy = e.getRawY() - downRawY;
                        // Once past the slop on either axis, the gesture stays a drag until UP or
                        // CANCEL.
                        if (!dragging && (Math.abs(dx) > slop || Math.abs(dy) > slop)) dragging = true;
                        if (dragging) {
                            // Clamps the pill inside the root. Example: root 1080 wide, pill 300
                            // wide gives w = 780; startLeft 700 with dx 200 gives 900, clamped to
                            // 780, so translationX is 80.
                            int w = Math.max(0, root.getWidth() - v.getWidth());
                            int h = Math.max(0, root.getHeight() - v.getHeight());
                            int newLeft = Math.max(0, Math.min(w, Math.round(startLeft + dx)));
                            int newTop = Math.max(0, Math.min(h, Math.round(startTop + dy)));
                            v.setTranslationX(newLeft - startLeft);
                            v.setTranslationY(newTop - startTop);
                        }
                        return true;
                    }

                    // A drag is committed as layout position plus translation and saved. A
                    // non-drag release under 380ms calls performClick, which fires the pill's
                    // click listener (restore). Longer presses do nothing.
                    case MotionEvent.ACTION_UP:
                        if (dragging) {
                            int left = Math.round(view.getLeft() + view.getTranslationX());
                            int top = Math.round(view.getTop() + view.getTranslationY());
                            setAbsolute(view, root, left, top);
                            savePosition(act, view, left, top);
                        } else if (System.currentTimeMillis() - downTime < 380) {
                            v.performClick();
                        }
                        dragging = false;
                        return true;

                    // A cancelled drag still keeps where it got to, but a cancel never counts as a
                    // tap.
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            int left = Math.round(view.getLeft() + view.getTranslationX());
                            int top = Math.round(view.getTop() + view.getTranslationY());
                            setAbsolute(view, root, left, top);
                            savePosition(act, view, left, top);
                        }
                        dragging = false;
                        return true;
                }
                // Other actions, such as extra pointers, are not consumed.
                return false;
            }
        });
    }

    /**
     * Clamps again against the current sizes, anchors the pill top-start by margins, and zeroes
     * the translation, so after relayout it sits where it was drawn. The default bottom margin is
     * cleared so it cannot offset the new spot.
     */
    private void setAbsolute(View view, ViewGroup root, int left, int top) {
        int w = Math.max(0, root.getWidth() - view.getWidth());
        int h = Math.max(0, root.getHeight() - view.getHeight());
        left = Math.max(0, Math.min(w, left));
        top = Math.max(0, Math.min(h, top));
        FrameLayout.LayoutParams l;
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            l = (FrameLayout.LayoutParams) view.getLayoutParams();
        } else {
            // Fallback in case the pill's params are not FrameLayout params.
            l = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        l.gravity = Gravity.TOP | Gravity.START;
        l.leftMargin = left;
        l.topMargin = top;
        l.rightMargin = 0;
        l.bottomMargin = 0;
        view.setLayoutParams(l);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    /**
     * Adds the parent's on-screen location so the stored point is in screen coordinates, which
     * applySavedPosition maps back into whatever root the next screen has. Errors, including a
     * parent that is not a View, are ignored.
     */
    private void savePosition(Activity act, View view, int localLeft, int localTop) {
        try {
            View parent = (View) view.getParent();
            if (parent == null) return;
            int[] rootLoc = new int[2];
            parent.getLocationOnScreen(rootLoc);
            act.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit()
               .putInt(KEY_X, rootLoc[0] + localLeft)
               .putInt(KEY_Y, rootLoc[1] + localTop)
               .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Removes only the view and its host references; the room state stays, so a later attach
     * rebuilds the pill.
     */
    public void detach() {
        if (bubble != null) {
            bubble.animate().cancel();
            ViewGroup parent = bubble.getParent() instanceof ViewGroup
                    ? (ViewGroup) bubble.getParent() : null;
            if (parent != null) parent.removeView(bubble);
        }
        bubble = null;
        host = null;
        hostActivity = new WeakReference<>(null);
    }

    /**
     * Compares by identity, so destroying a screen that is not the host leaves the bubble in
     * place.
     */
    public void onActivityDestroyed(Activity act) {
        Activity a = hostActivity.get();
        if (a == act) detach();
    }

    private void purge(ViewGroup root) {
        // Walks backwards so removing a child does not shift the indices still to be visited.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            Object tag = root.getChildAt(i).getTag();
            if (TAG.equals(tag)) root.removeViewAt(i);
        }
    }

    // --- restore / close ---
    private void restore(Activity act) {
        // Captured before clear, which wipes these fields.
        String json = roomJson;
        String id = roomId;
        RoomController ctl = controller.get();

        // No room held: just remove any stale pill.
        if (json == null) {
            detach();
            return;
        }

        // clear drops the controller, so it is put back right after; the reopened room screen can
        // still reach it while the minimized state is gone. On any launch failure the state is
        // restored, the live-room flag reset and the bubble reattached.
        clear();
        controller = new WeakReference<>(ctl);
        NavHelper.setLiveRoomActive(true);
        try {
            Intent i = new Intent(act, LiveRoomActivity.class);
            i.putExtra("roomJson", json);
            // Brings an existing room screen forward instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            act.startActivity(i);
            playOpenTransition(act);
        } catch (Exception ex) {
            roomJson = json;
            roomId = id;
            controller = new WeakReference<>(ctl);
            NavHelper.setLiveRoomActive(false);
            attach(act);
        }
    }

    /**
     * Captures controller, id and application context before clear. With a live controller the
     * owning screen handles the close. Without one, the persisted session and last-screen record
     * are cleared here, and a leave request is posted on a new thread, skipped for an empty id,
     * with errors ignored. Only the application context goes to the thread.
     */
    private void closeFromBubble(Activity act) {
        final RoomController ctl = controller.get();
        final String rid = roomId;
        final Context appCtx = act.getApplicationContext();

        clear();

        if (ctl == null) {
            RoomSession.clear(appCtx);
            LastScreen.clearRoom(appCtx);
        }

        if (ctl != null) {
            ctl.onCloseRoomRequested();
        } else {
            new Thread(() -> {
                try {
                    Session.load(appCtx);
                    if (rid != null && !rid.isEmpty()) {
                        ApiClient.post("/api/rooms/" + rid + "/leave", new JSONObject());
                    }
                } catch (Exception ignored) {}
            }).start();
        }
    }

    /**
     * Uses overrideActivityTransition on API 34 and up, overridePendingTransition below; any
     * failure falls back to the platform fade.
     */
    private void playOpenTransition(Activity act) {
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                act.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN,
                        R.anim.room_open_in, R.anim.room_open_out);
            } else {
                act.overridePendingTransition(R.anim.room_open_in, R.anim.room_open_out);
            }
        } catch (Throwable t) {
            try { act.overridePendingTransition(
                    android.R.anim.fade_in, android.R.anim.fade_out); } catch (Throwable ignored) {}
        }
    }

    // --- build the floating pill: live cover, open on tap, and a small close button ---
    private View build(final Activity act) {
        // Assembles, left to right, the cover frame, a column with the LIVE badge above the title,
        // and the close button. A tap on the pill body reopens the room.
        final LinearLayout pill = new LinearLayout(act);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(act, 6), dp(act, 6), dp(act, 6), dp(act, 6));

        pill.setMinimumHeight(dp(act, 76));
        // Lets purge recognise this view in any root.
        pill.setTag(TAG);
        pill.setClickable(true);
        pill.setFocusable(true);
        pill.setContentDescription("Minimized room. Tap to reopen.");

        // Plate gradient runs left to right, purple into navy, with a cyan outline.
        GradientDrawable plate = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        ThemeColors.withAlpha(ThemeColors.PURPLE, 242),
                        ThemeColors.withAlpha(ThemeColors.BG_NAVY2, 250)});
        plate.setCornerRadius(dp(act, 38));
        plate.setStroke(dp(act, 1), ThemeColors.withAlpha(ThemeColors.CYAN_BRIGHT, 215));
        pill.setBackground(plate);
        pill.setElevation(dp(act, 14));

        // Mask has the plate's corner radius so the touch ripple stays inside the rounded shape;
        // failures setting the foreground are ignored and the pill simply has no ripple.
        GradientDrawable rippleMask = new GradientDrawable();
        rippleMask.setCornerRadius(dp(act, 38));
        rippleMask.setStroke(dp(act, 1), ThemeColors.CYAN_BRIGHT);
        rippleMask.setColor(Color.WHITE);
        try {
            pill.setForeground(new RippleDrawable(
                    ColorStateList.valueOf(ThemeColors.withAlpha(Color.WHITE, 70)),
                    null, rippleMask));
        } catch (Throwable ignored) {}

        pill.addView(coverFrame(act));

        LinearLayout column = new LinearLayout(act);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cl.leftMargin = dp(act, 11);
        cl.rightMargin = dp(act, 4);
        column.setLayoutParams(cl);

        LinearLayout live = new LinearLayout(act);
        live.setOrientation(LinearLayout.HORIZONTAL);
        live.setGravity(Gravity.CENTER_VERTICAL);
        live.setPadding(dp(act, 7), dp(act, 3), dp(act, 7), dp(act, 3));
        GradientDrawable liveBg = new GradientDrawable();
        liveBg.setCornerRadius(dp(act, 6));
        liveBg.setColor(ThemeColors.W_ERROR);
        live.setBackground(liveBg);
        View liveDot = new View(act);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.WHITE);
        liveDot.setBackground(dot);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(dp(act, 7), dp(act, 7));
        dl.rightMargin = dp(act, 5);
        liveDot.setLayoutParams(dl);
        // The dot keeps pulsing while the pill is on screen.
        pulse(liveDot);
        live.addView(liveDot);
        TextView liveTxt = new TextView(act);
        liveTxt.setText("LIVE");
        liveTxt.setTextSize(9);
        liveTxt.setTextColor(Color.WHITE);
        liveTxt.setTypeface(null, Typeface.BOLD);
        liveTxt.setLetterSpacing(0.16f);
        live.addView(liveTxt);
        column.addView(live);

        TextView title = new TextView(act);
        title.setText(roomTitle());
        title.setTextSize(14);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Long titles stop at 158dp and end in an ellipsis on one line.
        title.setMaxWidth(dp(act, 158));
        LinearLayout.LayoutParams txl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txl.topMargin = dp(act, 3);
        title.setLayoutParams(txl);
        column.addView(title);

        pill.addView(column);

        TextView close = new TextView(act);
        close.setText("\u2715");
        close.setTextSize(15);
        close.setTextColor(ThemeColors.withAlpha(Color.WHITE, 215));
        close.setGravity(Gravity.CENTER);
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(ThemeColors.withAlpha(Color.BLACK, 105));
        close.setBackground(closeBg);
        LinearLayout.LayoutParams cll = new LinearLayout.LayoutParams(dp(act, 36), dp(act, 36));
        cll.leftMargin = dp(act, 4);
        cll.rightMargin = dp(act, 4);
        close.setLayoutParams(cll);
        close.setContentDescription("Close room");
        // The close button has its own listener, so it closes the room instead of reopening it.
        close.setOnClickListener(v -> closeFromBubble(act));
        pill.addView(close);

        // Reached from the drag listener's performClick on a short tap.
        View.OnClickListener open = v -> restore(act);
        pill.setOnClickListener(open);

        return pill;
    }

    // --- live room cover over a soft fallback initial ---
    private FrameLayout coverFrame(final Activity act) {
        // Clips to an 11dp rounded outline. The initial letter sits under the cover image, so it
        // shows whenever no image is loaded.
        final FrameLayout frame = new FrameLayout(act);
        frame.setClipToOutline(true);
        frame.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(act, 11));
            }
        });
        frame.setBackground(RoomToolkit.gradient(
                act, RoomToolkit.presetColors("Constellation"), 11));

        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(dp(act, COVER_DP), dp(act, COVER_DP));
        frame.setLayoutParams(fl);

        TextView ch = new TextView(act);
        ch.setText(roomInitial());
        ch.setTextSize(24);
        ch.setTextColor(ThemeColors.withAlpha(Color.WHITE, 205));
        ch.setTypeface(null, Typeface.BOLD);
        ch.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ch.setLayoutParams(cl);
        frame.addView(ch);

        ImageView cover = new ImageView(act);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cover.setLayoutParams(il);
        frame.addView(cover);

        String url = coverUrl();
        // Only a resolvable URL is loaded; an empty one leaves the initial visible.
        if (!url.isEmpty()) RoomToolkit.loadImage(act, cover, url);

        return frame;
    }

    /**
     * Two infinite 950ms animators scale the dot to 1.35x and back. They are cancelled when the
     * dot leaves the window and restarted on reattach if not running.
     */
    private void pulse(View dotView) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(dotView, View.SCALE_X, 1f, 1.35f, 1f);
        oa.setDuration(950);
        oa.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator ob = ObjectAnimator.ofFloat(dotView, View.SCALE_Y, 1f, 1.35f, 1f);
        ob.setDuration(950);
        ob.setRepeatCount(ValueAnimator.INFINITE);
        oa.start();
        ob.start();
        dotView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { if (!oa.isStarted()) { oa.start(); ob.start(); } }
            @Override public void onViewDetachedFromWindow(View v) { oa.cancel(); ob.cancel(); }
        });
    }

    /**
     * Parses on every call; a null or malformed roomJson yields an empty object so callers fall
     * back to defaults.
     */
    private JSONObject room() {
        try { return new JSONObject(roomJson == null ? "{}" : roomJson); }
        catch (Exception e) { return new JSONObject(); }
    }

    private String roomTitle() {
        String t = room().optString("title", "");
        // A missing or empty title becomes "Live room".
        return (t == null || t.isEmpty()) ? "Live room" : t;
    }

    private String roomInitial() {
        String t = roomTitle().trim();
        // First character upper-cased. A title of only spaces trims to empty and gives "L", as
        // does the fallback title.
        return t.isEmpty() ? "L" : t.substring(0, 1).toUpperCase();
    }

    /**
     * Reads "cover", then "coverUrl". A path such as "/uploads/a.jpg" is prefixed with the server
     * base URL, a value starting with "http" is used as is, and anything else gives empty, so no
     * image is loaded.
     */
    private String coverUrl() {
        try {
            JSONObject r = room();
            String c = r.optString("cover", "");
            if (c.isEmpty()) c = r.optString("coverUrl", "");
            if (c.startsWith("/uploads/")) return ServerConfig.baseUrl() + c;
            if (c.startsWith("http")) return c;
            return "";
        } catch (Exception e) { return ""; }
    }

    private int dp(Context c, int v) {
        // Scales dp to pixels and rounds; at density 2.75, 12dp gives 33px.
        return Math.round(c.getResources().getDisplayMetrics().density * v);
    }
}
