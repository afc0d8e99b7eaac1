package com.calvizo.ludo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central profile invalidation signal. Any screen that edits the current user's
 * profile calls {@link #notifyChanged()}; registered listeners then refresh so
 * identity changes are shown without requiring a logout/login.
 */
public final class ProfileEvents {
    private ProfileEvents() {}

    public interface Listener { void onProfileChanged(); }

    /** Narrower signal for changes to the user's equipped frame/badge.
     *  A {@link Listener} that also implements this interface gets only the
     *  narrow call; a plain {@link Listener} registration still works. */
    public interface FrameListener { void onFrameChanged(); }

    /**
     * Copy-on-write iteration works on a snapshot, so listeners may register or unregister during
     * a notify without ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        // Duplicates, judged by equals, are ignored, so each listener is called at most once per
        // notify.
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static void unregister(Listener listener) {
        if (listener != null) LISTENERS.remove(listener);
    }

    public static void notifyChanged() {
        // Invalidation runs before the listeners and its failure is swallowed, so listeners are
        // still notified.
        try { UserDirectory.invalidate(Session.userId()); } catch (Exception ignored) {}
        for (Listener listener : LISTENERS) {
            // A throwing listener does not stop the rest from being notified.
            try { listener.onProfileChanged(); } catch (Exception ignored) {}
        }
    }

    /** Frame/badge-only signal — every {@link Listener} that also implements
     *  {@link FrameListener} gets the narrow call; plain listeners still get
     *  the full refresh. */
    public static void notifyFrameChanged() {
        try { UserDirectory.invalidate(Session.userId()); } catch (Exception ignored) {}
        for (Listener listener : LISTENERS) {
            try {
                // A listener implementing both interfaces gets only onFrameChanged, never
                // onProfileChanged, here.
                if (listener instanceof FrameListener) ((FrameListener) listener).onFrameChanged();
                else listener.onProfileChanged();
            } catch (Exception ignored) {}
        }
    }
}
