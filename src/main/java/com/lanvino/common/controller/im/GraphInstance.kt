package com.lanvino.common.controller.im

import com.lanvino.common.modules.BriaGraph

/** One instance per start: made on first use, and anew when BriaGraph holds a new ImData (a new start in one process). */
internal class GraphInstance<T : Any>(private val create: () -> T) {
    private var made: Pair<ImData, T>? = null

    @Synchronized
    fun get(): T = made?.takeIf { it.first === BriaGraph.imData }?.second ?: create().also { made = BriaGraph.imData to it }
}
