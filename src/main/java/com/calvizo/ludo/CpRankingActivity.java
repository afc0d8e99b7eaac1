/*
 * Shows a paged monthly leaderboard of couples, fetched as JSON from the CP rankings endpoint on a
 * background thread, with a global or my-country tab and previous/next month arrows. Tab and month
 * changes call reload, which clears the list and asks loadPage for the first page. loadPage runs
 * the request on the single worker thread and hands the result back to render on the UI thread,
 * unless a later request has bumped the shared generation counter. render draws a
 * personal-position card, a three-place podium and plain rows on the first page, appends rows on
 * later pages, and adds a load-more button while fewer entries are shown than the server's total.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CpRankingActivity extends BaseActivity {
    /**
     * A single worker thread, so queued requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * scope is sent verbatim as the query value. An empty month means no month parameter is sent.
     * After the first successful response, render replaces it with the month the server reports.
     */
    private String scope = "global", month = "";
    /**
     * offset counts entries already rendered and is the next page's start. total is the server's
     * entry count. generation tags each request so stale replies can be recognised. loading blocks
     * overlapping page requests.
     */
    private int offset = 0, total = 0, generation = 0; private boolean loading;
    private LinearLayout list;
    /**
     * The current load-more button wrapper, kept so render can remove it before appending the next
     * page.
     */
    private View moreView;
    private TextView globalTab, countryTab, monthLabel, periodLabel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Session.load(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CpTheme.background(this));
        root.addView(CpTheme.header(this, "MONTHLY", "Royal CP Ranking", this::finish));
        LinearLayout monthRow = new LinearLayout(this); monthRow.setGravity(Gravity.CENTER_VERTICAL); monthRow.setPadding(CpTheme.dp(this,14), 0, CpTheme.dp(this,14), CpTheme.dp(this,6));
        TextView prev = CpTheme.text(this,"‹",28,CpTheme.GOLD_LIGHT,true); prev.setGravity(Gravity.CENTER); prev.setPadding(CpTheme.dp(this,12),0,CpTheme.dp(this,12),CpTheme.dp(this,4)); prev.setOnClickListener(v -> shiftMonth(-1)); monthRow.addView(prev);
        monthLabel = CpTheme.text(this,"This month",14,CpTheme.TEXT,true); monthLabel.setGravity(Gravity.CENTER); monthRow.addView(monthLabel, Ui.weight());
        TextView next = CpTheme.text(this,"›",28,CpTheme.GOLD_LIGHT,true); next.setGravity(Gravity.CENTER); next.setPadding(CpTheme.dp(this,12),0,CpTheme.dp(this,12),CpTheme.dp(this,4)); next.setOnClickListener(v -> shiftMonth(1)); monthRow.addView(next); root.addView(monthRow);
        periodLabel = CpTheme.text(this,"Server timezone UTC",10,CpTheme.MUTED); periodLabel.setGravity(Gravity.CENTER); root.addView(periodLabel);
        LinearLayout tabs = new LinearLayout(this); tabs.setPadding(CpTheme.dp(this,14), CpTheme.dp(this,8), CpTheme.dp(this,14), CpTheme.dp(this,6));
        globalTab = tab("GLOBAL", true); countryTab = tab("MY COUNTRY", false);
        tabs.addView(globalTab,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        LinearLayout.LayoutParams t2=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); t2.leftMargin=CpTheme.dp(this,8); tabs.addView(countryTab,t2); root.addView(tabs);
        LinearLayout hof = CpTheme.button(this, "HALL OF FAME ARCHIVE", CpTheme.GOLD, CpTheme.RUBY, R.drawable.ic_ludo_trophy);
        hof.setOnClickListener(v -> startActivity(new Intent(this, CpHallOfFameActivity.class)));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1,-2); hlp.setMargins(CpTheme.dp(this,14),0,CpTheme.dp(this,14),CpTheme.dp(this,6)); root.addView(hof,hlp);
        ScrollView sc = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(CpTheme.dp(this,14), CpTheme.dp(this,4), CpTheme.dp(this,14), CpTheme.dp(this,28)); sc.addView(list);
        root.addView(sc,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        // Each tab click is ignored when its scope is already active, so re-tapping the current
        // tab does not refetch.
        globalTab.setOnClickListener(v -> { if (!"global".equals(scope)) { scope="global"; paintTabs(); reload(); } });
        countryTab.setOnClickListener(v -> { if (!"country".equals(scope)) { scope="country"; paintTabs(); reload(); } });
        reload();
    }

    private TextView tab(String label, boolean active) {
        TextView t = CpTheme.text(this,label,10,CpTheme.TEXT,true); t.setGravity(Gravity.CENTER); t.setPadding(0,CpTheme.dp(this,9),0,CpTheme.dp(this,9));
        // Active and inactive tabs differ only in background and alpha. paintTabs applies the same
        // pair when the scope changes.
        t.setBackground(active ? StatusUi.vibrantBg(this, CpTheme.GOLD, CpTheme.RUBY, 18) : Premium3D.glassBg(this, CpTheme.GOLD, CpTheme.MUTED, 18)); t.setAlpha(active ? 1f : .65f); return t;
    }
    private void paintTabs() {
        globalTab.setBackground("global".equals(scope) ? StatusUi.vibrantBg(this, CpTheme.GOLD, CpTheme.RUBY, 18) : Premium3D.glassBg(this, CpTheme.GOLD, CpTheme.MUTED, 18));
        countryTab.setBackground("country".equals(scope) ? StatusUi.vibrantBg(this, CpTheme.GOLD, CpTheme.RUBY, 18) : Premium3D.glassBg(this, CpTheme.GOLD, CpTheme.MUTED, 18));
        globalTab.setAlpha("global".equals(scope) ? 1f : .65f); countryTab.setAlpha("country".equals(scope) ? 1f : .65f);
    }
    private void shiftMonth(int delta) {
        // With no month chosen yet, the device's current month is the starting point. Any parse
        // failure lands in the empty catch, leaving month unchanged and skipping the reload.
        try { String base=month.isEmpty()?new SimpleDateFormat("yyyy-MM",Locale.US).format(new Date()):month;
            SimpleDateFormat in=new SimpleDateFormat("yyyy-MM",Locale.US); in.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Calendar month arithmetic rolls the year. January shifted by -1 formats as December
            // of the previous year, and December shifted by +1 as January of the next.
            Calendar c=Calendar.getInstance(TimeZone.getTimeZone("UTC")); c.setTime(in.parse(base)); c.add(Calendar.MONTH,delta); month=in.format(c.getTime()); reload();
        } catch (Exception ignored) {}
    }

    // A fresh load supersedes any request still in flight; its result is dropped by the generation check.
    private void reload() { offset = 0; total = 0; loading = false; list.removeAllViews(); list.addView(CpTheme.text(this,"Loading verified ranking…",12,CpTheme.MUTED)); loadPage(); }
    private void loadPage() {
        // Incrementing generation invalidates every earlier callback. The month is copied now, but
        // scope and offset are read when the task actually runs.
        if (loading) return; loading = true; final int gen=++generation; final String monthParam=month;
        io.execute(() -> {
            JSONObject d=null;
            // Any network or JSON parse exception leaves d null, which render treats the same as a
            // response whose ok flag is false.
            try { d=new JSONObject(ApiClient.get("/api/cp/rankings?scope="+scope+"&limit=100&offset="+offset+(monthParam.isEmpty()?"":"&month="+monthParam))); } catch (Exception ignored) {}
            final JSONObject data=d;
            // A reply whose generation no longer matches is dropped without clearing loading,
            // because the newer request owns that flag.
            runOnUiThread(() -> { if (gen != generation) return; loading=false; render(data); });
        });
    }
    private void render(JSONObject data) {
        // On the first page this removes the loading placeholder. On failure the list ends with an
        // error text and a retry button that restarts from the first page.
        if (offset == 0) list.removeAllViews(); if (data == null || !data.optBoolean("ok")) { list.addView(CpTheme.text(this,"Could not load CP ranking.",13,CpTheme.MUTED)); LinearLayout retry=CpTheme.button(this,"RETRY",CpTheme.GOLD,CpTheme.RUBY,0); retry.setOnClickListener(v->reload()); list.addView(Ui.margin(this,retry,CpTheme.dp(this,10),0)); return; }
        if (moreView != null) { list.removeView(moreView); moreView = null; }
        // The period label shows the server-reported timezone, defaulting to UTC. In country scope
        // an empty countryCode is shown as not set.
        month=data.optString("month",month); String tz=data.optString("timezone","UTC"); monthLabel.setText(month.isEmpty()?"This month":month); periodLabel.setText("Server timezone "+tz+" · "+(scope.equals("country") ? "My country "+(data.optString("countryCode").isEmpty()?"not set":data.optString("countryCode")) : "Global"));
        // When total is absent it falls back to this page's entry count, so no load-more button
        // appears. The empty-list message is chosen in priority order: admin-disabled, then a
        // country scope with no country code, then no points yet. Indices 0 to 2 go to the podium,
        // and plain rows start at index 3.
        JSONArray arr=data.optJSONArray("entries"); total=data.optInt("total", arr == null ? 0 : arr.length()); if (offset==0) { JSONObject me=data.optJSONObject("me"); if (me!=null) list.addView(Ui.margin(this,myPosition(me),0,CpTheme.dp(this,10))); if (arr==null || arr.length()==0) { list.addView(CpTheme.text(this,data.optBoolean("countryDisabled")?"Country ranking is disabled by admin.":scope.equals("country")&&data.optString("countryCode").isEmpty()?"Country ranking needs a country on your profile.":"No verified CP points this month yet.",13,CpTheme.MUTED)); return; } list.addView(podiumStage(arr)); int pod=Math.min(3,arr.length()); for (int i=pod;i<arr.length();i++){ JSONObject r=arr.optJSONObject(i); if (r!=null) list.addView(Ui.margin(this,row(r),0,CpTheme.dp(this,7))); } }
        else if (arr != null) for (int i=0;i<arr.length();i++){ JSONObject r=arr.optJSONObject(i); if (r!=null) list.addView(Ui.margin(this,row(r),0,CpTheme.dp(this,7))); }
        // The offset only advances by what actually arrived. A first page returning 100 of 250
        // entries sets offset to 100.
        offset += arr == null ? 0 : arr.length();
        // With offset 100 and total 250 the label reads LOAD MORE (100/250). Disabling the button
        // on click stops repeat taps, and loadPage's loading flag also guards against overlap.
        if (offset < total) { LinearLayout more=CpTheme.button(this,"LOAD MORE ("+offset+"/"+total+")",CpTheme.GOLD,CpTheme.RUBY,0); more.setOnClickListener(v->{ more.setEnabled(false); more.setAlpha(.5f); loadPage(); }); moreView=Ui.margin(this,more,CpTheme.dp(this,8),0); list.addView(moreView); }
    }
    private LinearLayout myPosition(JSONObject me) {
        // Rank and score come from the response's me object, and the level defaults to 1 when
        // absent.
        LinearLayout card=CpTheme.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); card.addView(CpTheme.text(this,"#"+me.optInt("rank"),22,CpTheme.GOLD_LIGHT,true)); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(CpTheme.dp(this,12),0,0,0); col.addView(CpTheme.text(this,"YOUR COUPLE POSITION",9,CpTheme.GOLD_LIGHT,true)); col.addView(CpTheme.text(this,FormatUtil.formatNumber(me.optLong("score"))+" points · Level "+me.optInt("level",1),12,CpTheme.MUTED)); card.addView(col,Ui.weight()); return card;
    }
    private LinearLayout podiumStage(JSONArray arr) {
        LinearLayout stage=new LinearLayout(this); stage.setGravity(Gravity.BOTTOM); stage.setPadding(CpTheme.dp(this,4),CpTheme.dp(this,8),CpTheme.dp(this,4),CpTheme.dp(this,8));
        // Maps visual slots to entry indices so second place sits left, first in the centre and
        // third on the right.
        int[] order={1,0,2};
        // A missing or null entry gets an empty weighted spacer, so the remaining cells keep their
        // slot widths and first place stays centred.
        for (int slot=0; slot<3; slot++) { int idx=order[slot]; if (idx>=arr.length()) { stage.addView(new View(this),new LinearLayout.LayoutParams(0,1,1)); continue; } JSONObject r=arr.optJSONObject(idx); if (r==null) { stage.addView(new View(this),new LinearLayout.LayoutParams(0,1,1)); continue; } boolean first=idx==0; int color=first?CpTheme.GOLD:idx==1?CpTheme.CYAN:CpTheme.RUBY; LinearLayout cell=new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER); Premium3D.press(cell); if (first) { TextView crown=CpTheme.text(this,"♛",20,CpTheme.GOLD_LIGHT,true); crown.setGravity(Gravity.CENTER); cell.addView(crown); }
            // First place gets an 84 dp face box 70 dp tall, and the others 62 dp boxes 46 dp
            // tall. The rank label is computed from the array position, not from the entry's rank
            // field.
            int size=first?84:62; cell.addView(coupleFaces(r,size,color),new LinearLayout.LayoutParams(CpTheme.dp(this,size),CpTheme.dp(this,first?size-14:size-16))); TextView names=CpTheme.text(this,names(r),first?11.5f:9.5f,CpTheme.TEXT,true); names.setGravity(Gravity.CENTER); names.setSingleLine(true); names.setEllipsize(TextUtils.TruncateAt.END); names.setMaxWidth(CpTheme.dp(this,first?118:96)); names.setPadding(0,CpTheme.dp(this,4),0,0); cell.addView(names); TextView score=CpTheme.text(this,FormatUtil.formatNumber(r.optLong("score"))+" pts",first?12:10,color,true); score.setGravity(Gravity.CENTER); cell.addView(score); TextView rank=CpTheme.text(this,"#"+(idx+1),9.5f,first?CpTheme.GOLD_LIGHT:CpTheme.MUTED,true); rank.setGravity(Gravity.CENTER); cell.addView(rank); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); lp.setMargins(CpTheme.dp(this,3),0,CpTheme.dp(this,3),0); stage.addView(cell,lp); }
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setBackground(Premium3D.glassBg(this, CpTheme.GOLD, CpTheme.RUBY, 24)); wrap.setPadding(CpTheme.dp(this,3), CpTheme.dp(this,10), CpTheme.dp(this,3), CpTheme.dp(this,8)); wrap.setElevation(CpTheme.dp(this,12)); wrap.addView(stage); return Ui.margin(this,wrap,0,CpTheme.dp(this,10));
    }
    private FrameLayout coupleFaces(JSONObject r,int size,int ring) {
        // Each avatar is 58% of the box width, so 84 gives 49 dp and 62 gives 36 dp. Pinning one
        // avatar to each edge makes them overlap in the middle, under the centred heart.
        FrameLayout box=new FrameLayout(this); int av=Math.round(size*.58f); CircleAvatar a=new CircleAvatar(this); a.setRing(ring,1.6f,2.4f); JSONObject ua=r.optJSONObject("userA"); a.setAvatar(ua==null?"User":ua.optString("name","User"), ua==null?"":ua.optString("avatarUrl","")); FrameLayout.LayoutParams alp=new FrameLayout.LayoutParams(CpTheme.dp(this,av),CpTheme.dp(this,av)); alp.gravity=Gravity.START|Gravity.CENTER_VERTICAL; box.addView(a,alp);
        // userA is ringed in the podium colour passed in, while userB always gets the pink ring. A
        // missing user shows the name User with an empty avatar URL.
        CircleAvatar b=new CircleAvatar(this); b.setRing(Premium3D.PINK,1.6f,2.4f); JSONObject ub=r.optJSONObject("userB"); b.setAvatar(ub==null?"User":ub.optString("name","User"), ub==null?"":ub.optString("avatarUrl","")); FrameLayout.LayoutParams blp=new FrameLayout.LayoutParams(CpTheme.dp(this,av),CpTheme.dp(this,av)); blp.gravity=Gravity.END|Gravity.CENTER_VERTICAL; box.addView(b,blp);
        TextView heart=CpTheme.text(this,"♥",12,Premium3D.PINK,true); heart.setGravity(Gravity.CENTER); FrameLayout.LayoutParams hlp=new FrameLayout.LayoutParams(CpTheme.dp(this,22),CpTheme.dp(this,22),Gravity.CENTER); heart.setBackground(StatusUi.vibrantBg(this, CpTheme.RUBY, Premium3D.PINK, 11)); box.addView(heart,hlp); return box;
    }
    private LinearLayout podiumCard(JSONObject r) {
        int rank=r.optInt("rank",1); int color=rank==1?CpTheme.GOLD:rank==2?CpTheme.CYAN:CpTheme.RUBY; LinearLayout card=CpTheme.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); TextView medal=CpTheme.text(this,rank==1?"♛":rank==2?"②":"③",rank==1?34:27,color,true); medal.setGravity(Gravity.CENTER); card.addView(medal,new LinearLayout.LayoutParams(CpTheme.dp(this,52),CpTheme.dp(this,52))); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(CpTheme.dp(this,10),0,0,0); col.addView(CpTheme.text(this,names(r),15,CpTheme.TEXT,true)); col.addView(CpTheme.text(this,FormatUtil.formatNumber(r.optLong("score"))+" points · Level "+r.optInt("level",1),10,CpTheme.MUTED)); col.addView(CpTheme.text(this,movement(r),10,color)); card.addView(col,Ui.weight()); card.addView(CpTheme.pill(this,"#"+rank,color)); return card;
    }
    /**
     * The minimum width keeps names aligned across rows whatever the rank's digit count. A
     * previous rank of 8 and a current rank of 5 show ↑ was #8, while a missing or non-positive
     * previous rank shows NEW.
     */
    private LinearLayout row(JSONObject r) { LinearLayout card=CpTheme.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); TextView rank=CpTheme.text(this,String.valueOf(r.optInt("rank")),17,CpTheme.TEXT,true); rank.setMinWidth(CpTheme.dp(this,30)); card.addView(rank); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.addView(CpTheme.text(this,names(r),13,CpTheme.TEXT,true)); col.addView(CpTheme.text(this,"Level "+r.optInt("level",1)+" · "+FormatUtil.formatNumber(r.optLong("score"))+" points",10,CpTheme.MUTED)); card.addView(col,Ui.weight()); int previous=r.optInt("previousRank",0); String move=previous<=0?"NEW":(movement(r)+" was #"+previous); card.addView(CpTheme.text(this,move,9,CpTheme.MUTED)); return card; }
    /**
     * A missing user object or name falls back to User on that side of the heart.
     */
    private String names(JSONObject r) { JSONObject a=r.optJSONObject("userA"), b=r.optJSONObject("userB"); return (a==null?"User":a.optString("name","User"))+"  ♥  "+(b==null?"User":b.optString("name","User")); }
    /**
     * A lower rank number is better, so moving from 4 to 2 yields ↑, and an unchanged rank yields
     * a dash.
     */
    private String movement(JSONObject r) { int prev=r.optInt("previousRank",0), now=r.optInt("rank",0); if (prev<=0) return "NEW"; return now<prev?"↑":now>prev?"↓":"—"; }
    /**
     * Bumping generation makes any reply still queued for the UI thread return without rendering
     * into the destroyed views. shutdownNow stops the worker from taking further tasks.
     */
    @Override protected void onDestroy() { super.onDestroy(); generation++; io.shutdownNow(); }
}
