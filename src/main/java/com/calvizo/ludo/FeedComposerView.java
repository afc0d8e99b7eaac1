/*
 * Builds a post composer card: a caption box, a horizontal strip of up to 10 photo previews, a
 * photo button with a count, and a Post button. Picked images arrive through addPickedImages and
 * are kept in the selected list, deduplicated by URI string. Any change to that list rebuilds the
 * whole preview strip, and each preview's remove button edits the list. Submitting hands the
 * listener the trimmed caption and a copy of the list. The busy flag, changed only through setBusy
 * and clear, blocks both buttons while a post is in progress.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Both callbacks are skipped while the listener is null.
 */
final class FeedComposerView extends LinearLayout {
    interface Listener {
        void onPickImages();
        void onSubmit(String caption, List<Uri> images);
    }

    private final Activity activity;
    private final Listener listener;
    private final EditText input;
    private final LinearLayout previewRow;
    private final HorizontalScrollView previewScroll;
    private final TextView postButton;
    private final TextView photoButton;
    private final TextView countView;
    /**
     * The order of this list is the order shown in the previews and sent on submit.
     */
    private final List<Uri> selected = new ArrayList<>();
    /**
     * While busy, the photo and post handlers return without doing anything.
     */
    private boolean busy;

    FeedComposerView(Activity activity, Listener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(10), dp(12), dp(12));
        setBackground(Lux.sheen(ThemeColors.CARD_NAVY, dp(18), ThemeColors.withAlpha(ThemeColors.NEO_GOLD, 44), 1));

        input = new EditText(activity);
        input.setHint("Share something with WARA...");
        input.setHintTextColor(ThemeColors.TEXT_MUTED);
        input.setTextColor(Color.WHITE);
        input.setTextSize(15);
        input.setBackground(null);
        input.setMinLines(2);
        input.setMaxLines(5);
        input.setPadding(dp(2), dp(3), dp(2), dp(3));
        addView(input);

