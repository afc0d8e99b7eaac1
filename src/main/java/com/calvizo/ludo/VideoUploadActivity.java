/*
 * Builds a video creation screen entirely in code: the user picks or records a video, fills in
 * details, audience, trim range, cover frame and edit options, and then hands everything to
 * VideoUploadService. onCreate reads an incoming video URI or falls back to a saved draft, builds
 * the cards, registers a receiver for upload status and fetches server limits on a single
 * background thread. loadVideo reads the duration and size, sizes the trim and cover bars in
 * milliseconds and starts the preview. startUpload packs the form state into a metadata JSON,
 * renders the overlay text and sticker into a transparent PNG, and starts the service with an
 * intent that is kept for retry. The service reports progress, pause, success, error and cancel
 * through broadcasts, which update the upload panel; on success the receiver clears the draft and
 * leaves the screen.
 */
package com.calvizo.ludo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Create Video screen: preview, trim/cover, filters, sounds, voice, privacy, draft restore, and foreground upload progress. */
public class VideoUploadActivity extends BaseActivity {
    /**
     * Intent extra that holds the video URI as a string. When it is present, onCreate loads that
     * video and does not look at the saved draft.
     */
    public static final String EXTRA_URI = "videoUri";
    /**
     * Intent extra that names a chat user. A non-empty value changes the header title to Send
     * Video and is passed on to the upload service. It also makes a successful upload simply
     * finish this screen instead of opening the feed.
     */
    public static final String EXTRA_CHAT_USER = "chatUserId";
    /**
     * Request codes that tell activity results (pick, record) apart from permission results
     * (microphone, camera). They must stay distinct, because onActivityResult and
     * onRequestPermissionsResult branch on them.
     */
    private static final int REQ_PICK = 7201;
    private static final int REQ_RECORD = 7202;
    private static final int REQ_MIC = 7203;
    private static final int REQ_CAMERA = 7204;

    /**
     * Single background thread for the config and sound-library requests. onDestroy shuts it down
     * with shutdownNow, which interrupts a running request and drops queued ones.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final List<String> stickerSet = new ArrayList<>();
    /**
     * Client defaults of 60 seconds and 100 MiB. loadConfig replaces them when the server answers.
     * loadVideo checks them and only warns, while startUpload checks them again and refuses to
     * start.
     */
    private long maxDurationMs = 60_000L, maxUploadBytes = 100L * 1024 * 1024;
    /**
     * Fallbacks used when the content resolver reports no video type. loadVideo replaces videoName
     * with a new timestamped name on every load.
     */
    private String mime = "video/mp4", videoName = "video.mp4", chatUser = "";
    /**
     * pendingRecordUri is the output URI handed to the camera app. It is kept until the record
     * result arrives, because that result may carry no data URI of its own.
     */
    private Uri videoUri, pendingRecordUri;
    /**
     * Both are set by loadVideo. durationMs also sets the range of the trim and cover bars. A
     * sizeBytes of 0 means the size could not be determined, and 0 passes the size-limit check.
     */
    private long durationMs, sizeBytes;
    private final VideoPlayerController player = new VideoPlayerController();
    private TextureView preview;
    /**
     * filterSel, positionSel and speedSel hold the chip currently highlighted in each row.
     * refreshChips and refreshSpeed compare each child to them by identity, not by text.
     */
    private TextView durationBadge, startLabel, endLabel, coverLabel, musicLabel, voiceLabel, stickerLabel, publicChip, friendsChip, privateChip, filterSel, positionSel, speedSel;
    private EditText titleInput, captionInput, hashtagsInput, locationInput, overlayInput;
    private Switch commentsSwitch, downloadSwitch;
    private SeekBar startBar, endBar, coverBar, originalVol, musicVol;
    /**
     * Editor state that is sent with the upload and stored in drafts. An empty soundId means the
     * original sound, and an empty voicePath means no voice-over is attached.
     */
    private String privacy = "public", filter = "none", textPosition = "bottom", selectedSticker = "", soundId = "", soundTitle = "", voicePath = "";
    private double speed = 1.0;
    /**
     * recording is true between a successful startVoice and the next stopVoice. voiceRouted
     * remembers whether AudioRoute.beginRecording changed the routing, so that endRecording
     * receives the same flag.
     */
    private boolean recording, voiceRouted;
    private MediaRecorder recorder;
    private File voiceFile;
    private BroadcastReceiver uploadReceiver;
    private ProgressBar uploadBar;
    private TextView uploadState, uploadPause, uploadRetry;
    private LinearLayout uploadPanel;
    /**
     * Copy of the last start intent, so the Retry button can relaunch the service with exactly the
     * same extras.
     */
    private Intent lastStartIntent;
    /**
     * Draft parsed by restoreDraft before any view exists. It is applied to the form only after
     * the views are built.
     */
    private JSONObject pendingDraft;

