package com.lanvino.common.controller.im

import com.lanvino.common.modules.BriaGraph

/**
 * One instance per start of the app: made from BriaGraph on first use, and made anew when the
 * graph holds a new ImData (a new start in the same process, as in tests).
 */
internal class GraphInstance<T : Any>(private val create: () -> T) {
    private var madeFor: ImData? = null
    private var value: T? = null

    @Synchronized
    fun get(): T {
        val imData = BriaGraph.imData
        val current = value
        if (current != null && madeFor === imData) return current
        return create().also {
            value = it
            madeFor = imData
        }
    }
}
