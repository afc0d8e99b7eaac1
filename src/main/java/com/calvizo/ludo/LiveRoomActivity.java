/*
 * Runs a party voice room. A static Room holds the user's stay: seat state from the socket, chat
 * lines, the voice meeting, the audio route and the music. Each LiveRoomActivity only draws the
 * Room. open parses the "roomJson" extra and either reuses the current Room or leaves it and
 * enters a new one. build then lays out the seats, controls, chat and sticker strip and replays
 * the stored lines. Socket and SDK callbacks post to the main thread, change Room's state and push
 * it to the screen through renderSeats, showMessage and renderVoice. Blocking server calls share
 * the IO worker, and leave tears everything down.
 */
package com.calvizo.ludo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import live.videosdk.rtc.android.Meeting;
import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.VideoSDK;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.MicRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

/** The party voice room for the room passed as JSON in the "roomJson" extra, with an optional "pkMatchId". */
public class LiveRoomActivity extends BaseActivity {
    /**
     * Request code that onRequestPermissionsResult matches to resync the microphone after the user
     * answers.
     */
    private static final int REQUEST_MIC = 81;
    /**
     * Request code that onActivityResult matches to the audio file picked for room music.
     */
    private static final int REQUEST_SONG = 82;
    /**
     * Mic seats are drawn in rows of this many, so eight seats make two rows of four under the
     * host row.
     */
    private static final int SEATS_PER_ROW = 4;

    /**
     * Blocking calls of the room run here one at a time, in order (leave after the last message);
     * a daemon thread does not keep the process alive.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        // A named thread, so the room's calls can be told apart from other threads.
        Thread t = new Thread(r, "live-room");
        t.setDaemon(true);
        return t;
    });

    /** The room the user is in; it outlives its screen while it is minimized to the bubble. */
    private static Room current;

    /** Opens the room given as JSON; the flag's meaning is not fixed by any caller yet. */
    public static void launch(Activity activity, String roomJson, boolean flag) {
        // Every caller passes false and none gives the flag a meaning, so it changes nothing here.
        NavHelper.setLiveRoomActive(true);
        // The room travels as the JSON string that open parses. The live-room flag is set before
        // the screen exists.
        activity.startActivity(new Intent(activity, LiveRoomActivity.class).putExtra("roomJson", roomJson));
        // Any Throwable from the transition call is dropped, since the activity has already been
        // started.
        try { activity.overridePendingTransition(R.anim.room_open_in, R.anim.room_open_out); } catch (Throwable ignored) {}
    }

    /**
     * Called by the app when its last visible activity stops. Nothing changes: RoomCallService
     * keeps the room's voice and music going in the background.
     */
    public static void onAppToBackground() {
    }

    /** Id of the room this screen shows, which PK invites compare with their target room. */
    public String pkRoomId() {
        // Null before open has succeeded.
        return room == null ? null : room.id;
    }

    /**
     * The user's stay in one room: seats, chat, voice and music. The screen shows it while open and
     * the bubble holds it (as the MiniPlayer controller) while minimized; leave() ends it.
     */
    static final class Room implements MiniPlayer.RoomController, WaraSocketManager.SeatUpdateListener {
        /**
         * The application context, so the context the Room keeps is not tied to any one screen.
         */
        final Context app;
        final String id;
        final String json;
        final JSONObject data;
        /**
         * Socket and SDK callbacks post here, so the state they change is updated on the main
         * thread.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Every line received since entering is kept, so a screen built later, for example after
         * the bubble, replays it.
         */
        final List<JSONObject> messages = new ArrayList<>();
        /**
         * Null until the first seat update. hostUid, seated and renderSeats each handle that case.
         */
        VoiceRoomState seats;
        /**
         * Null while the room is minimized, so every push to the screen checks it first.
         */
        LiveRoomActivity screen;
        Meeting meeting;
        /**
         * The last mode given to the meeting, so changeMode is called only on a real change. It
         * starts as the mode initMeeting uses.
         */
        String mode = "RECV_ONLY";
        boolean joined;
        /** Set when no voice token or meeting could be had; the room stays open without audio. */
        boolean voiceFailed;
        /**
         * The user's wish to speak. Sending also needs a seat, the permission and a joined
         * meeting, as syncMic checks.
         */
        boolean micOn;
        String routeLabel = "";
        AudioRouteManager route;
        /**
         * The socket that carries onMessage and onMusic, so they are attached once per socket and
         * removed from the right one.
         */
        private Socket hooked;

        Room(Context context, String json, JSONObject data) {
            app = context.getApplicationContext();
            this.json = json;
            this.data = data;
            id = data.optString("id", "");
        }

        /**
         * Saves the room for restore, then registers the seat listener before joining the socket
         * room, so the seat update that the join brings finds it in place. The voice join runs
         * last, on the worker.
         */
        void enter() {
            String me = Session.userId();
            RoomSession.save(app, json, id);
            LastScreen.saveRoom(app, json, id);
            VoiceSession.load(app);
            NavHelper.setLiveRoomActive(true);
            WaraSocketManager.getInstance().addSeatUpdateListener(this);
            WaraSocketManager.getInstance().joinVoiceRoom(id, me);
            RoomCallService.start(app);
            MicNoiseGuard.acquire(app, "room");
            route = new AudioRouteManager(app, (input, label) -> {
                // A null label from the route manager is stored as empty, so renderVoice can test
                // it with isEmpty.
                routeLabel = label == null ? "" : label;
                if (screen != null) screen.renderVoice();
            });
            route.start();
            // SVIP assets are preloaded only for a room whose svipLevel is above zero.
            if (data.optInt("svipLevel", 0) > 0) SvipTheme.preload(app);
            joinVoice();
        }

