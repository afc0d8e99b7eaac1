/*
 * Builds preset media settings as nested JSONObject tables: camera video profiles with a bitrate
 * per mode, screen-share profiles with a single bitrate, and audio profiles with encoding and
 * capture flags. The three static methods share no state and need no call order. Every call
 * allocates new objects, so a caller may edit a returned table without changing what the next call
 * returns. Each entry is keyed by its profile name and holds plain numbers, strings and booleans
 * written through JsonUtils.jsonPut.
 */
package live.videosdk.rtc.android;

import live.videosdk.rtc.android.lib.BitrateMode;
import live.videosdk.rtc.android.lib.JsonUtils;

import org.json.JSONObject;

public class Config {

  /**
   * Returns eight video profiles keyed as "h<height>p_w<width>p", each with width, height,
   * frameRate, aspectRatio and a nested "bitrates" object; for example "h360p_w640p" maps to width
   * 640, height 360, frameRate 25. Frame rates climb with size: 15 for the two smallest, 25 for
   * the two 640-wide profiles, 30 for the rest.
   */
  public static JSONObject getVideoProfiles() {
    JSONObject videoProfiles = new JSONObject();
    JSONObject h144p_w176p = new JSONObject();
    JsonUtils.jsonPut(h144p_w176p, "width", 176);
    JsonUtils.jsonPut(h144p_w176p, "height", 144);
    JsonUtils.jsonPut(h144p_w176p, "frameRate", 15);
    JsonUtils.jsonPut(h144p_w176p, "aspectRatio", "fourThree");

    // Every profile's bitrate map rises from BANDWIDTH_OPTIMIZED to BALANCED to HIGH_QUALITY; here
    // 60000 < 100000 < 150000.
    JSONObject h144pw176pBitrates = new JSONObject();
    // Keys come from BitrateMode.name(), so renaming an enum constant changes the JSON key string
    // stored here.
    JsonUtils.jsonPut(h144pw176pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 60000);
    JsonUtils.jsonPut(h144pw176pBitrates, BitrateMode.BALANCED.name(), 100000);
    JsonUtils.jsonPut(h144pw176pBitrates, BitrateMode.HIGH_QUALITY.name(), 150000);

    // The bitrate map sits inside its profile, so a rate is reached as profile, then "bitrates",
    // then the mode name.
    JsonUtils.jsonPut(h144p_w176p, "bitrates", h144pw176pBitrates);
    JsonUtils.jsonPut(videoProfiles, "h144p_w176p", h144p_w176p);

    JSONObject h240p_w320p = new JSONObject();
    JsonUtils.jsonPut(h240p_w320p, "width", 320);
    JsonUtils.jsonPut(h240p_w320p, "height", 240);
    JsonUtils.jsonPut(h240p_w320p, "frameRate", 15);
    JsonUtils.jsonPut(h240p_w320p, "aspectRatio", "fourThree");

    JSONObject h240pw320pBitrates = new JSONObject();
    JsonUtils.jsonPut(h240pw320pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 80000);
    JsonUtils.jsonPut(h240pw320pBitrates, BitrateMode.BALANCED.name(), 150000);
    JsonUtils.jsonPut(h240pw320pBitrates, BitrateMode.HIGH_QUALITY.name(), 300000);

    JsonUtils.jsonPut(h240p_w320p, "bitrates", h240pw320pBitrates);
    JsonUtils.jsonPut(videoProfiles, "h240p_w320p", h240p_w320p);

    // Only this profile and "h720p_w1280p" are tagged "oneSixNine", and both have a 16:9 width to
    // height ratio (640/360 and 1280/720); the other six are tagged "fourThree".
    JSONObject h360p_w640p = new JSONObject();
    JsonUtils.jsonPut(h360p_w640p, "width", 640);
    JsonUtils.jsonPut(h360p_w640p, "height", 360);
    JsonUtils.jsonPut(h360p_w640p, "frameRate", 25);
    JsonUtils.jsonPut(h360p_w640p, "aspectRatio", "oneSixNine");

    JSONObject h360pw640pBitrates = new JSONObject();
    JsonUtils.jsonPut(h360pw640pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 200000);
    JsonUtils.jsonPut(h360pw640pBitrates, BitrateMode.BALANCED.name(), 400000);
    JsonUtils.jsonPut(h360pw640pBitrates, BitrateMode.HIGH_QUALITY.name(), 600000);

    JsonUtils.jsonPut(h360p_w640p, "bitrates", h360pw640pBitrates);
    JsonUtils.jsonPut(videoProfiles, "h360p_w640p", h360p_w640p);

    // Same 640 width as "h360p_w640p" but taller, with each mode's bitrate 100000 higher: 300000,
    // 500000, 700000 against 200000, 400000, 600000.
    JSONObject h480p_w640p = new JSONObject();
    JsonUtils.jsonPut(h480p_w640p, "width", 640);
    JsonUtils.jsonPut(h480p_w640p, "height", 480);
    JsonUtils.jsonPut(h480p_w640p, "frameRate", 25);
    JsonUtils.jsonPut(h480p_w640p, "aspectRatio", "fourThree");

    JSONObject h480pw640pBitrates = new JSONObject();
    JsonUtils.jsonPut(h480pw640pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 300000);
    JsonUtils.jsonPut(h480pw640pBitrates, BitrateMode.BALANCED.name(), 500000);
    JsonUtils.jsonPut(h480pw640pBitrates, BitrateMode.HIGH_QUALITY.name(), 700000);

    JsonUtils.jsonPut(h480p_w640p, "bitrates", h480pw640pBitrates);
    JsonUtils.jsonPut(videoProfiles, "h480p_w640p", h480p_w640p);

    // Widening to 720 raises frameRate to 30 and each mode's bitrate by another 100000 over
    // "h480p_w640p".
    JSONObject h480p_w720p = new JSONObject();
    JsonUtils.jsonPut(h480p_w720p, "width", 720);
    JsonUtils.jsonPut(h480p_w720p, "height", 480);
    JsonUtils.jsonPut(h480p_w720p, "frameRate", 30);
    JsonUtils.jsonPut(h480p_w720p, "aspectRatio", "fourThree");

    JSONObject h480pw720pBitrates = new JSONObject();
    JsonUtils.jsonPut(h480pw720pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 400000);
    JsonUtils.jsonPut(h480pw720pBitrates, BitrateMode.BALANCED.name(), 600000);
    JsonUtils.jsonPut(h480pw720pBitrates, BitrateMode.HIGH_QUALITY.name(), 800000);

    JsonUtils.jsonPut(h480p_w720p, "bitrates", h480pw720pBitrates);
    JsonUtils.jsonPut(videoProfiles, "h480p_w720p", h480p_w720p);

    // The two 720-high profiles differ in width, and the 960-wide one is lower in every mode:
    // 800000 against 1000000, 1300000 against 1500000, 1600000 against 2000000.
    JSONObject h720p_w960p = new JSONObject();
    JsonUtils.jsonPut(h720p_w960p, "width", 960);
    JsonUtils.jsonPut(h720p_w960p, "height", 720);
    JsonUtils.jsonPut(h720p_w960p, "frameRate", 30);
    JsonUtils.jsonPut(h720p_w960p, "aspectRatio", "fourThree");

    JSONObject h720pw960pBitrates = new JSONObject();
    JsonUtils.jsonPut(h720pw960pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 800000);
    JsonUtils.jsonPut(h720pw960pBitrates, BitrateMode.BALANCED.name(), 1300000);
    JsonUtils.jsonPut(h720pw960pBitrates, BitrateMode.HIGH_QUALITY.name(), 1600000);

    JsonUtils.jsonPut(h720p_w960p, "bitrates", h720pw960pBitrates);
    JsonUtils.jsonPut(videoProfiles, "h720p_w960p", h720p_w960p);

    JSONObject h720p_w1280p = new JSONObject();
    JsonUtils.jsonPut(h720p_w1280p, "width", 1280);
    JsonUtils.jsonPut(h720p_w1280p, "height", 720);
    JsonUtils.jsonPut(h720p_w1280p, "frameRate", 30);
    JsonUtils.jsonPut(h720p_w1280p, "aspectRatio", "oneSixNine");

    JSONObject h720pw1280pBitrates = new JSONObject();
    JsonUtils.jsonPut(h720pw1280pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 1000000);
    JsonUtils.jsonPut(h720pw1280pBitrates, BitrateMode.BALANCED.name(), 1500000);
    JsonUtils.jsonPut(h720pw1280pBitrates, BitrateMode.HIGH_QUALITY.name(), 2000000);

    JsonUtils.jsonPut(h720p_w1280p, "bitrates", h720pw1280pBitrates);
    JsonUtils.jsonPut(videoProfiles, "h720p_w1280p", h720p_w1280p);

    // Largest camera profile; its HIGH_QUALITY value of 2700000 is the highest bitrate in the
    // video table.
    JSONObject h1080p_w1440p = new JSONObject();
    JsonUtils.jsonPut(h1080p_w1440p, "width", 1440);
    JsonUtils.jsonPut(h1080p_w1440p, "height", 1080);
    JsonUtils.jsonPut(h1080p_w1440p, "frameRate", 30);
    JsonUtils.jsonPut(h1080p_w1440p, "aspectRatio", "fourThree");

    JSONObject h1080pw1440pBitrates = new JSONObject();
    JsonUtils.jsonPut(h1080pw1440pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 1600000);
    JsonUtils.jsonPut(h1080pw1440pBitrates, BitrateMode.BALANCED.name(), 2200000);
    JsonUtils.jsonPut(h1080pw1440pBitrates, BitrateMode.HIGH_QUALITY.name(), 2700000);

    JsonUtils.jsonPut(h1080p_w1440p, "bitrates", h1080pw1440pBitrates);
    JsonUtils.jsonPut(videoProfiles, "h1080p_w1440p", h1080p_w1440p);

    return videoProfiles;
  }

