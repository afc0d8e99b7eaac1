/*
 * Queues incoming PK invites by id and shows them one at a time as a modal dialog over the
 * activity that is currently resumed. Invites come in through onInvite, either pushed from outside
 * or fetched from /api/pk/invites on resume, at most once per 2.5 s. onClosed removes an invite
 * and moves on to the next one. Dialog state (dialog, showingId, acting, current) is changed from
 * runnables posted to the main handler, while the pending map is locked on itself because onInvite
 * and onClosed may be called from any thread. Accept and reject post to the server on worker
 * threads, then close the invite; a successful accept also opens the room or battle screen.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PkInviteCenter {
  /**
   * Insertion-ordered, so showNext always offers the oldest queued invite first. An invite stays
   * here while its dialog is open and leaves only through onClosed.
   */
  private static final Map<String, JSONObject> pending = new LinkedHashMap<>();
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The activity that last resumed. It is null while paused, which makes both fetchPending and
   * showNext do nothing.
   */
  private static Activity current;
  private static Dialog dialog;
  /**
   * Id of the invite in the open dialog, or "" when no invite dialog is tied to the screen.
   */
  private static String showingId = "";
  /**
   * True while an accept or reject request is in flight. It blocks further button taps and stops
   * showNext from opening another dialog.
   */
  private static boolean acting;
  /**
   * Wall-clock time of the last fetch start, used to throttle fetchPending.
   */
  private static long lastFetch;

  private PkInviteCenter() {}

  /**
   * Invites with no id, and ids already queued, are dropped, so refetching the same incoming list
   * does not stack duplicates. Showing is posted to the main thread.
   */
  public static void onInvite(JSONObject invite) {
    if (invite == null) return;
    String id = invite.optString("id", "");
    if (id.isEmpty()) return;
    synchronized (pending) {
      if (pending.containsKey(id)) return;
      pending.put(id, invite);
    }
    main.post(PkInviteCenter::showNext);
  }

  /**
   * showNext is posted from inside the posted block, so it runs after the runnable that dismiss
   * queues to clear dialog and showingId. Run earlier, it would still see the old dialog showing
   * and return.
   */
  public static void onClosed(String id) {
    synchronized (pending) { pending.remove(id); }
    main.post(() -> {
      if (id != null && id.equals(showingId)) dismiss();
      main.post(PkInviteCenter::showNext);
    });
  }

  /**
   * The activity is recorded even with no session token, so the matching pause can still detach it
   * later.
   */
  public static void onActivityResumed(Activity activity) {
    current = activity;
    if (Session.token() == null) return;
    fetchPending();
    showNext();
  }

  /**
   * Only the recorded activity clears state, so a late pause from an older activity after a new
   * one resumed does not detach the new one.
   */
  public static void onActivityPaused(Activity activity) {
    if (current == activity) {
      current = null;
      dismiss();
    }
  }

  private static void fetchPending() {
    if (current == null) return;
    // A resume at 10000 ms followed by one at 11000 ms skips the second fetch, because only 1000
    // ms have passed.
    if (System.currentTimeMillis() - lastFetch < 2500) return;
    lastFetch = System.currentTimeMillis();
    // Network errors, a null body and a missing "incoming" array all end the fetch silently,
    // leaving the queue unchanged.
    new Thread(() -> {
      try {
        String raw = ApiClient.get("/api/pk/invites");
        if (raw == null) return;
        JSONArray arr = new JSONObject(raw).optJSONArray("incoming");
        if (arr == null) return;
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.optJSONObject(i);
          if (o != null) found.add(o);
        }
        // Hands the parsed invites back to the main thread, where onInvite dedupes and queues them
        // in server order.
        main.post(() -> { for (JSONObject o : found) onInvite(o); });
      } catch (Exception ignored) {}
    }, "pk-invite-fetch").start();
  }

  private static void showNext() {
    if (acting) return;
    Activity activity = current;
    if (activity == null || activity.isFinishing() || Session.token() == null) return;
    // Only a visible dialog that is tied to an invite blocks a new one.
    if (dialog != null && dialog.isShowing() && !showingId.isEmpty()) return;
    JSONObject invite = null;
    synchronized (pending) {
      if (pending.isEmpty()) return;
      // Reads the oldest entry without removing it; it is removed only when onClosed runs for its
      // id.
      java.util.Map.Entry<String, JSONObject> e = pending.entrySet().iterator().next();
      showingId = e.getKey();
      invite = e.getValue();
    }
    if (invite == null) return;
    show(activity, invite);
  }

  private static void show(Activity activity, JSONObject invite) {
    final String id = invite.optString("id", "");
    // Sender fields come from a nested "from" object when present, otherwise from the invite
    // itself.
    final JSONObject from = invite.optJSONObject("from") != null ? invite.optJSONObject("from") : invite;
    final String name = from.optString("name", from.optString("displayName", "Player"));
    final String avatar = from.optString("avatarUrl", "");
    final String idNum = from.optString("userIdNum", "");
    final String roomId = invite.optString("roomId", "");
    final long expiresAt = expiresAt(invite);

    Dialog pkDialog = new Dialog(activity);
    pkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The dialog cannot be cancelled, so it closes only through the buttons, expiry or onClosed.
    pkDialog.setCancelable(false);
    pkDialog.setCanceledOnTouchOutside(false);

    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 22), Ui.dp(activity, 24), Ui.dp(activity, 18));
    card.setBackground(StatusUi.vibrantBg(activity, Premium3D.PURPLE, Premium3D.PINK, 28));
    card.setElevation(Ui.dp(activity, 22));

    TextView kicker = Ui.text(activity, "ROYAL PK INVITE", 10, Premium3D.GOLD, true);
    kicker.setLetterSpacing(0.16f);
    card.addView(kicker);

    CircleAvatar av = new CircleAvatar(activity);
    av.setRing(Premium3D.GOLD, 2.6f, 4f);
    av.setAvatar(name, avatar);
    LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(activity, 84), Ui.dp(activity, 84));
    alp.topMargin = Ui.dp(activity, 12);
    card.addView(av, alp);

    TextView title = Ui.text(activity, name + " invited you", 20, Color.WHITE, true);
    title.setGravity(Gravity.CENTER);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setPadding(0, Ui.dp(activity, 10), 0, 0);
    card.addView(title);

    // Produces, for example, "ID 123 · Room PK", or just "Global PK" when neither an id number nor
    // a room is given.
    TextView meta = Ui.text(activity, (idNum.isEmpty() ? "" : "ID " + idNum + " · ")
      + (roomId.isEmpty() ? "Global PK" : "Room PK"), 11, Lux.alpha(Color.WHITE, 200));
    meta.setGravity(Gravity.CENTER);
    card.addView(meta);

    TextView countdown = Ui.text(activity, "", 13, Premium3D.GOLD, true);
    countdown.setGravity(Gravity.CENTER);
    countdown.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 6));
    card.addView(countdown);

    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER);
    TextView reject = Ui.text(activity, "LEAVE", 13, Color.WHITE, true);
    reject.setGravity(Gravity.CENTER);
    reject.setPadding(0, Ui.dp(activity, 13), 0, Ui.dp(activity, 13));
    reject.setBackground(Premium3D.glassBg(activity, Premium3D.PURPLE, Premium3D.CYAN, 18));
    Premium3D.press(reject);
    row.addView(reject, new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 1f));

    TextView accept = Ui.text(activity, "JOIN PK", 13, Color.WHITE, true);
    accept.setGravity(Gravity.CENTER);
    accept.setPadding(0, Ui.dp(activity, 13), 0, Ui.dp(activity, 13));
    accept.setBackground(StatusUi.vibrantBg(activity, Premium3D.GOLD, Premium3D.ORANGE, 18));
    Premium3D.press(accept);
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 1f);
    clp.leftMargin = Ui.dp(activity, 10);
    row.addView(accept, clp);
    card.addView(row);

    pkDialog.setContentView(card);
    Window window = pkDialog.getWindow();
    if (window != null) {
      // A transparent window background lets the card's rounded drawable define the visible shape.
      window.setBackgroundDrawable(new ColorDrawable(0));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.82f);
      // On a 1080 px screen at density 3, 1080 × 0.92 = 993 px is under 440 dp = 1320 px, so the
      // width is 993. On a 1600 px tablet at density 2, the 880 px cap wins over 1472.
      int width = Math.min((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f), Ui.dp(activity, 440));
      window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    dialog = pkDialog;
    showingId = id;

    final Dialog dialogRef = pkDialog;
    final TextView countRef = countdown;
    Runnable tick = new Runnable() {
      @Override
      public void run() {
        // Stops once another dialog has become current or this one has closed, so a countdown
        // never outlives its dialog.
        if (dialogRef != dialog || !dialogRef.isShowing()) return;
        long left = expiresAt - System.currentTimeMillis();
        // Expiry goes through onClosed, which dismisses the dialog and advances the queue.
        if (left <= 0) {
          onClosed(id);
          return;
        }
        // For left = 125400 ms, sec = 125 and the text reads "Expires in 2:05". Refreshing every
        // 500 ms keeps the shown second from lagging by a whole tick.
        int sec = (int) (left / 1000);
        countRef.setText("Expires in " + (sec / 60) + ":" + String.format(Locale.US, "%02d", sec % 60));
        main.postDelayed(this, 500);
      }
    };

    accept.setOnClickListener(v -> {
      if (acting) return;
      acting = true;
      accept.setEnabled(false);
      reject.setEnabled(false);
      new Thread(() -> {
        JSONObject res = null;
        try {
          JSONObject body = new JSONObject();
          body.put("durationSec", 300);
          res = PkApi.post("/api/pk/invites/" + id + "/accept", body);
        } catch (Exception ignored) {}
        JSONObject out = res;
        main.post(() -> {
          acting = false;
          // An exception leaves res null; that case and ok=false both toast the error and close
          // the invite.
          if (out == null || !out.optBoolean("ok", false)) {
            ApiClient.toast(activity, out != null ? out.optString("error", "PK join failed") : "PK join failed");
            dismiss();
            onClosed(id);
            return;
          }
          String targetRoom = "";
          String matchId = out.optString("matchId", "");
          JSONObject state = out.optJSONObject("state");
          if (state != null) targetRoom = state.optString("roomId", "");
          dismiss();
          onClosed(id);
          // Reads the activity resumed at response time, which may differ from the activity that
          // showed the dialog.
          Activity cur = current;
          // If the user is already in the live room that hosts the match, nothing is launched.
          if (cur instanceof LiveRoomActivity && !targetRoom.isEmpty()
            && targetRoom.equals(((LiveRoomActivity) cur).pkRoomId())) return;
          // A room id takes priority over the bare match screen. When the response has neither, no
          // screen opens.
          if (!targetRoom.isEmpty()) openTargetRoom(activity, cur, targetRoom, matchId);
          else if (!matchId.isEmpty()) {
            Intent intent = new Intent(activity, PkBattleActivity.class);
            intent.putExtra("pkMatchId", matchId);
            activity.startActivity(intent);
          }
        });
      }, "pk-invite-accept").start();
    });

    // The reject response is ignored; the invite is closed locally whether or not the request
    // succeeded.
    reject.setOnClickListener(v -> {
      if (acting) return;
      acting = true;
      new Thread(() -> {
        try { PkApi.post("/api/pk/invites/" + id + "/reject", new JSONObject()); } catch (Exception ignored) {}
        main.post(() -> {
          acting = false;
          dismiss();
          onClosed(id);
        });
      }, "pk-invite-reject").start();
    });

    // Clears state only if this dialog is still the current one, so dismissing a stale dialog
    // cannot wipe a newer dialog's id.
    pkDialog.setOnDismissListener(x -> {
      if (dialog == pkDialog) {
        dialog = null;
        showingId = "";
      }
    });
    pkDialog.show();
    // The first tick runs after show, because tick returns at once while the dialog is not
    // showing.
    main.post(tick);
  }

  /**
   * Posted, so it runs after the current main-thread work. State is reset even if the dismiss call
   * throws.
   */
  private static void dismiss() {
    main.post(() -> {
      try {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
      } catch (Exception ignored) {}
      dialog = null;
      showingId = "";
    });
  }

  /**
   * Fetches the room on a worker thread, then on the main thread finishes the open live room and
   * launches LiveRoomActivity with the room JSON. It falls back to PkBattleActivity when the room
   * is missing or the launch throws.
   */
  private static void openTargetRoom(Activity activity, Activity cur, String roomId, String matchId) {
    new Thread(() -> {
      JSONObject room = null;
      try {
        String raw = ApiClient.get("/api/rooms/" + roomId);
        if (raw != null) room = new JSONObject(raw).optJSONObject("room");
      } catch (Exception ignored) {}
      JSONObject r = room;
      main.post(() -> {
        try {
          if (cur != null && cur instanceof LiveRoomActivity && !cur.isFinishing()) cur.finish();
          if (r == null) {
            Intent battle = new Intent(activity, PkBattleActivity.class);
            battle.putExtra("pkMatchId", matchId);
            battle.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Launching from the application context needs FLAG_ACTIVITY_NEW_TASK, and it works
            // even though a live room activity may have just been finished above.
            activity.getApplicationContext().startActivity(battle);
            return;
          }
          Intent intent = new Intent(activity, LiveRoomActivity.class);
          intent.putExtra("roomJson", r.toString());
          intent.putExtra("pkMatchId", matchId);
          // CLEAR_TOP lets an existing LiveRoomActivity in the task be reused for the new room.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          activity.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
          try {
            Intent battle = new Intent(activity, PkBattleActivity.class);
            battle.putExtra("pkMatchId", matchId);
            battle.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(battle);
          } catch (Exception ignored) {}
        }
      });
    }, "pk-open-room").start();
  }

  /**
   * Tries three ISO-8601 forms in order: milliseconds with a trailing Z, seconds with a trailing
   * Z, then seconds with an explicit offset such as +05:30. The Z forms are read as UTC. A missing
   * or unparseable value yields now plus 60 s.
   */
  private static long expiresAt(JSONObject invite) {
    String value = invite.optString("expiresAt", "");
    if (!value.isEmpty()) {
      for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
        try {
          SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
          if (pattern.endsWith("'Z'")) format.setTimeZone(TimeZone.getTimeZone("UTC"));
          // A parse failure throws, which is swallowed so the next pattern gets a try.
          return format.parse(value).getTime();
        } catch (Exception ignored) {}
      }
    }
    return System.currentTimeMillis() + 60000L;
  }
}
