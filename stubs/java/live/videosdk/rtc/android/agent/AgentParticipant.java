// Stand-in for the voice SDK's AgentParticipant (AI agent participants), a feature the app never
// uses.
package live.videosdk.rtc.android.agent;

import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.TranscriptionSegment;

import org.json.JSONObject;

public class AgentParticipant extends Participant {
    public AgentParticipant(JSONObject info, String agentId) {
        super(info);
    }

    public void handleAgentStateChanged(AgentState state) {
    }

    public void handleTranscriptionReceived(TranscriptionSegment segment, Participant speaker) {
    }

    public void handleAgentMetrics(JSONObject metrics) {
    }
}
