/*
 * Keeps process-wide static caches of user profiles, seller IDs and agency-owner IDs, and delivers
 * every result on the main thread through a Handler. get answers from the profile cache when it
 * can. Otherwise it merges concurrent requests for the same user into one background fetch,
 * tracked in INFLIGHT, and runs all queued callbacks together when that fetch ends. loadAgencies
 * fills the agency-owner set on its own, so isAgencyOwner is false for everyone until a roster
 * fetch succeeds. Callbacks read agency ownership at delivery time.
 */
package com.calvizo.ludo;

import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory user directory. Caches /api/profile/{uid} per user and remembers
 * which users are sellers and which own an agency, so repeated lookups are
 * answered from memory.
 */
public final class UserDirectory {
    /**
     * Runs on the main thread. user is null when the ID was empty or the fetch failed, and the two
     * flags reflect the seller set and the agency roster as they stand when the callback is
     * delivered.
     */
    public interface Callback {
        void onData(JSONObject user, boolean sellerOnServer, boolean agencyOwnerOnServer);
    }

    /**
     * LruCache counts each entry as one because sizeOf is not overridden, so adding a 257th
     * profile evicts the least recently used one.
     */
    private static final LruCache<String, JSONObject> CACHE = new LruCache<>(256);
    private static final Set<String> SELLERS = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> AGENCY_OWNERS = Collections.synchronizedSet(new HashSet<String>());
    /**
     * A key is present only while a fetch for that user is running. Compound get-then-put steps
     * lock on the map itself, because the synchronizedMap wrapper only makes single calls atomic.
     */
    private static final Map<String, List<Callback>> INFLIGHT = Collections.synchronizedMap(new HashMap<String, List<Callback>>());
    /**
     * volatile so the flag written on a pool thread is seen by main-thread readers.
     */
    private static volatile boolean agencyLoaded = false;
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private UserDirectory() {}

    /** Cached profile for a user, or null when it has not been loaded yet. */
    public static JSONObject cached(String userId) {
        return userId == null ? null : CACHE.get(userId);
    }

    public static boolean sellerOf(String userId) {
        return userId != null && SELLERS.contains(userId);
    }

    public static boolean isAgencyOwner(String userId) {
        return userId != null && AGENCY_OWNERS.contains(userId);
    }

    /** True once the agency-owner roster has been loaded. */
    public static boolean isAgencyLoaded() {
        return agencyLoaded;
    }

    /** Loads a profile once and shares the result with every waiting caller. */
    public static void get(final String userId, final Callback cb) {
        // A null or empty ID still gets an answer of null, false, false, posted rather than called
        // inline, so delivery is always asynchronous.
        if (userId == null || userId.isEmpty()) {
            if (cb != null) UI.post(() -> cb.onData(null, false, false));
            return;
        }
        JSONObject hit = CACHE.get(userId);
        if (hit != null) {
            final boolean seller = SELLERS.contains(userId);
            // The seller flag is captured now, but agency ownership is looked up when the posted
            // runnable runs.
            if (cb != null) UI.post(() -> cb.onData(hit, seller, isAgencyOwner(userId)));
            return;
        }
        // The check and the insert sit under one lock so two callers for the same uncached user
        // cannot both start a fetch; the second one finds the list and appends to it.
        synchronized (INFLIGHT) {
            List<Callback> pending = INFLIGHT.get(userId);
            if (pending != null) {
                // A request for this user is already running; wait for its result.
                if (cb != null) pending.add(cb);
                return;
            }
            pending = new ArrayList<>();
            // With a null callback the empty list is still registered, so later callers join this
            // fetch instead of starting another.
            if (cb != null) pending.add(cb);
            INFLIGHT.put(userId, pending);
        }
        IO.execute(() -> {
            JSONObject user = null;
            boolean seller = false;
            try {
                String r = ApiClient.get("/api/profile/" + userId);
                // A null from the authenticated request falls back to the public endpoint; if both
                // return null, waiters receive a null user.
                if (r == null) r = ApiClient.getPublic("/api/profile/" + userId);
                if (r != null) {
                    JSONObject o = new JSONObject(r);
                    user = o.optJSONObject("user");
                    JSONObject agency = o.optJSONObject("agency");
                    // The agency object is nested into the user so the cached profile carries it.
                    if (user != null && agency != null) user.put("agency", agency);
                    seller = o.optJSONObject("seller") != null;
                }
            } catch (Exception ignored) {}
            if (user != null) CACHE.put(userId, user);
            // Seller status is only ever added here; a response without "seller" does not remove
            // an earlier markSeller.
            if (seller) SELLERS.add(userId);
            final JSONObject data = user;
            final boolean sellerFinal = seller;
            UI.post(() -> {
                List<Callback> waiters;
                // The entry is removed on the main thread after the cache is filled, and callbacks
                // run outside the lock. After a failed fetch, a callback that calls get again
                // starts a new fetch.
                synchronized (INFLIGHT) { waiters = INFLIGHT.remove(userId); }
                if (waiters != null) {
                    for (Callback c : waiters) c.onData(data, sellerFinal, isAgencyOwner(userId));
                }
            });
        });
    }

    /** Drops the cached profile and seller flag for a user. */
    public static void invalidate(String userId) {
        if (userId == null) return;
        // INFLIGHT and the agency roster are left alone, so a fetch already running will put the
        // profile back when it finishes.
        CACHE.remove(userId);
        SELLERS.remove(userId);
    }

    public static void markSeller(String userId) {
        if (userId != null) SELLERS.add(userId);
    }

    /** Loads the agency-owner roster once from the public families list. */
    public static void loadAgencies(final Runnable onDone) {
        // The flag is set only after a non-null response, so a failed load lets a later call try
        // again; onDone is posted either way.
        if (agencyLoaded) {
            if (onDone != null) UI.post(onDone);
            return;
        }
        IO.execute(() -> {
            try {
                String r = ApiClient.getPublic("/api/families");
                if (r != null) {
                    JSONArray families = new JSONObject(r).optJSONArray("families");
                    if (families != null) {
                        for (int i = 0; i < families.length(); i++) {
                            JSONObject f = families.optJSONObject(i);
                            if (f != null) {
                                String owner = f.optString("ownerId", "");
                                // Families with a missing or empty ownerId are skipped, and the
                                // set drops duplicate owners.
                                if (!owner.isEmpty()) AGENCY_OWNERS.add(owner);
                            }
                        }
                    }
                    agencyLoaded = true;
                }
            } catch (Exception ignored) {}
            if (onDone != null) UI.post(onDone);
        });
    }
}
