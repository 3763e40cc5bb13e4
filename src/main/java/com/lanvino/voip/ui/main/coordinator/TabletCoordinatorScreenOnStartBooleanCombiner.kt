/*
 * Combines a signal with a Boolean by ignoring the signal and returning the Boolean; a null
 * Boolean throws.
 */
package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.rx.GenericSignal

import io.reactivex.functions.BiFunction

internal object TabletCoordinatorScreenOnStartBooleanCombiner : BiFunction<GenericSignal?, Boolean?, Boolean> {
    override fun apply(signal: GenericSignal?, b: Boolean?): Boolean {
        return b!!
    }
}
