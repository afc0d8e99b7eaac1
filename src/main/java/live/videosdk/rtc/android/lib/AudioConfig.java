/*
 * Holds one immutable audio encoder name, resolved on construction so that a blank or unrecognised
 * name becomes the default speech profile.
 */
package live.videosdk.rtc.android.lib;

final class AudioConfig {
    final String encoderConfig;

    AudioConfig(String encoderConfig) {
        this.encoderConfig = MediaConfigStore.resolveAudioEncoderConfig(encoderConfig);
    }

    static AudioConfig defaults() {
        return new AudioConfig(MediaConfigStore.DEFAULT_AUDIO_ENCODER_CONFIG);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioConfig)) {
            return false;
        }
        AudioConfig that = (AudioConfig) other;
        // Resolution never yields null, so this compare needs no null check.
        return encoderConfig.equals(that.encoderConfig);
    }

    @Override
    public int hashCode() {
        return encoderConfig.hashCode();
    }
}
