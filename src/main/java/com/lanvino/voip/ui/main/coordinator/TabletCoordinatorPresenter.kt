package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.Optional
import com.lanvino.common.uiframework.presenters.AbstractPresenter

import io.reactivex.Observable

/**
 * Gives the tablet coordinator the dialer badge: the count of missed calls.
 */
class TabletCoordinatorPresenter : AbstractPresenter() {

    /**
     * An empty badge first, then a badge for each missed-call count (none when it is 0).
     */
    fun getBadgeForDialerObservableWithInitialValue(): Observable<Optional<BadgeInfo>> {
        return BriaGraph.phoneController.missedCallCountObservable
                .map { count -> if (count > 0) Optional.of(BadgeInfo(count)) else Optional.empty() }
                .startWith(Optional.empty<BadgeInfo>())
    }

    /**
     * Opening the dialer shows the missed calls, so they stop counting.
     */
    fun onDialerOpened() {
        BriaGraph.phoneController.clearMissedCalls()
    }
}
