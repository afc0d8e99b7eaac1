/*
 * Builds a screen for composing a status as coloured text, a photo with caption, or a trimmed
 * video with caption, and posts it to /api/stories. onCreate assembles the whole view tree in
 * code; gallery and camera results come back through onActivityResult, which routes by MIME type
 * to showImagePreview or prepareVideo, and these set the pending fields that the POST button reads
 * to choose postVideo, postPhoto or postText. Decoding, trimming, friend loading and uploads run
 * on the single-thread executor io, and every view change is sent back with runOnUiThread. The
 * privacy field and audienceIds set are shared by all three post paths, and "selected" privacy
 * needs a non-empty audience chosen in the friend picker dialog. The preview ExoPlayer is released
 * whenever the preview leaves video and again in onDestroy.
 */
package com.calvizo.ludo;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Create a premium status:
 *  • Text  — colour-picked background.
 *  • Photo — gallery/camera image with optional caption.
 *  • Video — gallery video trimmed to a range of at most 2 minutes before upload.
 */
public class StatusComposerActivity extends BaseActivity {
    /**
     * Request codes that tell apart the gallery pick, the camera capture and the camera permission
     * prompt in onActivityResult and onRequestPermissionsResult; any new request needs a value
     * distinct from these three.
     */
    private static final int REQ_PICK_IMAGE = 7101;
    private static final int REQ_TAKE_PHOTO = 7102;
    private static final int REQ_CAMERA_PERM = 7103;

    /**
     * A single worker thread runs every friend load, bitmap decode, trim and upload in submission
     * order, so a second POST tap queues behind the first instead of running alongside it;
     * onDestroy calls shutdownNow, which drops queued tasks and interrupts the running one.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Each row is a {main, partner} gradient pair. Row 0 must match the initial selectedColor and
     * selectedPartner because it is the dot drawn selected at startup, and selectSwatch finds the
     * selected dot by comparing only the first colour, so first colours should stay distinct
     * across rows for exactly one dot to highlight.
     */
    private final int[][] SWATCHES = new int[][]{
            {Premium3D.PINK, Premium3D.ORANGE},
            {Premium3D.CYAN, Premium3D.BLUE},
            {Premium3D.PURPLE, Premium3D.PINK},
            {Premium3D.GREEN, Premium3D.TEAL},
            {Premium3D.GOLD, Premium3D.ORANGE},
            {Premium3D.MAGENTA, Premium3D.PURPLE},
            {Premium3D.BLUE, Premium3D.CYAN},
            {ThemeColors.RED_ERROR, Premium3D.PINK}
    };

    /**
     * Only selectedColor leaves the device, as the bgColor of a text status; selectedPartner is
     * used just for the preview gradient.
     */
    private int selectedColor = Premium3D.PINK;
    private int selectedPartner = Premium3D.ORANGE;
    /**
     * Dots in SWATCHES order, each tagged with its own pair so selectSwatch can restyle all of
     * them.
     */
    private final List<View> swatchDots = new ArrayList<View>();
    private LinearLayout preview;
    private EditText input, caption;
    private ImageView imagePreview;
    /**
     * pendingImageUri and the pending video fields exclude each other: prepareVideo clears the
     * image URI and onActivityResult clears the video fields when an image arrives, so the POST
     * handler sees at most one kind of media.
     */
    private Uri pendingImageUri;
    private Uri pendingVideoUri;
    private boolean pendingIsVideo;
    private long pendingVideoDurationMs;
    /**
     * Filled by takePhoto just before launching the camera; onActivityResult reads the captured
     * photo from here rather than from the result Intent.
     */
    private Uri cameraUri;
    /**
     * Read from the launching Intent's "mode" extra; only "photo" changes behaviour, by opening
     * the picker as soon as the screen is up.
     */
    private String mode = "text";
    private String privacy = "public";      // "public" (everyone) or "selected" (chosen friends)
    /**
     * Friend ids chosen in the picker; sent as "audience" only while privacy is "selected",
     * emptied when Public is tapped, and replaced as a whole by the picker's Done button.
     */
    private final Set<String> audienceIds = new HashSet<String>();
    private LinearLayout publicChip, privateChip, selectFriendsChip;
    private TextView audienceLabel;

    // ── Video trim preview ────────────────────────────────────────────────
    private ExoPlayer previewPlayer;
    /**
     * These fields hold the live video preview and trim strip; showVideoPreview and buildTrimPanel
     * fill them, and the player, view and trim references are dropped when a photo replaces the
     * video.
     */
    private PlayerView previewVideo;
    private View previewVideoHost;
    private LinearLayout trimPanel, swatchRow, colorHeadRow;
    private VideoTrimView trimView;
    private TextView trimBadge, videoDurationBadge;
    /**
     * Times in milliseconds from the start of the picked video. prepareVideo sets the window to 0
     * to min(duration, 120000), so a 210000 ms video starts as 0–120000 and a 45000 ms one as
     * 0–45000; the trim view listener then overwrites start and end.
     */
    private long videoDurationMs;
    private long trimStartMs;
    private long trimEndMs;

