package live.videosdk.rtc.android.lib;

import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoFrame;

/**
 * Wrapper around VideoEncoder that monitors all encoder operations and reports errors.
 * Provides codec-agnostic (H264, VP8, VP9) error detection by intercepting all encode operations
 * and checking both return values and exceptions.
 */
public class VideoEncoderWrapper implements VideoEncoder {

  private final VideoEncoder delegate;
  private final String codecName;
  private final boolean isHardware;
  private final VideoEncoderFactoryWrapper.EncoderErrorCallback errorCallback;
  private final VideoEncoderFactoryWrapper factory;

  VideoEncoderWrapper(
      VideoEncoder delegate,
      String codecName,
      VideoEncoderFactoryWrapper.EncoderErrorCallback errorCallback,
      VideoEncoderFactoryWrapper factory) {
    this.delegate = delegate;
    this.codecName = codecName;
    this.isHardware = delegate.isHardwareEncoder();
    this.errorCallback = errorCallback;
    this.factory = factory;
  }

  @Override
  public VideoCodecStatus initEncode(Settings settings, Callback callback) {
    try {
      VideoCodecStatus status = delegate.initEncode(settings, callback);
      checkStatus(status, "initEncode");
      return status;
    } catch (Exception e) {
      reportException("initEncode", e);
      throw e;
    }
  }

  @Override
  public VideoCodecStatus release() {
    try {
      VideoCodecStatus status = delegate.release();
      checkStatus(status, "release");
      return status;
    } catch (Exception e) {
      reportException("release", e);
      throw e;
    }
  }

  @Override
  public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
    try {
      VideoCodecStatus status = delegate.encode(frame, info);
      checkStatus(status, "encode");
      return status;
    } catch (Exception e) {
      reportException("encode", e);
      throw e;
    }
  }

  @Override
  public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int frameRate) {
    try {
      VideoCodecStatus status = delegate.setRateAllocation(allocation, frameRate);
      checkStatus(status, "setRateAllocation");
      return status;
    } catch (Exception e) {
      reportException("setRateAllocation", e);
      throw e;
    }
  }

  @Override
  public VideoCodecStatus setRates(RateControlParameters params) {
    try {
      VideoCodecStatus status = delegate.setRates(params);
      checkStatus(status, "setRates");
      return status;
    } catch (Exception e) {
      reportException("setRates", e);
      throw e;
    }
  }

  @Override
  public ScalingSettings getScalingSettings() {
    return delegate.getScalingSettings();
  }

  @Override
  public String getImplementationName() {
    return delegate.getImplementationName();
  }

  @Override
  public EncoderInfo getEncoderInfo() {
    return delegate.getEncoderInfo();
  }

  @Override
  public ResolutionBitrateLimits[] getResolutionBitrateLimits() {
    return delegate.getResolutionBitrateLimits();
  }

  @Override
  public boolean isHardwareEncoder() {
    return delegate.isHardwareEncoder();
  }

  @Override
  public long createNative(long webrtcEnvRef) {
    return delegate.createNative(webrtcEnvRef);
  }

  /**
   * Check the encoder status and report errors if needed.
   *
   * @param status The status returned by encoder operation
   * @param errorType The operation that failed ("initEncode", "encode", "release", etc.)
   */
  private void checkStatus(VideoCodecStatus status, String errorType) {
    if (status == null) {
      return;
    }

    if (status == VideoCodecStatus.OK) {
      return;
    }

    try {
      int hwErrorCount = 0;

      // Count negative statuses of hardware encoders, except for VP8.
      if (status.getNumber() < 0 && isHardware) {
        if (!"VP8".equalsIgnoreCase(codecName)) {
          hwErrorCount = factory.trackHwEncoderError();
        }
      }

      if (errorCallback != null) {
        errorCallback.onEncoderError(
            codecName,
            isHardware,
            errorType,
            status.name(),
            status.getNumber(),
            null,
            hwErrorCount);
      }
    } catch (Throwable t) {
      // Never let error reporting crash the encode path
      SdkTracer.warn(
          "VideoEncoderWrapper | checkStatus reporting failed: " + t.getMessage(),
          ComponentCategory.MEDIA);
    }
  }

  /**
   * Report an exception to the error callback.
   *
   * @param errorType The operation that threw ("initEncode", "encode", "release", etc.)
   * @param exception The exception that was thrown
   */
  private void reportException(String errorType, Exception exception) {
    try {
      int hwErrorCount = 0;

      // Exceptions of hardware encoders count as errors, except for VP8.
      if (isHardware && !"VP8".equalsIgnoreCase(codecName)) {
        hwErrorCount = factory.trackHwEncoderError();
      }

      if (errorCallback != null) {
        errorCallback.onEncoderError(
            codecName,
            isHardware,
            errorType,
            "EXCEPTION",
            -999, // Special code for exceptions
            exception,
            hwErrorCount);
      }
    } catch (Throwable t) {
      // Never let error reporting crash the encode path
      // Log but don't throw - we're already in an exception handler
      SdkTracer.warn(
          "VideoEncoderWrapper | reportException itself failed: " + t.getMessage(),
          ComponentCategory.MEDIA);
    }
  }
}
