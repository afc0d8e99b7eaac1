/*
 * Wraps one Socket.IO client, reached through a lazily created singleton, that turns server events
 * into Listener callbacks on the Android main thread and turns game actions into JSON emits.
 * connect stores the current listener, builds and wires the socket on its first call, and on later
 * calls only reconnects or re-announces the connection. Inbound handlers parse the first event
 * argument with firstObject and post to the main thread through the shared Handler, so listeners
 * can touch views directly. Outbound methods go through emit, which drops the message while the
 * socket is not connected. close clears the listener, pending posts and the socket, so a later
 * connect builds a fresh socket.
 */
package com.calvizo.ludo;

import android.os.Handler;
import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;

import org.json.JSONObject;

public final class LudoSocket {
    public interface Listener {
        void onConnected();
        void onDisconnected();
        default void onQueueSearching(JSONObject data) {}
        default void onQueueLeft(JSONObject data) {}
        default void onMatchFound(JSONObject data) {}
        default void onReadyState(JSONObject data) {}
        default void onMatchCancelled(JSONObject data) {}
        default void onMatchStarted(JSONObject data) {}
        default void onMatchLeft(JSONObject data) {}
        default void onRejoin(JSONObject data) {}
        default void onChat(JSONObject data) {}
        default void onRooms(JSONObject data) {}
        default void onFriends(JSONObject data) {}
        default void onInviteSent(JSONObject data) {}
        default void onRoomGift(JSONObject data) {}
        default void onTournamentState(JSONObject data) {}
        default void onTournamentMatch(JSONObject data) {}
        default void onTournamentLeft(JSONObject data) {}
        void onState(JSONObject state);
        void onResult(JSONObject result);
        void onError(String message);
    }

    private static LudoSocket shared;
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread whatever
     * thread the socket library fires its events on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null until connect first builds it and again after close; otherwise connect reuses it.
     */
    private Socket socket;
    /**
     * Only the latest listener gets events, and posted callbacks read this field when they run,
     * not when they were posted.
     */
    private Listener listener;
    /**
     * Set by close and cleared by connect; the connected callbacks check it so that no connection
     * is reported after close.
     */
    private boolean closed;

    /**
     * Synchronized so that two threads calling it first cannot each build an instance.
     */
    public static synchronized LudoSocket shared() {
        if (shared == null) shared = new LudoSocket();
        return shared;
    }

