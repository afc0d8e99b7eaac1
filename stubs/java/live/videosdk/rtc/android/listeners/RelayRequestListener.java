// Stand-in for the voice SDK's RelayRequestListener: the answer to a relay request, given to the app's
// meeting listener.
package live.videosdk.rtc.android.listeners;

public interface RelayRequestListener {
    void accept();

    void reject();
}
