// Stand-in for androidx.javascriptengine (no WebView JS sandbox here); JavaScript is evaluated with Mozilla Rhino.
package androidx.javascriptengine

/** A message carried over a channel: either a string or the bytes of an ArrayBuffer. */
class Message private constructor(
    /** [TYPE_STRING] or [TYPE_ARRAY_BUFFER]. */
    val type: Int,
    private val stringValue: String?,
    private val bytesValue: ByteArray?,
) {
    /** The string payload; throws [IllegalStateException] unless [type] is [TYPE_STRING]. */
    val string: String
        get() = stringValue ?: throw IllegalStateException("Message is not of type TYPE_STRING")

    /** The ArrayBuffer payload; throws [IllegalStateException] unless [type] is [TYPE_ARRAY_BUFFER]. */
    val arrayBuffer: ByteArray
        get() = bytesValue ?: throw IllegalStateException("Message is not of type TYPE_ARRAY_BUFFER")

    companion object {
        const val TYPE_STRING = 0
        const val TYPE_ARRAY_BUFFER = 1

        @JvmStatic
        fun createStringMessage(s: String): Message = Message(TYPE_STRING, s, null)

        @JvmStatic
        fun createArrayBufferMessage(bytes: ByteArray): Message = Message(TYPE_ARRAY_BUFFER, null, bytes)
    }
}
