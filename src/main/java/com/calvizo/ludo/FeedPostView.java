/*
 * Builds one feed post card in code and fills it from a post JSON object: a header with avatar,
 * name, badges and time, an optional swipeable image carousel with page dots and a gift button, an
 * action row, and text lines for likes, caption and comments. The card has no network logic. Each
 * post action goes to the Listener together with the post last passed to bind, and that post
 * changes only through bind. Every handler checks the post for null, so nothing fires before the
 * first bind. Double taps on the photo are detected in dispatchTouchEvent. Header padding is
 * recomputed whenever the avatar reports a frame change, and recycle empties the carousel when the
 * card is reused.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Feed post card with an image carousel, action row and avatar-frame-aware header padding. */
final class FeedPostView extends LinearLayout {
    /**
     * Callbacks through which the card hands user actions outward; each receives this card and the
     * JSONObject from the last bind. For onLike the boolean is the requested new state: toggleLike
     * passes the inverse of the post's "liked" flag, and a double tap on the photo passes true.
     */
    interface Listener {
        void onLike(FeedPostView view, JSONObject post, boolean like);
        void onComments(FeedPostView view, JSONObject post);
        void onShare(FeedPostView view, JSONObject post);
        void onSave(FeedPostView view, JSONObject post);
        void onGift(FeedPostView view, JSONObject post);
        void onEdit(FeedPostView view, JSONObject post);
        void onDelete(FeedPostView view, JSONObject post);
        void onReport(FeedPostView view, JSONObject post);
        void onOpenProfile(FeedPostView view, JSONObject post);
    }

    private final Activity activity;
    private final Listener listener;
    /**
     * Feeds the carousel; its URL list is replaced wholesale on every bind and on recycle.
     */
    private final ImagePagerAdapter imageAdapter = new ImagePagerAdapter();
    /**
     * Makes the horizontal carousel settle on one image per swipe, giving pager-like paging.
     */
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();

    private final LinearLayout head;
    private final FrameLayout avatarBox;
    private final CircleAvatar avatarCircle;
    private final TextView nameView;
    private final LinearLayout badgeRow;
    private final TextView metaView;
    private final FrameLayout moreBox;
    private final PremiumIcons moreIcon;
    private final FrameLayout mediaBox;
    private final RecyclerView carousel;
    private final LinearLayout dots;
    private final PremiumIcons heartIcon;
    private final PremiumIcons likeIcon;
    private final TextView likeCount;
    private final PremiumIcons commentIcon;
    private final TextView commentCount;
    private final PremiumIcons shareIcon;
    /**
     * Gift button in the action row, shown only when the post has no images; with images, the gift
     * button over the media is visible instead.
     */
    private LinearLayout footerGiftGroup;
    private final PremiumIcons saveIcon;
    private final TextView likesLine;
    private final TextView captionView;
    private final TextView commentsLink;

    /**
     * Post from the last bind; while null, every action handler does nothing.
     */
    private JSONObject post;
    /**
     * Viewer id compared with the post's userId in showMenu to decide whether Edit and Delete
     * appear.
     */
    private String currentUserId;
    /**
     * Kept for applyFrameInsets, which derives the frame code from it, and for the full-screen
     * avatar viewer.
     */
    private String avatarUrl = "";
    /**
     * Number of distinct image URLs from readImages; zero hides the whole media box.
     */
    private int imageCount;
    /**
     * Uptime in milliseconds of the previous single tap on the photo, reset to 0 once a double tap
     * is used so a third tap starts a new pair; lastTapX and lastTapY hold where it landed.
     */
    private long lastTapAt;
    private float lastTapX;
    private float lastTapY;
    /**
     * Time and position of the current gesture's ACTION_DOWN, compared at ACTION_UP to decide
     * whether the gesture was a tap.
     */
    private long downAt;
    private float downX;
    private float downY;
    /**
     * Options popup last shown; its menu rows dismiss it before running their action.
     */
    private PopupWindow menuPopup;

    /**
     * Builds the whole view tree once; bind later changes only content and visibility. The order
     * of addView calls on this vertical layout fixes the card order: header, media, actions, likes
     * line, caption, comments link.
     */
    FeedPostView(Activity activity, Listener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackground(Lux.sheen(ThemeColors.CARD_NAVY, dp(20), ThemeColors.withAlpha(ThemeColors.NEO_CYAN, 55), 1));
        setClipToPadding(false);

        head = new LinearLayout(activity);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(14), dp(12), dp(6), dp(2));
        // The header and avatar box turn off clipping so a frame drawn larger than the 44dp avatar
        // can spill outside it; applyFrameInsets then pads the header to keep that spill inside
        // the card.
        head.setClipChildren(false);
        head.setClipToPadding(false);

