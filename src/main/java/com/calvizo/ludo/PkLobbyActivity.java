/*
 * Screen for choosing a PK battle opponent, with its whole view tree built in code. Friend,
 * following, fan, room-member and search lists are fetched on one background thread, and each
 * result is posted to the main thread and drawn as rows; tapping a row sends an invite. A socket,
 * opened shortly after creation, listens for invite events. Auto match posts a queue request and
 * then polls for an active match every two seconds. Every route into a battle goes through one
 * guarded launcher, and onDestroy tears down the polling, socket, executor and queued callbacks.
 */
package com.calvizo.ludo;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invite opponent — native PK picker.
 */
public class PkLobbyActivity extends BaseActivity {
    /**
     * Intent extra holding the room the screen was opened from; absent or empty means the screen
     * has no room context.
     */
    public static final String EXTRA_ROOM_ID = "pkRoomId";
    /**
     * With a single thread, network calls run one at a time in the order they are queued, so their
     * results reach the main thread in that same order. It is shut down in onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * All view updates from background work are posted through this handler. onDestroy clears its
     * queue, which drops a pending socket connect or poll tick.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Socket socket;
    private String roomId = "";
    /**
     * Holds one of friends, following, fans or room, and picks the endpoint loadTab calls.
     */
    private String tab = "friends";
    private EditText search;
    private LinearLayout list;
    private LinearLayout tabsRow;
    private LinearLayout roomChips;
    /**
     * Decides whether invites carry the room id and whether an accepted match only closes back to
     * the room.
     */
    private boolean roomContext = true;
    /**
     * Set on the first battle launch so a second trigger (resume tap, socket accept or auto match)
     * cannot start another battle screen.
     */
    private boolean battleOpening = false;
    /**
     * True while auto match runs. Every posted auto-match callback checks it first, so clearing it
     * stops the chain even when a request is already in flight.
     */
    private boolean autoPolling = false;
    /**
     * Null whenever no auto-match dialog is up; the dismiss listener and the teardown paths reset
     * it.
     */
    private Dialog autoDialog;
    private String activeMatchId = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        // getStringExtra returns null when the extra is missing, and the next line turns that into
        // an empty string so later isEmpty checks cannot throw.
        roomId = getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_ROOM_ID);
        if (roomId == null) roomId = "";
        roomContext = !roomId.isEmpty();
        // build must run first because loadActive's callback appends to the list view that build
        // creates.
        build();
        loadActive();
        // The socket connects 300 ms after creation; if the activity is destroyed first, onDestroy
        // removes this pending callback.
        uiHandler.postDelayed(this::connectSocket, 300);
    }

    /**
     * Adds, top to bottom, a header, a room chip when a room id exists, a search row, the
     * auto-match card, the tabs, and a scrolling list that takes the remaining height. It ends by
     * loading the current tab.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(StatusUi.background(this, Premium3D.GOLD, Premium3D.PINK, Premium3D.PURPLE));
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,6));
        FrameLayout back = StatusUi.iconCircle(this, R.drawable.ic_arrow_back_white, Premium3D.CYAN, Premium3D.PURPLE, 40, "Back");
        back.setOnClickListener(v -> finish()); head.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,40), Ui.dp(this,40)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(Ui.dp(this,12),0,0,0);
        TextView kicker = Ui.text(this, "ROYAL PK BATTLE", 9, Premium3D.GOLD, true); kicker.setLetterSpacing(0.16f); titles.addView(kicker);
        TextView title = Ui.text(this, "Invite opponent", 21, Color.WHITE, true); titles.addView(title);
        head.addView(titles, Ui.weight()); root.addView(head);

        roomChips = new LinearLayout(this); roomChips.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),Ui.dp(this,6));
        // The single room chip is shown only when the screen was opened with a room id.
        if (!roomId.isEmpty()) {
            roomContext = true;
            TextView thisRoom = chip("This room", true);
            roomChips.addView(thisRoom, new LinearLayout.LayoutParams(-1, Ui.dp(this,38)));
            root.addView(roomChips);
        }

        LinearLayout searchRow = new LinearLayout(this); searchRow.setGravity(Gravity.CENTER_VERTICAL); searchRow.setPadding(Ui.dp(this,12),Ui.dp(this,2),Ui.dp(this,12),Ui.dp(this,6));
        searchRow.setBackground(Premium3D.glassBg(this, Premium3D.CYAN, Premium3D.PURPLE, 18));
        LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(-1, Ui.dp(this,46)); srp.setMargins(Ui.dp(this,12),0,Ui.dp(this,12),Ui.dp(this,4)); searchRow.setLayoutParams(srp);
        search = new EditText(this); search.setHint("Search by User ID or name"); search.setHintTextColor(Lux.alpha(Color.WHITE,150)); search.setTextColor(Color.WHITE); search.setSingleLine(true);
        search.setBackground(null); search.setTextSize(13); searchRow.addView(search, Ui.weight());
        TextView go = Ui.text(this, "SEARCH", 11, Premium3D.GOLD, true); go.setPadding(Ui.dp(this,10),Ui.dp(this,8),Ui.dp(this,10),Ui.dp(this,8)); Premium3D.press(go); go.setOnClickListener(v -> searchUsers()); searchRow.addView(go); root.addView(searchRow);

        // AUTO MATCH — automatically find an opponent from the player's own country.
        LinearLayout auto = new LinearLayout(this); auto.setGravity(Gravity.CENTER_VERTICAL); auto.setPadding(Ui.dp(this,14),Ui.dp(this,11),Ui.dp(this,14),Ui.dp(this,11)); auto.setBackground(StatusUi.vibrantBg(this, Premium3D.GOLD, Premium3D.ORANGE, 16)); auto.setElevation(Ui.dp(this,6)); Premium3D.press(auto);
        LinearLayout autoCol = new LinearLayout(this); autoCol.setOrientation(LinearLayout.VERTICAL);
        autoCol.addView(Ui.text(this, "AUTO MATCH · MY COUNTRY", 12.5f, Color.BLACK, true));
        autoCol.addView(Ui.text(this, "Find a player from your own country", 10.5f, Lux.alpha(Color.BLACK,190)));
        auto.addView(autoCol, Ui.weight());
        auto.addView(Ui.text(this, "›", 22, Color.BLACK, true)); auto.setOnClickListener(v -> startAutoMatch());
        LinearLayout.LayoutParams autoLp = new LinearLayout.LayoutParams(-1,-2); autoLp.setMargins(Ui.dp(this,12),Ui.dp(this,4),Ui.dp(this,12),Ui.dp(this,6)); root.addView(auto, autoLp);

        // tabsRow has to exist before buildTabs fills it.
        tabsRow = new LinearLayout(this); tabsRow.setPadding(Ui.dp(this,12),Ui.dp(this,2),Ui.dp(this,12),Ui.dp(this,6)); buildTabs(); root.addView(tabsRow);
        // Height 0 with weight 1 lets the scroll view take all the vertical space left under the
        // fixed rows.
        ScrollView sv = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(Ui.dp(this,14),Ui.dp(this,4),Ui.dp(this,14),Ui.dp(this,24)); sv.addView(list); root.addView(sv, new LinearLayout.LayoutParams(-1,0,1)); setContentView(root); loadTab();
    }

    /**
     * Rebuilds every chip on each call so only the selected tab is highlighted. The Room tab is
     * skipped without a room id, leaving three equal-width chips.
     */
    private void buildTabs(){
        tabsRow.removeAllViews();
        String[] labels = {"Friends", "Following", "Fans", "Room"}; String[] keys={"friends","following","fans","room"};
        for(int i=0;i<labels.length;i++){
            if ("room".equals(keys[i]) && roomId.isEmpty()) continue;
            TextView t = chip(labels[i], tab.equals(keys[i]));
            // A tab tap stores the key, redraws the chips and reloads the list; the loop index is
            // copied into a local so the lambda can capture it.
            String key = keys[i]; t.setOnClickListener(v->{tab=key;buildTabs();loadTab();});
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this,36),1); lp.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0); tabsRow.addView(t, lp); }
    }

    private TextView chip(String label, boolean active){ TextView t=Ui.text(this,label,11,active?Color.WHITE:Lux.alpha(Color.WHITE,180),true); t.setGravity(Gravity.CENTER); t.setPadding(0,Ui.dp(this,7),0,Ui.dp(this,7)); t.setBackground(active?StatusUi.vibrantBg(this,Premium3D.GOLD,Premium3D.ORANGE,14):Premium3D.glassBg(this,Premium3D.PURPLE,Premium3D.CYAN,14)); Premium3D.press(t); return t; }
    private void paintRoomChips(){ for(int i=0;i<roomChips.getChildCount();i++){ View v=roomChips.getChildAt(i); boolean active=(i==0)==roomContext; v.setBackground(active?StatusUi.vibrantBg(this,Premium3D.GOLD,Premium3D.ORANGE,14):Premium3D.glassBg(this,Premium3D.PURPLE,Premium3D.CYAN,14)); } }

    /**
     * Any exception counts as no active match, and the resume row appears only when the reply has
     * a state object. build queues the tab fetch before this one on the single executor, so this
     * result posts after that render and the row lands below the list. Any later render or search
     * clears it.
     */
    private void loadActive(){ backgroundExecutor.execute(()->{ JSONObject fetched=null; try{ fetched=PkApi.active(); }catch(Exception ignored){} JSONObject active=fetched; uiHandler.post(()->{ if(active!=null&&active.optJSONObject("state")!=null){ activeMatchId=active.optString("matchId",""); TextView r=Ui.text(this,"RESUME ACTIVE PK BATTLE",13,Color.WHITE,true); r.setGravity(Gravity.CENTER); r.setPadding(0,Ui.dp(this,13),0,Ui.dp(this,13)); r.setBackground(StatusUi.vibrantBg(this,Premium3D.GOLD,Premium3D.ORANGE,18)); r.setElevation(Ui.dp(this,8)); Premium3D.press(r); r.setOnClickListener(v->openBattle(activeMatchId)); list.addView(r,new LinearLayout.LayoutParams(-1,-2)); }});}); }
    /**
     * Shows a placeholder, then fetches the list for the current tab. A request failure, or a Room
     * tab without a room id, leaves the array null, which render shows as the empty message.
     */
    private void loadTab(){ list.removeAllViews(); list.addView(Ui.text(this,"Loading…",13,Lux.alpha(Color.WHITE,170))); backgroundExecutor.execute(()->{ JSONArray arr=null; try{ if("friends".equals(tab)) arr=new JSONObject(ApiClient.get("/api/friends")).optJSONArray("friends"); else if("following".equals(tab)) arr=new JSONObject(ApiClient.get("/api/friends/following")).optJSONArray("users"); else if("fans".equals(tab)) arr=new JSONObject(ApiClient.get("/api/friends/fans")).optJSONArray("users"); else if("room".equals(tab)&&!roomId.isEmpty()) arr=new JSONObject(ApiClient.get("/api/rooms/"+roomId+"/members")).optJSONArray("members"); }catch(Exception ignored){} JSONArray data=arr; uiHandler.post(()->render(data,"No players in this list yet."));}); }
    /**
     * An empty query falls back to the current tab. The query is percent-encoded with Uri.encode
     * before it goes into the URL.
     */
    private void searchUsers(){ String q=search.getText().toString().trim(); if(q.isEmpty()){ loadTab(); return; } list.removeAllViews(); list.addView(Ui.text(this,"Searching…",13,Lux.alpha(Color.WHITE,170))); backgroundExecutor.execute(()->{ JSONArray arr=null; try{ arr=new JSONObject(ApiClient.get("/api/users/directory?q="+Uri.encode(q))).optJSONArray("users"); }catch(Exception ignored){} JSONArray data=arr; uiHandler.post(()->render(data,"No user found for this search."));}); }

    /**
     * Draws at most 40 rows, skipping entries with no id or with the signed-in user's own id. The
     * id comes from "id", else "userId", and the name from name, then displayName, then username,
     * then "Player". For example, with 50 entries where the first is the user, indices 1 to 40 are
     * drawn. If every entry is skipped, the empty message is shown.
     */
    private void render(JSONArray arr, String emptyText){ list.removeAllViews(); if(arr==null||arr.length()==0){ list.addView(Ui.text(this,emptyText,13,Lux.alpha(Color.WHITE,200))); return; } int shown=0; for(int i=0;i<arr.length()&&shown<40;i++){ JSONObject o=arr.optJSONObject(i); if(o==null) continue; String uid=o.optString("id",o.optString("userId","")); if(uid.isEmpty()||uid.equals(Session.userId())) continue; String name=o.optString("name",o.optString("displayName",o.optString("username","Player"))); String num=o.optString("userIdNum",""), avatar=o.optString("avatarUrl",o.optString("avatar","")); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(this,10),Ui.dp(this,9),Ui.dp(this,10),Ui.dp(this,9)); row.setBackground(Premium3D.glassBg(this,Premium3D.PURPLE,Premium3D.CYAN,18)); row.setElevation(Ui.dp(this,6)); Premium3D.press(row); CircleAvatar av=new CircleAvatar(this); av.setRing(Premium3D.GOLD,1.8f,3f); av.setAvatar(name, avatar); row.addView(av,new LinearLayout.LayoutParams(Ui.dp(this,46),Ui.dp(this,46))); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(this,10),0,0,0); col.addView(Ui.text(this,name,14,Color.WHITE,true)); col.addView(Ui.text(this,(num.isEmpty()?"ID hidden":"ID "+num)+(o.optBoolean("online",false)?" · online":""),10,Lux.alpha(Color.WHITE,190))); row.addView(col,Ui.weight()); TextView inv=Ui.text(this,"INVITE",10,Color.WHITE,true); inv.setPadding(Ui.dp(this,10),Ui.dp(this,8),Ui.dp(this,10),Ui.dp(this,8)); inv.setBackground(StatusUi.vibrantBg(this,Premium3D.GOLD,Premium3D.ORANGE,14)); Premium3D.press(inv); row.addView(inv); row.setOnClickListener(v->invite(uid,name)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=Ui.dp(this,7); list.addView(row,lp); shown++; } if(shown==0) list.addView(Ui.text(this,emptyText,13,Lux.alpha(Color.WHITE,200))); }

    /**
     * Sends toUserId, a room id (empty outside room context) and a 300-second duration. On ok the
     * screen closes; otherwise the server's error text is toasted, or "Invite failed" if there is
     * none or the call throws.
     */
    private void invite(String uid, String name){ backgroundExecutor.execute(()->{ try{ JSONObject b=new JSONObject(); b.put("toUserId",uid); b.put("roomId", roomContext?roomId:""); b.put("durationSec",300); JSONObject res=PkApi.post("/api/pk/invite",b); boolean ok=res.optBoolean("ok",false); uiHandler.post(()->{ ApiClient.toast(this, ok ? "PK invite sent to "+name : res.optString("error","Invite failed")); if (ok) closeToRoom(); }); }catch(Exception e){ uiHandler.post(()->ApiClient.toast(this,"Invite failed")); }}); }

    /**
     * Closes with no entry animation and a fade-out for this screen.
     */
    private void closeToRoom(){ finish(); overridePendingTransition(0, android.R.anim.fade_out); }

    /**
     * Tries websocket first with polling as a fallback, and re-sends the auth token on every
     * connect, including reconnects. Event payloads may arrive as a JSONObject or as text, and
     * both are parsed. Socket callbacks do not run on the main thread, so UI work is posted. If
     * setup throws, the screen keeps working over HTTP alone.
     */
    private void connectSocket(){ try{ IO.Options opts=new IO.Options(); opts.transports=new String[]{"websocket","polling"}; opts.reconnection=true; socket=IO.socket(ServerConfig.baseUrl(), opts); socket.on("connect", args -> { try{ socket.emit("auth", new JSONObject().put("token", Session.token())); }catch(Exception ignored){} }); socket.on("pk:invite_received", args -> { if(args==null||args.length==0) return; try{ JSONObject o=args[0] instanceof JSONObject ? (JSONObject)args[0] : new JSONObject(String.valueOf(args[0])); uiHandler.post(()->PkInviteCenter.onInvite(o)); }catch(Exception ignored){} }); socket.on("pk:invite_accepted", args -> { if(args==null||args.length==0) return; try{ JSONObject o=args[0] instanceof JSONObject ? (JSONObject)args[0] : new JSONObject(String.valueOf(args[0])); uiHandler.post(()->openOrFinish(o.optString("matchId",""), o.optJSONObject("state"))); }catch(Exception ignored){} }); socket.connect(); }catch(Exception ignored){} }

    /**
     * Invite card with Reject and ACCEPT. Both dismiss first; accept posts a 300-second duration
     * and, on ok, hands the returned matchId and state to openOrFinish. Reject errors are ignored.
     */
    private void showInvite(JSONObject inv){ JSONObject from=inv.optJSONObject("from"); if(from==null) from=inv; String id=inv.optString("id",""); String name=from.optString("name","Player"); Dialog d=new Dialog(this); d.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(Ui.dp(this,20),Ui.dp(this,18),Ui.dp(this,20),Ui.dp(this,16)); card.setBackground(StatusUi.vibrantBg(this,Premium3D.PURPLE,Premium3D.PINK,26)); card.setElevation(Ui.dp(this,18)); card.addView(Ui.text(this,"ROYAL PK INVITE",9,Premium3D.GOLD,true)); card.addView(Ui.text(this,name+" invited you",20,Color.WHITE,true)); LinearLayout row=new LinearLayout(this); row.setPadding(0,Ui.dp(this,16),0,0); TextView reject=Ui.text(this,"Reject",13,Color.WHITE,true); reject.setGravity(Gravity.CENTER); reject.setPadding(0,Ui.dp(this,12),0,Ui.dp(this,12)); reject.setBackground(Premium3D.glassBg(this,Premium3D.PURPLE,Premium3D.CYAN,16)); Premium3D.press(reject); row.addView(reject,new LinearLayout.LayoutParams(0,Ui.dp(this,46),1)); TextView accept=Ui.text(this,"ACCEPT",13,Color.WHITE,true); accept.setGravity(Gravity.CENTER); accept.setPadding(0,Ui.dp(this,12),0,Ui.dp(this,12)); accept.setBackground(StatusUi.vibrantBg(this,Premium3D.GOLD,Premium3D.ORANGE,16)); Premium3D.press(accept); LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(0,Ui.dp(this,46),1); alp.leftMargin=Ui.dp(this,10); row.addView(accept,alp); card.addView(row); d.setContentView(card); reject.setOnClickListener(v->{d.dismiss(); backgroundExecutor.execute(()->{ try{ PkApi.post("/api/pk/invites/"+id+"/reject", new JSONObject()); }catch(Exception ignored){} }); }); accept.setOnClickListener(v->{d.dismiss(); backgroundExecutor.execute(()->{ try{ JSONObject b=new JSONObject(); b.put("durationSec",300); JSONObject res=PkApi.post("/api/pk/invites/"+id+"/accept", b); if(res.optBoolean("ok",false)) uiHandler.post(()->openOrFinish(res.optString("matchId",""), res.optJSONObject("state"))); }catch(Exception ignored){} }); }); Window w=d.getWindow(); if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setDimAmount(.68f); w.setLayout(Math.min((int)(getResources().getDisplayMetrics().widthPixels*.90f),Ui.dp(this,430)),-2);} d.show(); }

    /**
     * When the match belongs to this screen's room, the screen just closes back to the room. For
     * example, room "r1" with state roomId "r1" closes the screen, while a null state opens the
     * battle.
     */
    private void openOrFinish(String matchId, JSONObject state){ if (roomContext && !roomId.isEmpty() && state != null && roomId.equals(state.optString("roomId",""))) { closeToRoom(); return; } openBattle(matchId); }
    /**
     * An empty or null matchId returns without setting the guard. Finishing after the start
     * removes this picker from the back stack.
     */
    private void openBattle(String matchId){ if(matchId==null||matchId.isEmpty()||battleOpening) return; battleOpening=true; Intent i=new Intent(this, PkBattleActivity.class); i.putExtra("pkMatchId", matchId); startActivity(i); finish(); }

    /**
     * Ignores taps while a search dialog is already showing.
     */
    private void startAutoMatch() {
        if (autoDialog != null && autoDialog.isShowing()) return;
        autoDialog = new Dialog(this); autoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER);
        panel.setPadding(Ui.dp(this,24),Ui.dp(this,24),Ui.dp(this,24),Ui.dp(this,20)); panel.setBackground(StatusUi.vibrantBg(this,Premium3D.GOLD,Premium3D.ORANGE,24));
        ProgressBar bar=new ProgressBar(this); bar.setIndeterminateTintList(ColorStateList.valueOf(Color.BLACK)); panel.addView(bar,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42)));
        TextView title=Ui.text(this,"AUTO MATCH · MY COUNTRY",12,Color.BLACK,true); title.setGravity(Gravity.CENTER); title.setPadding(0,Ui.dp(this,12),0,Ui.dp(this,4)); panel.addView(title);
        TextView note=Ui.text(this,"Finding a player from your country…",11,Lux.alpha(Color.BLACK,200)); note.setGravity(Gravity.CENTER); panel.addView(note);
        TextView cancel=Ui.text(this,"CANCEL",11,Color.BLACK,true); cancel.setGravity(Gravity.CENTER); cancel.setPadding(0,Ui.dp(this,16),0,0); cancel.setOnClickListener(v->cancelAutoMatch()); panel.addView(cancel);
        // The dialog cannot be cancelled with back or an outside tap, so only CANCEL or a result
        // ends it. The dismiss listener clears the field however it closes.
        autoDialog.setContentView(panel); autoDialog.setCancelable(false); autoDialog.setOnDismissListener(d -> autoDialog = null); autoDialog.show(); Window w=autoDialog.getWindow(); if(w!=null){ w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setLayout((int)(getResources().getDisplayMetrics().widthPixels*.84f), ViewGroup.LayoutParams.WRAP_CONTENT); w.setGravity(Gravity.CENTER); }
        // Three outcomes: matched opens the battle, waiting starts polling, and anything else
        // cancels, which also sends the dequeue request. A toast appears only when the request
        // threw, so a reply that is neither matched nor waiting closes the dialog silently.
        autoPolling=true; backgroundExecutor.execute(()->{ JSONObject res=null; String error=null; try{ res=PkApi.post("/api/pk/auto", new JSONObject()); }catch(Exception e){ error=e.getMessage(); } JSONObject result=res; String err=error; uiHandler.post(()->{ if(!autoPolling) return; if(result!=null&&result.optBoolean("matched",false)){ finishAutoMatch(result.optString("matchId","")); } else if(result!=null&&result.optBoolean("waiting",false)){ pollAutoMatch(); } else { cancelAutoMatch(); if(err!=null) ApiClient.toast(this,err); } }); }); }

    /**
     * Each tick runs 2000 ms after the previous reply, so polls never overlap. Any active match
     * with a non-empty matchId ends the search. The chain stops when autoPolling is cleared or the
     * activity is finishing.
     */
    private void pollAutoMatch(){ uiHandler.postDelayed(()->{ if(!autoPolling||isFinishing()) return; backgroundExecutor.execute(()->{ JSONObject active=null; try{ active=PkApi.active(); }catch(Exception ignored){} JSONObject activeFound=active; uiHandler.post(()->{ if(!autoPolling) return; if(activeFound!=null&&!activeFound.optString("matchId","").isEmpty()){ finishAutoMatch(activeFound.optString("matchId","")); } else pollAutoMatch(); }); }); },2000); }
    /**
     * The flag is cleared first so an in-flight poll reply is ignored. The field is nulled before
     * dismissing so the guard in startAutoMatch reads no dialog.
     */
    private void finishAutoMatch(String matchId){ autoPolling=false; if(autoDialog!=null){ Dialog d=autoDialog; autoDialog=null; try{d.dismiss();}catch(Exception ignored){} } openBattle(matchId); }
    /**
     * The DELETE asks the server to drop this player from the auto queue, and any failure is
     * ignored.
     */
    private void cancelAutoMatch(){ autoPolling=false; if(autoDialog!=null){ Dialog d=autoDialog; autoDialog=null; try{d.dismiss();}catch(Exception ignored){} } backgroundExecutor.execute(()->{ try{ ApiClient.delete("/api/pk/auto"); }catch(Exception ignored){} }); }
    /**
     * The dequeue call uses its own thread because shutdownNow below discards tasks still queued
     * on the executor, which could drop it. After that, the socket disconnects, running work is
     * interrupted, and pending handler callbacks are removed.
     */
    @Override protected void onDestroy(){ if(autoPolling||autoDialog!=null){ autoPolling=false; if(autoDialog!=null){ Dialog d=autoDialog; autoDialog=null; try{d.dismiss();}catch(Exception ignored){} } new Thread(()->{ try{ ApiClient.delete("/api/pk/auto"); }catch(Exception ignored){} }).start(); } super.onDestroy(); try{ if(socket!=null) socket.disconnect(); }catch(Exception ignored){} backgroundExecutor.shutdownNow(); uiHandler.removeCallbacksAndMessages(null); }
}