        /** Seat updates come on the socket's thread; the room's own events come on the same socket. */
        @Override public void onSeatUpdate(VoiceRoomState state) {
            // Updates for any other room, for example a late one from a room just left, are
            // ignored.
            if (!id.equals(state.roomId)) return;
            // Runs on every update, but hook returns at once for the same socket, so only a new
            // socket after a reconnect gets the listeners again.
            hook(WaraSocketManager.getInstance().getSocket());
            main.post(() -> {
                // seats is replaced whole. syncMic follows because seated may have changed: a user
                // taken off a seat gets the mic muted and the mode back to RECV_ONLY.
                seats = state;
                syncMic();
                if (screen != null) screen.renderSeats();
            });
        }

        private final Emitter.Listener onMessage = args -> {
            // arg gives an empty object for a missing payload, so the roomId check below fails and
            // nothing is added.
            JSONObject p = arg(args);
            JSONObject m = p.optJSONObject("message");
            if (m == null || !Room.this.id.equals(p.optString("roomId"))) return;
            main.post(() -> {
                // The line is stored even with no screen, and build replays it later without the
                // live effects.
                messages.add(m);
                if (screen != null) screen.showMessage(m, true);
            });
        };

        private final Emitter.Listener onMusic = args -> {
            JSONObject p = arg(args);
            if (!Room.this.id.equals(p.optString("roomId"))) return;
            JSONObject music = p.optJSONObject("music");
            // The music state is applied whether a screen is open or not, so music follows the
            // room in the bubble too.
            main.post(() -> RoomMusic.apply(Room.this.app, music));
        };

        /** The socket is known once it delivers this room's seats, which the server sends first. */
        private synchronized void hook(Socket s) {
            // synchronized because hook runs on the socket's thread while unhook also runs from
            // leave on the main thread.
            if (s == null || s == hooked) return;
            unhook();
            hooked = s;
            s.on("room:message", onMessage);
            s.on("room:music", onMusic);
        }

        private synchronized void unhook() {
            if (hooked == null) return;
            hooked.off("room:message", onMessage);
            hooked.off("room:music", onMusic);
            hooked = null;
        }

        private void joinVoice() {
            // Name and id are read on the calling thread before the worker runs. A missing name
            // joins as "Guest".
            String name = Session.name() == null ? "Guest" : Session.name();
            String uid = Session.userId() == null ? "" : Session.userId();
            IO.execute(() -> {
                JSONObject out = null;
                try {
                    // Any failure of the post leaves out null, which then counts as a voice
                    // failure.
                    out = new JSONObject(ApiClient.post("/api/rooms/" + id + "/voice-token", new JSONObject()));
                } catch (Exception ignored) {}
                JSONObject res = out;
                main.post(() -> {
                    // The room was left or replaced while the token request was pending, so its
                    // answer is dropped and no meeting is made.
                    if (current != this) return;
                    if (res == null || !res.optBoolean("ok", false)) { voiceFailed = true; if (screen != null) screen.renderVoice(); return; }
                    try {
                        // The token is configured before the meeting is created from the
                        // "meetingId" in the same reply.
                        VideoSDK.config(res.optString("token"));
                        // Everyone joins listening; taking a seat switches the meeting to sending.
                        meeting = VideoSDK.initMeeting(app, res.optString("meetingId"), name, false, false, uid,
                                "RECV_ONLY", false, null, null);
                        // The listener is added before join, so onMeetingJoined cannot be missed.
                        meeting.addEventListener(voiceEvents);
                        meeting.join();
                    } catch (Throwable t) {
                        meeting = null;
                        voiceFailed = true;
                        if (screen != null) screen.renderVoice();
                    }
                });
            });
        }

        private final MeetingEventListener voiceEvents = new MeetingEventListener() {
            @Override public void onMeetingJoined() {
                main.post(() -> {
                    // A join reported after leave has cleared the meeting is ignored.
                    if (meeting == null) return;
                    joined = true;
                    VoiceSession.setActive(true);
                    try { meeting.enableAdaptiveSubscriptions(); } catch (Throwable ignored) {}
                    // syncMic does nothing until joined, so a user who took a seat while voice was
                    // still connecting starts sending here.
                    syncMic();
                    if (screen != null) screen.renderVoice();
                });
            }

            @Override public void onMeetingLeft() {
                main.post(() -> {
                    joined = false;
                    VoiceSession.setActive(false);
                    if (screen != null) screen.renderVoice();
                });
            }

            /** The SDK asks back when the local participant's microphone is enabled; a seated user agrees. */
            @Override public void onMicRequested(String participantId, MicRequestListener request) {
                if (request == null) return;
                // Mic enable requests are accepted only by a seated user, so someone without a
                // seat never sends audio this way.
                if (seated()) request.accept(); else request.reject();
            }
        };

        /** The host, as the last seat update names them, or as the room's data does before the first. */
        String hostUid() {
            // Before any seat update it falls back to the room data's "hostId", or an empty string
            // when that is missing.
            return seats == null ? data.optString("hostId", "") : seats.hostUid;
        }

        /** On a mic seat, or the host on the host seat, which the server keeps apart from the mic seats. */
        boolean seated() {
            String me = Session.userId();
            // The host counts as seated even before the first seat update, through hostUid's
            // fallback.
            if (me != null && me.equals(hostUid())) return true;
            if (seats == null || me == null) return false;
            // Only an OCCUPIED seat whose userId matches the user counts.
            for (MicSeat s : seats.seats) if (s.status == MicSeat.Status.OCCUPIED && me.equals(s.userId)) return true;
            return false;
        }

