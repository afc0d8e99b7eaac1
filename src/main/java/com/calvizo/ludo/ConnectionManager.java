package com.calvizo.ludo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Single always-on real-time connection to the server, separate from the Ludo match sockets.
 * Listens for live room invites ({@code room:invite}), presence, wallet, cosmetics, Ludo and PK
 * invites and bans, and authenticates over {@code auth} on every connect.
 */
public final class ConnectionManager implements NetworkMonitor.Listener {

    public interface InviteListener {
        /** Someone invited the current user to a room. */
        void onRoomInvite(String roomId, String title, String inviterName, boolean couple);
    }

    public interface PresenceListener {
        /** A user's presence changed. */
        void onPresence(String userId, boolean online);
    }

    public interface WalletListener {
        /** The coin/diamond balance changed; -1 when a value was missing. */
        void onWalletUpdate(long coins, long diamonds);
    }

    public interface LudoInviteListener {
        /** Someone sent the current user a Ludo game invite (delivered over the live socket). */
        void onLudoInvite(JSONObject invite);
    }

    public interface CosmeticsListener {
        /** Someone’s cosmetics changed (refresh wherever their frame shows). */
        void onCosmetics(String userId, String frameId);
    }

    /**
     * Created lazily by get() and never cleared, so shutdown() followed by connect() reuses this
     * instance.
     */
    private static ConnectionManager instance;

    private Socket socket;
    private volatile boolean enabled;
    private Context appContext;
    /** True while the app is in the foreground. */
    private volatile boolean appForeground;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<WalletListener> walletListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<InviteListener> inviteListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<PresenceListener> presenceListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<LudoInviteListener> ludoInviteListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CosmeticsListener> cosmeticsListeners = new CopyOnWriteArrayList<>();

    private ConnectionManager() {
        // Registers only if NetworkMonitor is ready when the instance is built. Otherwise no
        // network-change callbacks ever reach this instance.
        if (NetworkMonitor.isReady()) NetworkMonitor.get().addListener(this);
    }

    public void addCosmeticsListener(CosmeticsListener l) {
        // Duplicate adds are ignored. The copy-on-write list lets event dispatch iterate while
        // listeners are added or removed.
        if (l != null && !cosmeticsListeners.contains(l)) cosmeticsListeners.add(l);
    }

    public void removeCosmeticsListener(CosmeticsListener l) {
        if (l != null) cosmeticsListeners.remove(l);
    }

    public void addLudoInviteListener(LudoInviteListener l) {
        if (l != null && !ludoInviteListeners.contains(l)) ludoInviteListeners.add(l);
    }

    public void removeLudoInviteListener(LudoInviteListener l) {
        if (l != null) ludoInviteListeners.remove(l);
    }

    public void addPresenceListener(PresenceListener l) {
        if (l != null && !presenceListeners.contains(l)) presenceListeners.add(l);
    }

    public void removePresenceListener(PresenceListener l) {
        if (l != null) presenceListeners.remove(l);
    }

    /** Mark the app foregrounded/backgrounded and tell the server. */
    public void setAppForeground(boolean on) {
        appForeground = on;
        emitPresence();
    }

    private void emitPresence() {
        Socket s = socket;
        // A change made while disconnected is not queued. auth() re-sends only "presence:on" on
        // the next connect, so a lost "off" is simply dropped.
        if (s == null || !s.connected()) return;
        try { s.emit(appForeground ? "presence:on" : "presence:off"); } catch (Exception ignored) { }
    }

    public void addWalletListener(WalletListener l) {
        if (l != null && !walletListeners.contains(l)) walletListeners.add(l);
    }

    public void removeWalletListener(WalletListener l) {
        if (l != null) walletListeners.remove(l);
    }

    public void addInviteListener(InviteListener l) {
        if (l != null && !inviteListeners.contains(l)) inviteListeners.add(l);
    }

    public void removeInviteListener(InviteListener l) {
        if (l != null) inviteListeners.remove(l);
    }

