/*
 * Sets up one process-wide OpenTelemetry tracer that exports spans over OTLP HTTP to the endpoint
 * named in the traces config, sending the observability JWT as the Authorization header, and opens
 * one long-lived root span for the room and peer. init builds that single instance. trace and
 * traceAutoComplete then start child spans under a given span, the context's current span or the
 * root span, and stamp each one with the room, peer and SDK name and version held in static
 * fields. Spans from trace are ended by the caller through completeSpan, while traceAutoComplete
 * ends its own. updateRootSpanAttributes and flush end the root span, flush also shuts the
 * provider down, and resetInstance clears the singleton and static fields so that init can build a
 * fresh instance.
 */
package live.videosdk.rtc.android.lib.openTelemetry;

import android.util.Log;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONObject;

public class VideoSDKTelemetry {
  /**
   * Ends up true only when the constructor finishes with traces.enabled true and a non-empty
   * endpoint. Every public method returns early while it is false, so tracer and sdkTracerProvider
   * are only touched once they have been built.
   */
  boolean tracesEnabled = false;
  /**
   * Volatile because init reads it outside the synchronized block.
   */
  private static volatile VideoSDKTelemetry INSTANCE = null;
  /**
   * Set by updateRootSpanAttributes and copied onto every span that is later ended through
   * completeSpan.
   */
  static String _sessionId;
  /**
   * Started in the constructor and used as the fallback parent when no span is given and the
   * context holds no valid span.
   */
  Span root_span;
  Tracer tracer;
  static String _roomId;
  static String _peerId;
  static String sdkName;
  static String sdkVersion;
  SdkTracerProvider sdkTracerProvider;

  /**
   * Any exception leaves the object in place but disabled, so init still returns it and every
   * tracing call becomes a no-op.
   */
  private VideoSDKTelemetry(String roomId, String peerId, String observabilityJwt, JSONObject traces, JSONObject metaData) {
    try {
      // optBoolean gives false for a missing key, and optString gives an empty string, which the
      // empty check below catches.
      tracesEnabled = traces.optBoolean("enabled");
      String pbEndPoint = traces.optString("pbEndPoint");

      if(!tracesEnabled){
        Log.i("VideoSDKTelemetry","disabled - traces.enabled is false");
        return;
      }

      if (pbEndPoint == null || pbEndPoint.isEmpty()){
        tracesEnabled = false;
        Log.w("VideoSDKTelemetry","disabled - pbEndPoint is null or empty");
        return;
      }

      _roomId = roomId;
      _peerId = peerId;
      // The lowercased name goes into attributes and the root span name; for example, roomId "r1",
      // peerId "p1" and sdkName "Flutter" give the root span name "room_r1_peer_p1_sdk_flutter".
      sdkName = Singleton.roomStore.getMe().getValue().getSdkName();
      if (sdkName != null) sdkName = sdkName.toLowerCase();
      sdkVersion = Singleton.roomStore.getMe().getValue().getSdkVersion();

      Resource resource = Resource.getDefault()
          .merge(Resource.create(Attributes.builder()
                  .put(ResourceAttributes.SERVICE_NAME, "videosdk-otel")
                  .put(ResourceAttributes.SERVICE_VERSION, "0.0.1")
                  .put("telemetry.traces", "enabled")
                  .build()));

      // The batch processor queues ended spans and exports them in groups, so a span reaches the
      // endpoint only after end() and possibly later; flush's shutdown pushes out whatever is
      // still queued.
      BatchSpanProcessor batchSpanProcessor = BatchSpanProcessor
              .builder(OtlpHttpSpanExporter.builder()
                      .setEndpoint(pbEndPoint)
                      .addHeader("Authorization", observabilityJwt)
                      .build())
              .build();

     sdkTracerProvider = SdkTracerProvider.builder().addSpanProcessor(batchSpanProcessor).setResource(resource).build();
      OpenTelemetry openTelemetry = OpenTelemetrySdk.builder().setTracerProvider(sdkTracerProvider)
              .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
              .build();

      // Root span attributes come from the arguments and metaData; a userId or email key that is
      // missing is recorded as an empty string.
      tracer = openTelemetry.getTracer(peerId);
      root_span = tracer.spanBuilder("room_" + roomId + "_peer_" + peerId + "_sdk_" + sdkName)
              .setAttribute("roomId", roomId)
              .setAttribute("peerId", peerId)
              .setAttribute("sdkName", sdkName)
              .setAttribute("sdkVersion", sdkVersion)
              .setAttribute("userId", metaData.optString("userId"))
              .setAttribute("email", metaData.optString("email"))
              .startSpan();

    } catch (Exception e) {
      tracesEnabled = false;
      Log.e("VideoSDKTelemetry", "Initialization failed: " + e.getMessage());
    }
  }

  /**
   * After the first successful build this returns the existing instance without looking at its
   * arguments. On the first call it returns null if any required input is null or empty, and
   * INSTANCE stays null so a later call can try again. If construction leaves tracing disabled,
   * the disabled instance is still returned.
   */
  public static VideoSDKTelemetry init(String roomId, String peerId, String observabilityJwt, JSONObject traces, JSONObject metaData) {
    if (INSTANCE == null) {
      synchronized (VideoSDKTelemetry.class) {
        Log.d("VideoSDKTelemetry", "init() called with: roomId=" + roomId + ", peerId=" + peerId + ", metaData=" + (metaData != null ? "present" : "null"));

        if (roomId == null || peerId == null){
          Log.w("VideoSDKTelemetry", "init() skipped - roomId or peerId is null");
          return null;
        }

        if(observabilityJwt == null){
          Log.w("VideoSDKTelemetry", "init() skipped - observabilityJwt is null");
          return null;
        }

        if(traces == null || traces.length() == 0){
          Log.w("VideoSDKTelemetry", "init() skipped - traces config is null or empty");
          return null;
        }

        if(metaData == null || metaData.length() == 0){
          Log.w("VideoSDKTelemetry", "init() skipped - metaData is null or empty");
          return null;
        }

        INSTANCE = new VideoSDKTelemetry(roomId, peerId, observabilityJwt, traces, metaData);
        // The internal log line is written only when tracing actually came up enabled.
        if (INSTANCE != null && INSTANCE.tracesEnabled) {
          SdkTracer.internal("VideoSDKTelemetry initialized and connected to SigNoz", ComponentCategory.INTERNAL);
        }
      }
    }
    return INSTANCE;
  }

