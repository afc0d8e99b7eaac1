// Stand-in for libmediasoup-android's Consumer: a receiving track as data, created by the
// in-process RoomClient instead of a native transport.
package io.github.crow_misia.mediasoup;

import org.webrtc.MediaStreamTrack;

public class Consumer {
    private final String id;
    private final String kind;
    private final MediaStreamTrack track;
    private final String appData;

    public Consumer(String id, String kind, MediaStreamTrack track, String appData) {
        this.id = id;
        this.kind = kind;
        this.track = track;
        this.appData = appData;
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    /** The app data as JSON text, as the native library hands it over. */
    public String getAppData() {
        return appData;
    }
}
