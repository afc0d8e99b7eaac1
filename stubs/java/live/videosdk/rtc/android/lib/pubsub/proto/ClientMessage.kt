// Stand-in for the voice SDK's missing pubsub.ClientMessage Wire message (fastws.proto), which the
// first commit lacks. Its oneof members follow their uses in PubSubFastWsClient; the tags are our own.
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

/**
 * One client-to-server frame. The four fields form the "kind" oneof, so at most one is set.
 */
class ClientMessage(
  subscribe: Subscribe? = null,
  unsubscribe: Unsubscribe? = null,
  publish: Publish? = null,
  pong: Pong? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ClientMessage, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Subscribe#ADAPTER",
    oneofName = "kind",
    schemaIndex = 0,
  )
  val subscribe: Subscribe? = subscribe

  @field:WireField(
    tag = 2,
    adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Unsubscribe#ADAPTER",
    oneofName = "kind",
    schemaIndex = 1,
  )
  val unsubscribe: Unsubscribe? = unsubscribe

  @field:WireField(
    tag = 3,
    adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Publish#ADAPTER",
    oneofName = "kind",
    schemaIndex = 2,
  )
  val publish: Publish? = publish

  @field:WireField(
    tag = 4,
    adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Pong#ADAPTER",
    oneofName = "kind",
    schemaIndex = 3,
  )
  val pong: Pong? = pong

  init {
    require(countNonNull(subscribe, unsubscribe, publish, pong) <= 1) {
      "At most one of subscribe, unsubscribe, publish, pong may be non-null"
    }
  }

  @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ClientMessage) return false
    if (unknownFields != other.unknownFields) return false
    if (subscribe != other.subscribe) return false
    if (unsubscribe != other.unsubscribe) return false
    if (publish != other.publish) return false
    if (pong != other.pong) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + subscribe.hashCode()
      result = result * 37 + unsubscribe.hashCode()
      result = result * 37 + publish.hashCode()
      result = result * 37 + pong.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (subscribe != null) result += """subscribe=$subscribe"""
    if (unsubscribe != null) result += """unsubscribe=$unsubscribe"""
    if (publish != null) result += """publish=$publish"""
    if (pong != null) result += """pong=$pong"""
    return result.joinToString(prefix = "ClientMessage{", separator = ", ", postfix = "}")
  }

  fun copy(
    subscribe: Subscribe? = this.subscribe,
    unsubscribe: Unsubscribe? = this.unsubscribe,
    publish: Publish? = this.publish,
    pong: Pong? = this.pong,
    unknownFields: ByteString = this.unknownFields,
  ): ClientMessage = ClientMessage(subscribe, unsubscribe, publish, pong, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ClientMessage> = object : ProtoAdapter<ClientMessage>(
      FieldEncoding.LENGTH_DELIMITED, 
      ClientMessage::class, 
      "type.googleapis.com/pubsub.ClientMessage", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      override fun encodedSize(value: ClientMessage): Int {
        var size = value.unknownFields.size
        size += Subscribe.ADAPTER.encodedSizeWithTag(1, value.subscribe)
        size += Unsubscribe.ADAPTER.encodedSizeWithTag(2, value.unsubscribe)
        size += Publish.ADAPTER.encodedSizeWithTag(3, value.publish)
        size += Pong.ADAPTER.encodedSizeWithTag(4, value.pong)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ClientMessage) {
        Subscribe.ADAPTER.encodeWithTag(writer, 1, value.subscribe)
        Unsubscribe.ADAPTER.encodeWithTag(writer, 2, value.unsubscribe)
        Publish.ADAPTER.encodeWithTag(writer, 3, value.publish)
        Pong.ADAPTER.encodeWithTag(writer, 4, value.pong)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds from the end, so the fields go in backwards.
      override fun encode(writer: ReverseProtoWriter, value: ClientMessage) {
        writer.writeBytes(value.unknownFields)
        Pong.ADAPTER.encodeWithTag(writer, 4, value.pong)
        Publish.ADAPTER.encodeWithTag(writer, 3, value.publish)
        Unsubscribe.ADAPTER.encodeWithTag(writer, 2, value.unsubscribe)
        Subscribe.ADAPTER.encodeWithTag(writer, 1, value.subscribe)
      }

      override fun decode(reader: ProtoReader): ClientMessage {
        var subscribe: Subscribe? = null
        var unsubscribe: Unsubscribe? = null
        var publish: Publish? = null
        var pong: Pong? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> subscribe = Subscribe.ADAPTER.decode(reader)
            2 -> unsubscribe = Unsubscribe.ADAPTER.decode(reader)
            3 -> publish = Publish.ADAPTER.decode(reader)
            4 -> pong = Pong.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ClientMessage(
          subscribe = subscribe,
          unsubscribe = unsubscribe,
          publish = publish,
          pong = pong,
          unknownFields = unknownFields
        )
      }

      override fun redact(value: ClientMessage): ClientMessage = value.copy(
        subscribe = value.subscribe?.let(Subscribe.ADAPTER::redact),
        unsubscribe = value.unsubscribe?.let(Unsubscribe.ADAPTER::redact),
        publish = value.publish?.let(Publish.ADAPTER::redact),
        pong = value.pong?.let(Pong.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
