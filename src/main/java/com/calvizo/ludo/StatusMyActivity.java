/*
 * Shows only the signed-in user's own status items as a scrollable list, with a bar at the bottom
 * for creating a text or photo status. load fetches the stories feed on a single background
 * executor, keeps only groups flagged as mine, flattens their items into the items field, and
 * render rebuilds the list from that field on the UI thread. Each row starts its own viewer-count
 * request, opens the viewer activity at its position, and offers a menu whose forward, save, share
 * and delete actions also run network or file work on the same executor. Results always return to
 * the UI through runOnUiThread.
 */
package com.calvizo.ludo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the user's own status updates. Pen adds a text status; camera adds a photo status. */
public class StatusMyActivity extends BaseActivity {
    /**
     * A single thread runs every network and file job in the order it was submitted. onDestroy
     * calls shutdownNow, so queued jobs are dropped once the activity is gone.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * render clears and refills this column. It stays null until onCreate builds it, and both
     * render and onResume check for that.
     */
    private LinearLayout col;
    /**
     * Holds the user's own status objects, flattened from the feed. It is replaced as a whole on
     * the UI thread after each successful load, and an item's position in it is the index passed
     * to the viewer activity.
     */
    private JSONArray items = new JSONArray();
    private String myName;

    @Override protected void onCreate(Bundle b) {
        // The session is loaded before any Session value is read in this activity.
        super.onCreate(b); Session.load(this); myName = Session.name();
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setClipChildren(false); root.setBackground(StatusUi.background(this, Premium3D.PINK, Premium3D.ORANGE, Premium3D.CYAN));
        root.addView(Premium3D.header(this, "STATUS STUDIO", "My Status", "Your updates, views and audience", "✦", this::finish, Premium3D.PINK, Premium3D.ORANGE));
        // The scroll view gets height 0 and weight 1, so it fills the space between the header and
        // the create bar. This keeps the bar pinned below the list.
        ScrollView sc = new ScrollView(this); col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),Ui.dp(this,24)); sc.addView(col); root.addView(sc, new LinearLayout.LayoutParams(-1,0,1));
        // Pen and camera create actions share one glass bar aligned to the end.
        LinearLayout fabs = new LinearLayout(this); fabs.setOrientation(LinearLayout.HORIZONTAL); fabs.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); fabs.setPadding(Ui.dp(this,6),Ui.dp(this,6),Ui.dp(this,6),Ui.dp(this,6)); fabs.setBackground(Premium3D.glassBg(this, Premium3D.CYAN, Premium3D.PINK, 34f)); fabs.setElevation(Ui.dp(this,11));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2); lp.gravity=Gravity.END; lp.setMargins(0,Ui.dp(this,6),Ui.dp(this,14),Ui.dp(this,12)); root.addView(fabs,lp);
        // Both create buttons open the same composer. Only the "mode" extra differs: "text" here
        // and "photo" on the camera button.
        FrameLayout pencil=StatusUi.iconCircle(this,R.drawable.ic_status_pen,Premium3D.CYAN,Premium3D.PURPLE,46,"Write a text status"); LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(Ui.dp(this,46),Ui.dp(this,46)); plp.rightMargin=Ui.dp(this,8); fabs.addView(pencil,plp); pencil.setOnClickListener(v->startActivity(new Intent(this,StatusComposerActivity.class).putExtra("mode","text")));
        FrameLayout camera=StatusUi.iconCircle(this,R.drawable.ic_attach_camera,Premium3D.PINK,Premium3D.ORANGE,58,"Add a photo status"); fabs.addView(camera,new LinearLayout.LayoutParams(Ui.dp(this,58),Ui.dp(this,58))); camera.setOnClickListener(v->startActivity(new Intent(this,StatusComposerActivity.class).putExtra("mode","photo")));
        // The content view is set before load starts, so render finds col already built.
        setContentView(root); load();
    }

    /**
     * Expects an object whose statuses array holds groups. Only groups with mine set to true
     * contribute, and their items arrays are joined in server order while null entries are
     * skipped. For example, groups [{mine:false,items:[a]},{mine:true,items:[b,c]}] give items
     * [b,c]. The finished array is swapped in only on the UI thread, so render never sees a
     * half-built list. Any network or JSON failure keeps the previous items and shows a toast.
     */
    private void load(){io.execute(()->{try{JSONArray g=new JSONObject(ApiClient.get("/api/stories")).optJSONArray("statuses"); JSONArray out=new JSONArray(); if(g!=null)for(int i=0;i<g.length();i++){JSONObject o=g.optJSONObject(i); if(o!=null&&o.optBoolean("mine",false)){JSONArray arr=o.optJSONArray("items"); if(arr!=null)for(int j=0;j<arr.length();j++){JSONObject it=arr.optJSONObject(j); if(it!=null)out.put(it);}}} JSONArray id=out; runOnUiThread(()->{items=id; render();});}catch(Exception e){runOnUiThread(()->ApiClient.toast(this,"Could not load statuses"));}});}
    /**
     * Rebuilds everything from scratch: it clears the column and adds the section title. An empty
     * list shows the prompt card and returns. Otherwise each non-null item becomes a row, and the
     * loop index goes to both statusRow and animateIn.
     */
    private void render(){ if(col==null)return; col.removeAllViews(); col.addView(Premium3D.section(this,"MY UPDATES",Premium3D.PINK)); if(items.length()==0){ LinearLayout empty=new LinearLayout(this); empty.setOrientation(LinearLayout.HORIZONTAL); empty.setGravity(Gravity.CENTER_VERTICAL); empty.setPadding(Ui.dp(this,15),Ui.dp(this,15),Ui.dp(this,15),Ui.dp(this,15)); empty.setBackground(StatusUi.vibrantBg(this,Premium3D.PURPLE,Premium3D.CYAN,20)); empty.setElevation(Ui.dp(this,6)); ImageView sp=new ImageView(this); sp.setImageResource(R.drawable.ic_status_sparkle); sp.setColorFilter(0xFFFFFFFF); LinearLayout.LayoutParams splp=new LinearLayout.LayoutParams(Ui.dp(this,30),Ui.dp(this,30)); splp.rightMargin=Ui.dp(this,12); empty.addView(sp,splp); TextView e=Ui.text(this,"No status yet.\nTap the pen or camera below to add your first update.",13,0xFFFFFFFF,true); e.setLineSpacing(0,1.12f); empty.addView(e,Ui.weight()); col.addView(empty); return;} for(int i=0;i<items.length();i++){JSONObject it=items.optJSONObject(i); if(it!=null){View row=statusRow(it,i); col.addView(row); StatusUi.animateIn(row,i);}}}

    /**
     * Text statuses take their colour from bgColor, falling back to PINK when it is missing or
     * invalid, and pair it with partnerColor. Other kinds cycle by index modulo 3: 0 gives
     * PINK/ORANGE, 1 gives CYAN/BLUE and 2 gives PURPLE/PINK, so index 4 gets CYAN/BLUE. A missing
     * kind counts as image.
     */
    private LinearLayout statusRow(JSONObject it,int index){ String id=it.optString("id",""), kind=it.optString("kind","image"), media=it.optString("mediaUrl",""), content=it.optString("content",""), created=it.optString("createdAt",""); int a="text".equals(kind)?parseColor(it.optString("bgColor",""),Premium3D.PINK):(index%3==0?Premium3D.PINK:index%3==1?Premium3D.CYAN:Premium3D.PURPLE), b="text".equals(kind)?StatusUi.partnerColor(a):(index%3==0?Premium3D.ORANGE:index%3==1?Premium3D.BLUE:Premium3D.PINK);
        LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(Ui.dp(this,12),Ui.dp(this,11),Ui.dp(this,11),Ui.dp(this,11)); r.setBackground(StatusUi.vibrantBg(this,a,b,22)); r.setElevation(Ui.dp(this,7)); Premium3D.press(r);
        // An image with a URL loads a remote thumbnail through abs. A video shows a centred play
        // icon on a dark card rather than a frame. Text content is laid over the coloured frame,
        // up to three lines. Any other case leaves an empty rounded view.
        FrameLayout thumb=new FrameLayout(this); thumb.setPadding(Ui.dp(this,2),Ui.dp(this,2),Ui.dp(this,2),Ui.dp(this,2)); thumb.setBackground(StatusUi.vibrantBg(this,a,b,15)); ImageView iv=new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setBackground(ApiClient.roundCard(ThemeColors.SHADOW,Ui.dp(this,12))); iv.setClipToOutline(true); if("image".equals(kind)&&media!=null&&!media.isEmpty()) ImageLoader.loadThumb(this,iv,abs(media)); else if("video".equals(kind)&&media!=null&&!media.isEmpty()){iv.setScaleType(ImageView.ScaleType.CENTER); iv.setPadding(Ui.dp(this,16),Ui.dp(this,16),Ui.dp(this,16),Ui.dp(this,16)); iv.setImageResource(R.drawable.ic_video_play); iv.setColorFilter(0xFFFFFFFF); iv.setBackground(ApiClient.roundCard(0xFF1B1430,Ui.dp(this,12)));} thumb.addView(iv,new FrameLayout.LayoutParams(-1,-1)); if("text".equals(kind)&&!content.isEmpty()){ TextView tt=Ui.text(this,content,10,0xFFFFFFFF,true); tt.setGravity(Gravity.CENTER); tt.setMaxLines(3); tt.setPadding(Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4)); tt.setShadowLayer(Ui.dp(this,4),0,0,Lux.alpha(ThemeColors.SHADOW,180)); thumb.addView(tt,new FrameLayout.LayoutParams(-1,-1)); }
        // The view tag shows placeholder text until the request on the next line finishes. The
        // subtitle joins the relative time with the privacy label, and privacy defaults to public.
        r.addView(thumb,new LinearLayout.LayoutParams(Ui.dp(this,58),Ui.dp(this,58))); LinearLayout col2=new LinearLayout(this); col2.setOrientation(LinearLayout.VERTICAL); col2.setPadding(Ui.dp(this,12),0,Ui.dp(this,6),0); TextView views=StatusUi.iconTag(this,R.drawable.ic_status_eye,"Loading views…",Premium3D.CYAN,Premium3D.BLUE); col2.addView(views); TextView sub=Ui.text(this,timeAgo(created)+" · "+privacyLabel(it.optString("privacy","public")),12,Lux.alpha(0xFFFFFFFF,208)); sub.setPadding(0,Ui.dp(this,4),0,0); col2.addView(sub); r.addView(col2,Ui.weight()); TextView menu=StatusUi.roundGlassButton(this,"⋮",Premium3D.PURPLE,Premium3D.CYAN,40); menu.setTextSize(19); menu.setTextColor(0xFFFFFFFF); r.addView(menu,new LinearLayout.LayoutParams(Ui.dp(this,40),Ui.dp(this,40)));
        // Each row sends its own viewers request on the shared executor, so counts fill in row by
        // row. The count is the length of the viewers array, with the singular "view" only when n
        // is 1. Any failure shows "0 views".
        io.execute(()->{try{JSONArray vs=new JSONObject(ApiClient.get("/api/stories/"+id+"/viewers")).optJSONArray("viewers"); int n=vs==null?0:vs.length(); runOnUiThread(()->views.setText(n+(n==1?" view":" views")));}catch(Exception e){runOnUiThread(()->views.setText("0 views"));}});
        // The row tap looks up the item's current position by id through indexOf and opens the
        // viewer for the signed-in user's statuses at that position.
        views.setOnClickListener(v->showViewers(id)); r.setOnClickListener(v->{Intent i=new Intent(this,StatusViewerActivity.class);i.putExtra("statusUserId",Session.userId());i.putExtra("statusUserName","My Status");i.putExtra("statusIndex",indexOf(it));startActivity(i);}); menu.setOnClickListener(v->showMenu(it)); return Ui.margin(this,r,0,Ui.dp(this,9)); }

    /**
     * Labels, icons and colour pairs are parallel arrays, and the chosen index drives the switch
     * below. Reordering an option means changing all four places together.
     */
    private void showMenu(JSONObject it){ String id=it.optString("id",""), kind=it.optString("kind","image"), media=it.optString("mediaUrl",""), content=it.optString("content",""); String[] labels={"Forward","Save","Share","Delete"}; int[] icons={R.drawable.ic_status_send,R.drawable.ic_download,R.drawable.ic_share,R.drawable.ic_status_trash}; int[][] cols={{Premium3D.CYAN,Premium3D.PURPLE},{Premium3D.GREEN,Premium3D.TEAL},{Premium3D.GOLD,Premium3D.ORANGE},{ThemeColors.RED_ERROR,Premium3D.PINK}};
        StatusDialogs.options(this,"Status options","Forward, save, share or delete",labels,icons,cols,index->{ switch(index){case 0:forward(it);break;case 1:saveMedia(kind,media);break;case 2:shareMedia(kind,media,content);break;case 3:confirmDelete(id);break;default:break;}}); }

    /**
     * The delete request runs only after the user confirms. The list is then refetched through
     * load rather than removing the row in place.
     */
    private void confirmDelete(String id){ StatusDialogs.confirm(this,"Delete status?","This status will be removed.","Delete",ThemeColors.RED_ERROR,Premium3D.PINK,()->io.execute(()->{ApiClient.delete("/api/stories/"+id); runOnUiThread(this::load);})); }
    /**
     * Friends are fetched first, and an empty or missing list ends with a toast. Names and ids are
     * built in step, so dialog position w maps to ids.get(w). A text status sends only its
     * content. Any other kind sends mediaUrl with its kind as mediaType, plus the caption when it is
     * non-empty, to the messages endpoint for that friend's id.
     */
    private void forward(JSONObject it){ String kind=it.optString("kind","image"), media=it.optString("mediaUrl",""), content=it.optString("content",""); io.execute(()->{try{JSONArray f=new JSONObject(ApiClient.get("/api/friends")).optJSONArray("friends"); if(f==null||f.length()==0){runOnUiThread(()->ApiClient.toast(this,"No friends to forward to"));return;} java.util.List<String>names=new java.util.ArrayList<>(),ids=new java.util.ArrayList<>(); for(int i=0;i<f.length();i++){JSONObject o=f.optJSONObject(i); if(o!=null){names.add(o.optString("name","User"));ids.add(o.optString("id",""));}} runOnUiThread(()->new AlertDialog.Builder(this).setTitle("Forward to").setItems(names.toArray(new String[0]),(d,w)->{ String fid=ids.get(w); io.execute(()->{try{JSONObject body=new JSONObject(); if("text".equals(kind))body.put("content",content); else{body.put("mediaUrl",media);body.put("mediaType",kind); if(!content.isEmpty())body.put("content",content);} ApiClient.post("/api/messages/"+fid,body); runOnUiThread(()->ApiClient.toast(this,"Forwarded"));}catch(Exception e){runOnUiThread(()->ApiClient.toast(this,"Could not forward"));}});}).setNegativeButton("Cancel",null).show());}catch(Exception e){runOnUiThread(()->ApiClient.toast(this,"Could not load friends"));}});}

    /**
     * Only an image or video with a non-empty URL goes ahead. The file is downloaded to cache
     * first, then added to MediaStore with its file name and a MIME type fixed by kind, mp4 or
     * jpeg. From Q onward the entry goes into a subfolder of Pictures or Movies and stays pending
     * while the bytes are copied in 64 KB chunks. The pending flag is then cleared so galleries
     * only see the finished file. Earlier versions skip both steps.
     */
    private void saveMedia(String kind,String media){ if(!("image".equals(kind)||"video".equals(kind))||media==null||media.isEmpty()){ApiClient.toast(this,"Nothing to save");return;} boolean video="video".equals(kind); io.execute(()->{try{java.io.File tmp=downloadToCache(media); if(tmp==null)throw new Exception("download failed"); String mime=video?"video/mp4":"image/jpeg"; ContentValues cv=new ContentValues(); cv.put(MediaStore.MediaColumns.DISPLAY_NAME,tmp.getName()); cv.put(MediaStore.MediaColumns.MIME_TYPE,mime); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){cv.put(MediaStore.MediaColumns.RELATIVE_PATH,(video?Environment.DIRECTORY_MOVIES:Environment.DIRECTORY_PICTURES)+"/WaraChat");cv.put(MediaStore.MediaColumns.IS_PENDING,1);} Uri u=getContentResolver().insert(video?MediaStore.Video.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cv); if(u==null)throw new Exception("insert failed"); FileInputStream in=new FileInputStream(tmp); OutputStream out=getContentResolver().openOutputStream(u); byte[]buf=new byte[65536]; int n; while((n=in.read(buf))>0)out.write(buf,0,n); out.close(); in.close(); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){ContentValues cv2=new ContentValues(); cv2.put(MediaStore.MediaColumns.IS_PENDING,0); getContentResolver().update(u,cv2,null,null);} runOnUiThread(()->ApiClient.toast(this,"Saved to gallery"));}catch(Exception e){runOnUiThread(()->ApiClient.toast(this,"Could not save"));}});}
    /**
     * Downloaded media is shared through a FileProvider URI, using the package name plus
     * ".fileprovider" as authority, with a read grant so the receiving app can open the cache
     * file. Everything else, including media kinds without a URL, shares the content as plain
     * text. The chooser is started on the UI thread.
     */
    private void shareMedia(String kind,String media,String content){ io.execute(()->{try{Intent share=new Intent(Intent.ACTION_SEND); if(("image".equals(kind)||"video".equals(kind))&&media!=null&&!media.isEmpty()){java.io.File tmp=downloadToCache(media);if(tmp==null)throw new Exception("download failed"); Uri u=FileProvider.getUriForFile(this,getPackageName()+".fileprovider",tmp);share.setType("video".equals(kind)?"video/*":"image/*");share.putExtra(Intent.EXTRA_STREAM,u);share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);} else {share.setType("text/plain");share.putExtra(Intent.EXTRA_TEXT,content);} runOnUiThread(()->startActivity(Intent.createChooser(share,"Share status")));}catch(Exception e){runOnUiThread(()->ApiClient.toast(this,"Could not share"));}});}
    /**
     * Viewer names default to "User". On failure no dialog or toast appears.
     */
    private void showViewers(String id){io.execute(()->{try{JSONArray v=new JSONObject(ApiClient.get("/api/stories/"+id+"/viewers")).optJSONArray("viewers"); java.util.List<String> names=new java.util.ArrayList<>(); if(v!=null)for(int i=0;i<v.length();i++){JSONObject o=v.optJSONObject(i); if(o!=null)names.add(o.optString("name","User"));} runOnUiThread(()->StatusDialogs.list(this,"Views",names));}catch(Exception e){}});}
    private java.io.File downloadToCache(String media){ try{URL url=new URL(abs(media)); HttpURLConnection c=(HttpURLConnection)url.openConnection(); c.setConnectTimeout(15000);c.setReadTimeout(30000); InputStream s=c.getInputStream(); java.io.File dir=new java.io.File(getCacheDir(),"share"); if(!dir.exists())dir.mkdirs(); String clean=media==null?"":media; int q=clean.indexOf('?'); if(q>=0)clean=clean.substring(0,q); int dot=clean.lastIndexOf('.'); String ext=dot>=0?clean.substring(dot).toLowerCase(Locale.US):".jpg"; if(ext.length()>6)ext=".jpg"; java.io.File out=new java.io.File(dir,"status_"+System.currentTimeMillis()+ext); FileOutputStream fos=new FileOutputStream(out); byte[]buf=new byte[8192]; int n; while((n=s.read(buf))>0)fos.write(buf,0,n); fos.close(); s.close(); return out;}catch(Exception e){return null;}}
    /**
     * Returns the position of the first item whose id matches, or 0 when none does.
     */
    private int indexOf(JSONObject target){ String id=target.optString("id",""); for(int i=0;i<items.length();i++){JSONObject o=items.optJSONObject(i); if(o!=null&&id.equals(o.optString("id","")))return i;} return 0; }
    /**
     * abs returns null, empty or http-prefixed values unchanged and prefixes anything else with
     * the server base URL. timeAgo treats timestamps without Z or "+" as UTC, swapping a space for
     * T and dropping a trailing Z before parsing. Its buckets are: under 60 s "Just now", under an
     * hour minutes, under a day hours, under two days "Yesterday", then days. So 7200 s gives "2h
     * ago", 90000 s "Yesterday" and 200000 s "2d ago". Future times and parse errors give "Just
     * now".
     */
    private String privacyLabel(String p){return "friends".equals(p)?"Friends":"selected".equals(p)?"Selected friends":"Public";} private String abs(String u){return u==null||u.isEmpty()||u.startsWith("http")?u:ServerConfig.baseUrl()+u;} private int parseColor(String hex,int fb){try{return hex==null||hex.isEmpty()?fb:Color.parseColor(hex);}catch(Exception e){return fb;}} private String timeAgo(String iso){try{if(iso==null||iso.isEmpty())return "Just now"; String s=iso; if(!s.endsWith("Z")&&!s.contains("+"))s=s.replace(' ','T')+"Z"; SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); if(s.endsWith("Z"))s=s.substring(0,s.length()-1); f.setLenient(true); long t=f.parse(s).getTime()-FormatUtil.offsetMs(s); long d=(System.currentTimeMillis()-t)/1000; if(d<60)return "Just now"; if(d<3600)return (d/60)+"m ago"; if(d<86400)return (d/3600)+"h ago"; if(d<172800)return "Yesterday"; return (d/86400)+"d ago";}catch(Exception e){return "Just now";}}
    /**
     * onResume reloads once col exists, so coming back from the composer or viewer refreshes the
     * list.
     */
    @Override protected void onDestroy(){super.onDestroy();io.shutdownNow();} @Override protected void onResume(){super.onResume(); if(col!=null)load();}
}
