/*
 * Models the message a server sends on the pub/sub channel: a protobuf envelope that carries at
 * most one of four payloads, a batch, an ack, a welcome or a ping. The companion ADAPTER converts
 * between bytes and instances. It writes each set payload under tags 1 to 4 and keeps any
 * unrecognised fields as raw bytes. Decoding also goes through the constructor, so the one-payload
 * check applies both to values built in code and to values read off the wire. Equality, hashing,
 * copy and redaction all cover the four payloads, and all except redaction also cover the unknown
 * field bytes.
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
import com.squareup.wire.internal.countNonNull
import okio.ByteString

class ServerEnvelope(
  batch: ServerBatch? = null,
  ack: Ack? = null,
  welcome: Welcome? = null,
  ping: Ping? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ServerEnvelope, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "live.videosdk.rtc.android.lib.pubsub.proto.ServerBatch#ADAPTER",
    oneofName = "kind",
    schemaIndex = 0,
  )
  val batch: ServerBatch? = batch

  @field:WireField(
    tag = 2,
    adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Ack#ADAPTER",
    oneofName = "kind",
    schemaIndex = 1,
  )
  val ack: Ack? = ack

  @field:WireField(
    tag = 3,
    adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Welcome#ADAPTER",
    oneofName = "kind",
    schemaIndex = 2,
  )
  val welcome: Welcome? = welcome

  @field:WireField(
    tag = 4,
    adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Ping#ADAPTER",
    oneofName = "kind",
    schemaIndex = 3,
  )
  val ping: Ping? = ping

  init {
    // The fields form the "kind" oneof, so only one may be set.
    require(countNonNull(batch, ack, welcome, ping) <= 1) {
      "At most one of batch, ack, welcome, ping may be non-null"
    }
  }

  @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Two envelopes are equal only if their retained unknown bytes also match, so the same payload
   * decoded from streams with different extra fields compares unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ServerEnvelope) return false
    if (unknownFields != other.unknownFields) return false
    if (batch != other.batch) return false
    if (ack != other.ack) return false
    if (welcome != other.welcome) return false
    if (ping != other.ping) return false
    return true
  }

  /**
   * The result is cached in the base class, and zero means not yet computed. A null payload
   * contributes 0, since Kotlin's hashCode on null returns 0.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + batch.hashCode()
      result = result * 37 + ack.hashCode()
      result = result * 37 + welcome.hashCode()
      result = result * 37 + ping.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Unset payloads and unknown fields are left out, so an envelope holding only an ack prints as
   * ServerEnvelope{ack=...}, and an empty one prints as ServerEnvelope{}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (batch != null) result += """batch=$batch"""
    if (ack != null) result += """ack=$ack"""
    if (welcome != null) result += """welcome=$welcome"""
    if (ping != null) result += """ping=$ping"""
    return result.joinToString(prefix = "ServerEnvelope{", separator = ", ", postfix = "}")
  }

  /**
   * The copy is built by the constructor, so setting a second kind without clearing the current
   * one throws IllegalArgumentException.
   */
  fun copy(
    batch: ServerBatch? = this.batch,
    ack: Ack? = this.ack,
    welcome: Welcome? = this.welcome,
    ping: Ping? = this.ping,
    unknownFields: ByteString = this.unknownFields,
  ): ServerEnvelope = ServerEnvelope(batch, ack, welcome, ping, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ServerEnvelope> = object : ProtoAdapter<ServerEnvelope>(
      FieldEncoding.LENGTH_DELIMITED, 
      ServerEnvelope::class, 
      "type.googleapis.com/pubsub.ServerEnvelope", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // A null payload adds nothing to the size, so the total is the unknown bytes plus the tag,
      // length prefix and body of whichever payload is present.
      override fun encodedSize(value: ServerEnvelope): Int {
        var size = value.unknownFields.size
        size += ServerBatch.ADAPTER.encodedSizeWithTag(1, value.batch)
        size += Ack.ADAPTER.encodedSizeWithTag(2, value.ack)
        size += Welcome.ADAPTER.encodedSizeWithTag(3, value.welcome)
        size += Ping.ADAPTER.encodedSizeWithTag(4, value.ping)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ServerEnvelope) {
        ServerBatch.ADAPTER.encodeWithTag(writer, 1, value.batch)
        Ack.ADAPTER.encodeWithTag(writer, 2, value.ack)
        Welcome.ADAPTER.encodeWithTag(writer, 3, value.welcome)
        Ping.ADAPTER.encodeWithTag(writer, 4, value.ping)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields go in descending tag order
      // with unknown bytes first. This yields the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: ServerEnvelope) {
        writer.writeBytes(value.unknownFields)
        Ping.ADAPTER.encodeWithTag(writer, 4, value.ping)
        Welcome.ADAPTER.encodeWithTag(writer, 3, value.welcome)
        Ack.ADAPTER.encodeWithTag(writer, 2, value.ack)
        ServerBatch.ADAPTER.encodeWithTag(writer, 1, value.batch)
      }

      override fun decode(reader: ProtoReader): ServerEnvelope {
        var batch: ServerBatch? = null
        var ack: Ack? = null
        var welcome: Welcome? = null
        var ping: Ping? = null
        // forEachTag returns the bytes of every unmatched tag, which are kept for re-encoding. If
        // one tag repeats, the later value replaces the earlier one. If two different kinds
        // appear, the constructor check below rejects the envelope.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> batch = ServerBatch.ADAPTER.decode(reader)
            2 -> ack = Ack.ADAPTER.decode(reader)
            3 -> welcome = Welcome.ADAPTER.decode(reader)
            4 -> ping = Ping.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ServerEnvelope(
          batch = batch,
          ack = ack,
          welcome = welcome,
          ping = ping,
          unknownFields = unknownFields
        )
      }

      // The nested payloads are redacted by their own adapters, and the unknown bytes are dropped
      // because their content cannot be inspected.
      override fun redact(value: ServerEnvelope): ServerEnvelope = value.copy(
        batch = value.batch?.let(ServerBatch.ADAPTER::redact),
        ack = value.ack?.let(Ack.ADAPTER::redact),
        welcome = value.welcome?.let(Welcome.ADAPTER::redact),
        ping = value.ping?.let(Ping.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