        avatarBox = new FrameLayout(activity);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setColor(ThemeColors.CARD_NAVY_ALT);
        avatarBg.setStroke(dp(1), ThemeColors.withAlpha(ThemeColors.NEO_CYAN, 120));
        avatarBox.setBackground(avatarBg);
        avatarBox.setClipChildren(false);
        avatarBox.setClipToOutline(false);

        avatarCircle = new CircleAvatar(activity);
        avatarCircle.setInset(4f);
        // Whenever the avatar's frame changes, the header padding is recomputed from the current
        // avatarUrl.
        avatarCircle.setFrameChangedListener(this::applyFrameInsets);
        avatarBox.addView(avatarCircle, new FrameLayout.LayoutParams(-1, -1));
        // A tap opens the profile through the listener, while a long press opens the local zoom
        // viewer; returning true marks the long press as handled.
        avatarBox.setOnClickListener(v -> openProfile());
        avatarBox.setOnLongClickListener(v -> {
            showAvatarViewer();
            return true;
        });
        head.addView(avatarBox, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout who = new LinearLayout(activity);
        who.setOrientation(VERTICAL);
        who.setPadding(dp(10), 0, dp(6), 0);
        LinearLayout nameRow = new LinearLayout(activity);
        nameRow.setOrientation(HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameView = text("", 15, Color.WHITE, true);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setOnClickListener(v -> openProfile());
        // Zero width with weight 1 gives the name the space left over, so a long name ellipsizes
        // instead of pushing the badges off the row.
        nameRow.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
        badgeRow = new LinearLayout(activity);
        badgeRow.setOrientation(HORIZONTAL);
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.addView(badgeRow);
        who.addView(nameRow);
        metaView = text("", 11, ThemeColors.TEXT_MUTED);
        metaView.setPadding(0, dp(3), 0, 0);
        who.addView(metaView);
        head.addView(who, new LinearLayout.LayoutParams(0, -2, 1));

        moreBox = new FrameLayout(activity);
        moreBox.setContentDescription("Post options");
        moreBox.setClickable(true);
        moreIcon = new PremiumIcons(activity);
        moreIcon.setIcon(5);
        moreBox.addView(moreIcon, new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        // The 46dp box is the touch target for the options menu and also its anchor.
        moreBox.setOnClickListener(this::showMenu);
        head.addView(moreBox, new LinearLayout.LayoutParams(dp(46), dp(46)));
        addView(head);

        mediaBox = new FrameLayout(activity);
        GradientDrawable mediaBg = new GradientDrawable();
        mediaBg.setColor(Color.rgb(5, 10, 22));
        mediaBg.setCornerRadius(dp(20));
        mediaBox.setBackground(mediaBg);
        // Clipping to the rounded background outline makes carousel images follow the 20dp
        // corners.
        mediaBox.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        mediaBox.setClipToOutline(true);
        carousel = new RecyclerView(activity);
        carousel.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        carousel.setAdapter(imageAdapter);
        carousel.setOverScrollMode(OVER_SCROLL_NEVER);
        carousel.setClipToPadding(true);
        // The carousel does not take part in nested scrolling with an enclosing scrolling parent.
        carousel.setNestedScrollingEnabled(false);
        snapHelper.attachToRecyclerView(carousel);
        mediaBox.addView(carousel, new FrameLayout.LayoutParams(-1, -1));

        heartIcon = new PremiumIcons(activity);
        heartIcon.setIcon(1);
        heartIcon.setFilled(true);
        // The big heart stays transparent and not clickable, so it never takes taps meant for the
        // carousel; animateHeart plays it on a double tap.
        heartIcon.setClickable(false);
        heartIcon.setAlpha(0f);
        mediaBox.addView(heartIcon, new FrameLayout.LayoutParams(dp(124), dp(124), Gravity.CENTER));

        // Page dots sit along the bottom of the images; buildDots creates them and updateDots
        // highlights the current one.
        dots = new LinearLayout(activity);
        dots.setOrientation(HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        dots.setPadding(0, 0, 0, dp(10));
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        mediaBox.addView(dots, dotLp);

        // Gift button over the top end corner of the media; it is visible only while the media box
        // is, which means only when there are images.
        android.widget.ImageView gift = new android.widget.ImageView(activity);
        gift.setImageResource(R.drawable.gift);
        gift.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        gift.setPadding(dp(7), dp(7), dp(7), dp(7));
        GradientDrawable giftBg = new GradientDrawable();
        giftBg.setShape(GradientDrawable.OVAL);
        giftBg.setColor(0xCC0B1220);
        giftBg.setStroke(dp(1), ThemeColors.GOLD_BRIGHT);
        gift.setBackground(giftBg);
        gift.setContentDescription("Send gift");
        gift.setElevation(dp(5));
        FrameLayout.LayoutParams giftLp = new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.END | Gravity.TOP);
        giftLp.topMargin = dp(10);
        giftLp.rightMargin = dp(10);
        mediaBox.addView(gift, giftLp);
        gift.setOnClickListener(v -> {
            if (post != null) listener.onGift(this, post);
        });
        addView(mediaBox);

        // Dots refresh on every scroll step and again once scrolling settles, so the highlight
        // follows the snapped image.
        carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) updateDots();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateDots();
            }
        });

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(dp(10), dp(3), dp(10), dp(1));
        likeIcon = icon(1);
        likeIcon.setContentDescription("Like");
        likeCount = countText();
        // A like tap plays the burst and asks the listener to flip the like state; the filled icon
        // and count change only on the next bind.
        LinearLayout likeGroup = actionGroup(likeIcon, likeCount, v -> {
            likeIcon.burst();
            toggleLike();
        });
        actions.addView(likeGroup);
        commentIcon = icon(2);
        commentIcon.setContentDescription("Comments");
        commentCount = countText();
        LinearLayout commentGroup = actionGroup(commentIcon, commentCount, v -> openComments());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.leftMargin = dp(4);
        actions.addView(commentGroup, cp);
        shareIcon = icon(3);
        shareIcon.setContentDescription("Share");
        LinearLayout shareGroup = actionGroup(shareIcon, null, v -> {
            if (post != null) listener.onShare(this, post);
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.leftMargin = dp(4);
        actions.addView(shareGroup, sp);

        // actionGroup accepts only a PremiumIcons, so this ImageView-based gift button repeats the
        // same 48dp minimum touch target by hand.
        footerGiftGroup = new LinearLayout(activity);
        footerGiftGroup.setGravity(Gravity.CENTER);
        footerGiftGroup.setMinimumWidth(dp(48));
        footerGiftGroup.setMinimumHeight(dp(48));
        footerGiftGroup.setPadding(dp(2), 0, dp(2), 0);
        android.widget.ImageView footerGift = new android.widget.ImageView(activity);
        footerGift.setImageResource(R.drawable.gift);
        footerGift.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        footerGift.setPadding(dp(3), dp(3), dp(3), dp(3));
        footerGiftGroup.addView(footerGift, new LinearLayout.LayoutParams(dp(25), dp(25)));
        footerGiftGroup.setContentDescription("Send gift");
        footerGiftGroup.setClickable(true);
        footerGiftGroup.setFocusable(true);
        footerGiftGroup.setOnClickListener(v -> {
            if (post != null) listener.onGift(this, post);
        });
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
        gp.leftMargin = dp(4);
        actions.addView(footerGiftGroup, gp);

        // The weighted spacer takes all free width and pushes the save button to the far end of
        // the row.
        View spacer = new View(activity);
        actions.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        saveIcon = icon(4);
        saveIcon.setContentDescription("Save post");
        LinearLayout saveGroup = actionGroup(saveIcon, null, v -> {
            if (post != null) listener.onSave(this, post);
        });
        actions.addView(saveGroup);
        addView(actions);

        likesLine = text("", 12, Color.WHITE, true);
        likesLine.setPadding(dp(14), dp(3), dp(14), 0);
        addView(likesLine);
        captionView = text("", 15, Color.WHITE);
        captionView.setPadding(dp(14), dp(4), dp(14), 0);
        captionView.setLineSpacing(0, 1.08f);
        addView(captionView);
        commentsLink = text("", 12, ThemeColors.TEXT_MUTED);
        commentsLink.setPadding(dp(14), dp(5), dp(14), dp(12));
        commentsLink.setOnClickListener(v -> openComments());
        addView(commentsLink);
    }

    /**
     * Creates a PremiumIcons showing the given type number; used for the action row and for the
     * menu rows.
     */
    private PremiumIcons icon(int type) {
        PremiumIcons v = new PremiumIcons(activity);
        v.setIcon(type);
        return v;
    }

    /**
     * Bold count label that starts at "0" and is overwritten by bindActions.
     */
    private TextView countText() {
        TextView v = new TextView(activity);
        v.setText("0");
        v.setTextSize(12.5f);
        v.setTypeface(null, Typeface.BOLD);
        v.setTextColor(Color.WHITE);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setPadding(dp(5), 0, dp(2), 0);
        v.setIncludeFontPadding(false);
        return v;
    }

    /**
     * Wraps an icon and an optional count into one clickable row of at least 48dp each way, so the
     * whole group is the touch target; a null count gives an icon-only button.
     */
    private LinearLayout actionGroup(PremiumIcons icon, TextView count, View.OnClickListener click) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(HORIZONTAL);
        group.setGravity(Gravity.CENTER_VERTICAL);
        group.setMinimumWidth(dp(48));
        group.setMinimumHeight(dp(48));
        group.setPadding(dp(2), 0, dp(2), 0);
        group.setClickable(true);
        group.setFocusable(true);
        group.addView(icon, new LinearLayout.LayoutParams(dp(25), dp(25)));
        if (count != null) group.addView(count);
        group.setOnClickListener(click);
        return group;
    }

    /**
     * Watches each touch on the card before its children see it, without consuming it, to find
     * double taps on the photo. super is still called for every event, so carousel swipes and
     * button clicks behave normally. This runs only while the media box is visible.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mediaBox != null && mediaBox.getVisibility() == VISIBLE) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
                downAt = SystemClock.uptimeMillis();
            } else if (action == MotionEvent.ACTION_UP) {
                long now = SystemClock.uptimeMillis();
                // Only the vertical range is checked: the media box spans the card width, and its
                // top and bottom are in this card's coordinates, the same as the event's.
                boolean inPhoto = ev.getY() >= mediaBox.getTop() && ev.getY() <= mediaBox.getBottom();
                // A tap must lift within 430ms and drift less than 18dp on each axis; for example,
                // down at 1000ms and up at 1300ms with 5dp drift is a tap, while up at 1500ms is
                // not.
                boolean tap = inPhoto && now - downAt < 430
                        && Math.abs(ev.getX() - downX) < dp(18)
                        && Math.abs(ev.getY() - downY) < dp(18);
                if (tap) {
                    // A second tap close in time and place counts as a double tap: like the post.
                    if (now - lastTapAt < 900
                            && Math.abs(ev.getX() - lastTapX) < dp(80)
                            && Math.abs(ev.getY() - lastTapY) < dp(80)) {
                        // Clearing the stored tap means a third quick tap starts a new pair
                        // instead of liking again.
                        lastTapAt = 0;
                        animateHeart();
                        // The heart always plays, but a like is requested only if the post is not
                        // already liked, so a double tap never unlikes.
                        if (post != null && !post.optBoolean("liked")) listener.onLike(this, post, true);
                    } else {
                        // First tap of a possible pair; the second must come within 900ms and
                        // 80dp. For example, a first tap at 2000ms followed by one at 2600ms 40dp
                        // away is a double, while a second tap at 3000ms becomes the new first
                        // tap.
                        lastTapAt = now;
                        lastTapX = ev.getX();
                        lastTapY = ev.getY();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Works out how far the avatar's decorative frame paints above and below the 44dp avatar box,
     * then grows the header's top and bottom padding by that overflow. Each known frame code
     * yields the frame height, its top edge relative to the box top, and the painted fractions of
     * its height. An empty or unhandled code restores the base padding of 14, 12, 6 and 2dp.
     */
    private void applyFrameInsets() {
        if (head == null) return;
        String code = FrameCatalog.frameForAvatar(avatarUrl);
        if (code.isEmpty()) {
            head.setPadding(dp(14), dp(12), dp(6), dp(2));
            return;
        }
        // Pixel geometry: the box is 44dp, the inner size passed to the frame helpers is 8dp
        // smaller, and cx and cy are the box centre.
        int outer = dp(44);
        int inner = outer - dp(8);
        int cx = outer / 2;
        int cy = outer / 2;
        int width;
        int height;
        // Fractions of the frame height that are actually painted.
        float visibleTop;
        float visibleBottom;
        // Y of the frame's top edge relative to the avatar box top; it is negative when the frame
        // rises above the box.
        int top;
        if ("gold_crown_host".equals(code)) {
            width = height = CrownFrame.sizeFor(Math.max(1, inner));
            // The crown frame is square and placed so that the point at its CENTER_Y fraction
            // falls on the box centre.
            top = cy - Math.round(width * CrownFrame.CENTER_Y);
            visibleTop = 0.005f;
            visibleBottom = 0.984f;
        } else if ("agency_owner_frame".equals(code)) {
            width = Math.round(inner * AgencyProfileFrame.WIDTH_FACTOR);
            height = Math.round(width * AgencyProfileFrame.HEIGHT_RATIO);
            // The agency frame's top is measured from the inner circle's top edge, plus the offset
            // given by topFor.
            top = cy - inner / 2 + AgencyProfileFrame.topFor(inner);
            visibleTop = 0.275f;
            visibleBottom = 0.722f;
        } else if ("bd_frame".equals(code)) {
            width = BlueBdFrame.widthFor(inner);
            height = BlueBdFrame.heightFor(width);
            // The frame is centred vertically on the box.
            top = cy - height / 2;
            visibleTop = 0.008f;
            visibleBottom = 0.990f;
        } else if ("normal_bd_frame".equals(code)) {
            width = NormalBdFrameUi.widthFor(inner);
            height = NormalBdFrameUi.heightFor(width);
            // The frame's hole, at the HOLE_Y fraction of its height, is aligned with the box
            // centre; the admin and role branches do the same.
            top = cy - Math.round(height * NormalBdFrameUi.HOLE_Y);
            visibleTop = 0.025f;
            visibleBottom = 0.783f;
        } else if ("admin_frame".equals(code)) {
            width = AdminFrameUi.widthFor(inner);
            height = AdminFrameUi.heightFor(width);
            top = cy - Math.round(height * AdminFrameUi.HOLE_Y);
            visibleTop = 0.008f;
            visibleBottom = 0.997f;
        } else if (RoleFrames.handles(code)) {
            width = RoleFrames.widthFor(code, inner);
            height = RoleFrames.heightFor(code, width);
            top = cy - Math.round(height * RoleFrames.holeY(code));
            if ("country_official_frame".equals(code)) {
                visibleTop = 0.028f;
                visibleBottom = 0.974f;
            } else if ("all_country_official_frame".equals(code)) {
                visibleTop = 0.035f;
                visibleBottom = 0.971f;
            } else if ("manager_frame".equals(code)) {
                visibleTop = 0.012f;
                visibleBottom = 0.988f;
            } else {
                visibleTop = 0.013f;
                visibleBottom = 0.985f;
            }
        } else {
            head.setPadding(dp(14), dp(12), dp(6), dp(2));
            return;
        }
        // Example at density 1: with height 60, top -8 and fractions 0.1 and 0.9, paintedTop is -2
        // and paintedBottom is 46. That gives extraTop 2+2 and extraBottom 2+2, so the top padding
        // becomes 16 and the bottom 6. max(0, ...) keeps the padding from shrinking when the frame
        // stays inside the box, but the 2dp margin is still added.
        float paintedTop = top + height * visibleTop;
        float paintedBottom = top + height * visibleBottom;
        int extraTop = Math.max(0, Math.round(-paintedTop)) + dp(2);
        int extraBottom = Math.max(0, Math.round(paintedBottom - outer)) + dp(2);
        head.setPadding(dp(14), dp(12) + extraTop, dp(6), dp(2) + extraBottom);
    }

    /**
     * Copies a post into every child view. The post is stored before the null check, so bind(null)
     * turns off all handlers while the previous texts stay on screen.
     */
    void bind(JSONObject value, String viewerId) {
        post = value;
        currentUserId = viewerId;
        if (value == null) return;
        // The name comes from "name", then "username", then a fixed default.
        String name = value.optString("name", value.optString("username", "WARA User"));
        nameView.setText(name);
        // "nameColor" goes through Color.parseColor; an empty or unparseable value falls back to
        // white.
        nameView.setTextColor(parseColor(value.optString("nameColor", ""), Color.WHITE));
        // avatarUrl is stored before setAvatar, so any frame-change callback that setAvatar
        // triggers already sees the new URL in applyFrameInsets.
        avatarUrl = value.optString("avatarUrl", "");
        avatarCircle.setAvatar(name, avatarUrl);
        avatarBox.setContentDescription(name + " profile photo. Long press to view.");
        renderBadges(value);
        String time = value.optString("time", "");
        // A present, non-null "editedAt" adds an edited marker; for example, "2h" becomes "2h ·
        // edited", and an empty time becomes just "edited".
        if (value.has("editedAt") && !value.isNull("editedAt")) time = time.isEmpty() ? "edited" : time + " \u00b7 edited";
        metaView.setText(time);

        List<String> images = readImages(value);
        imageCount = images.size();
        imageAdapter.setUrls(images);
        // Without images, the media is hidden and the footer gift is shown; with images it is the
        // reverse, so exactly one gift button is visible.
        mediaBox.setVisibility(imageCount == 0 ? GONE : VISIBLE);
        if (footerGiftGroup != null) footerGiftGroup.setVisibility(imageCount == 0 ? VISIBLE : GONE);
        // Media height is the screen width minus 24dp, times 1.25, capped at 560dp. At density 1,
        // a 400px screen gives 376 → 470, while a 500px screen gives 476 → 595, which is capped to
        // 560.
        int mediaWidth = activity.getResources().getDisplayMetrics().widthPixels - dp(24);
        int mediaHeight = Math.min(dp(560), Math.round(mediaWidth * 1.25f));
        ViewGroup.LayoutParams mlp = mediaBox.getLayoutParams();
        if (mlp != null) {
            mlp.height = mediaHeight;
            mediaBox.setLayoutParams(mlp);
        }
        // Dots are rebuilt for the new count, and the carousel returns to the first image so a
        // reused card does not keep the previous post's page.
        buildDots(imageCount);
        carousel.scrollToPosition(0);
        updateDots();

        String content = value.optString("content", "");
        captionView.setText(content);
        captionView.setVisibility(content.isEmpty() ? GONE : VISIBLE);
        // Tapping the caption also opens the comments.
        captionView.setOnClickListener(v -> openComments());

        // Negative counts are clamped to 0. The likes line reads "1 like" for 1 and "5 likes" for
        // 5, and is hidden at 0, just as the comments link is.
        int likes = Math.max(0, value.optInt("likes", 0));
        int comments = Math.max(0, value.optInt("comments", 0));
        likesLine.setText(likes == 0 ? "" : likes == 1 ? "1 like" : likes + " likes");
        likesLine.setVisibility(likes == 0 ? GONE : VISIBLE);
        commentsLink.setText(comments == 0 ? "" : "View all " + comments + " comments");
        commentsLink.setVisibility(comments == 0 ? GONE : VISIBLE);
        bindActions(value.optBoolean("liked"), likes, comments, value.optBoolean("saved"));
    }

    /**
     * Liked fills the like icon and turns its count pink; saved fills the save icon and changes
     * its accessibility label.
     */
    private void bindActions(boolean liked, int likes, int comments, boolean saved) {
        likeIcon.setFilled(liked);
        likeCount.setText(String.valueOf(likes));
        likeCount.setTextColor(liked ? 0xFFFF6B9A : Color.WHITE);
        commentCount.setText(String.valueOf(comments));
        commentCount.setTextColor(Color.WHITE);
        saveIcon.setFilled(saved);
        saveIcon.setAlpha(1f);
        saveIcon.setContentDescription(saved ? "Saved" : "Save post");
    }

    /**
     * The row is cleared first so rebinding never stacks badges. An official tag takes priority
     * over the admin badge, so at most one of them shows, plus an optional SVIP badge.
     */
    private void renderBadges(JSONObject value) {
        badgeRow.removeAllViews();
        Badges.Tag official = Badges.officialTag(value.optString("officialTag", ""));
        if (official != null) badgeRow.addView(badge(official.label, official.color, ThemeColors.CARD_NAVY_ALT));
        else if ("admin".equals(value.optString("role", "user"))) badgeRow.addView(badge("ADMIN", ThemeColors.GOLD_BRIGHT, ThemeColors.GOLD_SOFT));
        if (value.optBoolean("svip")) badgeRow.addView(badge("SVIP", ThemeColors.CYAN_BRIGHT, ThemeColors.CARD_NAVY_ALT));
    }

    /**
     * Small rounded pill with a 5dp left gap from the name or the previous badge.
     */
    private TextView badge(String text, int color, int bg) {
        TextView b = text(text, 9, color, true);
        b.setPadding(dp(5), dp(2), dp(5), dp(2));
        b.setBackground(ApiClient.roundCard(bg, dp(7)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(5);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Asks for the opposite of the current "liked" flag without changing any local state.
     */
    private void toggleLike() {
        if (post == null) return;
        listener.onLike(this, post, !post.optBoolean("liked"));
    }

    private void openComments() {
        if (post != null) listener.onComments(this, post);
    }

    private void openProfile() {
        if (post != null) listener.onOpenProfile(this, post);
    }

    /**
     * The post counts as the viewer's own when currentUserId equals the string form of the post's
     * userId, so a numeric id in the JSON still matches. Own posts get Edit and Delete above
     * Report, other posts only Report. The popup is 218dp wide and shifted 170dp left, so it drops
     * below the options button toward the card. The card is shown transparent and slightly raised,
     * then animates into place over 230ms.
     */
    private void showMenu(View anchor) {
        if (post == null) return;
        boolean own = currentUserId != null && currentUserId.equals(String.valueOf(post.opt("userId")));
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(VERTICAL);
        card.setPadding(dp(7), dp(7), dp(7), dp(7));
        card.setBackground(Premium3D.glassBg(activity, Premium3D.PURPLE, Premium3D.PINK, 20));
        card.setElevation(dp(14));
        card.setCameraDistance(dp(2600));
        if (own) {
            card.addView(menuRow(6, "Edit Caption", () -> listener.onEdit(this, post)));
            card.addView(menuRow(7, "Delete Post", () -> listener.onDelete(this, post)));
        }
        card.addView(menuRow(8, "Report", () -> listener.onReport(this, post)));
        // A transparent window background lets the card's own glass background show, and outside
        // touches dismiss the popup.
        menuPopup = new PopupWindow(card, dp(218), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuPopup.setOutsideTouchable(true);
        menuPopup.setFocusable(true);
        menuPopup.setElevation(dp(16));
        menuPopup.showAsDropDown(anchor, -dp(170), dp(5));
        card.setAlpha(0f);
        card.setTranslationY(-dp(10));
        card.setScaleX(0.96f);
        card.setScaleY(0.96f);
        card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(230).start();
    }

    /**
     * Menu row of at least 48dp; the popup is dismissed before the listener callback runs.
     */
    private LinearLayout menuRow(int type, String label, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setPadding(dp(8), 0, dp(8), 0);
        row.setClickable(true);
        row.setFocusable(true);
        PremiumIcons icon = icon(type);
        row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView text = text(label, 14, Color.WHITE, true);
        text.setPadding(dp(11), 0, dp(4), 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.setOnClickListener(v -> {
            if (menuPopup != null) menuPopup.dismiss();
            action.run();
        });
        return row;
    }

    /**
     * State is reset on every call, so a repeated double tap restarts the heart small. It grows to
     * 1.15× over 190ms, fades over 480ms, and is then set to GONE.
     */
    private void animateHeart() {
        heartIcon.setVisibility(VISIBLE);
        heartIcon.setAlpha(0f);
        heartIcon.setScaleX(0.35f);
        heartIcon.setScaleY(0.35f);
        heartIcon.setRotation(-9f);
        heartIcon.setFilled(true);
        heartIcon.burst();
        heartIcon.animate().alpha(1f).scaleX(1.15f).scaleY(1.15f).rotation(0f).setDuration(190)
                .withEndAction(() -> heartIcon.animate().alpha(0f).scaleX(1.04f).scaleY(1.04f).setDuration(480)
                        .withEndAction(() -> heartIcon.setVisibility(GONE)).start())
                .start();
    }

    /**
     * Shows a larger copy of the avatar in a full-screen translucent dialog. Tapping the dark
     * background dismisses it, while the zoom container consumes its own touches so they never
     * reach that dismiss. Pinching scales the avatar between 1× and 3.2×; for example, a scale of
     * 2 with a factor of 1.8 would reach 3.6 and is clamped to 3.2. The entry animation starts
     * after show, from 0.68 scale and full transparency.
     */
    private void showAvatarViewer() {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xE6000000);
        root.setClipChildren(false);
        root.setOnClickListener(v -> dialog.dismiss());
        FrameLayout zoom = new FrameLayout(activity);
        zoom.setClipChildren(true);
        zoom.setClickable(true);
        CircleAvatar big = new CircleAvatar(activity);
        big.setAvatar(nameView.getText().toString(), avatarUrl);
        zoom.addView(big, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams zp = new FrameLayout.LayoutParams(dp(286), dp(286), Gravity.CENTER);
        root.addView(zoom, zp);
        ScaleGestureDetector scale = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float next = zoom.getScaleX() * detector.getScaleFactor();
                next = Math.max(1f, Math.min(3.2f, next));
                zoom.setScaleX(next);
                zoom.setScaleY(next);
                return true;
            }
        });
        zoom.setOnTouchListener((v, event) -> {
            scale.onTouchEvent(event);
            // Returning true consumes every touch on the avatar, so only the scale detector acts
            // on it.
            return true;
        });
        PremiumIcons close = new PremiumIcons(activity);
        close.setIcon(9);
        close.setContentDescription("Close photo");
        close.setOnClickListener(v -> dialog.dismiss());
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.END | Gravity.TOP);
        cp.setMargins(0, dp(30), dp(18), 0);
        root.addView(close, cp);
        TextView hint = text("Pinch to zoom  \u00b7  Tap outside to close", 11, Color.WHITE);
        hint.setAlpha(0.72f);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        hp.bottomMargin = dp(34);
        root.addView(hint, hp);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -1);
            window.setDimAmount(0.86f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        zoom.setScaleX(0.68f);
        zoom.setScaleY(0.68f);
        zoom.setAlpha(0f);
        zoom.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(240).start();
    }

    /**
     * Creates one 6dp dot per image with the first one highlighted; with one image or none, the
     * row is emptied and hidden.
     */
    private void buildDots(int count) {
        dots.removeAllViews();
        dots.setVisibility(count > 1 ? VISIBLE : GONE);
        if (count <= 1) return;
        for (int i = 0; i < count; i++) {
            View dot = new View(activity);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(i == 0 ? Color.WHITE : ThemeColors.withAlpha(Color.WHITE, 110));
            dot.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(6), dp(6));
            lp.setMargins(dp(3), 0, dp(3), 0);
            dots.addView(dot, lp);
        }
    }

    /**
     * The selected page is the first fully visible item; during a swipe, when none is fully
     * visible, it falls back to the first partly visible item and then to 0. New drawables are set
     * on every call.
     */
    private void updateDots() {
        if (dots.getChildCount() <= 1) return;
        LinearLayoutManager lm = (LinearLayoutManager) carousel.getLayoutManager();
        if (lm == null) return;
        int selected = lm.findFirstCompletelyVisibleItemPosition();
        if (selected < 0) selected = lm.findFirstVisibleItemPosition();
        if (selected < 0) selected = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(i == selected ? Color.WHITE : ThemeColors.withAlpha(Color.WHITE, 110));
            dot.setBackground(bg);
        }
    }

    /**
     * Collects non-empty image URLs from "images" in order and skips repeats, so [a, "", a, b]
     * gives [a, b]. Only when that list is empty does it fall back to the single "imageUrl".
     */
    private List<String> readImages(JSONObject value) {
        List<String> out = new ArrayList<>();
        JSONArray arr = value.optJSONArray("images");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String url = arr.optString(i, "");
                if (!url.isEmpty() && !out.contains(url)) out.add(url);
            }
        }
        if (out.isEmpty()) {
            String single = value.optString("imageUrl", "");
            if (!single.isEmpty()) out.add(single);
        }
        return out;
    }

    /**
     * Empties the carousel for reuse; the post, the texts and the dots stay until the next bind
     * overwrites them.
     */
    void recycle() {
        imageAdapter.setUrls(Collections.emptyList());
        imageCount = 0;
    }

    private TextView text(String value, float size, int color) {
        return text(value, size, color, false);
    }

    private TextView text(String value, float size, int color, boolean bold) {
        TextView v = new TextView(activity);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(color);
        if (bold) v.setTypeface(null, Typeface.BOLD);
        return v;
    }

    /**
     * Any parse failure, as well as a null or empty string, returns the fallback.
     */
    private int parseColor(String value, int fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try { return Color.parseColor(value); } catch (Exception e) { return fallback; }
    }

    /**
     * Converts dp to pixels with rounding; for example, 14dp at density 2.625 is 36.75, which
     * rounds to 37px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * One full-size page per URL, each loaded through ImageLoader.
     */
    private final class ImagePagerAdapter extends RecyclerView.Adapter<ImageHolder> {
        private final List<String> urls = new ArrayList<>();

        /**
         * A null list is treated as empty, and the whole carousel is refreshed.
         */
        void setUrls(List<String> next) {
            urls.clear();
            if (next != null) urls.addAll(next);
            notifyDataSetChanged();
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            android.widget.ImageView image = new android.widget.ImageView(activity);
            image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            image.setBackgroundColor(Color.rgb(5, 10, 22));
            image.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
            return new ImageHolder(image);
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            String url = urls.get(position);
            // Image labels count from 1, so position 0 is read as "Post image 1".
            holder.image.setContentDescription("Post image " + (position + 1));
            ImageLoader.loadFeedImage(activity, holder.image, url);
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }
    }

    /**
     * Holds the page's ImageView so onBindViewHolder can load into it directly.
     */
    private static final class ImageHolder extends RecyclerView.ViewHolder {
        final android.widget.ImageView image;

        ImageHolder(android.widget.ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
