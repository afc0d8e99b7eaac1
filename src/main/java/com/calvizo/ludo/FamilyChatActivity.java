package com.calvizo.ludo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group chat of the family named by the String extras "familyId" and "familyName". Lines of the
 * other members arrive live as family:message on the app's socket.
 */
public class FamilyChatActivity extends BaseActivity {
    /** One worker, so a line is sent only after the history request before it has finished. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String familyId, familyName;
    private LinearLayout list;
    private ScrollView scroll;
    private EditText input;
    /** The line an empty chat shows; the first bubble replaces it. */
    private TextView emptyView;
    /** The socket the listener is attached to, so a new socket from ConnectionManager gets it too. */
    private Socket chatSocket;
    /** Live lines are applied only while the chat is on screen; onResume reloads what came in between. */
    private boolean resumed;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Session.load(this);
        familyId = getIntent().getStringExtra("familyId"); if (familyId == null) familyId = "";
        familyName = getIntent().getStringExtra("familyName"); if (familyName == null) familyName = "Family";
        LinearLayout root = Premium3D.screen(this, Premium3D.PURPLE, Premium3D.CYAN);
        root.addView(Premium3D.header(this, "FAMILY CHAT", familyName, null, "👪", this::finish, Premium3D.PURPLE, Premium3D.CYAN));

        scroll = new ScrollView(this);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 12));
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        bar.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.CYAN, 28));
        input = new EditText(this); input.setHint("Message your family"); input.setHintTextColor(ThemeColors.TEXT_MUTED); input.setTextColor(Color.WHITE);
        input.setBackground(null); input.setMaxLines(4); input.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
        bar.addView(input, Ui.weight());
        FrameLayout send = StatusUi.iconCircle(this, R.drawable.ic_status_send, Premium3D.CYAN, Premium3D.BLUE, 42, "Send");
        send.setOnClickListener(v -> sendText());
        bar.addView(send, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2); blp.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 10));
        root.addView(bar, blp);
        setContentView(root);
    }

    /** The whole chat is redrawn from the server; only members get it, others see the refusal. */
    private void load() {
        io.execute(() -> {
            try {
                JSONObject o = new JSONObject(ApiClient.getStrict("/api/families/" + familyId + "/messages"));
                JSONArray arr = o.getJSONArray("messages");
                runOnUiThread(() -> {
                    list.removeAllViews();
                    emptyView = Ui.text(this, "Say hi to " + familyName + "!", 14, ThemeColors.TEXT_MUTED);
                    if (arr.length() == 0) list.addView(emptyView);
                    for (int i = 0; i < arr.length(); i++) { JSONObject m = arr.optJSONObject(i); if (m != null) list.addView(bubble(m)); }
                    scrollToEnd();
                });
            } catch (ApiClient.ApiException e) {
                String why = e.getMessage() == null ? "Could not load the chat" : e.getMessage();
                runOnUiThread(() -> ApiClient.toast(this, why));
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not load the chat")); }
        });
    }

    /** Posts the line and appends what the server stored, so the bubble shows the line as sent. */
    private void sendText() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) { ApiClient.toast(this, "Type a message first"); return; }
        input.setText("");
        io.execute(() -> {
            try {
                JSONObject m = new JSONObject(ApiClient.postStrict("/api/families/" + familyId + "/messages", new JSONObject().put("content", text))).getJSONObject("message");
                runOnUiThread(() -> append(m));
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not send message")); }
        });
    }

    private void append(JSONObject m) {
        list.removeView(emptyView);
        list.addView(bubble(m)); scrollToEnd();
    }

    private void scrollToEnd() { scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); }

    /** Own lines sit on the right in colour; the others' on the left in glass, under the sender's name. */
    private View bubble(JSONObject m) {
        String me = Session.userId();
        boolean mine = me != null && me.equals(m.optString("senderId"));
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        b.setBackground(mine ? StatusUi.vibrantBg(this, Premium3D.CYAN, Premium3D.PURPLE, 18) : Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.PINK, 18));
        if (!mine) b.addView(Ui.text(this, m.optString("senderName", "Member"), 11, Premium3D.CYAN, true));
        TextView t = Ui.text(this, m.optString("content", ""), 15, Color.WHITE); t.setMaxWidth(Ui.dp(this, 260)); b.addView(t);
        LinearLayout row = new LinearLayout(this); row.setGravity(mine ? Gravity.END : Gravity.START);
        row.addView(b, new LinearLayout.LayoutParams(-2, -2));
        return Ui.margin(this, row, Ui.dp(this, 3), Ui.dp(this, 3));
    }

    /** A line of another member of this family is shown at once. */
    private final Emitter.Listener messageListener = args -> {
        if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
        JSONObject m = (JSONObject) args[0];
        runOnUiThread(() -> { if (resumed && familyId.equals(m.optString("familyId"))) append(m); });
    };

    private void bindSocket() {
        ConnectionManager.get().connect(this);
        Socket s = ConnectionManager.get().socket();
        if (s == null || s == chatSocket) return;
        unbindSocket();
        chatSocket = s; s.on("family:message", messageListener);
    }

    private void unbindSocket() {
        if (chatSocket == null) return;
        chatSocket.off("family:message", messageListener); chatSocket = null;
    }

    @Override protected void onResume() { super.onResume(); resumed = true; bindSocket(); load(); }
    @Override protected void onPause() { super.onPause(); resumed = false; }
    @Override protected void onDestroy() { super.onDestroy(); unbindSocket(); io.shutdownNow(); }
}
