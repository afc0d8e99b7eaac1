// Stand-in for the voice SDK's BaseKeyProvider (end-to-end encryption keys), a feature the app never
// uses: only the fields VideoSDK and Meeting read.
package live.videosdk.rtc.android.lib.e2ee;

import java.util.HashMap;
import java.util.Map;

public class BaseKeyProvider {
    public byte[] sharedKey;
    public byte[] key;
    public Map<String, byte[]> keyMap = new HashMap<>();
}