        /** Sends the microphone only from a seat, with the permission, while the user keeps it on. */
        void syncMic() {
            if (meeting == null || !joined) return;
            // Sending needs all three together. Losing any one of them takes the else branch and
            // mutes.
            boolean send = micOn && seated()
                    && app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            try {
                if (send) {
                    // The first time a seated user sends, the mode changes and unmute waits 600
                    // ms. While the mode is already SEND_AND_RECV, unmute runs at once.
                    if (!"SEND_AND_RECV".equals(mode)) {
                        meeting.changeMode("SEND_AND_RECV");
                        mode = "SEND_AND_RECV";
                        // As in LudoVoice, the microphone opens a moment after the mode changes.
                        main.postDelayed(this::unmute, 600);
                    } else {
                        unmute();
                    }
                } else {
                    // Mutes in both ways. A seated user with the mic off keeps SEND_AND_RECV, so
                    // turning the mic back on skips the delay.
                    meeting.muteMic();
                    try { meeting.getLocalParticipant().disableMic(); } catch (Throwable ignored) {}
                    if (!seated() && "SEND_AND_RECV".equals(mode)) {
                        meeting.changeMode("RECV_ONLY");
                        mode = "RECV_ONLY";
                    }
                }
            } catch (Throwable ignored) {}
        }

        private void unmute() {
            // Checked again because the state can change during the 600 ms wait: the seat left,
            // the mic toggled off or the room left.
            if (meeting == null || !joined || !micOn || !seated()) return;
            try { meeting.getLocalParticipant().enableMic(); } catch (Throwable ignored) {}
            try { meeting.unmuteMic(); } catch (Throwable ignored) {}
        }

        @Override public void onCloseRoomRequested() {
            // The bubble's close control leaves the room for good.
            leave();
        }

        /** Leaves for good: the server, the socket room, voice, music, the service and every saved trace. */
        void leave() {
            // Cleared first, so answers still pending, such as joinVoice's, find current changed
            // and drop themselves.
            if (current == this) current = null;
            String me = Session.userId();
            // The result of the leave post is not read. It runs on IO after any calls queued
            // before it.
            IO.execute(() -> ApiClient.post("/api/rooms/" + id + "/leave", new JSONObject()));
            WaraSocketManager.getInstance().removeSeatUpdateListener(this);
            WaraSocketManager.getInstance().leaveVoiceRoom(id, me);
            unhook();
            // Drops queued seat updates, messages and a delayed unmute, so none of them run on the
            // left room.
            main.removeCallbacksAndMessages(null);
            if (meeting != null) {
                // The mic is disabled and the listeners removed before leaving, so no event
                // reaches the room after it has gone.
                try { meeting.getLocalParticipant().disableMic(); } catch (Throwable ignored) {}
                try { meeting.removeAllListeners(); } catch (Throwable ignored) {}
                try { meeting.leave(); } catch (Throwable ignored) {}
                meeting = null;
            }
            joined = false;
            if (route != null) route.stop();
            // The call audio is released after the route manager stops.
            AudioRoute.forceReleaseCall(app);
            RoomSession.clear(app);
            LastScreen.clearRoom(app);
            RoomMusic.detach();
            RoomMusic.clear();
            RoomCallService.stop(app);
            VoiceSession.setActive(false);
            NavHelper.setLiveRoomActive(false);
            MicNoiseGuard.release("room");
            MiniPlayer.get().clear();
            // finish does not run onDestroy at once. Clearing screen first means that the screen's
            // onDestroy finds room.screen is no longer itself and does not minimize a room that
            // has been left.
            if (screen != null) screen.finish();
            screen = null;
        }
    }

    private static JSONObject arg(Object[] args) {
        // Any payload that is missing or not a JSONObject becomes an empty object, so callers can
        // read fields without null checks.
        return args != null && args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
    }

