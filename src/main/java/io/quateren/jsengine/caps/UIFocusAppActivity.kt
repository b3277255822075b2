/*
 * Decodes a protobuf-encoded connector id and forwards it to the callback given at construction,
 * under the handler name ui_focusAppActivity.
 */
package io.quateren.jsengine.caps

import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class UIFocusAppActivity(private val fn: (connectorId: String) -> Unit): InjectedSyncHandler("ui_focusAppActivity") {

    @Serializable
    data class ConnectorIdArgs(
            val connectorId: String
    )

    override fun call(argsBytes: ByteArray): ByteArray? {
        val args = ProtoBuf.decodeFromByteArray<ConnectorIdArgs>(argsBytes)

        fn(args.connectorId)

        /**
         * Null is returned on every successful call, so the caller receives no result bytes.
         */
        return null
    }
}
