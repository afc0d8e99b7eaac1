// Stand-in for the voice SDK's PostTranscriptionConfig, for transcription the app never uses.
package live.videosdk.rtc.android.lib.transcription;

public class PostTranscriptionConfig {
}
