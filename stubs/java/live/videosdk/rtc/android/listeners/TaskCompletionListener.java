// Stand-in for the voice SDK's TaskCompletionListener, for file and image tasks the app never uses.
package live.videosdk.rtc.android.listeners;

public interface TaskCompletionListener<T, E> {
    void onError(E error);
}
