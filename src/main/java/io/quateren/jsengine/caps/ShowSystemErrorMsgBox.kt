/*
 * Decodes a protobuf-encoded title and content and passes them to the callback given at
 * construction, then returns no result bytes.
 */
package io.quateren.jsengine.caps

import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class ShowSystemErrorMsgBox(private val fn: (title: String, content: String) -> Unit): InjectedSyncHandler("ui_showSystemErrorBox") {

    @Serializable
    data class SystemErrBoxArgs(
            val title: String,
            val content: String
    )

    override fun call(argsBytes: ByteArray): ByteArray? {
        /**
         * Neither field has a default, so a payload missing either one fails decoding before fn
         * runs.
         */
        val args = ProtoBuf.decodeFromByteArray<SystemErrBoxArgs>(argsBytes)
        fn(args.title, args.content)

        return null
    }
}
