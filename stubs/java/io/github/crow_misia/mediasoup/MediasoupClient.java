// Stand-in for libmediasoup-android's MediasoupClient: there is no native media library on this
// build, so initialization has nothing to load.
package io.github.crow_misia.mediasoup;

import android.app.Application;

public final class MediasoupClient {
    private MediasoupClient() {
    }

    /** Receives the native library's log lines; the stand-in never logs. */
    public interface LogHandler {
        void log(int priority, String tag, Throwable t, String message, Object... args);
    }

    public static void initialize(Application application, LogHandler logHandler) {
    }
}
