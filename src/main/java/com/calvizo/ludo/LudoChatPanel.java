/*
 * Builds an in-game room chat drawn as a full-screen overlay on a caller-supplied FrameLayout,
 * plus a chip that counts unread messages. Messages arrive through addHistory and addIncoming, are
 * stored by id in arrival order, and are redrawn in full by renderAll whenever the panel is open;
 * while it is closed, messages from others only raise the unread count. The overlay views are
 * created on the first showQuick or show, so every method that touches them checks for null first.
 * Composer text, quick chips and emoji cells all go through send to the Sender callback, and
 * nothing is added to the list locally.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LudoChatPanel {

    /**
     * Receives one trimmed, non-empty outgoing message. The panel never inserts that text into its
     * own list, so a sent message is shown only once it comes back through addIncoming or
     * addHistory.
     */
    public interface Sender {
        void send(String text);
    }

    /**
     * Labels for the horizontal quick-reply row. Each tap sends the label as an ordinary chat
     * message, so even the emoji entries here play the chat sound rather than the emoji sound.
     */
    private static final String[] QUICK =
            {"Good luck", "Nice move", "Your turn", "Well played", "😂", "👍", "🔥", "🎲"};

    /**
     * ensureOverlay lays these out as two rows of six equal-width cells. The grid has exactly
     * twelve slots, so any entry past the twelfth would not appear.
     */
    private static final String[] EMOJIS = {
            "😂", "😍", "😎", "😡",
            "😭", "👍", "🔥", "🎲",
            "👏", "🙏", "😮", "🤝"
    };

    private final Activity activity;
    private final FrameLayout root;
    private final TextView chip;
    private final String myUid;
    private final Sender sender;
    /**
     * Message store keyed by the item's "id" field. LinkedHashMap keeps first-arrival order, which
     * is the order the bubbles are drawn in, and the containsKey checks make a repeated delivery
     * of the same id a no-op.
     */
    private final Map<String, JSONObject> messages = new LinkedHashMap<>();
    /**
     * A single tracker serves the panel's whole lifetime and is passed to every render together
     * with a per-message key. It therefore outlives the bubble views that renderAll throws away on
     * each redraw.
     */
    private final EmojiMessageRenderer.PlaybackTracker emojiTracker =
            new EmojiMessageRenderer.PlaybackTracker();

    /**
     * These overlay views stay null until ensureOverlay first runs.
     */
    private FrameLayout overlay;
    private LinearLayout messageList;
    private ScrollView messageScroll;
    private EditText input;
    private TextView sendButton;
    private boolean open;
    private boolean composerEnabled = true;
    /**
     * Counts messages from other players that arrived while the panel was closed; it is reset to
     * zero whenever the panel opens.
     */
    private int unread;

    public LudoChatPanel(Activity activity, FrameLayout root, TextView chip,
                         String myUid, Sender sender) {
        this.activity = activity;
        this.root = root;
        this.chip = chip;
        // Null is stored as an empty string so the uid comparisons in addIncoming and bubble can
        // call equals directly.
        this.myUid = myUid == null ? "" : myUid;
        this.sender = sender;
        // Draws the chip in its zero-unread state straight away, before any overlay exists.
        updateChip();
    }

    public boolean isOpen() {
        return open;
    }

    public void toggle() {
        if (open) close();
        else show();
    }

    /**
     * Opens the panel, focuses the composer and raises the keyboard; showQuick on its own opens
     * the panel without the keyboard.
     */
    public void show() {
        showQuick();
        input.requestFocus();
        // The keyboard request is delayed by 120 ms so it runs after the overlay has just been
        // made visible and the input has taken focus on screen.
        input.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 120L);
    }

    /**
     * Opening clears the unread count and redraws everything, because messages that arrived while
     * the panel was closed were stored but never rendered.
     */
    public void showQuick() {
        ensureOverlay();
        open = true;
        unread = 0;
        updateChip();
        overlay.setVisibility(View.VISIBLE);
        renderAll();
    }

    /**
     * Can be called before the overlay exists; both view steps are skipped when their views are
     * null.
     */
    public void close() {
        open = false;
        if (overlay != null) overlay.setVisibility(View.GONE);
        if (input != null) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * The flag is stored as well as applied to the views because send checks it. With the composer
     * disabled, quick chips and emoji cells also stop sending, not just the input and the button.
     * Disabling also closes an open panel.
     */
    public void setComposerEnabled(boolean enabled) {
        composerEnabled = enabled;
        if (input != null) {
            input.setEnabled(enabled);
            input.setAlpha(enabled ? 1f : 0.45f);
        }
        if (sendButton != null) {
            sendButton.setEnabled(enabled);
            sendButton.setAlpha(enabled ? 1f : 0.45f);
        }
        if (!enabled && open) close();
    }

    /**
     * Merges a batch of messages, skipping null entries, items with a missing or empty id, and ids
     * already stored. For example, a batch with ids [a, b, a] where a is already known adds only
     * b. It plays no sound, leaves the unread count alone, and redraws once, only if something new
     * was added while the panel is open.
     */
    public void addHistory(JSONArray chat) {
        if (chat == null) return;
        boolean added = false;
        for (int i = 0; i < chat.length(); i++) {
            JSONObject item = chat.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id", "");
            if (id.isEmpty() || messages.containsKey(id)) continue;
            messages.put(id, item);
            added = true;
        }
        if (added && open) renderAll();
    }

    /**
     * Adds one live message. Sound and unread counting apply only to other players' messages: the
     * player's own echoed message is stored silently and never raises the badge.
     */
    public void addIncoming(JSONObject item) {
        if (item == null) return;
        String id = item.optString("id", "");
        if (id.isEmpty() || messages.containsKey(id)) return;
        messages.put(id, item);

        boolean mine = myUid.equals(item.optString("uid", ""));
        if (!mine) LudoSfx.playChat(activity);

        // While the panel is open the new bubble appears through a full redraw, so the unread
        // count stays unchanged.
        if (open) {
            renderAll();
        } else if (!mine) {
            unread++;
            updateChip();
        }
    }

    /**
     * Builds the whole overlay once; later calls return at once. The view tree is a dimmed overlay
     * holding a bottom-anchored panel with a header, a privacy note, a fixed-height message
     * scroller, the quick-reply row, the emoji grid and the composer.
     */
    private void ensureOverlay() {
        if (overlay != null) return;

        overlay = new FrameLayout(activity);
        overlay.setBackground(new ColorDrawable(Color.argb(190, 5, 13, 28)));
        // A tap on the dimmed area outside the panel closes it.
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> close());

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(LudoUi.dp(activity, 14), LudoUi.dp(activity, 12),
                LudoUi.dp(activity, 14), LudoUi.dp(activity, 12));
        panel.setBackground(LudoUi.card(activity, LudoUi.PANEL_LIGHT, 20, LudoUi.GOLD));
        // Making the panel clickable lets it consume taps inside its bounds, so they do not fall
        // through to the overlay's close listener.
        panel.setClickable(true);

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        panelLp.leftMargin = LudoUi.dp(activity, 8);
        panelLp.rightMargin = LudoUi.dp(activity, 8);
        panelLp.bottomMargin = LudoUi.dp(activity, 8);
        overlay.addView(panel, panelLp);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = LudoUi.text(activity, "ROOM CHAT", 12, LudoUi.GOLD_LIGHT, true);
        title.setLetterSpacing(0.08f);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = LudoUi.text(activity, "×", 26, LudoUi.MUTED, false);
        close.setGravity(Gravity.CENTER);
        close.setPadding(LudoUi.dp(activity, 10), 0, LudoUi.dp(activity, 4), 0);
        close.setOnClickListener(v -> close());
        top.addView(close, new LinearLayout.LayoutParams(LudoUi.dp(activity, 44), LudoUi.dp(activity, 36)));
        panel.addView(top);

        TextView note = LudoUi.text(activity,
                "Only players in this match can read this chat.", 9, LudoUi.MUTED, false);
        note.setPadding(0, 0, 0, LudoUi.dp(activity, 5));
        panel.addView(note);

        messageScroll = new ScrollView(activity);
        messageScroll.setVerticalScrollBarEnabled(false);
        messageList = new LinearLayout(activity);
        messageList.setOrientation(LinearLayout.VERTICAL);
        messageList.setPadding(0, LudoUi.dp(activity, 3), 0, LudoUi.dp(activity, 3));
        messageScroll.addView(messageList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The message area has a fixed 210 dp height and scrolls internally, so a long history
        // cannot push the composer off screen.
        panel.addView(messageScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, LudoUi.dp(activity, 210)));

        HorizontalScrollView quickScroll = new HorizontalScrollView(activity);
        quickScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout quickRow = new LinearLayout(activity);
        quickRow.setOrientation(LinearLayout.HORIZONTAL);
        quickRow.setPadding(0, LudoUi.dp(activity, 4), 0, LudoUi.dp(activity, 6));
        for (String quick : QUICK) {
            TextView chipView = LudoUi.chip(activity, quick, LudoUi.GOLD_LIGHT);
            chipView.setOnClickListener(v -> send(quick));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = LudoUi.dp(activity, 5);
            quickRow.addView(chipView, lp);
        }
        quickScroll.addView(quickRow);
        panel.addView(quickScroll, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout emojiRows = new LinearLayout(activity);
        emojiRows.setOrientation(LinearLayout.VERTICAL);
        // The index row*6+column walks the array row by row; for example, row 1, column 2 reads
        // index 8. The break ends a row early if the array is shorter than the grid.
        for (int row = 0; row < 2; row++) {
            LinearLayout rowView = new LinearLayout(activity);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            for (int column = 0; column < 6; column++) {
                int index = row * 6 + column;
                if (index >= EMOJIS.length) break;
                String emoji = EMOJIS[index];
                TextView emojiView = LudoUi.text(activity, emoji, 20, LudoUi.TEXT, false);
                emojiView.setGravity(Gravity.CENTER);
                emojiView.setContentDescription("Send " + emoji);
                emojiView.setBackground(LudoUi.card(activity, LudoUi.PANEL, 10, LudoUi.BORDER));
                // Emoji cells pass true so the emoji sound plays instead of the chat sound.
                emojiView.setOnClickListener(v -> send(emoji, true));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, LudoUi.dp(activity, 38), 1);
                if (column > 0) lp.leftMargin = LudoUi.dp(activity, 4);
                rowView.addView(emojiView, lp);
            }
            // Only the second row gets a 4 dp top gap, which keeps the first row directly under
            // the quick-reply strip.
            if (row > 0) rowView.setPadding(0, LudoUi.dp(activity, 4), 0, 0);
            emojiRows.addView(rowView, new LinearLayout.LayoutParams(-1, -2));
        }
        panel.addView(emojiRows, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout composer = new LinearLayout(activity);
        composer.setOrientation(LinearLayout.HORIZONTAL);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("Message the room");
        input.setHintTextColor(LudoUi.MUTED);
        input.setTextColor(LudoUi.TEXT);
        input.setTextSize(13);
        input.setPadding(LudoUi.dp(activity, 10), LudoUi.dp(activity, 7),
                LudoUi.dp(activity, 10), LudoUi.dp(activity, 7));
        input.setBackground(LudoUi.card(activity, LudoUi.PANEL, 12, LudoUi.BORDER));
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The keyboard's send action submits the text the same way the SEND button does; returning
        // true marks the action as handled.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCurrent();
                return true;
            }
            return false;
        });
        composer.addView(input, new LinearLayout.LayoutParams(0, LudoUi.dp(activity, 44), 1));
        sendButton = LudoUi.button(activity, "SEND", true);
        sendButton.setOnClickListener(v -> sendCurrent());
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(
                LudoUi.dp(activity, 70), LudoUi.dp(activity, 44));
        sendLp.leftMargin = LudoUi.dp(activity, 6);
        composer.addView(sendButton, sendLp);
        panel.addView(composer);

        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay is added to root hidden; showQuick is what makes it visible.
        overlay.setVisibility(View.GONE);
    }

    /**
     * Reads and trims the typed text, ignores blank input, and clears the field after handing the
     * text to send.
     */
    private void sendCurrent() {
        if (input == null) return;
        String value = input.getText() == null ? "" : input.getText().toString().trim();
        if (value.isEmpty()) return;
        send(value);
        input.setText("");
    }

    private void send(String value) {
        send(value, false);
    }

    /**
     * Every outgoing path ends here. Text is trimmed and blank or null text is dropped: "  hi "
     * goes out as "hi", while "   " sends nothing.
     */
    private void send(String value, boolean oneTapEmoji) {
        if (!composerEnabled) return;
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return;
        if (oneTapEmoji) LudoSfx.playEmoji(activity); else LudoSfx.playChat(activity);
        sender.send(clean);
    }

    /**
     * Rebuilds every bubble from the store on each call instead of appending, so the on-screen
     * order always follows messages. An empty store shows a placeholder prompt instead. Nothing
     * happens before the overlay exists.
     */
    private void renderAll() {
        if (messageList == null) return;
        messageList.removeAllViews();
        if (messages.isEmpty()) {
            TextView empty = LudoUi.text(activity, "Say hello to the room.", 11, LudoUi.MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, LudoUi.dp(activity, 42), 0, 0);
            messageList.addView(empty);
        } else {
            // One formatter is created per redraw and shared by all bubbles in that pass.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
            for (JSONObject item : messages.values()) messageList.addView(bubble(item, fmt));
        }
        // The scroll is posted so it runs after the new children are laid out and uses the new
        // content height.
        messageScroll.post(() -> messageScroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Builds one message card: a meta line with the sender and time, then the text drawn by
     * EmojiMessageRenderer. The player's own messages get a gold border and show "YOU" in place of
     * the sender name.
     */
    private View bubble(JSONObject item, SimpleDateFormat fmt) {
        boolean mine = myUid.equals(item.optString("uid", ""));
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(LudoUi.dp(activity, 10), LudoUi.dp(activity, 7),
                LudoUi.dp(activity, 10), LudoUi.dp(activity, 7));
        wrap.setBackground(LudoUi.card(activity, mine ? LudoUi.PANEL : LudoUi.BG, 12,
                mine ? LudoUi.GOLD : LudoUi.BORDER));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = LudoUi.dp(activity, 3);
        lp.bottomMargin = LudoUi.dp(activity, 3);
        wrap.setLayoutParams(lp);

        // A message without "at" takes the current time, so its shown time is the moment of each
        // redraw.
        String time = fmt.format(new Date(item.optLong("at", System.currentTimeMillis())));
        TextView meta = LudoUi.text(activity,
                (mine ? "YOU" : item.optString("name", "Player").toUpperCase(Locale.US)) + "  ·  " + time,
                8, mine ? LudoUi.GOLD_LIGHT : LudoUi.MUTED, true);
        meta.setLetterSpacing(0.06f);
        wrap.addView(meta);

        // The text width is capped at the screen width in pixels minus LudoUi.dp of 90.
        int maxWidth = activity.getResources().getDisplayMetrics().widthPixels - LudoUi.dp(activity, 90);
        // The key is the message's id with a "ludo:" prefix, so the shared tracker gets the same
        // key for a given message on every redraw.
        String stableId = "ludo:" + item.optString("id",
                item.optString("at", "") + ":" + item.optString("uid", "")
                        + ":" + item.optString("text", "").hashCode());
        View message = EmojiMessageRenderer.render(() -> activity, item.optString("text", ""),
                LudoUi.TEXT, maxWidth, 13f, true, stableId, emojiTracker);
        message.setPadding(0, LudoUi.dp(activity, 2), 0, 0);
        wrap.addView(message);
        return wrap;
    }

    /**
     * The chip reads "CHAT" when nothing is unread and "CHAT n" otherwise, capped at 99: 150
     * unread messages show as "CHAT 99". Any unread count also switches the chip to a gold fill
     * with dark text.
     */
    private void updateChip() {
        if (chip == null) return;
        chip.setText(unread > 0 ? "CHAT " + Math.min(99, unread) : "CHAT");
        chip.setTextColor(unread > 0 ? LudoUi.BG : LudoUi.GOLD_LIGHT);
        chip.setBackground(unread > 0
                ? LudoUi.card(activity, LudoUi.GOLD, 20, LudoUi.GOLD_LIGHT)
                : LudoUi.card(activity, LudoUi.PANEL, 20, LudoUi.GOLD_LIGHT));
    }
}
