/*
 * Decides which account ID to display. resolve gives the owner username a fixed ID, then prefers a
 * usable server ID, then the session ID. It treats "--" and the listed stale IDs as unusable and
 * returns "--" when nothing fits.
 */
package com.calvizo.ludo;

import java.util.Arrays;
import java.util.List;

/**
 * User-facing account ID rules. {@value #OWNER_USERNAME} always resolves to {@value #OWNER_ID}.
 */
public final class UserId {
    public static final String OWNER_USERNAME = "demo_owner";
    public static final String OWNER_ID = "22000000";
    public static final long FIRST_GENERATED_ID = 22000001L;

    private static final List<String> STALE_IDS =
            Arrays.asList("10000001", "10000002", "10000000");

    private UserId() {}

    public static boolean isOwner(String username) {
        return username != null && OWNER_USERNAME.equalsIgnoreCase(username.trim());
    }

    public static boolean isStale(String id) {
        return id != null && STALE_IDS.contains(id.trim());
    }

    public static String resolve(String serverId, String sessionId, String username) {
        if (isOwner(username)) return OWNER_ID;
        if (serverId != null && !serverId.isEmpty() && !"--".equals(serverId) && !isStale(serverId)) {
            return serverId;
        }
        // A stale session ID gives "--" instead of being shown. For example, server "--" with
        // session "10000001" resolves to "--".
        if (isStale(sessionId)) return "--";
        if (sessionId != null && !sessionId.isEmpty()) return sessionId;
        return "--";
    }
}
