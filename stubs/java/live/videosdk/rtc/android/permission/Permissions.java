// Stand-in for the voice SDK's permission helper behind VideoSDK.checkPermissions, which the app
// never calls; the app asks for its permissions itself.
package live.videosdk.rtc.android.permission;

import android.content.Context;

public final class Permissions {
    private Permissions() {
    }

    public static class Options {
    }

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
    }
}
