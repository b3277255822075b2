/*
 * Handles connectivity_isOnline by asking the ConnectivityIndicator whether a network is available
 * and returning "network-present" or "no-network" ProtoBuf-encoded; the argument bytes are
 * ignored.
 */
package io.quateren.jsengine.caps

import io.quateren.ConnectivityIndicator
import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class ConnectivityIsOnlineCheck(val indicator: ConnectivityIndicator) :
    InjectedSyncHandler("connectivity_isOnline") {
    @Serializable
    data class OnlineStatus(val status: String)

    override fun call(argsBytes: ByteArray): ByteArray {
        val status = OnlineStatus(
            if (indicator.hasAvailableNetwork()) "network-present"
            else "no-network"
        )
        return ProtoBuf.encodeToByteArray<OnlineStatus>(status)
    }
}
