/*
 * Defines an immutable proto3 message with one uint64 sequence number, built the same way as Ping
 * but under its own type URL. Its ProtoAdapter writes seq under tag 1 only when it is non-zero and
 * appends any unknownFields. On decode, a missing seq stays 0 and unrecognised tags are kept for
 * the next encode.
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
import okio.ByteString

/**
 * Because of OMIT_IDENTITY, a seq of 0 is never written and cannot be told apart from an absent
 * field; seq is a uint64 held in a signed Long.
 */
public class Pong(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val seq: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Pong, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing =
      throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Equality needs both the same seq and the same unknownFields bytes.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Pong) return false
    if (unknownFields != other.unknownFields) return false
    if (seq != other.seq) return false
    return true
  }

  override fun hashCode(): Int {
    // This reads Message's cached hash, where 0 marks it as not yet computed.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + seq.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """seq=$seq"""
    return result.joinToString(prefix = "Pong{", separator = ", ", postfix = "}")
  }

  public fun copy(seq: Long = this.seq, unknownFields: ByteString = this.unknownFields): Pong =
      Pong(seq, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Pong> = object : ProtoAdapter<Pong>(
      FieldEncoding.LENGTH_DELIMITED, 
      Pong::class, 
      "type.googleapis.com/pubsub.Pong", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // This must match encode. For example, seq = 1 takes a 1-byte key plus a 1-byte varint,
      // giving 2 plus unknownFields.size.
      override fun encodedSize(value: Pong): Int {
        var size = value.unknownFields.size
        if (value.seq != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.seq)
        return size
      }

      override fun encode(writer: ProtoWriter, value: Pong) {
        if (value.seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.seq)
        writer.writeBytes(value.unknownFields)
      }

      // Writing backwards, from unknown bytes to tag 1, yields the same order as the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, value: Pong) {
        writer.writeBytes(value.unknownFields)
        if (value.seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.seq)
      }

      override fun decode(reader: ProtoReader): Pong {
        var seq: Long = 0L
        // Every tag other than 1 is read as unknown and collected into the returned bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> seq = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Pong(
          seq = seq,
          unknownFields = unknownFields
        )
      }

      // Redaction clears only unknownFields and leaves seq unchanged.
      override fun redact(value: Pong): Pong = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