  /**
   * Returns five screen-share profiles keyed as "h<height>p_<fps>fps", each with width, height,
   * frameRate and one flat "bitrate" number instead of a per-mode map, so these profiles carry no
   * BitrateMode choice.
   */
  public static JSONObject getScreenShareProfiles() {
    JSONObject screenShareProfiles = new JSONObject();
    JSONObject h360p_30fps = new JSONObject();
    JsonUtils.jsonPut(h360p_30fps, "width", 640);
    JsonUtils.jsonPut(h360p_30fps, "height", 360);
    JsonUtils.jsonPut(h360p_30fps, "bitrate", 200000);
    JsonUtils.jsonPut(h360p_30fps, "frameRate", 30);

    JsonUtils.jsonPut(screenShareProfiles, "h360p_30fps", h360p_30fps);

    // "h720p_5fps" and "h720p_15fps" share 1280 by 720 and bitrate 400000 and differ only in
    // frameRate, so the same bitrate spreads over three times as many frames: 400000 / 5 = 80000
    // per frame against about 26667 at 15.
    JSONObject h720p_5fps = new JSONObject();
    JsonUtils.jsonPut(h720p_5fps, "width", 1280);
    JsonUtils.jsonPut(h720p_5fps, "height", 720);
    JsonUtils.jsonPut(h720p_5fps, "bitrate", 400000);
    JsonUtils.jsonPut(h720p_5fps, "frameRate", 5);

    JsonUtils.jsonPut(screenShareProfiles, "h720p_5fps", h720p_5fps);

    JSONObject h720p_15fps = new JSONObject();
    JsonUtils.jsonPut(h720p_15fps, "width", 1280);
    JsonUtils.jsonPut(h720p_15fps, "height", 720);
    JsonUtils.jsonPut(h720p_15fps, "bitrate", 400000);
    JsonUtils.jsonPut(h720p_15fps, "frameRate", 15);

    JsonUtils.jsonPut(screenShareProfiles, "h720p_15fps", h720p_15fps);

    // At 1080 high, doubling frameRate from 15 to 30 raises the bitrate from 1500000 to 2000000, a
    // third more rather than double.
    JSONObject h1080p_15fps = new JSONObject();
    JsonUtils.jsonPut(h1080p_15fps, "width", 1920);
    JsonUtils.jsonPut(h1080p_15fps, "height", 1080);
    JsonUtils.jsonPut(h1080p_15fps, "bitrate", 1500000);
    JsonUtils.jsonPut(h1080p_15fps, "frameRate", 15);

    JsonUtils.jsonPut(screenShareProfiles, "h1080p_15fps", h1080p_15fps);

    JSONObject h1080p_30fps = new JSONObject();
    JsonUtils.jsonPut(h1080p_30fps, "width", 1920);
    JsonUtils.jsonPut(h1080p_30fps, "height", 1080);
    JsonUtils.jsonPut(h1080p_30fps, "bitrate", 2000000);
    JsonUtils.jsonPut(h1080p_30fps, "frameRate", 30);

    JsonUtils.jsonPut(screenShareProfiles, "h1080p_30fps", h1080p_30fps);

    return screenShareProfiles;
  }

