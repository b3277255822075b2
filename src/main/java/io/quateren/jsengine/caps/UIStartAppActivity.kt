package io.quateren.jsengine.caps

import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Starts an app activity through [fn].
 *
 * @property fn Receives the target connector id, app domain, and entry point.
 */
class UIStartAppActivity(
    private val fn: (connectorId: String, appDomain: String, entrypoint: String) -> Unit
) : InjectedSyncHandler("ui_startAppActivity") {

    /**
     * Parses protobuf arguments and returns no payload after dispatch.
     */
    override fun call(argsBytes: ByteArray): ByteArray? {
        // Decoding throws on malformed bytes or a missing field, so fn only runs with all three
        // values present.
        val args = ProtoBuf.decodeFromByteArray<ComponentEntrypointArgs>(argsBytes)
        fn(args.connectorId, args.appDomain, args.entrypoint)

        // Null tells the caller there is no result payload; the launch happens inside fn.
        return null
    }

    /** Route arguments for launching a component entry point. */
    @Serializable
    data class ComponentEntrypointArgs(
        val connectorId: String,
        val appDomain: String,
        val entrypoint: String
    )

}
