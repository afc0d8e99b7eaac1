/*
 * Builds an invite screen for the signed-in official account, offering one-time web invite links
 * and direct App ID invites. onCreate shows a loading card, then loadPlan fetches the account's
 * tag and invite plan and re-renders. Agency accounts get a fixed host flow; other accounts get
 * one card per plan entry. Each card's buttons set activeChildRole and activeChildLabel, which
 * later lookup, send, create and revoke calls read to pick their endpoint. Every network call runs
 * on the single-thread executor, so calls run one at a time in tap order, and each result is
 * posted back with runOnUiThread.
 */
package com.calvizo.ludo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates web invite links and direct App ID invites for the signed-in official account.
 */
public class AgencyInviteActivity extends BaseActivity {

    /**
     * Single worker thread shared by all API calls; it is shut down in onDestroy, which interrupts
     * any queued or running request.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout content;
    /**
     * inviteUrl holds the last created link; the copy and share buttons read it, not the url
     * passed to showLink.
     */
    private EditText idInput; private LinearLayout idDetails; private String inviteUrl = "";
    private String myTag = ""; private JSONArray myPlan = new JSONArray();
    /**
     * Stays false until the first loadPlan result arrives, so renderIntro can tell "still loading"
     * apart from "loaded with an empty plan".
     */
    private boolean planLoaded = false;
    /**
     * Role sent to the server; "host" selects the agency endpoints, and any other value goes to
     * the generic endpoints as a childRole parameter.
     */
    private String activeChildRole = "host"; private String activeChildLabel = "Host";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); Session.load(this);
        LinearLayout root = OfficialUi.screen(this);
        root.addView(OfficialUi.header(this, "Invite Link", "App ID invite or web invite link"));
        ScrollView sc = new ScrollView(this); sc.setClipToPadding(false);
        content = OfficialUi.content(this); sc.addView(content, new FrameLayout.LayoutParams(-1,-2));
        root.addView(sc, new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);
        renderIntro();
        loadPlan();
    }

    private void loadPlan(){
        // If the request or JSON parse throws, tag stays "" and plan stays empty. The exception
        // message is used, or a default text when the message is null.
        io.execute(() -> { String tag="";JSONArray plan=new JSONArray();String error=null;try{JSONObject me=new JSONObject(ApiClient.getStrict("/api/official/me"));tag=me.optString("tag","");JSONArray p=me.optJSONArray("invitePlan");if(p!=null)plan=p;}catch(Exception e){error=e.getMessage()==null?"Could not load invite options":e.getMessage();}
            // Values are copied into final locals so the UI lambda can capture them. The error is
            // shown only when no plan arrived. planLoaded is set even on failure, so a failed load
            // falls through to renderGenericPlan and shows its "NO INVITE LINKS" card.
            String ft=tag;JSONArray fp=plan;String fe=error;runOnUiThread(()->{ if(isFinishing()||isDestroyed())return; if(fe!=null&&fp.length()==0)ApiClient.toast(this,fe); myTag=ft;myPlan=fp;planLoaded=true; if("agency".equals(ft)){activeChildRole="host";activeChildLabel="Host";} renderIntro(); });});
    }

    private void renderIntro() {
        content.removeAllViews();
        // This branch is taken while the first load is pending. loadPlan calls renderIntro again
        // when it finishes, which replaces the loading card.
        if(!planLoaded){LinearLayout load=OfficialUi.card(this);load.addView(OfficialUi.text(this,"Loading invite options…",13,ThemeColors.TEXT_MUTED,false));content.addView(load);return;}
        if(!"agency".equals(myTag)){renderGenericPlan();return;}
        // Going back to this screen always resets the agency flow to the host role. A role picked
        // earlier from a plan card cannot leak into it.
        activeChildRole="host";activeChildLabel="Host";
        LinearLayout card = OfficialUi.card(this);
        TextView h = OfficialUi.text(this, "AGENCY INVITE", 10, ThemeColors.GOLD_BRIGHT, true); h.setLetterSpacing(0.14f); card.addView(h);
        TextView t = OfficialUi.text(this, "Invite hosts to your agency", 21, Color.WHITE, true); t.setPadding(0,OfficialUi.dp(this,5),0,0); card.addView(t);
        TextView n = OfficialUi.text(this, "Create a shareable link, or send a direct ID invite. Both go through Official Messages approval and device scan.", 12, ThemeColors.TEXT_MUTED, false);
        n.setPadding(0,OfficialUi.dp(this,7),0,OfficialUi.dp(this,6)); n.setLineSpacing(OfficialUi.dp(this,3),1f); card.addView(n);

        TextView create = OfficialUi.action(this, "CREATE INVITE LINK", ThemeColors.CYAN_BRIGHT, 0xFF06131F);
        create.setOnClickListener(v -> createLink(create)); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);
        cp.topMargin=OfficialUi.dp(this,16); card.addView(create,cp);
        TextView idInvite = OfficialUi.action(this, "ID INVITE · SEND TO A USER", ThemeColors.GOLD_BRIGHT, 0xFF16002F);
        idInvite.setOnClickListener(v -> renderIdInvite()); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(-1,-2); ip.topMargin=OfficialUi.dp(this,9); card.addView(idInvite,ip);
        content.addView(card);
        content.addView(OfficialUi.text(this, "Link: expires 5 min after first open (24h if unopened). ID invite: target approves in Official Messages.", 10.5f, ThemeColors.TEXT_MUTED, false));
    }

    /**
     * Rebuilds the content area, so idInput and idDetails are recreated on every call. Any earlier
     * typed ID or lookup result is dropped.
     */
    private void renderIdInvite() {
        content.removeAllViews();
        LinearLayout card = OfficialUi.card(this);
        TextView back=OfficialUi.text(this,"‹  INVITE OPTIONS",10,ThemeColors.CYAN_BRIGHT,true);back.setPadding(0,0,0,OfficialUi.dp(this,8));back.setOnClickListener(v->renderIntro());card.addView(back);
        TextView h = OfficialUi.text(this, "ID INVITE", 10, ThemeColors.GOLD_BRIGHT, true); h.setLetterSpacing(0.14f); card.addView(h);
        card.addView(OfficialUi.text(this, "Invite "+activeChildLabel+" · one ID", 21, Color.WHITE, true));
        card.addView(OfficialUi.text(this, "Enter the User ID. Their name, age, gender and country flag will be checked before sending.", 12, ThemeColors.TEXT_MUTED, false));
        idInput=new EditText(this);idInput.setHint("Enter User ID number");idInput.setHintTextColor(ThemeColors.TEXT_MUTED);idInput.setTextColor(Color.WHITE);idInput.setTextSize(14);idInput.setSingleLine(true);idInput.setInputType(InputType.TYPE_CLASS_NUMBER);idInput.setPadding(OfficialUi.dp(this,14),OfficialUi.dp(this,11),OfficialUi.dp(this,14),OfficialUi.dp(this,11));GradientDrawable ibg=new GradientDrawable();ibg.setColor(ThemeColors.CARD_NAVY);ibg.setCornerRadius(OfficialUi.dp(this,14));ibg.setStroke(OfficialUi.dp(this,1),ThemeColors.BORDER_LIGHT);idInput.setBackground(ibg);LinearLayout.LayoutParams ilp=new LinearLayout.LayoutParams(-1,-2);ilp.topMargin=OfficialUi.dp(this,14);card.addView(idInput,ilp);
        TextView check=OfficialUi.action(this,"CHECK ID",ThemeColors.CYAN_BRIGHT,0xFF06131F);check.setOnClickListener(v->lookupId(check));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);cp.topMargin=OfficialUi.dp(this,9);card.addView(check,cp);
        idDetails=new LinearLayout(this);idDetails.setOrientation(LinearLayout.VERTICAL);card.addView(idDetails,new LinearLayout.LayoutParams(-1,-2));
        content.addView(card);
    }

    /**
     * The role is read on the UI thread before the task is queued, so the request path matches the
     * role shown on screen. A non-host lookup, for example, adds childRole=... and ident=... as
     * query parameters. The button is re-enabled on every outcome. The toast shows the exception
     * message first, then the server's "error" field, then a default.
     */
    private void lookupId(TextView button){String ident=idInput==null?"":idInput.getText().toString().trim();if(ident.isEmpty()){ApiClient.toast(this,"Enter a User ID");return;}button.setEnabled(false);button.setText("CHECKING…");if(idDetails!=null)idDetails.removeAllViews();String role=activeChildRole;io.execute(()->{String error=null;JSONObject res=null;try{String path="host".equals(role)?"/api/official/agencies/id-invite/lookup?ident="+Uri.encode(ident):"/api/official/invite/id/lookup?childRole="+Uri.encode(role)+"&ident="+Uri.encode(ident);res=new JSONObject(ApiClient.getStrict(path));}catch(Exception e){error=e.getMessage()==null?"ID not found":e.getMessage();}JSONObject data=res;String err=error;runOnUiThread(()->{button.setEnabled(true);button.setText("CHECK ID");if(data!=null&&data.optBoolean("ok",false))showIdTarget(data);else ApiClient.toast(this,err!=null?err:data!=null?data.optString("error","ID not found"):"ID not found");});});}
    /**
     * The displayed ID falls back from "userIdNum" to "id". A JSON null age shows as "—", and
     * eligible defaults to true when absent. When eligible is false, only the reason is shown and
     * no send button is added, so an ineligible ID cannot be sent from here. The send button
     * captures this idNum and name.
     */
    private void showIdTarget(JSONObject data){if(idDetails==null)return;idDetails.removeAllViews();JSONObject target=data.optJSONObject("target");if(target==null){ApiClient.toast(this,"ID not found");return;}String name=target.optString("name","WaraChat user"),idNum=target.optString("userIdNum",target.optString("id","")),age=target.isNull("age")?"—":target.optString("age","—"),gender=target.optString("gender","—"),country=target.optString("countryCode",""),flag=Badges.flag(country);boolean eligible=data.optBoolean("eligible",true);String reason=data.optString("reason","");LinearLayout card=OfficialUi.card(this);card.setOrientation(LinearLayout.HORIZONTAL);card.setGravity(Gravity.CENTER_VERTICAL);card.addView(OfficialUi.avatar(this,name,target.optString("avatarUrl",""),54),new LinearLayout.LayoutParams(OfficialUi.dp(this,54),OfficialUi.dp(this,54)));LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setPadding(OfficialUi.dp(this,12),0,0,0);col.addView(OfficialUi.text(this,name,16,Color.WHITE,true));col.addView(OfficialUi.text(this,"ID "+idNum+"  ·  Age "+age+"  ·  "+gender+(!flag.isEmpty()?"  ·  "+flag:""),11.5f,ThemeColors.TEXT_MUTED,false));card.addView(col,new LinearLayout.LayoutParams(0,-2,1));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);cp.topMargin=OfficialUi.dp(this,10);idDetails.addView(card,cp);if(!eligible){TextView blocked=OfficialUi.text(this,reason.isEmpty()?"This ID cannot be invited right now.":reason,11,ThemeColors.RED_ERROR,true);blocked.setPadding(0,OfficialUi.dp(this,8),0,0);idDetails.addView(blocked);return;}TextView send=OfficialUi.action(this,"SEND INVITE · "+name,ThemeColors.GREEN_ONLINE,0xFF04160D);send.setOnClickListener(v->sendIdInvite(idNum,name,send));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,-2);sp.topMargin=OfficialUi.dp(this,10);idDetails.addView(send,sp);}
    /**
     * The host endpoint takes only "ident"; other roles also carry "childRole" in the body. A
     * response with ok false counts as failure and shows its "error" text. On success the button
     * ends disabled with the waiting text, which blocks a second send for the same lookup.
     */
    private void sendIdInvite(String idNum,String name,TextView button){button.setEnabled(false);button.setText("SENDING…");String role=activeChildRole;io.execute(()->{boolean ok=false;String error=null;try{JSONObject body=new JSONObject();body.put("ident",idNum);String path="host".equals(role)?"/api/official/agencies/id-invite":"/api/official/invite/id";if(!"host".equals(role))body.put("childRole",role);JSONObject res=new JSONObject(ApiClient.postStrict(path,body));ok=res.optBoolean("ok",false);if(!ok)error=res.optString("error","Could not send invite");}catch(Exception e){error=e.getMessage()!=null?e.getMessage():"Could not send invite";}boolean sent=ok;String err=error;runOnUiThread(()->{button.setEnabled(true);button.setText("SEND INVITE · "+name);if(sent){ApiClient.toast(this,"Invite sent · approval in Official Messages");button.setText("INVITE SENT · WAITING FOR APPROVAL");button.setEnabled(false);}else ApiClient.toast(this,err==null?"Could not send invite":err);});});}
    /**
     * Plan entries that are not objects, or that have an empty childRole, are skipped; the label
     * defaults to the childRole. Locale.US keeps the upper-casing of labels the same on every
     * device locale. Both buttons on a card store that card's role and label before acting, so
     * later calls use them.
     */
    private void renderGenericPlan(){content.removeAllViews();if(myPlan.length()==0){LinearLayout empty=OfficialUi.card(this);empty.addView(OfficialUi.text(this,"NO INVITE LINKS",10,ThemeColors.GOLD_BRIGHT,true));empty.addView(OfficialUi.text(this,"This post cannot create an invite link.",13,Color.WHITE,true));content.addView(empty);return;}for(int i=0;i<myPlan.length();i++){JSONObject item=myPlan.optJSONObject(i);if(item==null)continue;String childRole=item.optString("childRole",""),label=item.optString("label",childRole);if(childRole.isEmpty())continue;LinearLayout card=OfficialUi.card(this);TextView h=OfficialUi.text(this,"INVITE "+label.toUpperCase(Locale.US),10,ThemeColors.GOLD_BRIGHT,true);h.setLetterSpacing(0.14f);card.addView(h);card.addView(OfficialUi.text(this,"Add a "+label,21,Color.WHITE,true));card.addView(OfficialUi.text(this,"App ID invite or a Google-style web link. Approval happens in Official Messages.",12,ThemeColors.TEXT_MUTED,false));TextView app=OfficialUi.action(this,label.toUpperCase(Locale.US)+" · APP ID INVITE",ThemeColors.GOLD_BRIGHT,0xFF16002F);app.setOnClickListener(v->{activeChildRole=childRole;activeChildLabel=label;renderIdInvite();});LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(-1,-2);ap.topMargin=OfficialUi.dp(this,14);card.addView(app,ap);TextView web=OfficialUi.action(this,label.toUpperCase(Locale.US)+" · WEB LINK",ThemeColors.CYAN_BRIGHT,0xFF06131F);web.setOnClickListener(v->{activeChildRole=childRole;activeChildLabel=label;createLink(web);});LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(-1,-2);wp.topMargin=OfficialUi.dp(this,9);card.addView(web,wp);content.addView(card);}}
    private void createLink(TextView button) {
        // The original caption is saved so it can be restored after the request. This method is
        // shared by the agency button and every plan card's web button.
        String role=activeChildRole,caption=button.getText().toString(); button.setEnabled(false); button.setText("CREATING…");
        io.execute(() -> { String url=null,err=null; try{
            JSONObject body=new JSONObject();String path="host".equals(role)?"/api/official/invite":"/api/official/invite-link";if(!"host".equals(role))body.put("childRole",role);
            JSONObject o = new JSONObject(ApiClient.postStrict(path, body));
            // A path starting with "http" is used as given; otherwise it is appended to the server
            // base URL. For example, "/i/abc" becomes baseUrl() + "/i/abc".
            if(o.optBoolean("ok",false)){String p=o.optString("urlPath","");url=p.startsWith("http")?p:ServerConfig.baseUrl()+p;} else err=o.optString("error","Could not create invite link");
        }catch(ApiClient.ApiException e){err=e.getMessage()!=null?e.getMessage():"Could not create invite link";}catch(Exception e){err="Network error";}
            // Only a non-empty URL replaces the screen and is stored in inviteUrl before showLink
            // runs. Otherwise the caller's screen stays as it was and a toast explains why.
            String finalUrl=url,finalErr=err; runOnUiThread(()->{button.setEnabled(true);button.setText(caption);if(finalUrl!=null&&!finalUrl.isEmpty()){inviteUrl=finalUrl;showLink(finalUrl);}else ApiClient.toast(this,finalErr==null?"Could not create invite link":finalErr);});});
    }

    private void showLink(String url) {
        content.removeAllViews();
        LinearLayout card = OfficialUi.card(this);
        TextView h=OfficialUi.text(this,"YOUR INVITE LINK",10,ThemeColors.GREEN_ONLINE,true);h.setLetterSpacing(0.14f);card.addView(h);
        TextView link=OfficialUi.text(this,url,12.5f,ThemeColors.CYAN_BRIGHT,false);link.setTextIsSelectable(true);link.setPadding(OfficialUi.dp(this,10),OfficialUi.dp(this,10),OfficialUi.dp(this,10),OfficialUi.dp(this,10));link.setBackground(ApiClient.roundCard(ThemeColors.BG_NAVY2,OfficialUi.dp(this,12)));LinearLayout.LayoutParams up=new LinearLayout.LayoutParams(-1,-2);up.topMargin=OfficialUi.dp(this,8);card.addView(link,up);
        LinearLayout buttons=new LinearLayout(this);buttons.setGravity(Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,-2);bp.topMargin=OfficialUi.dp(this,12);
        TextView copy=OfficialUi.action(this,"COPY",ThemeColors.GOLD_BRIGHT,0xFF16002F);copy.setOnClickListener(v->{ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(cm!=null)cm.setPrimaryClip(ClipData.newPlainText("WaraChat Agency Invite",inviteUrl));ApiClient.toast(this,"Invite link copied");});buttons.addView(copy,new LinearLayout.LayoutParams(0,-2,1));
        // The share text includes activeChildLabel, which is still the label of the role the link
        // was created for.
        TextView share=OfficialUi.action(this,"SHARE",ThemeColors.CYAN_BRIGHT,0xFF06131F);share.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(Intent.EXTRA_TEXT,"Join my official WaraChat "+activeChildLabel+" invite:\n"+inviteUrl);startActivity(Intent.createChooser(i,"Share agency invite"));});LinearLayout.LayoutParams shp=new LinearLayout.LayoutParams(0,-2,1);shp.leftMargin=OfficialUi.dp(this,8);buttons.addView(share,shp);card.addView(buttons,bp);
        TextView revoke=OfficialUi.text(this,"REVOKE THIS LINK",11,ThemeColors.RED_ERROR,true);revoke.setGravity(Gravity.CENTER);revoke.setPadding(0,OfficialUi.dp(this,14),0,OfficialUi.dp(this,4));revoke.setOnClickListener(v->revoke(revoke));card.addView(revoke);
        TextView options=OfficialUi.text(this,"‹  BACK TO INVITE OPTIONS",10.5f,ThemeColors.CYAN_BRIGHT,true);options.setGravity(Gravity.CENTER);options.setPadding(0,OfficialUi.dp(this,8),0,0);options.setOnClickListener(v->renderIntro());card.addView(options);
        content.addView(card);
    }

    /**
     * Deletes the current role's link, reading the role at tap time; the host flow uses the plain
     * invite endpoint. Both a false ok and a thrown error give the same toast. Only success
     * returns to the intro screen.
     */
    private void revoke(TextView view){String role=activeChildRole;io.execute(()->{try{String path="host".equals(role)?"/api/official/invite":"/api/official/invite-link?childRole="+Uri.encode(role);boolean ok=new JSONObject(ApiClient.delete(path)).optBoolean("ok",false);runOnUiThread(()->{if(ok){ApiClient.toast(this,"Invite link revoked");renderIntro();}else ApiClient.toast(this,"Could not revoke link");});}catch(Exception e){runOnUiThread(()->ApiClient.toast(this,"Could not revoke link"));}});}

    /**
     * shutdownNow stops further tasks from running after the screen is gone.
     */
    @Override protected void onDestroy(){super.onDestroy();io.shutdownNow();}
}