    public static synchronized ConnectionManager get() {
        if (instance == null) instance = new ConnectionManager();
        return instance;
    }

    /** Ensure the connection exists and is being driven. Safe to call repeatedly (idempotent). */
    public synchronized void connect(Context c) {
        if (c != null) appContext = c.getApplicationContext();
        enabled = true;
        // While offline this only records the context and the enabled flag. onNetworkRestored()
        // opens the socket later.
        if (!NetworkMonitor.isReady() || !NetworkMonitor.get().isOnline()) return;
        ensureSocket();
        // isActive, not connected: a second connect() while the first is still waiting for the
        // server's answer sends the namespace CONNECT twice, and the server drops the connection.
        if (socket != null && !socket.isActive()) socket.connect();
    }

    public Socket socket() { return socket; }

    public boolean isConnected() { return socket != null && socket.connected(); }

    @Override
    public void onNetworkChanged(boolean online) {
        if (online) onNetworkRestored();
    }

    /** The network came back — reconnect now. */
    public synchronized void onNetworkRestored() {
        // After shutdown() network changes do not reopen the socket until connect() is called
        // again.
        if (!enabled) return;
        ensureSocket();
        if (socket != null && !socket.isActive()) socket.connect();
    }

    /** Tear down the socket and stop reconnecting. */
    public synchronized void shutdown() {
        enabled = false;
        // Cleared so the next connect does not assert foreground presence until
        // setAppForeground(true) is called.
        appForeground = false;
        if (socket != null) {
            // off() removes every handler, including the connect-time auth. The field is nulled so
            // ensureSocket() builds a fresh socket with its handlers attached again.
            try { socket.off(); socket.disconnect(); socket.close(); } catch (Exception ignored) { }
            socket = null;
        }
    }

    private void ensureSocket() {
        // Handlers are attached only when the socket is created, so reusing it avoids registering
        // them twice.
        if (socket != null) return;
        try {
            IO.Options opts = new IO.Options();
            opts.reconnection = true;
            // Retries never stop. The delay starts at 1000 ms and is capped at 5000 ms.
            opts.reconnectionAttempts = Integer.MAX_VALUE;
            opts.reconnectionDelay = 1000;
            opts.reconnectionDelayMax = 5000;
            // Random jitter on the reconnect delay.
            opts.randomizationFactor = 0.3;
            opts.timeout = 8000;
            // WebSocket is tried first, with HTTP long-polling as the fallback.
            try { opts.transports = new String[]{"websocket", "polling"}; } catch (Exception ignored) { }
            socket = IO.socket(ServerConfig.baseUrl(), opts);

            // Authenticate with the session token on every (re)connect.
            socket.on(Socket.EVENT_CONNECT, args -> auth());

            socket.on("presence:update", args -> {
                String uid = "";
                boolean online = false;
                try {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        JSONObject o = (JSONObject) args[0];
                        uid = o.optString("userId", "");
                        online = o.optBoolean("online", false);
                    }
                } catch (Exception ignored) { }
                // Not posted to the main thread. Listeners are still called with "" and false when
                // the payload is missing.
                for (PresenceListener l : presenceListeners) l.onPresence(uid, online);
            });

            socket.on("wallet:update", args -> {
                long coins = -1, diamonds = -1;
                try {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        JSONObject o = (JSONObject) args[0];
                        coins = o.optLong("coins", -1);
                        diamonds = o.optLong("diamonds", -1);
                    }
                } catch (Exception ignored) { }
                // Either value stays -1 when its field is absent or the payload is not an object.
                for (WalletListener l : walletListeners) l.onWalletUpdate(coins, diamonds);
            });

