/*
 * Handles an incoming deep link by taking a token from its URI path and saving it in shared
 * preferences, under the join key when the host is "join" and under the agency key otherwise. It
 * then starts MainActivity with the token as an extra if a session is logged in, or AuthActivity
 * if not, and finishes itself.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AgencyDeepLinkActivity extends BaseActivity {
    static final String PREFS = "wara_settings";
    static final String KEY_PENDING = "agency_pending_token";
    static final String KEY_PENDING_JOIN = "official_join_pending_token";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Session.load(this);
        String token = tokenFrom(getIntent());
        boolean join = isJoinLink(getIntent());
        // An empty token is not written, so a link with no path leaves any earlier pending token
        // in place.
        if (!token.isEmpty()) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(join ? KEY_PENDING_JOIN : KEY_PENDING, token)
                    .apply();
        }

        Intent next;
        if (Session.isLoggedIn()) {
            next = new Intent(this, MainActivity.class);
            // The extra name follows the same join test as the preference key, and the token is
            // passed even when empty.
            next.putExtra(join ? "join_token" : "agency_token", token);
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            next = new Intent(this, AuthActivity.class);
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(next);
        finish();
    }

    private boolean isJoinLink(Intent intent) {
        return intent != null && intent.getData() != null
                && "join".equals(intent.getData().getHost());
    }

    /**
     * Returns "" when the intent, its URI or the path is missing; e.g. a path "//abc " yields
     * "abc".
     */
    private String tokenFrom(Intent intent) {
        if (intent == null || intent.getData() == null) return "";
        Uri uri = intent.getData();
        String path = uri.getPath();
        if (path == null) return "";
        return path.replaceFirst("^/+", "").trim();
    }
}
