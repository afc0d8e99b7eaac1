/*
 * Fetches the player's couple missions from the server, shows each one as a card, and lets the
 * player claim finished ones. load() clears the page, shows a loading line, fetches on the worker
 * thread and hands the result to render() on the UI thread. render() shows one of three things: an
 * error with a retry button, an empty message, or one card per mission. A claim posts to that
 * mission's claim endpoint and, on success, reloads the list.
 */
package com.calvizo.ludo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CpMissionsActivity extends BaseActivity {
    /**
     * A single worker runs fetches and claims one at a time, in the order they were submitted;
     * onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout page;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); Session.load(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CpTheme.background(this));
        root.addView(CpTheme.header(this, "ROYAL CP", "Couple Missions", this::finish));
        ScrollView sc = new ScrollView(this); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(CpTheme.dp(this,16),0,CpTheme.dp(this,16),CpTheme.dp(this,28)); sc.addView(page); root.addView(sc, new LinearLayout.LayoutParams(-1,0,1)); setContentView(root); load();
    }
    /**
     * Any network or parse exception leaves data null, which render() treats as a failure. Copying
     * it into the final local loaded lets the UI lambda capture it.
     */
    private void load(){ page.removeAllViews(); page.addView(CpTheme.text(this,"Loading missions…",12,CpTheme.MUTED)); io.execute(()->{JSONObject data=null; try{data=new JSONObject(ApiClient.get("/api/cp/missions"));}catch(Exception ignored){} JSONObject loaded=data; runOnUiThread(()->render(loaded));}); }
    /**
     * A failure is a null body or one whose ok flag is not true. Array entries that are not
     * objects are skipped without a placeholder.
     */
    private void render(JSONObject data){ page.removeAllViews(); if(data==null||!data.optBoolean("ok")){page.addView(CpTheme.text(this,"Could not load missions.",13,CpTheme.MUTED)); LinearLayout retry=CpTheme.button(this,"RETRY",CpTheme.GOLD,CpTheme.RUBY,0); retry.setOnClickListener(v->load()); page.addView(Ui.margin(this,retry,CpTheme.dp(this,10),0)); return;} JSONArray arr=data.optJSONArray("missions"); if(arr==null||arr.length()==0){page.addView(CpTheme.text(this,"No active missions right now.",13,CpTheme.MUTED)); return;} for(int i=0;i<arr.length();i++){JSONObject m=arr.optJSONObject(i); if(m!=null) page.addView(Ui.margin(this,missionCard(m),0,CpTheme.dp(this,10)));} }
    /**
     * Target is clamped to at least 1 so the percentage never divides by zero, and progress is
     * clamped into 0..target. For example, progress 7 of target 5 shows 5 / 5 at 100%, and
     * progress 1 of 3 gives 33% by integer division. The button is enabled only when status is
     * "completed" and the claimed flag is false; a disabled button is drawn at 55% alpha.
     */
    private LinearLayout missionCard(JSONObject m){ LinearLayout card=CpTheme.card(this); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); String period=m.optString("period","daily"); col.addView(CpTheme.kicker(this,period.toUpperCase()+" MISSION")); col.addView(CpTheme.text(this,m.optString("title","Mission"),16,CpTheme.TEXT,true)); top.addView(col,Ui.weight()); String status=m.optString("status","in_progress"); top.addView(CpTheme.pill(this,status.toUpperCase(),"completed".equals(status)?CpTheme.GREEN:"claimed".equals(status)?CpTheme.GOLD:CpTheme.MUTED)); card.addView(top); TextView desc=CpTheme.text(this,m.optString("description",""),12,CpTheme.MUTED); desc.setPadding(0,CpTheme.dp(this,7),0,0); card.addView(desc); int target=Math.max(1,m.optInt("target",1)); int progress=Math.max(0,Math.min(target,m.optInt("progress",0))); LinearLayout bar=CpTheme.progress(this,progress*100/target,CpTheme.GOLD,CpTheme.RUBY); LinearLayout.LayoutParams bp2=new LinearLayout.LayoutParams(-1,CpTheme.dp(this,7)); bp2.topMargin=CpTheme.dp(this,12); card.addView(bar,bp2); LinearLayout meta=new LinearLayout(this); meta.setGravity(Gravity.CENTER_VERTICAL); meta.setPadding(0,CpTheme.dp(this,8),0,0); meta.addView(CpTheme.text(this,progress+" / "+target,11,CpTheme.GOLD_LIGHT,true)); JSONObject reward=m.optJSONObject("reward"); String rewardText=reward==null?"":FormatUtil.formatNumber(reward.optLong("coins",0))+" coins · "+reward.optLong("xp",0)+" CP XP"; TextView rewardView=CpTheme.text(this,rewardText,11,CpTheme.MUTED); rewardView.setGravity(Gravity.END); meta.addView(rewardView,Ui.weight()); card.addView(meta); String expires=m.optString("expiresAt",""); if(!expires.isEmpty()) card.addView(CpTheme.text(this,"Ends "+shortTime(expires),10,CpTheme.MUTED)); boolean claimed=m.optBoolean("claimed",false); LinearLayout claim=CpTheme.button(this,claimed?"CLAIMED":"completed".equals(status)?"CLAIM REWARD":"IN PROGRESS","completed".equals(status)?CpTheme.GREEN:CpTheme.MUTED,"completed".equals(status)?CpTheme.CYAN:CpTheme.SURFACE,0); claim.setEnabled("completed".equals(status)&&!claimed); claim.setAlpha(claim.isEnabled()?1:0.55f); claim.setOnClickListener(v->claim(m.optString("id",""))); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2); cp.topMargin=CpTheme.dp(this,12); card.addView(claim,cp); return card; }
    /**
     * An empty id does nothing. An ok reply with "already" set gets its own toast. The reload is
     * skipped once the executor is shut down, because execute would then reject the task. Any
     * exception, including an unparsable reply, ends in the generic failure toast.
     */
    private void claim(String id){ if(id.isEmpty()) return; io.execute(()->{try{JSONObject res=new JSONObject(ApiClient.post("/api/cp/missions/"+id+"/claim",new JSONObject())); runOnUiThread(()->{if(res.optBoolean("ok")){ApiClient.toast(this,res.optBoolean("already")?"Already claimed":"Mission claimed · "+FormatUtil.formatNumber(res.optLong("coins",0))+" coins"); if(!io.isShutdown()) load();} else ApiClient.toast(this,res.optString("error","Could not claim"));});}catch(Exception e){runOnUiThread(()->ApiClient.toast(this,"Could not claim mission"));}}); }
    // Time left until the given UTC timestamp, as whole days or hours; the input itself if it can't be parsed
    private String shortTime(String iso){ try{String s=(!iso.endsWith("Z")&&!iso.contains("+"))?iso.replace(' ','T')+"Z":iso; SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); long ms=f.parse(s.endsWith("Z")?s.substring(0,s.length()-1):s).getTime()-System.currentTimeMillis(); if(ms<=0) return "expired"; long h=ms/3600000L; return h>24?(h/24)+"d":Math.max(1,h)+"h";}catch(Exception e){return iso;} }
    /**
     * shutdownNow interrupts a running request and discards queued ones, so no new fetch or claim
     * starts after the screen is gone.
     */
    @Override protected void onDestroy(){super.onDestroy(); io.shutdownNow();}
}
