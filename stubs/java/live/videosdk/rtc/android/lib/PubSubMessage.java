// Stand-in for the voice SDK's missing PubSubMessage bean, which the first commit lacks. It holds
// the fields PubSubFastWsClient fills in and Meeting reads.
package live.videosdk.rtc.android.lib;

import org.json.JSONObject;

public class PubSubMessage {
    private String topic;
    private String message;
    private String senderId;
    private String senderName;
    private String id;
    private long timestamp;
    private JSONObject payload;

    public String getTopic() { return topic; }
    public void setTopic(String topic) { this.topic = topic; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public JSONObject getPayload() { return payload; }
    public void setPayload(JSONObject payload) { this.payload = payload; }
}
