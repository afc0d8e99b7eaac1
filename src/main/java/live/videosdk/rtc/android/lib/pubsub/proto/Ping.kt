/*
 * Defines an immutable proto3 message that holds a single uint64 sequence number, together with
 * the ProtoAdapter that sizes, writes and reads it. The adapter writes seq under tag 1 only when
 * it is non-zero and then appends any unknownFields. decode defaults seq to 0 and keeps
 * unrecognised tags, so they are written out again on the next encode.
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
 * seq is a uint64 stored in a signed Long, so wire values above Long.MAX_VALUE show up here as
 * negative numbers.
 */
public class Ping(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val seq: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Ping, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing =
      throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Ping) return false
    if (unknownFields != other.unknownFields) return false
    if (seq != other.seq) return false
    return true
  }

  override fun hashCode(): Int {
    // This reads the hash cached by Message, where 0 means not yet computed; a hash that is really
    // 0 is recomputed on each call.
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
    return result.joinToString(prefix = "Ping{", separator = ", ", postfix = "}")
  }

  public fun copy(seq: Long = this.seq, unknownFields: ByteString = this.unknownFields):
      Ping = Ping(seq, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Ping> = object : ProtoAdapter<Ping>(
      FieldEncoding.LENGTH_DELIMITED, 
      Ping::class, 
      "type.googleapis.com/pubsub.Ping", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // For example, seq = 300 needs a 1-byte key plus a 2-byte varint, giving 3 plus
      // unknownFields.size. seq = 0 adds nothing, matching encode.
      override fun encodedSize(value: Ping): Int {
        var size = value.unknownFields.size
        if (value.seq != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.seq)
        return size
      }

      override fun encode(writer: ProtoWriter, value: Ping) {
        if (value.seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.seq)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds from the end, so writing unknown bytes before seq still puts tag
      // 1 first in the final output.
      override fun encode(writer: ReverseProtoWriter, value: Ping) {
        writer.writeBytes(value.unknownFields)
        if (value.seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.seq)
      }

      override fun decode(reader: ProtoReader): Ping {
        var seq: Long = 0L
        // When tag 1 repeats, the last value read is the one kept.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> seq = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Ping(
          seq = seq,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are cleared; seq is kept.
      override fun redact(value: Ping): Ping = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