            // Someone changed their frame — every place showing that avatar listens.
            socket.on("user:cosmetics", args -> {
                String uid = "", frame = "";
                try {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        JSONObject o = (JSONObject) args[0];
                        uid = o.optString("userId", "");
                        frame = o.optString("frameId", "");
                    }
                } catch (Exception ignored) { }
                // Updates without a userId are dropped before anything is notified.
                if (uid.isEmpty()) return;
                final String changed = uid;
                final String fr = frame;
                // Runs on the main thread. Each step has its own catch, so a failing listener
                // cannot stop the cache invalidation or the profile refresh.
                main.post(() -> {
                    for (CosmeticsListener l : cosmeticsListeners) {
                        try { l.onCosmetics(changed, fr); } catch (Throwable ignored) { }
                    }
                    // Drop the cached user, refresh the crown, and notify profile views for the current user.
                    try { UserDirectory.invalidate(changed); } catch (Throwable ignored) { }
                    Context c = appContext;
                    if (c != null) {
                        try { FrameCatalog.refreshCrown(c); } catch (Throwable ignored) { }
                    }
                    if (changed.equals(Session.userId())) {
                        try { ProfileEvents.notifyChanged(); } catch (Throwable ignored) { }
                    }
                });
            });

            socket.on("ludo:invite", args -> {
                JSONObject invite = null;
                try {
                    if (args.length > 0 && args[0] instanceof JSONObject) invite = (JSONObject) args[0];
                } catch (Exception ignored) { }
                // Payloads that are not JSON objects are ignored.
                if (invite == null) return;
                final JSONObject payload = invite;
                main.post(() -> {
                    for (LudoInviteListener l : ludoInviteListeners) l.onLudoInvite(payload);
                });
            });

            // PK invites: new invites and cancellations go to PkInviteCenter.
            socket.on("pk:invite_received", args -> {
                try {
                    // Called on the socket's callback thread, not posted to main.
                    if (args.length > 0 && args[0] instanceof JSONObject)
                        PkInviteCenter.onInvite((JSONObject) args[0]);
                } catch (Exception ignored) { }
            });
            socket.on("pk:invite_cancelled", args -> {
                try {
                    if (args.length > 0 && args[0] instanceof JSONObject)
                        PkInviteCenter.onClosed(((JSONObject) args[0]).optString("id", ""));
                } catch (Exception ignored) { }
            });
            // An invite that the user sent was accepted; the room it was sent from opens the battle.
            socket.on("pk:invite_accepted", args -> {
                if (args.length > 0 && args[0] instanceof JSONObject) main.post(() -> LiveRoomActivity.onPkAccepted((JSONObject) args[0]));
            });

            // Ban broadcast: route to the ban screen.
            socket.on("account:banned", args -> {
                JSONObject payload = null;
                try { if (args.length > 0 && args[0] instanceof JSONObject) payload = (JSONObject) args[0]; } catch (Exception ignored) { }
                if (payload == null) return;
                final JSONObject p = payload;
                main.post(() -> {
                    Context c = appContext;
                    // Nothing is launched if connect() was never given a context.
                    if (c != null) BannedActivity.launch(c, p);
                });
            });

            // Live room invite from the server.
            socket.on("room:invite", args -> {
                String rid = "", title = "", inviter = "";
                boolean couple = true;
                try {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        JSONObject o = (JSONObject) args[0];
                        rid = o.optString("roomId", "");
                        title = o.optString("title", "");
                        inviter = o.optString("inviterName", "");
                        // A missing payload also yields couple = true, with empty room, title and
                        // inviter.
                        couple = !"room_invite".equals(o.optString("type", "")); // couple unless explicitly a room invite
                    }
                } catch (Exception ignored) { }
                for (InviteListener l : inviteListeners) l.onRoomInvite(rid, title, inviter, couple);
            });
        } catch (Exception e) {
            socket = null;
        }
    }

    private void auth() {
        Socket s = socket;
        if (s == null) return;
        try {
            // The token is read fresh on each connect, so a token changed since the last connect
            // is the one sent.
            s.emit("auth", new JSONObject().put("token", Session.token()));
            // Re-assert foreground presence on every (re)connect.
            if (appForeground) s.emit("presence:on");
        } catch (Exception ignored) { }
    }
}
