/*
 * Builds a form screen with a name field, an optional description, a public/private toggle and a
 * create button, and posts that form to the families endpoint. onCreate assembles the views and
 * then calls renderToggle so the toggle shows the current privacy value; each tap on the toggle
 * flips privacy and redraws it. createFamily checks the name on the UI thread, sets busy and hands
 * the request to a single-thread executor. The reply is handled back on the UI thread: success
 * closes the screen, and failure clears busy so the user can try again.
 */
package com.calvizo.ludo;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CreateFamilyActivity extends BaseActivity {
    /**
     * A single thread means requests run one after another, never in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EditText name;
    private EditText desc;
    private TextView toggle;
    private LinearLayout form;
    /**
     * True while a create request is pending, so further taps are ignored. Read and written on
     * the UI thread only.
     */
    private boolean busy = false;
    /**
     * False means public; the request sends it as the string "private" or "public".
     */
    private boolean privacy = false;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        Session.load(this);
        LinearLayout root = Premium3D.screen(this, Premium3D.PURPLE, Premium3D.GOLD);
        root.addView(Premium3D.header(this,"NEW CIRCLE","Create Family","Build a private space for your people","🏡",()->finish(),Premium3D.PURPLE,Premium3D.GOLD));

        form = Premium3D.card(this, Premium3D.PURPLE, Premium3D.GOLD);
        form.setPadding(Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16));
        name = new EditText(this);
        name.setHint("Family name");
        name.setHintTextColor(ThemeColors.TEXT_MUTED);
        name.setTextColor(0xFFFFFFFF);
        name.setBackground(Premium3D.glassBg(this, Premium3D.CYAN, Premium3D.PURPLE, 15));
        name.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
        form.addView(name);
        desc = new EditText(this);
        desc.setHint("Short description (optional)");
        desc.setHintTextColor(ThemeColors.TEXT_MUTED);
        desc.setTextColor(0xFFFFFFFF);
        desc.setBackground(Premium3D.glassBg(this, Premium3D.PINK, Premium3D.PURPLE, 15));
        desc.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the description spans the form width at
        // its natural height.
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1,-2);
        dp.topMargin = Ui.dp(this,10);
        form.addView(desc, dp);

        toggle = Ui.text(this,"🔒 Private (members approve requests)",13,ThemeColors.TEXT_SECONDARY);
        toggle.setPadding(4,Ui.dp(this,16),4,Ui.dp(this,8));
        toggle.setOnClickListener(v->{ privacy = !privacy; renderToggle(); });
        form.addView(toggle);

        TextView create = Premium3D.pill(this,"CREATE FAMILY",Premium3D.GOLD,Premium3D.ORANGE,true);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, Ui.dp(this,48)); cp.topMargin = Ui.dp(this,16); form.addView(create,cp);
        create.setOnClickListener(v-> createFamily());

        ScrollView sc = new ScrollView(this); sc.setClipToPadding(false);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(Ui.dp(this,16), Ui.dp(this,8), Ui.dp(this,16), Ui.dp(this,24));
        body.addView(form, new LinearLayout.LayoutParams(-1,-2));
        // A height of 0 with weight 1 makes the scroll view take whatever height the header
        // leaves.
        sc.addView(body); root.addView(sc, new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root); root.post(()->Premium3D.enterTab(root));
        // Replaces the placeholder text set when the toggle was created with the label and colours
        // for the current privacy value.
        renderToggle();
    }
    private void renderToggle(){
        toggle.setText(privacy ? "🔒 Private — requests require owner/manager approval" : "🌐 Public — anyone can join instantly");
        toggle.setTextColor(privacy ? Premium3D.GOLD : Premium3D.CYAN);
        toggle.setBackground(Premium3D.glassBg(this, privacy?Premium3D.GOLD:Premium3D.CYAN, privacy?Premium3D.ORANGE:Premium3D.PURPLE, 14));
        toggle.setPadding(Ui.dp(this,12), Ui.dp(this,9), Ui.dp(this,12), Ui.dp(this,9));
    }
    private void createFamily(){
        // Trimming first means a name of only spaces counts as empty; this check runs before the
        // busy check, so it still shows its toast while a request is pending.
        String nm = name.getText().toString().trim(); if(nm.isEmpty()){ ApiClient.toast(this,"Enter a family name"); return; }
        if(busy) return; busy = true;
        io.execute(()->{ try{
            JSONObject body = new JSONObject(); body.put("name", nm); body.put("description", desc.getText().toString().trim()); body.put("privacy", privacy ? "private" : "public");
            // A thrown request or a reply that is not valid JSON goes to the catch below and is
            // reported as a network error.
            JSONObject r = new JSONObject(ApiClient.post("/api/families", body));
            // On success busy stays true, so taps are still ignored while the screen closes; on
            // failure the server's "error" text is shown, with a default text when it is absent.
            runOnUiThread(()->{ if(r.optBoolean("ok")){ ApiClient.toast(this,"Family created"); finish(); } else { busy = false; ApiClient.toast(this, r.optString("error","Failed to create family")); } });
        }catch(Exception e){ runOnUiThread(()->{ busy = false; ApiClient.toast(this,"Network error"); }); }});
    }
    /**
     * shutdownNow interrupts a request that is still running and discards any that are queued.
     */
    @Override protected void onDestroy(){ super.onDestroy(); io.shutdownNow(); }
}
