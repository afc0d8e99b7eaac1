/*
 * Runs a matchmaking screen that moves between idle, searching, match-found and rejoin-offer
 * states, then hands off to the match screen when the server starts the game. User actions
 * (search, bots, ready, cancel, leave) send requests over the shared socket. Server callbacks in
 * the listener update the flags and ids, then call render, which sets every control's visibility
 * and enabled state from those flags. A main-thread ticker reruns updateClock to show the elapsed
 * search time and a start countdown aligned to the server clock. Once openMatch or leave sets
 * handedOff, the queue-left, match, cancel, start and rejoin callbacks return early.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Real-player matchmaking: searches the queue, never fills with bots, then waits for everyone to be ready before the match starts. */
public class LudoMatchmakingActivity extends BaseActivity {
    /**
     * Intent extra key read in onCreate; cleanMode turns a missing or unknown value into classic.
     */
    public static final String EXTRA_MODE="ludo_mode";
    private LudoSocket socket;
    private LudoSfx sfx;
    /**
     * Bound to the main looper so tick runs on the UI thread, where it may update views.
     */
    private final Handler ticker=new Handler(Looper.getMainLooper());
    private String mode="classic";
    private int players=2;
    /**
     * searching means a queue request is active and found means a match payload has been applied.
     * ready is set early by sendReady, then overwritten from the server's player list. started and
     * handedOff are set together by openMatch; leave sets only handedOff.
     */
    private boolean searching,found,ready,started,handedOff;
    private String matchId="",code="";
    /**
     * Filled only by onRejoin and emptied by clearRejoin; a non-empty rejoinMatchId means a
     * running match is offered for rejoin.
     */
    private String rejoinMatchId="", rejoinCode="";
    /**
     * serverAt is the server's time from the last payload and localAt the elapsedRealtime when it
     * arrived; together they map the server's startAt onto the local clock.
     */
    private long serverAt,localAt,startAt,searchStartedAt;
    private JSONObject matchData;
    /**
     * Remembers the last whole second shown, so the countdown sound plays once per second change.
     */
    private int lastCountdownSec=-1;
    private TextView title,subtitle,countdown,searchTimer,primary,botsButton,cancelButton;
    private LinearLayout countRow,queueCard,roster;
    private TextView readyButton;
    private TextView[] countButtons;

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Session.load(this);
        mode=cleanMode(getIntent().getStringExtra(EXTRA_MODE));
        // Modes without a fixed seat count keep the selectable default
        int seats=fixedSeats(mode); if(seats>0) players=seats;
        // Checked before the sound player and socket are created, so a logged-out user goes
        // straight to the login screen.
        if(!Session.isLoggedIn()){ startActivity(new Intent(this,AuthActivity.class)); finish(); return; }
        sfx=new LudoSfx(this);
        build();
        socket=LudoSocket.shared();
        socket.connect(new LudoSocket.Listener(){
            @Override public void onConnected(){
                // Runs on the first connect and on every reconnect, in this order: resume a rejoin
                // offer, resync a found match that has not started, or re-enter the queue (passing
                // false where startSearch passes true).
                if(!rejoinMatchId.isEmpty() && !handedOff) rejoin();
                else if(!matchId.isEmpty() && found && !started) socket.sync(matchId,code,Session.name(),Session.avatar());
                else if(searching && matchId.isEmpty()) socket.joinQueue(players, false, mode);
            }
            @Override public void onState(JSONObject state){}
            @Override public void onResult(JSONObject result){}
            @Override public void onError(String message){
                Toast.makeText(LudoMatchmakingActivity.this,message,Toast.LENGTH_SHORT).show();
                // These two errors mean the match is gone for this user, so the screen goes back
                // to idle. Other errors stop the search display only when no match or rejoin is
                // pending.
                if(message!=null && (message.contains("room not found")||message.contains("not a player"))) resetToSearch();
                else if(!found && rejoinMatchId.isEmpty()){ searching=false; title.setText("READY TO SEARCH"); subtitle.setText("Find real players. Bots never enter this queue."); render(); }
            }
            // Only the text changes; the flags stay as they are so onConnected can resume the same
            // stage.
            @Override public void onDisconnected(){ if(!started) subtitle.setText("Reconnecting to the matchmaking server..."); }
            @Override public void onQueueSearching(JSONObject payload){
                if(found) return;
                if(sfx!=null) sfx.matching();
                // An existing start time is kept, so a repeated searching event does not restart
                // the timer.
                clearRejoin(); searching=true; if(searchStartedAt==0) searchStartedAt=SystemClock.elapsedRealtime();
                title.setText("SEARCHING FOR "+players+" PLAYERS");
                subtitle.setText("Waiting for real "+modeName()+" players. No bots will join this queue.");
                render();
            }
            @Override public void onQueueLeft(JSONObject payload){ if(found||handedOff) return; searching=false; render(); }
            @Override public void onMatchFound(JSONObject payload){ clearRejoin(); if(sfx!=null) sfx.joined(); applyMatch(payload,false); }
            @Override public void onReadyState(JSONObject payload){ applyMatch(payload,true); }
            @Override public void onMatchCancelled(JSONObject payload){
                // Ignored unless the screen is searching, holding a match, or offering a rejoin.
                if(handedOff || !(found || searching || !rejoinMatchId.isEmpty())) return;
                found=false; searching=false; ready=false; started=false;
                matchId=""; code=""; matchData=null; startAt=0; clearRejoin();
                title.setText("MATCH CANCELLED");
                subtitle.setText("The match could not start. You can search again."); render();
            }
            // A null payload falls back to the current id and code; openMatch itself refuses an
            // empty id.
            @Override public void onMatchStarted(JSONObject payload){ if(sfx!=null) sfx.tournament(); openMatch(payload==null?matchId:payload.optString("id",matchId), payload==null?code:payload.optString("code",code)); }
            @Override public void onRejoin(JSONObject payload){
                if(payload==null || handedOff || started) return;
                // Accepts either a matchId or an id key; an empty result leaves the screen
                // unchanged.
                rejoinMatchId=payload.optString("matchId", payload.optString("id", ""));
                rejoinCode=payload.optString("code", "");
                if(rejoinMatchId.isEmpty()) return;
                // Copied into matchId and code so that onConnected and the leave paths refer to
                // the same match.
                matchId=rejoinMatchId; code=rejoinCode;
                searching=false; found=false; ready=false; matchData=null; startAt=0;
                title.setText("MATCH IN PROGRESS"); subtitle.setText("You already have a running match. Rejoin it to continue."); render();
            }
        });
        ticker.post(tick);
    }

    /**
     * Builds the whole view tree in code. The final render makes the first frame match the current
     * flags.
     */
    private void build(){
        getWindow().setStatusBarColor(LudoUi.BG); getWindow().setNavigationBarColor(LudoUi.BG);
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackground(LudoUi.background(this));
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(LudoUi.dp(this,18),0,LudoUi.dp(this,18),LudoUi.dp(this,24));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        scroll.addView(root,new FrameLayout.LayoutParams(-1,-2));
        root.addView(LudoUi.header(this,"FIND MATCH",modeName().toUpperCase()+" \u00b7 REAL PLAYERS",this::leave));
        LinearLayout hero=new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); hero.setGravity(Gravity.CENTER);
        hero.setPadding(LudoUi.dp(this,14),LudoUi.dp(this,18),LudoUi.dp(this,14),LudoUi.dp(this,16)); hero.setBackground(LudoUi.card(this,LudoUi.PANEL_LIGHT,20,LudoUi.GOLD));
        LinearLayout.LayoutParams heroP=new LinearLayout.LayoutParams(-1,-2); heroP.topMargin=LudoUi.dp(this,12); root.addView(hero,heroP);
        title=LudoUi.text(this,"READY TO SEARCH",22,LudoUi.GOLD_LIGHT,true); title.setGravity(Gravity.CENTER); title.setLetterSpacing(.06f); hero.addView(title);
        subtitle=LudoUi.text(this,"Find real players. Bots never enter this queue.",11,LudoUi.MUTED,false); subtitle.setGravity(Gravity.CENTER); subtitle.setPadding(0,LudoUi.dp(this,5),0,LudoUi.dp(this,10)); hero.addView(subtitle);

        countRow=new LinearLayout(this); countRow.setOrientation(LinearLayout.HORIZONTAL); countRow.setGravity(Gravity.CENTER);
        countButtons=new TextView[3];
        for(int i=0;i<3;i++){
            // The tag stores the seat count (2, 3 or 4), which render reads back to highlight the
            // selected button.
            final int value=i+2; TextView b=LudoUi.button(this,value+" PLAYERS",false); b.setTag(value); b.setOnClickListener(v->choosePlayers(value)); countButtons[i]=b;
            LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(0,LudoUi.dp(this,42),1); if(i>0) bp.leftMargin=LudoUi.dp(this,6); countRow.addView(b,bp);
        }
        hero.addView(countRow,new LinearLayout.LayoutParams(-1,-2));

        searchTimer=LudoUi.text(this,"SEARCHING · 00:00",10,LudoUi.GOLD,true); searchTimer.setGravity(Gravity.CENTER); searchTimer.setPadding(0,LudoUi.dp(this,9),0,0); searchTimer.setVisibility(View.GONE); hero.addView(searchTimer);
        countdown=LudoUi.text(this,"",13,LudoUi.GOLD_LIGHT,true); countdown.setGravity(Gravity.CENTER); countdown.setLetterSpacing(.08f); countdown.setPadding(0,LudoUi.dp(this,8),0,0); countdown.setVisibility(View.GONE); hero.addView(countdown);

        // When a rejoin offer is pending and nothing else is active, this button rejoins instead
        // of searching.
        primary=LudoUi.button(this,"FIND REAL PLAYERS",true); primary.setOnClickListener(v->{ if(!rejoinMatchId.isEmpty() && !searching && !found) rejoin(); else startSearch(); });
        LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,LudoUi.dp(this,48)); pp.topMargin=LudoUi.dp(this,12); hero.addView(primary,pp);
        botsButton=LudoUi.button(this,"PLAY WITH BOTS",false); botsButton.setOnClickListener(v->playWithBots());
        LinearLayout.LayoutParams bb=new LinearLayout.LayoutParams(-1,LudoUi.dp(this,44)); bb.topMargin=LudoUi.dp(this,7); hero.addView(botsButton,bb);

        queueCard=new LinearLayout(this); queueCard.setOrientation(LinearLayout.VERTICAL); queueCard.setPadding(0,LudoUi.dp(this,14),0,0); root.addView(queueCard);
        TextView queueNote=LudoUi.text(this,"Real players only in matchmaking. Bots are available only through Play with Bots.",9,LudoUi.MUTED,false); queueNote.setGravity(Gravity.CENTER); queueNote.setPadding(0,LudoUi.dp(this,10),0,0); queueCard.addView(queueNote);

        roster=new LinearLayout(this); roster.setOrientation(LinearLayout.VERTICAL); roster.setVisibility(View.GONE); root.addView(roster);
        readyButton=LudoUi.button(this,"I'M READY",true); readyButton.setOnClickListener(v->sendReady()); LinearLayout.LayoutParams rb=new LinearLayout.LayoutParams(-1,LudoUi.dp(this,48)); rb.topMargin=LudoUi.dp(this,12); readyButton.setVisibility(View.GONE); root.addView(readyButton,rb);
        cancelButton=LudoUi.button(this,"CANCEL SEARCH",false); cancelButton.setOnClickListener(v->cancel()); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,LudoUi.dp(this,44)); cp.topMargin=LudoUi.dp(this,8); cancelButton.setVisibility(View.GONE); root.addView(cancelButton,cp);
        setContentView(scroll); render();
    }

    /**
     * The seat count is locked while any request is active and when the mode fixes its own count.
     */
    private void choosePlayers(int value){ if(searching||found||!rejoinMatchId.isEmpty()||fixedSeats(mode)>0)return; players=value; render(); }
    private void startSearch(){
        // Starting a new search drops any pending rejoin offer.
        if(searching||found)return; clearRejoin();
        if(socket==null||!socket.isConnected()){ Toast.makeText(this,"Still connecting. Try again in a moment.",Toast.LENGTH_SHORT).show(); return; }
        // Match fields are cleared before the queue request so data from an earlier match cannot
        // show.
        searching=true; found=false; ready=false; started=false; matchId=""; code=""; matchData=null; startAt=0; searchStartedAt=SystemClock.elapsedRealtime();
        title.setText("SEARCHING FOR "+players+" PLAYERS"); subtitle.setText("Waiting for real "+modeName()+" players. No bots will join this queue."); render(); socket.joinQueue(players,true, mode);
    }
    private void playWithBots(){
        if(searching||found||!rejoinMatchId.isEmpty())return;
        if(socket==null||!socket.isConnected()){ Toast.makeText(this,"Still connecting. Try again in a moment.",Toast.LENGTH_SHORT).show(); return; }
        // Both buttons stay disabled until a reply arrives; the next render, for example after
        // onError, sets their enabled state again from the flags.
        title.setText("CREATING BOT MATCH..."); subtitle.setText("You chose to play with bots."); primary.setEnabled(false); botsButton.setEnabled(false); socket.playWithBots(players, mode);
    }
    /**
     * ready is set before the server confirms so the button disables at once; the next ready-state
     * payload replaces it.
     */
    private void sendReady(){ if(!found||matchId.isEmpty()||ready)return; ready=true; render(); socket.ready(matchId); }
    private void cancel(){
        if(!(searching||found||!rejoinMatchId.isEmpty()))return;
        // The rejoin match takes priority over the current match as the one to leave.
        String leavingId=rejoinMatchId.isEmpty()?matchId:rejoinMatchId;
        // Both the queue and the match are left, so one call covers searching, found and rejoin
        // states.
        if(socket!=null){ socket.leaveQueue(); socket.leave(leavingId); } resetToSearch();
    }
    private void rejoin(){
        // Rejoin is done with a sync request; the primary button stays disabled until a payload or
        // error comes back.
        if(rejoinMatchId.isEmpty()||handedOff)return; title.setText("REJOINING..."); subtitle.setText("Syncing your running match."); primary.setEnabled(false); socket.sync(rejoinMatchId, rejoinCode, Session.name(), Session.avatar());
    }
    private void resetToSearch(){ searching=false; found=false; ready=false; started=false; matchId=""; code=""; clearRejoin(); matchData=null; startAt=0; title.setText("READY TO SEARCH"); subtitle.setText("Find real players. Bots never enter this queue."); render(); }
    private void clearRejoin(){ rejoinMatchId=""; rejoinCode=""; }

    /**
     * For example " Team " becomes "team", while "ranked" or null becomes "classic".
     */
    private static String cleanMode(String value){ value=value==null?"":value.trim().toLowerCase(); if("duel".equals(value)||"team".equals(value)||"royal".equals(value))return value; return "classic"; }
    /**
     * duel seats 2 and team or royal seat 4; 0 means the player chooses the count.
     */
    private static int fixedSeats(String value){ return "duel".equals(value)?2:("team".equals(value)||"royal".equals(value)?4:0); }
    private String modeName(){ return "duel".equals(mode)?"1V1 DUEL":"team".equals(mode)?"TEAM 2V2":"royal".equals(mode)?"ROYAL BATTLE":"QUICK MATCH"; }

    /**
     * Shared by match-found and ready-state events; readyUpdate only affects which title is shown.
     */
    private void applyMatch(JSONObject payload, boolean readyUpdate){
        if(payload==null||handedOff)return; clearRejoin(); matchData=payload; searching=false; found=true; started=false;
        // Takes matchId, then id, and keeps the previous value when both are absent.
        matchId=payload.optString("matchId",payload.optString("id",matchId)); code=payload.optString("code",code);
        // When serverTime is missing the device wall clock is used, so the countdown then depends
        // on the device clock.
        serverAt=payload.optLong("serverTime",System.currentTimeMillis()); localAt=SystemClock.elapsedRealtime(); startAt=payload.optLong("startAt",0);
        JSONArray list=payload.optJSONArray("players"); boolean myReady=false;
        // The local ready state comes from this user's own entry, matched by uid; if the user is
        // not listed it stays false.
        if(list!=null)for(int i=0;i<list.length();i++){ JSONObject p=list.optJSONObject(i); if(p!=null&&Session.userId()!=null&&Session.userId().equals(p.optString("uid",""))) myReady=p.optBoolean("ready",false); }
        ready=myReady; boolean bot=payload.optBoolean("botMatch",false);
        if(readyUpdate&&payload.optBoolean("allReady",false)){ title.setText("ALL PLAYERS READY"); subtitle.setText("Starting the match..."); }
        else { title.setText("MATCH FOUND"); subtitle.setText(bot ? "Practice match with server bots." : "Real players found. Everyone must be ready."); }
        renderRoster(list); render();
    }

    private void render(){
        // A rejoin offer counts only while no search or match is active; idle means none of the
        // three.
        boolean hasRejoin=!rejoinMatchId.isEmpty()&&!searching&&!found;
        boolean idle=!searching&&!found&&!hasRejoin;
        // Count buttons hide once a match is found, a rejoin is offered, or the mode fixes seats.
        // The primary button hides when a match is found, and the cancel button's label follows
        // the stage: rejoin, match or search.
        if(countRow!=null) countRow.setVisibility(found || hasRejoin || fixedSeats(mode)>0?View.GONE:View.VISIBLE); searchTimer.setVisibility(searching?View.VISIBLE:View.GONE); primary.setVisibility(found?View.GONE:View.VISIBLE); botsButton.setVisibility(!found&&!hasRejoin?View.VISIBLE:View.GONE); primary.setEnabled(idle||hasRejoin); botsButton.setEnabled(idle); primary.setText(hasRejoin?"REJOIN RUNNING MATCH":(searching?"SEARCHING...":"FIND REAL PLAYERS")); primary.setAlpha(searching?.75f:1f); botsButton.setAlpha(searching?.45f:1f); queueCard.setVisibility(found||hasRejoin?View.GONE:View.VISIBLE); roster.setVisibility(found?View.VISIBLE:View.GONE); readyButton.setVisibility(found?View.VISIBLE:View.GONE); cancelButton.setVisibility(searching||found||hasRejoin?View.VISIBLE:View.GONE); cancelButton.setText(hasRejoin?"LEAVE RUNNING MATCH":(found?"LEAVE MATCH":"CANCEL SEARCH"));
        if(found){ readyButton.setEnabled(!ready); readyButton.setAlpha(ready?.6f:1f); readyButton.setText(ready?"READY · WAITING FOR PLAYERS":"I'M READY"); }
        if(!found)countdown.setVisibility(View.GONE);
        // The selected count gets the gold card; all count buttons are usable only when idle.
        for(TextView b:countButtons){ int v=(Integer)b.getTag(); boolean sel=v==players; b.setBackground(sel?LudoUi.card(this,LudoUi.GOLD,12,LudoUi.GOLD_LIGHT):LudoUi.card(this,LudoUi.PANEL,12,LudoUi.BORDER)); b.setTextColor(sel?LudoUi.BG:LudoUi.GOLD_LIGHT); b.setEnabled(idle); b.setAlpha(idle?1f:.65f); }
        updateClock();
    }

    /**
     * Reposts itself every 300 ms until openMatch or onDestroy removes it.
     */
    private final Runnable tick=new Runnable(){ @Override public void run(){ updateClock(); ticker.postDelayed(this,300); } };
    private void updateClock(){
        long now=SystemClock.elapsedRealtime();
        if(searching){ long s=Math.max(0,now-searchStartedAt)/1000; searchTimer.setText(String.format(Locale.US,"SEARCHING · %02d:%02d",s/60,s%60)); }
        // Example: serverAt=1000000, localAt=50000, now=52500 gives a server time of 1002500. With
        // startAt=1006000, left=3500 and s=(3500+999)/1000=4, which rounds up. The sound plays
        // when s changes and is at most 5.
        if(found&&startAt>0&&!started){ long left=startAt-(serverAt+(now-localAt)); if(left<=0){countdown.setText("STARTING MATCH...");} else { int s=(int)Math.max(1,(left+999)/1000); countdown.setText("STARTING IN "+s); if(sfx!=null && s!=lastCountdownSec && s<=5) sfx.countdown(); lastCountdownSec=s; } countdown.setVisibility(View.VISIBLE); }
        else if(found&&matchData!=null&&matchData.optBoolean("allReady",false)){ countdown.setText("PREPARING MATCH..."); countdown.setVisibility(View.VISIBLE); } else countdown.setVisibility(View.GONE);
    }

    /**
     * Rebuilt from scratch on every payload, so rows always match the latest list.
     */
    private void renderRoster(JSONArray list){ roster.removeAllViews(); if(list==null)return; for(int i=0;i<list.length();i++){ JSONObject p=list.optJSONObject(i); if(p!=null)roster.addView(matchRow(p,i)); } }
    private View matchRow(JSONObject p,int index){
        boolean me=Session.userId()!=null&&Session.userId().equals(p.optString("uid","")); boolean bot=p.optBoolean("bot",false); boolean isReady=p.optBoolean("ready",false);
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(LudoUi.dp(this,11),LudoUi.dp(this,9),LudoUi.dp(this,11),LudoUi.dp(this,9)); row.setBackground(LudoUi.card(this,me?LudoUi.PANEL_LIGHT:LudoUi.PANEL,14,me?LudoUi.GOLD:LudoUi.BORDER));
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2); rp.topMargin=LudoUi.dp(this,index==0?0:6); row.setLayoutParams(rp);
        // The badge shows the uppercased first code point of the trimmed name, or P when the name
        // is blank; a loaded avatar image is stacked over it.
        FrameLayout a=new FrameLayout(this); a.setBackground(LudoUi.card(this,LudoUi.pawnColor(colorAt(index)),24,0)); TextView ini=LudoUi.text(this,String.valueOf(Character.toChars(p.optString("name","P").trim().isEmpty()?'P':p.optString("name","P").trim().codePointAt(0))).toUpperCase(),13,LudoUi.BG,true); ini.setGravity(Gravity.CENTER); a.addView(ini,new FrameLayout.LayoutParams(-1,-1));
        String av=p.optString("avatar",""); if(!av.isEmpty()){ ImageView img=new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); ImageLoader.loadAvatar(this,img,av); a.addView(img,new FrameLayout.LayoutParams(-1,-1)); }
        row.addView(a,new LinearLayout.LayoutParams(LudoUi.dp(this,40),LudoUi.dp(this,40)));
        LinearLayout names=new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL); names.setPadding(LudoUi.dp(this,10),0,LudoUi.dp(this,6),0);
        TextView name=LudoUi.text(this,p.optString("name","Player")+(me?"  ·  YOU":""),13,me?LudoUi.GOLD_LIGHT:LudoUi.TEXT,true); names.addView(name);
        // Negative levels are shown as 0.
        TextView level=LudoUi.text(this,"LUDO LEVEL "+Math.max(0,p.optInt("level",0)),9,LudoUi.MUTED,false); level.setLetterSpacing(.04f); names.addView(level); row.addView(names,new LinearLayout.LayoutParams(0,-2,1));
        // Bots get a BOT chip in place of a ready or waiting state.
        if(bot)row.addView(LudoUi.chip(this,"BOT",LudoUi.GOLD)); else { TextView stateChip=LudoUi.chip(this,isReady?"READY":"WAITING",isReady?LudoUi.GREEN_PAWN:LudoUi.MUTED); row.addView(stateChip); }
        return row;
    }
    /**
     * Index 0 and any index above 3 map to blue.
     */
    private String colorAt(int i){return i==1?"red":i==2?"yellow":i==3?"green":"blue";}

    /**
     * The started and handedOff guards make this run at most once. The ticker stops before the
     * match screen opens, and an empty room code falls back to the stored code.
     */
    private void openMatch(String id,String roomCode){ if(started||handedOff)return; if(id==null||id.isEmpty())return; started=true; handedOff=true; ticker.removeCallbacks(tick); Intent i=new Intent(this,LudoMatchActivity.class); i.putExtra("ludo_match_id",id); i.putExtra("ludo_code",roomCode==null||roomCode.isEmpty()?code:roomCode); startActivity(i); finish(); }
    /**
     * Setting handedOff makes the guarded callbacks that arrive before destruction do nothing.
     */
    private void leave(){ if(socket!=null){ socket.leaveQueue(); socket.leave(rejoinMatchId.isEmpty()?matchId==null?"":matchId:rejoinMatchId); } handedOff=true; finish(); }
    @Override public void onBackPressed(){ leave(); }
    /**
     * Stops the ticker and frees the sound player when the screen is destroyed.
     */
    @Override protected void onDestroy(){ ticker.removeCallbacks(tick); if(sfx!=null) sfx.release(); super.onDestroy(); }
}
