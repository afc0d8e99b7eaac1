/*
 * Feeds a RecyclerView with one fixed header view, then the post JSON objects, then an optional
 * loading row at the end. Adapter position 0 is always the header, so post i sits at position i+1,
 * and the notify calls below add that offset. Post rows are FeedPostView items bound with the
 * viewer's id and recycled through its recycle method. The loading row exists only while
 * setLoadingMore(true) is in effect.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_POST = 1;
    private static final int TYPE_LOADING = 2;

    private final Activity activity;
    /**
     * One header instance is reused for every header holder, so it is detached from any old parent
     * before being added to a new wrapper.
     */
    private final View header;
    private final FeedPostView.Listener listener;
    private final List<JSONObject> posts = new ArrayList<>();
    private final String viewerId;
    private boolean loadingMore;

    FeedAdapter(Activity activity, View header, FeedPostView.Listener listener, String viewerId) {
        this.activity = activity;
        this.header = header;
        this.listener = listener;
        this.viewerId = viewerId;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter; null
     * clears all posts.
     */
    void setPosts(List<JSONObject> next) {
        posts.clear();
        if (next != null) posts.addAll(next);
        notifyDataSetChanged();
    }

    /**
     * Finds the first post whose "id" matches and refreshes only that row; an unknown id changes
     * nothing.
     */
    void notifyPost(String postId) {
        if (postId == null) return;
        for (int i = 0; i < posts.size(); i++) {
            if (postId.equals(posts.get(i).optString("id", ""))) {
                notifyItemChanged(i + 1);
                return;
            }
        }
    }

    void removePost(String postId) {
        if (postId == null) return;
        for (int i = 0; i < posts.size(); i++) {
            if (postId.equals(posts.get(i).optString("id", ""))) {
                posts.remove(i);
                notifyItemRemoved(i + 1);
                return;
            }
        }
    }

    /**
     * The flag is flipped before notifying, so with 5 posts turning it on gives count 7 and
     * inserts at 6, and turning it off gives count 6 and removes position 6.
     */
    void setLoadingMore(boolean value) {
        if (loadingMore == value) return;
        loadingMore = value;
        if (value) notifyItemInserted(getItemCount() - 1);
        else notifyItemRemoved(getItemCount());
    }

    @Override public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        if (loadingMore && position == getItemCount() - 1) return TYPE_LOADING;
        return TYPE_POST;
    }

    @Override public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            FrameLayout wrap = new FrameLayout(activity);
            wrap.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            // An Android view can have only one parent, so adding the header while it is still
            // attached elsewhere would throw.
            if (header.getParent() instanceof ViewGroup) ((ViewGroup) header.getParent()).removeView(header);
            wrap.addView(header, new FrameLayout.LayoutParams(-1, -2));
            return new RecyclerView.ViewHolder(wrap) {};
        }
        if (viewType == TYPE_LOADING) {
            LinearLayout box = new LinearLayout(activity);
            box.setGravity(Gravity.CENTER);
            box.setOrientation(LinearLayout.HORIZONTAL);
            box.setPadding(0, dp(14), 0, dp(18));
            ProgressBar progress = new ProgressBar(activity);
            progress.setIndeterminate(true);
            box.addView(progress, new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView label = new TextView(activity);
            label.setText("Loading more...");
            label.setTextSize(12);
            label.setTextColor(ThemeColors.TEXT_MUTED);
            label.setPadding(dp(8), 0, 0, 0);
            box.addView(label);
            return new RecyclerView.ViewHolder(box) {};
        }
        FeedPostView post = new FeedPostView(activity, listener);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        post.setLayoutParams(params);
        return new RecyclerView.ViewHolder(post) {};
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header and loading holders need no binding; the index check also guards against
        // positions outside the post list.
        if (position == 0 || !(holder.itemView instanceof FeedPostView)) return;
        int index = position - 1;
        if (index < 0 || index >= posts.size()) return;
        ((FeedPostView) holder.itemView).bind(posts.get(index), viewerId);
    }

    @Override public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Lets a post row release what it holds before the holder is reused for another post.
        if (holder.itemView instanceof FeedPostView) ((FeedPostView) holder.itemView).recycle();
        super.onViewRecycled(holder);
    }

    @Override public int getItemCount() {
        return 1 + posts.size() + (loadingMore ? 1 : 0);
    }

    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
