package com.calvizo.ludo;

/**
 * App-wide configuration constants and feature flags.
 */
public class WaraConfig {

    /** Default server URL. */
    public static final String DEFAULT_SERVER_URL = "https://api.example";

    /** Master payments switch. */
    public static final boolean ENABLE_PAYMENTS = false;

    /** Support contacts for the Help & Support screen. */
    public static final String SUPPORT_EMAIL   = "support@mail.example";
    /**
     * static final String constants are inlined into callers at compile time, so a change requires
     * recompiling the classes that use them.
     */
    public static final String WHATSAPP_ADMIN  = "";
}
