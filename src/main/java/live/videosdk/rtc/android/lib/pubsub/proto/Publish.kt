/*
 * Models one publish record for a pub/sub channel (topic, raw payload bytes, text message,
 * recipient ids, timestamp, sender details, persist flag, message and request ids) as an immutable
 * proto3 message that round-trips through a binary wire format. Callers build instances with the
 * constructor or copy, and ADAPTER turns them into bytes and back: encodedSize and either encode
 * variant write only the fields that differ from their defaults, and decode rebuilds a Publish
 * from parsed tags. Tags this class does not know are kept in unknownFields and written back out
 * on encode. The hash code is computed once and cached in the base message.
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
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * Every constructor default equals the proto3 default for its field. As a result, a field left out
 * of the bytes decodes to the same value it was given when it was built.
 */
class Publish(
  topic: String = "",
  payload: ByteString = ByteString.EMPTY,
  message: String = "",
  send_only: List<String> = emptyList(),
  timestamp: String = "",
  sender_id: String = "",
  sender_name: String = "",
  persist: Boolean = false,
  message_id: String = "",
  request_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Publish, Nothing>(ADAPTER, unknownFields) {
  /**
   * OMIT_IDENTITY means the field is not written when it holds its default value, here the empty
   * string. The != "" checks in encodedSize and both encode methods apply this rule by hand, so
   * they must change together with this label.
   */
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val topic: String = topic

  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val payload: ByteString = payload

  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val message: String = message

  /**
   * With REPEATED, each list element goes out as its own tag-4 record. Decode appends the elements
   * in the order they arrive, and an empty list writes nothing at all.
   */
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "sendOnly",
    schemaIndex = 3,
    label = WireField.Label.REPEATED,
  )
  /**
   * The value is stored through Wire's immutableCopyOf, so the message holds its own read-only
   * list instead of the caller's list.
   */
  val send_only: List<String> = immutableCopyOf("send_only", send_only)

  @WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 4,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val timestamp: String = timestamp

  @WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "senderId",
    schemaIndex = 5,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val sender_id: String = sender_id

  @WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "senderName",
    schemaIndex = 6,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val sender_name: String = sender_name

  /**
   * The flag is encoded only when true. A false value and an absent field decode to the same
   * message.
   */
  @WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    schemaIndex = 7,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val persist: Boolean = persist

  @WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "messageId",
    schemaIndex = 8,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val message_id: String = message_id

  @WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "requestId",
    schemaIndex = 9,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val request_id: String = request_id

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * This always throws, so the only way to derive a changed message in Kotlin is copy.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * unknownFields is part of the comparison. Two messages with equal known fields but different
   * retained unknown bytes are therefore not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Publish) return false
    if (unknownFields != other.unknownFields) return false
    if (topic != other.topic) return false
    if (payload != other.payload) return false
    if (message != other.message) return false
    if (send_only != other.send_only) return false
    if (timestamp != other.timestamp) return false
    if (sender_id != other.sender_id) return false
    if (sender_name != other.sender_name) return false
    if (persist != other.persist) return false
    if (message_id != other.message_id) return false
    if (request_id != other.request_id) return false
    return true
  }

  /**
   * The result is cached in the base class's hashCode slot, and 0 means not computed yet. If the
   * real hash is 0, it is recomputed on each call, but the answer stays the same. Each field is
   * folded in as result * 37 + fieldHash, in declaration order.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + topic.hashCode()
      result = result * 37 + payload.hashCode()
      result = result * 37 + message.hashCode()
      result = result * 37 + send_only.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + sender_id.hashCode()
      result = result * 37 + sender_name.hashCode()
      result = result * 37 + persist.hashCode()
      result = result * 37 + message_id.hashCode()
      result = result * 37 + request_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * String fields pass through sanitize, and the payload is shown through ByteString's own
   * toString. send_only appears only when it is non-empty. unknownFields is never included in the
   * output.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """topic=${sanitize(topic)}"""
    result += """payload=$payload"""
    result += """message=${sanitize(message)}"""
    if (send_only.isNotEmpty()) result += """send_only=${sanitize(send_only)}"""
    result += """timestamp=${sanitize(timestamp)}"""
    result += """sender_id=${sanitize(sender_id)}"""
    result += """sender_name=${sanitize(sender_name)}"""
    result += """persist=$persist"""
    result += """message_id=${sanitize(message_id)}"""
    result += """request_id=${sanitize(request_id)}"""
    return result.joinToString(prefix = "Publish{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps the current value, including unknownFields. Because the list goes
   * back through the constructor, it is copied again.
   */
  fun copy(
    topic: String = this.topic,
    payload: ByteString = this.payload,
    message: String = this.message,
    send_only: List<String> = this.send_only,
    timestamp: String = this.timestamp,
    sender_id: String = this.sender_id,
    sender_name: String = this.sender_name,
    persist: Boolean = this.persist,
    message_id: String = this.message_id,
    request_id: String = this.request_id,
    unknownFields: ByteString = this.unknownFields,
  ): Publish = Publish(topic, payload, message, send_only, timestamp, sender_id, sender_name,
      persist, message_id, request_id, unknownFields)

  companion object {
    // @JvmField exposes ADAPTER to Java as a static field. LENGTH_DELIMITED is how a Publish is
    // framed when it is embedded in another message.
    @JvmField
    val ADAPTER: ProtoAdapter<Publish> = object : ProtoAdapter<Publish>(
      FieldEncoding.LENGTH_DELIMITED, 
      Publish::class, 
      "type.googleapis.com/pubsub.Publish", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // The size must match exactly what encode writes, because it is used to size length
      // prefixes. For example, topic "ab" adds 4 bytes: one key byte (tag 1, wire type 2), one
      // length byte and two data bytes.
      override fun encodedSize(`value`: Publish): Int {
        var size = value.unknownFields.size
        if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
        if (value.payload != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(2, value.payload)
        if (value.message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.message)
        // There is no emptiness check here because the repeated adapter adds 0 for an empty list.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(4, value.send_only)
        if (value.timestamp != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.timestamp)
        if (value.sender_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.sender_id)
        if (value.sender_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.sender_name)
        if (value.persist != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(8, value.persist)
        if (value.message_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.message_id)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(10, value.request_id)
        return size
      }

      // Fields are written in ascending tag order, and the retained unknown bytes are appended
      // last.
      override fun encode(writer: ProtoWriter, `value`: Publish) {
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
        if (value.payload != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.payload)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.message)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, value.send_only)
        if (value.timestamp != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.timestamp)
        if (value.sender_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.sender_id)
        if (value.sender_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.sender_name)
        if (value.persist != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.persist)
        if (value.message_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.message_id)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.request_id)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds output from back to front, so the steps run in mirror order. The
      // unknown bytes are written first so they end up last, and the final bytes match the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, `value`: Publish) {
        writer.writeBytes(value.unknownFields)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.request_id)
        if (value.message_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.message_id)
        if (value.persist != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.persist)
        if (value.sender_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.sender_name)
        if (value.sender_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.sender_id)
        if (value.timestamp != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.timestamp)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, value.send_only)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.message)
        if (value.payload != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.payload)
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
      }

      // Every local starts at its proto3 default, so a tag missing from the input leaves that
      // default in place. If a scalar tag appears twice, the later value wins, while tag 4 values
      // accumulate.
      override fun decode(reader: ProtoReader): Publish {
        var topic: String = ""
        var payload: ByteString = ByteString.EMPTY
        var message: String = ""
        val send_only = mutableListOf<String>()
        var timestamp: String = ""
        var sender_id: String = ""
        var sender_name: String = ""
        var persist: Boolean = false
        var message_id: String = ""
        var request_id: String = ""
        // forEachTag reads until the message ends. Tags outside 1 to 10 go to readUnknownField,
        // and their raw bytes come back as this value for later re-encoding.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> topic = ProtoAdapter.STRING.decode(reader)
            2 -> payload = ProtoAdapter.BYTES.decode(reader)
            3 -> message = ProtoAdapter.STRING.decode(reader)
            4 -> send_only.add(ProtoAdapter.STRING.decode(reader))
            5 -> timestamp = ProtoAdapter.STRING.decode(reader)
            6 -> sender_id = ProtoAdapter.STRING.decode(reader)
            7 -> sender_name = ProtoAdapter.STRING.decode(reader)
            8 -> persist = ProtoAdapter.BOOL.decode(reader)
            9 -> message_id = ProtoAdapter.STRING.decode(reader)
            10 -> request_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Publish(
          topic = topic,
          payload = payload,
          message = message,
          send_only = send_only,
          timestamp = timestamp,
          sender_id = sender_id,
          sender_name = sender_name,
          persist = persist,
          message_id = message_id,
          request_id = request_id,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped. No field here is marked as redacted, so all ten known
      // fields carry over unchanged.
      override fun redact(`value`: Publish): Publish = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // This fixes the Java serialization version for the message class.
    private const val serialVersionUID: Long = 0L
  }
}
