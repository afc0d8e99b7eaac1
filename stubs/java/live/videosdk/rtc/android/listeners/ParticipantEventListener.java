// Stand-in for the voice SDK's ParticipantEventListener: the callbacks Participant dispatches, as
// no-ops that apps override selectively.
package live.videosdk.rtc.android.listeners;

import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.Stream;
import live.videosdk.rtc.android.TranscriptionSegment;
import live.videosdk.rtc.android.agent.AgentState;
import live.videosdk.rtc.android.lib.StreamState;
import live.videosdk.rtc.android.lib.e2ee.E2EEState;

import org.json.JSONObject;

public abstract class ParticipantEventListener {
    public void onStreamEnabled(Stream stream) {
    }

    public void onStreamDisabled(Stream stream) {
    }

    public void onStreamPaused(String streamId, String kind) {
    }

    public void onStreamResumed(String streamId, String kind) {
    }

    public void onStreamStateChanged(StreamState state, String streamId, String participantId) {
    }

    public void onE2eeStateChanged(E2EEState state, Stream stream) {
    }

    public void onAgentStateChanged(AgentState state) {
    }

    public void onAgentTranscriptionReceived(TranscriptionSegment segment, Participant participant) {
    }

    public void onAgentMetrics(JSONObject metrics) {
    }
}
