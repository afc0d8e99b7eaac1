// Stand-in for the audio track the native WebRTC engine would create. The AAR's AudioTrack keeps its
// sinks and state in libjingle, which does not exist on the JVM, so this subclass keeps them
// in Java and hands every 16-bit PCM frame it is given to its sinks, as the engine does each 10 ms.
package live.videosdk.rtc.android.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;

public class PcmAudioTrack extends AudioTrack {
    /**
     * MediaStreamTrack rejects a 0 handle. This one is never dereferenced, because every method
     * that would pass it to native code is overridden below.
     */
    private static final long NO_NATIVE_TRACK = 1L;

    private final String id;
    private final Set<AudioTrackSink> sinks = new CopyOnWriteArraySet<>();
    private volatile boolean enabled = true;
    private volatile boolean disposed;
    private volatile float level;

    public PcmAudioTrack(String id) {
        super(NO_NATIVE_TRACK);
        this.id = id;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    @Override
    public State state() {
        return disposed ? State.ENDED : State.LIVE;
    }

    /** There is no playout on the JVM, so the gain changes nothing; as in WebRTC, sinks hear the same. */
    @Override
    public void setVolume(double volume) {
    }

    @Override
    public void addSink(AudioTrackSink sink) {
        if (sink == null) throw new IllegalArgumentException("The AudioTrackSink is not allowed to be null");
        sinks.add(sink);
    }

    @Override
    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        disposed = true;
        sinks.clear();
        level = 0f;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    /** RMS of the last frame delivered, 0..1 of full 16-bit scale; 0 while disabled or ended. */
    public float level() {
        return level;
    }

    /**
     * Hands one frame of little-endian 16-bit PCM to every sink. A disabled track is muted, so its
     * sinks get nothing and its level drops to 0.
     */
    public void deliver(byte[] pcm, int length, int sampleRate, int channels) {
        if (disposed) return;
        if (!enabled) {
            level = 0f;
            return;
        }
        ByteBuffer frame = ByteBuffer.wrap(pcm, 0, length).slice().order(ByteOrder.LITTLE_ENDIAN);
        int samples = length / 2;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short v = frame.getShort(i * 2);
            sum += (double) v * v;
        }
        level = samples == 0 ? 0f : (float) Math.sqrt(sum / samples) / 32768f;
        long now = System.currentTimeMillis();
        for (AudioTrackSink sink : sinks) {
            ByteBuffer data = frame.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
            sink.onData(data, 16, sampleRate, channels, samples / channels, now);
        }
    }
}
