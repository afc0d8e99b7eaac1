package com.calvizo.ludo;

import android.content.Context;

/**
 * Start-up hook for the sign-in SDK. The app signs in through its own server (AuthActivity) and the
 * SDK stand-in under stubs/ needs no set-up, so init only keeps WaraApp's start order in place.
 */
final class ClerkBridge {
    private ClerkBridge() {}

    static void init(Context context) {}
}
