/*
 * Attaches one WebRTC video track at a time to a SurfaceViewRenderer. The renderer is set up on
 * first use with the shared EGL context and is released once no track remains. Sink changes run on
 * a single static thread shared by every instance, so they execute in the order they were
 * submitted. currentTrack, by contrast, is updated at once on the caller's thread.
 */
package live.videosdk.rtc.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import live.videosdk.rtc.android.lib.SharedEglContext;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class VideoViewManager {
  private SurfaceViewRenderer surfaceViewRenderer;
  private RendererCommon.RendererEvents rendererEvents;
  private VideoTrack currentTrack;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private static final ExecutorService trackExecutor = Executors.newSingleThreadExecutor();
  boolean isInitialied;

  VideoViewManager(final SurfaceViewRenderer surfaceViewRenderer) {
    if (surfaceViewRenderer == null) return;
    this.surfaceViewRenderer = surfaceViewRenderer;
  }

  private final void init(final RendererCommon.RendererEvents rendererEvents) {
    if (!isInitialied) {
      SharedEglContext.getInstance();
      this.surfaceViewRenderer.init(SharedEglContext.getContext(), rendererEvents);
      isInitialied = true;
    }
  }

  protected final void release() {
    // Release is skipped while a track is attached, so a release queued by removeTrack does
    // nothing if addTrack attached a new track before it ran.
    if (currentTrack != null) return;
    if (isInitialied) {
      this.surfaceViewRenderer.release();
      isInitialied = false;
    }
  }

  private final void addSink(final VideoTrack track) {
    trackExecutor.execute(
        () -> {
          try {
            track.addSink(surfaceViewRenderer);
          } catch (Exception e) {
            e.printStackTrace();
          }
        });
    currentTrack = track;
  }

  private final void removeSink(final VideoTrack track) {
    surfaceViewRenderer.clearImage();
    trackExecutor.execute(
        () -> {
          try {
            track.removeSink(surfaceViewRenderer);
          } catch (Exception e) {
            e.printStackTrace();
          }
        });
    currentTrack = null;
  }

  protected final void addTrack(
      final VideoTrack track, final RendererCommon.RendererEvents rendererEvents) {
    this.rendererEvents = rendererEvents;
    init(rendererEvents);
    // Swapping tracks queues the old track's removal before the new track's add on the same
    // executor, so the renderer never has both sinks queued out of order.
    if (currentTrack != null) {
      removeSink(currentTrack);
    }
    addSink(track);
  }

  protected final void removeTrack() {
    if (currentTrack != null) {
      removeSink(currentTrack);
      if (this.rendererEvents != null) {
        // The release goes through the single-thread executor so it runs after the queued
        // removeSink task, and is then posted to the main thread; this only happens when addTrack
        // was given renderer events.
        trackExecutor.execute(() -> mainHandler.post(() -> release()));
      }
    }
  }
}
