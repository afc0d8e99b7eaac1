/*
 * Socket.IO transport for voice rooms, shared through one lazily created instance. Every connect,
 * reconnect, join and leave request runs on one background thread in the order it was called, and
 * the monitor on this instance guards the socket and the URL it was built for. Join and leave
 * first make sure a socket exists for the current server URL, building one if needed, then emit
 * their payload. Incoming seat_update events are parsed, kept as the latest room state and passed
 * to each registered listener.
 */
package com.calvizo.ludo;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Socket.IO singleton for Wara voice-room realtime.
 *
 * Contract:
 *  - emit "join_voice_room" { roomId, userId }
 *  - emit "leave_voice_room" { roomId, userId }
 *  - receive "seat_update" (voice_room_state)
 *
 * No business logic lives here — only transport.
 */
public final class WaraSocketManager {

    private static final String TAG = "WaraSocketManager";

    public interface SeatUpdateListener {
        void onSeatUpdate(VoiceRoomState state);
    }

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile WaraSocketManager instance;

    /**
     * One worker thread, so queued connection and emit tasks never overlap and run in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    @Nullable private Socket socket;
    /**
     * The base URL the socket was built for; it lets ensureSocket and connectInternal tell when
     * the server URL has changed.
     */
    @Nullable private String connectedUrl;
    /**
     * Written on the socket's event thread and read from any thread, hence volatile.
     */
    @Nullable private volatile VoiceRoomState currentRoomState;
    /**
     * True only while connectInternal is building a socket.
     */
    private volatile boolean connecting;

    private final List<SeatUpdateListener> seatListeners = new CopyOnWriteArrayList<>();

    private WaraSocketManager() {}

    /**
     * Double-checked locking: the synchronized block runs only until the first instance exists.
     */
    public static WaraSocketManager getInstance() {
        if (instance == null) {
            synchronized (WaraSocketManager.class) {
                if (instance == null) {
                    instance = new WaraSocketManager();
                    Log.d(TAG, "Singleton instance created");
                }
            }
        }
        return instance;
    }

    // ───────────────────────────── Connection ──────────────────────────────

    public void connect() {
        // Returns at once; the work runs later on the executor thread.
        executor.execute(this::connectInternal);
    }

    @WorkerThread
    private synchronized void connectInternal() {
        String url = ServerConfig.baseUrl();
        // A socket that exists but is not yet connected, or points at an old URL, fails this check
        // and is torn down and rebuilt below.
        if (socket != null && socket.connected() && url.equals(connectedUrl)) {
            Log.d(TAG, "Already connected to " + url);
            return;
        }
        if (socket != null) {
            try {
                // Listeners are removed before closing so the old socket's callbacks cannot log or
                // overwrite currentRoomState.
                socket.off();
                socket.disconnect();
                socket.close();
            } catch (Exception ignored) {}
            socket = null;
        }
        connectedUrl = url;
        connecting = true;
        Log.d(TAG, "Connecting to " + url);
        try {
            IO.Options opts = new IO.Options();
            opts.transports = new String[]{"websocket", "polling"};
            opts.reconnection = true;
            // Retries never stop; the delay starts at 1 s, grows toward a 15 s cap and is jittered
            // by 30%.
            opts.reconnectionAttempts = Integer.MAX_VALUE;
            opts.reconnectionDelay = 1000;
            opts.reconnectionDelayMax = 15000;
            opts.randomizationFactor = 0.3;
            opts.timeout = 20000;

            socket = IO.socket(new URI(url), opts);
            attachListeners();
            socket.connect();
            Log.d(TAG, "Connection requested (transports=websocket,polling, reconnection=enabled)");
        } catch (URISyntaxException e) {
            Log.e(TAG, "Invalid base URL: " + url, e);
            // On failure socket stays null but connectedUrl keeps the new URL, so the next
            // ensureSocket call tries connectInternal again.
            socket = null;
        } catch (Exception e) {
            Log.e(TAG, "Connection failed", e);
            socket = null;
        } finally {
            connecting = false;
        }
    }

    /** Force a fresh connection. */
    public void reconnect() {
        // The lock is released before connectInternal, which takes it again; since the executor
        // has one thread, no other task runs in between.
        executor.execute(() -> {
            synchronized (WaraSocketManager.this) {
                if (socket != null) {
                    try {
                        socket.off();
                        socket.disconnect();
                        socket.close();
                    } catch (Exception ignored) {}
                    socket = null;
                }
                connectedUrl = null;
                // Cleared so getCurrentRoomState gives null until the new connection delivers a
                // seat_update.
                currentRoomState = null;
            }
            connectInternal();
        });
    }

