/*
 * Defines an immutable protobuf message that carries a topic, a persisted message id, a batch size
 * and a request id. Its companion holds the ProtoAdapter that turns it to and from proto3 wire
 * bytes. Encoding writes tags 1 to 4 in order, skips any field that holds its default, and then
 * appends unknownFields. Decoding starts every field at its default and fills in each one from the
 * tags it meets. equals, hashCode and copy all take unknownFields into account, so unrecognised
 * tags survive a decode, copy and re-encode.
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
 * Every field is OMIT_IDENTITY, so an empty string or a zero is never written and reads back the
 * same as an absent field. batch_size is a uint32 held in a signed Int.
 */
public class GetHistory(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val topic: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "persistMsgId",
    schemaIndex = 1,
  )
  public val persist_msg_id: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "batchSize",
    schemaIndex = 2,
  )
  public val batch_size: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "requestId",
    schemaIndex = 3,
  )
  public val request_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetHistory, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * The Nothing return type and the HIDDEN deprecation keep Kotlin callers away from this method.
   * Any call that still reaches it, such as one from Java, throws AssertionError.
   */
  override fun newBuilder(): Nothing =
      throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetHistory) return false
    // unknownFields are part of equality, so two messages with the same four fields but different
    // unrecognised tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (topic != other.topic) return false
    if (persist_msg_id != other.persist_msg_id) return false
    if (batch_size != other.batch_size) return false
    if (request_id != other.request_id) return false
    return true
  }

  override fun hashCode(): Int {
    // The hashCode used here is the cache slot inherited from Message, and 0 means it has not been
    // computed yet. A message whose hash works out to exactly 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + topic.hashCode()
      result = result * 37 + persist_msg_id.hashCode()
      result = result * 37 + batch_size.hashCode()
      result = result * 37 + request_id.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """topic=${sanitize(topic)}"""
    result += """persist_msg_id=${sanitize(persist_msg_id)}"""
    result += """batch_size=$batch_size"""
    result += """request_id=${sanitize(request_id)}"""
    return result.joinToString(prefix = "GetHistory{", separator = ", ", postfix = "}")
  }

  public fun copy(
    topic: String = this.topic,
    persist_msg_id: String = this.persist_msg_id,
    batch_size: Int = this.batch_size,
    request_id: String = this.request_id,
    unknownFields: ByteString = this.unknownFields,
  ): GetHistory = GetHistory(topic, persist_msg_id, batch_size, request_id, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetHistory> = object : ProtoAdapter<GetHistory>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetHistory::class, 
      "type.googleapis.com/pubsub.GetHistory", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // The result must agree byte for byte with encode. For example, a message with only topic
      // "abc" takes 1 key byte, 1 length byte and 3 data bytes, giving 5 plus unknownFields.size.
      override fun encodedSize(value: GetHistory): Int {
        var size = value.unknownFields.size
        if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
        if (value.persist_msg_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.persist_msg_id)
        if (value.batch_size != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.batch_size)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.request_id)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetHistory) {
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
        if (value.persist_msg_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.persist_msg_id)
        if (value.batch_size != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.batch_size)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.request_id)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so the steps run backwards: unknown
      // bytes first, then tags 4 down to 1. This yields the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: GetHistory) {
        writer.writeBytes(value.unknownFields)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.request_id)
        if (value.batch_size != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.batch_size)
        if (value.persist_msg_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.persist_msg_id)
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
      }

      override fun decode(reader: ProtoReader): GetHistory {
        var topic: String = ""
        var persist_msg_id: String = ""
        var batch_size: Int = 0
        var request_id: String = ""
        // forEachTag reads until the message ends and returns the bytes of every unrecognised tag.
        // If a tag appears twice, its last value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> topic = ProtoAdapter.STRING.decode(reader)
            2 -> persist_msg_id = ProtoAdapter.STRING.decode(reader)
            3 -> batch_size = ProtoAdapter.UINT32.decode(reader)
            4 -> request_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetHistory(
          topic = topic,
          persist_msg_id = persist_msg_id,
          batch_size = batch_size,
          request_id = request_id,
          unknownFields = unknownFields
        )
      }

      // No field is marked as redacted, so this drops only unknownFields and keeps all four named
      // fields.
      override fun redact(value: GetHistory): GetHistory = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
