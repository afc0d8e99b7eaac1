/*
 * Holds one process-wide EGL context: the EglBase is made at class load and its context is
 * captured on the first getInstance call.
 */
package live.videosdk.rtc.android.lib;

import org.webrtc.EglBase;

public class SharedEglContext {
    private static SharedEglContext sharedEglContext = null;
    private static EglBase.Context context;
    private final static EglBase base = EglBase.create();

    public static SharedEglContext getInstance() {
        if (sharedEglContext == null) {
            sharedEglContext = new SharedEglContext();
            context = base.getEglBaseContext();
        }
        return sharedEglContext;
    }

    /**
     * Null until getInstance has run.
     */
    public static EglBase.Context getContext() {
        return context;
    }
}
