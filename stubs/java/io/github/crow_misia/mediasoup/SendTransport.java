// Stand-in for libmediasoup-android's SendTransport: only what the stats monitor reads, since no native
// transport exists on this build.
package io.github.crow_misia.mediasoup;

public class SendTransport {
    public boolean getClosed() {
        return false;
    }

    /** The transport's WebRTC stats report as JSON array text; the stand-in has none. */
    public String getStats() {
        return "[]";
    }
}
