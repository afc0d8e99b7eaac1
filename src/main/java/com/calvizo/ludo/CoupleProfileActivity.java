/*
 * Builds and runs the Royal CP couple profile screen. A header and a scrolling page sit inside a
 * FrameLayout shell, and a single background thread fetches CP status and history before the page
 * is rebuilt on the UI thread. The status response selects one of three layouts: an empty state, a
 * recovery view with a free restore action, or an active couple view with room, missions, wardrobe
 * and breakup actions. Room, breakup and restore requests share one busy flag, and a successful
 * breakup or restore reloads the page. A generation counter drops stale load results, and a
 * per-couple level kept in SharedPreferences triggers a level-up overlay when it rises.
 */
package com.calvizo.ludo;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoupleProfileActivity extends BaseActivity {
    private LinearLayout page;
    private FrameLayout shell;
    /**
     * Single worker thread, so loads and actions run one after another in submission order;
     * onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Incremented by every load and by onDestroy. A load callback renders only if its captured
     * value still matches, so of two overlapping loads only the latest one draws, and nothing
     * draws after destroy.
     */
    private int generation;
    /**
     * Set on the UI thread before an open-room, breakup or restore request and cleared on the UI
     * thread in both success and failure callbacks. While it is set, further taps on those actions
     * return at once.
     */
    private boolean busy;

    @Override protected void onCreate(Bundle b) {
        // Session is loaded first because hero falls back to Session.name(), avatar() and
        // userId(). The FrameLayout shell exists so showLevelUp can stack a full-screen overlay
        // above the normal content.
        super.onCreate(b); Session.load(this); shell=new FrameLayout(this);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CpTheme.background(this));
        root.addView(CpTheme.header(this,"ROYAL CP","Couple Profile",this::finish));
        ScrollView sc=new ScrollView(this); page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(CpTheme.dp(this,16),0,CpTheme.dp(this,16),CpTheme.dp(this,30)); sc.addView(page);
        // Width -1 is MATCH_PARENT; height 0 with weight 1 makes the scroll view fill all the
        // space left below the header.
        root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
        shell.addView(root,new FrameLayout.LayoutParams(-1,-1)); setContentView(shell); load(true);
    }

    private void load(boolean showLoading) {
        // With showLoading the page is cleared and shows a placeholder at once; otherwise the old
        // content stays until the new render replaces it.
        int gen=++generation; if(showLoading){page.removeAllViews();page.addView(CpTheme.text(this,"Loading Royal CP…",12,CpTheme.MUTED));}
        io.execute(()->{
            JSONObject status=null,history=null;
            // getMany's first result is the status and its second the history. Any exception is
            // swallowed, so a failure before the status is parsed leaves it null, and render then
            // shows the retry state.
            try { String[] out=ApiClient.getMany("/api/cp/status?visit=1","/api/cp/history"); if(out[0]!=null)status=new JSONObject(out[0]); if(out[1]!=null)history=new JSONObject(out[1]);}catch(Exception ignored){}
            final JSONObject finalStatus=status, finalHistory=history;
            // A later load or onDestroy has already moved generation past gen, so this older
            // result is discarded.
            runOnUiThread(()->{ if(gen!=generation)return; render(finalStatus,finalHistory); });
        });
    }

    /**
     * The whole page is rebuilt from scratch on each call. A missing response or ok=false shows a
     * message with a RETRY button that calls load(true).
     */
    private void render(JSONObject data, JSONObject historyData) {
        page.removeAllViews(); if(data==null||!data.optBoolean("ok")){page.addView(CpTheme.text(this,"Could not load CP.",13,CpTheme.MUTED));LinearLayout retry=CpTheme.button(this,"RETRY",CpTheme.GOLD,CpTheme.RUBY,0); retry.setOnClickListener(v->load(true)); page.addView(Ui.margin(this,retry,CpTheme.dp(this,10),0)); return;}
        JSONObject couple=data.optJSONObject("couple"),partner=data.optJSONObject("partner"),me=data.optJSONObject("me"),recovery=data.optJSONObject("recovery"),config=data.optJSONObject("config"),equipped=data.optJSONObject("equipped");
        // With neither an active couple nor a recovery record, only the empty state and any
        // history are shown.
        if(couple==null&&recovery==null){ emptyState(data); addHistory(historyData); return;}
        boolean rec=couple==null; if(rec){partner=recovery.optJSONObject("partner");couple=new JSONObject(); try{couple.put("id",recovery.optString("coupleId")); couple.put("level",recovery.optInt("level",1)); couple.put("xp",recovery.optLong("xp",0)); couple.put("roomId",recovery.optString("roomId")); couple.put("recoveryUntil",recovery.optString("recoveryUntil"));}catch(Exception ignored){}}
        // A missing equipped block, or a missing me/partner entry inside it, becomes an empty
        // object before hero runs, so the later optString calls read defaults.
        JSONObject myEquipped=equipped==null?new JSONObject():equipped.optJSONObject("me"), partnerEquipped=equipped==null?new JSONObject():equipped.optJSONObject("partner");

        page.addView(hero(couple,partner,rec,myEquipped==null?new JSONObject():myEquipped,partnerEquipped==null?new JSONObject():partnerEquipped,me));
        if(rec){
            LinearLayout actions=CpTheme.button(this,"RESTORE THIS CP · FREE",CpTheme.GREEN,CpTheme.CYAN,R.drawable.ic_status_sparkle);
            String id=couple.optString("id"); actions.setOnClickListener(v->restore(id)); page.addView(Ui.margin(this,actions,CpTheme.dp(this,12),0));
        } else {
            JSONObject cfg=config==null?new JSONObject():config;
            // Defaults of 1,000,000 coins and 10 days apply when config or its keys are absent;
            // both values go to the breakup button label and the confirm dialog.
            long breakupPrice=cfg.optLong("breakup_price",1_000_000L), recoveryDays=cfg.optLong("recovery_days",10L);
            LinearLayout actions=CpTheme.button(this,"OPEN PRIVATE COUPLE ROOM",CpTheme.GREEN,CpTheme.CYAN,R.drawable.ic_nav_messages); actions.setOnClickListener(v->openRoom()); page.addView(Ui.margin(this,actions,CpTheme.dp(this,12),0));
            LinearLayout missions=CpTheme.button(this,"COUPLE MISSIONS",CpTheme.GOLD,CpTheme.RUBY,R.drawable.ic_ludo_trophy); missions.setOnClickListener(v->startActivity(new Intent(this,CpMissionsActivity.class))); page.addView(Ui.margin(this,missions,CpTheme.dp(this,8),0));
            LinearLayout frames=CpTheme.button(this,"WARDROBE · FRAMES / BADGES / TITLES",CpTheme.PURPLE,CpTheme.CYAN,R.drawable.ic_status_sparkle); frames.setOnClickListener(v->startActivity(new Intent(this,CpCosmeticsActivity.class))); page.addView(Ui.margin(this,frames,CpTheme.dp(this,8),0));
            LinearLayout breakup=CpTheme.button(this,"BREAKUP · "+FormatUtil.formatNumber(breakupPrice),Color.rgb(150,42,62),CpTheme.RUBY,R.drawable.ic_status_trash); breakup.setOnClickListener(v->confirmBreakup(breakupPrice,recoveryDays)); page.addView(Ui.margin(this,breakup,CpTheme.dp(this,14),0));
        }
        // Ranking and hall of fame are added in both recovery and active modes.
        LinearLayout ranking=CpTheme.button(this,"MONTHLY CP RANKING",CpTheme.GOLD,CpTheme.ORANGE,R.drawable.ic_ludo_trophy); ranking.setOnClickListener(v->startActivity(new Intent(this,CpRankingActivity.class))); page.addView(Ui.margin(this,ranking,CpTheme.dp(this,10),0));
        LinearLayout halls=CpTheme.button(this,"HALL OF FAME",CpTheme.GOLD,CpTheme.RUBY,R.drawable.ic_ludo_crown); halls.setOnClickListener(v->startActivity(new Intent(this,CpHallOfFameActivity.class))); page.addView(Ui.margin(this,halls,CpTheme.dp(this,8),0));
        addHistory(historyData);
        // Runs in recovery mode too, using the id and level copied from the recovery record.
        maybeLevelUp(couple.optString("id",""),couple.optInt("level",1));
    }

    private void emptyState(JSONObject data) {
        // The card is static; the data argument is not read here.
        LinearLayout card=CpTheme.card(this); card.setGravity(Gravity.CENTER); CpHeartView heart=new CpHeartView(this); card.addView(heart,new LinearLayout.LayoutParams(CpTheme.dp(this,130),CpTheme.dp(this,130))); card.addView(CpTheme.kicker(this,"NO ACTIVE ROYAL CP")); card.addView(CpTheme.text(this,"Find your Couple",22,CpTheme.TEXT,true)); card.addView(CpTheme.text(this,"Choose a real friend, open their profile or use Find your Couple, then send a Royal Wedding Ring. The Couple Room unlocks only after server-confirmed acceptance.",12,CpTheme.MUTED)); page.addView(card);
        // In the empty state the room button never contacts the server; it only explains that a CP
        // is required.
        LinearLayout whyLocked=CpTheme.button(this,"OPEN PRIVATE COUPLE ROOM",CpTheme.GREEN,CpTheme.CYAN,R.drawable.ic_nav_messages); whyLocked.setOnClickListener(v->cpRequired()); page.addView(Ui.margin(this,whyLocked,CpTheme.dp(this,12),0));
        page.addView(CpTheme.text(this,"Royal CP required · opens for both partners",10,CpTheme.MUTED));
        LinearLayout discover=CpTheme.button(this,"FIND YOUR COUPLE",CpTheme.GOLD,CpTheme.RUBY,R.drawable.ic_ludo_friends); discover.setOnClickListener(v->startActivity(new Intent(this,CpDiscoverActivity.class))); page.addView(Ui.margin(this,discover,CpTheme.dp(this,8),0));
        LinearLayout audit=CpTheme.button(this,"GENDER ELIGIBILITY REVIEW",CpTheme.PURPLE,CpTheme.CYAN,R.drawable.ic_info_white); audit.setOnClickListener(v->startActivity(new Intent(this,CpGenderAuditActivity.class))); page.addView(Ui.margin(this,audit,CpTheme.dp(this,8),0));
    }

    /**
     * Builds the hero card: optional particles, the two framed avatars around a ring and heart,
     * names, equipped badge and title, partner id and flag, and then either the recovery countdown
     * or level progress.
     */
    private LinearLayout hero(JSONObject couple,JSONObject partner,boolean rec,JSONObject myEq,JSONObject partnerEq,JSONObject me) {
        LinearLayout card=CpTheme.card(this); card.setGravity(Gravity.CENTER); String mood=myEq.optString("entry","");
        // The particle strip appears only when an "entry" effect is equipped.
        if(!mood.isEmpty()){CpParticleView p=new CpParticleView(this); card.addView(p,new LinearLayout.LayoutParams(-1,CpTheme.dp(this,90)));}
        LinearLayout avatars=new LinearLayout(this); avatars.setGravity(Gravity.CENTER);
        String meFrame=myEq.optString("frame",""), pFrame=partnerEq.optString("frame","");
        // Name and avatar fall back to Session values when the status has no me object or lacks
        // those keys.
        final String myName=me==null?Session.name():me.optString("name",Session.name());
        final String myAvatar=me==null?Session.avatar():me.optString("avatarUrl",Session.avatar());
        final String pName=partner==null?"Partner":partner.optString("name","Partner");
        final String pAvatar=partner==null?"":partner.optString("avatarUrl","");
        // Tapping your own avatar opens ProfileActivity only when Session holds a non-empty user
        // id.
        CircleAvatar p1=new CircleAvatar(this); p1.setRing(CpTheme.frameColor(meFrame),2.2f,4); p1.setAvatar(myName,myAvatar); p1.setOnClickListener(v->{String myId=Session.userId(); if(myId!=null&&!myId.isEmpty())startActivity(new Intent(this,ProfileActivity.class).putExtra("userId",myId));}); avatars.addView(p1,new LinearLayout.LayoutParams(CpTheme.dp(this,82),CpTheme.dp(this,82)));
        // Any ring id containing "diamond" gets a cyan gem. The heart palette comes from
        // applyHeart using the equipped heart id.
        FrameLayout heartWrap=new FrameLayout(this); CpRingView ring=new CpRingView(this); if(myEq.optString("ring","").contains("diamond"))ring.setGemColor(CpTheme.CYAN); heartWrap.addView(ring,new FrameLayout.LayoutParams(CpTheme.dp(this,104),CpTheme.dp(this,104))); CpHeartView heart=new CpHeartView(this); applyHeart(heart,myEq.optString("heart","")); heartWrap.addView(heart,new FrameLayout.LayoutParams(CpTheme.dp(this,80),CpTheme.dp(this,80),Gravity.CENTER)); avatars.addView(heartWrap,new LinearLayout.LayoutParams(CpTheme.dp(this,104),CpTheme.dp(this,104)));
        CircleAvatar p2=new CircleAvatar(this); p2.setRing(CpTheme.frameColor(pFrame),2.2f,4); p2.setAvatar(pName,pAvatar);
        // Re-apply both avatars once the row has been posted.
        avatars.post(()->{p1.setAvatar(myName,myAvatar);p2.setAvatar(pName,pAvatar);});
        // The partner avatar becomes clickable only with a partner object and opens a profile only
        // for a non-empty id.
        if(partner!=null){String pid=partner.optString("id",""); p2.setOnClickListener(v->{if(!pid.isEmpty())startActivity(new Intent(this,ProfileActivity.class).putExtra("userId",pid));});}
        avatars.addView(p2,new LinearLayout.LayoutParams(CpTheme.dp(this,82),CpTheme.dp(this,82))); card.addView(avatars);
        card.addView(CpTheme.kicker(this,rec?"RECOVERY ACTIVE":"ROYAL COUPLE"));
        card.addView(CpTheme.text(this,(myName==null?"You":myName)+"  ♥  "+pName,20,CpTheme.TEXT,true));
        // The tag row is added only when a badge or title is equipped: badge first, then title
        // with a 6dp gap, both passed through pretty.
        String title=myEq.optString("title",""), badge=myEq.optString("badge",""); if(!title.isEmpty()||!badge.isEmpty()){LinearLayout tags=new LinearLayout(this); tags.setGravity(Gravity.CENTER); if(!badge.isEmpty())tags.addView(CpTheme.pill(this,pretty(badge),CpTheme.CYAN)); if(!title.isEmpty()){TextView t=CpTheme.pill(this,pretty(title),CpTheme.GOLD); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2); lp.leftMargin=CpTheme.dp(this,6); tags.addView(t,lp);} card.addView(tags);}
        // The flag text is appended only when Badges.flag returns something non-empty.
        if(partner!=null){String country=Badges.flag(partner.optString("countryCode","")); card.addView(CpTheme.text(this,"ID "+partner.optString("userIdNum","")+(country.isEmpty()?"":"  "+country),10,CpTheme.MUTED));}
        // In recovery mode recoveryUntil is wrapped in a one-key object for CpUi.recoveryLeft. In
        // active mode the target is at least levelXp+1000, so the span is at least 1000 and the
        // percentage is clamped to 1–100. Example: levelXp 2000, nextLevelXp 3500, xp 2600 gives
        // 600*100/1500 = 40%; without nextLevelXp the target becomes 3000 and the result 60%.
        if(rec){JSONObject temp=new JSONObject(); try{temp.put("recoveryUntil",couple.optString("recoveryUntil",""));}catch(Exception ignored){} card.addView(CpTheme.text(this,"Recovery "+CpUi.recoveryLeft(temp),14,CpTheme.GOLD_LIGHT,true));}
        else {long xp=couple.optLong("xp",0),level=couple.optInt("level",1),next=Math.max(couple.optLong("levelXp",0)+1000,couple.optLong("nextLevelXp",couple.optLong("levelXp",0)+1000)),current=couple.optLong("levelXp",0); int pct=(int)Math.max(1,Math.min(100,(xp-current)*100/Math.max(1,next-current))); card.addView(CpTheme.text(this,"Level "+level+"  ·  "+FormatUtil.formatNumber(xp)+" lifetime CP XP",14,CpTheme.GOLD_LIGHT,true)); LinearLayout bar=CpTheme.progress(this,pct,CpTheme.GOLD,CpTheme.RUBY); LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(-1,CpTheme.dp(this,7)); blp.setMargins(CpTheme.dp(this,22),CpTheme.dp(this,8),CpTheme.dp(this,22),0); card.addView(bar,blp); card.addView(CpTheme.text(this,CpUi.duration(couple.optString("startedAt","")) +" together  ·  "+couple.optInt("durationDays",0)+" days",11,CpTheme.MUTED)); card.addView(CpTheme.text(this,"Monthly "+FormatUtil.formatNumber(couple.optLong("monthlyPoints",0))+" points"+(couple.optInt("monthlyRank",0)>0?"  ·  Rank #"+couple.optInt("monthlyRank"):""),11,CpTheme.GOLD));}
        return card;
    }
    /**
     * Checks are substring matches in order: cyan, then ruby, otherwise the default gold palette.
     * An id containing both cyan and ruby takes cyan.
     */
    private void applyHeart(CpHeartView v,String heart){if(heart.contains("cyan"))v.setPalette(CpTheme.CYAN,CpTheme.PURPLE,Color.WHITE); else if(heart.contains("ruby"))v.setPalette(CpTheme.RUBY,Color.rgb(255,180,190),CpTheme.GOLD); else v.setPalette(CpTheme.GOLD_LIGHT,CpTheme.RUBY,CpTheme.PURPLE);}

    /**
     * Runs two GETs in sequence: the access check must return ok and a non-empty roomId, then the
     * room itself is fetched. Its JSON string is handed to LiveRoomActivity. Failures are thrown
     * with the server's error text; on the UI thread a lowercased message containing "active cp"
     * or "not your cp" shows the CP-required dialog, and anything else shows a generic toast.
     */
    private void openRoom(){ if(busy)return; busy=true; ApiClient.toast(this,"Checking server access…"); io.execute(()->{ try{JSONObject access=new JSONObject(ApiClient.get("/api/cp/room/access")); if(!access.optBoolean("ok"))throw new Exception(access.optString("error","not allowed")); String roomId=access.optString("roomId",""); if(roomId.isEmpty())throw new Exception("room not ready"); JSONObject room=new JSONObject(ApiClient.get("/api/rooms/"+roomId)).optJSONObject("room"); if(room==null)throw new Exception("not found"); String raw=room.toString(); runOnUiThread(()->{busy=false; LiveRoomActivity.launch(this,raw,false);});}catch(Exception e){runOnUiThread(()->{busy=false; String m=e.getMessage()==null?"":e.getMessage().toLowerCase(); if(m.contains("active cp")||m.contains("not your cp")) cpRequired(); else ApiClient.toast(this,"Couple room unavailable");});}});}

    /**
     * Purely local dialog explaining the requirement; its positive button opens
     * CpDiscoverActivity.
     */
    private void cpRequired(){LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(CpTheme.dp(this,20),CpTheme.dp(this,12),CpTheme.dp(this,20),0); CpHeartView art=new CpHeartView(this); box.addView(art,new LinearLayout.LayoutParams(CpTheme.dp(this,104),CpTheme.dp(this,104))); box.addView(CpTheme.kicker(this,"ROYAL CP REQUIRED")); box.addView(CpTheme.text(this,"Private Couple Room",21,CpTheme.TEXT,true)); box.addView(CpTheme.text(this,"First make a Royal CP. After the CP is active, this private room opens automatically for both partners.",13,CpTheme.MUTED)); new AlertDialog.Builder(this).setView(box).setPositiveButton("FIND YOUR COUPLE",(d,w)->startActivity(new Intent(this,CpDiscoverActivity.class))).setNegativeButton("NOT NOW",null).show();}

    private void confirmBreakup(long price,long days){
        final Dialog dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the card's own rounded background show without a
        // default dialog frame.
        if(dialog.getWindow()!=null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout box=CpTheme.card(this); box.setGravity(Gravity.CENTER_HORIZONTAL); box.setPadding(CpTheme.dp(this,20),CpTheme.dp(this,16),CpTheme.dp(this,20),CpTheme.dp(this,14));
        CpHeartView heart=new CpHeartView(this); box.addView(heart,new LinearLayout.LayoutParams(CpTheme.dp(this,96),CpTheme.dp(this,96)));
        box.addView(CpTheme.kicker(this,"ROYAL BREAKUP"));
        TextView title=CpTheme.text(this,"End Couple Relationship?",21,CpTheme.TEXT,true); title.setGravity(Gravity.CENTER); box.addView(title);
        TextView cost=CpTheme.text(this,"BREAKUP GIFT · "+FormatUtil.formatNumber(price)+" COINS",12,CpTheme.GOLD,true); cost.setGravity(Gravity.CENTER); cost.setPadding(0,CpTheme.dp(this,5),0,CpTheme.dp(this,8)); box.addView(cost);
        // days appears only in this text; the breakup request itself does not send it.
        TextView terms=CpTheme.text(this,"• CP ends immediately after successful payment\n• Room access is revoked server-side\n• "+days+"-day recovery window starts\n• No accept/reject step for your partner",12,CpTheme.MUTED);
        terms.setGravity(Gravity.CENTER); terms.setLineSpacing(CpTheme.dp(this,2),1.08f); box.addView(terms);
        LinearLayout confirm=CpTheme.button(this,"CONFIRM BREAKUP",Color.rgb(176,34,58),CpTheme.RUBY,R.drawable.ic_status_trash);
        // The dialog is dismissed before the request starts, so a failure is reported only by
        // toast.
        confirm.setOnClickListener(v->{dialog.dismiss(); breakup();});
        LinearLayout.LayoutParams confirmLp=new LinearLayout.LayoutParams(-1,-2); confirmLp.topMargin=CpTheme.dp(this,16); box.addView(confirm,confirmLp);
        LinearLayout keep=CpTheme.button(this,"KEEP COUPLE",CpTheme.PURPLE,CpTheme.CYAN,0);
        keep.setOnClickListener(v->dialog.dismiss());
        LinearLayout.LayoutParams keepLp=new LinearLayout.LayoutParams(-1,-2); keepLp.topMargin=CpTheme.dp(this,8); box.addView(keep,keepLp);
        dialog.setContentView(box);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window=dialog.getWindow();
        if(window!=null){
            // The dialog width is the smaller of 430dp and 90% of the screen width. On a
            // 1080-pixel screen at density 3, 430dp is 1290 px, so the width becomes 972 px.
            int width=Math.min(CpTheme.dp(this,430),Math.round(getResources().getDisplayMetrics().widthPixels*0.90f));
            window.setGravity(Gravity.CENTER); window.setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
    /**
     * The clientKey combines the user id with the current millisecond, so each attempt sends a
     * different key. On ok the page reloads to show recovery; otherwise the server's error text,
     * or a fallback message, is toasted.
     */
    private void breakup(){ if(busy)return; busy=true; io.execute(()->{try{JSONObject body=new JSONObject(); body.put("clientKey","cp_breakup_"+Session.userId()+"_"+System.currentTimeMillis()); JSONObject res=new JSONObject(ApiClient.post("/api/cp/breakup",body)); runOnUiThread(()->{busy=false; if(res.optBoolean("ok")){ApiClient.toast(this,"CP ended · recovery active");load(true);}else ApiClient.toast(this,res.optString("error","Could not breakup"));});}catch(Exception e){runOnUiThread(()->{busy=false;ApiClient.toast(this,"Could not breakup");});}});}
    /**
     * An empty id is ignored without a request. This is shared by the recovery hero button and
     * each recoverable history row, and a success reloads the page.
     */
    private void restore(String id){ if(busy||id.isEmpty())return; busy=true; io.execute(()->{try{JSONObject body=new JSONObject(); body.put("coupleId",id); JSONObject res=new JSONObject(ApiClient.post("/api/cp/recovery/restore",body)); runOnUiThread(()->{busy=false; if(res.optBoolean("ok")){ApiClient.toast(this,"Royal CP restored");load(true);}else ApiClient.toast(this,res.optString("error","Could not restore"));});}catch(Exception e){runOnUiThread(()->{busy=false;ApiClient.toast(this,"Could not restore");});}});}

    /**
     * Nothing is added when history is missing or empty. Only the first eight array slots are
     * read, and a non-object slot is skipped but still counts toward the eight. The pill is green
     * for "active", ruby for "broken" and muted for other statuses, and recoverable entries get a
     * countdown and a RESTORE button.
     */
    private void addHistory(JSONObject data){ JSONArray arr=data==null?null:data.optJSONArray("history"); if(arr==null||arr.length()==0)return; page.addView(Ui.margin(this,CpTheme.kicker(this,"CP HISTORY & RECOVERY"),CpTheme.dp(this,14),0)); for(int i=0;i<Math.min(arr.length(),8);i++){JSONObject h=arr.optJSONObject(i); if(h==null)continue; LinearLayout row=CpTheme.card(this); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); JSONObject a=h.optJSONObject("userA"),b=h.optJSONObject("userB"); String name=(a==null?"User":a.optString("name","User"))+"  ♥  "+(b==null?"User":b.optString("name","User")); top.addView(CpTheme.text(this,name,13,CpTheme.TEXT,true),Ui.weight()); top.addView(CpTheme.pill(this,h.optString("status").toUpperCase(),"active".equals(h.optString("status"))?CpTheme.GREEN:"broken".equals(h.optString("status"))?CpTheme.RUBY:CpTheme.MUTED)); row.addView(top); row.addView(CpTheme.text(this,"Level "+h.optInt("level",1)+" · "+FormatUtil.formatNumber(h.optLong("xp",0))+" XP · started "+shortDate(h.optString("startedAt","")),10,CpTheme.MUTED)); if(h.optBoolean("recoverable")){JSONObject t=new JSONObject(); try{t.put("recoveryUntil",h.optString("recoveryUntil",""));}catch(Exception ignored){} row.addView(CpTheme.text(this,"Recovery "+CpUi.recoveryLeft(t),10,CpTheme.GOLD_LIGHT)); LinearLayout res=CpTheme.button(this,"RESTORE",CpTheme.GREEN,CpTheme.CYAN,0); res.setOnClickListener(v->restore(h.optString("id"))); row.addView(Ui.margin(this,res,CpTheme.dp(this,8),0));} page.addView(Ui.margin(this,row,0,CpTheme.dp(this,8)));}}

    /**
     * Stores the latest level per couple under "level_"+id and always overwrites it, even when it
     * is lower. The overlay appears only when an earlier value exists and the new level is higher,
     * so a first visit just records the level. For example, a stored 3 and a current 4 shows it.
     * On API 26 and later it is also skipped when system animations are off.
     */
    private void maybeLevelUp(String couple,int level){ if(couple.isEmpty()||level<=0)return; SharedPreferences prefs=getSharedPreferences("cp_profile",Context.MODE_PRIVATE); String key="level_"+couple; int last=prefs.getInt(key,0); prefs.edit().putInt(key,level).apply(); if(last>0&&level>last&&(Build.VERSION.SDK_INT<26||ValueAnimator.areAnimatorsEnabled()))showLevelUp(level);}
    /**
     * The overlay is clickable so taps do not reach the page beneath. Weighted views above and
     * below center the text. It fades in and scales up from 85% over 380ms, and a tap fades it out
     * over 350ms and then removes it from the shell.
     */
    private void showLevelUp(int level){LinearLayout overlay=new LinearLayout(this); overlay.setOrientation(LinearLayout.VERTICAL); overlay.setGravity(Gravity.CENTER); overlay.setBackgroundColor(Color.argb(225,7,10,20)); overlay.setClickable(true); CpParticleView p=new CpParticleView(this); overlay.addView(p,new LinearLayout.LayoutParams(-1,0,1)); CpHeartView h=new CpHeartView(this); overlay.addView(h,new LinearLayout.LayoutParams(CpTheme.dp(this,150),CpTheme.dp(this,150))); TextView t=CpTheme.text(this,"ROYAL CP LEVEL UP",14,CpTheme.GOLD_LIGHT,true); t.setLetterSpacing(.18f); overlay.addView(t); TextView n=CpTheme.text(this,"LEVEL "+level,38,CpTheme.TEXT,true); overlay.addView(n); overlay.addView(CpTheme.text(this,"Both partners unlocked the next CP level.",11,CpTheme.MUTED)); overlay.addView(new View(this),new LinearLayout.LayoutParams(-1,0,1)); shell.addView(overlay,new FrameLayout.LayoutParams(-1,-1)); overlay.setAlpha(0f); overlay.setScaleX(.85f); overlay.setScaleY(.85f); AnimatorSet set=new AnimatorSet(); ObjectAnimator a=ObjectAnimator.ofFloat(overlay,View.ALPHA,0f,1f), x=ObjectAnimator.ofFloat(overlay,View.SCALE_X,.85f,1f), y=ObjectAnimator.ofFloat(overlay,View.SCALE_Y,.85f,1f); a.setDuration(380); x.setDuration(380); y.setDuration(380); set.playTogether(a,x,y); set.start(); overlay.setOnClickListener(v->overlay.animate().alpha(0f).setDuration(350).withEndAction(()->shell.removeView(overlay)).start());}
    /**
     * shortDate keeps the first ten characters, returns "—" for null and leaves shorter strings
     * unchanged. pretty drops a leading "cp_", turns underscores into spaces, skips empty pieces
     * and capitalizes each word, so "cp_golden__crown" becomes "Golden Crown".
     */
    private String shortDate(String s){return s==null?"—":s.length()>=10?s.substring(0,10):s;} private String pretty(String k){ if(k==null)return ""; if(k.startsWith("cp_"))k=k.substring(3); k=k.replace('_',' '); StringBuilder out=new StringBuilder(); for(String s:k.split(" ")) if(!s.isEmpty()){ if(out.length()>0)out.append(' '); out.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)); } return out.toString(); }
    /**
     * Bumping generation makes any pending load callback discard its result, and shutdownNow
     * interrupts the running task and drops queued ones.
     */
    @Override protected void onDestroy(){super.onDestroy();generation++;io.shutdownNow();}
}
