/*
 * Creates a server-side coin order from the coins and price extras, loads that order's payment
 * page in a full-screen WebView, and watches every navigation the page makes. A return to the
 * app's custom scheme hides the WebView behind a verifying overlay and starts a status loop. The
 * loop runs each request on one background thread and then hops back to the main thread to update
 * views. A success status swaps in the success overlay and closes with RESULT_OK after five
 * seconds, a rejected status toasts and closes, and anything else schedules the next poll. The
 * polling flag, the main-thread Handler and the executor are shared by every step and are all
 * stopped in onDestroy.
 */
package com.calvizo.ludo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Order-based coin purchase page ({@code /pay/<orderId>}) inside a WebView.
 * A redirect to {@code warachat://return} is intercepted by this activity, which
 * shows "Verifying payment…" and polls {@code GET /api/payments/orders/{orderId}}
 * until the order flips to success -- only then does it show the success overlay
 * and dismiss itself. Any other non-web scheme is handed off to the OS instead
 * of rendering in-page.
 */
public class PaymentActivity extends BaseActivity {

    /**
     * Delay between one status reply and the next request; each poll is scheduled only after the
     * previous reply is handled, so requests never overlap.
     */
    private static final long POLL_MS = 3000L;
    /**
     * How long the success overlay stays on screen before the activity sets RESULT_OK and closes.
     */
    private static final long SUCCESS_DISMISS_MS = 5000L;

    /**
     * Main-thread Handler that owns the delayed poll and dismiss callbacks, so onDestroy can
     * cancel them all in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs the order request and each status request in turn, keeping network
     * calls off the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private WebView web;
    private LinearLayout verifying;
    private LinearLayout success;
    private TextView verifyText;
    private FrameLayout root;

    /**
     * Read from the launch intent; both default to 0 when the extras are missing and are sent
     * unchanged in the order request.
     */
    private long coins;
    private long price;
    /**
     * Stays null until createOrder gets a valid id back, and pollOnce does nothing while it is
     * null.
     */
    private String orderId = null;
    /**
     * True while the status loop runs. It is cleared on success, rejection and destroy, and
     * checked again on the main thread, so a reply that lands after any of those is dropped.
     */
    private boolean polling = false;
    /**
     * Counts consecutive polls that got no status; any reply carrying a status resets it.
     */
    private int pollFails = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        coins = getIntent().getLongExtra("coins", 0L);
        price = getIntent().getLongExtra("price", 0L);

        root = new FrameLayout(this);
        root.setBackground(Lux.background(this));

        web = new WebView(this);
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        web.setBackgroundColor(ThemeColors.BG);
        // Both overloads go through handleUrl, the request-based one on newer API levels and the
        // String one on older ones; returning true stops the WebView from loading that URL.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return handleUrl(r.getUrl() == null ? "" : r.getUrl().toString());
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handleUrl(url == null ? "" : url);
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Both overlays start GONE and are added after the WebView, so once made visible they sit
        // above it in the FrameLayout's stacking order.
        verifying = overlay(false);
        root.addView(verifying, full());
        success = overlay(true);
        root.addView(success, full());
        setContentView(root);

        // The WebView stays blank until the order id arrives and the pay page is loaded.
        createOrder();
    }

    /** POST /api/payments/orders to get an orderId, then load /pay/<id>. */
    private void createOrder() {
        final long c = coins; final long p = price;
        io.execute(() -> {
            String id = null; String errMsg = null;
            try {
                JSONObject body = new JSONObject();
                // packageId is derived from the coin count, so 500 coins gives coins_500.
                body.put("coins", c); body.put("price", p); body.put("packageId", "coins_" + c);
                // Strict variant: failures arrive as ApiException with a status code.
                String res = ApiClient.postStrict("/api/payments/orders", body);
                // A null body parses as an empty object, which leaves id null and leads to the
                // invalid-order message.
                JSONObject r = new JSONObject(res == null ? "{}" : res);
                JSONObject order = r.optJSONObject("order");
                if (order != null) id = order.optString("id", null);
                if (id == null || id.isEmpty()) {
                    errMsg = "The server did not return a valid order. Please try again.";
                }
            } catch (ApiClient.ApiException e) {
                // The messages treat -1 as a timeout and -2 as an unreachable server; any other
                // status falls through to a generic text carrying the exception message.
                if (e.code == -1) errMsg = "Connection timed out. Please check your internet and try again.";
                else if (e.code == -2) errMsg = "Could not reach the server. Check your internet connection.";
                else if (e.code == 401) errMsg = "Your session expired. Please log in again.";
                else if (e.code == 404) errMsg = "Payment service is not available on the server yet.";
                else errMsg = "Could not start payment. " + e.getMessage();
            } catch (Exception e) {
                errMsg = "Unexpected error: " + e.getMessage();
            }
            final String idF = id; final String errF = errMsg;
            runOnUiThread(() -> {
                // Every failure path leaves the id null and ends in a blocking dialog whose OK
                // closes the activity; a fallback text covers the case where no message was set.
                if (idF == null || idF.isEmpty()) {
                    showError(errF != null ? errF : "Could not start payment. Try again.");
                    return;
                }
                orderId = idF;
                // Later navigations from this page pass through handleUrl.
                web.loadUrl(ServerConfig.baseUrl() + "/pay/" + orderId);
            });
        });
    }

    private void showError(String message) {
        // No dialog is shown once the activity is already finishing.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("Payment")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (d, w) -> finish())
                .show();
    }

    /** Returns true if we handled the URL (stay out of / off the WebView). */
    private boolean handleUrl(String url) {
        // An empty URL is left to the WebView by returning false.
        if (url == null || url.isEmpty()) return false;
        Uri u = Uri.parse(url);
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("warachat")) {
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            // Any other host on the custom scheme is swallowed without action.
            if (host.equals("return")) showVerifying();
            return true; // never navigate the WebView to the custom scheme
        }
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("about")
                || scheme.equals("data") || scheme.equals("blob")) {
            return false; // let the WebView render
        }
        // Any other scheme (e.g. an app's deep link): hand off to the OS.
        openExternal(u);
        return true;
    }

    /**
     * Hands a non-web URI to the OS as a real intent so an installed app can
     * handle it; falls back to the intent's own {@code browser_fallback_url}
     * (or nothing) if no handler is installed.
     */
    private void openExternal(Uri u) {
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        Intent intent;
        if (scheme.equals("intent")) {
            // An unparseable intent: URI is dropped without launching anything.
            try { intent = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME); }
            catch (Exception e) { return; }
            // Web pages may only reach browsable activities, resolved by the OS.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With the explicit component and selector cleared, the OS picks the target from the
            // action, data and categories alone.
            intent.setComponent(null);
            intent.setSelector(null);
            // Removes any URI read, write, persistable or prefix grant flags carried in the URI,
            // so the launched app receives no URI permission grants.
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, u);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Launches only when some activity resolves; a launch that throws still falls through to
        // the fallback URL.
        if (intent.resolveActivity(getPackageManager()) != null) {
            try { startActivity(intent); return; } catch (Exception ignore) {}
        }
        // A plain VIEW intent built above has no extras, so only intent: URIs can supply a
        // fallback.
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null && !fallback.isEmpty()) {
            try {
                Intent f = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
                f.addCategory(Intent.CATEGORY_BROWSABLE);
                f.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(f);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Later returns can call this again; the polling flag makes sure only one loop runs.
     */
    private void showVerifying() {
        web.setVisibility(View.GONE);
        success.setVisibility(View.GONE);
        verifying.setVisibility(View.VISIBLE);
        if (!polling) { polling = true; pollOnce(); }
    }

    private void pollOnce() {
        if (!polling || orderId == null) return;
        final String id = orderId;
        io.execute(() -> {
            String status = null; boolean ok = false;
            try {
                String res = ApiClient.getStrict("/api/payments/orders/" + id);
                JSONObject r = new JSONObject(res == null ? "{}" : res);
                JSONObject order = r.optJSONObject("order");
                // ok records only that the server answered with a non-empty status, whatever its
                // value; parse or network errors leave both unset.
                if (order != null) { status = order.optString("status", null); ok = status != null && !status.isEmpty(); }
            } catch (Exception ignore) {}
            final String st = status; final boolean reached = ok;
            runOnUiThread(() -> {
                if (!polling) return;
                // The slow-network notice appears on exactly the third consecutive failure. For
                // example, failed polls at 0 s, 3 s and 6 s show it after the third reply; a later
                // success resets the count but not the text.
                if (reached) pollFails = 0; else if (++pollFails == 3 && verifyText != null)
                    verifyText.setText("Still verifying — network is slow. Please wait…");
                // Only success and rejected end the loop; any other or missing status, failures
                // included, schedules another poll three seconds later.
                if ("success".equals(st)) {
                    showSuccess();
                } else if ("rejected".equals(st)) {
                    polling = false;
                    ApiClient.toast(this, "Payment was not verified.");
                    finish();
                } else {
                    // The poll runs on the main thread, which then hands the request back to the
                    // worker.
                    handler.postDelayed(this::pollOnce, POLL_MS);
                }
            });
        });
    }

    private void showSuccess() {
        // Stopping the loop first means a status reply still in flight is ignored.
        polling = false;
        verifying.setVisibility(View.GONE);
        success.setVisibility(View.VISIBLE);
        // Queued on the Handler so that onDestroy cancels it if the activity goes away sooner.
        handler.postDelayed(() -> { setResult(RESULT_OK); finish(); }, SUCCESS_DISMISS_MS);
    }

    /**
     * Builds one of the two full-screen overlays, hidden until shown; the false variant also
     * stores verifyText so pollOnce can change its message.
     */
    private LinearLayout overlay(boolean successState) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(ThemeColors.BG);
        box.setVisibility(View.GONE);
        if (successState) {
            TextView big = new TextView(this);
            big.setText("✅");
            big.setTextSize(64);
            big.setGravity(Gravity.CENTER);
            box.addView(big);
            TextView t = new TextView(this);
            t.setText("Payment Successful");
            t.setTextColor(Color.WHITE);
            t.setTextSize(22);
            t.setTypeface(null, android.graphics.Typeface.BOLD);
            t.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pl.topMargin = dp(14);
            box.addView(t, pl);
            TextView coinsLine = new TextView(this);
            // Groups digits with the default locale's separator, so 12500 shows as 12,500 in
            // English.
            coinsLine.setText("🪙 " + String.format("%,d", coins) + " coins credited");
            coinsLine.setTextColor(ThemeColors.GOLD_BRIGHT);
            coinsLine.setTextSize(16);
            coinsLine.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cl.topMargin = dp(8);
            box.addView(coinsLine, cl);
        } else {
            ProgressBar pb = new ProgressBar(this);
            pb.setIndeterminate(true);
            box.addView(pb);
            verifyText = new TextView(this);
            verifyText.setText("Verifying payment… Please wait");
            verifyText.setTextColor(Color.WHITE);
            verifyText.setTextSize(18);
            verifyText.setTypeface(null, android.graphics.Typeface.BOLD);
            verifyText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pl.topMargin = dp(18);
            box.addView(verifyText, pl);
            TextView note = new TextView(this);
            note.setText("This usually takes a few moments after the transfer is confirmed.");
            note.setTextColor(ThemeColors.TEXT_MUTED);
            note.setTextSize(13);
            note.setGravity(Gravity.CENTER);
            note.setPadding(dp(32), dp(8), dp(32), 0);
            box.addView(note);
        }
        return box;
    }

    private FrameLayout.LayoutParams full() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    private int dp(int v) {
        // Converts dp to pixels using the screen density; for example, 14 dp at density 2.75 gives
        // 38.5, which rounds to 39 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override protected void onDestroy() {
        // Cleared first so that a poll reply already queued on the main thread returns without
        // acting.
        polling = false;
        handler.removeCallbacksAndMessages(null);
        // Loading a blank page before destroy stops the payment page before the WebView is
        // released.
        if (web != null) { web.loadUrl("about:blank"); web.destroy(); }
        // Tries to interrupt a running request and discards any queued ones.
        io.shutdownNow();
        super.onDestroy();
    }
}
