/*
 * Shows party rooms, given as JSON objects, as cards in a RecyclerView, with six shimmering
 * placeholder cards during loading and an optional spinner row after the last room. Callers switch
 * modes with showSkeleton or setSkeletonVisible and fill the list with setRooms. They can then
 * pass a map keyed by room id to updateLive, which patches seat and listener data inside the
 * stored objects and posts a "seats" payload. That payload makes the bind path redraw only the
 * seat strip and online count, not the whole card. The skeleton and footer flags plus the rooms
 * list decide item count and view type. The nested views build their layouts in code, and the seat
 * strip is rebuilt only when its signature string changes.
 */
package com.calvizo.ludo;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PartyRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the same JSONObject instance held in rooms, so fields patched later by updateLive
     * are visible through it.
     */
    interface Listener { void onRoomClick(JSONObject room); }
    /**
     * Skeleton replaces every item; the footer is at most one extra item placed after the last
     * room.
     */
    private static final int TYPE_ROOM = 0, TYPE_SKELETON = 1, TYPE_FOOTER = 2;
    private static final int SKELETON_COUNT = 6;
    /**
     * Payload posted by updateLive; the payload-aware bind looks for it to run only the seat-strip
     * update.
     */
    private static final String PAYLOAD_SEATS = "seats";
    private final Activity activity;
    private final Listener listener;
    /**
     * Holds references to the caller's JSONObjects rather than copies, and updateLive writes into
     * those objects in place.
     */
    private final List<JSONObject> rooms = new ArrayList<>();
    /**
     * When true, this flag overrides both the rooms list and the footer in getItemCount and
     * getItemViewType.
     */
    private boolean skeleton;
    private boolean footer;

    PartyRoomAdapter(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Copies the references into the internal list, leaves skeleton mode and refreshes everything.
     * A null list yields no rooms, so with showFooter true the list holds only the footer row.
     */
    void setRooms(List<JSONObject> data, boolean showFooter) {
        rooms.clear();
        if (data != null) rooms.addAll(data);
        skeleton = false;
        footer = showFooter;
        notifyDataSetChanged();
    }

    /**
     * Empties the rooms and hides the footer, so getItemCount reports SKELETON_COUNT placeholders.
     */
    void showSkeleton() {
        rooms.clear();
        skeleton = true;
        footer = false;
        notifyDataSetChanged();
    }

    /**
     * Returns early when the state is unchanged, which avoids a redundant full refresh. Turning it
     * off does not restore earlier rooms: the list shows whatever rooms holds, which is empty
     * after this method or showSkeleton cleared it.
     */
    void setSkeletonVisible(boolean visible) {
        if (skeleton == visible) return;
        skeleton = visible;
        if (visible) { rooms.clear(); footer = false; }
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so a caller that changes it must also post a notify call
     * for the views to match.
     */
    List<JSONObject> rooms() { return rooms; }

    /**
     * Example: with 10 rooms and the footer on, position 10 gives true and position 9 gives false;
     * in skeleton mode it is false for any position.
     */
    boolean isFooterPosition(int position) { return !skeleton && footer && position >= rooms.size(); }

    @Override public int getItemViewType(int position) {
        if (skeleton) return TYPE_SKELETON;
        // Because the count is rooms.size() plus one, the only position that reaches this branch
        // is the single footer slot.
        if (footer && position >= rooms.size()) return TYPE_FOOTER;
        return TYPE_ROOM;
    }

    @Override public int getItemCount() {
        // Example: 10 rooms with the footer gives 11 items; skeleton mode gives 6 whatever rooms
        // holds.
        return skeleton ? SKELETON_COUNT : rooms.size() + (footer ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Skeleton and room cards get the same full-width params and 4dp margins; CardFrame
        // computes their height from the width.
        if (viewType == TYPE_SKELETON) {
            SkeletonCardView view = new SkeletonCardView(activity);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
            int m = dp(4);
            lp.setMargins(m, m, m, m);
            view.setLayoutParams(lp);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclasses; binding
            // later tells holders apart by the class of itemView, not by view type.
            return new RecyclerView.ViewHolder(view) {};
        }
        if (viewType == TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(footerView()) {};
        }
        RoomCardView view = new RoomCardView(activity);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
        int m = dp(4);
        lp.setMargins(m, m, m, m);
        view.setLayoutParams(lp);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Skeleton and footer holders need no data, so only room cards are bound. The click
        // listener is set again on every bind because a reused holder may now show a different
        // position.
        if (holder.itemView instanceof RoomCardView) {
            RoomCardView card = (RoomCardView) holder.itemView;
            final JSONObject room = rooms.get(position);
            card.bind(room);
            card.setOnClickListener(v -> listener.onRoomClick(room));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // If any queued payload is the seats tag, only the seat strip and count are refreshed, and
        // the cover reload and listener reset are skipped. Otherwise super delegates to the
        // two-argument bind for a full rebind.
        if (!payloads.isEmpty() && payloads.contains(PAYLOAD_SEATS) && holder.itemView instanceof RoomCardView) {
            ((RoomCardView) holder.itemView).bindSeats(rooms.get(position));
            return;
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Only rooms whose "id" appears in the map are examined; map entries for ids not in the list
     * are ignored. Changed data is written into the existing object, so a later full bind also
     * sees it.
     */
    void updateLive(Map<String, JSONObject> live) {
        if (live == null || live.isEmpty()) return;
        for (int i = 0; i < rooms.size(); i++) {
            JSONObject old = rooms.get(i);
            JSONObject now = live.get(old.optString("id", ""));
            if (now == null) continue;
            JSONArray oldSeats = old.optJSONArray("seatUsers");
            JSONArray newSeats = now.optJSONArray("seatUsers");
            // Missing fields fall back to the old values. Example: the old room has no seatCount
            // and 3 seatUsers, so oldTotal is 3; an update with neither field gives newTotal 3,
            // which counts as unchanged.
            int oldTotal = old.optInt("seatCount", oldSeats == null ? 0 : oldSeats.length());
            int newTotal = now.optInt("seatCount", newSeats == null ? oldTotal : newSeats.length());
            // The online figure prefers onlineNow, then listeners. If the update carries neither,
            // it inherits the old figure and so cannot by itself mark the room as changed.
            int oldOnline = old.optInt("onlineNow", old.optInt("listeners", 0));
            int newOnline = now.optInt("onlineNow", now.optInt("listeners", oldOnline));
            // Seat lists are compared by their JSON text, so reordering the same occupants counts
            // as a change. A missing new array is compared as "[]" when the old one exists.
            boolean seatsChanged = oldOnline != newOnline || oldTotal != newTotal ||
                    (oldSeats == null ? (newSeats != null && newSeats.length() > 0) :
                    !oldSeats.toString().equals(newSeats == null ? "[]" : newSeats.toString()));
            if (!seatsChanged) continue;
            // JSONObject.put declares a checked JSONException; it is swallowed here so the loop
            // continues to the remaining rooms.
            try {
                if (newSeats != null) old.put("seatUsers", newSeats);
                old.put("seatCount", newTotal);
                old.put("onlineNow", newOnline);
            } catch (Exception ignored) {}
            // Posts a partial change; the payload-aware onBindViewHolder turns it into a bindSeats
            // call on the visible card.
            notifyItemChanged(i, PAYLOAD_SEATS);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Stops the placeholder animator when its holder is recycled. Detaching also stops it, and
        // attaching starts a fresh one.
        if (holder.itemView instanceof SkeletonCardView) ((SkeletonCardView) holder.itemView).stopShimmer();
        super.onViewRecycled(holder);
    }

    /**
     * Builds a static spinner-and-label row; it takes no data, so each footer holder keeps its own
     * instance unchanged.
     */
    private View footerView() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(10), 0, dp(22));
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF8B5CF6));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(18), dp(18));
        plp.rightMargin = dp(8);
        row.addView(progress, plp);
        TextView text = new TextView(activity);
        text.setText("Loading more rooms…");
        text.setTextSize(11);
        text.setTextColor(0xFF8F84AC);
        row.addView(text);
        return row;
    }

    /**
     * Instance form for adapter-level code. The static nested views use the static dp below
     * instead, because they have no adapter reference.
     */
    private int dp(float v) { return RoomToolkit.dp(activity, v); }

    /**
     * Only paths starting with "/uploads/" get the server base prepended; any other value is
     * returned unchanged, and null or empty becomes "". Example: "/uploads/a.jpg" becomes
     * ServerConfig.baseUrl() + "/uploads/a.jpg".
     */
    private static String resolve(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        return raw.startsWith("/uploads/") ? ServerConfig.baseUrl() + raw : raw;
    }

    private static String coverUrl(JSONObject room) {
        // "cover" wins; "coverUrl" is read only when "cover" is absent or empty.
        String cover = room.optString("cover", "");
        if (cover.isEmpty()) cover = room.optString("coverUrl", "");
        return resolve(cover);
    }

    /**
     * Rounds density times dp. Example: density 2.75 and 4dp give 11 pixels.
     */
    private static int dp(Context context, float v) { return Math.round(context.getResources().getDisplayMetrics().density * v); }

    /**
     * Shared base for room and skeleton cards, so both kinds have the same proportions in the
     * grid.
     */
    private static class CardFrame extends FrameLayout {
        CardFrame(Context context) { super(context); }
        // Height is always 80% of the width; falls back to 170dp wide when unconstrained.
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // An UNSPECIFIED spec carries no usable width, so a fixed width is used. Example:
            // 170dp gives a height of 136dp; an EXACTLY 200dp width gives 160dp. The original
            // width spec is still passed to super unchanged.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = dp(getContext(), 170);
            int height = Math.round(width * 0.80f);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Children are added back to front: initial, cover, scrim, badges, bottom text block, then the
     * mic outline on top. bind fills the whole card, and bindSeats alone handles the
     * live-updatable parts.
     */
    private static final class RoomCardView extends CardFrame {
        private final int radius;
        private final ImageView cover, lock;
        private final TextView initial, title, tag, onlineCount;
        private final LinearLayout liveBadge, seatStrip;
        private final LiveBarsView liveBars;
        private final View micGlow;
        /**
         * Last seat signature that was drawn. A real signature always starts with the total's
         * digits, so this initial value never matches and the first bind always builds the strip.
         */
        private String seatSig = "";

        RoomCardView(Activity a) {
            super(a);
            radius = RoomToolkit.dp(a, 16);
            // Clipping to the rounded outline makes the cover image and scrim follow the 16dp
            // corners. The provider reads the view size each time it is asked, so it stays correct
            // after resizes.
            setClipToOutline(true);
            setElevation(RoomToolkit.dp(a, 4));
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline outline) {
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
                }
            });
            setBackground(baseGradient(0xFF2A1B4E, 0xFF110B26));

            initial = new TextView(a);
            initial.setTextSize(42);
            initial.setTypeface(null, Typeface.BOLD);
            initial.setTextColor(0x38FFFFFF);
            initial.setGravity(Gravity.CENTER);
            // Added before the cover, so the faint letter shows only while the cover ImageView has
            // no drawable.
            addView(initial, new LayoutParams(-1, -1));

            cover = new ImageView(a);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(cover, new LayoutParams(-1, -1));
            // A transparent-to-dark vertical gradient over the cover, so the white title and
            // badges at the bottom stay readable on bright images.
            View scrim = new View(a);
            scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0x22000000, 0xC0000000}));
            addView(scrim, new LayoutParams(-1, -1));

            liveBadge = new LinearLayout(a);
            liveBadge.setOrientation(LinearLayout.HORIZONTAL);
            liveBadge.setGravity(Gravity.CENTER_VERTICAL);
            liveBadge.setPadding(dp(a, 5), dp(a, 2), dp(a, 6), dp(a, 2));
            liveBadge.setBackground(rounded(0xA6000000, 8));
            liveBars = new LiveBarsView(a);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(a, 9), dp(a, 7));
            bp.rightMargin = dp(a, 3);
            liveBadge.addView(liveBars, bp);
            TextView live = new TextView(a);
            live.setText("LIVE");
            live.setTextSize(8);
            live.setTypeface(null, Typeface.BOLD);
            live.setTextColor(0xFFFF93A7);
            liveBadge.addView(live);
            LayoutParams bl = new LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
            bl.setMargins(dp(a, 7), dp(a, 7), 0, 0);
            addView(liveBadge, bl);

            lock = new ImageView(a);
            lock.setImageResource(R.drawable.ic_lock);
            lock.setColorFilter(0xFFF2EAFF);
            lock.setPadding(dp(a, 4), dp(a, 4), dp(a, 4), dp(a, 4));
            lock.setBackground(oval(0xA6000000));
            lock.setVisibility(GONE);
            LayoutParams ll = new LayoutParams(dp(a, 22), dp(a, 22), Gravity.TOP | Gravity.END);
            ll.setMargins(0, dp(a, 7), dp(a, 7), 0);
            addView(lock, ll);

            LinearLayout bottom = new LinearLayout(a);
            bottom.setOrientation(LinearLayout.VERTICAL);
            bottom.setPadding(dp(a, 8), dp(a, 5), dp(a, 8), dp(a, 7));
            addView(bottom, new LayoutParams(-1, -2, Gravity.BOTTOM));

            tag = new TextView(a);
            tag.setTextSize(8);
            tag.setTypeface(null, Typeface.BOLD);
            tag.setTextColor(0xFFE9DDFF);
            tag.setSingleLine(true);
            tag.setEllipsize(TextUtils.TruncateAt.END);
            tag.setPadding(dp(a, 4), 0, dp(a, 4), 0);
            tag.setBackground(rounded(0x66000000, 4));
            bottom.addView(tag, new LinearLayout.LayoutParams(-2, -2));

            title = new TextView(a);
            title.setTextSize(12);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(0xFFFFFFFF);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setShadowLayer(dp(a, 4), 0, 0, 0xCC000000);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
            tp.topMargin = dp(a, 2);
            bottom.addView(title, tp);

            LinearLayout seatRow = new LinearLayout(a);
            seatRow.setOrientation(LinearLayout.HORIZONTAL);
            seatRow.setGravity(Gravity.BOTTOM);
            seatRow.setClipChildren(false);
            seatRow.setClipToPadding(false);
            LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(-1, dp(a, 24));
            srp.topMargin = dp(a, 4);
            bottom.addView(seatRow, srp);
            seatStrip = new LinearLayout(a);
            seatStrip.setOrientation(LinearLayout.HORIZONTAL);
            seatStrip.setGravity(Gravity.CENTER_VERTICAL);
            seatStrip.setClipChildren(false);
            seatStrip.setClipToPadding(false);
            seatRow.addView(seatStrip, new LinearLayout.LayoutParams(0, -1, 1f));

            LinearLayout count = new LinearLayout(a);
            count.setOrientation(LinearLayout.HORIZONTAL);
            count.setGravity(Gravity.CENTER_VERTICAL);
            count.setPadding(dp(a, 4), dp(a, 2), dp(a, 4), dp(a, 2));
            count.setBackground(rounded(0x70000000, 8));
            ImageView icon = new ImageView(a);
            icon.setImageResource(R.drawable.ic_headphones);
            icon.setColorFilter(0xFFE9DDFF);
            count.addView(icon, new LinearLayout.LayoutParams(dp(a, 10), dp(a, 10)));
            onlineCount = new TextView(a);
            onlineCount.setTextSize(9);
            onlineCount.setTypeface(null, Typeface.BOLD);
            onlineCount.setTextColor(0xFFF8F2FF);
            onlineCount.setPadding(dp(a, 2), 0, 0, 0);
            count.addView(onlineCount);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.leftMargin = dp(a, 4);
            seatRow.addView(count, cp);

            // Stroke-only rounded frame added last, so it draws over all other children when a
            // room's mic is active; it is not clickable.
            micGlow = new View(a);
            GradientDrawable glow = new GradientDrawable();
            glow.setColor(0x00000000);
            glow.setCornerRadius(radius);
            glow.setStroke(Math.max(1, dp(a, 1)), 0x808B5CF6);
            micGlow.setBackground(glow);
            micGlow.setClickable(false);
            addView(micGlow, new LayoutParams(-1, -1));
            micGlow.setVisibility(GONE);

            // The opaque white mask confines the ripple to the card's rounded shape; with no
            // content layer, only the ripple itself is drawn.
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(0xFFFFFFFF);
            mask.setCornerRadius(radius);
            setForeground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), null, mask));
            // Returns false so the touch still reaches normal click handling and the ripple.
            // Pressing shrinks the card to 97% in 80 ms, and release or cancel restores it in 140
            // ms.
            setOnTouchListener((v, e) -> {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                    v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).start();
                else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                return false;
            });
        }

        void bind(JSONObject room) {
            String roomTitle = room.optString("title", "Live Room");
            String host = room.optString("hostName", "");
            String category = room.optString("tag", "");
            // An explicit "tag" field wins; otherwise the category key, default "Chat", is turned
            // into a label by RoomToolkit.
            if (category.isEmpty()) category = RoomToolkit.catLabel(room.optString("category", "Chat"));
            int[] preset = RoomToolkit.presetColors(room.optString("background", "Constellation"));
            // Only the first preset colour is used, fading into the same dark end colour on every
            // card.
            setBackground(baseGradient(preset[0], 0xFF110B26));
            initial.setText(RoomToolkit.initial(host.isEmpty() ? roomTitle : host));
            title.setText(roomTitle);
            String flag = Badges.flag(room.optString("hostCountry", ""));
            // Example: a non-empty flag with category "Music" gives the flag, two spaces, then
            // "Music"; with no flag only the category shows, and the chip is hidden when both are
            // empty.
            tag.setText(flag.isEmpty() ? category : flag + (category.isEmpty() ? "" : "  " + category));
            tag.setVisibility(tag.getText().toString().isEmpty() ? GONE : VISIBLE);
            // Either key marks the room as locked, and the same result is added to the content
            // description.
            boolean locked = room.optBoolean("passwordProtected", false) || room.optBoolean("locked", false);
            lock.setVisibility(locked ? VISIBLE : GONE);
            // Both keys default to true, so a room without them shows the LIVE badge; either one
            // set to false hides it.
            boolean isLive = room.optBoolean("active", true) && room.optBoolean("isLive", true);
            liveBadge.setVisibility(isLive ? VISIBLE : GONE);
            micGlow.setVisibility(room.optBoolean("micActive", false) ? VISIBLE : GONE);
            // The previous drawable is dropped before loading, so a recycled card does not show
            // the old room's cover while the new one loads. With no URL, the gradient and initial
            // remain.
            ImageLoader.clear(cover);
            cover.setImageDrawable(null);
            String image = coverUrl(room);
            if (!image.isEmpty()) ImageLoader.loadThumb((Activity) getContext(), cover, image);
            bindSeats(room);
            int online = room.optInt("onlineNow", room.optInt("listeners", 0));
            // Gives accessibility services the title, online count and lock state, for example
            // "Chill, 12 online, locked".
            setContentDescription(roomTitle + ", " + online + " online" + (locked ? ", locked" : ""));
        }

        void bindSeats(JSONObject room) {
            int online = room.optInt("onlineNow", room.optInt("listeners", 0));
            // Example: 1500 shows "999+" and -3 shows "0".
            onlineCount.setText(online > 999 ? "999+" : String.valueOf(Math.max(0, online)));
            JSONArray seats = room.optJSONArray("seatUsers");
            if (seats == null) seats = new JSONArray();
            int total = room.optInt("seatCount", seats.length());
            // Total is never below the occupant count. Example: seatCount 4 with 6 entries gives
            // 6.
            if (total < seats.length()) total = seats.length();
            // The avatar strip is only rebuilt when the seat occupants change.
            StringBuilder sig = new StringBuilder().append(total);
            for (int i = 0; i < seats.length(); i++) {
                JSONObject seat = seats.optJSONObject(i);
                if (seat != null)
                    sig.append('|').append(seat.optString("id", "")).append(':').append(seat.optString("avatarUrl", ""));
            }
            // Example signature: total 8 with occupants a (avatar x) and b (no avatar) gives
            // "8|a:x|b:". Avatar URL changes therefore rebuild the strip, while speaking flags are
            // not part of it.
            String nextSig = sig.toString();
            if (!nextSig.equals(seatSig)) {
                seatSig = nextSig;
                seatStrip.removeAllViews();
                int shown = 0;
                // At most five avatars are drawn. Null entries and entries with an empty id are
                // skipped and do not count toward the five.
                for (int i = 0; i < seats.length() && shown < 5; i++) {
                    JSONObject seat = seats.optJSONObject(i);
                    if (seat == null) continue;
                    String id = seat.optString("id", "");
                    if (id.isEmpty()) continue;
                    addSeatAvatar(id, seat.optString("avatarUrl", ""), seat.optBoolean("speaking", false), shown == 0);
                    shown++;
                }
                // The badge also counts empty seats. Example: total 8 with 3 avatars drawn gives
                // "+5"; a full strip of 5 out of 10 gives "+5".
                if (total > shown) addMoreBadge(total - shown);
            }
            // Runs even when the strip was not rebuilt, so a change in speaking state alone still
            // updates the rings.
            applySeatSpeaking(seats);
        }

        /**
         * The frame is tagged with the seat id, which applySeatSpeaking uses to find it later.
         * Every avatar after the first gets a -9dp left margin, so each 24dp circle overlaps the
         * previous one.
         */
        private void addSeatAvatar(String id, String avatar, boolean speaking, boolean first) {
            FrameLayout frame = new FrameLayout((Activity) getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp((Activity) getContext(), 24), dp((Activity) getContext(), 24));
            if (!first) lp.leftMargin = -dp((Activity) getContext(), 9);
            frame.setLayoutParams(lp);
            frame.setPadding(dp((Activity) getContext(), 2), dp((Activity) getContext(), 2), dp((Activity) getContext(), 2), dp((Activity) getContext(), 2));
            frame.setBackground(seatRing(speaking));
            frame.setTag(id);
            ImageView image = new ImageView((Activity) getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Without an avatar URL, a tinted generic profile icon is shown instead.
            if (avatar != null && !avatar.isEmpty()) ImageLoader.loadAvatar((Activity) getContext(), image, avatar);
            else {
                image.setImageResource(R.drawable.ic_nav_profile);
                image.setColorFilter(0xAAFFFFFF);
            }
            frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            seatStrip.addView(frame);
        }

        /**
         * Slightly smaller (20dp) than the avatars and overlapped the same way. The "more" tag
         * lets applySeatSpeaking leave its background untouched.
         */
        private void addMoreBadge(int extra) {
            TextView more = new TextView((Activity) getContext());
            more.setText("+" + extra);
            more.setTextSize(8);
            more.setTypeface(null, Typeface.BOLD);
            more.setTextColor(0xFFFFFFFF);
            more.setGravity(Gravity.CENTER);
            more.setIncludeFontPadding(false);
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(0xE61A1232);
            ring.setStroke(Math.max(1, dp((Activity) getContext(), 1)), 0xFFFFFFFF);
            more.setBackground(ring);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp((Activity) getContext(), 20), dp((Activity) getContext(), 20));
            lp.leftMargin = -dp((Activity) getContext(), 9);
            lp.gravity = Gravity.CENTER_VERTICAL;
            more.setTag("more");
            seatStrip.addView(more, lp);
        }

        /**
         * Collects the ids of speaking seats, then gives every tagged avatar a freshly built ring,
         * highlighted only when its id is in that set.
         */
        private void applySeatSpeaking(JSONArray seats) {
            HashSet<String> speaking = new HashSet<>();
            for (int i = 0; i < seats.length(); i++) {
                JSONObject seat = seats.optJSONObject(i);
                if (seat != null && seat.optBoolean("speaking", false)) speaking.add(seat.optString("id", ""));
            }
            for (int i = 0; i < seatStrip.getChildCount(); i++) {
                View child = seatStrip.getChildAt(i);
                Object tag = child.getTag();
                if (tag instanceof String && !"more".equals(tag))
                    child.setBackground(seatRing(speaking.contains(tag)));
            }
        }

        /**
         * A non-speaking seat gets a plain white 1.5dp ring. A speaking seat gets a translucent
         * purple 2dp ring under it, with the white ring inset by 1dp so the purple shows around
         * the outside.
         */
        private Drawable seatRing(boolean speaking) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(0x00000000);
            ring.setStroke(Math.max(1, dp((Activity) getContext(), 1.5f)), 0xFFFFFFFF);
            if (!speaking) return ring;
            GradientDrawable glow = new GradientDrawable();
            glow.setShape(GradientDrawable.OVAL);
            glow.setColor(0x00000000);
            glow.setStroke(Math.max(1, dp((Activity) getContext(), 2f)), 0xAA9F7AEA);
            LayerDrawable layers = new LayerDrawable(new Drawable[]{glow, ring});
            int in = Math.max(1, dp((Activity) getContext(), 1f));
            layers.setLayerInset(1, in, in, in, in);
            return layers;
        }

        /**
         * Top-left to bottom-right gradient with the card's corner radius, used both as the
         * default background and for each room's preset colour.
         */
        private GradientDrawable baseGradient(int start, int end) {
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{start, end});
            drawable.setCornerRadius(radius);
            return drawable;
        }

        private GradientDrawable rounded(int color, int radiusDp) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            // The radius is given in dp and converted here, unlike baseGradient, which uses the
            // pixel radius field.
            drawable.setCornerRadius(dp(getContext(), radiusDp));
            return drawable;
        }

        private GradientDrawable oval(int color) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color);
            return drawable;
        }
    }

    /**
     * Draws three animated level bars for the LIVE badge. One linear animator drives a phase from
     * 0 to 1 every 820 ms and redraws on each frame.
     */
    private static final class LiveBarsView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ValueAnimator animator;
        private float phase;
        LiveBarsView(Context context) {
            super(context);
            paint.setColor(0xFFC4B5FD);
            paint.setStrokeWidth(Math.max(1.5f, dp(context, 1.6f)));
            paint.setStrokeCap(Paint.Cap.ROUND);
            setWillNotDraw(false);
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(820);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                phase = (float) a.getAnimatedValue();
                invalidate();
            });
        }
        /**
         * The animator runs only while the view is attached to a window, so detached or recycled
         * cards do not keep animating.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); animator.start(); }
        @Override protected void onDetachedFromWindow() { animator.cancel(); super.onDetachedFromWindow(); }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The width is split into four steps, and the bars sit at 0.75, 1.75 and 2.75 steps,
            // so they stay clear of both edges.
            float step = w / 4f;
            for (int i = 0; i < 3; i++) {
                // Each bar is offset by 0.22 of a cycle; the absolute sine repeats twice per cycle
                // and maps into 0.28 to 1.0. Example: at phase 0, bar 0 is at 0.28 and bar 1 at
                // about 0.99 of the height.
                float level = 0.28f + 0.72f * (float) Math.abs(Math.sin(Math.PI * 2 * (phase + i * 0.22f)));
                float x = step * (i + 0.75f);
                // Alpha rises from bar to bar: 155, 200, then 245.
                paint.setAlpha(155 + i * 45);
                // Bars grow upward from the bottom edge and are never drawn shorter than 2dp.
                canvas.drawLine(x, h, x, h - Math.max(dp(getContext(), 2), h * level), paint);
            }
        }
    }

    /**
     * Placeholder card: a dark gradient plus three fixed pill shapes standing in for the badge,
     * title and seat row, all covered by a full-size shimmer view.
     */
    private static final class SkeletonCardView extends CardFrame {
        private final ShimmerDrawable shimmer = new ShimmerDrawable();
        SkeletonCardView(Activity a) {
            super(a);
            int rad = RoomToolkit.dp(a, 16);
            GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF201637, 0xFF140D27});
            base.setCornerRadius(rad);
            setBackground(base);
            setClipToOutline(true);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline outline) {
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), rad);
                }
            });
            View headerPill = new View(a);
            GradientDrawable headerShape = new GradientDrawable();
            headerShape.setColor(0xFF2A1E48);
            headerShape.setCornerRadius(RoomToolkit.dp(a, 8));
            headerPill.setBackground(headerShape);
            LayoutParams hp = new LayoutParams(RoomToolkit.dp(a, 44), RoomToolkit.dp(a, 15), Gravity.TOP | Gravity.START);
            hp.setMargins(RoomToolkit.dp(a, 10), RoomToolkit.dp(a, 10), 0, 0);
            addView(headerPill, hp);

            View title = new View(a);
            GradientDrawable titleShape = new GradientDrawable();
            titleShape.setColor(0xFF342653);
            titleShape.setCornerRadius(RoomToolkit.dp(a, 5));
            title.setBackground(titleShape);
            LayoutParams tp = new LayoutParams(RoomToolkit.dp(a, 112), RoomToolkit.dp(a, 11), Gravity.BOTTOM | Gravity.START);
            tp.setMargins(RoomToolkit.dp(a, 10), 0, 0, RoomToolkit.dp(a, 31));
            addView(title, tp);

            View seatRow = new View(a);
            GradientDrawable seatShape = new GradientDrawable();
            seatShape.setColor(0xFF2A1E48);
            seatShape.setCornerRadius(RoomToolkit.dp(a, 4));
            seatRow.setBackground(seatShape);
            LayoutParams sp = new LayoutParams(RoomToolkit.dp(a, 74), RoomToolkit.dp(a, 8), Gravity.BOTTOM | Gravity.START);
            sp.setMargins(RoomToolkit.dp(a, 10), 0, 0, RoomToolkit.dp(a, 12));
            addView(seatRow, sp);
            // Added last, so the moving highlight passes over the pills as well as the background.
            View sweep = new View(a);
            sweep.setBackground(shimmer);
            addView(sweep, new LayoutParams(-1, -1));
        }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); shimmer.start(); }
        @Override protected void onDetachedFromWindow() { shimmer.stop(); super.onDetachedFromWindow(); }
        void stopShimmer() { shimmer.stop(); }
    }

    /**
     * Draws a soft white band that slides left to right across its bounds. Its gradient depends on
     * the current size, and a ValueAnimator moves the band by changing the shader's translation.
     */
    private static final class ShimmerDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private LinearGradient gradient;
        private ValueAnimator animator;
        private float progress;
        private int width, height;
        /**
         * The gradient spans exactly the bounds width, so it is rebuilt on every resize; sizes are
         * at least 1 to keep the shader valid.
         */
        @Override protected void onBoundsChange(Rect bounds) {
            width = Math.max(1, bounds.width());
            height = Math.max(1, bounds.height());
            gradient = new LinearGradient(0, 0, width, 0,
                    new int[]{0x00FFFFFF, 0x18FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        @Override public void draw(Canvas canvas) {
            if (gradient == null) return;
            // Example: progress 0 shifts the band a full width left, 0.5 centres it, and 1 shifts
            // it a full width right. Clamped transparent ends leave nothing drawn outside the
            // band.
            matrix.setTranslate(progress * width * 2f - width, 0);
            gradient.setLocalMatrix(matrix);
            canvas.drawRect(0, 0, width, height, paint);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        void start() {
            // Calling it while an animation is already running does nothing, so repeated attach
            // calls do not stack animators.
            if (animator != null && animator.isRunning()) return;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1100);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidateSelf(); });
            animator.start();
        }
        /**
         * Cancels the animator and drops the reference, so the next start builds a fresh one; it
         * is harmless to call when already stopped.
         */
        void stop() { if (animator != null) { animator.cancel(); animator = null; } }
    }
}
