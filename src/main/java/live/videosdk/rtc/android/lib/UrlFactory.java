/*
 * Builds what a client needs to join a room: a shareable https link, and a signalling wss URL plus
 * ICE servers read from an init-config endpoint. Both fetch methods POST the room id with the
 * token as the Authorization header and read the reply's "data" object. They build the wss URL
 * from its host and pass its "iceServers" string through decrypt, which turns Base64 AES-CBC
 * ciphertext into a JSONArray. getWebSocketUrl falls back to HOSTNAME on any failure, while
 * getServerConfig throws to its caller.
 */
package live.videosdk.rtc.android.lib;

import android.util.Base64;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlFactory {
  private static final String HOSTNAME = "call-api.videosdk.live";
  private static final String KEY = "REPLACE_WITH_ICE_SERVERS_AES_KEY";

  /**
   * With both flags true, only "&forceH264=true" is appended. With neither, the link ends at the
   * room id, which is concatenated without encoding.
   */
  public static String getInvitationLink(String roomId, boolean forceH264, boolean forceVP9) {
    String url = "https://" + HOSTNAME + "/?roomId=" + roomId;
    if (forceH264) {
      url += "&forceH264=true";
    } else if (forceVP9) {
      url += "&forceVP9=true";
    }
    return url;
  }

  @Async
  public static JSONObject getWebSocketUrl(
      String roomId, String peerId, String token, String mode) {
    OkHttpClient client = new OkHttpClient();

    JSONObject jsonBody = new JSONObject();

    JsonUtils.jsonPut(jsonBody, "roomId", roomId);
    RequestBody body =
        RequestBody.create(jsonBody.toString(), MediaType.get("application/json; charset=utf-8"));

    Request request =
        new Request.Builder()
            .url("https://api.videosdk.live/infra/v1/meetings/sdk-init-config")
            .post(body)
            .addHeader("Authorization", token)
            .build();
    JSONObject data = new JSONObject();
    // execute() blocks the calling thread, and try-with-resources closes the response even when
    // parsing fails.
    try (Response response = client.newCall(request).execute()) {
      JSONObject responseJson = JsonUtils.toJsonObject(response.body().string());
      // If the reply has no "data" object, dataObject is null and the next optString throws, which
      // sends control to the fallback below.
      JSONObject dataObject = responseJson.optJSONObject("data");
      JsonUtils.jsonPut(
          data,
          "webSocketUrl",
          String.format(
              Locale.US,
              "wss://%s/?roomId=%s&peerId=%s&secret=%s&mode=%s",
              dataObject.optString("baseUrl"),
              roomId,
              peerId,
              token,
              mode));
      JsonUtils.jsonPut(data, "iceServers", decrypt(dataObject.optString("iceServers").getBytes()));
    } catch (Exception e) {
      e.printStackTrace();
      JsonUtils.jsonPut(
          data,
          "webSocketUrl",
          String.format(
              Locale.US,
              "wss://%s/?roomId=%s&peerId=%s&secret=%s&mode=%s",
              HOSTNAME,
              roomId,
              peerId,
              token,
              mode));
    }

    return data;
  }

  /**
   * With NoPadding, no padding bytes are stripped, so the ciphertext length must be a multiple of
   * 16 bytes. Any failure is printed and yields null rather than an exception.
   */
  private static JSONArray decrypt(byte[] cipherText) {
    try {
      byte[] base64DecodedText = Base64.decode(cipherText, Base64.DEFAULT);
      String iv = "y^LKkEGk0FwxjQ#B";
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      SecretKeySpec keyspec =
          new SecretKeySpec(new String(KEY.getBytes()).getBytes(), "AES");
      IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

      cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
      byte[] original = cipher.doFinal(base64DecodedText);
      String originalString = new String(original);
      return new JSONArray(originalString);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  @Async
  public static JSONObject getServerConfig(
      String roomId, String peerId, String token, String mode, String signalingBaseUrl)
      throws Exception {
    OkHttpClient client = new OkHttpClient();

    JSONObject jsonBody = new JSONObject();

    JsonUtils.jsonPut(jsonBody, "roomId", roomId);
    RequestBody body =
        RequestBody.create(jsonBody.toString(), MediaType.get("application/json; charset=utf-8"));
    String baseUrl = "api.videosdk.live";
    // A null or empty signalingBaseUrl keeps the default host.
    if (signalingBaseUrl != null && !signalingBaseUrl.isEmpty()) {
      baseUrl = signalingBaseUrl;
    }
    Request request =
        new Request.Builder()
            .url("https://" + baseUrl + "/infra/v1/meetings/sdk-init-config")
            .post(body)
            .addHeader("Authorization", token)
            .build();

    JSONObject data = new JSONObject();
    // No catch here: network and parsing exceptions, as well as those thrown below, reach the
    // caller.
    try (Response response = client.newCall(request).execute()) {
      JSONObject responseJson = JsonUtils.toJsonObject(response.body().string());
      // A reply such as {"error":"x","code":401} throws ErrorException with code 401. A missing or
      // zero code throws a plain Exception with the message.
      if (responseJson.has("error")) {
        String message = responseJson.optString("error");
        int code = responseJson.optInt("code");
        throw code != 0 ? new ErrorException(code, message) : new Exception(message);
      } else {

        JSONObject dataObject = responseJson.optJSONObject("data");
        if (dataObject == null) {
          throw new Exception("No data found in response");
        }

        JSONObject observability = dataObject.optJSONObject("observability");
        String url = dataObject.optString("baseUrl");
        String socketPath = dataObject.optString("socketPath");
        String socketUrl = dataObject.optString("socketUrl");
        // A non-blank socketUrl replaces baseUrl both in the wss URL and in the returned
        // "baseUrl".
        if (!socketUrl.isEmpty() && !socketUrl.isBlank()) {
          url = socketUrl;
        }
        // Unlike getWebSocketUrl, this URL ends with "&lib=socket".
        String webSocketUrl =
            String.format(
                Locale.US,
                "wss://%s/?roomId=%s&peerId=%s&secret=%s&mode=%s&lib=socket",
                url,
                roomId,
                peerId,
                token,
                mode);
        JsonUtils.jsonPut(data, "baseUrl", url);
        JsonUtils.jsonPut(data, "webSocketUrl", webSocketUrl);
        JsonUtils.jsonPut(
            data, "iceServers", decrypt(dataObject.optString("iceServers").getBytes()));
        // The four observability keys are added only when the reply has an "observability" object.
        if (observability != null) {
          JsonUtils.jsonPut(data, "observabilityJwt", observability.optString("jwt"));
          JsonUtils.jsonPut(data, "traces", observability.optJSONObject("traces"));
          JsonUtils.jsonPut(data, "logs", observability.optJSONObject("logs"));
          JsonUtils.jsonPut(data, "metaData", observability.optJSONObject("metaData"));
        }
        JsonUtils.jsonPut(data, "socketPath", socketPath);
      }
    }
    return data;
  }
}
