// Stand-in for the voice SDK's WebcamRequestListener: the answer to a webcam request, given to the app's
// meeting listener.
package live.videosdk.rtc.android.listeners;

public interface WebcamRequestListener {
    void accept();

    void reject();
}
