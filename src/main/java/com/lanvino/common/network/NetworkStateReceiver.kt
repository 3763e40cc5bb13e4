package com.lanvino.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/**
 * Follows the default network through ConnectivityManager. A subscriber first gets the current
 * state, then one event per change.
 */
class NetworkStateReceiver(context: Context) {

    data class NetworkEvent(val hasNetwork: Boolean)

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val processor = BehaviorProcessor.createDefault(NetworkEvent(connectivityManager.activeNetwork != null))

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            processor.onNext(NetworkEvent(true))
        }

        override fun onLost(network: Network) {
            // Another default network may already have replaced the lost one.
            val active = connectivityManager.activeNetwork
            processor.onNext(NetworkEvent(active != null && active != network))
        }
    }

    val networkEventFlowable: Flowable<NetworkEvent> =
        processor.onBackpressureLatest().distinctUntilChanged()

    init {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun destroy() {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}
