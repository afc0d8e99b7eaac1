// Stand-in for the voice SDK's TranscriptionSegment (agent transcription), a feature the app never
// uses.
package live.videosdk.rtc.android;

import org.json.JSONObject;

public class TranscriptionSegment {
    public static TranscriptionSegment fromJSON(JSONObject json) {
        return new TranscriptionSegment();
    }
}
