// Stand-in for the voice SDK's RealtimeStoreListener, for the realtime store the app never uses.
package live.videosdk.rtc.android.listeners;

import live.videosdk.rtc.android.Participant;

public interface RealtimeStoreListener {
    void onValueChanged(String value, Participant updatedBy);
}