        previewScroll = new HorizontalScrollView(activity);
        previewScroll.setHorizontalScrollBarEnabled(false);
        previewScroll.setClipToPadding(false);
        previewRow = new LinearLayout(activity);
        previewRow.setOrientation(HORIZONTAL);
        previewRow.setPadding(0, dp(6), 0, dp(2));
        previewScroll.addView(previewRow);
        // The strip stays hidden until the first image is selected.
        previewScroll.setVisibility(GONE);
        addView(previewScroll);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, dp(8), 0, 0);

        photoButton = new TextView(activity);
        photoButton.setText("＋ Photo");
        photoButton.setTextSize(12);
        photoButton.setTextColor(ThemeColors.CYAN_BRIGHT);
        photoButton.setTypeface(null, android.graphics.Typeface.BOLD);
        photoButton.setGravity(Gravity.CENTER);
        photoButton.setMinimumHeight(dp(40));
        photoButton.setPadding(dp(12), dp(8), dp(12), dp(8));
        photoButton.setBackground(ApiClient.roundCard(ThemeColors.CARD_NAVY_ALT, dp(18)));
        photoButton.setOnClickListener(v -> { if (!busy && listener != null) listener.onPickImages(); });
        actions.addView(photoButton);

        countView = new TextView(activity);
        countView.setText("0/10");
        countView.setTextSize(11);
        countView.setTextColor(ThemeColors.TEXT_MUTED);
        countView.setPadding(dp(8), 0, 0, 0);
        actions.addView(countView);

        View spacer = new View(activity);
        actions.addView(spacer, new LayoutParams(0, 1, 1f));

        postButton = new TextView(activity);
        postButton.setText("Post");
        postButton.setTextSize(13);
        postButton.setTextColor(Color.BLACK);
        postButton.setTypeface(null, android.graphics.Typeface.BOLD);
        postButton.setGravity(Gravity.CENTER);
        postButton.setMinimumHeight(dp(40));
        postButton.setPadding(dp(22), dp(9), dp(22), dp(9));
        postButton.setBackground(ApiClient.roundCard(ThemeColors.GOLD, dp(20)));
        postButton.setOnClickListener(v -> submit());
        actions.addView(postButton);
        addView(actions);
    }

    /**
     * Multi-select results come as clip data; a single pick comes as the intent's data URI. When
     * nothing new is added (all duplicates, null URIs or already 10), it returns without
     * rebuilding or toasting.
     */
    void addPickedImages(Intent data) {
        if (data == null) return;
        int before = selected.size();
        if (data.getClipData() != null) {
            // The loop stops once 10 images are held. With 9 selected and 12 picked, only the
            // first new URI is added, and the limit toast follows.
            for (int i = 0; i < data.getClipData().getItemCount() && selected.size() < 10; i++) {
                add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            add(data.getData());
        }
        if (selected.size() == before) return;
        // The toast appears whenever this call brings or keeps the count at 10 and at least one
        // image was added.
        if (selected.size() >= 10) ApiClient.toast(activity, "Maximum 10 photos");
        rebuildPreviews();
    }

    private void add(Uri uri) {
        if (uri == null || selected.size() >= 10) return;
        String key = uri.toString();
        for (Uri existing : selected) {
            // URIs are compared by their string form, so picking the same image twice keeps one
            // copy.
            if (existing.toString().equals(key)) return;
        }
        selected.add(uri);
    }

    /**
     * Rebuilds every cell from the list instead of patching, so each remove button's captured
     * index always matches the list order it was built with.
     */
    private void rebuildPreviews() {
        previewRow.removeAllViews();
        previewScroll.setVisibility(selected.isEmpty() ? GONE : VISIBLE);
        countView.setText(selected.size() + "/10");
        for (int i = 0; i < selected.size(); i++) {
            final int index = i;
            FrameLayout cell = new FrameLayout(activity);
            ImageView preview = new ImageView(activity);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(ThemeColors.CARD_NAVY_ALT);
            mask.setCornerRadius(dp(12));
            preview.setBackground(mask);
            // Clipping to the outline makes the image follow the rounded corners of the mask
            // background.
            preview.setClipToOutline(true);
            ImageLoader.load(activity, preview, selected.get(i).toString());
            cell.addView(preview, new FrameLayout.LayoutParams(dp(74), dp(74)));

            TextView remove = new TextView(activity);
            remove.setText("×");
            remove.setTextSize(14);
            remove.setTextColor(Color.WHITE);
            remove.setTypeface(null, android.graphics.Typeface.BOLD);
            remove.setGravity(Gravity.CENTER);
            GradientDrawable removeBg = new GradientDrawable();
            removeBg.setShape(GradientDrawable.OVAL);
            removeBg.setColor(ThemeColors.withAlpha(Color.BLACK, 190));
            remove.setBackground(removeBg);
            remove.setOnClickListener(v -> {
                // Guards a stale index if the list shrank before this handler ran.
                if (index >= selected.size()) return;
                selected.remove(index);
                rebuildPreviews();
            });
            FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.END | Gravity.TOP);
            removeParams.setMargins(0, dp(3), dp(3), 0);
            cell.addView(remove, removeParams);

            LayoutParams params = new LayoutParams(dp(74), dp(74));
            params.rightMargin = dp(8);
            previewRow.addView(cell, params);
        }
    }

    /**
     * A caption of only spaces counts as empty; with no images either, the user is prompted and
     * nothing is sent.
     */
    private void submit() {
        if (busy || listener == null) return;
        String caption = input.getText().toString().trim();
        if (caption.isEmpty() && selected.isEmpty()) {
            ApiClient.toast(activity, "Write something or add a photo");
            return;
        }
        // Passes a copy, so later removals or clear do not change what the listener received; this
        // method does not set busy itself.
        listener.onSubmit(caption, new ArrayList<>(selected));
    }

    void setBusy(boolean value) {
        busy = value;
        postButton.setEnabled(!value);
        photoButton.setEnabled(!value);
        postButton.setAlpha(value ? 0.65f : 1f);
        photoButton.setAlpha(value ? 0.55f : 1f);
        postButton.setText(value ? "Posting..." : "Post");
    }

    /**
     * Resets caption, images, count text and busy state together.
     */
    void clear() {
        input.setText("");
        selected.clear();
        rebuildPreviews();
        setBusy(false);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
