/*
 * Holds a proto3 unsubscribe request, made of a topic and a request id, as an immutable Wire
 * message with its adapter for protobuf bytes. It follows the same scheme as the subscribe message
 * in this package: empty strings are left off the wire and decode back as empty. Unrecognized tags
 * survive a decode-then-encode round trip through unknownFields. The size, encode and decode
 * methods must list the same two tags with the same skip rules.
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

class Unsubscribe(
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
    jsonName = "requestId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  val request_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Unsubscribe, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws; instances are made with the constructor or copy, and the HIDDEN level hides
   * this method from Kotlin callers.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Preserved unknown bytes count toward equality, so messages that differ only in unrecognized
   * tags compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Unsubscribe) return false
    if (unknownFields != other.unknownFields) return false
    if (topic != other.topic) return false
    if (request_id != other.request_id) return false
    return true
  }

  /**
   * The hash is cached in the base class slot, with 0 meaning unset; a computed value of 0 is
   * therefore recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + topic.hashCode()
      result = result * 37 + request_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """topic=${sanitize(topic)}"""
    result += """request_id=${sanitize(request_id)}"""
    return result.joinToString(prefix = "Unsubscribe{", separator = ", ", postfix = "}")
  }

  /**
   * unknownFields carries over unless replaced, so unrecognized tags from a decoded original are
   * re-encoded by the copy.
   */
  fun copy(
    topic: String = this.topic,
    request_id: String = this.request_id,
    unknownFields: ByteString = this.unknownFields,
  ): Unsubscribe = Unsubscribe(topic, request_id, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<Unsubscribe> = object : ProtoAdapter<Unsubscribe>(
      FieldEncoding.LENGTH_DELIMITED, 
      Unsubscribe::class, 
      "type.googleapis.com/pubsub.Unsubscribe", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // Must use the same non-empty checks as both encode methods. Example: topic = "t" with an
      // empty request_id gives 1 key byte + 1 length byte + 1 data byte = 3, plus any unknown
      // bytes.
      override fun encodedSize(value: Unsubscribe): Int {
        var size = value.unknownFields.size
        if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.request_id)
        return size
      }

      override fun encode(writer: ProtoWriter, value: Unsubscribe) {
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.request_id)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds back to front, so unknown bytes go in first and tag 2 before tag
      // 1 to produce the forward byte order.
      override fun encode(writer: ReverseProtoWriter, value: Unsubscribe) {
        writer.writeBytes(value.unknownFields)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.request_id)
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
      }

      // Absent tags stay empty, and a repeated tag keeps its last value; other tags are gathered
      // into unknownFields.
      override fun decode(reader: ProtoReader): Unsubscribe {
        var topic: String = ""
        var request_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> topic = ProtoAdapter.STRING.decode(reader)
            2 -> request_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Unsubscribe(
          topic = topic,
          request_id = request_id,
          unknownFields = unknownFields
        )
      }

      // Clears only unknownFields; topic and request_id are kept as they are.
      override fun redact(value: Unsubscribe): Unsubscribe = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