  public static VideoSDKTelemetry getInstance() {
    return INSTANCE;
  }

  /**
   * Drops the singleton and the static span attributes, but neither ends the root span nor shuts
   * down the provider, which is work flush does.
   */
  public static void resetInstance() {
    INSTANCE = null;
    _sessionId = null;
    _roomId = null;
    _peerId = null;
    sdkName = null;
    sdkVersion = null;
  }

  /**
   * Returns a started span that the caller must end, normally through completeSpan, or null when
   * tracing is disabled.
   */
  public Span trace(String spanName, Map attributes, Span span) {
    if (!tracesEnabled) {
      return null;
    }

    Span trace_span = null;
    // The parent is the explicit span if given; otherwise getCurrentSpan picks the context's span
    // or the root span.
    Span parent_span = span != null ? span : getCurrentSpan();

    try {
      if (parent_span != null) {
        trace_span = tracer.spanBuilder(spanName)
            .setParent(Context.current().with(parent_span))
            .startSpan();
      } else {
          trace_span = tracer.spanBuilder(spanName)
              .startSpan();
      }

      if (trace_span != null) {
        if (attributes != null) {
          Set set = attributes.entrySet();
          Iterator itr = set.iterator();
          while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            // Keys and values are turned into strings with toString, so a value of 5 is stored as
            // the string "5".
            trace_span.setAttribute(entry.getKey().toString(), entry.getValue().toString());
          }
        }

        // roomId, sdkName and sdkVersion always overwrite any caller value, while peerId is kept
        // when the caller supplies it; for example, attributes {peerId: "p2"} keep "p2", and a
        // caller's roomId is replaced by _roomId.
        trace_span.setAttribute("roomId", _roomId);

        if (attributes == null || !attributes.containsKey("peerId")) {
          trace_span.setAttribute("peerId", _peerId);
        }
        trace_span.setAttribute("sdkName", sdkName);
        trace_span.setAttribute("sdkVersion", sdkVersion);
      }
    } catch (Exception e) {
      // Failures are only logged, and the span started so far, which may be null, is still
      // returned.
      SdkTracer.internal("Error in VideoSDKTelemetry :: trace(): " + e.getMessage());
    }
    return trace_span;
  }

  /**
   * Records the session id for completeSpan and ends the root span. Once ended, isRecording is
   * false, so a later call only updates _sessionId.
   */
  public void updateRootSpanAttributes(String sessionId) {
    if (!tracesEnabled || root_span == null) return;

    try {
      _sessionId = sessionId;
      if (root_span.isRecording()) {
        root_span.setAttribute("sessionId", sessionId);
        root_span.end();
      }

    } catch (Exception e) {
      SdkTracer.internal("Error in VideoSDKTelemetry :: updateRootSpanAttributes(): " + e.getMessage());
    }
  }

  Span getCurrentSpan() {
    Span span = Span.current();
    // With no active span, Span.current() returns an invalid span rather than null, so the
    // validity check is what triggers the fallback to root_span.
    if (span == null || !span.getSpanContext().isValid()) span = root_span;
    if (span == null) return null;
    return span;
  }

  /**
   * Unlike trace, the parent falls back straight to root_span and ignores the context's current
   * span. The span is started, given its attributes and ended at once. The status is set only when
   * both status and message are non-null.
   */
  public void traceAutoComplete(String spanName, Map attributes, Span span, StatusCode status, String message) {
    if (!tracesEnabled) return;

    try {
      Span parent_span = span != null ? span : root_span;
      Span trace_span = tracer.spanBuilder(spanName)
          .setParent(Context.current().with(parent_span))
          .startSpan();

      if (trace_span != null) {
        if (attributes != null) {
          Set set = attributes.entrySet();
          Iterator itr = set.iterator();
          while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            trace_span.setAttribute(entry.getKey().toString(), entry.getValue().toString());
          }
        }

        trace_span.setAttribute("roomId", _roomId);

        if (attributes == null || !attributes.containsKey("peerId")) {
          trace_span.setAttribute("peerId", _peerId);
        }
        trace_span.setAttribute("sdkName", sdkName);
        trace_span.setAttribute("sdkVersion", sdkVersion);

        if (status != null && message != null) {
          trace_span.setStatus(status, message);
        }

        trace_span.end();
      }
    } catch (Exception e) {
      SdkTracer.internal("Error in VideoSDKTelemetry :: traceAutoComplete(): " + e.getMessage());
    }
  }

  /**
   * Stamps the session id once updateRootSpanAttributes has supplied one, then sets the status and
   * ends the span.
   */
  public void completeSpan(Span span, StatusCode status, String message) {
    if (!tracesEnabled) return;

    if (_sessionId != null) {
      span.setAttribute("sessionId", _sessionId);
    }

    span.setStatus(status, message);
    span.end();
  }

  public void flush() {
    if (!tracesEnabled) return;

    if (root_span != null && root_span.isRecording()) {
      root_span.end();
    }
    // Shutting down the provider exports the spans still queued in the batch processor.
    sdkTracerProvider.shutdown();
  }
}
