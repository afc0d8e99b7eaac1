/*
 * Wraps a Socket.IO client so the SDK can send request/response messages over a websocket and
 * receive events pushed by the server. Each request is queued on a dedicated worker thread,
 * checked against the connected flag, and emitted with a timed acknowledgment. Its outcome reaches
 * a RequestCallback on the main thread. Incoming events are wrapped in a JSON envelope of event
 * name and first argument and handed to the SocketListener on the main thread, together with any
 * acknowledgment the server expects. The connected flag is set only by the server's
 * "connectionSuccess" event and is cleared on disconnect, connection error, failed reconnection
 * and close.
 */
package live.videosdk.rtc.android.lib.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import io.socket.client.Ack;
import io.socket.client.AckWithTimeout;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOTransport {
    private static final String TAG = "SocketIOTransport";
    private static final long REQUEST_TIMEOUT_MS = 20000L; // 20 seconds timeout for requests
    /**
     * Passed to the Socket.IO manager; once these attempts run out, the manager emits
     * "reconnect_failed", which closes the session through the listener.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 7;
    /**
     * Upper bound in milliseconds for the manager's growing delay between reconnection attempts.
     */
    private static final int MAX_RECONNECT_DELAY = 5000;

    private final Socket socket;
    private final Handler mainHandler;
    private final Handler workerHandler;
    private SocketListener socketListener;
    /**
     * Gates request(). It is true only between a "connectionSuccess" event and the next
     * disconnect, connect_error, reconnect_failed or close().
     */
    private boolean isConnected = false;

    /**
     * Registered with Singleton in the constructor and removed in close(). When it is triggered,
     * it closes this transport first and then tells the listener, which receives onDisconnect
     * directly rather than through the main handler.
     */
    final RoomEventListener roomEventListener = new RoomEventListener() {
        @Override
        public void closeSocket() {
            SdkTracer.internal("Socket disconnecting...", ComponentCategory.NETWORK);
            SocketIOTransport.this.close();
            socketListener.onDisconnect();
        }
    };

    public interface RequestCallback {
        void onSuccess(Object... args);
        void onError(Object... args);
    }

    /**
     * The connection starts at once: all event handlers are attached before the final connect()
     * call, so events from the first connection reach them.
     */
    public SocketIOTransport(String socketUrl, SocketListener socketListener, String socketPath) {
        this.socketListener = socketListener;
        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            options.reconnection = true;
            options.reconnectionAttempts = MAX_RECONNECT_ATTEMPTS;
            options.reconnectionDelayMax = MAX_RECONNECT_DELAY;

            // For example, "/v1" becomes "/v1/socket.io", while null, an empty string or the
            // literal text "null" all give "/socket.io".
            String finalSocketPath = (socketPath != null && !socketPath.isEmpty() && !socketPath.equals("null")) ? socketPath + "/socket.io" : "/socket.io";
            options.path = finalSocketPath;

            this.socket = IO.socket(socketUrl, options);
            setupSocketListeners();
        } catch (Exception e) {
            // A failure while building the socket is rethrown unchecked, so construction aborts
            // before any worker thread is started.
            throw new RuntimeException(e);
        }

        // Every callback except onDisconnect is delivered through the main handler. The worker
        // handler serializes request sends.
        this.mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread workerThread = new HandlerThread("SocketWorker");
        workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper());
        Singleton.addRoomEventListener(this.roomEventListener);
        this.connect(socketListener);
    }

    public void close() {
        if (this.socket != null) {
            // Removing all socket listeners before closing keeps the closing socket from firing
            // the disconnect and error handlers.
            this.socket.off();
            this.socket.close();
        }

        this.isConnected = false;
        // Requests already queued still run, and then the looper stops. After that, posts return
        // false, which request() reports as an error.
        this.workerHandler.getLooper().quitSafely();
        Singleton.removeRoomEventListener(this.roomEventListener);
    }

    public void connect(SocketListener socketListener) {
        SdkTracer.internal("Socket connecting...", ComponentCategory.NETWORK);
        this.socketListener = socketListener;
        this.socket.connect();
    }


    /**
     * Never blocks the caller: the send runs on the worker thread, and exactly one outcome is
     * posted to the main thread for each path shown.
     */
    public void request(String method, JSONObject data, RequestCallback callback) {
        boolean posted = this.workerHandler.post(() -> {
            // Check socket status before attempting to send
            if (this.socket == null) {
                mainHandler.post(() -> callback.onError("Socket is null"));
                return;
            }

            // A disconnected socket fails the request immediately without emitting it. Nothing is
            // buffered for later.
            if (!this.isConnected) {
                mainHandler.post(() -> callback.onError("Socket not connected - attempting reconnection"));
                return;
            }

            try {
                // For method "join" this produces {"method":"join","request":true,"data":data},
                // sent as a "request" event.
                JSONObject payload = new JSONObject();
                payload.put("method", method);
                payload.put("request", true);
                payload.put("data", data);

                // Use AtomicBoolean to track if callback has been called
                AtomicBoolean callbackCalled = new AtomicBoolean(false);

                // If the server does not acknowledge within REQUEST_TIMEOUT_MS, onTimeout runs
                // instead of onSuccess.
                this.socket.emit("request", payload, new AckWithTimeout(REQUEST_TIMEOUT_MS) {
                    @Override
                    public void onSuccess(Object... args) {
                        if (callbackCalled.compareAndSet(false, true)) {
                            if (args.length > 0) {
                                try {
                                    // Accepts a JSONObject or anything whose string form parses as
                                    // one. A null or unparseable first argument lands in the catch
                                    // below.
                                    JSONObject response = args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject(args[0].toString());
                                    JSONObject responseData = response.optJSONObject("data");

                                    // A response without a "data" object counts as success, and
                                    // onSuccess gets no arguments.
                                    if (responseData == null) {
                                        mainHandler.post(callback::onSuccess);
                                    } else if ("error".equals(responseData.optString("status"))) {
                                        String errorMsg = responseData.optString("message", "Something went wrong");
                                        int errorCode = responseData.optInt("errorCode", 0);
                                        mainHandler.post(() -> callback.onError("Error " + errorCode + ": " + errorMsg));
                                    } else if ("ok".equals(responseData.optString("status"))) {
                                        mainHandler.post(() -> callback.onSuccess(responseData));
                                    } else {
                                        mainHandler.post(() -> callback.onSuccess(responseData));
                                    }
                                } catch (Exception e) {
                                    mainHandler.post(() -> callback.onError("Invalid response format"));
                                }
                            } else {
                                mainHandler.post(() -> callback.onError("No response data"));
                            }
                        }
                    }

                    @Override
                    public void onTimeout() {
                        this.cancelTimer();
                        if (callbackCalled.compareAndSet(false, true)) {
                            // Timeouts are reported with the disconnect message even when the
                            // socket is still connected.
                            mainHandler.post(() -> callback.onError("Socket disconnected - request aborted"));
                        }
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError("Error during emit: " + e.getMessage()));
            }
        });
        // Posting fails only after close() has quit the worker looper.
        if (!posted) mainHandler.post(() -> callback.onError("Socket not connected - attempting reconnection"));
    }

    /**
     * "notification" and "batchNotification" go to onMessage. Server-initiated actions that may
     * expect a reply get their ack through onRequest. "close" goes to onClose with the ack first,
     * and "statsData" goes through handleStatsData.
     */
    private void setupSocketListeners() {
        setupConnectionStateEvents();

        Map<String, SocketEventHandler> eventHandlers = new HashMap<>();

        eventHandlers.put("notification", (response, ack) -> socketListener.onMessage(response));

        eventHandlers.put("batchNotification", (response, ack) -> socketListener.onMessage(response));

        eventHandlers.put("newConsumer", (response, ack) -> socketListener.onRequest(response, ack));

        eventHandlers.put("statsData", this::handleStatsData);

        eventHandlers.put("enableMic", (response, ack) -> socketListener.onRequest(response, ack));

        eventHandlers.put("disableMic", (response, ack) -> socketListener.onRequest(response, ack));

        eventHandlers.put("enableWebcam", (response, ack) -> socketListener.onRequest(response, ack));

        eventHandlers.put("disableWebcam", (response, ack) -> socketListener.onRequest(response, ack));

        eventHandlers.put("pinStateChanged", (response, ack) -> socketListener.onRequest(response, ack));

        eventHandlers.put("close", (response, ack) -> socketListener.onClose(ack, response));

        for (Map.Entry<String, SocketEventHandler> entry : eventHandlers.entrySet()) {
            registerSocketEvent(entry.getKey(), entry.getValue());
        }
    }

    private void setupConnectionStateEvents() {
        this.socket.io().on("open", args -> {

        });
        this.socket.io().on("reconnect", args -> {

        });
        this.socket.io().on("reconnect_attempt", args -> {

        });
        // The manager emits this once MAX_RECONNECT_ATTEMPTS have failed.
        this.socket.io().on("reconnect_failed", args -> this.handleReconnectFailed());
        // This is a server-sent application event, not the built-in "connect". Requests are
        // therefore refused until the server confirms the session.
        this.socket.on("connectionSuccess", args -> this.handleConnectionSuccess());
        this.socket.on("connect_error", this::handleConnectionError);
        this.socket.on("disconnect", args -> this.isConnected = false);
    }

    private void registerSocketEvent(String eventName, SocketEventHandler handler) {
        // For event "notification" with first argument {"x":1}, the handler receives the string
        // {"method":"notification","data":{"x":1}}.
        this.socket.on(eventName, args -> {
            if (args.length > 0) {
                try {
                    JSONObject response = new JSONObject();
                    response.put("method", eventName);
                    response.put("data", args[0]);

                    // The server's acknowledgment is taken from the second argument, and only when
                    // it is an Ack.
                    Ack ack = (args.length > 1 && args[1] instanceof Ack) ? (Ack) args[1] : null;

                    // Handlers run on the main thread. Any exception they throw is routed to
                    // handleError, so a waiting server still gets a reply.
                    mainHandler.post(() -> {
                        try {
                            handler.handle(response.toString(), ack);
                        } catch (Exception e) {
                            handleError(eventName, e, ack);
                        }
                    });
                } catch (Exception e) {
                    SdkTracer.error("Error handling " + eventName + " event: " + e.getMessage(), ComponentCategory.NETWORK);
                }
            } else {
                // An event with no arguments is logged and dropped and never reaches the listener.
                SdkTracer.internal("Received empty " + eventName + " event", ComponentCategory.NETWORK);
            }
        });
    }

    /**
     * When an ack is present, it replies {"error": message} so the server learns of the failure.
     * Without an ack, the error is only traced.
     */
    private void handleError(String eventName, Exception e, Ack ack) {
        SdkTracer.error(eventName + " Error: " + e.getMessage(), ComponentCategory.NETWORK);
        if (ack != null) {
            try {
                ack.call(new JSONObject().put("error", e.getMessage()));
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * The listener builds the stats asynchronously and sends them back through the ack. If no
     * listener is set, the ack is never called.
     */
    private void handleStatsData(String response, Ack ack) {
        if (socketListener != null) {
            socketListener.onStatsData(response, new StatsCallback() {
                @Override
                public void onStatsReady(JSONObject stats) {
                    if (ack != null) {
                        ack.call(stats);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handleError("statsData", e, ack);
                }
            });
        }
    }

    private void handleConnectionSuccess() {
        this.isConnected = true;
        SdkTracer.internal("Socket connected successfully", ComponentCategory.NETWORK);
        mainHandler.post(() -> {
            if (this.socketListener != null) {
                this.socketListener.onOpen();
            }
        });
    }

    private void handleReconnectFailed() {
        this.isConnected = false;
        SdkTracer.error("Socket reconnection failed - max attempts exhausted", ComponentCategory.NETWORK);
        mainHandler.post(() -> {
            if (this.socketListener != null) {
                this.socketListener.onClose(null, LeaveReason.WEBSOCKET_CONNECTION_ATTEMPTS_EXHAUSTED.name());
            }
        });
    }

    /**
     * While the manager is mid-reconnect, the listener first gets onReconnecting. Otherwise the
     * error is traced with its message as an attribute. In both cases onError is posted
     * afterwards.
     */
    private void handleConnectionError(Object[] args) {
        this.isConnected = false;
        String errorMessage = getErrorMessage(args);

        if (this.socket.io().isReconnecting()) {
            SdkTracer.warn("Socket reconnecting...", ComponentCategory.NETWORK);
            mainHandler.post(() -> {
                if (this.socketListener != null) {
                    this.socketListener.onReconnecting();
                }
            });
        } else {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("error", errorMessage);

            SdkTracer.error("Socket connection error", ComponentCategory.NETWORK, attributes);
        }

        mainHandler.post(() -> {
            if (this.socketListener != null) {
                this.socketListener.onError(errorMessage);
            }
        });
    }

    /**
     * An Exception yields its message, which may be null. Any other value yields toString(), and a
     * null or empty array yields "Unknown connection error".
     */
    private String getErrorMessage(Object[] args) {
        if (args != null && args.length > 0) {
            Object error = args[0];
            return error instanceof Exception ? ((Exception) error).getMessage() : error.toString();
        }
        return "Unknown connection error";
    }

    /**
     * Handed to onStatsData. onStatsReady returns the stats as the ack reply, and onError sends an
     * error reply through handleError.
     */
    public interface StatsCallback {

        void onStatsReady(JSONObject stats);

        void onError(Exception e);
    }

    /**
     * Receives every notification from this transport. All methods except onDisconnect are called
     * on the main looper.
     */
    public interface SocketListener {
        void onOpen();
        void onClose(Ack ack, String response);
        void onDisconnect();
        void onMessage(String response);
        void onRequest(String response, Ack ack);
        void onStatsData(String message, StatsCallback ack);
        void onError(String error);
        void onReconnecting();
    }

    /**
     * May throw checked exceptions. registerSocketEvent catches them and routes them to
     * handleError.
     */
    private interface SocketEventHandler {
        void handle(String response, Ack ack) throws Exception;
    }

}
