package live.videosdk.rtc.android.lib;

import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

/**
 * Wrapper factory that creates VideoEncoderWrapper instances to monitor encoder operations and
 * counts hardware encoder errors.
 */
public class VideoEncoderFactoryWrapper implements VideoEncoderFactory {

  /** Callback interface for reporting encoder errors. */
  public interface EncoderErrorCallback {
    /**
     * Called when an encoder error is detected.
     *
     * @param codecName The codec name (H264, VP8, etc.)
     * @param isHardware Whether this is a hardware encoder
     * @param errorType The encoder operation that failed ("initEncode", "encode", "release", etc.)
     * @param errorMessage The status name, or "EXCEPTION"
     * @param errorCode Numeric status code, or -999 for exceptions
     * @param exception Exception if any (can be null)
     * @param hwErrorCount Total hardware encoder errors tracked so far
     */
    void onEncoderError(
        String codecName,
        boolean isHardware,
        String errorType,
        String errorMessage,
        int errorCode,
        Exception exception,
        int hwErrorCount);
  }

  private final VideoEncoderFactory delegate;
  private final EncoderErrorCallback errorCallback;
  private final AtomicInteger hwEncoderErrorCount = new AtomicInteger(0);

  /**
   * Constructor with error callback.
   *
   * @param delegate The actual encoder factory to wrap
   * @param errorCallback Callback for reporting errors (can be null)
   */
  public VideoEncoderFactoryWrapper(
      VideoEncoderFactory delegate, EncoderErrorCallback errorCallback) {
    this.delegate = delegate;
    this.errorCallback = errorCallback;
  }

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo codecInfo) {
    VideoEncoder encoder = delegate.createEncoder(codecInfo);
    if (encoder == null) {
      return null;
    }
    return new VideoEncoderWrapper(encoder, codecInfo.name, errorCallback, this);
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return delegate.getSupportedCodecs();
  }

  @Override
  public VideoCodecInfo[] getImplementations() {
    return delegate.getImplementations();
  }

  @Override
  public VideoEncoderFactory.VideoEncoderSelector getEncoderSelector() {
    return delegate.getEncoderSelector();
  }

  /**
   * Track an HW encoder error and return the new error count. Called internally by
   * VideoEncoderWrapper.
   *
   * @return Updated hardware encoder error count
   */
  int trackHwEncoderError() {
    return hwEncoderErrorCount.incrementAndGet();
  }

  /** Reset the hardware encoder error count. */
  void resetHwEncoderErrors() {
    hwEncoderErrorCount.set(0);
  }
}
