// Stand-in for the voice SDK's RealtimeStoreCallback, for the realtime store the app never uses.
package live.videosdk.rtc.android.listeners;

public interface RealtimeStoreCallback<T> {
    void onError(String error);
}
