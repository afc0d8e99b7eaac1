/*
 * Shows a four-player single-elimination tournament screen whose content is rebuilt from state
 * pushed by the shared LudoSocket. onCreate sends unauthenticated users to AuthActivity; otherwise
 * it builds a fixed shell, and each onResume registers a listener that asks for a full sync once
 * connected. Every tournament state replaces the `tournament` field, triggers a full `render()`
 * and then a check for a live match involving the current user, which opens LudoMatchActivity at
 * most once per match id. `handledMatchId` and `openingMatch` are shared between the socket
 * callbacks, `openMatch` and `onDestroy` to avoid duplicate match screens and to keep the socket
 * open during that hand-off.
 */
package com.calvizo.ludo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class LudoTournamentActivity extends BaseActivity {
  /**
   * Keys into the state's "matches" object. The array order sets both the order of bracket cards
   * and the order in which `openLiveTournamentMatch` searches for a live match.
   */
  private static final String[] SLOTS = new String[]{"semi1", "semi2", "final"};

  private LudoSocket socket;
  private LinearLayout content;
  private EditText codeInput;
  /**
   * Latest state received from the server; null means the user is not in a tournament, and
   * `render()` then shows the create/join entry screen.
   */
  private JSONObject tournament;
  /**
   * Id of the last match launched, compared in `openMatch` so repeated state pushes that still
   * list the same match as playing do not start it again.
   */
  private String handledMatchId = "";
  /**
   * True between launching the match screen and the next onResume, so `onDestroy` leaves the
   * shared socket open for LudoMatchActivity.
   */
  private boolean openingMatch;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Session.load(this);
    // Because finish() is called inside onCreate, the system goes straight to onDestroy without
    // onResume; `socket` is still null there, so nothing is closed.
    if (!Session.isLoggedIn()) {
      startActivity(new Intent(this, AuthActivity.class));
      finish();
      return;
    }
    build();
  }

  @Override protected void onResume() {
    super.onResume();
    // Clears the hand-off flag on return from a match, so a later real exit does close the socket;
    // `connect()` runs on every resume and registers a fresh listener.
    openingMatch = false;
    connect();
  }

  @Override protected void onDestroy() {
    // The socket is closed only when the screen is really leaving: not while handing off to a
    // match, and not when the activity is being recreated for a configuration change such as
    // rotation.
    if (!openingMatch && !isChangingConfigurations() && socket != null) socket.close();
    super.onDestroy();
  }

  private void connect() {
    socket = LudoSocket.shared();
    socket.connect(new LudoSocket.Listener() {
      @Override public void onConnected() {
        // A full sync is requested on every (re)connect, so the screen refills from
        // `onTournamentState` instead of keeping stale data.
        if (!isFinishing()) socket.tournamentSync();
      }
      // Board state and game results are not used on this screen.
      @Override public void onState(JSONObject state) {}
      @Override public void onResult(JSONObject result) {}
      @Override public void onTournamentState(JSONObject state) {
        if (isFinishing()) return;
        // The whole state is replaced rather than merged, then the screen is rebuilt before
        // checking whether a match should open.
        tournament = state;
        render();
        openLiveTournamentMatch(state);
      }
      @Override public void onTournamentMatch(JSONObject payload) {
        if (isFinishing() || payload == null) return;
        // Accepts either key: a payload with only "id":"m7" yields "m7"; when neither key is
        // present the empty id is dropped on the next line.
        String matchId = payload.optString("matchId", payload.optString("id", ""));
        if (matchId.isEmpty()) return;
        openMatch(matchId, payload.optString("code", ""));
      }
      @Override public void onTournamentLeft(JSONObject payload) {
        if (isFinishing()) return;
        // Clearing the handled id lets a match in a later tournament open even if its id matches
        // the last one launched.
        tournament = null;
        handledMatchId = "";
        render();
      }
      @Override public void onError(String message) {
        if (!isFinishing()) Toast.makeText(LudoTournamentActivity.this, message, Toast.LENGTH_SHORT).show();
      }
      @Override public void onDisconnected() {
        if (!isFinishing() && content != null) Toast.makeText(LudoTournamentActivity.this, "Reconnecting to tournament...", Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void build() {
    getWindow().setStatusBarColor(LudoUi.BG);
    getWindow().setNavigationBarColor(LudoUi.BG);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(LudoUi.background(this));
    setContentView(root);
    // The header's back action simply finishes this activity.
    root.addView(LudoUi.header(this, "TOURNAMENT", "4-PLAYER SINGLE ELIMINATION", this::finish));

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(LudoUi.dp(this, 18), 0, LudoUi.dp(this, 18), LudoUi.dp(this, 28));
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
    // Height 0 with weight 1 makes the scroll area take all space left below the header.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    render();
  }

  /**
   * Rebuilds the whole content area on each call; sections are added in order: code card, players,
   * lobby buttons, bracket, then the champion or cancelled card, then the footer note.
   */
  private void render() {
    // Guards callbacks that could arrive before `build()` has created the container.
    if (content == null) return;
    content.removeAllViews();
    if (tournament == null) {
      renderLobbyEntry();
      return;
    }
    String status = tournament.optString("status", "lobby");
    renderCodeCard(status);
    renderPlayers(status);
    if ("lobby".equals(status)) renderLobbyActions();
    renderBracket(status);
    if ("finished".equals(status)) renderChampion();
    else if ("cancelled".equals(status)) renderCancelled();
    TextView note = LudoUi.text(this, "Tournament matches are real-player 1v1 duels.", 9, LudoUi.MUTED, false);
    note.setGravity(Gravity.CENTER);
    note.setPadding(0, LudoUi.dp(this, 18), 0, 0);
    content.addView(note);
  }

  private void renderLobbyEntry() {
    TextView intro = LudoUi.text(this, "Four real players. Two semifinals. One final. The server runs the bracket and the winner takes the table.", 11, LudoUi.MUTED, false);
    intro.setLineSpacing(LudoUi.dp(this, 3), 1f);
    intro.setPadding(0, LudoUi.dp(this, 8), 0, LudoUi.dp(this, 16));
    content.addView(intro);

    LinearLayout rules = new LinearLayout(this);
    rules.setOrientation(LinearLayout.VERTICAL);
    rules.setPadding(LudoUi.dp(this, 16), LudoUi.dp(this, 16), LudoUi.dp(this, 16), LudoUi.dp(this, 16));
    rules.setBackground(LudoUi.card(this, LudoUi.PANEL, 16, LudoUi.BORDER));
    TextView ruleTitle = LudoUi.text(this, "HOW IT RUNS", 11, LudoUi.GOLD_LIGHT, true);
    ruleTitle.setLetterSpacing(.1f);
    rules.addView(ruleTitle);
    TextView ruleBody = LudoUi.text(this, "Create a table, share the 6-character code, and press READY when all four seats are filled. Semifinal winners advance automatically to the final.", 10, LudoUi.MUTED, false);
    ruleBody.setLineSpacing(LudoUi.dp(this, 2), 1f);
    ruleBody.setPadding(0, LudoUi.dp(this, 7), 0, 0);
    rules.addView(ruleBody);
    content.addView(rules);

    TextView create = LudoUi.button(this, "CREATE TOURNAMENT", true);
    // Only sends a request; the screen changes when the server answers with a tournament state.
    create.setOnClickListener(v -> { if (socket != null) socket.tournamentCreate(); });
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 48));
    cp.topMargin = LudoUi.dp(this, 16);
    content.addView(create, cp);

    TextView or = LudoUi.text(this, "OR JOIN WITH A CODE", 9, LudoUi.MUTED, true);
    or.setGravity(Gravity.CENTER);
    or.setLetterSpacing(.12f);
    or.setPadding(0, LudoUi.dp(this, 18), 0, LudoUi.dp(this, 8));
    content.addView(or);

    LinearLayout join = new LinearLayout(this);
    join.setOrientation(LinearLayout.HORIZONTAL);
    join.setGravity(Gravity.CENTER_VERTICAL);
    codeInput = new EditText(this);
    codeInput.setHint("6-CHAR CODE");
    codeInput.setHintTextColor(LudoUi.MUTED);
    codeInput.setTextColor(LudoUi.TEXT);
    codeInput.setTextSize(13);
    codeInput.setSingleLine(true);
    codeInput.setGravity(Gravity.CENTER);
    codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    // The caps flag only affects the keyboard, so the JOIN handler still trims and uppercases.
    // Spaces count toward the 6-character limit: " ab12c" trims to "ab12c", which fails the length
    // check.
    codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    codeInput.setBackground(LudoUi.card(this, LudoUi.PANEL, 14, LudoUi.BORDER));
    codeInput.setPadding(LudoUi.dp(this, 10), LudoUi.dp(this, 10), LudoUi.dp(this, 10), LudoUi.dp(this, 10));
    join.addView(codeInput, new LinearLayout.LayoutParams(0, LudoUi.dp(this, 48), 1));
    TextView joinBtn = LudoUi.button(this, "JOIN", false);
    joinBtn.setOnClickListener(v -> {
      String code = codeInput.getText().toString().trim().toUpperCase();
      // Codes of any other length are rejected locally with a toast and never sent.
      if (code.length() != 6) { Toast.makeText(this, "Enter the 6-character code", Toast.LENGTH_SHORT).show(); return; }
      if (socket != null) socket.tournamentJoin(code);
    });
    LinearLayout.LayoutParams jp = new LinearLayout.LayoutParams(LudoUi.dp(this, 82), LudoUi.dp(this, 48));
    jp.leftMargin = LudoUi.dp(this, 8);
    join.addView(joinBtn, jp);
    content.addView(join);
  }

  private void renderCodeCard(String status) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER);
    card.setPadding(LudoUi.dp(this, 14), LudoUi.dp(this, 13), LudoUi.dp(this, 14), LudoUi.dp(this, 13));
    card.setBackground(LudoUi.card(this, LudoUi.PANEL_LIGHT, 18, LudoUi.GOLD));
    TextView label = LudoUi.text(this, "TOURNAMENT CODE", 9, LudoUi.MUTED, true);
    label.setLetterSpacing(.14f);
    card.addView(label);
    // Dashes are shown when the state carries no code yet.
    TextView code = LudoUi.text(this, tournament.optString("code", "------"), 28, LudoUi.GOLD_LIGHT, true);
    code.setLetterSpacing(.18f);
    code.setPadding(0, LudoUi.dp(this, 4), 0, LudoUi.dp(this, 2));
    card.addView(code);
    TextView statusText = LudoUi.text(this, statusLine(status), 10, statusColor(status), true);
    statusText.setLetterSpacing(.08f);
    card.addView(statusText);
    // The whole card is the tap target for copying.
    card.setOnClickListener(v -> copyCode());
    content.addView(card);
    TextView tap = LudoUi.text(this, "Tap the code to copy and share it.", 8, LudoUi.MUTED, false);
    tap.setGravity(Gravity.CENTER);
    tap.setPadding(0, LudoUi.dp(this, 6), 0, LudoUi.dp(this, 12));
    content.addView(tap);
  }

  private void renderPlayers(String status) {
    JSONArray players = tournament.optJSONArray("players");
    if (players == null) players = new JSONArray();
    // Player count against table size, with 4 assumed when "size" is missing: three players gives
    // "PLAYERS 3/4".
    TextView title = LudoUi.text(this, "PLAYERS " + players.length() + "/" + tournament.optInt("size", 4), 10, LudoUi.GOLD_LIGHT, true);
    title.setLetterSpacing(.1f);
    title.setPadding(0, LudoUi.dp(this, 4), 0, LudoUi.dp(this, 6));
    content.addView(title);
    String uid = Session.userId();
    String host = tournament.optString("hostUid", "");
    for (int i = 0; i < players.length(); i++) {
      JSONObject player = players.optJSONObject(i);
      if (player == null) continue;
      content.addView(playerRow(player, host, uid, status));
    }
    // Empty seats continue numbering after the listed players: with 2 players and size 4 this adds
    // "OPEN SEAT 3" and "OPEN SEAT 4"; with as many players as seats it adds none.
    for (int i = players.length(); i < tournament.optInt("size", 4); i++) content.addView(emptySeat(i + 1));
  }

  private View playerRow(JSONObject player, String host, String uid, String status) {
    String rowUid = player.optString("uid", "");
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(LudoUi.dp(this, 13), LudoUi.dp(this, 10), LudoUi.dp(this, 11), LudoUi.dp(this, 10));
    row.setBackground(LudoUi.card(this, LudoUi.PANEL, 13, LudoUi.BORDER));
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
    rp.bottomMargin = LudoUi.dp(this, 6);
    row.setLayoutParams(rp);
    // The current user's row is labelled "(YOU)" and drawn in gold.
    TextView name = LudoUi.text(this, player.optString("name", "Player") + (rowUid.equals(uid) ? "  (YOU)" : ""), 11, rowUid.equals(uid) ? LudoUi.GOLD_LIGHT : LudoUi.TEXT, true);
    row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
    String badge;
    int color;
    // Badge priority: OFFLINE wins over everything, treating a missing "connected" flag as
    // connected; in the lobby the badge shows READY or WAITING, and after it HOST or PLAYER.
    if (!player.optBoolean("connected", true)) {
      badge = "OFFLINE";
      color = LudoUi.MUTED;
    } else if ("lobby".equals(status)) {
      badge = player.optBoolean("ready", false) ? "READY" : "WAITING";
      color = player.optBoolean("ready", false) ? LudoUi.GREEN_PAWN : LudoUi.MUTED;
    } else {
      badge = host.equals(rowUid) ? "HOST" : "PLAYER";
      color = host.equals(rowUid) ? LudoUi.GOLD : LudoUi.MUTED;
    }
    row.addView(LudoUi.chip(this, badge, color));
    return row;
  }

  private View emptySeat(int number) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(LudoUi.dp(this, 13), LudoUi.dp(this, 10), LudoUi.dp(this, 11), LudoUi.dp(this, 10));
    row.setBackground(LudoUi.card(this, LudoUi.PANEL, 13, LudoUi.BORDER));
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
    rp.bottomMargin = LudoUi.dp(this, 6);
    row.setLayoutParams(rp);
    row.addView(LudoUi.text(this, "OPEN SEAT " + number, 10, LudoUi.BORDER, true), new LinearLayout.LayoutParams(0, -2, 1));
    row.addView(LudoUi.chip(this, "WAITING", LudoUi.MUTED));
    return row;
  }

  private void renderLobbyActions() {
    JSONArray players = tournament.optJSONArray("players");
    boolean seated = false;
    boolean ready = false;
    String uid = Session.userId();
    if (players != null) {
      for (int i = 0; i < players.length(); i++) {
        JSONObject player = players.optJSONObject(i);
        // Finds the current user's seat and reads its ready flag; if the uid appears more than
        // once, the last entry's flag is used.
        if (player != null && uid.equals(player.optString("uid", ""))) {
          seated = true;
          ready = player.optBoolean("ready", false);
        }
      }
    }
    if (seated) {
      // The button sends the opposite of the current flag: when ready it reads "CANCEL READY",
      // sends false and uses the non-primary style.
      boolean nextReady = !ready;
      TextView readyButton = LudoUi.button(this, ready ? "CANCEL READY" : "READY", nextReady);
      readyButton.setOnClickListener(v -> { if (socket != null) socket.tournamentReady(nextReady); });
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 48));
      rp.topMargin = LudoUi.dp(this, 12);
      content.addView(readyButton, rp);
    }
    // Leave is offered to everyone viewing the lobby, whether seated or not.
    TextView leave = LudoUi.button(this, "LEAVE TOURNAMENT", false);
    leave.setOnClickListener(v -> { if (socket != null) socket.tournamentLeave(); });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 44));
    lp.topMargin = LudoUi.dp(this, 8);
    content.addView(leave, lp);
  }

  private void renderBracket(String status) {
    // No bracket exists before play starts or after cancellation, so the section is skipped for
    // those statuses.
    if ("lobby".equals(status) || "cancelled".equals(status)) return;
    TextView title = LudoUi.text(this, "BRACKET", 10, LudoUi.GOLD_LIGHT, true);
    title.setLetterSpacing(.1f);
    title.setPadding(0, LudoUi.dp(this, 14), 0, LudoUi.dp(this, 7));
    content.addView(title);
    JSONObject matches = tournament.optJSONObject("matches");
    for (String slot : SLOTS) {
      // A missing "matches" object still yields three placeholder cards, one per slot.
      JSONObject match = matches == null ? null : matches.optJSONObject(slot);
      content.addView(matchCard(slot, match));
    }
  }

  private View matchCard(String slot, JSONObject match) {
    // Any slot other than the two semifinals is labelled FINAL, and only the final card gets a
    // gold border.
    String round = "semi1".equals(slot) ? "SEMIFINAL 1" : "semi2".equals(slot) ? "SEMIFINAL 2" : "FINAL";
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(LudoUi.dp(this, 14), LudoUi.dp(this, 11), LudoUi.dp(this, 14), LudoUi.dp(this, 11));
    card.setBackground(LudoUi.card(this, LudoUi.PANEL, 14, "final".equals(slot) ? LudoUi.GOLD : LudoUi.BORDER));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
    cp.bottomMargin = LudoUi.dp(this, 8);
    card.setLayoutParams(cp);
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(LudoUi.text(this, round, 10, LudoUi.GOLD_LIGHT, true), new LinearLayout.LayoutParams(0, -2, 1));
    if (match == null) {
      header.addView(LudoUi.chip(this, "WAITING", LudoUi.MUTED));
      card.addView(header);
      TextView pending = LudoUi.text(this, "Winners from the previous round meet here.", 9, LudoUi.MUTED, false);
      pending.setPadding(0, LudoUi.dp(this, 7), 0, 0);
      card.addView(pending);
      return card;
    }
    String status = match.optString("status", "pending");
    // "playing" maps to a green LIVE chip, "finished" to a gold DONE chip, and any other or
    // missing status to a muted WAITING chip.
    String badge = "playing".equals(status) ? "LIVE" : "finished".equals(status) ? "DONE" : "WAITING";
    header.addView(LudoUi.chip(this, badge, "playing".equals(status) ? LudoUi.GREEN_PAWN : "finished".equals(status) ? LudoUi.GOLD : LudoUi.MUTED));
    card.addView(header);
    JSONArray participants = match.optJSONArray("players");
    String winner = match.optString("winnerUid", "");
    // A matchup line needs at least two participant uids, resolved to names through `nameOf`;
    // otherwise "PLAYERS TBD" is shown.
    TextView line = LudoUi.text(this, participants != null && participants.length() >= 2
      ? nameOf(participants.optString(0, "")) + "  vs  " + nameOf(participants.optString(1, ""))
      : "PLAYERS TBD", 11, LudoUi.TEXT, true);
    line.setPadding(0, LudoUi.dp(this, 7), 0, 0);
    card.addView(line);
    // The winner line appears only once the match reports a non-empty winner uid.
    if (!winner.isEmpty()) {
      TextView win = LudoUi.text(this, "WINNER: " + nameOf(winner), 9, LudoUi.GREEN_PAWN, true);
      win.setPadding(0, LudoUi.dp(this, 4), 0, 0);
      card.addView(win);
    }
    return card;
  }

  private void renderChampion() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER);
    card.setPadding(LudoUi.dp(this, 18), LudoUi.dp(this, 22), LudoUi.dp(this, 18), LudoUi.dp(this, 22));
    card.setBackground(LudoUi.card(this, LudoUi.PANEL_LIGHT, 18, LudoUi.GOLD));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
    cp.topMargin = LudoUi.dp(this, 12);
    card.setLayoutParams(cp);
    TextView title = LudoUi.text(this, "CHAMPION", 10, LudoUi.GOLD, true);
    title.setLetterSpacing(.18f);
    card.addView(title);
    TextView name = LudoUi.text(this, tournament.optString("championName", "Player"), 22, LudoUi.GOLD_LIGHT, true);
    name.setPadding(0, LudoUi.dp(this, 7), 0, 0);
    card.addView(name);
    content.addView(card);
    TextView again = LudoUi.button(this, "NEW TOURNAMENT", true);
    // Only the local copy is cleared to show the entry screen; nothing is sent to the server, so
    // the next pushed tournament state replaces it again.
    again.setOnClickListener(v -> { tournament = null; render(); });
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 48));
    ap.topMargin = LudoUi.dp(this, 12);
    content.addView(again, ap);
  }

  private void renderCancelled() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER);
    card.setPadding(LudoUi.dp(this, 16), LudoUi.dp(this, 18), LudoUi.dp(this, 16), LudoUi.dp(this, 18));
    card.setBackground(LudoUi.card(this, LudoUi.PANEL, 16, LudoUi.DANGER));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
    cp.topMargin = LudoUi.dp(this, 12);
    card.setLayoutParams(cp);
    TextView title = LudoUi.text(this, "TOURNAMENT CANCELLED", 12, LudoUi.DANGER, true);
    card.addView(title);
    // A reason of "expired" gets the expiry text; any other reason, or none, gets the player-left
    // text.
    TextView body = LudoUi.text(this, "expired".equals(tournament.optString("reason", "")) ? "The lobby expired before all four players were ready." : "A player left, so the bracket could not continue.", 10, LudoUi.MUTED, false);
    body.setGravity(Gravity.CENTER);
    body.setPadding(0, LudoUi.dp(this, 6), 0, 0);
    card.addView(body);
    content.addView(card);
    TextView again = LudoUi.button(this, "BACK TO TOURNAMENTS", true);
    again.setOnClickListener(v -> { tournament = null; render(); });
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 48));
    ap.topMargin = LudoUi.dp(this, 12);
    content.addView(again, ap);
  }

  /**
   * Searches semi1, semi2, then final, and opens the first match with status "playing" whose
   * participants include the current user. It does nothing when no user id is available.
   */
  private void openLiveTournamentMatch(JSONObject state) {
    if (state == null) return;
    String uid = Session.userId();
    if (uid == null || uid.isEmpty()) return;
    JSONObject matches = state.optJSONObject("matches");
    if (matches == null) return;
    for (String slot : SLOTS) {
      JSONObject match = matches.optJSONObject(slot);
      if (match == null || !"playing".equals(match.optString("status", ""))) continue;
      JSONArray participants = match.optJSONArray("players");
      if (participants == null) continue;
      for (int i = 0; i < participants.length(); i++) {
        if (uid.equals(participants.optString(i, ""))) {
          // The tournament code, not a match-level code, is passed along with the match id.
          openMatch(match.optString("matchId", ""), state.optString("code", ""));
          return;
        }
      }
    }
  }

  private void openMatch(String matchId, String code) {
    // Empty ids and the id already launched are ignored, so repeated state pushes or a
    // `onTournamentMatch` for the same match do not stack match screens.
    if (matchId == null || matchId.isEmpty() || matchId.equals(handledMatchId)) return;
    handledMatchId = matchId;
    // The flag is set before launching so that, if this activity is destroyed during the hand-off,
    // `onDestroy` keeps the shared socket open.
    openingMatch = true;
    Intent intent = new Intent(this, LudoMatchActivity.class);
    intent.putExtra("ludo_match_id", matchId);
    intent.putExtra("ludo_code", code == null ? "" : code);
    startActivity(intent);
  }

  /**
   * Resolves a uid to a display name from the current player list, falling back to "Player" when
   * there is no tournament or the uid is not seated.
   */
  private String nameOf(String uid) {
    JSONArray players = tournament == null ? null : tournament.optJSONArray("players");
    if (players != null) {
      for (int i = 0; i < players.length(); i++) {
        JSONObject player = players.optJSONObject(i);
        if (player != null && uid.equals(player.optString("uid", ""))) return player.optString("name", "Player");
      }
    }
    return "Player";
  }

  private String statusLine(String status) {
    switch (status) {
      case "lobby": return "WAITING FOR PLAYERS";
      case "semis": return "SEMIFINALS LIVE";
      case "final": return "FINAL LIVE";
      case "finished": return "CHAMPION CROWNED";
      case "cancelled": return "CANCELLED";
      // Unknown statuses are shown as-is in upper case, so "paused" becomes "PAUSED".
      default: return status.toUpperCase();
    }
  }

  private int statusColor(String status) {
    switch (status) {
      case "lobby": return LudoUi.GOLD_LIGHT;
      case "semis":
      // Both live phases share the green colour.
      case "final": return LudoUi.GREEN_PAWN;
      case "finished": return LudoUi.GOLD;
      case "cancelled": return LudoUi.DANGER;
      default: return LudoUi.MUTED;
    }
  }

  /**
   * Copies the current tournament code to the clipboard; it returns without copying when there is
   * no tournament or the code is empty.
   */
  private void copyCode() {
    if (tournament == null) return;
    String code = tournament.optString("code", "");
    if (code.isEmpty()) return;
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // The toast is shown only when the clipboard service is available and the copy was made.
    if (clipboard != null) {
      clipboard.setPrimaryClip(ClipData.newPlainText("Tournament code", code));
      Toast.makeText(this, "Tournament code copied", Toast.LENGTH_SHORT).show();
    }
  }
}
