// Stand-in for the voice SDK's MicRequestListener: the answer to a mic request, given to the app's
// meeting listener.
package live.videosdk.rtc.android.listeners;

public interface MicRequestListener {
    void accept();

    void reject();
}