    /**
     * Builds the whole screen in code, adding rows to root from top to bottom: header with back
     * and POST, audience label, privacy chips, hidden friend selector, preview card, colour
     * header, swatches, gallery and camera buttons, and a hint. The order of the root.addView
     * calls is the on-screen order.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        // getStringExtra yields null when the extra is absent, which the next line turns into
        // "text".
        mode = getIntent() == null ? "text" : getIntent().getStringExtra("mode");
        if (mode == null) mode = "text";

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClipChildren(false);
        root.setBackground(StatusUi.background(this, Premium3D.PINK, Premium3D.CYAN, Premium3D.PURPLE));
        root.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 12));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout back = StatusUi.iconCircle(this, R.drawable.ic_arrow_back_white, Premium3D.CYAN, Premium3D.PURPLE, 42, "Back");
        // Leaving with back discards any picked media or typed text; nothing is uploaded until
        // POST.
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        LinearLayout headText = new LinearLayout(this);
        headText.setOrientation(LinearLayout.VERTICAL);
        headText.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        TextView hk = Ui.text(this, "STATUS STUDIO", 9, Lux.lighten(Premium3D.CYAN, .35f), true);
        hk.setLetterSpacing(.16f); headText.addView(hk);
        TextView title = Ui.text(this, "New Status", 21, Color.WHITE, true);
        title.setShadowLayer(Ui.dp(this, 7), 0, 0, Lux.alpha(Premium3D.PINK, 175));
        headText.addView(title);
        top.addView(headText, Ui.weight());
        TextView post = Premium3D.pill(this, "POST", Premium3D.GOLD, Premium3D.ORANGE, true);
        post.setLetterSpacing(.06f);
        // POST picks the path by pending state: a picked video wins, then a picked photo,
        // otherwise the typed text. Picking media hides the text input, so text typed earlier is
        // not sent once a photo or video is pending.
        post.setOnClickListener(v -> { if (pendingIsVideo && pendingVideoUri != null) postVideo(); else if (pendingImageUri != null) postPhoto(); else postText(); });
        top.addView(post);
        root.addView(top);

        // Who can see this status.
        audienceLabel = Ui.text(this, "Everyone can view", 11, Lux.alpha(Color.WHITE, 205));
        audienceLabel.setGravity(Gravity.CENTER);
        audienceLabel.setPadding(0, Ui.dp(this, 8), 0, 0);
        root.addView(audienceLabel);

        LinearLayout privacyRow = new LinearLayout(this);
        privacyRow.setOrientation(LinearLayout.HORIZONTAL); privacyRow.setGravity(Gravity.CENTER);
        privacyRow.setPadding(0, Ui.dp(this, 8), 0, 0);
        publicChip = StatusUi.chip(this, R.drawable.ic_status_globe, "Public", Premium3D.GREEN, Premium3D.TEAL, true);
        publicChip.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 makes the two chips share the row equally; -2 is WRAP_CONTENT
        // height.
        privacyRow.addView(publicChip, new LinearLayout.LayoutParams(0, -2, 1));
        privateChip = StatusUi.chip(this, R.drawable.ic_lock, "Privacy", Premium3D.PURPLE, Premium3D.PINK, false);
        privateChip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams prp = new LinearLayout.LayoutParams(0, -2, 1); prp.leftMargin = Ui.dp(this, 8);
        privacyRow.addView(privateChip, prp);
        root.addView(privacyRow);

        // Stays GONE while privacy is "public"; the Privacy chip reveals it, and tapping it opens
        // the friend picker.
        selectFriendsChip = StatusUi.chip(this, R.drawable.ic_status_eye, "Select friends who can view", Premium3D.CYAN, Premium3D.PURPLE, false);
        selectFriendsChip.setGravity(Gravity.CENTER);
        selectFriendsChip.setVisibility(View.GONE);
        LinearLayout.LayoutParams sflp = new LinearLayout.LayoutParams(-1, -2); sflp.topMargin = Ui.dp(this, 8);
        root.addView(selectFriendsChip, sflp);

        publicChip.setOnClickListener(v -> {
            // Choosing Public throws away the chosen friends, so switching back to Privacy starts
            // with an empty audience until Done is pressed again.
            privacy = "public"; audienceIds.clear();
            StatusUi.setChipStyle(StatusComposerActivity.this, publicChip, Premium3D.GREEN, Premium3D.TEAL, true);
            StatusUi.setChipStyle(StatusComposerActivity.this, privateChip, Premium3D.PURPLE, Premium3D.PINK, false);
            selectFriendsChip.setVisibility(View.GONE); audienceLabel.setText("Everyone can view");
            StatusUi.setChipText(selectFriendsChip, "Select friends who can view");
        });
        privateChip.setOnClickListener(v -> {
            // Private keeps any earlier audience and only counts it, e.g. 1 id gives "1 friend can
            // view" and 3 give "3 friends can view"; it does not open the picker itself.
            privacy = "selected";
            StatusUi.setChipStyle(StatusComposerActivity.this, publicChip, Premium3D.PURPLE, Premium3D.CYAN, false);
            StatusUi.setChipStyle(StatusComposerActivity.this, privateChip, Premium3D.PINK, ThemeColors.RED_ERROR, true);
            selectFriendsChip.setVisibility(View.VISIBLE);
            audienceLabel.setText(audienceIds.isEmpty() ? "Only selected friends can view" : audienceIds.size() + (audienceIds.size() == 1 ? " friend can view" : " friends can view"));
        });
        selectFriendsChip.setOnClickListener(v -> pickAudience());

        // The preview card takes the height left over by the other rows (height 0, weight 1). Its
        // children end up as: media view at index 0 once one is picked, the text input, the
        // caption, then the trim panel appended last for videos.
        preview = new LinearLayout(this);
        preview.setOrientation(LinearLayout.VERTICAL);
        preview.setGravity(Gravity.CENTER);
        preview.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));
        // Replaced by selectSwatch on each colour tap and by the black mediaBackground once a
        // photo or video is shown.
        preview.setBackground(StatusUi.vibrantBg(this, selectedColor, selectedPartner, 26));
        preview.setElevation(Ui.dp(this, 12));
        preview.setCameraDistance(Ui.dp(this, 2600));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, 0, 1f);
        pp.setMargins(0, Ui.dp(this, 14), 0, Ui.dp(this, 12));
        root.addView(preview, pp);

        // The only source of postText's content; hidden as soon as a photo or video preview is
        // mounted.
        input = new EditText(this);
        input.setHint("Type your status…");
        input.setHintTextColor(Color.argb(205, 255, 255, 255));
        input.setTextColor(Color.WHITE);
        input.setTextSize(22);
        input.setGravity(Gravity.CENTER);
        input.setBackground(null);
        input.setMinLines(3);
        input.setShadowLayer(Ui.dp(this, 5), 0, 0, Lux.alpha(ThemeColors.SHADOW, 170));
        preview.addView(input, new LinearLayout.LayoutParams(-1, -2));

        // Stays hidden for text statuses; both media previews show it, and postPhoto and postVideo
        // send its trimmed text as "content" only when non-empty.
        caption = new EditText(this);
        caption.setHint("Caption (optional)");
        caption.setHintTextColor(ThemeColors.TEXT_MUTED);
        caption.setTextColor(Color.WHITE);
        caption.setTextSize(14);
        caption.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.PINK, 14));
        caption.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        LinearLayout.LayoutParams capLp = new LinearLayout.LayoutParams(-1, -2);
        capLp.topMargin = Ui.dp(this, 10);
        preview.addView(caption, capLp);
        caption.setVisibility(View.GONE);

        LinearLayout colorHead = new LinearLayout(this);
        // Kept in fields so hideColourPicker can hide the header and the swatch row once media is
        // picked; nothing in this class makes them visible again.
        colorHeadRow = colorHead;
        colorHead.setGravity(Gravity.CENTER_VERTICAL);
        colorHead.setPadding(Ui.dp(this, 3), Ui.dp(this, 6), Ui.dp(this, 3), 0);
        TextView cTitle = Ui.text(this, "COLOUR YOUR STATUS", 9.5f, Lux.alpha(Color.WHITE, 195), true);
        cTitle.setLetterSpacing(.13f);
        colorHead.addView(cTitle);
        root.addView(colorHead);

        LinearLayout swatchesView = new LinearLayout(this);
        swatchRow = swatchesView;
        swatchesView.setOrientation(LinearLayout.HORIZONTAL); swatchesView.setGravity(Gravity.CENTER);
        swatchesView.setPadding(0, Ui.dp(this, 8), 0, 0);
        for (int i = 0; i < SWATCHES.length; i++) {
            // Captured per iteration so each dot's click lambda passes its own pair; index 0 is
            // drawn with the selected stroke to match the default colours.
            final int[] pair = SWATCHES[i];
            View dot = new View(this);
            dot.setTag(pair); dot.setBackground(swatchBg(pair, i == 0));
            dot.setCameraDistance(Ui.dp(this, 2400));
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30));
            dp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            dot.setOnClickListener(v -> selectSwatch(pair));
            Premium3D.press(dot); swatchDots.add(dot); swatchesView.addView(dot, dp);
        }
        root.addView(swatchesView);

        LinearLayout tools = new LinearLayout(this);
        tools.setOrientation(LinearLayout.HORIZONTAL); tools.setGravity(Gravity.CENTER);
        tools.setPadding(0, Ui.dp(this, 13), 0, 0);
        LinearLayout getImg = StatusUi.actionButton(this, R.drawable.ic_attach_gallery, "Gallery", Premium3D.CYAN, Premium3D.BLUE);
        getImg.setOnClickListener(v -> pickImage());
        tools.addView(getImg, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout camBtn = StatusUi.actionButton(this, R.drawable.ic_attach_camera, "Camera", Premium3D.PINK, Premium3D.ORANGE);
        camBtn.setOnClickListener(v -> takePhoto());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1); clp.leftMargin = Ui.dp(this, 10);
        tools.addView(camBtn, clp);
        root.addView(tools);

        TextView hint = Ui.text(this, "Photos & videos · video max 2:00 · disappears after 24 hours", 10, Lux.alpha(Color.WHITE, 170));
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, Ui.dp(this, 10), 0, 0); hint.setMaxLines(2);
        root.addView(hint);
        setContentView(root);
        // Posted to the root's queue so the entrance animations start after setContentView has
        // attached the views; each StatusUi.animateIn call gets a rising index, 0 to 4.
        root.post(() -> {
            StatusUi.animateIn(top, 0); StatusUi.animateIn(privacyRow, 1); StatusUi.animateIn(preview, 2); StatusUi.animateIn(swatchesView, 3); StatusUi.animateIn(tools, 4); Premium3D.enterTab(hint);
        });
        // Despite the name, pickImage offers both images and videos; in photo mode it opens
        // automatically once the preview is attached.
        if ("photo".equals(mode)) preview.post(() -> pickImage());
    }

    private GradientDrawable swatchBg(int[] pair, boolean selected) {
        // Three-stop diagonal gradient: a lightened copy of the main colour, the main colour, then
        // the partner. The selected dot gets a solid white stroke of Ui.dp(this, 3f) and the rest
        // a Ui.dp(this, 1.4f) translucent white one.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Lux.lighten(pair[0], .26f), pair[0], pair[1]});
        g.setShape(GradientDrawable.OVAL); g.setStroke(Ui.dp(this, selected ? 3f : 1.4f), selected ? Color.WHITE : Lux.alpha(Color.WHITE, 150));
        return g;
    }

    private void selectSwatch(int[] pair) {
        // Redraws every dot rather than just the old and new ones, marking as selected the dot
        // whose first colour equals pair[0]; that dot scales to 1.12 over 160 ms while the others
        // animate back to 1.
        selectedColor = pair[0]; selectedPartner = pair[1];
        preview.setBackground(StatusUi.vibrantBg(this, selectedColor, selectedPartner, 26));
        for (View dot : swatchDots) {
            int[] p = (int[]) dot.getTag(); boolean selected = p != null && p[0] == pair[0];
            dot.setBackground(swatchBg(p == null ? pair : p, selected));
            dot.animate().scaleX(selected ? 1.12f : 1f).scaleY(selected ? 1.12f : 1f).setDuration(160).start();
        }
    }

    private void postText() {
        // Empty or whitespace-only text is rejected on the UI thread before any work is queued.
        final String text = input.getText().toString().trim();
        if (text.isEmpty()) { ApiClient.toast(this, "Type something first"); return; }
        // Masking with 0xFFFFFF drops the alpha byte, so a colour of 0xFF12AB34 is sent as
        // "#12AB34".
        final String hex = String.format("#%06X", 0xFFFFFF & selectedColor);
        final String priv = privacy;
        final JSONArray audience = new JSONArray(audienceIds);
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("kind", "text"); body.put("content", text); body.put("bgColor", hex);
                // This audience check runs inside the background task, so a "selected" status with
                // no friends returns before any request is sent.
                if ("selected".equals(priv) && audience.length() == 0) { ApiClient.toast(StatusComposerActivity.this, "Select friends for privacy"); return; }
                body.put("privacy", priv);
                // The array is filled from the HashSet, so ids go out in set iteration order, not
                // the order they were tapped.
                if ("selected".equals(priv)) body.put("audience", audience);
                // Any exception from building or sending the body falls into the catch below,
                // which shows a failure toast and leaves the screen open for another try.
                ApiClient.postStrict("/api/stories", body);
                runOnUiThread(() -> { ApiClient.toast(StatusComposerActivity.this, "Status posted"); finish(); });
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(StatusComposerActivity.this, "Could not post status")); }
        });
    }

    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(i, REQ_PICK_IMAGE); } catch (Exception e) { ApiClient.toast(this, "No gallery app found"); }
    }

    private void takePhoto() {
        // The system camera writes the photo to a FileProvider URI.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission this returns after requesting it; onRequestPermissionsResult
            // calls takePhoto again once it is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERM); return;
        }
        try {
            // The file name carries the current millis so each capture gets a new file; the cache
            // directory is used when external storage is unavailable.
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) dir = getCacheDir();
            File out = new File(dir, "status_" + System.currentTimeMillis() + ".jpg");
            // The authority must match a FileProvider set up for this package; if getUriForFile
            // throws, the catch reports that the camera is not available.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", out);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(i, REQ_TAKE_PHOTO);
        } catch (Exception e) { ApiClient.toast(this, "Camera not available"); }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] r) {
        super.onRequestPermissionsResult(code, perms, r);
        // Only the camera request is handled here. A grant retries takePhoto; a denial where the
        // system gives no rationale offers a dialog that opens this app's settings page, and any
        // other denial just shows a toast.
        if (code != REQ_CAMERA_PERM) return;
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) { takePhoto(); return; }
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            StatusDialogs.confirm(this, "Camera permission", "Allow camera access to open status photo/video.", "Open settings", Premium3D.CYAN, Premium3D.PURPLE, () -> {
                try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
            });
        } else ApiClient.toast(this, "Camera permission needed");
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or capture returns here, leaving the earlier pending media and preview
        // as they were.
        if (res != RESULT_OK) return;
        Uri uri = null;
        if (req == REQ_PICK_IMAGE) {
            if (data == null || data.getData() == null) return;
            uri = data.getData();
        } else if (req == REQ_TAKE_PHOTO) uri = cameraUri;
        else return;
        String type = null;
        // The media kind is decided by the content resolver's MIME type. A camera capture's .jpg
        // URI lands in the image branch; a null or failing lookup is also treated as an image, and
        // if it cannot be decoded showImagePreview shows "Could not load photo".
        try { type = getContentResolver().getType(uri); } catch (Exception ignored) {}
        if (VideoApi.isVideoMime(type)) {
            prepareVideo(uri, type);
        } else {
            // Clearing the video fields makes the POST button route to postPhoto.
            pendingIsVideo = false; pendingVideoUri = null; pendingVideoDurationMs = 0;
            pendingImageUri = uri; showImagePreview(uri);
        }
    }

    // ── Video: show preview + trim range picker, then trim+upload on POST ──
    private void prepareVideo(Uri uri, String type) {
        // Reads the duration from the file's metadata; a missing, zero or negative value stops
        // here with a toast and leaves earlier pending media in place, and a non-numeric value
        // throws into the catch. Only on success are the pending fields switched to this video.
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            long ms;
            try {
                mmr.setDataSource(this, uri);
                String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                ms = dur == null ? 0 : Long.parseLong(dur);
            } finally { mmr.release(); }
            if (ms <= 0) { ApiClient.toast(this, "Could not read video"); return; }
            pendingIsVideo = true; pendingVideoUri = uri; pendingVideoDurationMs = ms; pendingImageUri = null;
            // The initial window is the whole clip capped at 120000 ms, the two-minute limit that
            // postVideo enforces.
            videoDurationMs = ms; trimStartMs = 0; trimEndMs = Math.min(ms, 120000L);
            showVideoPreview(uri, ms);
        } catch (Exception e) { ApiClient.toast(this, "Could not open video"); }
    }

    private void showVideoPreview(Uri uri, long durationMs) {
        // Remove photo/text bits, then mount a live player with a trim strip below it.
        releasePreviewPlayer();
        // Any older video host and photo view are removed first so a second pick replaces the
        // preview rather than stacking another one.
        if (previewVideoHost != null) { try { preview.removeView(previewVideoHost); } catch (Exception ignored) {} previewVideoHost = null; }
        if (imagePreview != null) { try { preview.removeView(imagePreview); } catch (Exception ignored) {} imagePreview = null; }
        preview.setBackground(mediaBackground());
        // Video statuses use the caption; the text input and colour swatches no longer apply.
        input.setVisibility(View.GONE); caption.setVisibility(View.VISIBLE);
        hideColourPicker();

        FrameLayout host = new FrameLayout(this);
        previewVideo = new PlayerView(this);
        previewVideo.setUseController(false);
        previewVideo.setShutterBackgroundColor(Color.TRANSPARENT);
        // ZOOM fills the card and crops the video rather than letterboxing it.
        previewVideo.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        previewVideo.setBackgroundColor(Color.TRANSPARENT);
        host.addView(previewVideo, new FrameLayout.LayoutParams(-1, -1));
        // Live duration badge.
        videoDurationBadge = Ui.text(this, "▶ " + clock(Math.min(durationMs, 120000L)) + " · max 2:00", 11, Color.WHITE, true);
        // The badge first shows the capped clip length; updateTrimLabel later rewrites it with the
        // selected span.
        videoDurationBadge.setGravity(Gravity.CENTER);
        videoDurationBadge.setPadding(Ui.dp(this, 9), Ui.dp(this, 4), Ui.dp(this, 9), Ui.dp(this, 4));
        videoDurationBadge.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.PINK, 12));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        blp.setMargins(0, 0, Ui.dp(this, 8), Ui.dp(this, 8));
        host.addView(videoDurationBadge, blp);
        // Inserted at index 0 with weight 1 so the player sits above the hidden input and the
        // caption and takes the card's spare height.
        preview.addView(host, 0, new LinearLayout.LayoutParams(-1, 0, 1f));
        previewVideoHost = host;
        StatusUi.animateIn(host, 0);

        // The trim panel is appended after the caption. previewMediaItem below reads the trim
        // fields prepareVideo just set, so a clip longer than 2:00 already plays clipped to its
        // first two minutes.
        buildTrimPanel(uri, durationMs);

        // Mount the player and autoplay the preview clip on repeat.
        try {
            // AudioRoute.preparePlayback is called before each playback start, here and in
            // applyPreviewRange.
            AudioRoute.preparePlayback(this);
            previewPlayer = new ExoPlayer.Builder(this).build();
            previewVideo.setPlayer(previewPlayer);
            previewPlayer.setMediaItem(previewMediaItem(uri));
            // Repeat-one loops only the clipped window, since the clipping sits on the media item
            // itself.
            previewPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            previewPlayer.setVolume(1f);
            previewPlayer.prepare();
            previewPlayer.play();
        } catch (Exception e) { ApiClient.toast(this, "Video preview unavailable"); }
    }

    /** Build the trim strip UI beneath a picked video. */
    private void buildTrimPanel(Uri uri, final long durationMs) {
        // A previous panel is removed before a new one is built, so picking a second video resets
        // the strip to the new duration.
        if (trimPanel != null) { try { preview.removeView(trimPanel); } catch (Exception ignored) {} trimPanel = null; }
        LinearLayout p = new LinearLayout(this); trimPanel = p;
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 6));
        p.setBackground(Premium3D.glassBg(this, Premium3D.CYAN, Premium3D.PINK, 16));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2); plp.topMargin = Ui.dp(this, 8);
        p.setLayoutParams(plp);

        TextView hdr = Ui.text(this, "TRIM VIDEO", 9, Lux.lighten(Premium3D.CYAN, .35f), true);
        hdr.setLetterSpacing(.14f); p.addView(hdr);

        trimView = new VideoTrimView(this);
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        tvlp.topMargin = Ui.dp(this, 2);
        // The view starts from the window prepareVideo chose. The listener keeps the fields and
        // labels current while a handle moves, but rebuilds the player only when the finished flag
        // is set, so dragging does not restart playback on every step.
        trimView.setRange(durationMs, trimStartMs, trimEndMs);
        trimView.setListener((startMs, endMs, finished) -> {
            trimStartMs = startMs; trimEndMs = endMs; updateTrimLabel();
            if (finished) applyPreviewRange();   // re-seek the player to the new range
        });
        p.addView(trimView, tvlp);

        trimBadge = Ui.text(this, "", 11, Color.WHITE, true);
        trimBadge.setGravity(Gravity.CENTER);
        p.addView(trimBadge);
        updateTrimLabel();
        preview.addView(p);
        StatusUi.animateIn(p, 1);
    }

    private void updateTrimLabel() {
        // Returns early when no trim panel exists, for instance after a photo replaced the video
        // and trimBadge was nulled.
        if (trimBadge == null) return;
        // Example: start 15000 and end 75000 give "0:15  →  1:15   ·   1:00 selected (max 2:00)",
        // and the overlay badge becomes "▶ 1:00 · max 2:00".
        long chosen = Math.max(0, trimEndMs - trimStartMs);
        trimBadge.setText(clock(trimStartMs) + "  →  " + clock(trimEndMs) + "   ·   " + clock(chosen) + " selected (max 2:00)");
        if (videoDurationBadge != null) videoDurationBadge.setText("▶ " + clock(chosen) + " · max 2:00");
    }

    /** Build a Media3 item for the preview player with the trim window as clipping. */
    private MediaItem previewMediaItem(Uri uri) {
        MediaItem.Builder b = new MediaItem.Builder().setUri(uri);
        // Clipping is added only when the window is narrower than the full video. The end is held
        // at least 500 ms past the start, so start 10000 with end 10200 plays 10000–10500.
        if (trimStartMs > 0 || trimEndMs < videoDurationMs) {
            b.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(Math.max(0, trimStartMs))
                    .setEndPositionMs(Math.max(trimStartMs + 500, trimEndMs))
                    .build());
        }
        return b.build();
    }

    /**
     * Re-point the preview player at [trimStart, trimEnd] and replay. Called on every
     * handle release so the new clip is played.
     */
    private void applyPreviewRange() {
        // Does nothing unless a video player is live. Setting a new item and calling prepare
        // restarts playback from the new clip's start; failures are ignored, and postVideo still
        // uses the stored trim fields.
        if (previewPlayer == null || pendingVideoUri == null) return;
        try {
            AudioRoute.preparePlayback(this);
            previewPlayer.setMediaItem(previewMediaItem(pendingVideoUri));
            previewPlayer.prepare();
            previewPlayer.play();
            previewPlayer.setVolume(1f);
        } catch (Exception ignored) {}
    }

    private void hideColourPicker() {
        // The null checks skip rows that have not been built; both rows are only hidden, never
        // removed from root.
        if (swatchRow != null) swatchRow.setVisibility(View.GONE);
        if (colorHeadRow != null) colorHeadRow.setVisibility(View.GONE);
    }

    private GradientDrawable mediaBackground() {
        // A black card with corner radius Ui.dp(this, 26), the same radius value given to
        // vibrantBg for the text preview, so the card keeps its shape when media replaces the
        // colour.
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.BLACK); g.setCornerRadius(Ui.dp(this, 26)); return g;
    }

    private void releasePreviewPlayer() {
        // Releases the player, detaches it from the view and nulls both fields, so a second call
        // does nothing and showVideoPreview always starts without an old player attached.
        try { if (previewPlayer != null) previewPlayer.release(); } catch (Exception ignored) {}
        previewPlayer = null;
        if (previewVideo != null) previewVideo.setPlayer(null);
        previewVideo = null;
    }

    private static String clock(long ms) {
        // Truncates to whole seconds and lets minutes grow past 59: 61500 gives "1:01" and 3725000
        // gives "62:05". Locale.US keeps the digits ASCII.
        long s = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private long selectedSize(Uri uri) {
        // Asks the provider for OpenableColumns.SIZE and returns 0 when the query fails, returns
        // no row or lacks the column. Zero means unknown size: the 200 MB check then passes and
        // uploadStatusVideo sends without a fixed length.
        Cursor cur = null; try {
            cur = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cur != null && cur.moveToFirst()) { int ix = cur.getColumnIndex(OpenableColumns.SIZE); if (ix >= 0) return cur.getLong(ix); }
        } catch (Exception ignored) {} finally { if (cur != null) try { cur.close(); } catch (Exception ignored) {} }
        return 0;
    }

    /**
     * Trim the chosen clip to the picked range, then upload as a video status.
     * The clip is trimmed client-side so exactly the selection leaves the device.
     */
    private void postVideo() {
        // Checks run on the UI thread in order: a video must be pending, a "selected" audience
        // must be non-empty, and the span must lie between 500 ms and 120000 ms.
        final Uri picked = pendingVideoUri; if (picked == null) return;
        if ("selected".equals(privacy) && audienceIds.isEmpty()) { ApiClient.toast(this, "Select friends for privacy"); return; }
        final long start = trimStartMs, end = trimEndMs;
        long chosen = Math.max(0, end - start);
        if (chosen < 500) { ApiClient.toast(this, "Select at least 1 second"); return; }
        if (chosen > 120000L) { ApiClient.toast(this, "Video must be shorter than 2 minutes."); return; }
        // The MIME type falls back to video/mp4 when the provider reports none.
        String t = null; try { t = getContentResolver().getType(picked); } catch (Exception ignored) {}
        final String type = t == null ? "video/mp4" : t;
        final long size = selectedSize(picked);
        // 209715200 is 200 × 1024 × 1024 bytes. The limit applies to the original file's size,
        // before any trimming.
        if (size > 209715200L) { ApiClient.toast(this, "Video too large (max 200MB)"); return; }
        // Cutting is skipped when both ends are within 50 ms of the clip edges, so on a 60000 ms
        // video a window of 30–59980 uploads the original file unchanged.
        final boolean needsTrim = (start > 50) || (end < videoDurationMs - 50);
        ApiClient.toast(this, needsTrim ? "Cutting video…" : "Uploading video…");
        final String priv = privacy;
        final JSONArray audience = new JSONArray(audienceIds);
        io.execute(() -> {
            File trimmed = null;
            try {
                // Upload settings start as the original file and are swapped for the cut file when
                // needed. The duration sent is always the selected span, not the source length.
                Uri uploadUri = picked; String uploadType = type; long uploadSize = size; long uploadDuration = chosen;
                if (needsTrim) {
                    // Cut the window away on a background thread so the UI never freezes.
                    trimmed = trimVideo(picked, start, end);
                    uploadUri = Uri.fromFile(trimmed); uploadType = "video/mp4"; uploadSize = trimmed.length(); uploadDuration = chosen;
                    // An empty output counts as failure and goes to the catch rather than
                    // uploading a zero-byte video.
                    if (uploadSize <= 0) throw new Exception("empty trim");
                }
                // The video is sent first to obtain its URL; the story record is only created once
                // that upload succeeds.
                String url = uploadStatusVideo(uploadUri, uploadType, uploadSize, uploadDuration);
                JSONObject body = new JSONObject();
                body.put("kind", "video"); body.put("mediaUrl", url); body.put("durationMs", uploadDuration);
                body.put("privacy", priv);
                if ("selected".equals(priv)) body.put("audience", audience);
                String cap = caption.getText().toString().trim(); if (!cap.isEmpty()) body.put("content", cap);
                ApiClient.postStrict("/api/stories", body);
                runOnUiThread(() -> { ApiClient.toast(StatusComposerActivity.this, "Video status posted"); finish(); });
            } catch (Exception e) {
                runOnUiThread(() -> ApiClient.toast(StatusComposerActivity.this, "Could not post video"));
            } finally { if (trimmed != null) try { trimmed.delete(); } catch (Exception ignored) {} }
        });
    }

    /**
     * Cut the [startMs, endMs] window out of [uri] into a temporary MP4 using
     * MediaExtractor/MediaMuxer (no re-encode).
     */
    private File trimVideo(Uri uri, long startMs, long endMs) throws Exception {
        // Audio and video tracks are copied sample by sample into a new MP4 in the cache
        // directory; other tracks are left out and map to -1 in trackMap. Output timestamps are
        // shifted so the sync frame at or before startMs starts at zero: with that frame at
        // 15000000 µs, a sample at 15040000 µs is written at 40000 µs.
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(this, uri, null);
        File out = new File(getCacheDir(), "status_trim_" + System.currentTimeMillis() + ".mp4");
        MediaMuxer mux = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        boolean complete = false;
        try {
            int tracks = ex.getTrackCount();
            int[] trackMap = new int[tracks];        // input track index -> output track index
            Arrays.fill(trackMap, -1);
            int maxInputSize = 0;
            for (int i = 0; i < tracks; i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) continue;
                ex.selectTrack(i);
                // Each muxed track's output index comes from addTrack; every track has to be added
                // before mux.start().
                trackMap[i] = mux.addTrack(f);
                // Tracks that report KEY_MAX_INPUT_SIZE raise maxInputSize, which sizes the copy
                // buffer below.
                if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) maxInputSize = Math.max(maxInputSize, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            mux.start();
            // Seek to the sync frame at or before the start marker; writing begins at that
            // frame so the clip opens on a key frame, and reading stops at the end marker.
            ex.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // The buffer holds at least 2 MiB, or the largest reported sample size if that is
            // bigger, and is reused for every sample.
            ByteBuffer buf = ByteBuffer.allocateDirect(Math.max(2 * 1024 * 1024, maxInputSize));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long startUs = startMs * 1000L, endUs = endMs * 1000L;
            long syncUs = ex.getSampleTime();
            if (syncUs >= 0 && syncUs < startUs) startUs = syncUs;
            while (true) {
                int size = ex.readSampleData(buf, 0);
                if (size < 0) break;
                long pts = ex.getSampleTime();
                // Reading ends at the end of data or at the first sample of any track whose time
                // passes endUs.
                if (pts < 0 || pts > endUs) break;
                int input = ex.getSampleTrackIndex();
                int output = input >= 0 && input < trackMap.length ? trackMap[input] : -1;
                if (output < 0) { ex.advance(); continue; }                 // a track we did not mux
                if (pts < startUs) { ex.advance(); continue; }              // before the window: skip, never write out of range
                info.offset = 0; info.size = size;
                info.presentationTimeUs = Math.max(0, pts - startUs);
                // Sync samples are passed on as key frames so the muxer marks them in the output.
                info.flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                mux.writeSampleData(output, buf, info);
                ex.advance();
            }
            complete = true;
        } finally {
            // Stop the muxer, release it, then release the extractor; each step's exception is
            // swallowed so the later ones still run.
            try { mux.stop(); } catch (Exception ignored) {}
            try { mux.release(); } catch (Exception ignored) {}
            try { ex.release(); } catch (Exception ignored) {}
            if (!complete) try { out.delete(); } catch (Exception ignored) {}
        }
        return out;
    }

    /** Stream the picked video to /api/stories/media and return its URL. */
    private String uploadStatusVideo(Uri uri, String type, long size, long durationMs) throws Exception {
        // Sends the file as the raw request body to ServerConfig.baseUrl() + "/api/stories/media",
        // with the bearer token from Session.token(), the media type as Content-Type and the
        // selected span in X-Status-Duration-Ms.
        HttpURLConnection c = (HttpURLConnection) new URL(ServerConfig.baseUrl() + "/api/stories/media").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        // 15 s to connect and 120 s per read.
        c.setConnectTimeout(15000); c.setReadTimeout(120000);
        c.setRequestProperty("Authorization", "Bearer " + Session.token());
        c.setRequestProperty("Content-Type", type);
        c.setRequestProperty("X-Status-Duration-Ms", String.valueOf(durationMs));
        // A known size enables fixed-length streaming, so the body is written straight out instead
        // of being held by HttpURLConnection first; with size 0 the default handling applies.
        if (size > 0) c.setFixedLengthStreamingMode(size);
        InputStream in = null; OutputStream out = null;
        int code; ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            in = getContentResolver().openInputStream(uri);
            out = c.getOutputStream();
            // Copies in 64 KiB chunks; the same buffer is then reused to read the response.
            byte[] bb = new byte[64 * 1024]; int n;
            while ((n = in.read(bb)) > 0) out.write(bb, 0, n);
            out.flush(); out.close(); in.close();
            code = c.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null; the body is drained
            // either way before the status is checked.
            InputStream is = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            if (is != null) { while ((n = is.read(bb)) > 0) bos.write(bb, 0, n); is.close(); }
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            c.disconnect();
        }
        String body = new String(bos.toByteArray(), "UTF-8");
        // Any non-2xx status throws; on success the "url" field is returned, or an empty string if
        // the reply lacks it.
        if (code < 200 || code >= 300) throw new Exception("upload failed");
        return new JSONObject(body).optString("url", "");
    }

    private void showImagePreview(final Uri picked) {
        // Decoding and scaling run on the io thread; only the view swap runs on the UI thread.
        io.execute(() -> {
            try {
                InputStream in = getContentResolver().openInputStream(picked);
                Bitmap bmp = BitmapFactory.decodeStream(in);
                if (in != null) in.close();
                if (bmp == null) throw new Exception("decode failed");
                // Scales down so neither side exceeds 1920 while keeping aspect ratio: a 4000 ×
                // 3000 image gives s = min(0.48, 0.64) = 0.48 and becomes 1920 × 1440. Images
                // already within 1920 are kept as decoded.
                int max = 1920; int w = bmp.getWidth(), h = bmp.getHeight();
                if (w > max || h > max) {
                    float s = Math.min((float) max / w, (float) max / h);
                    bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * s), Math.round(h * s), true);
                }
                final Bitmap scaled = bmp;
                runOnUiThread(() -> {
                    // Switching from video → photo: release the player + trim strip.
                    releasePreviewPlayer();
                    // Replacing a video with a photo: the player is released and the video host
                    // and trim panel removed, so no clip keeps playing behind the image.
                    if (previewVideoHost != null) { try { preview.removeView(previewVideoHost); } catch (Exception ignored) {} previewVideoHost = null; }
                    // trimView and trimBadge are nulled too, so a later updateTrimLabel call finds
                    // no badge and returns.
                    if (trimPanel != null) { try { preview.removeView(trimPanel); } catch (Exception ignored) {} trimPanel = null; trimView = null; trimBadge = null; }
                    preview.setBackground(mediaBackground());
                    input.setVisibility(View.GONE); caption.setVisibility(View.VISIBLE);
                    hideColourPicker();
                    // An earlier photo preview is replaced, not stacked.
                    if (imagePreview != null) preview.removeView(imagePreview);
                    imagePreview = new ImageView(StatusComposerActivity.this);
                    imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imagePreview.setImageBitmap(scaled);
                    // Inserted at index 0 with weight 1, like the video host, so it fills the card
                    // above the caption.
                    preview.addView(imagePreview, 0, new LinearLayout.LayoutParams(-1, 0, 1f));
                    StatusUi.animateIn(imagePreview, 0);
                });
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(StatusComposerActivity.this, "Could not load photo")); }
        });
    }

    private void postPhoto() {
        // Checks run before the upload toast; decoding is repeated from the URI here rather than
        // reusing the preview bitmap, with the same 1920 bound.
        final Uri picked = pendingImageUri; if (picked == null) return;
        if ("selected".equals(privacy) && audienceIds.isEmpty()) { ApiClient.toast(this, "Select friends for privacy"); return; }
        ApiClient.toast(this, "Uploading photo…");
        final String priv = privacy;
        final JSONArray audience = new JSONArray(audienceIds);
        io.execute(() -> {
            try {
                InputStream in = getContentResolver().openInputStream(picked);
                Bitmap bmp = BitmapFactory.decodeStream(in);
                if (in != null) in.close();
                if (bmp == null) throw new Exception("decode failed");
                int max = 1920; int w = bmp.getWidth(), h = bmp.getHeight();
                if (w > max || h > max) {
                    float s = Math.min((float) max / w, (float) max / h);
                    bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * s), Math.round(h * s), true);
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The bounded bitmap is re-encoded as JPEG at quality 88 and sent to /api/upload
                // as a base64 data URL with no line breaks.
                bmp.compress(Bitmap.CompressFormat.JPEG, 88, bos);
                JSONObject up = new JSONObject();
                up.put("data", "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
                // The reply's "url" becomes the story's mediaUrl; the story is created only after
                // this first request succeeds.
                String url = new JSONObject(ApiClient.postStrict("/api/upload", up)).optString("url", "");
                JSONObject body = new JSONObject();
                body.put("kind", "image"); body.put("mediaUrl", url);
                body.put("privacy", priv);
                if ("selected".equals(priv)) body.put("audience", audience);
                String cap = caption.getText().toString().trim(); if (!cap.isEmpty()) body.put("content", cap);
                // A failure in either request lands in one catch, which shows a toast and keeps
                // the screen open.
                ApiClient.postStrict("/api/stories", body);
                runOnUiThread(() -> { ApiClient.toast(StatusComposerActivity.this, "Photo status posted"); finish(); });
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(StatusComposerActivity.this, "Could not post photo")); }
        });
    }

    // ── Audience picker: pick which friends can see the status ──

    private void pickAudience() {
        // The friends list is fetched again each time the selector is tapped; a missing or empty
        // "friends" array shows a toast instead of the dialog.
        io.execute(() -> {
            try {
                JSONObject res = new JSONObject(ApiClient.get("/api/friends"));
                final JSONArray friends = res.optJSONArray("friends");
                if (friends == null || friends.length() == 0) { runOnUiThread(() -> ApiClient.toast(StatusComposerActivity.this, "No friends to select")); return; }
                runOnUiThread(() -> showFriendPicker(friends));
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(StatusComposerActivity.this, "Could not load friends")); }
        });
    }

    private Drawable audienceRowBg(boolean selected) {
        // Selected rows get the vibrant cyan/purple fill and the rest the glass one; used for both
        // the first draw and every toggle.
        return selected ? StatusUi.vibrantBg(this, Premium3D.CYAN, Premium3D.PURPLE, 16)
                : Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.CYAN, 16);
    }

    private void showFriendPicker(JSONArray friends) {
        // The dialog edits a copy of audienceIds; only Done copies it back, so Cancel, the close
        // button, back and an outside tap leave the audience unchanged.
        final Set<String> draft = new HashSet<String>(audienceIds);
        final Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 14));
        card.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.PINK, 28));
        card.setElevation(Ui.dp(this, 14)); card.setClipChildren(false);

        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout badge = StatusUi.iconCircle(this, R.drawable.ic_status_eye, Premium3D.CYAN, Premium3D.PURPLE, 42, "Audience");
        head.addView(badge, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        LinearLayout titleCol = new LinearLayout(this); titleCol.setOrientation(LinearLayout.VERTICAL); titleCol.setPadding(Ui.dp(this, 11), 0, Ui.dp(this, 8), 0);
        TextView title = Ui.text(this, "Select friends", 19, Color.WHITE, true);
        title.setShadowLayer(Ui.dp(this, 6), 0, 0, Lux.alpha(Premium3D.PURPLE, 190)); titleCol.addView(title);
        TextView sub = Ui.text(this, "Only the friends you pick can view", 11.5f, Lux.alpha(Color.WHITE, 200));
        sub.setPadding(0, Ui.dp(this, 2), 0, 0); titleCol.addView(sub);
        head.addView(titleCol, Ui.weight());
        FrameLayout close = StatusUi.iconCircle(this, R.drawable.ic_status_close, Premium3D.PURPLE, Premium3D.PINK, 34, "Close");
        close.setOnClickListener(v -> dialog.dismiss());
        head.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
        card.addView(head);

        LinearLayout count = new LinearLayout(this); count.setOrientation(LinearLayout.HORIZONTAL); count.setGravity(Gravity.CENTER_VERTICAL);
        count.setPadding(0, Ui.dp(this, 12), 0, 0);
        final TextView countText = Ui.text(this, draft.size() + " selected", 12, Color.WHITE, true);
        countText.setGravity(Gravity.CENTER);
        countText.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        countText.setBackground(StatusUi.vibrantBg(this, Premium3D.CYAN, Premium3D.PURPLE, 14));
        countText.setElevation(Ui.dp(this, 4));
        count.addView(countText);
        TextView hint = Ui.text(this, "Tap a friend to toggle", 10.5f, Lux.alpha(Color.WHITE, 165));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(0, -2, 1); hlp.leftMargin = Ui.dp(this, 10);
        count.addView(hint, hlp);
        card.addView(count);

        ScrollView scroll = new ScrollView(this); scroll.setClipChildren(false);
        final LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 4));
        scroll.addView(list);
        int rowCount = 0;
        for (int i = 0; i < friends.length(); i++) {
            // Entries that are not objects or lack an "id" are skipped and get no row.
            final JSONObject f = friends.optJSONObject(i); if (f == null) continue;
            final String fid = f.optString("id", ""); if (fid.isEmpty()) continue;
            String name = f.optString("name", "User");
            // The shown ID falls back to the friend's id when "userIdNum" is absent; only fid is
            // stored in the draft.
            final String userIdDisplay = f.optString("userIdNum", fid);
            String countryCode = f.optString("countryCode", "");
            boolean selected = draft.contains(fid);

            final LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
            row.setBackground(audienceRowBg(selected)); row.setElevation(Ui.dp(this, selected ? 4 : 1)); Premium3D.press(row);
            final CircleAvatar avatar = new CircleAvatar(this);
            avatar.setRing(selected ? Premium3D.GREEN : ThemeColors.withAlpha(Color.WHITE, 135), 1.7f, 3); avatar.setAvatar(name, f.optString("avatarUrl", ""));
            row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(Ui.dp(this, 11), 0, Ui.dp(this, 6), 0);
            TextView nm = Ui.text(this, name, 14.5f, Color.WHITE, true); nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END); info.addView(nm);
            LinearLayout meta = new LinearLayout(this); meta.setOrientation(LinearLayout.HORIZONTAL); meta.setGravity(Gravity.CENTER_VERTICAL); meta.setPadding(0, Ui.dp(this, 2), 0, 0);
            String flag = Badges.flag(countryCode);
            // A flag label is added only when Badges.flag returns a non-empty string for the
            // country code.
            if (!flag.isEmpty()) { TextView flt = Ui.text(this, flag, 14, Color.WHITE); flt.setPadding(0, 0, Ui.dp(this, 7), 0); meta.addView(flt); }
            TextView idTx = Ui.text(this, "ID " + userIdDisplay, 11.5f, Lux.alpha(Color.WHITE, 205));
            meta.addView(idTx); info.addView(meta); row.addView(info, Ui.weight());
            final TextView state = Ui.text(this, selected ? "✓" : "", 16, Color.WHITE, true);
            state.setGravity(Gravity.CENTER);
            state.setBackground(selected ? StatusUi.vibrantBg(this, Premium3D.GREEN, Premium3D.TEAL, 15)
                    : Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.CYAN, 15));
            state.setElevation(Ui.dp(this, selected ? 4 : 1));
            row.addView(state, new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30)));
            row.setOnClickListener(v -> {
                // Tapping flips the friend's membership in the draft and restyles that row, its
                // check, its avatar ring and the count to match. The check pulses up to 1.18 for
                // 110 ms and then settles back over 160 ms.
                boolean now = !draft.contains(fid);
                if (now) draft.add(fid); else draft.remove(fid);
                row.setBackground(audienceRowBg(now)); row.setElevation(Ui.dp(StatusComposerActivity.this, now ? 4 : 1));
                state.setText(now ? "✓" : "");
                state.setBackground(now ? StatusUi.vibrantBg(StatusComposerActivity.this, Premium3D.GREEN, Premium3D.TEAL, 15)
                        : Premium3D.glassBg(StatusComposerActivity.this, Premium3D.PURPLE, Premium3D.CYAN, 15));
                state.setElevation(Ui.dp(StatusComposerActivity.this, now ? 4 : 1));
                avatar.setRing(now ? Premium3D.GREEN : ThemeColors.withAlpha(Color.WHITE, 135), 1.7f, 3);
                countText.setText(draft.size() + " selected");
                state.animate().cancel(); state.animate().scaleX(1.18f).scaleY(1.18f).setDuration(110).start();
                state.postDelayed(() -> state.animate().scaleX(1f).scaleY(1f).setDuration(160).start(), 110);
            });
            // Ui.margin wraps the row; the animation index stops at 8, so rows from the ninth
            // onward share one entrance delay.
            View rowview = Ui.margin(this, row, 0, Ui.dp(this, 8)); list.addView(rowview); StatusUi.animateIn(rowview, Math.min(rowCount, 8)); rowCount++;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The list is sized to its rows: Ui.dp(this, 14) plus Ui.dp(this, 76) per row, capped at
        // the larger of Ui.dp(this, 190) and 46% of screen height, and never below Ui.dp(this,
        // 78). If every entry was skipped, rowCount is 0 and the floor keeps an empty box visible.
        int maxList = Math.max(Ui.dp(this, 190), (int) (dm.heightPixels * 0.46f));
        int desired = Ui.dp(this, 14) + Ui.dp(this, 76) * rowCount; desired = Math.min(maxList, desired); desired = Math.max(Ui.dp(this, 78), desired);
        card.addView(scroll, new LinearLayout.LayoutParams(-1, desired));

        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER); actions.setPadding(0, Ui.dp(this, 12), 0, 0);
        TextView cancel = Ui.text(this, "CANCEL", 12.5f, Color.WHITE, true); cancel.setGravity(Gravity.CENTER); cancel.setLetterSpacing(.06f);
        cancel.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
        cancel.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.CYAN, 18)); Premium3D.press(cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));

        TextView done = Ui.text(this, "✓  DONE", 12.5f, Color.WHITE, true); done.setGravity(Gravity.CENTER); done.setLetterSpacing(.04f);
        done.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
        done.setBackground(StatusUi.vibrantBg(this, Premium3D.GREEN, Premium3D.TEAL, 18)); done.setElevation(Ui.dp(this, 6)); Premium3D.press(done);
        done.setOnClickListener(v -> {
            // Done replaces audienceIds with the draft and rewrites both the chip text and the
            // audience label, e.g. "2 friends selected" and "2 friends can view". privacy itself
            // is not touched here; the selector is only visible while it is "selected".
            audienceIds.clear(); audienceIds.addAll(draft);
            StatusUi.setChipText(selectFriendsChip, audienceIds.isEmpty() ? "Select friends who can view" : audienceIds.size() + (audienceIds.size() == 1 ? " friend selected" : " friends selected"));
            audienceLabel.setText(audienceIds.isEmpty() ? "Only selected friends can view" : audienceIds.size() + (audienceIds.size() == 1 ? " friend can view" : " friends can view"));
            dialog.dismiss();
        });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(0, -2, 1); dlp.leftMargin = Ui.dp(this, 10); actions.addView(done, dlp);
        card.addView(actions);
        // The window is styled after show(): transparent so the card's own background shows,
        // dimmed behind at 0.62, and as wide as the smaller of 94% of the screen and Ui.dp(this,
        // 430).
        dialog.setContentView(card); dialog.setCanceledOnTouchOutside(true); dialog.show();
        Window w = dialog.getWindow(); if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes(); lp.dimAmount = .62f; w.setAttributes(lp);
            int pw = Math.min((int) (dm.widthPixels * .94f), Ui.dp(this, 430)); w.setLayout(pw, -2);
        }
        // Starts invisible and slightly shrunk, then fades and scales to full size over 260 ms.
        card.setAlpha(0f); card.setScaleX(.94f); card.setScaleY(.94f);
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new DecelerateInterpolator(1.5f)).start();
    }

    @Override protected void onDestroy() {
        // The player is released before the activity is torn down; shutdownNow then drops queued
        // work and interrupts a running task such as an upload in progress.
        releasePreviewPlayer();
        super.onDestroy();
        io.shutdownNow();
    }
}
