/*
 * Defines an immutable proto3 message that a server sends over pub/sub, with a text message, a
 * binary payload, a timestamp, sender and message ids, a list of send_only entries and a sequence
 * number. The companion ADAPTER turns instances into wire bytes and back. It skips any field that
 * still holds its proto3 default, and it keeps unrecognised tags in unknownFields, so those bytes
 * are written out again when the message is re-encoded. equals, hashCode and toString cover every
 * declared field plus unknownFields. New values are made with the constructor or copy, because
 * newBuilder only throws.
 */
package live.videosdk.rtc.android.lib.pubsub.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Every parameter defaults to its proto3 identity value (empty string, empty bytes, empty list,
 * 0), and OMIT_IDENTITY means a field left at that value is not written by the adapter. send_only
 * is a plain parameter here rather than a property, so the body can process it before storing it.
 */
public class ServerMessage(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val message: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  public val payload: ByteString = ByteString.EMPTY,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  public val timestamp: String = "",
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "senderId",
    schemaIndex = 3,
  )
  public val sender_id: String = "",
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "senderName",
    schemaIndex = 4,
  )
  public val sender_name: String = "",
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "persistMsgId",
    schemaIndex = 5,
  )
  public val persist_msg_id: String = "",
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "messageId",
    schemaIndex = 6,
  )
  public val message_id: String = "",
  send_only: List<String> = emptyList(),
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "seqNum",
    schemaIndex = 8,
  )
  public val seq_num: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ServerMessage, Nothing>(ADAPTER, unknownFields) {
  // The repeated field is declared in the body, so the constructor argument is passed through
  // immutableCopyOf before it is stored. Decode builds its list in a mutableListOf and hands it in
  // through this path.
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    jsonName = "sendOnly",
    schemaIndex = 7,
  )
  public val send_only: List<String> = immutableCopyOf("send_only", send_only)

  // Hidden from Kotlin callers. To change a field, call copy instead.
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // Always throws, so any Java-side builder use fails at runtime rather than returning a builder.
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  // unknownFields is compared first, so two messages with identical known fields but different
  // unrecognised bytes are not equal. send_only uses List equality, so order matters: ["a","b"] is
  // not equal to ["b","a"].
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ServerMessage) return false
    if (unknownFields != other.unknownFields) return false
    if (message != other.message) return false
    if (payload != other.payload) return false
    if (timestamp != other.timestamp) return false
    if (sender_id != other.sender_id) return false
    if (sender_name != other.sender_name) return false
    if (persist_msg_id != other.persist_msg_id) return false
    if (message_id != other.message_id) return false
    if (send_only != other.send_only) return false
    if (seq_num != other.seq_num) return false
    return true
  }

  // The inherited hashCode field caches the result, and 0 means not yet computed. A message whose
  // combined hash really is 0 is recomputed on each call but still returns 0. The hash folds each
  // part in as result = result * 37 + part, in the same order that equals checks them.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + message.hashCode()
      result = result * 37 + payload.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + sender_id.hashCode()
      result = result * 37 + sender_name.hashCode()
      result = result * 37 + persist_msg_id.hashCode()
      result = result * 37 + message_id.hashCode()
      result = result * 37 + send_only.hashCode()
      result = result * 37 + seq_num.hashCode()
      hashCode = result
    }
    return result
  }

  // String fields and send_only go through sanitize before printing. payload is printed with
  // ByteString's own toString. send_only is left out entirely when it is empty, while all other
  // fields always appear.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """message=${sanitize(message)}"""
    result += """payload=$payload"""
    result += """timestamp=${sanitize(timestamp)}"""
    result += """sender_id=${sanitize(sender_id)}"""
    result += """sender_name=${sanitize(sender_name)}"""
    result += """persist_msg_id=${sanitize(persist_msg_id)}"""
    result += """message_id=${sanitize(message_id)}"""
    if (send_only.isNotEmpty()) result += """send_only=${sanitize(send_only)}"""
    result += """seq_num=$seq_num"""
    return result.joinToString(prefix = "ServerMessage{", separator = ", ", postfix = "}")
  }

  // Builds a new instance through the constructor, so a send_only list passed here goes through
  // the same immutableCopyOf step.
  public fun copy(
    message: String = this.message,
    payload: ByteString = this.payload,
    timestamp: String = this.timestamp,
    sender_id: String = this.sender_id,
    sender_name: String = this.sender_name,
    persist_msg_id: String = this.persist_msg_id,
    message_id: String = this.message_id,
    send_only: List<String> = this.send_only,
    seq_num: Long = this.seq_num,
    unknownFields: ByteString = this.unknownFields,
  ): ServerMessage = ServerMessage(message, payload, timestamp, sender_id, sender_name,
      persist_msg_id, message_id, send_only, seq_num, unknownFields)

  public companion object {
    // Wire adapter for proto3 message pubsub.ServerMessage, declared in fastws.proto. The whole
    // message is length-delimited when nested in another message.
    @JvmField
    public val ADAPTER: ProtoAdapter<ServerMessage> = object : ProtoAdapter<ServerMessage>(
      FieldEncoding.LENGTH_DELIMITED, 
      ServerMessage::class, 
      "type.googleapis.com/pubsub.ServerMessage", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // Must give exactly the byte count that encode produces, so it skips the same default
      // values. Example: message = "hi" adds 4 bytes (key byte 10, length byte 2, two characters),
      // and seq_num = 300 adds 3 bytes (key byte plus a two-byte varint). An empty send_only adds
      // nothing.
      override fun encodedSize(`value`: ServerMessage): Int {
        var size = value.unknownFields.size
        if (value.message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.message)
        if (value.payload != ByteString.EMPTY) size +=
            ProtoAdapter.BYTES.encodedSizeWithTag(2, value.payload)
        if (value.timestamp != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.timestamp)
        if (value.sender_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
            value.sender_id)
        if (value.sender_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5,
            value.sender_name)
        if (value.persist_msg_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6,
            value.persist_msg_id)
        if (value.message_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7,
            value.message_id)
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(8, value.send_only)
        if (value.seq_num != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(9, value.seq_num)
        return size
      }

      // Writes fields in ascending tag order, then appends the saved unknown bytes unchanged at
      // the end.
      override fun encode(writer: ProtoWriter, `value`: ServerMessage) {
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.message)
        if (value.payload != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2,
            value.payload)
        if (value.timestamp != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.timestamp)
        if (value.sender_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.sender_id)
        if (value.sender_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.sender_name)
        if (value.persist_msg_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.persist_msg_id)
        if (value.message_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.message_id)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 8, value.send_only)
        if (value.seq_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 9, value.seq_num)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards, so the calls run in the
      // opposite order to the forward encode. Unknown bytes go first and tag 1 goes last, which
      // yields the same final byte order as the forward writer.
      override fun encode(writer: ReverseProtoWriter, `value`: ServerMessage) {
        writer.writeBytes(value.unknownFields)
        if (value.seq_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 9, value.seq_num)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 8, value.send_only)
        if (value.message_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.message_id)
        if (value.persist_msg_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.persist_msg_id)
        if (value.sender_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.sender_name)
        if (value.sender_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.sender_id)
        if (value.timestamp != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.timestamp)
        if (value.payload != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2,
            value.payload)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.message)
      }

      // Locals start at the proto3 defaults, so any tag missing from the input leaves its default.
      // If a scalar tag appears more than once, each later value overwrites the earlier one. Each
      // tag 8 occurrence is appended, which keeps the input order.
      override fun decode(reader: ProtoReader): ServerMessage {
        var message: String = ""
        var payload: ByteString = ByteString.EMPTY
        var timestamp: String = ""
        var sender_id: String = ""
        var sender_name: String = ""
        var persist_msg_id: String = ""
        var message_id: String = ""
        var seq_num: Long = 0L
        val send_only = mutableListOf<String>()
        // forEachTag runs the block once for each field in the input and returns the bytes that
        // readUnknownField collected for unhandled tags.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> message = ProtoAdapter.STRING.decode(reader)
            2 -> payload = ProtoAdapter.BYTES.decode(reader)
            3 -> timestamp = ProtoAdapter.STRING.decode(reader)
            4 -> sender_id = ProtoAdapter.STRING.decode(reader)
            5 -> sender_name = ProtoAdapter.STRING.decode(reader)
            6 -> persist_msg_id = ProtoAdapter.STRING.decode(reader)
            7 -> message_id = ProtoAdapter.STRING.decode(reader)
            8 -> send_only.add(ProtoAdapter.STRING.decode(reader))
            // UINT64 is decoded into a signed Long, so values at or above 2^63 come out negative.
            9 -> seq_num = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ServerMessage(
          message = message,
          payload = payload,
          timestamp = timestamp,
          sender_id = sender_id,
          sender_name = sender_name,
          persist_msg_id = persist_msg_id,
          message_id = message_id,
          send_only = send_only,
          seq_num = seq_num,
          unknownFields = unknownFields
        )
      }

      // Drops only the unknown bytes. No known field carries a redaction mark, so all of them are
      // kept.
      override fun redact(`value`: ServerMessage): ServerMessage = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
