/*
 * Exposes an injected function as the synchronous handler "ipc_listCoreObjPath": call decodes the
 * protobuf argument bytes into a path array, passes it to fn, and protobuf-encodes the returned
 * strings as a StringArrayValue.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.CommonProtoBufs
import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf

internal class ListCoreObjPath(
    private val fn: (objPath: Array<String>) -> Array<String>,
) :
    InjectedSyncHandler("ipc_listCoreObjPath") {

    @Serializable
    data class ObjPathArgs(val objPath: Array<String>)

    override fun call(argsBytes: ByteArray): ByteArray {
        /**
         * Malformed argument bytes make this decode throw before fn runs.
         */
        val objPath = ProtoBuf.decodeFromByteArray(ObjPathArgs.serializer(), argsBytes).objPath
        return ProtoBuf.encodeToByteArray(
            CommonProtoBufs.StringArrayValue.serializer(),
            CommonProtoBufs.StringArrayValue(fn(objPath))
        )
    }
}