    /**
     * Static helper that lets another activity open the system document picker filtered to videos.
     * The result goes to the caller's onActivityResult under the caller's request code, not to
     * this screen.
     */
    public static void open(Activity activity, int requestCode) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.setType("video/*"); pick.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(pick, requestCode);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); Session.load(this);
        // A missing intent or missing extra both become an empty string. Later checks can then use
        // isEmpty without null tests.
        chatUser = getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_CHAT_USER);
        if (chatUser == null) chatUser = "";
        String incoming = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_URI);
        if (incoming != null) videoUri = Uri.parse(incoming);
        // A draft is restored only when no URI was passed in, so an explicitly supplied video
        // always takes priority over a saved draft.
        if (videoUri == null) restoreDraft();

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setClipChildren(false);
        root.setBackground(StatusUi.background(this, Premium3D.PINK, Premium3D.CYAN, Premium3D.PURPLE));
        root.addView(header());
        ScrollView scroll = new ScrollView(this); scroll.setClipToPadding(false);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 24));
        // The scroll view gets height 0 with weight 1, so it fills all the height left under the
        // header.
        scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        page.addView(previewCard()); page.addView(section("DETAILS")); page.addView(detailsCard());
        page.addView(section("AUDIENCE")); page.addView(audienceCard()); page.addView(section("TRIM & COVER")); page.addView(trimCard());
        page.addView(section("EDIT & SOUND")); page.addView(editorCard()); page.addView(actionsRow()); page.addView(uploadPanel());
        setContentView(root);
        // The receiver is registered before any upload can start, so no status broadcast from the
        // service is missed while this screen exists. loadConfig runs in the background and may
        // change the limits after loadVideo has already checked them.
        registerUploadReceiver(); loadConfig();
        // Posting defers applyDraft until onCreate has returned, after loadVideo has set the bar
        // maxima to the video length. Restored trim positions are therefore not clamped to the
        // initial maximum of 100. If the video could not be read, the maxima stay at 100 and
        // restored positions are clamped to it.
        if (videoUri != null) { loadVideo(videoUri); if (pendingDraft != null) preview.post(() -> applyDraft(pendingDraft)); }
        else preview.post(this::pickVideo);
    }

    private LinearLayout header() {
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,8));
        // Back simply finishes the activity. No draft is saved automatically.
        FrameLayout back=StatusUi.iconCircle(this,R.drawable.ic_arrow_back_white,Premium3D.CYAN,Premium3D.PURPLE,42,"Back"); back.setOnClickListener(v->finish());
        head.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42)));
        LinearLayout titles=new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(Ui.dp(this,12),0,0,0);
        TextView kicker=Ui.text(this,"SHORT VIDEO",9,Lux.lighten(Premium3D.CYAN,.35f),true); kicker.setLetterSpacing(.16f); titles.addView(kicker);
        TextView name=Ui.text(this,chatUser.isEmpty()?"Create Video":"Send Video",21,0xFFFFFFFF,true); name.setShadowLayer(Ui.dp(this,7),0,0,Lux.alpha(Premium3D.PINK,180)); titles.addView(name); head.addView(titles,Ui.weight());
        // CHANGE reopens the picker. A new video resets the trim and cover bars but keeps every
        // text field and option already entered.
        TextView change=Ui.text(this,"CHANGE",10,0xFFFFFFFF,true); change.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8)); change.setBackground(Premium3D.glassBg(this,Premium3D.CYAN,Premium3D.BLUE,15)); Premium3D.press(change); change.setOnClickListener(v->pickVideo()); head.addView(change); return head;
    }
    private LinearLayout section(String label){return Premium3D.section(this,label,Premium3D.CYAN);}

    private LinearLayout previewCard() {
        LinearLayout card = Premium3D.card(this, Premium3D.PURPLE, Premium3D.PINK); card.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));
        FrameLayout box = new FrameLayout(this); box.setBackground(ApiClient.roundCard(ThemeColors.SHADOW, Ui.dp(this,18)));
        // A transparent view placed over the TextureView catches taps and toggles play or pause.
        // The texture itself therefore needs no click listener.
        preview = new TextureView(this); box.addView(preview, new FrameLayout.LayoutParams(-1,-1)); View tap=new View(this); box.addView(tap,new FrameLayout.LayoutParams(-1,-1)); tap.setOnClickListener(v->playPause());
        card.addView(box, new FrameLayout.LayoutParams(-1, Ui.dp(this,300)));
        // The badge reads "Pick a video" until loadVideo replaces it with the duration and size.
        durationBadge = Ui.text(this, "Pick a video", 11, 0xFFFFFFFF, true); durationBadge.setPadding(Ui.dp(this,10),Ui.dp(this,5),Ui.dp(this,10),Ui.dp(this,5)); durationBadge.setBackground(Premium3D.glassBg(this,Premium3D.CYAN,Premium3D.PURPLE,13));
        FrameLayout.LayoutParams badge=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.START); badge.setMargins(Ui.dp(this,10),Ui.dp(this,10),0,0); box.addView(durationBadge, badge);
        LinearLayout pickRow = new LinearLayout(this); pickRow.setOrientation(LinearLayout.HORIZONTAL); pickRow.setGravity(Gravity.CENTER); pickRow.setPadding(0,Ui.dp(this,8),0,0);
        LinearLayout gallery=StatusUi.actionButton(this,R.drawable.ic_attach_gallery,"Gallery",Premium3D.CYAN,Premium3D.BLUE); gallery.setOnClickListener(v->pickVideo()); pickRow.addView(gallery,new LinearLayout.LayoutParams(0,-2,1));
        // Record goes through recordVideo, which first makes sure the camera permission is
        // granted.
        LinearLayout record=StatusUi.actionButton(this,R.drawable.ic_attach_camera,"Record",Premium3D.PINK,Premium3D.ORANGE); record.setOnClickListener(v->recordVideo()); LinearLayout.LayoutParams rlp=new LinearLayout.LayoutParams(0,-2,1); rlp.leftMargin=Ui.dp(this,8); pickRow.addView(record, rlp);
        card.addView(pickRow); return card;
    }

    private LinearLayout detailsCard() {
        LinearLayout card=Premium3D.card(this,Premium3D.CYAN,Premium3D.BLUE);
        // Only the caption is multiline (two to five lines); the other fields are single-line.
        titleInput=field("Title",false); captionInput=field("Caption \u2014 describe your video",true); hashtagsInput=field("#hashtags (space separated)",false); locationInput=field("Location (optional)",false);
        card.addView(titleInput); card.addView(margin(captionInput)); card.addView(margin(hashtagsInput)); card.addView(margin(locationInput)); return card;
    }
    private LinearLayout audienceCard(){
        LinearLayout card=Premium3D.card(this,Premium3D.GREEN,Premium3D.TEAL); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
        publicChip=privacyChip("Public",Premium3D.GREEN,Premium3D.TEAL); friendsChip=privacyChip("Friends",Premium3D.CYAN,Premium3D.BLUE); privateChip=privacyChip("Private",Premium3D.PURPLE,Premium3D.PINK);
        row.addView(publicChip,new LinearLayout.LayoutParams(0,-2,1)); LinearLayout.LayoutParams f=new LinearLayout.LayoutParams(0,-2,1); f.leftMargin=Ui.dp(this,6); row.addView(friendsChip,f); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); p.leftMargin=Ui.dp(this,6); row.addView(privateChip,p); card.addView(row);
        publicChip.setOnClickListener(v->setPrivacy("public")); friendsChip.setOnClickListener(v->setPrivacy("friends")); privateChip.setOnClickListener(v->setPrivacy("private"));
        LinearLayout switches=new LinearLayout(this); switches.setOrientation(LinearLayout.HORIZONTAL); switches.setGravity(Gravity.CENTER_VERTICAL); switches.setPadding(0,Ui.dp(this,12),0,0);
        // setPrivacy runs last, once all three chips exist, so the initial public highlight can be
        // drawn. Both switches start checked.
        commentsSwitch=toggle("Comments",true); downloadSwitch=toggle("Downloads",true); switches.addView(commentsSwitch,new LinearLayout.LayoutParams(0,-2,1)); switches.addView(downloadSwitch,new LinearLayout.LayoutParams(0,-2,1)); card.addView(switches); setPrivacy("public"); return card;
    }

    private LinearLayout trimCard(){
        LinearLayout card=Premium3D.card(this,Premium3D.ORANGE,Premium3D.GOLD); startLabel=Ui.text(this,"Start 0.0s",12,0xFFFFFFFF,true); endLabel=Ui.text(this,"End 0.0s",12,0xFFFFFFFF,true); coverLabel=Ui.text(this,"Cover 0.0s",12,ThemeColors.TEXT_SECONDARY);
        startBar=seekBar(); endBar=seekBar(); coverBar=seekBar(); card.addView(startLabel); card.addView(startBar); card.addView(endLabel); card.addView(endBar); card.addView(margin(coverLabel)); card.addView(coverBar);
        // Keeps at least 400 ms between start and end. Dragging start to within 400 ms of end
        // pushes end forward, capped at the bar maximum. For example, end 5000 and start dragged
        // to 4800 moves end to 5200. Near the end of the video the cap can leave a smaller gap:
        // with max 10000, start 9800 gives end 10000. Only user drags trigger this, so setProgress
        // calls from loadVideo or applyDraft are not adjusted.
        startBar.setOnSeekBarChangeListener(new SimpleSeek(){ @Override public void onProgressChanged(SeekBar sb,int value,boolean fromUser){ if(fromUser && value>endBar.getProgress()-400) endBar.setProgress(Math.min(endBar.getMax(),value+400)); updateTrimLabels(); }});
        // Mirror of the start rule. Dragging end to within 400 ms of start pulls start back to end
        // minus 400, never below 0. For example, start 3000 and end dragged to 3200 moves start to
        // 2800.
        endBar.setOnSeekBarChangeListener(new SimpleSeek(){ @Override public void onProgressChanged(SeekBar sb,int value,boolean fromUser){ if(fromUser && value<startBar.getProgress()+400) startBar.setProgress(Math.max(0,value-400)); updateTrimLabels(); }});
        // The cover bar is independent of the trim range and only refreshes the labels.
        coverBar.setOnSeekBarChangeListener(new SimpleSeek(){ @Override public void onProgressChanged(SeekBar sb,int value,boolean fromUser){ updateTrimLabels(); }}); return card;
    }

    private LinearLayout editorCard(){
        LinearLayout card=Premium3D.card(this,Premium3D.PURPLE,Premium3D.CYAN);
        card.addView(label("Speed")); LinearLayout speeds=new LinearLayout(this); speeds.setOrientation(LinearLayout.HORIZONTAL);
        // Each chip's lambda captures its own value and its own chip. Labels come from string
        // concatenation of doubles, giving 0.5x, 1.5x and 2.0x, with a special case for 1x. The 1x
        // chip starts selected, matching the initial speed of 1.0.
        double[] ds={.5,1,1.5,2}; for(double value:ds){ TextView chip=smallChip(value==1?"1x":value+"x"); chip.setOnClickListener(x->{speed=value; speedSel=chip; refreshSpeed(speeds);}); speeds.addView(chip,new LinearLayout.LayoutParams(0,-2,1)); if(value==1)speedSel=chip; }
        card.addView(speeds);
        card.addView(margin(label("Filter"))); LinearLayout filters=new LinearLayout(this); filters.setOrientation(LinearLayout.HORIZONTAL);
        // names and keys are parallel arrays matched by index. The display name is shown, and the
        // lowercase key is what gets stored in filter and sent to the service.
        String[] names={"None","Warm","Cool","Vivid","Mono","Soft"}; String[] keys={"none","warm","cool","vivid","mono","soft"};
        for(int i=0;i<names.length;i++){ TextView chip=smallChip(names[i]); String key=keys[i]; chip.setOnClickListener(x->{filter=key; filterSel=chip; refreshChips(filters);}); filters.addView(chip,new LinearLayout.LayoutParams(0,-2,1)); if(i==0)filterSel=chip; }
        card.addView(filters);
        card.addView(margin(label("Text overlay"))); overlayInput=field("Write text on the video (optional)",false); card.addView(overlayInput);
        LinearLayout positions=new LinearLayout(this); positions.setOrientation(LinearLayout.HORIZONTAL); String[] pNames={"Top","Center","Bottom"}; String[] pKeys={"top","center","bottom"};
        // The Bottom chip starts selected, matching the default textPosition of bottom.
        for(int i=0;i<pNames.length;i++){ TextView chip=smallChip(pNames[i]); String key=pKeys[i]; chip.setOnClickListener(x->{textPosition=key; positionSel=chip; refreshChips(positions);}); positions.addView(chip,new LinearLayout.LayoutParams(0,-2,1)); if("bottom".equals(key))positionSel=chip; }
        card.addView(positions); stickerLabel=label("Sticker"); card.addView(stickerLabel); LinearLayout stickers=new LinearLayout(this); stickers.setOrientation(LinearLayout.HORIZONTAL);
        // Picking a chip stores its string in selectedSticker and rewrites the label. The first
        // entry is empty and is shown as None, meaning no sticker.
        String[] emoji={"","\ud83d\udd25","\u2728","\u2764\ufe0f","\ud83d\ude02","\ud83c\udf89","\u2b50"}; for(String e:emoji){ TextView chip=smallChip(e.isEmpty()?"None":e); String val=e; chip.setOnClickListener(x->{selectedSticker=val; stickerLabel.setText(val.isEmpty()?"Sticker: none":"Sticker: "+val); refreshChips(stickers);}); stickers.addView(chip,new LinearLayout.LayoutParams(0,-2,1)); }
        card.addView(stickers);
        // The chosen sound's title replaces this label. The button loads the library over the
        // network before showing a list.
        musicLabel=label("Music: Original sound"); card.addView(margin(musicLabel)); LinearLayout musicBtn=StatusUi.actionButton(this,R.drawable.ic_music_note,"Choose sound",Premium3D.GOLD,Premium3D.ORANGE); musicBtn.setOnClickListener(v->chooseSound()); card.addView(musicBtn);
        // Both volume bars run from 0 to 100, start at 100, and are sent as fractions from 0 to 1.
        card.addView(margin(label("Original audio"))); originalVol=volumeBar(); card.addView(originalVol); card.addView(margin(label("Music volume"))); musicVol=volumeBar(); card.addView(musicVol);
        // The same button both starts and stops the voice-over; the label tracks the current
        // state.
        voiceLabel=label("Voice-over: not recorded"); card.addView(margin(voiceLabel)); LinearLayout voiceBtn=StatusUi.actionButton(this,R.drawable.ic_mic,"Record voice-over",Premium3D.PINK,Premium3D.PURPLE); voiceBtn.setOnClickListener(v->toggleVoice()); card.addView(voiceBtn);
        return card;
    }

    private LinearLayout actionsRow(){
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER); row.setPadding(0,Ui.dp(this,14),0,0);
        // Save draft writes the current form to preferences and stays on this screen.
        TextView draft=Ui.text(this,"SAVE DRAFT",12,0xFFFFFFFF,true); draft.setGravity(Gravity.CENTER); draft.setPadding(Ui.dp(this,14),Ui.dp(this,12),Ui.dp(this,14),Ui.dp(this,12)); draft.setBackground(Premium3D.glassBg(this,Premium3D.CYAN,Premium3D.PURPLE,18)); Premium3D.press(draft); draft.setOnClickListener(v->saveDraft());
        row.addView(draft,new LinearLayout.LayoutParams(0,-2,1));
        // Upload validates the form and starts the foreground upload service.
        TextView upload=Ui.text(this,"UPLOAD VIDEO",12.5f,0xFFFFFFFF,true); upload.setGravity(Gravity.CENTER); upload.setPadding(Ui.dp(this,14),Ui.dp(this,12),Ui.dp(this,14),Ui.dp(this,12)); upload.setBackground(StatusUi.vibrantBg(this,Premium3D.GOLD,Premium3D.ORANGE,18)); upload.setElevation(Ui.dp(this,6)); Premium3D.press(upload); upload.setOnClickListener(v->startUpload());
        LinearLayout.LayoutParams ulp=new LinearLayout.LayoutParams(0,-2,1); ulp.leftMargin=Ui.dp(this,10); row.addView(upload, ulp); return row;
    }
    private LinearLayout uploadPanel(){
        // The panel stays hidden until an upload starts or the first progress broadcast arrives.
        uploadPanel=new LinearLayout(this); uploadPanel.setOrientation(LinearLayout.VERTICAL); uploadPanel.setPadding(Ui.dp(this,14),Ui.dp(this,12),Ui.dp(this,14),Ui.dp(this,12)); uploadPanel.setBackground(Premium3D.glassBg(this,Premium3D.PURPLE,Premium3D.PINK,18)); uploadPanel.setVisibility(View.GONE);
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); uploadState=Ui.text(this,"Preparing\u2026",12,0xFFFFFFFF,true); top.addView(uploadState,Ui.weight());
        // Pause and Cancel only send commands through static methods of the service. The labels
        // change when the matching broadcast comes back, not when the button is tapped.
        uploadPause=Ui.text(this,"PAUSE",11,0xFFFFFFFF,true); uploadPause.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),Ui.dp(this,6)); uploadPause.setBackground(StatusUi.vibrantBg(this,Premium3D.CYAN,Premium3D.PURPLE,13)); uploadPause.setOnClickListener(v->VideoUploadService.togglePause(this)); LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(-2,-2); plp.rightMargin=Ui.dp(this,6); top.addView(uploadPause,plp);
        TextView cancel=Ui.text(this,"CANCEL",11,0xFFFFFFFF,true); cancel.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),Ui.dp(this,6)); cancel.setBackground(StatusUi.vibrantBg(this,ThemeColors.RED_ERROR,Premium3D.PINK,13)); cancel.setOnClickListener(v->VideoUploadService.cancel(this)); top.addView(cancel); uploadPanel.addView(top);
        uploadBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); uploadBar.setMax(100); uploadBar.setProgressTintList(ColorStateList.valueOf(Premium3D.CYAN)); uploadBar.setProgressBackgroundTintList(ColorStateList.valueOf(ThemeColors.withAlpha(0xFFFFFFFF,60)));
        // Retry appears after an error broadcast. It hides itself, shows the panel again and
        // relaunches the service with lastStartIntent, so nothing is read from the form again.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,Ui.dp(this,7)); lp.topMargin=Ui.dp(this,8); uploadPanel.addView(uploadBar,lp); uploadRetry=Ui.text(this,"RETRY",11,0xFFFFFFFF,true); uploadRetry.setGravity(Gravity.CENTER); uploadRetry.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8)); uploadRetry.setBackground(StatusUi.vibrantBg(this,Premium3D.GREEN,Premium3D.TEAL,14)); uploadRetry.setVisibility(View.GONE); uploadRetry.setOnClickListener(v->{if(lastStartIntent!=null){uploadRetry.setVisibility(View.GONE);uploadPanel.setVisibility(View.VISIBLE);launchUploadService(lastStartIntent);}}); LinearLayout.LayoutParams rlp=new LinearLayout.LayoutParams(-1,-2); rlp.topMargin=Ui.dp(this,8); uploadPanel.addView(uploadRetry,rlp); return uploadPanel;
    }
    /**
     * Only the selected privacy chip gets the vibrant background and a 5 dp elevation; the others
     * are glass at 1 dp. refreshSpeed applies the same kind of full versus 0.72 alpha highlight to
     * the speed row.
     */
    private void setPrivacy(String value){privacy=value; stylePrivacy(publicChip,"public".equals(value),Premium3D.GREEN,Premium3D.TEAL); stylePrivacy(friendsChip,"friends".equals(value),Premium3D.CYAN,Premium3D.BLUE); stylePrivacy(privateChip,"private".equals(value),Premium3D.PURPLE,Premium3D.PINK);}    private void stylePrivacy(TextView chip,boolean selected,int startColor,int endColor){if(chip==null)return;chip.setBackground(selected?StatusUi.vibrantBg(this,startColor,endColor,15):Premium3D.glassBg(this,startColor,endColor,15));chip.setElevation(Ui.dp(this,selected?5:1));}    private void refreshSpeed(LinearLayout row){for(int i=0;i<row.getChildCount();i++){View v=row.getChildAt(i); v.setAlpha(v==speedSel?1f:.72f); if(v instanceof TextView)((TextView)v).setBackground(v==speedSel?StatusUi.vibrantBg(this,Premium3D.CYAN,Premium3D.PURPLE,14):Premium3D.glassBg(this,Premium3D.CYAN,Premium3D.PURPLE,14));}}
    /**
     * A child counts as selected if it is either the current filter chip or the current position
     * chip. That lets one method serve both rows.
     */
    private void refreshChips(LinearLayout row){for(int i=0;i<row.getChildCount();i++){View v=row.getChildAt(i); boolean selected=v==filterSel||v==positionSel; v.setAlpha(selected?1f:.72f); if(v instanceof TextView)((TextView)v).setBackground(selected?StatusUi.vibrantBg(this,Premium3D.PURPLE,Premium3D.CYAN,14):Premium3D.glassBg(this,Premium3D.PURPLE,Premium3D.CYAN,14));}}
    /**
     * ACTION_OPEN_DOCUMENT returns a document URI, whose read grant saveDraft can later make
     * persistent. If no app can handle the intent, a toast is shown instead of crashing.
     */
    private void pickVideo(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.setType("video/*");i.addCategory(Intent.CATEGORY_OPENABLE);try{startActivityForResult(i,REQ_PICK);}catch(Exception e){ApiClient.toast(this,"No gallery app found");}}
    /**
     * Without camera permission it requests it and returns; the permission callback calls this
     * method again once it is granted. The output file goes in the app's external Movies
     * directory, or in the cache directory when that is unavailable. It is exposed through the
     * FileProvider authority packageName plus ".fileprovider" so the camera app can write to it.
     */
    private void recordVideo(){if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},REQ_CAMERA);return;}try{File dir=getExternalFilesDir(Environment.DIRECTORY_MOVIES); if(dir==null)dir=getCacheDir();File f=new File(dir,"video_"+System.currentTimeMillis()+".mp4");Uri uri=FileProvider.getUriForFile(this,getPackageName()+".fileprovider",f);pendingRecordUri=uri;Intent i=new Intent(MediaStore.ACTION_VIDEO_CAPTURE);i.putExtra(MediaStore.EXTRA_OUTPUT,uri);startActivityForResult(i,REQ_RECORD);}catch(Exception e){ApiClient.toast(this,"Camera not available");}}
    /**
     * Non-OK results are ignored. For recordings, some camera apps return no data URI when
     * EXTRA_OUTPUT was given, so the prepared pendingRecordUri is used instead. It is cleared
     * afterwards so that a later result cannot reuse it.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,@Nullable Intent data){super.onActivityResult(requestCode,resultCode,data);if(resultCode!=RESULT_OK)return;if(requestCode==REQ_PICK&&data!=null&&data.getData()!=null)loadVideo(data.getData());if(requestCode==REQ_RECORD){Uri uri=data!=null&&data.getData()!=null?data.getData():pendingRecordUri;pendingRecordUri=null;if(uri!=null)loadVideo(uri);}}
    private void loadVideo(Uri uri){videoUri=uri;try{mime=getContentResolver().getType(uri);if(mime==null||!mime.startsWith("video/"))mime="video/mp4";videoName="video_"+System.currentTimeMillis()+".mp4";MediaMetadataRetriever mmr=new MediaMetadataRetriever();try{mmr.setDataSource(this,uri);durationMs=Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)==null?"0":mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));}finally{mmr.release();}sizeBytes=querySize(uri);if(durationMs<=0)throw new Exception("Invalid video");
        // Exceeding a limit only warns here. startUpload is where an oversized or overlong video
        // is actually refused.
        if(durationMs>maxDurationMs)ApiClient.toast(this,"Video is longer than the server limit");
        // The badge shows seconds with one decimal and whole MiB: 12345 ms and 5,500,000 bytes
        // give "12.3s · 5MB", and an unknown size shows "video". Each load sets all three bar
        // maxima to the duration in ms, trims to the full length and puts the cover at 0. Preview
        // errors only produce a toast.
        if(sizeBytes>maxUploadBytes)ApiClient.toast(this,"Video is larger than the server upload limit");durationBadge.setText(String.format(Locale.US,"%.1fs",durationMs/1000.0)+" \u00b7 "+(sizeBytes>0?(sizeBytes/1048576L)+"MB":"video"));startBar.setMax((int)durationMs);endBar.setMax((int)durationMs);endBar.setProgress((int)durationMs);coverBar.setMax((int)durationMs);coverBar.setProgress(0);updateTrimLabels();player.play(this,preview,uri.toString(),false,new VideoPlayerController.Listener(){@Override public void onState(int state){}@Override public void onError(String message){ApiClient.toast(VideoUploadActivity.this,"Preview: "+message);}});}catch(Exception e){ApiClient.toast(this,"Could not read this video");}}
    /**
     * Asks the provider for OpenableColumns.SIZE first, then falls back to the length of an opened
     * file descriptor. Returns 0 when both fail or neither reports a positive value.
     */
    private long querySize(Uri uri){try(Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.SIZE},null,null,null)){if(c!=null&&c.moveToFirst()){long n=c.getLong(0);if(n>0)return n;}}catch(Exception ignored){}
    try(AssetFileDescriptor fd=getContentResolver().openAssetFileDescriptor(uri,"r")){if(fd!=null&&fd.getLength()>0)return fd.getLength();}catch(Exception ignored){}return 0;}
    /**
     * The server sends limits in seconds and megabytes. Values below 15 s become 15 s and values
     * below 1 MB become 1 MB. For example, maxDurationSec 10 gives 15000 ms, and maxUploadMb 250
     * gives 262,144,000 bytes. Missing keys mean 60 s and 100 MB, and any failure keeps the
     * current values.
     */
    private void loadConfig(){io.execute(()->{try{JSONObject c=VideoApi.get("/api/videos/config").optJSONObject("config");if(c==null)return;maxDurationMs=Math.max(15,c.optLong("maxDurationSec",60))*1000L;maxUploadBytes=Math.max(1,c.optLong("maxUploadMb",100))*1024L*1024L;}catch(Exception ignored){}});}
    private void playPause(){if(player.isPlaying())player.pause();else player.resume();}
    /**
     * Converts the millisecond progress values to seconds, and the selected length is never
     * negative. For example, start 2000 and end 7500 produce "Start 2.0s" and "End 7.5s · 5.5s
     * selected".
     */
    private void updateTrimLabels(){double start=startBar.getProgress()/1000.0,end=endBar.getProgress()/1000.0,cover=coverBar.getProgress()/1000.0;startLabel.setText(String.format(Locale.US,"Start %.1fs",start));endLabel.setText(String.format(Locale.US,"End %.1fs \u00b7 %.1fs selected",end,Math.max(0,end-start)));coverLabel.setText(String.format(Locale.US,"Cover frame %.1fs",cover));}
    /**
     * Index 0 is a fixed "Original sound" entry with an empty id, so the clicked index maps
     * directly into ids. Picking it clears soundId. Entries without a title show as "Sound". The
     * dialog is built back on the UI thread, and a network failure gives a toast.
     */
    private void chooseSound(){io.execute(()->{try{JSONArray arr=VideoApi.get("/api/videos/sounds?limit=40").optJSONArray("sounds");List<String>names=new ArrayList<>();List<String>ids=new ArrayList<>();names.add("Original sound");ids.add("");if(arr!=null)for(int i=0;i<arr.length();i++){JSONObject s=arr.optJSONObject(i);if(s!=null){names.add(s.optString("title","Sound"));ids.add(s.optString("id",""));}}runOnUiThread(()->new AlertDialog.Builder(this).setTitle("Sound library").setItems(names.toArray(new String[0]),(d,w)->{soundId=ids.get(w);soundTitle=w==0?"Original sound":names.get(w);musicLabel.setText("Music: "+soundTitle);}).setNegativeButton("Cancel",null).show());}catch(Exception e){runOnUiThread(()->ApiClient.toast(this,"Could not load sounds"));}});}
    /**
     * When the microphone permission is missing, it is requested, and onRequestPermissionsResult
     * starts recording once it is granted.
     */
    private void toggleVoice(){if(recording)stopVoice(); else if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},REQ_MIC); else startVoice();}
    /**
     * Records AAC in an MPEG-4 file at 96 kbps and 44.1 kHz into a new cache file. The
     * VOICE_COMMUNICATION source is used when AudioRoute reports that it rerouted input; otherwise
     * the plain MIC source is used. If setup fails, the recorder reference is dropped and
     * recording stays false.
     */
    private void startVoice(){try{File dir=getCacheDir();voiceFile=new File(dir,"voice_"+System.currentTimeMillis()+".m4a");voiceRouted=AudioRoute.beginRecording(this);recorder=new MediaRecorder();recorder.setAudioSource(voiceRouted?MediaRecorder.AudioSource.VOICE_COMMUNICATION:MediaRecorder.AudioSource.MIC);recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);recorder.setAudioEncodingBitRate(96000);recorder.setAudioSamplingRate(44100);recorder.setOutputFile(voiceFile.getAbsolutePath());recorder.prepare();recorder.start();recording=true;voiceLabel.setText("Voice-over: recording\u2026 tap again to stop");}catch(Exception e){recorder=null;recording=false;ApiClient.toast(this,"Could not start microphone");}}
    /**
     * stop is wrapped in try because it can throw, while release and the audio-route restore
     * always run in finally. The take counts only if the file is non-empty. Otherwise voicePath is
     * cleared, so no voice-over is sent.
     */
    private void stopVoice(){try{if(recorder!=null)recorder.stop();}catch(Exception ignored){}finally{try{if(recorder!=null)recorder.release();}catch(Exception ignored){}recorder=null;recording=false;AudioRoute.endRecording(this,voiceRouted);voiceRouted=false;}if(voiceFile!=null&&voiceFile.length()>0){voicePath=voiceFile.getAbsolutePath();voiceLabel.setText("Voice-over: recorded");}else{voicePath="";voiceLabel.setText("Voice-over: not recorded");}}
    /**
     * Granting the microphone starts recording immediately. For the camera, a denial where no
     * rationale should be shown gets a dialog that opens the app's settings page; any other denial
     * gets a toast.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[]grantResults){super.onRequestPermissionsResult(requestCode,permissions,grantResults);if(requestCode==REQ_MIC&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)startVoice();
        else if(requestCode==REQ_CAMERA){if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)recordVideo();else if(!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))StatusDialogs.confirm(this,"Camera permission","Allow camera access to open video recording.","Open settings",Premium3D.CYAN,Premium3D.PURPLE,()->{try{startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));}catch(Exception ignored){}});else ApiClient.toast(this,"Camera permission needed");}}

    /**
     * The limits are checked again because loadConfig may have updated them after the video was
     * loaded. meta carries the public fields, and soundId and soundTitle only when a sound was
     * chosen. editor carries trim and cover in ms, speed, the filter key, the overlay text and
     * position, the volumes as fractions (progress 80 gives 0.8), and a stickers array only when a
     * sticker is set.
     */
    private void startUpload(){if(videoUri==null){ApiClient.toast(this,"Choose a video first");pickVideo();return;}if(durationMs>maxDurationMs){ApiClient.toast(this,"Video is longer than the server limit");return;}if(sizeBytes>maxUploadBytes){ApiClient.toast(this,"Video is larger than the server upload limit");return;}try{JSONObject meta=new JSONObject();meta.put("title",titleInput.getText().toString().trim());meta.put("caption",captionInput.getText().toString().trim());meta.put("hashtags",new JSONArray(parseTags()));meta.put("location",locationInput.getText().toString().trim());meta.put("privacy",privacy);meta.put("commentsEnabled",commentsSwitch.isChecked());meta.put("downloadEnabled",downloadSwitch.isChecked());if(!soundId.isEmpty()){meta.put("soundId",soundId);meta.put("soundTitle",soundTitle);}JSONObject editor=new JSONObject();editor.put("trimStartMs",startBar.getProgress());editor.put("trimEndMs",endBar.getProgress());editor.put("coverMs",coverBar.getProgress());editor.put("speed",speed);editor.put("filter",filter);editor.put("text",overlayInput.getText().toString().trim());editor.put("textPosition",textPosition);editor.put("musicVolume",musicVol.getProgress()/100.0);editor.put("originalVolume",originalVol.getProgress()/100.0);if(!selectedSticker.isEmpty()){JSONArray arr=new JSONArray();arr.put(selectedSticker);editor.put("stickers",arr);}meta.put("editor",editor);
        // An empty string means there is nothing to overlay.
        String overlay=renderOverlay();
        // Everything the service needs travels as intent extras: the URI as a string, the metadata
        // as serialized JSON, and the overlay and voice-over as file paths.
        Intent i=new Intent(this,VideoUploadService.class);i.setAction("com.calvizo.ludo.video.UPLOAD_START");i.putExtra("videoUri",videoUri.toString());i.putExtra("videoMime",mime);i.putExtra("videoName",videoName);i.putExtra("videoSize",sizeBytes);i.putExtra("videoMeta",meta.toString());i.putExtra("overlayPath",overlay);i.putExtra("voicePath",voicePath);i.putExtra("chatUserId",chatUser);i.putExtra("videoTitle",meta.optString("title"));
        // lastStartIntent is a copy taken before the service starts, so Retry resends the same
        // extras, including the same overlay file. From API 26 the service is started with
        // startForegroundService. A JSON or start failure is shown using its message when it has
        // one.
        lastStartIntent=new Intent(i);uploadPanel.setVisibility(View.VISIBLE);uploadRetry.setVisibility(View.GONE);uploadBar.setProgress(0);uploadState.setText("Uploading\u2026");if(uploadPause!=null)uploadPause.setText("PAUSE");if(Build.VERSION.SDK_INT>=26)startForegroundService(i);else startService(i);}catch(Exception e){ApiClient.toast(this,e.getMessage()==null?"Could not start upload":e.getMessage());}}
    /**
     * Collects tags from both the hashtag field and the caption, splitting on whitespace and
     * commas. Each tag loses its leading # marks, is lowercased, and keeps only a–z, digits,
     * underscore, hyphen and Arabic-block characters. LinkedHashSet drops duplicates but keeps
     * first-seen order, and collection stops at 10 tags. For example, "#Fun, fun #Trip!" gives
     * [fun, trip].
     */
    private void launchUploadService(Intent i){if(Build.VERSION.SDK_INT>=26)startForegroundService(i);else startService(i);}private String[] parseTags(){LinkedHashSet<String>set=new LinkedHashSet<>();String explicit=hashtagsInput.getText().toString(),caption=captionInput.getText().toString();String[]ss=(explicit+" "+caption).split("[\\s,]+");for(String s:ss){String tag=s.replaceAll("^#+","").toLowerCase().replaceAll("[^a-z0-9_\\u0600-\\u06FF-]","");if(!tag.isEmpty())set.add(tag);if(set.size()>=10)break;}return set.toArray(new String[0]);}
    /**
     * Draws on a transparent 720×1280 bitmap. Text wraps at 620 px, is centred, and starts 50 px
     * from the left. Its top is at 90 for top, at (1280 − height)/2 for center, and 140 px above
     * the bottom otherwise; a 130 px layout lands at 575 and 1010 respectively. The sticker is
     * drawn at 96 px size, at x 560 with baseline 200. The result is saved as a PNG in cache, and
     * the method returns an empty path when there is nothing to draw or drawing fails.
     */
    private String renderOverlay(){String text=overlayInput.getText().toString().trim();if(text.isEmpty()&&selectedSticker.isEmpty())return"";try{Bitmap bmp=Bitmap.createBitmap(720,1280,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(bmp);TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);paint.setColor(0xFFFFFFFF);paint.setTextSize(54f);paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));paint.setShadowLayer(8,0,2,Color.argb(220,0,0,0));if(!text.isEmpty()){StaticLayout layout=new StaticLayout(text,paint,620,Layout.Alignment.ALIGN_CENTER,1.05f,4,false);int y=("top".equals(textPosition)?90:("center".equals(textPosition)?((1280-layout.getHeight())/2):1280-layout.getHeight()-140));canvas.save();canvas.translate(50,y);layout.draw(canvas);canvas.restore();}if(!selectedSticker.isEmpty()){Paint emoji=new Paint(Paint.ANTI_ALIAS_FLAG);emoji.setTextSize(96f);canvas.drawText(selectedSticker,560,200,emoji);}File out=new File(getCacheDir(),"video_overlay_"+System.currentTimeMillis()+".png");try(FileOutputStream fos=new FileOutputStream(out)){bmp.compress(Bitmap.CompressFormat.PNG,100,fos);}bmp.recycle();return out.getAbsolutePath();}catch(Exception e){return "";}}

    /**
     * Field text is stored untrimmed under a single "draft" key, so each save replaces the
     * previous draft. A picked document's read grant is kept so that a later session can reopen
     * it; the app's own recordings need none.
     */
    private void saveDraft(){if(videoUri==null){ApiClient.toast(this,"Choose a video first");return;}try{getContentResolver().takePersistableUriPermission(videoUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(SecurityException ignored){}try{JSONObject d=new JSONObject();d.put("uri",videoUri.toString());d.put("title",titleInput.getText().toString());d.put("caption",captionInput.getText().toString());d.put("hashtags",hashtagsInput.getText().toString());d.put("location",locationInput.getText().toString());d.put("privacy",privacy);d.put("comments",commentsSwitch.isChecked());d.put("downloads",downloadSwitch.isChecked());d.put("speed",speed);d.put("filter",filter);d.put("text",overlayInput.getText().toString());d.put("position",textPosition);d.put("sticker",selectedSticker);d.put("start",startBar.getProgress());d.put("end",endBar.getProgress());d.put("cover",coverBar.getProgress());d.put("soundId",soundId);d.put("soundTitle",soundTitle);getSharedPreferences("wara_video",MODE_PRIVATE).edit().putString("draft",d.toString()).apply();ApiClient.toast(this,"Draft saved");}catch(Exception e){ApiClient.toast(this,"Could not save draft");}}
    /**
     * A draft is only restored when it has a non-empty uri. The whole object is kept in
     * pendingDraft for applyDraft, and any parse error simply leaves no draft.
     */
    private void restoreDraft(){try{String raw=getSharedPreferences("wara_video",MODE_PRIVATE).getString("draft",null);if(raw==null)return;JSONObject d=new JSONObject(raw);String uri=d.optString("uri","");if(uri.isEmpty())return;videoUri=Uri.parse(uri);pendingDraft=d;}catch(Exception ignored){}}
    /**
     * Missing keys fall back to the form's starting defaults, and the end position defaults to the
     * full duration. The music label changes only when a sound id was saved. Any failure is silent
     * and leaves the fields filled so far.
     */
    private void applyDraft(JSONObject d){try{titleInput.setText(d.optString("title",""));captionInput.setText(d.optString("caption",""));hashtagsInput.setText(d.optString("hashtags",""));locationInput.setText(d.optString("location",""));setPrivacy(d.optString("privacy","public"));commentsSwitch.setChecked(d.optBoolean("comments",true));downloadSwitch.setChecked(d.optBoolean("downloads",true));speed=d.optDouble("speed",1.0);filter=d.optString("filter","none");overlayInput.setText(d.optString("text",""));textPosition=d.optString("position","bottom");selectedSticker=d.optString("sticker","");soundId=d.optString("soundId","");soundTitle=d.optString("soundTitle","");if(!soundId.isEmpty())musicLabel.setText("Music: "+soundTitle);startBar.setProgress(d.optInt("start",0));endBar.setProgress(d.optInt("end",(int)durationMs));coverBar.setProgress(d.optInt("cover",0));updateTrimLabels();ApiClient.toast(this,"Draft resumed");}catch(Exception ignored){}}
    /**
     * Called after a successful upload, so the next visit without an incoming URI starts with an
     * empty form.
     */
    private void clearDraft(){getSharedPreferences("wara_video",MODE_PRIVATE).edit().remove("draft").apply();}

    /**
     * Broadcasts carry a state string, an int progress and an optional message. A progress
     * broadcast also makes the panel visible. On success the draft is cleared and
     * VideoFeedActivity.refreshPending is set. A chat upload just finishes; otherwise the feed is
     * opened on the id parsed from the "video" JSON extra. Errors show Retry, and cancel hides the
     * panel. From API 33 the receiver is registered as not exported.
     */
    private void registerUploadReceiver(){uploadReceiver=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){String s=intent.getStringExtra("state");int p=intent.getIntExtra("progress",0);String m=intent.getStringExtra("message");if("progress".equals(s)){uploadPanel.setVisibility(View.VISIBLE);uploadBar.setProgress(p);uploadState.setText(m!=null?m:"Uploading\u2026");uploadPause.setText("PAUSE");}else if("paused".equals(s)){uploadState.setText("Upload paused");uploadPause.setText("RESUME");}else if("resumed".equals(s)){uploadState.setText("Uploading\u2026");uploadPause.setText("PAUSE");}
        else if("success".equals(s)){uploadPause.setText("PAUSE");clearDraft();VideoFeedActivity.refreshPending=true;uploadBar.setProgress(100);uploadState.setText("Video ready");ApiClient.toast(VideoUploadActivity.this,"Video uploaded");if(chatUser!=null&&!chatUser.isEmpty())finish();else{Intent open=new Intent(VideoUploadActivity.this,VideoFeedActivity.class);try{open.putExtra("singleVideoId",new JSONObject(intent.getStringExtra("video")).optString("id"));}catch(Exception ignored){}startActivity(open);finish();}}
        else if("error".equals(s)){uploadState.setText("Upload failed: "+(m==null?"unknown":m));uploadRetry.setVisibility(View.VISIBLE);}
        else if("cancelled".equals(s)){uploadPanel.setVisibility(View.GONE);ApiClient.toast(VideoUploadActivity.this,"Upload cancelled");}}};IntentFilter filter=new IntentFilter("com.calvizo.ludo.video.UPLOAD_STATUS");if(Build.VERSION.SDK_INT>=33)registerReceiver(uploadReceiver,filter,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(uploadReceiver,filter);}
    /**
     * Builders for fields, labels, chips, switches and bars. seekBar starts at max 100, which
     * loadVideo replaces with the duration in ms. volumeBar starts full at 100. margin wraps a
     * view in a holder with an 8 dp top margin, because the holder carries the layout params
     * instead of the view.
     */
    private EditText field(String hint,boolean multiline){EditText e=new EditText(this);e.setHint(hint);e.setHintTextColor(ThemeColors.TEXT_MUTED);e.setTextColor(0xFFFFFFFF);e.setTextSize(14);e.setTypeface(null,Typeface.BOLD);e.setBackground(Premium3D.glassBg(this,Premium3D.PURPLE,Premium3D.CYAN,14));e.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,10));if(multiline){e.setMinLines(2);e.setMaxLines(5);e.setGravity(Gravity.TOP|Gravity.START);}else e.setSingleLine(true);return e;}private TextView label(String text){TextView t=Ui.text(this,text,11,Lux.alpha(0xFFFFFFFF,205),true);t.setLetterSpacing(.04f);return t;}private TextView smallChip(String text){TextView t=Ui.text(this,text,12,0xFFFFFFFF,true);t.setGravity(Gravity.CENTER);t.setPadding(Ui.dp(this,4),Ui.dp(this,9),Ui.dp(this,4),Ui.dp(this,9));t.setBackground(Premium3D.glassBg(this,Premium3D.CYAN,Premium3D.PURPLE,14));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0);t.setLayoutParams(lp);Premium3D.press(t);return t;}private TextView privacyChip(String text,int a,int b){TextView t=Ui.text(this,text,12,0xFFFFFFFF,true);t.setGravity(Gravity.CENTER);t.setPadding(Ui.dp(this,8),Ui.dp(this,9),Ui.dp(this,8),Ui.dp(this,9));t.setBackground(Premium3D.glassBg(this,a,b,15));Premium3D.press(t);return t;}private Switch toggle(String text,boolean checked){Switch s=new Switch(this);s.setText(text);s.setTextColor(0xFFFFFFFF);s.setTextSize(12);s.setChecked(checked);s.setPadding(0,Ui.dp(this,4),0,Ui.dp(this,4));return s;}private SeekBar seekBar(){SeekBar b=new SeekBar(this);b.setMax(100);b.setProgressTintList(ColorStateList.valueOf(Premium3D.ORANGE));b.setProgressBackgroundTintList(ColorStateList.valueOf(ThemeColors.withAlpha(0xFFFFFFFF,55)));b.setThumbTintList(ColorStateList.valueOf(Premium3D.GOLD));return b;}private SeekBar volumeBar(){SeekBar b=seekBar();b.setMax(100);b.setProgress(100);return b;}private View margin(View v){LinearLayout holder=new LinearLayout(this);holder.addView(v,new LinearLayout.LayoutParams(-1,-2));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=Ui.dp(this,8);holder.setLayoutParams(lp);return holder;}
    /**
     * The preview pauses with the activity and resumes only when a video is set. On destroy the
     * player is released, an ongoing voice-over is stopped so the microphone and audio route are
     * freed, the receiver is unregistered and the background thread is stopped.
     */
    @Override protected void onPause(){super.onPause();player.pause();}@Override protected void onResume(){super.onResume();if(videoUri!=null)player.resume();}@Override protected void onDestroy(){super.onDestroy();player.release();if(recording)stopVoice();if(uploadReceiver!=null)try{unregisterReceiver(uploadReceiver);}catch(Exception ignored){}io.shutdownNow();}
    /**
     * Empty touch callbacks, so each trim and cover listener only has to override
     * onProgressChanged.
     */
    private abstract static class SimpleSeek implements SeekBar.OnSeekBarChangeListener{@Override public void onStartTrackingTouch(SeekBar seekBar){}@Override public void onStopTrackingTouch(SeekBar seekBar){}}
}
