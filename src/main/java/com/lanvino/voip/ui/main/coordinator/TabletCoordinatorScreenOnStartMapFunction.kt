/*
 * Maps each badge value, which it ignores, to the screen's secondary-menu-inflated signals, and
 * switches each of those signals to the dialer badge stream. switchMap drops the previous badge
 * subscription whenever a new signal arrives.
 */
package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.rx.Optional

import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal class TabletCoordinatorScreenOnStartMapFunction(val screen: TabletCoordinatorScreen?)
    : Function<Optional<BadgeInfo>, ObservableSource<out Optional<BadgeInfo>>> {

    override fun apply(it: Optional<BadgeInfo>): ObservableSource<out Optional<BadgeInfo>> {
        return screen!!.mSecondaryMenuInflated
            .toObservable()
            .switchMap(TabletCoordinatorScreenOnStartSwitchFunction(this))
    }
}
