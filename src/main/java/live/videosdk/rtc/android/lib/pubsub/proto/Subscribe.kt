/*
 * Holds a proto3 subscribe request as an immutable Wire message, together with the adapter that
 * turns it into and out of protobuf bytes. Callers build instances with the constructor or copy,
 * then serialize or parse them through the companion ADAPTER. The adapter's size, forward-encode,
 * reverse-encode and decode methods must agree on the same seven tags. Any field left at its
 * default (empty string or zero) is skipped on the wire and decodes back as that default, so an
 * absent field and a default one cannot be told apart. Tags the adapter does not recognize are
 * kept in unknownFields and written back out on encode.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Each property is tied to the tag in its WireField annotation, and those tag numbers, not
 * property names or order, decide the bytes produced and read, so renumbering a tag changes the
 * wire format. unknownFields holds the raw bytes of unrecognized tags met while decoding.
 */
class Subscribe(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  val topic: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "peerId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  val peer_id: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "oldMessageLimit",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  val old_message_limit: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "realtimeOverflow",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  val realtime_overflow: String = "",
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "queueSize",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  val queue_size: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "requestId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  val request_id: String = "",
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "newMessageLimit",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
  )
  val new_message_limit: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Subscribe, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // Always throws; Kotlin callers use the constructor or copy instead, and the HIDDEN deprecation
  // level keeps this method out of reach from Kotlin source.
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  // Compares unknownFields as well as every declared field, so two messages with identical fields
  // but different preserved unknown bytes are not equal.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Subscribe) return false
    if (unknownFields != other.unknownFields) return false
    if (topic != other.topic) return false
    if (peer_id != other.peer_id) return false
    if (old_message_limit != other.old_message_limit) return false
    if (realtime_overflow != other.realtime_overflow) return false
    if (queue_size != other.queue_size) return false
    if (request_id != other.request_id) return false
    if (new_message_limit != other.new_message_limit) return false
    return true
  }

  // Caches the hash in the base class's hashCode slot, with 0 meaning not yet computed, and folds
  // each field in as result * 37 + its hash. Caching is sound only because the message is
  // immutable. A hash that happens to come out as 0 is never cached and is recomputed on every
  // call.
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + topic.hashCode()
      result = result * 37 + peer_id.hashCode()
      result = result * 37 + old_message_limit.hashCode()
      result = result * 37 + realtime_overflow.hashCode()
      result = result * 37 + queue_size.hashCode()
      result = result * 37 + request_id.hashCode()
      result = result * 37 + new_message_limit.hashCode()
      super.hashCode = result
    }
    return result
  }

  // Every field is listed, even at its default. String fields pass through sanitize; ints
  // are printed as they are.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """topic=${sanitize(topic)}"""
    result += """peer_id=${sanitize(peer_id)}"""
    result += """old_message_limit=$old_message_limit"""
    result += """realtime_overflow=${sanitize(realtime_overflow)}"""
    result += """queue_size=$queue_size"""
    result += """request_id=${sanitize(request_id)}"""
    result += """new_message_limit=$new_message_limit"""
    return result.joinToString(prefix = "Subscribe{", separator = ", ", postfix = "}")
  }

  // Returns a new instance with the chosen fields replaced. unknownFields is carried over unless
  // given, so a copy still re-encodes any tags the original decoded but did not recognize.
  fun copy(
    topic: String = this.topic,
    peer_id: String = this.peer_id,
    old_message_limit: Int = this.old_message_limit,
    realtime_overflow: String = this.realtime_overflow,
    queue_size: Int = this.queue_size,
    request_id: String = this.request_id,
    new_message_limit: Int = this.new_message_limit,
    unknownFields: ByteString = this.unknownFields,
  ): Subscribe = Subscribe(topic, peer_id, old_message_limit, realtime_overflow, queue_size,
      request_id, new_message_limit, unknownFields)

  companion object {
    // Shared adapter used by the Message base class and by callers to encode and decode. It is
    // declared LENGTH_DELIMITED because a message nested in another is written as a
    // length-prefixed run of bytes, and it carries the type URL and proto3 syntax for lookup by
    // name.
    @JvmField
    val ADAPTER: ProtoAdapter<Subscribe> = object : ProtoAdapter<Subscribe>(
      FieldEncoding.LENGTH_DELIMITED, 
      Subscribe::class, 
      "type.googleapis.com/pubsub.Subscribe", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // Adds the tagged size of each non-default field to the raw size of unknownFields. The skip
      // conditions must stay identical to both encode methods, or a length prefix computed from
      // this size will not match the bytes written. Example: with only topic = "ab", the size is 1
      // key byte + 1 length byte + 2 data bytes = 4.
      override fun encodedSize(value: Subscribe): Int {
        var size = value.unknownFields.size
        if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
        if (value.peer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.peer_id)
        if (value.old_message_limit != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.old_message_limit)
        if (value.realtime_overflow != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.realtime_overflow)
        if (value.queue_size != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.queue_size)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.request_id)
        if (value.new_message_limit != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(7, value.new_message_limit)
        return size
      }

      // Writes the fields in ascending tag order, skipping defaults, then appends the preserved
      // unknown bytes last.
      override fun encode(writer: ProtoWriter, value: Subscribe) {
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
        if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.peer_id)
        if (value.old_message_limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.old_message_limit)
        if (value.realtime_overflow != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.realtime_overflow)
        if (value.queue_size != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.queue_size)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.request_id)
        if (value.new_message_limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.new_message_limit)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run in the opposite order:
      // unknown bytes first, then tags 7 down to 1. This yields the same byte sequence as the
      // forward encode.
      override fun encode(writer: ReverseProtoWriter, value: Subscribe) {
        writer.writeBytes(value.unknownFields)
        if (value.new_message_limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.new_message_limit)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.request_id)
        if (value.queue_size != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.queue_size)
        if (value.realtime_overflow != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.realtime_overflow)
        if (value.old_message_limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.old_message_limit)
        if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.peer_id)
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
      }

      // Starts every local at its default, so absent tags decode as empty or zero. If a tag
      // repeats, the later value overwrites the earlier one. Unrecognized tags are consumed by
      // readUnknownField and collected into the ByteString that forEachTag returns.
      override fun decode(reader: ProtoReader): Subscribe {
        var topic: String = ""
        var peer_id: String = ""
        var old_message_limit: Int = 0
        var realtime_overflow: String = ""
        var queue_size: Int = 0
        var request_id: String = ""
        var new_message_limit: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> topic = ProtoAdapter.STRING.decode(reader)
            2 -> peer_id = ProtoAdapter.STRING.decode(reader)
            3 -> old_message_limit = ProtoAdapter.INT32.decode(reader)
            4 -> realtime_overflow = ProtoAdapter.STRING.decode(reader)
            5 -> queue_size = ProtoAdapter.INT32.decode(reader)
            6 -> request_id = ProtoAdapter.STRING.decode(reader)
            7 -> new_message_limit = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Subscribe(
          topic = topic,
          peer_id = peer_id,
          old_message_limit = old_message_limit,
          realtime_overflow = realtime_overflow,
          queue_size = queue_size,
          request_id = request_id,
          new_message_limit = new_message_limit,
          unknownFields = unknownFields
        )
      }

      // Keeps every declared field and clears only unknownFields, since no field here is marked as
      // redacted.
      override fun redact(value: Subscribe): Subscribe = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
