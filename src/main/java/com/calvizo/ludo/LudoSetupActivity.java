/*
 * Runs the lobby screen for one Ludo room, from creating or joining it until the match begins.
 * onCreate reads the intent extras to decide whether this player hosts a new room or joins one by
 * match id or code, builds the views, then connects the shared LudoSocket. Each lobby state the
 * server pushes through onState overwrites the room fields (id, code, host uid, seat count, mode,
 * visibility) and calls render() to redraw everything from them. Host actions (seat count, bots,
 * start) and invites go back out as socket calls. When the room reaches "playing" or "finished",
 * openMatch() hands the code and match id to LudoMatchActivity, and handedOff keeps onDestroy from
 * closing the socket.
 */
package com.calvizo.ludo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LudoSetupActivity extends BaseActivity {
    /**
     * The code and match id keys are read from the launching intent here, and openMatch() writes
     * the same two keys into the intent for LudoMatchActivity.
     */
    public static final String EXTRA_CODE = "ludo_code";
    public static final String EXTRA_MATCH_ID = "ludo_match_id";
    public static final String EXTRA_VISIBILITY = "ludo_visibility";
    public static final String EXTRA_MODE = "ludo_mode";
    public static final String EXTRA_PLAYERS = "ludo_players";
    private LudoSocket socket;
    /**
     * joinCode and joinMatchId come only from the intent and are used just for the first join
     * request; matchId and code below hold what the server reports.
     */
    private String joinCode;
    private String joinMatchId;
    /**
     * These start as empty strings, not null, and several checks treat an empty matchId as "no
     * room yet", which decides between create/join and sync on connect.
     */
    private String matchId = "";
    private String code = "";
    private String hostUid = "";
    /**
     * Last lobby JSON from the server; it stays null until the first onState, and render(),
     * summary() and the host controls do nothing or show placeholders while it is null.
     */
    private JSONObject state;
    private boolean host;
    /**
     * Set once the create or join request is sent so a second onConnected does not send it again;
     * onDisconnected clears it only while no room id is known.
     */
    private boolean requested;
    /**
     * launched stops openMatch from starting the match screen twice; handedOff marks that the
     * socket must stay open for that screen and silences later cancellation notices.
     */
    private boolean launched;
    private boolean handedOff;
    /**
     * Makes the room-closed notice appear only once, even if the server sends several
     * cancellations.
     */
    private boolean closedByServer;
    private TextView codeText;
    private TextView startButton;
    private TextView privacyText;
    private TextView expiryText;
    private LinearLayout startWrap;
    private LinearLayout playerList;
    private TextView playersNote;
    private TextView[] countButtons;
    private TextView botsToggle;
    private TextView inviteButton;
    /**
     * True from the friends() request until onFriends or onError, during which the invite button
     * reads "LOADING FRIENDS..." and is disabled.
     */
    private boolean awaitingFriends;
    private LudoSfx sfx;
    /**
     * -1 means no lobby state seen yet, so the first state plays no join or leave sound.
     */
    private int lastPlayerCount = -1;
    /**
     * Kept only on this device; its value is sent to the server with the start request.
     */
    private boolean fillBots;
    private int targetPlayers = 2;
    private String mode = "classic";
    private String visibility = "private";
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session must be loaded before the socket callbacks read the player's name, avatar and
        // user id.
        Session.load(this);
        joinCode = getIntent().getStringExtra(EXTRA_CODE);
        joinMatchId = getIntent().getStringExtra(EXTRA_MATCH_ID);
        // A blank match id is turned into null so it cannot be picked as the join target below.
        if (joinMatchId != null) { joinMatchId = joinMatchId.trim(); if (joinMatchId.isEmpty()) joinMatchId = null; }
        // No code and no match id means this player opens a new room as host.
        host = (joinCode == null || joinCode.trim().isEmpty()) && joinMatchId == null;
        // The host's code is dropped (the server assigns one); a joiner's code is trimmed and
        // upper-cased before it is sent and shown.
        joinCode = host || joinCode == null ? null : joinCode.trim().toUpperCase();
        // Any value other than "public", including a missing extra, yields a private room.
        visibility = "public".equals(getIntent().getStringExtra(EXTRA_VISIBILITY)) ? "public" : "private";
        mode = cleanMode(getIntent().getStringExtra(EXTRA_MODE));
        // Duel fixes 2 seats and team or royal fix 4; classic returns 0, so the host's requested
        // count is clamped to 2..4, e.g. an extra of 6 becomes 4 and 1 becomes 2.
        int locked = fixedSeats(mode);
        if (host) targetPlayers = locked > 0 ? locked : Math.max(2, Math.min(4, getIntent().getIntExtra(EXTRA_PLAYERS, 2)));
        sfx = new LudoSfx(this);
        // Views are built before connecting so that render() finds them in place when the first
        // callback arrives.
        build();
        socket = LudoSocket.shared();
        socket.connect(new LudoSocket.Listener() {
            @Override public void onConnected() {
                // Reconnects resync the known room; the first connect creates or joins one.
                if (matchId == null || matchId.isEmpty()) {
                    // Exactly one request per connection attempt, chosen in order: create when
                    // hosting, else join by match id, else join by code.
                    if (!requested) { requested = true; if (host) socket.create(targetPlayers, Session.name(), Session.avatar(), visibility, mode); else if (joinMatchId != null) socket.joinMatch(joinMatchId, Session.name(), Session.avatar()); else socket.join(joinCode, Session.name(), Session.avatar()); }
                } else socket.sync(matchId, code, Session.name(), Session.avatar());
            }
            @Override public void onState(JSONObject lobby) {
                // Sounds compare with the previous state's player count, e.g. 2 then 3 plays
                // joined() and 3 then 2 plays left().
                int after = playersCount(lobby);
                if (sfx != null && lastPlayerCount >= 0 && after != lastPlayerCount) { if (after > lastPlayerCount) sfx.joined(); else sfx.left(); }
                lastPlayerCount = after;
                // Server values win, with the current fields as fallbacks for missing keys; host
                // is recomputed from hostUid each time, so this screen becomes or stops being the
                // host screen as the server reports, and is never host without a user id.
                state = lobby; matchId = lobby.optString("id", matchId); code = lobby.optString("code", code); hostUid = lobby.optString("hostUid", ""); targetPlayers = lobby.optInt("targetPlayers", targetPlayers); mode = cleanMode(lobby.optString("mode", mode)); visibility = lobby.optString("visibility", visibility); host = Session.userId() != null && Session.userId().equals(hostUid); render();
                // openMatch() guards against repeats, so repeated "playing" states start the match
                // screen only once.
                if ("playing".equals(lobby.optString("status",""))) { if (sfx != null) sfx.tournament(); openMatch(); }
            }
            // A finished result also hands over to the match screen, which then shows that
            // outcome.
            @Override public void onResult(JSONObject result) { if ("finished".equals(result.optString("status",""))) openMatch(); }
            // Clearing awaitingFriends and re-rendering while still in the lobby re-enables the
            // invite button after a failed friends request.
            @Override public void onError(String error) { awaitingFriends = false; Toast.makeText(LudoSetupActivity.this, error, Toast.LENGTH_SHORT).show(); if (state != null && "lobby".equals(state.optString("status",""))) render(); }
            // Ignored once a notice was shown, the match was handed off or the screen is closing;
            // the socket is closed first, then a reason of "expired" picks the expiry message, and
            // pressing the button finishes the activity.
            @Override public void onMatchCancelled(JSONObject payload) { if (closedByServer || handedOff || isFinishing()) return; closedByServer = true; if (socket != null) socket.close(); String reason = payload == null ? "" : payload.optString("reason", ""); showPremiumNotice("ROOM CLOSED", "expired".equals(reason) ? "This room expired before the match started." : "This room is no longer available.", () -> finish()); }
            @Override public void onFriends(JSONObject payload) { awaitingFriends = false; render(); showFriendPicker(payload == null ? null : payload.optJSONArray("friends")); }
            @Override public void onInviteSent(JSONObject payload) { String to = payload == null ? "" : payload.optString("toName", ""); showPremiumNotice("INVITE SENT", to.isEmpty() ? "Your friend has been invited to this Ludo room." : "Invite sent to " + to + ". Waiting for them to join.", null); }
            // Before a room exists, clearing requested lets the next onConnected send create or
            // join again; once a room id is known, reconnects use sync instead.
            @Override public void onDisconnected() { if (matchId == null || matchId.isEmpty()) requested = false; }
        });
    }
    private void build() {
        getWindow().setStatusBarColor(LudoUi.BG); getWindow().setNavigationBarColor(LudoUi.BG);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackground(LudoRoyalUi.background(this));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(LudoUi.dp(this, 18), 0, LudoUi.dp(this, 18), LudoUi.dp(this, 24)); scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        root.addView(LudoRoyalUi.header(this, modeName() + " LOBBY", "PREMIUM ROOM TABLE", this::leave, null));
        root.addView(LudoRoyalUi.subtitlePill(this, "ROYAL TABLE  ·  SHARE THE CODE  ·  START WHEN READY"));
        LinearLayout codeCard = new LinearLayout(this); codeCard.setOrientation(LinearLayout.VERTICAL); codeCard.setGravity(Gravity.CENTER); codeCard.setPadding(LudoUi.dp(this, 14), LudoUi.dp(this, 14), LudoUi.dp(this, 14), LudoUi.dp(this, 14)); codeCard.setBackground(LudoRoyalUi.panel(this, 22, Color.rgb(59, 18, 112), Color.rgb(19, 3, 49), LudoRoyalUi.GOLD, 1.3f)); codeCard.setElevation(LudoUi.dp(this, 10)); LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(-1,-2); codeLp.topMargin=LudoUi.dp(this,12); root.addView(codeCard,codeLp);
        TextView codeLabel = LudoUi.text(this, "ROOM CODE", 9, LudoUi.MUTED, true); codeLabel.setLetterSpacing(.14f); codeCard.addView(codeLabel);
        // A joiner sees the typed code at once, while a host sees "CONNECTING..." until the first
        // state supplies the server's code.
        codeText = LudoUi.text(this, joinCode == null ? "CONNECTING..." : joinCode, 31, LudoRoyalUi.GOLD_LIGHT, true); codeText.setLetterSpacing(.18f); codeText.setShadowLayer(LudoUi.dp(this, 10), 0, 0, Lux.alpha(LudoRoyalUi.GOLD, 190)); codeText.setPadding(0, LudoUi.dp(this, 5), 0, LudoUi.dp(this, 5)); codeCard.addView(codeText);
        LudoButton copy = new LudoButton(this, LudoButton.STYLE_GOLD); copy.setText("COPY CODE"); copy.setTextSize(10); copy.setGravity(Gravity.CENTER); copy.setOnClickListener(v -> copyCode()); codeCard.addView(copy,new LinearLayout.LayoutParams(LudoUi.dp(this,132),LudoUi.dp(this,40)));
        privacyText = LudoUi.text(this, "", 8, LudoUi.MUTED, true); privacyText.setLetterSpacing(.08f); privacyText.setPadding(0, LudoUi.dp(this, 8), 0, 0); codeCard.addView(privacyText);
        TextView section = LudoUi.text(this, "PLAYERS", 10, LudoUi.GOLD_LIGHT, true); section.setLetterSpacing(.1f); section.setPadding(0, LudoUi.dp(this, 18), 0, LudoUi.dp(this, 7)); root.addView(section);
        LinearLayout counts = new LinearLayout(this); counts.setOrientation(LinearLayout.HORIZONTAL); countButtons = new TextView[3];
        // Builds 2, 3 and 4 player buttons; each button's tag holds its count, which choosePlayers
        // and updateCounts read back.
        for (int index=0; index<countButtons.length; index++) { int value = index+2; TextView button = LudoUi.button(this, value == 2 ? "2 PLAYERS" : value + " PLAYERS", false); button.setTag(value); button.setOnClickListener(v -> choosePlayers((Integer)v.getTag())); countButtons[index]=button; LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LudoUi.dp(this, 42), 1); if (index>0) lp.leftMargin=LudoUi.dp(this,6); counts.addView(button, lp); }
        root.addView(counts);
        // Only the host may flip bots while the room is in the lobby; the flag stays local until
        // startMatch sends it.
        botsToggle = LudoUi.button(this, "FILL WITH BOTS: OFF", false); botsToggle.setOnClickListener(v -> { if (!host || state == null || !"lobby".equals(state.optString("status", ""))) return; fillBots = !fillBots; render(); }); LinearLayout.LayoutParams botsLp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 42)); botsLp.topMargin=LudoUi.dp(this,8); root.addView(botsToggle, botsLp);
        playersNote = LudoUi.text(this, "Connecting to the board...", 10, LudoUi.MUTED, false); playersNote.setPadding(0, LudoUi.dp(this, 8), 0, LudoUi.dp(this, 4)); root.addView(playersNote);
        expiryText = LudoUi.text(this, "", 9, LudoUi.GOLD, true); expiryText.setPadding(0, 0, 0, LudoUi.dp(this, 8)); root.addView(expiryText);
        playerList = new LinearLayout(this); playerList.setOrientation(LinearLayout.VERTICAL); playerList.setPadding(0,0,0,LudoUi.dp(this,4)); root.addView(playerList);
        inviteButton = LudoUi.button(this, "INVITE FRIENDS", false); inviteButton.setOnClickListener(v -> openFriendPicker()); LinearLayout.LayoutParams inviteLp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 42)); inviteLp.topMargin = LudoUi.dp(this, 7); root.addView(inviteButton, inviteLp);
        // Starts disabled; render() enables it only when the host may start.
        startWrap = new LinearLayout(this); startWrap.setOrientation(LinearLayout.VERTICAL); startWrap.setPadding(0,LudoUi.dp(this,14),0,0); startButton = LudoUi.button(this, "CONNECTING...", true); startButton.setEnabled(false); startButton.setAlpha(.5f); startButton.setOnClickListener(v -> startMatch()); startWrap.addView(startButton,new LinearLayout.LayoutParams(-1,LudoUi.dp(this,50)));
        TextView hint = LudoUi.text(this, "Bots fill empty seats only when you turn this on.", 10, LudoUi.MUTED,false); hint.setGravity(Gravity.CENTER); hint.setPadding(0,LudoUi.dp(this,9),0,0); startWrap.addView(hint); root.addView(startWrap);
        // With no state yet, updateCounts() shows the count buttons disabled, and only in classic
        // mode.
        setContentView(scroll); updateCounts();
    }
    private void render() {
        if (state == null) return;
        // An empty code shows a dash instead of blank text.
        codeText.setText(code.isEmpty() ? "—" : code);
        playersNote.setText(summary());
        privacyText.setText("public".equals(visibility) ? "PUBLIC ROOM  ·  LISTED IN THE ROOM BROWSER" : "PRIVATE ROOM  ·  SHARE THE CODE TO INVITE");
        privacyText.setTextColor("public".equals(visibility) ? LudoUi.GOLD : LudoUi.MUTED);
        boolean waiting = "lobby".equals(state.optString("status", ""));
        long remaining = state.optLong("remainingMs", 0);
        // The countdown shows only while the room waits in the lobby and the server reports time
        // left.
        if (waiting && remaining > 0) { expiryText.setText("ROOM CLOSES IN " + remainingText(remaining)); expiryText.setVisibility(View.VISIBLE); }
        else expiryText.setVisibility(View.GONE);
        updateCounts(); renderPlayers();
        JSONArray players=state.optJSONArray("players"); int count=players==null?0:players.length();
        // Fixed-seat modes need every seat filled by players unless bots are on; classic needs at
        // least 2.
        int minimum = fixedSeats(mode) > 0 ? fixedSeats(mode) : 2;
        // Start needs host, lobby status, and either enough players or bots on, e.g. royal with 2
        // players can start only with bots. Invites stay enabled while the lobby has fewer players
        // than targetPlayers and no friends request is pending.
        boolean canStart=host&&waiting&&(count>=minimum||(fillBots&&minimum>=2)); startButton.setText(canStart?(fillBots?"START WITH BOTS":"START MATCH"):"WAITING FOR HOST"); startButton.setEnabled(canStart); startButton.setAlpha(canStart?1f:.55f); startButton.setBackground(LudoUi.card(this,canStart?LudoUi.GOLD:LudoUi.PANEL,14,canStart?LudoUi.GOLD_LIGHT:LudoUi.BORDER)); startButton.setTextColor(canStart?LudoUi.BG:LudoUi.MUTED); boolean canEditBots = host && waiting; botsToggle.setText("FILL WITH BOTS: " + (fillBots ? "ON" : "OFF")); botsToggle.setEnabled(canEditBots); botsToggle.setAlpha(canEditBots ? 1f : .5f); botsToggle.setBackground(LudoUi.card(this, fillBots ? LudoUi.GOLD : LudoUi.PANEL, 14, fillBots ? LudoUi.GOLD_LIGHT : LudoUi.BORDER)); botsToggle.setTextColor(fillBots ? LudoUi.BG : LudoUi.GOLD_LIGHT); boolean canInvite=waiting&&count<targetPlayers; inviteButton.setText(awaitingFriends ? "LOADING FRIENDS..." : "INVITE FRIENDS"); inviteButton.setEnabled(canInvite&&!awaitingFriends); inviteButton.setAlpha(canInvite?1:.5f);
    }
    /**
     * awaitingFriends is set and rendered before the request so the button shows the loading label
     * and cannot send a second request.
     */
    private void openFriendPicker() { if (socket == null || !socket.isConnected() || state == null || !"lobby".equals(state.optString("status","")) || matchId == null || matchId.isEmpty() || awaitingFriends) return; awaitingFriends = true; render(); socket.friends(); }
    /**
     * Only online friends with a non-empty id are listed. ids and onlineFriends are filled together, so
     * one index refers to the same friend in both. A name falls back to username, then "Friend".
     * The index is checked against ids before the invite is sent.
     */
    private void showFriendPicker(JSONArray friends) { List<String> ids=new ArrayList<>(); List<JSONObject> onlineFriends=new ArrayList<>(); if (friends != null) for (int i=0;i<friends.length();i++) { JSONObject row=friends.optJSONObject(i); if (row==null || !row.optBoolean("online", false)) continue; String id=row.optString("id",""); if (!id.isEmpty()) { ids.add(id); onlineFriends.add(row); } } if (ids.isEmpty()) { showPremiumNotice("INVITE FRIENDS", "No friends are online right now.\nOpen Ludo Friends to see requests and accepted friends.", null); return; } Dialog dialog=new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(LudoUi.dp(this,18),LudoUi.dp(this,16),LudoUi.dp(this,18),LudoUi.dp(this,14)); panel.setBackground(LudoUi.card(this,0xFA1A0838,22,LudoUi.GOLD)); TextView kicker=LudoUi.text(this,"ROYAL LUDO",9.5f,LudoUi.GOLD_LIGHT,true); kicker.setLetterSpacing(.14f); panel.addView(kicker); TextView title=LudoUi.text(this,"INVITE FRIENDS",20,LudoUi.TEXT,true); title.setPadding(0,LudoUi.dp(this,5),0,LudoUi.dp(this,3)); panel.addView(title); TextView sub=LudoUi.text(this,"Online friends · tap one to invite",10.5f,LudoUi.MUTED,false); sub.setPadding(0,0,0,LudoUi.dp(this,10)); panel.addView(sub); ScrollView scroll=new ScrollView(this); LinearLayout list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list); for (int i=0;i<onlineFriends.size();i++) { final int friendIndex=i; JSONObject friend=onlineFriends.get(i); String name=friend.optString("name",friend.optString("username","Friend")); LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(LudoUi.dp(this,12),LudoUi.dp(this,10),LudoUi.dp(this,12),LudoUi.dp(this,10)); row.setBackground(LudoUi.card(this,LudoUi.PANEL,14,LudoUi.BORDER)); LinearLayout avatar=new LinearLayout(this); avatar.setGravity(Gravity.CENTER); avatar.setBackground(LudoUi.card(this,0xFF2A1550,22,LudoUi.GOLD)); TextView initial=LudoUi.text(this,name.trim().isEmpty()?"?":name.trim().substring(0,name.trim().offsetByCodePoints(0,1)).toUpperCase(Locale.US),16,LudoUi.GOLD_LIGHT,true); initial.setGravity(Gravity.CENTER); avatar.addView(initial,new LinearLayout.LayoutParams(-1,-1)); row.addView(avatar,new LinearLayout.LayoutParams(LudoUi.dp(this,44),LudoUi.dp(this,44))); LinearLayout textBox=new LinearLayout(this); textBox.setOrientation(LinearLayout.VERTICAL); textBox.setPadding(LudoUi.dp(this,11),0,0,0); textBox.addView(LudoUi.text(this,name,14,LudoUi.TEXT,true)); TextView online=LudoUi.text(this,"● ONLINE",9,LudoUi.GREEN_PAWN,true); online.setPadding(0,LudoUi.dp(this,2),0,0); textBox.addView(online); row.addView(textBox,new LinearLayout.LayoutParams(0,-2,1)); TextView invite=LudoUi.text(this,"INVITE",9.5f,LudoUi.GOLD,true); invite.setGravity(Gravity.CENTER); invite.setPadding(LudoUi.dp(this,10),LudoUi.dp(this,7),LudoUi.dp(this,10),LudoUi.dp(this,7)); invite.setBackground(LudoUi.card(this,0xFF3A0877,14,LudoUi.GOLD)); row.addView(invite); row.setOnClickListener(v -> { if (socket != null && friendIndex < ids.size()) { socket.invite(matchId, ids.get(friendIndex)); dialog.dismiss(); } }); LinearLayout.LayoutParams rowLp=new LinearLayout.LayoutParams(-1,-2); rowLp.bottomMargin=LudoUi.dp(this,8); list.addView(row,rowLp); } panel.addView(scroll,new LinearLayout.LayoutParams(-1,LudoUi.dp(this,260))); TextView cancel=LudoUi.button(this,"CANCEL",false); cancel.setOnClickListener(v -> dialog.dismiss()); LinearLayout.LayoutParams cancelLp=new LinearLayout.LayoutParams(-1,LudoUi.dp(this,44)); cancelLp.topMargin=LudoUi.dp(this,10); panel.addView(cancel,cancelLp); dialog.setContentView(panel); dialog.show(); Window window=dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setLayout((int)(getResources().getDisplayMetrics().widthPixels * .9f),-2); window.setGravity(Gravity.CENTER); } }
    /**
     * The dialog cannot be cancelled, so it closes only through its button, which also runs
     * onDismiss when one is given; its label is "OK" without a callback and "BACK TO LOBBY" with
     * one.
     */
    private void showPremiumNotice(String title, String message, Runnable onDismiss) { Dialog dialog=new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER_HORIZONTAL); panel.setPadding(LudoUi.dp(this,22),LudoUi.dp(this,20),LudoUi.dp(this,22),LudoUi.dp(this,18)); panel.setBackground(LudoUi.card(this,0xFA1A0838,22,LudoUi.GOLD)); TextView kicker=LudoUi.text(this,"ROYAL LUDO",9.5f,LudoUi.GOLD_LIGHT,true); kicker.setLetterSpacing(.14f); kicker.setGravity(Gravity.CENTER); panel.addView(kicker); TextView heading=LudoUi.text(this,title,20,LudoUi.TEXT,true); heading.setGravity(Gravity.CENTER); heading.setPadding(0,LudoUi.dp(this,7),0,LudoUi.dp(this,5)); panel.addView(heading); TextView body=LudoUi.text(this,message,12,LudoUi.MUTED,false); body.setGravity(Gravity.CENTER); body.setLineSpacing(LudoUi.dp(this,2),1); panel.addView(body); TextView ok=LudoUi.button(this,onDismiss==null?"OK":"BACK TO LOBBY",true); ok.setOnClickListener(v -> { dialog.dismiss(); if (onDismiss != null) onDismiss.run(); }); LinearLayout.LayoutParams okLp=new LinearLayout.LayoutParams(-1,LudoUi.dp(this,48)); okLp.topMargin=LudoUi.dp(this,16); panel.addView(ok,okLp); dialog.setContentView(panel); dialog.setCancelable(false); dialog.show(); Window window=dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setLayout((int)(getResources().getDisplayMetrics().widthPixels * .86f), -2); window.setGravity(Gravity.CENTER); } }
    /**
     * Rounds up to whole seconds with a floor of 1, e.g. 61500 ms gives 62 s shown as "1M 2S", and
     * 400 ms gives "1S".
     */
    private static String remainingText(long ms) { long total=Math.max(1,(ms+999)/1000); long minutes=total/60; if (minutes>=1) return minutes+"M "+(total%60)+"S"; return total+"S"; }
    /**
     * Counts come from the players array; e.g. a host with 3 of 4 sees "3 of 4 players · waiting
     * in the room", and at 4 or more sees "Room full · ready to start".
     */
    private String summary(){if(state==null) return "Connecting to the board..."; JSONArray players=state.optJSONArray("players"); int count=players==null?0:players.length(); if(host) return count>=targetPlayers?"Room full · ready to start":count+" of "+targetPlayers+" players · waiting in the room"; return "Waiting for the host to start · "+count+" of "+targetPlayers;}
    /**
     * Count buttons exist only in classic; the one matching targetPlayers is highlighted, and they
     * accept taps only for the host once a state has arrived.
     */
    private void updateCounts(){if(countButtons==null)return; boolean canEdit=host&&state!=null&&"classic".equals(mode); for(TextView b:countButtons){int c=(Integer)b.getTag(); b.setVisibility("classic".equals(mode)?View.VISIBLE:View.GONE); boolean selected=c==targetPlayers; b.setBackground(LudoUi.card(this,selected?LudoUi.GOLD:LudoUi.PANEL,12,selected?LudoUi.GOLD_LIGHT:LudoUi.BORDER)); b.setTextColor(selected?LudoUi.BG:(canEdit?LudoUi.GOLD_LIGHT:LudoUi.MUTED)); b.setEnabled(canEdit); b.setAlpha(canEdit?1:.65f);}}
    /**
     * Null entries are skipped but still counted, so empty seats start at the array length; e.g. 2
     * players with targetPlayers 4 add two empty rows, and none when players already meet the
     * target.
     */
    private void renderPlayers(){playerList.removeAllViews(); if(state==null)return; JSONArray players=state.optJSONArray("players"); int count=players==null?0:players.length(); for(int i=0;i<count;i++){JSONObject p=players.optJSONObject(i); if(p!=null)playerList.addView(playerRow(p));} for(int i=count;i<targetPlayers;i++)playerList.addView(emptyRow(i));}
    /**
     * The badge shows the first code point of the name upper-cased, with dark text on yellow
     * pawns. BOT overrides HOST or PLAYER; the chip says YOU for this user's uid, otherwise the
     * upper-cased color, or "YELLOW" when the color maps to the yellow pawn.
     */
    private View playerRow(JSONObject p){LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(LudoUi.dp(this,12),LudoUi.dp(this,12),LudoUi.dp(this,10),LudoUi.dp(this,12)); row.setBackground(LudoRoyalUi.panel(this,16,0xFF2B0C56,0xFF150433,0xFF8F5BFF,1)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=LudoUi.dp(this,7); row.setLayoutParams(lp); String color=p.optString("color","blue"); String name=p.optString("name","Player"); TextView dot=LudoUi.text(this,name.isEmpty()?"?":name.substring(0,name.offsetByCodePoints(0,1)).toUpperCase(),12,"yellow".equals(color)?LudoUi.BG:LudoUi.TEXT,true); dot.setGravity(Gravity.CENTER); dot.setBackground(LudoUi.card(this,LudoUi.pawnColor(color),30,Color.TRANSPARENT)); row.addView(dot,new LinearLayout.LayoutParams(LudoUi.dp(this,30),LudoUi.dp(this,30))); LinearLayout names=new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL); names.setPadding(LudoUi.dp(this,9),0,0,0); TextView n=LudoUi.text(this,name,12,LudoUi.TEXT,true); names.addView(n); String role=p.optString("uid","").equals(hostUid)?"HOST":"PLAYER"; if(p.optBoolean("bot",false))role="BOT"; TextView sub=LudoUi.text(this,role,8,LudoUi.MUTED,true); sub.setLetterSpacing(.08f); names.addView(sub); row.addView(names,new LinearLayout.LayoutParams(0,-2,1)); boolean me=Session.userId()!=null&&Session.userId().equals(p.optString("uid","")); if(me)row.addView(LudoUi.chip(this,"YOU",LudoUi.GOLD)); else row.addView(LudoUi.chip(this,LudoUi.pawnColor(color)==LudoUi.YELLOW_PAWN?"YELLOW":color.toUpperCase(),LudoUi.pawnColor(color))); return row;}
    private View emptyRow(int index){LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(LudoUi.dp(this,12),LudoUi.dp(this,12),LudoUi.dp(this,10),LudoUi.dp(this,12)); row.setBackground(LudoRoyalUi.panel(this,16,0xFF210845,0xFF0F0228,0xFF5C3D9B,1)); row.setAlpha(.72f); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=LudoUi.dp(this,7); row.setLayoutParams(lp); TextView dot=LudoUi.text(this,"+",14,LudoUi.MUTED,true); dot.setGravity(Gravity.CENTER); dot.setBackground(LudoUi.card(this,LudoUi.BG,30,LudoUi.BORDER)); row.addView(dot,new LinearLayout.LayoutParams(LudoUi.dp(this,30),LudoUi.dp(this,30))); TextView text=LudoUi.text(this,"Empty seat · bot only if enabled",11,LudoUi.MUTED,false); text.setPadding(LudoUi.dp(this,9),0,0,0); row.addView(text,new LinearLayout.LayoutParams(0,-2,1)); return row;}
    /**
     * Only the host in classic mode may change seats; targetPlayers changes here at once, and the
     * next lobby state from the server overwrites it.
     */
    private void choosePlayers(int count){if(state==null||!host||!"classic".equals(mode))return; targetPlayers=count; updateCounts(); if(matchId!=null)socket.settings(matchId,count);}
    /**
     * The button is disabled at once to stop double taps; the next render() sets it again from the
     * server state.
     */
    private void startMatch(){if(matchId==null||matchId.isEmpty()||!host)return; startButton.setEnabled(false); startButton.setText("STARTING..."); socket.start(matchId, fillBots);}
    /**
     * Trims and lower-cases the mode; anything but duel, team or royal, including null, becomes
     * "classic", e.g. " Royal " gives "royal".
     */
    private static String cleanMode(String rawMode) { String value = rawMode == null ? "" : rawMode.trim().toLowerCase(); return "duel".equals(value) || "team".equals(value) || "royal".equals(value) ? value : "classic"; }
    private static int fixedSeats(String value) { if ("duel".equals(value)) return 2; if ("team".equals(value) || "royal".equals(value)) return 4; return 0; }
    /**
     * Read once in build() for the header title.
     */
    private String modeName() { if ("duel".equals(mode)) return "1V1 DUEL"; if ("team".equals(mode)) return "TEAM 2V2"; if ("royal".equals(mode)) return "ROYAL BATTLE"; return "CLASSIC"; }
    /**
     * Needs a known code; handedOff is set before finish() so onDestroy leaves the shared socket
     * open for the match screen.
     */
    private void openMatch(){if(launched||code==null||code.isEmpty())return; launched=true; handedOff=true; Intent i=new Intent(this,LudoMatchActivity.class); i.putExtra(EXTRA_CODE,code); i.putExtra(EXTRA_MATCH_ID,matchId); startActivity(i); finish();}
    /**
     * Does nothing until the server has supplied a code.
     */
    private void copyCode(){if(code==null||code.isEmpty())return; ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); if(clipboard!=null){clipboard.setPrimaryClip(ClipData.newPlainText("Ludo room code",code)); Toast.makeText(this,"Room code copied",Toast.LENGTH_SHORT).show();}}
    /**
     * Tells the server to leave only when a room id is known, then closes the socket and ends the
     * screen.
     */
    private void leave(){if(socket!=null){if(matchId!=null&&!matchId.isEmpty())socket.leave(matchId); socket.close();} finish();}
    /**
     * Back goes through leave() so the server hears of the departure.
     */
    @Override public void onBackPressed(){leave();}
    private static int playersCount(JSONObject lobby) { JSONArray players = lobby == null ? null : lobby.optJSONArray("players"); return players == null ? 0 : players.length(); }
    /**
     * The socket is closed here unless it was handed to the match screen; the sound player is
     * always released.
     */
    @Override protected void onDestroy(){if(!handedOff&&socket!=null)socket.close(); if(sfx!=null)sfx.release();super.onDestroy();}
}
