/*
 * Handles the js_startComponent call by decoding a protobuf message of three strings and passing
 * them to the stored callback. It returns no result bytes.
 */
package io.quateren.jsengine.caps

import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

internal class JSStartComponentOp(private val fn: (connectorId: String, appDomain: String, entryPoint: String) -> Unit) :
    InjectedSyncHandler("js_startComponent") {
    override fun call(argsBytes: ByteArray): ByteArray? {
        // Destructuring follows declaration order, so the third field, entrypoint, becomes the
        // callback's entryPoint argument.
        val (connectorId, appDomain, entrypoint) = ProtoBuf.decodeFromByteArray<ComponentEntrypointArgs>(argsBytes)
        fn(connectorId, appDomain, entrypoint)
        return null
    }

    @Serializable
    data class ComponentEntrypointArgs(val connectorId: String, val appDomain: String, val entrypoint: String)
}
