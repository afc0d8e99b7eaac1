/*
 * Models one batch of raw byte payloads for a pubsub topic. It carries a batch type, start and end
 * sequence numbers, a last-batch flag, a batch sequence number, a request id, and any unrecognized
 * bytes. The companion ADAPTER converts instances to protobuf proto3 wire bytes and back. Its
 * encodedSize and both encode methods apply the same tag numbers 1 to 8 and the same default
 * checks, and decode rebuilds a new instance through the constructor. Scalar fields equal to their
 * default are never written, so after decoding, an absent field looks the same as an empty string,
 * zero or false.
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
import okio.ByteString

/**
 * Instances are immutable. To get a changed value, call copy rather than a builder.
 */
public class ServerBatch(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val topic: String = "",
  payloads: List<@JvmSuppressWildcards ByteString> = emptyList(),
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "batchType",
    schemaIndex = 2,
  )
  public val batch_type: String = "",
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "startSeq",
    schemaIndex = 3,
  )
  public val start_seq: Long = 0L,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "endSeq",
    schemaIndex = 4,
  )
  public val end_seq: Long = 0L,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isLast",
    schemaIndex = 5,
  )
  public val is_last: Boolean = false,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "batchSeq",
    schemaIndex = 6,
  )
  public val batch_seq: Long = 0L,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "requestId",
    schemaIndex = 7,
  )
  public val request_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ServerBatch, Nothing>(ADAPTER, unknownFields) {
  // The annotation sits on this body property, not on the constructor parameter, because the
  // stored list is the result of immutableCopyOf on the parameter rather than the caller's list
  // itself.
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.REPEATED,
    schemaIndex = 1,
  )
  public val payloads: List<ByteString> = immutableCopyOf("payloads", payloads)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // Always throws, and the HIDDEN level keeps it out of Kotlin code. Use the constructor or copy
  // instead.
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  // unknownFields is compared first, so two messages with identical known fields but different
  // extra bytes are not equal. payloads compares the lists element by element.
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ServerBatch) return false
    if (unknownFields != other.unknownFields) return false
    if (topic != other.topic) return false
    if (payloads != other.payloads) return false
    if (batch_type != other.batch_type) return false
    if (start_seq != other.start_seq) return false
    if (end_seq != other.end_seq) return false
    if (is_last != other.is_last) return false
    if (batch_seq != other.batch_seq) return false
    if (request_id != other.request_id) return false
    return true
  }

  // super.hashCode holds 0 until the first call, which then computes and stores the result. If the
  // combined value itself happens to be 0, it is recomputed on every call, which is still correct.
  // Each step multiplies the running value by 37 before adding the next field's hash.
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + topic.hashCode()
      result = result * 37 + payloads.hashCode()
      result = result * 37 + batch_type.hashCode()
      result = result * 37 + start_seq.hashCode()
      result = result * 37 + end_seq.hashCode()
      result = result * 37 + is_last.hashCode()
      result = result * 37 + batch_seq.hashCode()
      result = result * 37 + request_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  // Strings pass through sanitize before output. payloads is left out when empty, while every
  // other field prints even at its default value.
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """topic=${sanitize(topic)}"""
    if (payloads.isNotEmpty()) result += """payloads=$payloads"""
    result += """batch_type=${sanitize(batch_type)}"""
    result += """start_seq=$start_seq"""
    result += """end_seq=$end_seq"""
    result += """is_last=$is_last"""
    result += """batch_seq=$batch_seq"""
    result += """request_id=${sanitize(request_id)}"""
    return result.joinToString(prefix = "ServerBatch{", separator = ", ", postfix = "}")
  }

  // Each argument defaults to the current value. The result goes through the constructor again, so
  // payloads is passed through immutableCopyOf once more.
  public fun copy(
    topic: String = this.topic,
    payloads: List<ByteString> = this.payloads,
    batch_type: String = this.batch_type,
    start_seq: Long = this.start_seq,
    end_seq: Long = this.end_seq,
    is_last: Boolean = this.is_last,
    batch_seq: Long = this.batch_seq,
    request_id: String = this.request_id,
    unknownFields: ByteString = this.unknownFields,
  ): ServerBatch = ServerBatch(topic, payloads, batch_type, start_seq, end_seq, is_last, batch_seq,
      request_id, unknownFields)

  public companion object {
    // LENGTH_DELIMITED is the encoding used when this message is nested inside another. PROTO_3
    // means defaults are omitted on the wire.
    @JvmField
    public val ADAPTER: ProtoAdapter<ServerBatch> = object : ProtoAdapter<ServerBatch>(
      FieldEncoding.LENGTH_DELIMITED, 
      ServerBatch::class, 
      "type.googleapis.com/pubsub.ServerBatch", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // Must equal exactly the number of bytes encode produces, so each condition here mirrors one
      // in encode. For example, topic "ab" costs 4 bytes: one key byte, one length byte and two
      // data bytes.
      public override fun encodedSize(`value`: ServerBatch): Int {
        var size = value.unknownFields.size
        if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
        // There is no default check because an empty list adds 0 bytes. Each element gets its own
        // tag and length, since bytes cannot be packed.
        size += ProtoAdapter.BYTES.asRepeated().encodedSizeWithTag(2, value.payloads)
        if (value.batch_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.batch_type)
        if (value.start_seq != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(4, value.start_seq)
        if (value.end_seq != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(5, value.end_seq)
        if (value.is_last != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.is_last)
        if (value.batch_seq != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(7,
            value.batch_seq)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(8,
            value.request_id)
        return size
      }

      // Writes fields in ascending tag order, followed by the unknown bytes kept from decoding, so
      // they survive a decode-then-encode round trip.
      public override fun encode(writer: ProtoWriter, `value`: ServerBatch): Unit {
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
        ProtoAdapter.BYTES.asRepeated().encodeWithTag(writer, 2, value.payloads)
        if (value.batch_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.batch_type)
        if (value.start_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.start_seq)
        if (value.end_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.end_seq)
        if (value.is_last != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_last)
        if (value.batch_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 7, value.batch_seq)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.request_id)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end toward the front. Writing unknown fields
      // first and the tags from 8 down to 1 gives the same final byte order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: ServerBatch): Unit {
        writer.writeBytes(value.unknownFields)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.request_id)
        if (value.batch_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 7, value.batch_seq)
        if (value.is_last != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_last)
        if (value.end_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.end_seq)
        if (value.start_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.start_seq)
        if (value.batch_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.batch_type)
        ProtoAdapter.BYTES.asRepeated().encodeWithTag(writer, 2, value.payloads)
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
      }

      // Every local starts at its proto3 default, so a field missing from the input keeps that
      // default. If a scalar tag appears twice, the later value wins. Each occurrence of tag 2
      // appends one payload. UINT64 values above Long.MAX_VALUE land in the signed Long with the
      // same bits and therefore read as negative.
      public override fun decode(reader: ProtoReader): ServerBatch {
        var topic: String = ""
        val payloads = mutableListOf<ByteString>()
        var batch_type: String = ""
        var start_seq: Long = 0L
        var end_seq: Long = 0L
        var is_last: Boolean = false
        var batch_seq: Long = 0L
        var request_id: String = ""
        // forEachTag returns the bytes of every tag that readUnknownField consumed, and those
        // become unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> topic = ProtoAdapter.STRING.decode(reader)
            2 -> payloads.add(ProtoAdapter.BYTES.decode(reader))
            3 -> batch_type = ProtoAdapter.STRING.decode(reader)
            4 -> start_seq = ProtoAdapter.UINT64.decode(reader)
            5 -> end_seq = ProtoAdapter.UINT64.decode(reader)
            6 -> is_last = ProtoAdapter.BOOL.decode(reader)
            7 -> batch_seq = ProtoAdapter.UINT64.decode(reader)
            8 -> request_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ServerBatch(
          topic = topic,
          payloads = payloads,
          batch_type = batch_type,
          start_seq = start_seq,
          end_seq = end_seq,
          is_last = is_last,
          batch_seq = batch_seq,
          request_id = request_id,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped. No field carries a redaction mark, so every known
      // value, payloads included, is kept.
      public override fun redact(`value`: ServerBatch): ServerBatch = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // A fixed value for Java serialization of the message.
    private const val serialVersionUID: Long = 0L
  }
}
