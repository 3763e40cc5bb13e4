/*
 * Turns each signal, which it ignores, into the dialer badge observable of the screen's presenter,
 * reaching the screen through the mapper passed in; a null screen throws.
 */
package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.Optional

import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal class TabletCoordinatorScreenOnStartSwitchFunction(private val mapper: TabletCoordinatorScreenOnStartMapFunction)
    : Function<GenericSignal, ObservableSource<out Optional<BadgeInfo>>> {

    override fun apply(it: GenericSignal): ObservableSource<out Optional<BadgeInfo>> {
        return mapper.screen!!.presenter.getBadgeForDialerObservableWithInitialValue()
    }
}
