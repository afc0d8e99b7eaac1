// Stand-in for the voice SDK's PeerConnectionUtils, the media engine around WebRTC's native
// PeerConnectionFactory. The native engine cannot load on the JVM, so audio tracks are PcmAudioTracks
// fed by one microphone source that reads android.media.AudioRecord; video is not produced.
package live.videosdk.rtc.android.lib;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import live.videosdk.rtc.android.listeners.VideoFrameProcessor;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CapturerObserver;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class PeerConnectionUtils {
    /** 16 kHz mono, 10 ms per frame, the frame size WebRTC hands to audio sinks. */
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_BYTES = SAMPLE_RATE / 100 * 2;
    private static final long FRAME_NANOS = 10_000_000L;

    private static PeerConnectionUtils instance;

    /** Tracks the microphone source feeds; the capture ends when none of them is left. */
    private final Set<PcmAudioTrack> micTracks = new CopyOnWriteArraySet<>();
    private Thread captureThread;

    /**
     * VideoSDK calls this from its static initializer, so it only builds the object; the microphone
     * opens when the first audio track is created.
     */
    public static synchronized PeerConnectionUtils getInstance() {
        if (instance == null) instance = new PeerConnectionUtils();
        return instance;
    }

    public synchronized AudioTrack createAudioTrack(Context context, String id) {
        PcmAudioTrack track = new PcmAudioTrack(id);
        micTracks.add(track);
        if (captureThread == null) startCapture();
        return track;
    }

    /** Closes the microphone. Tracks created before keep working but receive no more samples. */
    public synchronized void stopAudioSource() {
        micTracks.clear();
        if (captureThread != null) captureThread.interrupt();
        captureThread = null;
    }

    /**
     * Opens the microphone as WebRTC's audio device module would. When the host has no usable
     * recorder the tracks simply stay silent.
     */
    private void startCapture() {
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 4));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            return;
        }
        recorder.startRecording();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            return;
        }
        Thread thread = new Thread(() -> capture(recorder), "voice-mic-source");
        thread.setDaemon(true);
        captureThread = thread;
        thread.start();
    }

    private void capture(AudioRecord recorder) {
        byte[] frame = new byte[FRAME_BYTES];
        long next = System.nanoTime();
        try {
            while (true) {
                synchronized (this) {
                    micTracks.removeIf(PcmAudioTrack::isDisposed);
                    if (captureThread != Thread.currentThread()) break;
                    if (micTracks.isEmpty()) {
                        captureThread = null;
                        break;
                    }
                }
                int read = recorder.read(frame, 0, frame.length);
                if (read < 0) break;
                for (PcmAudioTrack track : micTracks) track.deliver(frame, read, SAMPLE_RATE, 1);
                // A device recorder blocks in read, but a host without audio input (Robolectric's
                // AudioRecord) returns at once, so the loop keeps real time itself instead of
                // spinning.
                next += FRAME_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                else next = System.nanoTime();
            }
        } catch (InterruptedException ignored) {
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    public VideoSource createVideoSource(Context context, int height, int width, int frameRate, String facingMode,
                                         CapturerObserver capturerObserver, String deviceId) {
        return null;
    }

    public VideoTrack createVideoTrack(Context context, String id, int height, int width, int frameRate,
                                       String facingMode, VideoSource videoSource, String deviceId) {
        return null;
    }

    public VideoTrack createScreenShareVideoTrack(Context context, String id, Intent data, JSONObject config) {
        return null;
    }

    public void stopCapture() {
    }

    public void stopScreenShareCapture() {
    }

    public static void addVideoProcessor(VideoFrameProcessor processor) {
    }

    public static void removeVideoProcessor() {
    }
}
