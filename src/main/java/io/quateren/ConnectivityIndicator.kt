/*
 * Tracks the default network through ConnectivityManager callbacks; hasAvailableNetwork stays
 * false until initialize registers this callback and onAvailable fires.
 */
package io.quateren

import android.net.ConnectivityManager
import android.net.Network

/**
 * Track changes in connectivity state.
 */
class ConnectivityIndicator : ConnectivityManager.NetworkCallback() {

    private var mng: ConnectivityManager? = null

    private var availableNetwork: Network? = null

    fun initialize(m: ConnectivityManager) {
        this.mng = m

        m.registerDefaultNetworkCallback(this)
    }

    fun hasAvailableNetwork(): Boolean {
        return availableNetwork != null
    }

    override fun onAvailable(network: Network) {
        availableNetwork = network
    }

    /**
     * Clears the stored network whichever network is reported lost, so availability reads false
     * afterwards.
     */
    override fun onLost(network: Network) {
        availableNetwork = null
    }
}