    /**
     * Same as current while this screen shows the room.
     */
    private Room room;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final EmojiMessageRenderer.PlaybackTracker tracker = new EmojiMessageRenderer.PlaybackTracker();
    /**
     * One level meter per participant id, filled by levelPoll. It is cleared on each build.
     */
    private final Map<String, AuraLayer.Meter> meters = new HashMap<>();
    /** The avatar of each seated user, which their emoji burst from. */
    private final Map<String, View> avatars = new HashMap<>();
    private LinearLayout seatGrid;
    private FrameLayout stage;
    private AuraLayer aura;
    private LinearLayout chat;
    private ScrollView chatScroll;
    private EditText input;
    private TextView voiceStatus;
    private TextView micButton;
    private TextView musicLine;
    private View stickerRow;
    private ReactionLayer reactions;
    private StickerFloatLayer stickers;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        // An intent without a readable room finishes the screen before any view is built.
        if (!open(getIntent())) { finish(); return; }
        build();
        // Runs after build, so the room is on screen under the battle that opens.
        openPkMatch(getIntent());
    }

    /**
     * Shows the room named by the intent: the same room as the running one comes back as it is
     * (from the bubble, or a second launch); another room is left first.
     */
    private boolean open(Intent intent) {
        JSONObject data;
        String json = intent == null ? null : intent.getStringExtra("roomJson");
        // A missing extra parses as an empty string and fails, like any other invalid JSON.
        try { data = new JSONObject(json == null ? "" : json); } catch (Exception e) { return false; }
        // A room without an "id" is refused, since every path and socket event is keyed on it.
        if (data.optString("id", "").isEmpty()) return false;
        if (current != null && !current.id.equals(data.optString("id"))) {
            // This screen now shows the new room, so leaving the old one must not close it.
            if (current.screen == this) current.screen = null;
            current.leave();
        }
        // A Room is created only when none is running. A relaunch of the same room reuses it with
        // its seats, chat and meeting.
        if (current == null) {
            current = new Room(this, json, data);
            current.screen = this;
            current.enter();
        }
        room = current;
        // Also set for a reused room, which takes it back from the bubble to this screen.
        room.screen = this;
        return true;
    }

    /** A PK invite accepted elsewhere brings its match along. */
    private void openPkMatch(Intent intent) {
        String match = intent == null ? null : intent.getStringExtra("pkMatchId");
        if (match != null && !match.isEmpty()) {
            startActivity(new Intent(this, PkBattleActivity.class).putExtra(PkBattleActivity.EXTRA_MATCH_ID, match));
        }
    }

    /** An invite sent from the room on screen was accepted: that room opens the battle. */
    static void onPkAccepted(JSONObject accepted) {
        Room r = current;
        JSONObject state = accepted.optJSONObject("state");
        // Only the room on screen whose id matches the state's "roomId" opens the match. Otherwise
        // the acceptance is ignored.
        if (r == null || r.screen == null || state == null || !r.id.equals(state.optString("roomId"))) return;
        r.screen.openPkMatch(new Intent().putExtra("pkMatchId", accepted.optString("matchId")));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch.
        setIntent(intent);
        Room before = room;
        if (!open(intent)) return;
        // Views are rebuilt only when open switched rooms. The same room keeps its current views.
        if (room != before) build();
        openPkMatch(intent);
    }

    private int dp(float v) {
        return Ui.dp(this, v);
    }

    private TextView button(String label, String description, View.OnClickListener click) {
        TextView t = Ui.text(this, label, 13, Color.WHITE, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(12), dp(8), dp(12), dp(8));
        t.setBackground(Lux.glass(this, 18));
        t.setContentDescription(description);
        t.setOnClickListener(click);
        return t;
    }

    private void build() {
        // build makes a new aura, so meters from the old one are dropped.
        meters.clear();
        FrameLayout root = new FrameLayout(this);
        // A room without a "background" uses the Constellation preset.
        root.setBackground(RoomToolkit.gradient(this, RoomToolkit.presetColors(room.data.optString("background", "Constellation")), 0));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(12), dp(12), dp(12), dp(10));
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(Ui.text(this, room.data.optString("title", "Live room"), 17, Color.WHITE, true));
        String flag = Badges.flag(room.data.optString("hostCountry", ""));
        titles.addView(Ui.text(this, (flag.isEmpty() ? "" : flag + " ") + RoomToolkit.catLabel(room.data.optString("category", "Chat"))
                + "  ·  ID " + room.id, 11, ThemeColors.TEXT_MUTED));
        header.addView(titles, Ui.weight());
        header.addView(button("PK", "PK", v -> startActivity(new Intent(this, PkLobbyActivity.class)
                .putExtra(PkLobbyActivity.EXTRA_ROOM_ID, room.id))));
        // Minimize keeps the room running in the bubble, while the cross button leaves it.
        header.addView(button("\u2014", "Minimize", v -> minimize()));
        header.addView(button("\u2715", "Leave room", v -> room.leave()));
        col.addView(header);

        stage = new FrameLayout(this);
        aura = new AuraLayer(this);
        stage.addView(aura, new FrameLayout.LayoutParams(-1, -1));
        seatGrid = new LinearLayout(this);
        seatGrid.setOrientation(LinearLayout.VERTICAL);
        stage.addView(seatGrid, new FrameLayout.LayoutParams(-1, -2));
        col.addView(stage, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(0, dp(6), 0, dp(6));
        voiceStatus = Ui.text(this, "", 11, ThemeColors.CYAN_BRIGHT, true);
        controls.addView(voiceStatus, Ui.weight());
        micButton = button("MIC OFF", "Microphone", v -> toggleMic());
        controls.addView(micButton);
        controls.addView(button("\u266B", "Music", v -> musicMenu()));
        col.addView(controls);
        musicLine = Ui.text(this, "", 12, ThemeColors.GOLD_BRIGHT);
        col.addView(musicLine);

        chatScroll = new ScrollView(this);
        chat = new LinearLayout(this);
        chat.setOrientation(LinearLayout.VERTICAL);
        chatScroll.addView(chat);
        col.addView(chatScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        HorizontalScrollView pack = new HorizontalScrollView(this);
        LinearLayout packRow = new LinearLayout(this);
        for (WaraEmojiPack.Item item : WaraEmojiPack.all()) {
            ImageView thumb = new ImageView(this);
            thumb.setContentDescription(item.label);
            WaraEmojiPack.loadThumb(this, thumb, item.code);
            // A pack sticker is sent as an ordinary chat line carrying the pack's token for its
            // code.
            thumb.setOnClickListener(v -> send(WaraEmojiPack.token(item.code)));
            packRow.addView(thumb, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        pack.addView(packRow);
        // The sticker strip starts hidden, and the smile button toggles it.
        pack.setVisibility(View.GONE);
        stickerRow = pack;
        col.addView(pack);

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(this);
        input.setHint("Say something\u2026");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(ThemeColors.TEXT_MUTED);
        input.setSingleLine(true);
        inputRow.addView(input, Ui.weight());
        inputRow.addView(button("\uD83D\uDE0A", "Stickers", v -> stickerRow.setVisibility(
                stickerRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)));
        // The gift button opens the picker with nobody selected in advance.
        inputRow.addView(button("\uD83C\uDF81", "Gifts", v -> openGifts(new ArrayList<>())));
        inputRow.addView(button("SEND", "Send", v -> {
            String text = input.getText().toString().trim();
            if (!text.isEmpty()) send(text);
        }));
        col.addView(inputRow);

        reactions = new ReactionLayer(this);
        root.addView(reactions, new FrameLayout.LayoutParams(-1, -1));
        stickers = new StickerFloatLayer(this);
        root.addView(stickers, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // Stored lines are replayed with live false, so old emoji and gifts do not burst again.
        renderSeats();
        for (JSONObject m : room.messages) showMessage(m, false);
        // The music callback is rebound to this screen's views and filled at once from the current
        // state.
        RoomMusic.setCallback(musicPanel);
        musicPanel.onState(RoomMusic.state());
    }

    private final RoomMusic.Cb musicPanel = new RoomMusic.Cb() {
        @Override public void onProgress(int positionMs, int durationMs) {
            RoomMusic.State s = RoomMusic.state();
            // For example 65000 of 200000 ms reads "1:05 / 3:20".
            musicLine.setText("\u266B " + s.title + "  " + clock(positionMs) + " / " + clock(durationMs));
        }

        @Override public void onState(RoomMusic.State s) {
            // No url means no track, so the line is empty.
            musicLine.setText(s.url == null ? "" : "\u266B " + s.title + (s.playing ? "" : "  (paused)"));
        }

        @Override public void onError(String msg) {
            ApiClient.toast(LiveRoomActivity.this, msg);
        }
    };

    private static String clock(int ms) {
        // Seconds are clamped at zero, so a negative position reads "0:00"; 65000 ms reads "1:05".
        int s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /** The avatars of the seated users, as the server's last seat_update placed them. */
    void renderSeats() {
        // Seat updates can arrive before build, while seatGrid does not exist yet.
        if (seatGrid == null) return;
        seatGrid.removeAllViews();
        // The avatar map is rebuilt with the seats, so it lists only the users who are seated now.
        avatars.clear();
        VoiceRoomState s = room.seats;
        String hostUid = room.hostUid();
        String hostName = s == null ? room.data.optString("hostName", "Host") : s.hostName;
        LinearLayout hostRow = new LinearLayout(this);
        hostRow.setGravity(Gravity.CENTER_HORIZONTAL);
        // The host seat is always drawn as occupied, with index -1, whatever the seat list holds.
        hostRow.addView(seat(-1, MicSeat.Status.OCCUPIED, hostUid, hostName, "Host seat"));
        seatGrid.addView(hostRow);
        LinearLayout row = null;
        List<MicSeat> list = s == null ? new ArrayList<>() : s.seats;
        for (int i = 0; i < list.size(); i++) {
            // A new row starts at seats 0, 4, 8 and so on, so the first pass always creates a row
            // before adding to it.
            if (i % SEATS_PER_ROW == 0) {
                row = new LinearLayout(this);
                seatGrid.addView(row);
            }
            MicSeat m = list.get(i);
            // Each seat takes an equal share of its row, and its description counts from 1.
            row.addView(seat(m.index, m.status, m.userId, m.userName, "Seat " + (m.index + 1)), Ui.weight());
        }
        renderVoice();
        // The glow sits behind each avatar, so its place is known only after layout.
        stage.post(this::placeAura);
    }

    private View seat(int index, MicSeat.Status status, String uid, String name, String description) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(4), dp(6), dp(4), dp(6));
        cell.setContentDescription(description);
        FrameLayout box = new FrameLayout(this);
        box.addView(new SeatShadowView(this), new FrameLayout.LayoutParams(dp(64), dp(64)));
        // SVIP looks apply only to the host seat, whose index is negative.
        int svip = index < 0 ? room.data.optInt("svipLevel", 0) : 0;
        View look = box;
        if (svip > 0) {
            SvipCharacterView character = new SvipCharacterView(this);
            character.setData(svip, room.data.optString("svipKind", null), SvipTheme.accent(svip), SvipTheme.accent2(svip), SvipTheme.accent(svip));
            character.setReducedMotion(SvipTheme.reducedMotion(this));
            // The character stands beside the seat, where the avatar does not cover it.
            LinearLayout pair = new LinearLayout(this);
            pair.addView(box, new LinearLayout.LayoutParams(dp(64), dp(64)));
            pair.addView(character, new LinearLayout.LayoutParams(dp(64), dp(64)));
            character.start();
            look = pair;
        }
        // The SVIP art is read only for an SVIP host seat, so other seats always get an empty art
        // string.
        String art = svip > 0 ? room.data.optString("svipArt", "") : "";
        String label;
        if (status == MicSeat.Status.OCCUPIED && uid != null) {
            View avatar;
            if (!art.isEmpty()) {
                // The SVIP art takes the avatar's place on the host seat.
                SvipArtView artView = new SvipArtView(this);
                artView.setGlow(SvipTheme.accent(svip));
                artView.load(art);
                artView.setReducedMotion(SvipTheme.reducedMotion(this));
                artView.start();
                avatar = artView;
            } else {
                CircleAvatar circle = new CircleAvatar(this);
                circle.setSeatFrame(true);
                circle.setAvatar(name, avatarUrl(uid));
                avatar = circle;
            }
            box.addView(avatar, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
            // Avatars are tagged and mapped by user id, so emoji overlays and the aura can find a
            // speaker's seat.
            avatar.setTag(uid);
            avatars.put(uid, avatar);
            label = name == null ? "User" : name;
        } else {
            TextView mark = Ui.text(this, status == MicSeat.Status.LOCKED ? "\uD83D\uDD12" : "+", 20, Color.WHITE, true);
            mark.setGravity(Gravity.CENTER);
            mark.setBackground(Lux.glass(this, 26));
            box.addView(mark, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
            // An empty seat reads "Seat n" counting from 1, and a locked seat reads "Locked".
            label = status == MicSeat.Status.LOCKED ? "Locked" : "Seat " + (index + 1);
        }
        cell.addView(look, new LinearLayout.LayoutParams(-2, dp(64)));
        TextView title = Ui.text(this, label, 11, Color.WHITE);
        title.setSingleLine(true);
        cell.addView(title);
        if (svip > 0) cell.addView(Ui.text(this, SvipTheme.badge(svip), 9, SvipTheme.accent(svip), true));
        cell.setOnClickListener(v -> onSeatTap(index, status, uid, name));
        return cell;
    }

    private String avatarUrl(String uid) {
        // The avatar comes from the room data's "seatUsers" list. The user's own avatar is the
        // fallback, and anyone else gets an empty URL.
        JSONArray users = room.data.optJSONArray("seatUsers");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u != null && uid.equals(u.optString("id"))) return u.optString("avatarUrl", "");
        }
        return uid.equals(Session.userId()) ? Session.avatar() : "";
    }

    private void placeAura() {
        if (aura == null) return;
        aura.clearSeats();
        int[] base = new int[2];
        // Positions are measured in window coordinates and then made relative to the aura, so they
        // match its drawing space.
        aura.getLocationInWindow(base);
        int idx = 0;
        for (Map.Entry<String, View> e : avatars.entrySet()) {
            View v = e.getValue();
            int[] at = new int[2];
            v.getLocationInWindow(at);
            // The avatar's width serves as the glow's diameter. Its centre is the view's left and
            // top plus half that width.
            float d = v.getWidth();
            aura.setSeat(e.getKey(), at[0] - base[0] + d / 2f, at[1] - base[1] + d / 2f, d, idx++, d);
        }
    }

    private void onSeatTap(int index, MicSeat.Status status, String uid, String name) {
        String me = Session.userId();
        // A locked seat is refused here without any server call.
        if (status == MicSeat.Status.LOCKED) { ApiClient.toast(this, "This seat is locked"); return; }
        // An empty seat is a request to sit there.
        if (uid == null || status != MicSeat.Status.OCCUPIED) { takeSeat(index); return; }
        if (uid.equals(me)) {
            // Tapping one's own seat leaves it. The host seat, with index -1, is never left this
            // way.
            if (index >= 0) call("/api/rooms/" + room.id + "/seat/leave", new JSONObject(), null);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(name == null ? "User" : name)
                .setItems(new String[]{"Send gift", "View profile"}, (d, which) -> {
                    if (which == 0) {
                        List<String> to = new ArrayList<>();
                        to.add(uid);
                        openGifts(to);
                    } else {
                        startActivity(new Intent(this, ProfileActivity.class).putExtra("userId", uid));
                    }
                })
                .show();
    }

    private void takeSeat(int index) {
        // Taking a seat turns the mic wish on, so speaking starts once the seat update arrives and
        // the permission is granted.
        room.micOn = true;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
        }
        // The seat request is sent whether or not the permission was granted. syncMic re-checks it
        // when the seat update comes.
        call("/api/rooms/" + room.id + "/seat", json("index", index), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the mic request resyncs the meeting, but the voice line is redrawn for any answer.
        if (requestCode == REQUEST_MIC) room.syncMic();
        renderVoice();
    }

    private void toggleMic() {
        // Without a seat the toggle is refused, and micOn stays as it is.
        if (!room.seated()) { ApiClient.toast(this, "Take a seat to speak"); return; }
        room.micOn = !room.micOn;
        if (room.micOn && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
        }
        room.syncMic();
        renderVoice();
    }

    void renderVoice() {
        if (voiceStatus == null) return;
        boolean seated = room.seated();
        // The same rule syncMic uses for sending, leaving out whether the meeting has joined.
        boolean talking = seated && room.micOn
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // Connection state comes first: "VOICE UNAVAILABLE" or "CONNECTING…" until joined, then
        // "LISTENING" off the seats, then the mic state.
        String state = !room.joined ? (room.voiceFailed ? "VOICE UNAVAILABLE" : "CONNECTING VOICE\u2026") : !seated ? "LISTENING" : talking ? "MIC ON" : "MIC OFF";
        voiceStatus.setText(state + (room.routeLabel.isEmpty() ? "" : "  \u00b7  " + room.routeLabel));
        micButton.setText(talking ? "MIC ON" : "MIC OFF");
        String me = Session.userId();
        // The user's own glow lights only while talking in a joined meeting.
        if (me != null && aura != null) aura.setActive(me, talking && room.joined);
    }

    /** Speaking levels light the glow behind each seat, read from the voice SDK as LudoVoice reads them. */
    private final Runnable levelPoll = new Runnable() {
        @Override public void run() {
            Meeting m = room.meeting;
            if (m != null && room.joined) {
                try {
                    // Remote participants plus the local one, so the user's own seat glows as they
                    // speak.
                    List<Participant> all = new ArrayList<>(m.getParticipants().values());
                    all.add(m.getLocalParticipant());
                    for (Participant p : all) {
                        JSONObject stats = p.getAudioStats();
                        // A missing level reads as silence, so a participant without stats shows
                        // no glow.
                        float rms = stats == null ? 0f : (float) stats.optDouble("audioLevel", 0);
                        AuraLayer.Meter meter = meters.get(p.getId());
                        // A meter is made the first time a participant is seen and kept across
                        // polls.
                        if (meter == null) meters.put(p.getId(), meter = new AuraLayer.Meter());
                        // A remote glow is active only while that participant has a seat avatar.
                        // The user's own glow is set by renderVoice.
                        if (!p.getId().equals(Session.userId())) aura.setActive(p.getId(), avatars.containsKey(p.getId()));
                        aura.setLevel(p.getId(), meter.push(rms));
                    }
                } catch (Throwable ignored) {}
            }
            // Reposts itself every 100 ms until onPause removes it.
            ui.postDelayed(this, 100);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (room == null) return;
        // Removed before posting, so a repeated resume never runs two polling loops.
        ui.removeCallbacks(levelPoll);
        ui.post(levelPoll);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(levelPoll);
    }

    private void send(String text) {
        // The input and sticker strip are cleared only when the server accepts the line, so a
        // failed line stays typed.
        call("/api/rooms/" + room.id + "/messages", json("text", text), () -> {
            input.setText("");
            stickerRow.setVisibility(View.GONE);
        });
    }

    /** Posts on the room's worker; a refusal is shown as the server words it. */
    private void call(String path, JSONObject body, Runnable done) {
        IO.execute(() -> {
            String error = null;
            try {
                JSONObject out = new JSONObject(ApiClient.post(path, body));
                // A reply whose "ok" is not true shows the server's "error", or a generic line
                // when it has none.
                if (!out.optBoolean("ok", false)) error = out.optString("error", "Something went wrong");
            } catch (Exception e) {
                error = "Could not reach the room";
            }
            String failure = error;
            runOnUiThread(() -> {
                // Answers that arrive after the screen is destroyed are dropped.
                if (isDestroyed()) return;
                if (failure != null) ApiClient.toast(this, failure);
                else if (done != null) done.run();
            });
        });
    }

    private static JSONObject json(String key, Object value) {
        // If put throws, an empty body is sent rather than none.
        try { return new JSONObject().put(key, value); } catch (Exception e) { return new JSONObject(); }
    }

    /** A chat line; live ones also play their emoji over the room. */
    void showMessage(JSONObject m, boolean live) {
        if (chat == null) return;
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.VERTICAL);
        line.setPadding(dp(10), dp(6), dp(10), dp(6));
        line.setBackground(Lux.glass(this, 14));
        String uid = m.optString("userId", "");
        String name = m.optString("name", "User");
        // The user's own lines are labelled "You" instead of their name.
        line.addView(Ui.text(this, uid.equals(Session.userId()) ? "You" : name, 11, ThemeColors.GOLD_BRIGHT, true));
        JSONObject gift = m.optJSONObject("gift");
        String text = m.optString("text", "");
        String code = WaraEmojiPack.codeFromContent(text);
        // A gift line comes first, then a pack sticker token, then plain text with emoji. Only
        // live lines play effects.
        if (gift != null) {
            String icon = gift.optString("icon", "");
            if (icon.isEmpty()) icon = "\uD83C\uDF81";
            line.addView(Ui.text(this, icon + " sent " + gift.optString("name", "a gift") + " \u00d7" + gift.optInt("qty", 1)
                    + " to " + gift.optString("toName", ""), 13, Color.WHITE));
            if (live) reactions.react(icon);
        } else if (code != null) {
            ImageView sticker = new ImageView(this);
            sticker.setContentDescription(WaraEmojiPack.get(code).label);
            WaraEmojiPack.loadChatAnimation(this, sticker, code);
            line.addView(sticker, new LinearLayout.LayoutParams(dp(56), dp(56)));
            Bitmap bmp = live ? WaraEmojiPack.thumbnailBitmap(this, code) : null;
            if (bmp != null) reactions.reactBitmap(bmp);
        } else {
            // Text may take the screen width less 70 dp, for example 1010 px on a 1080 px screen
            // at density 1.
            int maxW = getResources().getDisplayMetrics().widthPixels - dp(70);
            line.addView(EmojiMessageRenderer.render(() -> this, text, Color.WHITE, maxW, 13f, true,
                    "room:" + room.id + ":" + m.optString("id"), tracker));
            String glyph = firstEmoji(text);
            if (live && glyph != null) {
                View avatar = avatars.get(uid);
                if (avatar != null) EmojiAvatarOverlay.play(avatar, text);
                // A premium emoji bursts as a floating sticker. Otherwise the first emoji floats
                // as a reaction.
                String premium = EmojiFx.firstPremium(text);
                if (premium != null) stickers.burst(premium);
                else reactions.react(glyph);
            }
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = dp(4);
        chat.addView(line, lp);
        chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
    }

    private static String firstEmoji(String text) {
        // The text of the first emoji segment, or null when the text has none.
        for (EmojiParser.Segment s : EmojiParser.parse(text)) if (s.emoji) return s.text;
        return null;
    }

    /** The gift picker with everyone on the room's seats but the user; the given ones come selected. */
    private void openGifts(List<String> preselected) {
        JSONArray roster = new JSONArray();
        VoiceRoomState s = room.seats;
        String me = Session.userId();
        if (s != null) {
            // The host is listed as seat 0 unless the host is the user. Mic seats follow with
            // their index plus one.
            if (!s.hostUid.equals(me)) roster.put(rosterRow(s.hostUid, s.hostName, 0));
            for (MicSeat m : s.seats) {
                if (m.status == MicSeat.Status.OCCUPIED && m.userId != null && !m.userId.equals(me)) {
                    roster.put(rosterRow(m.userId, m.userName, m.index + 1));
                }
            }
        }
        // With no seat update yet, or only the user seated, the picker is not opened.
        if (roster.length() == 0) { ApiClient.toast(this, "Nobody on the seats to gift"); return; }
        IO.execute(() -> {
            try {
                // Both fetches are strict, so any failure of either shows "Could not load gifts".
                JSONArray gifts = new JSONObject(ApiClient.getStrict("/api/gifts")).optJSONArray("gifts");
                JSONObject wallet = new JSONObject(ApiClient.getStrict("/api/wallet")).optJSONObject("wallet");
                // A missing wallet shows zero coins.
                int coins = wallet == null ? 0 : wallet.optInt("coins", 0);
                JSONArray list = gifts == null ? new JSONArray() : gifts;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    Sheets.giftsSheet(this, list, coins, roster, (giftId, qty, ids) -> sendGift(list, giftId, qty, ids, roster),
                            null, 1, preselected);
                });
            } catch (Exception e) {
                runOnUiThread(() -> ApiClient.toast(this, "Could not load gifts"));
            }
        });
    }

    private static JSONObject rosterRow(String uid, String name, int seat) {
        JSONObject o = new JSONObject();
        try { o.put("userId", uid).put("name", name == null ? "User" : name).put("seat", seat); } catch (Exception ignored) {}
        return o;
    }

    /** Sends the gift to each receiver with the room's id, so the room shows it; then offers the combo. */
    private void sendGift(JSONArray gifts, String giftId, int qty, List<String> ids, JSONArray roster) {
        IO.execute(() -> {
            String error = giftRound(giftId, qty, ids);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (error != null) { ApiClient.toast(this, error); return; }
                JSONObject gift = UserGiftFlow.giftById(gifts, giftId);
                // One receiver is named from the roster, for example "Ana"; three read "3 users".
                String target = ids.size() == 1 ? nameIn(roster, ids.get(0)) : ids.size() + " users";
                GiftCombo.show(this, gift == null ? "" : gift.optString("icon", ""), gift == null ? "Gift" : gift.optString("name"),
                        qty, target, result -> IO.execute(() -> {
                            String e = giftRound(giftId, qty, ids);
                            result.onResult(e == null, e);
                        }));
            });
        });
    }

    /** One send to every receiver; the first refusal, or null when all went through. */
    private String giftRound(String giftId, int qty, List<String> ids) {
        for (String uid : ids) {
            try {
                // The quantity is at least 1. Each receiver in each round gets a new clientKey.
                JSONObject body = new JSONObject().put("giftId", giftId).put("qty", Math.max(1, qty)).put("receiverId", uid)
                        .put("clientKey", UUID.randomUUID().toString()).put("roomId", room.id);
                JSONObject out = new JSONObject(ApiClient.post("/api/gifts/send", body));
                // The round stops at the first refusal. With receivers a, b and c and b refused, a
                // has its gift and c is never tried.
                if (!out.optBoolean("ok", false)) return out.optString("error", "Gift failed");
            } catch (Exception e) {
                return "Could not send gift";
            }
        }
        return null;
    }

    private static String nameIn(JSONArray roster, String uid) {
        for (int i = 0; i < roster.length(); i++) {
            JSONObject o = roster.optJSONObject(i);
            if (o != null && uid.equals(o.optString("userId"))) return o.optString("name", "User");
        }
        return "User";
    }

    /** The songs kept on the phone from earlier uploads, and a new one from the phone's files. */
    private void musicMenu() {
        IO.execute(() -> {
            JSONArray mine = DeviceSongArchive.load(this);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Entry 0 is the upload choice, so song i of the archive sits at i + 1, and the
                // click reads which - 1.
                String[] items = new String[mine.length() + 1];
                items[0] = "Upload a song\u2026";
                for (int i = 0; i < mine.length(); i++) items[i + 1] = mine.optJSONObject(i).optString("title", "song");
                new AlertDialog.Builder(this).setTitle("Room music").setItems(items, (d, which) -> {
                    if (which == 0) {
                        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(Intent.createChooser(pick, "Choose a song"), REQUEST_SONG);
                    } else {
                        JSONObject song = mine.optJSONObject(which - 1);
                        playSong(Uri.parse(song.optString("uri")), song.optString("title", "song"), false);
                    }
                }).show();
            });
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries a URI plays, and it is kept in the archive.
        if (requestCode == REQUEST_SONG && resultCode == RESULT_OK && data != null && data.getData() != null) {
            playSong(data.getData(), displayName(data.getData()), true);
        }
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            // The provider's display name is preferred. A failed query, or one without that
            // column, falls back to the URI's last segment, then to "song".
            int idx = c == null ? -1 : c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (idx >= 0 && c.moveToFirst()) return c.getString(idx);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last == null || last.isEmpty() ? "song" : last;
    }

    /** Uploads the song and makes it the room's track; a new pick is also kept in "my songs". */
    private void playSong(Uri uri, String fileName, boolean keep) {
        ApiClient.toast(this, "Uploading song\u2026");
        IO.execute(() -> {
            // Only a new pick is archived, so replaying an archived song does not store it twice.
            if (keep) DeviceSongArchive.archive(this, uri, fileName);
            String url = RoomMusic.upload(this, uri);
            // A failed upload stops here, before any request to the room.
            if (url == null) { ApiClient.toast(this, "Could not upload the song"); return; }
            // The title drops the extension, so "track.mp3" becomes "track". A name whose only dot
            // comes first is kept whole.
            int dot = fileName.lastIndexOf('.');
            JSONObject body = json("url", url);
            try { body.put("title", dot > 0 ? fileName.substring(0, dot) : fileName).put("playing", true).put("positionMs", 0); } catch (Exception ignored) {}
            // call posts the music to the room from the UI thread through the same worker.
            runOnUiThread(() -> call("/api/rooms/" + room.id + "/music", body, null));
        });
    }

    /** Keeps the room running in the bubble and goes back to the screen underneath, or the Party tab. */
    private void minimize() {
        // The bubble takes the room as its controller, so the room's state survives the screen.
        MiniPlayer.get().minimize(this, room.json, room.id, room);
        // A room opened as the task's only screen has nothing under it, so LastScreen opens the
        // saved screen or the main one.
        if (isTaskRoot()) LastScreen.openOrMain(this);
        else finish();
    }

    @Override
    public void onBackPressed() {
        minimize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops levelPoll and any other posts this screen queued.
        ui.removeCallbacksAndMessages(null);
        // A screen that another has replaced, or one whose room was left, does nothing more.
        if (room == null || room.screen != this) return;
        room.screen = null;
        // Music callbacks stop reaching this screen's views.
        RoomMusic.detach();
        // A room screen closed by anything but leave (a PK invite opening another screen, the
        // system) keeps the room going in the bubble rather than leaving it running unseen.
        if (isFinishing() && current == room && !MiniPlayer.get().isActive()) {
            MiniPlayer.get().minimize(this, room.json, room.id, room);
        }
    }
}
