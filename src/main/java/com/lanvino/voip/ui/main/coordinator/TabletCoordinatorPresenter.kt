/*
 * Turns the phone controller's missed-call count into a badge stream for the dialer tab, and
 * clears missed calls when the dialer is opened.
 */
package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.Optional
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/** The dialer badge: missed calls since the dialer was last opened. */
class TabletCoordinatorPresenter : AbstractPresenter() {
    /**
     * An empty Optional comes first, so subscribers have a value before any count arrives; a count
     * of 3 gives BadgeInfo(3), and zero gives no badge.
     */
    fun getBadgeForDialerObservableWithInitialValue() = BriaGraph.phoneController.missedCallCountObservable
            .map { Optional.of(if (it > 0) BadgeInfo(it) else null) }
            .startWith(Optional.empty<BadgeInfo>())

    fun onDialerOpened() = BriaGraph.phoneController.clearMissedCalls()
}
