/*
 * Combines a signal with an Int by ignoring the signal and returning the Int; a null Int throws.
 */
package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.rx.GenericSignal

import io.reactivex.functions.BiFunction

internal object TabletCoordinatorScreenOnStartIntegerCombiner : BiFunction<GenericSignal?, Int?, Int> {
    override fun apply(signal: GenericSignal?, integer: Int?): Int {
        return integer!!
    }
}
