/*
 * Wraps a mediasoup producer or consumer as one media stream, copying its id and track and
 * deriving a kind string from its app data. A producer-backed stream reports "share" when its app
 * data has share set to true. A consumer-backed stream splits share into "share" for a video track
 * and "shareAudio" for an audio track. pause and resume pass the consumer to the shared room
 * client after a meeting-state check.
 */
package live.videosdk.rtc.android;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Producer;

import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;

public class Stream {

  private final String id;

  private String kind;

  private final MediaStreamTrack track;

  private Producer producer;

  private Consumer consumer;

  public Stream(Producer producer) {
    boolean _share = false;
    try {
      // An app data string of exactly "null" is treated as an empty object, so share defaults to
      // false.
      JSONObject appDataJSON = producer.getAppData().equals("null") ? new JSONObject() : new JSONObject(producer.getAppData());
      _share = appDataJSON.optBoolean("share", false);
    } catch (JSONException e) {
        SdkTracer.error("Error in Stream() :: producer: " + e.getMessage(), ComponentCategory.MEDIA);

        e.printStackTrace();
    }

    // These are assigned after the try block so the final fields are set even when app data fails
    // to parse; a parse failure here leaves kind as the producer's own kind.
    id = producer.getId();
    kind = !_share ? producer.getKind() : "share";
    track = producer.getTrack();
    this.producer = producer;
  }

  public Stream(Consumer consumer) {
    try {
      JSONObject appData = new JSONObject(consumer.getAppData());

      // When share is true and the track kind is neither video nor audio, kind stays null; a
      // JSONException from parsing also leaves it null.
      if (appData.has("share") && appData.getBoolean("share")) {
        if (consumer.getTrack().kind().equals("video")) {
          kind = "share";
        }
        if (consumer.getTrack().kind().equals("audio")) {
          kind = "shareAudio";
        }
      } else {
        kind = consumer.getKind();
      }
    } catch (JSONException e) {
        SdkTracer.error("Error in Stream() :: consumer: " + e.getMessage(), ComponentCategory.MEDIA);

        e.printStackTrace();
    }

    id = consumer.getId();
    track = consumer.getTrack();
    this.consumer = consumer;
  }

  public void pause() {
    if (!MeetingStateGuard.allows("pause")) {
      return;
    }
    Singleton.roomClient.pauseConsumer(this.consumer);
  }

  public void resume() {
    if (!MeetingStateGuard.allows("resume")) {
      return;
    }
    Singleton.roomClient.resumeConsumer(this.consumer);
  }

  public String getId() {
    return id;
  }

  public String getKind() {
    return kind;
  }

  public MediaStreamTrack getTrack() {
    return track;
  }

  public Producer getProducer() {
    return producer;
  }

  public Consumer getConsumer() {
    return consumer;
  }
}
