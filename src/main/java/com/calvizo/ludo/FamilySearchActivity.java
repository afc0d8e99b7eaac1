/*
 * Shows a family search screen: a query box and Search pill above a scrolling result column, with
 * the first search run as soon as the screen is built. Each search is queued on a single
 * background thread, and the parsed results are drawn back on the UI thread through runOnUiThread.
 * Each result row opens the members screen, its avatar opens the owner's profile, and its action
 * area offers chat for joined families or a join request otherwise. A successful join reloads the
 * list, so the row then shows its new state. The worker is shut down in onDestroy, and join checks
 * this before it reloads.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilySearchActivity extends BaseActivity {
    /**
     * A single thread keeps searches and join requests in the order they were queued, so an older
     * search cannot finish after a newer one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private EditText query;
    private LinearLayout col;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        Session.load(this);
        LinearLayout root = Premium3D.screen(this, Premium3D.PURPLE, Premium3D.CYAN);
        root.addView(Premium3D.header(this, "DISCOVER", "Search Families",
                "Find a family and join their circle", "🔎", this::finish,
                Premium3D.PURPLE, Premium3D.CYAN));

        LinearLayout searchWrap = Premium3D.card(this, Premium3D.CYAN, Premium3D.PURPLE);
        searchWrap.setOrientation(LinearLayout.HORIZONTAL);
        searchWrap.setGravity(Gravity.CENTER_VERTICAL);
        searchWrap.setPadding(Ui.dp(this,12),Ui.dp(this,7),Ui.dp(this,7),Ui.dp(this,7));
        query=new EditText(this); query.setHint("Family name"); query.setHintTextColor(ThemeColors.TEXT_MUTED);
        query.setTextColor(Color.WHITE); query.setSingleLine(true); query.setBackground(null);
        query.setPadding(Ui.dp(this,9),0,Ui.dp(this,9),0);
        searchWrap.addView(query, Ui.weight());
        TextView go=Premium3D.pill(this,"Search",Premium3D.CYAN,Premium3D.BLUE,true); go.setOnClickListener(v->load());
        LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-2,-2); gp.setMargins(Ui.dp(this,8),0,0,0); searchWrap.addView(go,gp);
        LinearLayout.LayoutParams swp=new LinearLayout.LayoutParams(-1,-2); swp.setMargins(Ui.dp(this,14),0,Ui.dp(this,14),Ui.dp(this,10));
        root.addView(searchWrap,swp);

        // The column shows a loading text until load, called at the end of onCreate, replaces it.
        ScrollView s=new ScrollView(this); col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),Ui.dp(this,24));
        col.addView(Ui.text(this,"Loading families...",14,ThemeColors.TEXT_MUTED)); s.addView(col); root.addView(s,new LinearLayout.LayoutParams(-1,-1));
        setContentView(root); load();
    }

    /**
     * Replaces the column with a status line at once, then fetches on the worker thread; the query
     * is read here on the UI thread before the task is queued.
     */
    private void load(){
        col.removeAllViews();
        col.addView(Ui.text(this,"Searching...",14,ThemeColors.TEXT_MUTED));
        String q=query.getText().toString().trim();
        executor.execute(()->{ try{
            // An empty query sends no q parameter at all, so the server gets the plain search
            // path; otherwise the trimmed text is URL-encoded, e.g. a query with a space is sent
            // as q=a+b.
            String url="/api/families/search"+(q.isEmpty()?"":"?q="+URLEncoder.encode(q));
            // A missing "families" key gives null here, which is shown the same way as an empty
            // array.
            JSONArray arr=new JSONObject(ApiClient.get(url)).optJSONArray("families");
            runOnUiThread(()->{ col.removeAllViews();
                col.addView(Premium3D.section(this,"RESULTS", Premium3D.PURPLE));
                // The return only leaves this UI lambda, so the RESULTS header stays above the
                // empty message.
                if(arr==null||arr.length()==0){ col.addView(Ui.text(this,"No families found.",14,ThemeColors.TEXT_MUTED)); return; }
                // Entries that are not JSON objects are skipped silently rather than failing the
                // whole list.
                for(int i=0;i<arr.length();i++){ JSONObject o=arr.optJSONObject(i); if(o!=null) col.addView(familyRow(o)); }
                Premium3D.enterTab(col); }); }
            catch(Exception e){ runOnUiThread(()->{col.removeAllViews();col.addView(Ui.text(this,"Search failed.",14,ThemeColors.TEXT_MUTED));}); } });
    }

    private LinearLayout configAction(JSONObject family){
        LinearLayout wrap=new LinearLayout(this); wrap.setOrientation(LinearLayout.HORIZONTAL); wrap.setGravity(Gravity.CENTER_VERTICAL);
        // A joined family gets a chat button and a member badge; every other family gets one chip
        // whose text, colours and bold style depend on "pending".
        if(family.optBoolean("joined",false)){
            FrameLayout chatBox=new FrameLayout(this); chatBox.setBackground(Premium3D.glassBg(this,Premium3D.CYAN,Premium3D.PURPLE,20));
            chatBox.setContentDescription("Open family chat");
            PremiumIcons chat=new PremiumIcons(this); chat.setIcon(2); chatBox.addView(chat,new FrameLayout.LayoutParams(Ui.dp(this,24),Ui.dp(this,24),Gravity.CENTER));
            String fid=family.optString("id",""), fname=family.optString("name","Family");
            // The id and name are copied into finals so the click handler does not read the JSON
            // later; a missing name is sent as "Family".
            chatBox.setOnClickListener(v->{ Intent i=new Intent(this,FamilyChatActivity.class); i.putExtra("familyId",fid); i.putExtra("familyName",fname); startActivity(i); });
            wrap.addView(chatBox,new LinearLayout.LayoutParams(Ui.dp(this,40),Ui.dp(this,40)));
            TextView memberBadge=Ui.text(this,"✓ Member",11,ThemeColors.GREEN_ONLINE,true); Ui.chip(memberBadge);
            memberBadge.setBackground(Premium3D.glassBg(this,Premium3D.GREEN,Premium3D.TEAL,14));
            LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-2,-2); sp.setMargins(Ui.dp(this,8),0,0,0); wrap.addView(memberBadge,sp);
        } else {
            // A pending request shows "⏳ Pending" in secondary colour without bold; otherwise
            // "Join" is black and bold.
            TextView act=Ui.text(this,family.optBoolean("pending",false)?"⏳ Pending":"Join",12,
                    family.optBoolean("pending",false)?ThemeColors.TEXT_SECONDARY:Color.BLACK,!family.optBoolean("pending",false));
            Ui.chip(act);
            act.setBackground(Premium3D.glassBg(this,
                    family.optBoolean("pending",false)?Premium3D.PURPLE:Premium3D.GOLD,
                    family.optBoolean("pending",false)?Premium3D.CYAN:Premium3D.ORANGE,16));
            Premium3D.press(act);
            // The click handler is attached in both the pending and join states, so tapping
            // Pending sends the join request again.
            act.setOnClickListener(v->join(family.optString("id",""))); wrap.addView(act);
        }
        return wrap;
    }

    private LinearLayout familyRow(JSONObject family){
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(10,10,10,10);
        Premium3D.styleCard(row, Premium3D.PURPLE, Premium3D.CYAN);
        Premium3D.press(row);
        row.setClipChildren(false);
        // Missing owner fields fall back to empty strings, which turn off the matching parts of
        // the subtitle below and the profile link.
        String ownerId=family.optString("ownerId","");
        String ownerName=family.optString("ownerName","");
        String ownerIdNum=family.optString("ownerUserIdNum","");
        CircleAvatar avatar=new CircleAvatar(this); avatar.setRing(Premium3D.CYAN, 1.8f, 3f);
        // Without an owner name, the avatar is built from the family name instead.
        avatar.setAvatar(ownerName.isEmpty()?family.optString("name","Family"):ownerName,
                family.optString("ownerAvatarUrl",""));
        LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(Ui.dp(this,64),Ui.dp(this,64)); alp.rightMargin=Ui.dp(this,12);
        row.addView(avatar,alp);
        avatar.setOnClickListener(v->openOwnerProfile(ownerId));
        LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); String sub=family.optInt("members",0)+" members";
        col.addView(Ui.text(this,family.optString("name","Family"),16,Color.WHITE,true));
        // Subtitle parts are added in a fixed order: owner, member count, lock for private
        // families, owner ID line, description line. With an owner name, 12 members and private
        // privacy, the first line is "Owner <name> · 12 members  🔒".
        if(!ownerName.isEmpty()) sub="Owner "+ownerName+" · "+sub;
        if("private".equals(family.optString("privacy"))) sub+="  🔒";
        if(!ownerIdNum.isEmpty()) sub+="\nOwner ID "+ownerIdNum;
        if(!family.optString("description","").isEmpty()) sub+="\n"+family.optString("description");
        col.addView(Ui.text(this,sub,11.5f,ThemeColors.TEXT_MUTED)); row.addView(col,Ui.weight());
        row.addView(configAction(family));
        String fid=family.optString("id",""), fname=family.optString("name","Family");
        row.setOnClickListener(v->{ Intent i=new Intent(this,FamilyMembersActivity.class); i.putExtra("familyId",fid); i.putExtra("familyName",fname); startActivity(i); });
        return Ui.margin(this,row,0,Ui.dp(this,8));
    }

    /**
     * Does nothing when the family carries no ownerId, so tapping such an avatar has no effect.
     */
    private void openOwnerProfile(String userId){
        if(userId==null||userId.isEmpty()) return;
        Intent i=new Intent(this,ProfileActivity.class);
        i.putExtra("userId",userId);
        startActivity(i);
    }

    /**
     * Posts an empty JSON body; the reply's "ok" flag decides between a status toast with reload
     * and the server's "error" text, with "Failed" as the fallback.
     */
    private void join(String familyId){ executor.execute(()->{ try{
        JSONObject o=new JSONObject(ApiClient.post("/api/families/"+familyId+"/join", new JSONObject()));
        runOnUiThread(()->{ String st=o.optString("status","");
            if(o.optBoolean("ok")){
                if("pending".equals(st)) ApiClient.toast(this,"Request sent — awaiting approval");
                else if("joined".equals(st)) ApiClient.toast(this,"Joined family");
                else ApiClient.toast(this,st.equals("member")?"Already a member":"Done");
                // Skips the reload after onDestroy has shut the worker down.
                if(!executor.isShutdown()) load();
            } else ApiClient.toast(this,o.optString("error","Failed")); }); }
        catch(Exception e){ runOnUiThread(()->ApiClient.toast(this,"Network error")); } }); }

    /**
     * shutdownNow interrupts the running task and drops queued ones, but a UI callback already
     * posted may still run.
     */
    @Override protected void onDestroy(){ super.onDestroy(); executor.shutdownNow(); }
}