  /**
   * Returns six audio profiles with the same twelve keys each. In all six, maxPlaybackRate equals
   * sampleRate, fec is true, and channelCount is 2 exactly when stereo is true and 1 otherwise.
   */
  public static JSONObject getAudioProfiles() {
    JSONObject audioProfiles = new JSONObject();
    // The two speech profiles are the only ones with dtx, autoGainControl, echoCancellation and
    // noiseSuppression all true; the other four set all four to false.
    JSONObject speech_low_quality = new JSONObject();
    JsonUtils.jsonPut(speech_low_quality, "sampleRate", 16000);
    JsonUtils.jsonPut(speech_low_quality, "bitRate", 24);
    JsonUtils.jsonPut(speech_low_quality, "sampleSize", 16);
    JsonUtils.jsonPut(speech_low_quality, "stereo", false);
    JsonUtils.jsonPut(speech_low_quality, "dtx", true);
    JsonUtils.jsonPut(speech_low_quality, "fec", true);
    JsonUtils.jsonPut(speech_low_quality, "maxPlaybackRate", 16000);
    JsonUtils.jsonPut(speech_low_quality, "packetTime", 20);
    JsonUtils.jsonPut(speech_low_quality, "autoGainControl", true);
    JsonUtils.jsonPut(speech_low_quality, "echoCancellation", true);
    JsonUtils.jsonPut(speech_low_quality, "noiseSuppression", true);
    JsonUtils.jsonPut(speech_low_quality, "channelCount", 1);

    JsonUtils.jsonPut(audioProfiles, "speech_low_quality", speech_low_quality);

    // Against speech_low_quality this doubles sampleRate from 16000 to 32000, raises sampleSize
    // from 16 to 24 and packetTime from 20 to 30, and keeps bitRate at 24.
    JSONObject speech_standard = new JSONObject();
    JsonUtils.jsonPut(speech_standard, "sampleRate", 32000);
    JsonUtils.jsonPut(speech_standard, "bitRate", 24);
    JsonUtils.jsonPut(speech_standard, "sampleSize", 24);
    JsonUtils.jsonPut(speech_standard, "stereo", false);
    JsonUtils.jsonPut(speech_standard, "dtx", true);
    JsonUtils.jsonPut(speech_standard, "fec", true);
    JsonUtils.jsonPut(speech_standard, "maxPlaybackRate", 32000);
    JsonUtils.jsonPut(speech_standard, "packetTime", 30);
    JsonUtils.jsonPut(speech_standard, "autoGainControl", true);
    JsonUtils.jsonPut(speech_standard, "echoCancellation", true);
    JsonUtils.jsonPut(speech_standard, "noiseSuppression", true);
    JsonUtils.jsonPut(speech_standard, "channelCount", 1);

    JsonUtils.jsonPut(audioProfiles, "speech_standard", speech_standard);

    // First profile at 48000, which every later profile also uses; its bitRate of 40 is the
    // highest of the six.
    JSONObject music_standard = new JSONObject();
    JsonUtils.jsonPut(music_standard, "sampleRate", 48000);
    JsonUtils.jsonPut(music_standard, "bitRate", 40);
    JsonUtils.jsonPut(music_standard, "sampleSize", 32);
    JsonUtils.jsonPut(music_standard, "stereo", false);
    JsonUtils.jsonPut(music_standard, "dtx", false);
    JsonUtils.jsonPut(music_standard, "fec", true);
    JsonUtils.jsonPut(music_standard, "maxPlaybackRate", 48000);
    JsonUtils.jsonPut(music_standard, "packetTime", 40);
    JsonUtils.jsonPut(music_standard, "autoGainControl", false);
    JsonUtils.jsonPut(music_standard, "echoCancellation", false);
    JsonUtils.jsonPut(music_standard, "noiseSuppression", false);
    JsonUtils.jsonPut(music_standard, "channelCount", 1);

    JsonUtils.jsonPut(audioProfiles, "music_standard", music_standard);

    // First two-channel profile; its packetTime of 40 matches music_standard.
    JSONObject standard_stereo = new JSONObject();
    JsonUtils.jsonPut(standard_stereo, "sampleRate", 48000);
    JsonUtils.jsonPut(standard_stereo, "bitRate", 32);
    JsonUtils.jsonPut(standard_stereo, "sampleSize", 64);
    JsonUtils.jsonPut(standard_stereo, "stereo", true);
    JsonUtils.jsonPut(standard_stereo, "dtx", false);
    JsonUtils.jsonPut(standard_stereo, "fec", true);
    JsonUtils.jsonPut(standard_stereo, "maxPlaybackRate", 48000);
    JsonUtils.jsonPut(standard_stereo, "packetTime", 40);
    JsonUtils.jsonPut(standard_stereo, "autoGainControl", false);
    JsonUtils.jsonPut(standard_stereo, "echoCancellation", false);
    JsonUtils.jsonPut(standard_stereo, "noiseSuppression", false);
    JsonUtils.jsonPut(standard_stereo, "channelCount", 2);

    JsonUtils.jsonPut(audioProfiles, "standard_stereo", standard_stereo);

    // high_quality and high_quality_stereo both use packetTime 60, the largest here, and differ
    // only in stereo, channelCount and sampleSize (128 against 192).
    JSONObject high_quality = new JSONObject();
    JsonUtils.jsonPut(high_quality, "sampleRate", 48000);
    JsonUtils.jsonPut(high_quality, "bitRate", 32);
    JsonUtils.jsonPut(high_quality, "sampleSize", 128);
    JsonUtils.jsonPut(high_quality, "stereo", false);
    JsonUtils.jsonPut(high_quality, "dtx", false);
    JsonUtils.jsonPut(high_quality, "fec", true);
    JsonUtils.jsonPut(high_quality, "maxPlaybackRate", 48000);
    JsonUtils.jsonPut(high_quality, "packetTime", 60);
    JsonUtils.jsonPut(high_quality, "autoGainControl", false);
    JsonUtils.jsonPut(high_quality, "echoCancellation", false);
    JsonUtils.jsonPut(high_quality, "noiseSuppression", false);
    JsonUtils.jsonPut(high_quality, "channelCount", 1);

    JsonUtils.jsonPut(audioProfiles, "high_quality", high_quality);

    JSONObject high_quality_stereo = new JSONObject();
    JsonUtils.jsonPut(high_quality_stereo, "sampleRate", 48000);
    JsonUtils.jsonPut(high_quality_stereo, "bitRate", 32);
    JsonUtils.jsonPut(high_quality_stereo, "sampleSize", 192);
    JsonUtils.jsonPut(high_quality_stereo, "stereo", true);
    JsonUtils.jsonPut(high_quality_stereo, "dtx", false);
    JsonUtils.jsonPut(high_quality_stereo, "fec", true);
    JsonUtils.jsonPut(high_quality_stereo, "maxPlaybackRate", 48000);
    JsonUtils.jsonPut(high_quality_stereo, "packetTime", 60);
    JsonUtils.jsonPut(high_quality_stereo, "autoGainControl", false);
    JsonUtils.jsonPut(high_quality_stereo, "echoCancellation", false);
    JsonUtils.jsonPut(high_quality_stereo, "noiseSuppression", false);
    JsonUtils.jsonPut(high_quality_stereo, "channelCount", 2);

    JsonUtils.jsonPut(audioProfiles, "high_quality_stereo", high_quality_stereo);

    return audioProfiles;
  }

}
