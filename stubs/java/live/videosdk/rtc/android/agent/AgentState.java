// Stand-in for the voice SDK's AgentState enum (AI agent participants), a feature the app never uses.
package live.videosdk.rtc.android.agent;

public enum AgentState {
    IDLE
}