    /**
     * Replaces the listener and reopens the session. With an existing socket it either calls
     * connect again, so the EVENT_CONNECT handler reports later, or, if already connected, posts
     * onConnected directly, so the new listener hears about the connection in both cases.
     */
    public void connect(Listener next) {
        listener = next;
        closed = false;
        if (socket != null) {
            if (!socket.connected()) socket.connect();
            else main.post(() -> {
                if (!closed && listener != null && socket != null && socket.connected()) listener.onConnected();
            });
            return;
        }
        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket", "polling"};
            // Retries without limit; the client's backoff starts near 700 ms and roughly doubles
            // per attempt up to the 5000 ms cap, and each attempt times out after 15 s.
            options.reconnection = true;
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 700;
            options.reconnectionDelayMax = 5000;
            options.timeout = 15000;
            // A malformed address makes the URI constructor throw here, which the catch below
            // reports through onError.
            socket = IO.socket(new URI(ServerConfig.baseUrl()), options);
            // Fires on every connect, including automatic reconnects, so auth is sent again each
            // time the link comes back.
            socket.on(Socket.EVENT_CONNECT, args -> {
                // Emit auth on connect, then report the connected state after a short delay.
                socket.emit("auth", tokenObject());
                // onConnected comes 120 ms after auth is emitted; the checks drop it if close ran,
                // the listener was removed or the link dropped in the meantime.
                main.postDelayed(() -> {
                    if (!closed && listener != null && socket != null && socket.connected()) {
                        listener.onConnected();
                    }
                }, 120L);
            });
            // Reconnection stays enabled, so onDisconnected can be followed by onConnected again
            // without another connect call.
            socket.on(Socket.EVENT_DISCONNECT, args -> postDisconnected());
            // The library's error argument is turned into text with String.valueOf; with no
            // arguments a fixed message is used.
            socket.on(Socket.EVENT_CONNECT_ERROR, args -> postError(args != null && args.length > 0 ? String.valueOf(args[0]) : "connection failed"));
            // State and result payloads go straight to their own callbacks; payloads that are
            // neither objects nor JSON text are dropped.
            socket.on("ludo:state", args -> {
                JSONObject data = firstObject(args);
                if (data != null) main.post(() -> { if (listener != null) listener.onState(data); });
            });
            socket.on("ludo:result", args -> {
                JSONObject data = firstObject(args);
                if (data != null) main.post(() -> { if (listener != null) listener.onResult(data); });
            });
            // Always reports an error, falling back to a generic text when the payload is missing,
            // unparsable or has no message field.
            socket.on("ludo:error", args -> {
                JSONObject data = firstObject(args);
                postError(data == null ? "Ludo error" : data.optString("message", "Ludo error"));
            });
            // Each remaining event goes through postEvent with an internal key that its switch
            // maps back to a Listener method; a key missing from that switch means the event is
            // dropped without notice.
            socket.on("ludo:queue:searching", args -> postEvent("searching", firstObject(args)));
            socket.on("ludo:queue:left", args -> postEvent("left", firstObject(args)));
            socket.on("ludo:match_found", args -> postEvent("found", firstObject(args)));
            socket.on("ludo:ready_state", args -> postEvent("ready", firstObject(args)));
            socket.on("ludo:match_cancelled", args -> postEvent("cancelled", firstObject(args)));
            socket.on("ludo:start", args -> postEvent("started", firstObject(args)));
            socket.on("ludo:left", args -> postEvent("matchleft", firstObject(args)));
            socket.on("ludo:rejoin", args -> postEvent("rejoin", firstObject(args)));
            socket.on("ludo:chat", args -> postEvent("chat", firstObject(args)));
            socket.on("ludo:rooms", args -> postEvent("rooms", firstObject(args)));
            socket.on("ludo:friends", args -> postEvent("friends", firstObject(args)));
            socket.on("ludo:invite_sent", args -> postEvent("invitesent", firstObject(args)));
            socket.on("room:gift", args -> postEvent("roomgift", firstObject(args)));
            socket.on("ludo:tournament_state", args -> postEvent("tournamentstate", firstObject(args)));
            socket.on("ludo:tournament_match", args -> postEvent("tournamentmatch", firstObject(args)));
            socket.on("ludo:tournament_left", args -> postEvent("tournamentleft", firstObject(args)));
            // Unlike ludo:error, this reports nothing when the payload is not an object.
            socket.on("error:message", args -> {
                JSONObject data = firstObject(args);
                if (data != null) postError(data.optString("message", "Ludo error"));
            });
            // Connecting only after every handler is attached means the first connect and any
            // early server events find their handlers.
            socket.connect();
        } catch (Exception e) {
            // If the URI or IO.socket fails, socket is still null, so the next connect tries a
            // full build again.
            postError(e.getMessage() == null ? "Could not connect" : e.getMessage());
        }
    }

    /**
     * Builds the auth payload from Session.token(); with a null token the org.json put removes the
     * key and an empty object is sent.
     */
    private JSONObject tokenObject() {
        JSONObject data = new JSONObject();
        try { data.put("token", Session.token()); } catch (Exception ignored) {}
        return data;
    }

    /**
     * Accepts a JSONObject or JSON text as the first argument and parses the text; no arguments, a
     * malformed string or any other type gives null, which callers treat as "skip".
     */
    private JSONObject firstObject(Object[] args) {
        if (args == null || args.length == 0) return null;
        Object value = args[0];
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String) {
            try { return new JSONObject((String) value); } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * The listener is read when the post runs, so an error that arrives after close reaches no
     * one.
     */
    private void postError(String message) {
        main.post(() -> { if (listener != null) listener.onError(message); });
    }

    /**
     * Null payloads stop here before anything is posted; a key with no matching case runs no
     * callback.
     */
    private void postEvent(String event, JSONObject data) {
        if (data == null) return;
        main.post(() -> {
            if (listener == null) return;
            switch (event) {
                case "searching": listener.onQueueSearching(data); break;
                case "left": listener.onQueueLeft(data); break;
                case "found": listener.onMatchFound(data); break;
                case "ready": listener.onReadyState(data); break;
                case "cancelled": listener.onMatchCancelled(data); break;
                case "started": listener.onMatchStarted(data); break;
                case "matchleft": listener.onMatchLeft(data); break;
                case "rejoin": listener.onRejoin(data); break;
                case "chat": listener.onChat(data); break;
                case "rooms": listener.onRooms(data); break;
                case "friends": listener.onFriends(data); break;
                case "invitesent": listener.onInviteSent(data); break;
                case "roomgift": listener.onRoomGift(data); break;
                case "tournamentstate": listener.onTournamentState(data); break;
                case "tournamentmatch": listener.onTournamentMatch(data); break;
                case "tournamentleft": listener.onTournamentLeft(data); break;
            }
        });
    }

    private void postDisconnected() {
        main.post(() -> { if (listener != null) listener.onDisconnected(); });
    }

    /**
     * Every outbound call ends here and is dropped without notice when there is no socket or it is
     * not connected; nothing is queued for later.
     */
    private void emit(String event, JSONObject data) {
        if (socket != null && socket.connected()) socket.emit(event, data);
    }

    public void create(int players, String name, String avatar) {
        create(players, name, avatar, "private");
    }

    public void create(int players, String name, String avatar, String visibility) {
        create(players, name, avatar, visibility, "classic");
    }

    /**
     * Any visibility other than exactly "public", null included, is sent as private; a null name
     * becomes "Player" and a null avatar an empty string.
     */
    public void create(int players, String name, String avatar, String visibility, String mode) {
        JSONObject data = new JSONObject();
        try {
            data.put("players", players);
            data.put("name", name == null ? "Player" : name);
            data.put("avatar", avatar == null ? "" : avatar);
            data.put("visibility", "public".equals(visibility) ? "public" : "private");
            data.put("mode", mode == null ? "classic" : mode);
        } catch (Exception ignored) {}
        emit("ludo:create", data);
    }

    /**
     * Request-only events carry an empty object; the matching ludo:rooms and ludo:friends server
     * events are routed to onRooms and onFriends.
     */
    public void rooms() { emit("ludo:rooms", new JSONObject()); }
    public void friends() { emit("ludo:friends", new JSONObject()); }
    public void tournamentCreate() { emit("ludo:tournament_create", new JSONObject()); }

    /**
     * Codes are trimmed and upper-cased, so " ab12 " is sent as "AB12"; null becomes an empty
     * code.
     */
    public void tournamentJoin(String code) {
        JSONObject data = new JSONObject();
        try { data.put("code", code == null ? "" : code.trim().toUpperCase()); } catch (Exception ignored) {}
        emit("ludo:tournament_join", data);
    }

    public void tournamentReady(boolean ready) {
        JSONObject data = new JSONObject();
        try { data.put("ready", ready); } catch (Exception ignored) {}
        emit("ludo:tournament_ready", data);
    }

    public void tournamentSync() { emit("ludo:tournament_sync", new JSONObject()); }
    public void tournamentLeave() { emit("ludo:tournament_leave", new JSONObject()); }

    public void invite(String matchId, String friendId) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId == null ? "" : matchId); data.put("friendId", friendId == null ? "" : friendId); } catch (Exception ignored) {}
        emit("ludo:invite", data);
    }

    /**
     * Sends the same ludo:join event as join below, but names the match by matchId instead of by a
     * room code.
     */
    public void joinMatch(String matchId, String name, String avatar) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId == null ? "" : matchId); data.put("name", name == null ? "Player" : name); data.put("avatar", avatar == null ? "" : avatar); } catch (Exception ignored) {}
        emit("ludo:join", data);
    }

    public void join(String code, String name, String avatar) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code == null ? "" : code.trim().toUpperCase());
            data.put("name", name == null ? "Player" : name);
            data.put("avatar", avatar == null ? "" : avatar);
        } catch (Exception ignored) {}
        emit("ludo:join", data);
    }

    /**
     * matchId and code are left out when null or empty, so the payload can carry either, both or
     * neither; a code of only spaces passes the check and is sent as "" after trimming.
     */
    public void sync(String matchId, String code, String name, String avatar) {
        JSONObject data = new JSONObject();
        try {
            if (matchId != null && !matchId.isEmpty()) data.put("matchId", matchId);
            if (code != null && !code.isEmpty()) data.put("code", code.trim().toUpperCase());
            data.put("name", name == null ? "Player" : name);
            data.put("avatar", avatar == null ? "" : avatar);
        } catch (Exception ignored) {}
        emit("ludo:sync", data);
    }

    public void settings(String matchId, int players) {
        JSONObject data = new JSONObject();
        // matchId is put as given; with org.json a null value leaves the key out.
        try { data.put("matchId", matchId); data.put("players", players); } catch (Exception ignored) {}
        emit("ludo:settings", data);
    }

    public void start(String matchId) { start(matchId, false); }

    public void start(String matchId, boolean withBots) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId); data.put("withBots", withBots); } catch (Exception ignored) {}
        emit("ludo:start", data);
    }

    public void joinQueue(int players) { joinQueue(players, false, "classic"); }
    public void joinQueue(int players, boolean fresh) { joinQueue(players, fresh, "classic"); }
    public void joinQueue(int players, boolean fresh, String mode) {
        JSONObject data = new JSONObject();
        try { data.put("mode", mode == null ? "classic" : mode); data.put("players", players); data.put("fresh", fresh); } catch (Exception ignored) {}
        emit("ludo:queue:join", data);
    }
    public void leaveQueue() { emit("ludo:queue:leave", new JSONObject()); }
    public void playWithBots(int players) { playWithBots(players, "classic"); }
    public void playWithBots(int players, String mode) {
        JSONObject data = new JSONObject();
        try { data.put("players", players); data.put("mode", mode == null ? "classic" : mode); } catch (Exception ignored) {}
        emit("ludo:bot_match", data);
    }
    public void ready(String matchId) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId); } catch (Exception ignored) {}
        emit("ludo:ready", data);
    }

    /**
     * The request id travels under the key reqId.
     */
    public void roll(String matchId, String requestId) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId); data.put("reqId", requestId); } catch (Exception ignored) {}
        emit("ludo:roll", data);
    }

    public void move(String matchId, int pawn, String requestId) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId); data.put("pawn", pawn); data.put("reqId", requestId); } catch (Exception ignored) {}
        emit("ludo:move", data);
    }

    /**
     * A null card or targetUid becomes an empty string, while pawn indices are sent as given.
     */
    public void power(String matchId, String card, int pawn, String targetUid, int targetPawn) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId); data.put("card", card == null ? "" : card); data.put("pawn", pawn); data.put("targetUid", targetUid == null ? "" : targetUid); data.put("targetPawn", targetPawn); } catch (Exception ignored) {}
        emit("ludo:power", data);
    }

    public void sendChat(String matchId, String text) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId); data.put("text", text == null ? "" : text); } catch (Exception ignored) {}
        emit("ludo:chat", data);
    }

    public void undo(String matchId) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId); } catch (Exception ignored) {}
        emit("ludo:undo", data);
    }

    public void setAuto(String matchId, boolean enabled) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId); data.put("enabled", enabled); } catch (Exception ignored) {}
        emit("ludo:auto", data);
    }

    /**
     * Sends an empty matchId rather than leaving the key out.
     */
    public void leave() { leave(""); }

    public void leave(String matchId) {
        JSONObject data = new JSONObject();
        try { data.put("matchId", matchId == null ? "" : matchId); } catch (Exception ignored) {}
        emit("ludo:leave", data);
    }

    public boolean isConnected() { return socket != null && socket.connected(); }

    /**
     * closed and listener are cleared first so that callbacks still running find no listener, then
     * pending posts are removed, and off() detaches every handler before disconnect so the
     * disconnect event cannot reach postDisconnected. Library exceptions are ignored and socket is
     * nulled either way, so the next connect starts over.
     */
    public void close() {
        closed = true;
        listener = null;
        main.removeCallbacksAndMessages(null);
        if (socket != null) {
            try {
                socket.off();
                socket.disconnect();
                socket.close();
            } catch (Exception ignored) {}
            socket = null;
        }
    }
}
