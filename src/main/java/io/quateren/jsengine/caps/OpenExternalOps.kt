/*
 * Handles the open_external call by decoding one protobuf string and handing it to the stored URL
 * callback.
 */
package io.quateren.jsengine.caps

import io.quateren.jsengine.CommonProtoBufs
import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

internal class OpenExternalOps(
        private val fn: (url: String) -> Unit,
) : InjectedSyncHandler("open_external") {
    override fun call(argsBytes: ByteArray): ByteArray? {
        // The payload is a wrapped string value, not raw text bytes.
        val (url) = ProtoBuf.decodeFromByteArray<CommonProtoBufs.StringValue>(argsBytes)
        // The callback has no return value, so the handler always returns null.
        fn(url)
        return null
    }
}
