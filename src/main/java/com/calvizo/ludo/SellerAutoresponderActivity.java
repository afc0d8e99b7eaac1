/*
 * Screen where a seller edits the automatic reply, a text message plus an optional image. On open
 * it fetches the saved message and image URL. Picking an image uploads it as base64 and keeps the
 * returned URL, and Save posts both and closes the screen on success. Load, upload and save all
 * run on one background executor in the order they were submitted, and hand results back with
 * runOnUiThread. imageUrl is the state they share: empty means no image, and applyImage()
 * refreshes the preview from it.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SellerAutoresponderActivity extends BaseActivity {
    /**
     * Request code that matches the image chooser's result in onActivityResult.
     */
    private static final int REQ_IMAGE = 7201;
    /**
     * A single thread, so the load submitted in onCreate finishes before any later upload or save.
     * It is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EditText messageInput;
    private ImageView preview;
    private TextView removeBtn;
    /**
     * URL of the reply image as the server returns it, possibly a relative path; an upload assigns
     * it on the executor thread, everything else on the UI thread.
     */
    private volatile String imageUrl = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(Lux.background(this));
        root.addView(header());
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16), dp(12), dp(16), dp(24));

        body.addView(text("Auto-reply message", 12, ThemeColors.TEXT_MUTED, false));
        messageInput = new EditText(this);
        messageInput.setGravity(Gravity.TOP);
        messageInput.setMinLines(3);
        messageInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setHint("e.g. Welcome! Buy coins here — fast delivery, best rates.");
        messageInput.setHintTextColor(ThemeColors.TEXT_MUTED);
        messageInput.setTextColor(Color.WHITE);
        messageInput.setTextSize(15);
        messageInput.setPadding(dp(14), dp(14), dp(14), dp(14));
        messageInput.setBackground(rounded(ThemeColors.CARD_NAVY, 16, ThemeColors.DIVIDER, 1));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = dp(8);
        body.addView(messageInput, mp);

        LinearLayout.LayoutParams imgLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); imgLabel.topMargin = dp(18);
        TextView imageTitle = text("Auto-reply image (optional)", 12, ThemeColors.TEXT_MUTED, false);
        imageTitle.setLayoutParams(imgLabel); body.addView(imageTitle);

        LinearLayout imgRow = new LinearLayout(this); imgRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rp.topMargin = dp(8); imgRow.setLayoutParams(rp);
        preview = new ImageView(this); preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setBackground(rounded(ThemeColors.CARD_NAVY, 14, ThemeColors.DIVIDER, 1));
        preview.setClipToOutline(true);
        imgRow.addView(preview, new LinearLayout.LayoutParams(dp(84), dp(84)));

        LinearLayout imgBtns = new LinearLayout(this); imgBtns.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); bp.leftMargin = dp(12);
        TextView pick = pill("Choose Image", ThemeColors.CYAN_BRIGHT, Color.WHITE);
        pick.setOnClickListener(v -> pickImage()); imgBtns.addView(pick);
        removeBtn = pill("Remove", ThemeColors.BG_NAVY2, ThemeColors.TEXT_MUTED);
        // This clears the image only locally; the server keeps the old one until Save sends the
        // empty URL.
        removeBtn.setOnClickListener(v -> { imageUrl = ""; applyImage(); });
        LinearLayout.LayoutParams rmp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rmp.topMargin = dp(8);
        imgBtns.addView(removeBtn, rmp);
        imgRow.addView(imgBtns, bp); body.addView(imgRow);

        TextView save = pill("Save", ThemeColors.GREEN_PRICE, Color.WHITE); save.setTextSize(15);
        save.setPadding(0, dp(14), 0, dp(14));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = dp(24); save.setLayoutParams(sp);
        save.setOnClickListener(v -> save());
        body.addView(save);

        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // Hides the preview and the Remove button until load() reports an image.
        applyImage();
        load();
    }

    private View header() {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dp(12), dp(12), dp(12), dp(12)); r.setBackgroundColor(ThemeColors.BG_NAVY2);
        TextView back = text("←", 24, Color.WHITE, true); back.setGravity(Gravity.CENTER); back.setPadding(dp(6), 0, dp(12), 0); back.setOnClickListener(v -> finish());
        r.addView(back); r.addView(text("Autoresponder Settings", 19, Color.WHITE, true)); return r;
    }

    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Choose auto-reply image"), REQ_IMAGE);
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI does nothing.
        if (requestCode == REQ_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData(); if (uri == null) return;
            ApiClient.toast(this, "Uploading image…");
            io.execute(() -> {
                try {
                    String b64 = readBase64(uri); if (b64 == null) throw new Exception("read failed");
                    // The whole image is sent inline as a data URI in the data field.
                    JSONObject body = new JSONObject(); body.put("data", "data:image/jpeg;base64," + b64);
                    JSONObject json = new JSONObject(ApiClient.postStrict("/api/upload", body));
                    // A reply without a url counts as a failed upload; every failure ends in the
                    // same toast.
                    String url = json.optString("url", ""); if (url.isEmpty()) throw new Exception("upload failed");
                    imageUrl = url; runOnUiThread(this::applyImage);
                } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Image upload failed")); }
            });
        }
    }
    private void applyImage() {
        // INVISIBLE rather than GONE keeps the 84dp slot, so the button column does not shift. The
        // Remove button itself is removed from the layout.
        if (imageUrl == null || imageUrl.isEmpty()) { preview.setImageDrawable(null); preview.setVisibility(View.INVISIBLE); removeBtn.setVisibility(View.GONE); return; }
        preview.setVisibility(View.VISIBLE); removeBtn.setVisibility(View.VISIBLE); ImageLoader.load(this, preview, resolveUrl(imageUrl));
    }

    private void load() {
        io.execute(() -> {
            String msg = "", img = "";
            // On any error the screen closes, so a blank form is never saved over stored values.
            try { JSONObject json = new JSONObject(ApiClient.getStrict("/api/seller/autoresponder")); msg = json.optString("autoresponder", ""); img = json.optString("autoresponderImage", ""); }
            catch (Exception e) { runOnUiThread(() -> { ApiClient.toast(this, "Couldn't load settings."); finish(); }); return; }
            String fMsg = msg, fImg = img;
            // Replaces whatever is currently in the message field and in imageUrl with the fetched
            // values.
            runOnUiThread(() -> { messageInput.setText(fMsg); imageUrl = fImg; applyImage(); });
        });
    }
    private void save() {
        // The message is read on the UI thread before the work is handed to the executor.
        String msg = messageInput.getText().toString().trim();
        io.execute(() -> {
            String err = null;
            try { JSONObject body = new JSONObject(); body.put("autoresponder", msg); body.put("autoresponderImage", imageUrl); ApiClient.postStrict("/api/seller/autoresponder", body);
            } catch (ApiClient.ApiException e) { err = e.code == 401 ? "Session expired. Please log in again." : e.code == -2 ? "No network connection." : "Couldn't save."; }
            catch (Exception e) { err = "Couldn't save."; }
            final String fErr = err;
            // Only a successful save closes the screen; on error the form stays open with its
            // contents for another try.
            runOnUiThread(() -> { if (fErr != null) ApiClient.toast(this, fErr); else { ApiClient.toast(this, "Autoresponder saved"); finish(); } });
        });
    }
    /**
     * Reads the whole stream into memory and encodes it without line breaks so it fits in one JSON
     * string. A null stream returns null, which the caller turns into a failure.
     */
    private String readBase64(Uri uri) throws Exception { try (InputStream in = getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) { if (in == null) return null; byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) != -1) out.write(buf, 0, n); return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP); } }
    /**
     * Paths under /uploads/ are prefixed with the server base URL. Other URLs pass through
     * unchanged, and null or empty gives an empty string.
     */
    private String resolveUrl(String url) { if (url == null || url.isEmpty()) return ""; if (url.startsWith("/uploads/")) return ServerConfig.baseUrl() + url; return url; }
    /**
     * Only the BG_NAVY2 background gets a divider border; other colors pass stroke 0, which
     * rounded() treats as no border.
     */
    private TextView pill(String label, int bg, int fg) { TextView t = text(label, 13, fg, true); t.setGravity(Gravity.CENTER); t.setPadding(dp(14), dp(11), dp(14), dp(11)); t.setBackground(rounded(bg, 14, bg == ThemeColors.BG_NAVY2 ? ThemeColors.DIVIDER : 0, 1)); return t; }
    /**
     * The stroke is at least 1dp wide, and a stroke color of 0 means no border at all.
     */
    private GradientDrawable rounded(int color, int radiusDp, int strokeColor, int strokeDp) { GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radiusDp)); if (strokeColor != 0) gd.setStroke(dp(Math.max(1, strokeDp)), strokeColor); return gd; }
    private TextView text(String value, float size, int color, boolean bold) { TextView tv = new TextView(this); tv.setText(value); tv.setTextSize(size); tv.setTextColor(color); if (bold) tv.setTypeface(null, Typeface.BOLD); return tv; }
    /**
     * Converts dp to pixels with rounding; at density 2.75, 16dp becomes 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * shutdownNow drops queued tasks and interrupts the running one once the screen is destroyed.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
