package com.lanvino.common.controller.im

import com.lanvino.common.modules.BriaGraph

/** One instance per start: made from BriaGraph on first use, anew when the graph holds a new ImData (a new start). */
internal class GraphInstance<T : Any>(private val create: () -> T) {
    private var madeFor: ImData? = null
    private var value: T? = null

    @Synchronized
    fun get(): T = value?.takeIf { madeFor === BriaGraph.imData } ?: create().also {
        value = it
        madeFor = BriaGraph.imData
    }
}
