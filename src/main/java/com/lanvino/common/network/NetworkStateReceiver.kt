/*
 * Tracks whether a default network exists. The processor starts from the active network at
 * construction, and the registered default-network callback pushes each availability change.
 */
package com.lanvino.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/** The default network's presence from ConnectivityManager: the current state first, then each change. */
class NetworkStateReceiver(context: Context) : ConnectivityManager.NetworkCallback() {
    data class NetworkEvent(val hasNetwork: Boolean)

    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val processor = BehaviorProcessor.createDefault(NetworkEvent(manager.activeNetwork != null))
    /**
     * Latest-only backpressure keeps slow subscribers at the newest state, and
     * distinctUntilChanged drops repeats; for example, onAvailable after a start with a network
     * emits nothing.
     */
    val networkEventFlowable: Flowable<NetworkEvent> = processor.onBackpressureLatest().distinctUntilChanged()

    /**
     * This runs after the processor is set up, so a callback arriving at once finds it ready.
     */
    init {
        manager.registerDefaultNetworkCallback(this)
    }

    override fun onAvailable(network: Network) = processor.onNext(NetworkEvent(true))

    override fun onLost(network: Network) = processor.onNext(NetworkEvent(false))
}
