/*
 * Hosts a bundled HTML/JavaScript Ludo board in a WebView and bridges it both ways: Java calls
 * reach the page as evaluated LudoView.* scripts, and the page calls back through the AndroidLudo
 * interface, whose callbacks are re-posted to the main looper before reaching the Listener.
 * Startup runs in a fixed order: the page finishes loading, init is sent once with the stored
 * settings merged in, then the page's onReady marks the view ready, flushes any queued state and
 * notifies the listener. A main-frame load error, a page-reported error, a throwing script call or
 * the ready timeout switches the view to a failed state that it never leaves.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public final class LudoGameWebView extends WebView {
    /**
     * Bridge posts every callback to the main looper, so listeners run on the main thread;
     * onAnimationIdle defaults to a no-op so implementers may ignore it.
     */
    public interface Listener {
        void onReady();
        void onDiceTap();
        void onPawnTap(int index);
        default void onAnimationIdle() {}
        void onError(String message);
    }

    /**
     * Armed when loading starts and cancelled by the page's onReady or by fail().
     */
    private static final long READY_TIMEOUT_MS = 4_000L;

    private final Handler ui = new Handler(Looper.getMainLooper());
    // Fails the view if the page never reports ready in time.
    private final Runnable readyTimeout = () -> {
        if (!this.ready && !this.failed) fail("3D board unavailable");
    };
    private Listener listener;
    private String initJson;
    // Latest state received before the page was ready; applied once it is.
    private String pendingState;
    /**
     * OR-ed across queued updates, so if any update queued before ready asked to snap, the single
     * flushed update snaps even when the latest one did not.
     */
    private boolean pendingSnap;
    private boolean pageReady;
    /**
     * Guards sendInit so LudoView.init runs at most once per view, whichever of onPageFinished,
     * init() or onReady gets there first.
     */
    private boolean initSent;
    /**
     * Set only by the page's onReady callback and cleared by fail(); evaluateReady drops calls
     * while it is false.
     */
    private boolean ready;
    private boolean released;
    private boolean paused;
    private boolean failed;
    private String quality = "high";
    private boolean reducedMotion;
    private boolean audioEnabled = true;
    private int audioVolume = 70;
    private int pawnSkin;
    private int boardTheme;

    public LudoGameWebView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setSoundEffectsEnabled(false);
        setLongClickable(false);
        // Returning true consumes the long press so the WebView's own long-press handling never
        // runs.
        setOnLongClickListener(v -> true);
        setFocusable(true);

        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(false);
        s.setDatabaseEnabled(false);
        s.setGeolocationEnabled(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setBlockNetworkLoads(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setTextZoom(100);

        // Registered before loadUrl because a JavaScript interface only becomes visible to pages
        // loaded after it is added.
        addJavascriptInterface(new Bridge(), "AndroidLudo");
        setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                pageReady = true;
                // Sends nothing if init() has not been called yet; init() sends it later in that
                // case.
                sendInit();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                // Only main-frame failures fail the view; errors on subresources are ignored.
                if (request != null && request.isForMainFrame()) {
                    fail(error == null ? "3D board unavailable" : String.valueOf(error.getDescription()));
                }
            }
            // Older overload without a request object, so the asset folder name in the URL filters
            // board errors instead of a main-frame flag.
            @Override public void onReceivedError(WebView view, int errorCode,
                                                  String description, String failingUrl) {
                if (failingUrl != null && failingUrl.contains("ludo_royal")) {
                    fail(description == null ? "3D board unavailable" : description);
                }
            }
        });
        loadUrl("file:///android_asset/ludo_royal/index.html");
        ui.postDelayed(readyTimeout, READY_TIMEOUT_MS);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void init(JSONObject data) {
        // A null argument still stores "{}" so that sendInit has something to send.
        initJson = data == null ? "{}" : data.toString();
        if (data != null) {
            // Only "low" and "medium" pass; anything else becomes "high", including a missing key,
            // which overrides any earlier setQuality value.
            quality = "low".equals(data.optString("quality"))
                    || "medium".equals(data.optString("quality"))
                    ? data.optString("quality") : "high";
            reducedMotion = data.optBoolean("reducedMotion", reducedMotion);
            audioEnabled = data.optBoolean("audioEnabled", audioEnabled);
            // Absent keys keep the current value; present ones are clamped, e.g. audioVolume 150
            // becomes 100 and pawnSkin -1 becomes 0.
            audioVolume = Math.max(0, Math.min(100, data.optInt("audioVolume", audioVolume)));
            pawnSkin = Math.max(0, Math.min(2, data.optInt("pawnSkin", pawnSkin)));
            boardTheme = Math.max(0, Math.min(2, data.optInt("boardTheme", boardTheme)));
        }
        // A later init() after init was sent only updates the fields here, because sendInit
        // returns early once initSent is set.
        if (pageReady) sendInit();
    }

    public void applyState(JSONObject state, boolean snap) {
        if (state == null) return;
        String json = state.toString();
        // The ready check runs on the main looper, the same thread as onReady, so a state is
        // either queued before the flush or evaluated after it.
        ui.post(() -> {
            if (failed) return;
            if (!ready) {
                // Only the latest state is kept; earlier queued states are overwritten.
                pendingState = json;
                pendingSnap = pendingSnap || snap;
                return;
            }
            evaluate("LudoView.applyState(" + json + "," + (snap ? "true" : "false") + ")");
        });
    }

    public void setQuality(String quality) {
        this.quality = "low".equals(quality) || "medium".equals(quality) ? quality : "high";
        // Before ready the script is dropped, so the stored value reaches the page only through
        // init, if init has not been sent yet.
        evaluateReady("LudoView.setQuality(" + jsString(this.quality) + ")");
    }

    public void setReducedMotion(boolean reducedMotion) {
        this.reducedMotion = reducedMotion;
        evaluateReady("LudoView.setReducedMotion(" + (reducedMotion ? "true" : "false") + ")");
    }

    public void setAudio(boolean enabled, int volumePercent) {
        audioEnabled = enabled;
        audioVolume = Math.max(0, Math.min(100, volumePercent));
        evaluateReady("LudoView.setAudio(" + enabled + "," + audioVolume + ")");
    }

    /**
     * Nothing is stored here, so calls made before ready are lost.
     */
    public void setDiceEnabled(boolean enabled) {
        evaluateReady("LudoView.setDiceEnabled(" + (enabled ? "true" : "false") + ")");
    }

    public void setConnected(boolean connected) {
        evaluateReady("LudoView.setConnected(" + (connected ? "true" : "false") + ")");
    }

    public void setLook(int pawnSkinIndex, int boardThemeIndex) {
        pawnSkin = Math.max(0, Math.min(2, pawnSkinIndex));
        boardTheme = Math.max(0, Math.min(2, boardThemeIndex));
        evaluateReady("LudoView.setLook(" + pawnSkin + "," + boardTheme + ")");
    }

    public boolean isReady() { return ready && !failed; }
    public boolean hasFailed() { return failed; }

    public void pauseView() {
        paused = true;
        evaluateReady("LudoView.pause()");
        onPause();
    }

    public void resumeView() {
        paused = false;
        onResume();
        evaluateReady("LudoView.resume()");
    }

    public void release() {
        // Repeat calls do nothing.
        if (released) return;
        // Called directly rather than through evaluate, which would post it to the handler cleared
        // just below.
        if (ready && !failed) evaluateJavascript("LudoView.destroy()", null);
        released = true;
        // Drops the ready timeout and every queued script or callback post.
        ui.removeCallbacksAndMessages(null);
        removeJavascriptInterface("AndroidLudo");
        loadUrl("about:blank");
        destroy();
    }

    private void sendInit() {
        if (!pageReady || initSent || initJson == null) return;
        initSent = true;
        String data = initJson;
        try {
            // Stored fields overwrite the matching init keys, so setter values given before init
            // is sent win; if parsing fails the raw JSON is sent unchanged.
            JSONObject o = new JSONObject(data);
            o.put("quality", quality);
            o.put("reducedMotion", reducedMotion);
            o.put("audioEnabled", audioEnabled);
            o.put("audioVolume", audioVolume);
            o.put("pawnSkin", pawnSkin);
            o.put("boardTheme", boardTheme);
            data = o.toString();
        } catch (Exception ignored) {}
        evaluate("LudoView.init(" + data + ")");
    }

    private void flushPending() {
        // Runs from onReady right after sendInit, so the page receives init before the first
        // state.
        if (!ready || pendingState == null) return;
        String state = pendingState;
        boolean snap = pendingSnap;
        pendingState = null;
        pendingSnap = false;
        evaluate("LudoView.applyState(" + state + "," + (snap ? "true" : "false") + ")");
    }

    private void evaluateReady(String script) {
        if (!ready || failed || released) return;
        evaluate(script);
    }

    /**
     * Skips the ready check, which lets init and queued state go out before ready.
     */
    private void evaluate(String script) {
        if (failed || released) return;
        ui.post(() -> {
            // Re-checked because release() may run between posting and running.
            if (released) return;
            try {
                evaluateJavascript(script, null);
            } catch (Throwable t) {
                fail(String.valueOf(t.getMessage()));
            }
        });
    }

    private void fail(String message) {
        if (failed) return;
        // Clearing ready makes every later evaluateReady call a no-op, and the guard above means
        // onError is reported at most once.
        failed = true;
        ready = false;
        ui.removeCallbacks(readyTimeout);
        String clean = message == null || message.isEmpty() ? "3D board unavailable" : message;
        if (listener != null) listener.onError(clean);
    }

    private static String jsString(String value) {
        if (value == null) return "''";
        // Backslashes are escaped before quotes, otherwise the backslash added for a quote would
        // be doubled; it's becomes 'it\'s' and null becomes ''.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each one re-posts its
     * work to the main looper.
     */
    private final class Bridge {
        @JavascriptInterface public void onReady() {
            // Failure wins: a late onReady after fail() leaves the view failed.
            ui.post(() -> {
                if (failed) return;
                ready = true;
                ui.removeCallbacks(readyTimeout);
                sendInit();
                flushPending();
                if (listener != null) listener.onReady();
            });
        }

        @JavascriptInterface public void onDiceTap() {
            ui.post(() -> { if (listener != null) listener.onDiceTap(); });
        }

        @JavascriptInterface public void onPawnTap(int pawn) {
            ui.post(() -> { if (listener != null) listener.onPawnTap(pawn); });
        }

        @JavascriptInterface public void onAnimationIdle() {
            ui.post(() -> { if (listener != null) listener.onAnimationIdle(); });
        }

        @JavascriptInterface public void onError(String message) {
            ui.post(() -> fail(message));
        }
    }
}
