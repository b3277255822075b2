/*
 * Handles the scan_url_qr call. It decodes an optional string-array prompt, passes it to the
 * callback, and protobuf-encodes the scanned text as the reply.
 */
package io.quateren.jsengine.caps

import io.quateren.jsengine.CommonProtoBufs
import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

internal class ScanUrlQROps(
        private val fn: (prompt: Array<String>?) -> String?,
) : InjectedSyncHandler("scan_url_qr") {
    override fun call(argsBytes: ByteArray): ByteArray? {
        val (prompt) = ProtoBuf.decodeFromByteArray<CommonProtoBufs.StringArrayValue>(argsBytes)
        // When the callback yields null, the handler returns null bytes instead of an encoded
        // empty StringValue.
        val text = fn(prompt) ?: return null
        return ProtoBuf.encodeToByteArray(CommonProtoBufs.StringValue(text))
    }
}
