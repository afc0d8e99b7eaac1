/*
 * Turns a SocketIOTransport's callback-style request into an RxJava Observable that emits one
 * response string and then completes, or fails with an Exception. Blocking variants wait for that
 * value for up to 20 seconds. Every request body starts as an empty JSON object that an optional
 * RequestGenerator fills in before sending.
 */
package live.videosdk.rtc.android.lib.socket;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class SocketIO {

  private final SocketIOTransport socketIOTransport;

  public SocketIO(SocketIOTransport socketIOTransport) {
    this.socketIOTransport = socketIOTransport;
  }

  public void close() {
    socketIOTransport.close();
  }

  public Observable<String> request(String method) {
    JSONObject jsonObject = new JSONObject();

    return request(method, jsonObject);
  }

  /**
   * The generator fills the fresh JSONObject in place before it is sent.
   */
  public Observable<String> request(String method, RequestGenerator requestGenerator) {
    JSONObject jsonObject = new JSONObject();

    requestGenerator.request(jsonObject);

    return request(method, jsonObject);
  }
  private Observable<String> request(String method, JSONObject requestBody) {
    // Observable.create is lazy, so the transport request is sent on each subscription and never
    // before one.
    return Observable.create(emitter -> {
      socketIOTransport.request(method, requestBody, new SocketIOTransport.RequestCallback() {
        @Override
        public void onSuccess(Object... args) {
          try {
            // A missing or null first argument becomes {"status":"acknowledged"}; any other value
            // becomes its string form, so 42 yields "42".
            if (args != null && args.length > 0) {
              Object arg = args[0];
              String responseString;
              if (arg == null){
                responseString  = new JSONObject()
                  .put("status", "acknowledged")
                  .toString();
              } else if (arg instanceof JSONObject) {
                responseString = arg.toString();
              } else {
                responseString = String.valueOf(arg);
              }
              // Skips emitting once the subscriber has disposed, for example after syncRequest's
              // timeout has fired.
              if (!emitter.isDisposed()) {
                emitter.onNext(responseString);
                emitter.onComplete();
              }
            } else {
              String emptyResponse = new JSONObject()
                .put("status", "acknowledged")
                .toString();
              if (!emitter.isDisposed()) {
                emitter.onNext(emptyResponse);
                emitter.onComplete();
              }
            }
          } catch (Exception e) {
            // JSON errors go through onError, whose message then becomes the exception's
            // toString().
            onError(e);
          }
        }

        @Override
        public void onError(Object... args) {
          String errorMessage;
          if (args != null && args.length > 0 && args[0] != null) {
            errorMessage = args[0].toString();
          } else {
            errorMessage = "Something went wrong";
          }
          if (!emitter.isDisposed()) {
            emitter.onError(new Exception(errorMessage));
          }
        }
      });
    });
  }

  public String syncRequest(String method) throws Exception {
    JSONObject jsonObject = new JSONObject();
    return syncRequest(method, jsonObject);
  }

  public String syncRequest(String method, RequestGenerator requestGenerator) throws Exception {
    JSONObject jsonObject = new JSONObject();
    requestGenerator.request(jsonObject);
    return syncRequest(method, jsonObject);
  }

  /**
   * blockingFirst rethrows checked exceptions such as TimeoutException wrapped in a
   * RuntimeException, which is why the cause is checked too. Any other failure is rethrown as a
   * plain Exception that keeps only the message.
   */
  private String syncRequest(String method, JSONObject jsonObject) throws Exception {
    Map<String, Object> tags = new HashMap<>();
    tags.put("method", method);

    try {
      String response = request(method, jsonObject)
        .timeout(20, TimeUnit.SECONDS)
        .blockingFirst();
      return response;
    } catch (Throwable t) {
      if (t instanceof TimeoutException || t.getCause() instanceof TimeoutException) {
        throw new Exception("Signaling request timed out: " + method);
      }
      throw new Exception(t.getMessage());
    }
  }

  /**
   * Callback that fills the outgoing request body before it is sent.
   */
  public interface RequestGenerator {
    void request(JSONObject jsonObject);
  }

}