    private void attachListeners() {
        // Reads the socket field when the event fires, not the socket that registered the handler.
        socket.on(Socket.EVENT_CONNECT, args -> Log.d(TAG, "STATE: CONNECTED (id=" + socket.id() + ")"));
        socket.on(Socket.EVENT_DISCONNECT, args -> Log.d(TAG, "STATE: DISCONNECTED"));
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            String msg = (args != null && args.length > 0) ? String.valueOf(args[0]) : "unknown";
            Log.e(TAG, "STATE: CONNECT_ERROR -> " + msg);
        });
        socket.on("reconnect", args -> Log.d(TAG, "STATE: RECONNECTED"));
        socket.on("reconnect_attempt", args -> Log.d(TAG, "STATE: RECONNECT_ATTEMPT"));
        socket.on("reconnect_error", args -> Log.e(TAG, "STATE: RECONNECT_ERROR"));
        socket.on("reconnect_failed", args -> Log.e(TAG, "STATE: RECONNECT_FAILED"));

        // ── seat_update ────────────────────────────────────────────
        socket.on("seat_update", args -> {
            try {
                Object payload = (args != null && args.length > 0) ? args[0] : null;
                // If parsing throws, the cached state stays as it was and no listener is called.
                VoiceRoomState state = VoiceRoomState.fromJson(payload);
                currentRoomState = state;
                Log.d(TAG, "seat_update received for room " + state.roomId);
                // Notify listeners from a snapshot copy of the list
                for (SeatUpdateListener l : new ArrayList<>(seatListeners)) {
                    // An exception thrown by a listener lands in the catch below, is logged as a
                    // parse failure and stops the remaining listeners for this event.
                    l.onSeatUpdate(state);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse seat_update", e);
            }
        });
    }

    @Nullable
    private synchronized Socket ensureSocket() {
        String url = ServerConfig.baseUrl();
        if (socket != null && !url.equals(connectedUrl)) {
            // Server base URL changed → reconnect cleanly.
            disconnect();
        }
        if (socket == null) {
            // Runs the connection synchronously on the calling thread, so the socket is built
            // before the emit that follows.
            connectInternal();
        }
        return socket;
    }

    // ───────────────────────────── Actions ─────────────────────────────────

    public void joinVoiceRoom(String roomId, String userId) {
        executor.execute(() -> {
            try {
                Socket s = ensureSocket();
                // A null socket means the URL was invalid or creation failed; the request is
                // dropped with no retry.
                if (s == null) return;
                JSONObject data = new JSONObject();
                data.put("roomId", roomId);
                data.put("userId", userId);
                // Emitted right after connect() was requested; the Socket.IO client queues emits
                // until the connection opens.
                s.emit("join_voice_room", data);
                Log.d(TAG, "emit join_voice_room room=" + roomId + " user=" + userId);
            } catch (Exception e) {
                Log.e(TAG, "joinVoiceRoom failed", e);
            }
        });
    }

    public void leaveVoiceRoom(String roomId, String userId) {
        executor.execute(() -> {
            try {
                Socket s = ensureSocket();
                if (s == null) return;
                JSONObject data = new JSONObject();
                data.put("roomId", roomId);
                data.put("userId", userId);
                s.emit("leave_voice_room", data);
                Log.d(TAG, "emit leave_voice_room room=" + roomId + " user=" + userId);
            } catch (Exception e) {
                Log.e(TAG, "leaveVoiceRoom failed", e);
            }
        });
    }

    // ───────────────────────────── Listeners ───────────────────────────────

    public void addSeatUpdateListener(SeatUpdateListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // event.
        if (listener != null && !seatListeners.contains(listener)) seatListeners.add(listener);
    }

    public void removeSeatUpdateListener(SeatUpdateListener listener) {
        if (listener != null) seatListeners.remove(listener);
    }

    @Nullable
    public VoiceRoomState getCurrentRoomState() { return currentRoomState; }

    /**
     * The returned socket is replaced on reconnect or URL change, so callers should not keep it.
     */
    @Nullable
    public Socket getSocket() { return socket; }

    public boolean isConnected() { return socket != null && socket.connected(); }

    /**
     * Runs on the calling thread, not the executor, so it can take effect before already queued
     * tasks, and a later join or leave builds a fresh socket.
     */
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.off();
                socket.disconnect();
                socket.close();
                Log.d(TAG, "Disconnected and closed socket");
            } catch (Exception e) {
                Log.e(TAG, "Error while disconnecting", e);
            }
            socket = null;
        }
        connectedUrl = null;
        currentRoomState = null;
    }
}
