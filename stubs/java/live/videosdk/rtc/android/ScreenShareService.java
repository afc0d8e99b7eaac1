// Stand-in for the voice SDK's screen-share foreground service, which the app never starts.
package live.videosdk.rtc.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenShareService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
