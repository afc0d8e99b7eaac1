// Stand-in for the voice SDK's missing pubsub.Ack Wire message (fastws.proto), which the first
// commit lacks. Fields follow their uses in PubSubFastWsClient.handleAck; the tags are our own.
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
 * The server's answer to one request. All fields are OMIT_IDENTITY, so a missing ok decodes to
 * false and a missing error to "".
 */
class Ack(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "requestId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  val request_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  val ok: Boolean = false,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  val error: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Ack, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Ack) return false
    if (unknownFields != other.unknownFields) return false
    if (request_id != other.request_id) return false
    if (ok != other.ok) return false
    if (error != other.error) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + request_id.hashCode()
      result = result * 37 + ok.hashCode()
      result = result * 37 + error.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """request_id=${sanitize(request_id)}"""
    result += """ok=$ok"""
    result += """error=${sanitize(error)}"""
    return result.joinToString(prefix = "Ack{", separator = ", ", postfix = "}")
  }

  fun copy(
    request_id: String = this.request_id,
    ok: Boolean = this.ok,
    error: String = this.error,
    unknownFields: ByteString = this.unknownFields,
  ): Ack = Ack(request_id, ok, error, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<Ack> = object : ProtoAdapter<Ack>(
      FieldEncoding.LENGTH_DELIMITED, 
      Ack::class, 
      "type.googleapis.com/pubsub.Ack", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      override fun encodedSize(value: Ack): Int {
        var size = value.unknownFields.size
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.request_id)
        if (value.ok) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.ok)
        if (value.error != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.error)
        return size
      }

      override fun encode(writer: ProtoWriter, value: Ack) {
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.request_id)
        if (value.ok) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.ok)
        if (value.error != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.error)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds from the end, so the fields go in backwards.
      override fun encode(writer: ReverseProtoWriter, value: Ack) {
        writer.writeBytes(value.unknownFields)
        if (value.error != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.error)
        if (value.ok) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.ok)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.request_id)
      }

      override fun decode(reader: ProtoReader): Ack {
        var request_id: String = ""
        var ok: Boolean = false
        var error: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> request_id = ProtoAdapter.STRING.decode(reader)
            2 -> ok = ProtoAdapter.BOOL.decode(reader)
            3 -> error = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Ack(
          request_id = request_id,
          ok = ok,
          error = error,
          unknownFields = unknownFields
        )
      }

      override fun redact(value: Ack): Ack = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
