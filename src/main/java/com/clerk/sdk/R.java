package com.clerk.sdk;

public final class R {
    private R() {}

    public static final class style {
        private style() {
        }

        public static int Theme_Clerk_AuthBridge = 2131952204;
    }
}
