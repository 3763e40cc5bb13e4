/*
 * Robolectric test of the tablet dialer menu's missed-call badge. Two incoming calls arrive on the
 * in-process SIP network, one answered and one not. The badge must count one missed call, survive
 * a re-inflated secondary menu and clear when the dialer entry is clicked. An observer counts
 * ended calls so the test knows that both calls went through.
 */
package com.lanvino.voip

import android.view.View
import android.widget.TextView
import com.counterpath.sdk.SipNetwork
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.coordinator.TabletCoordinatorScreen
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp")
class TabletTest {
    @Test
    fun missedCallBadgeFollowsTheMenuAndEndedCallsAreTold() {
        TestApp.awaitStart()
        TestApp.await { BriaGraph.accounts.accounts.all { it.state == ERegistrationState.Registered } }
        val ended = AtomicInteger()
        val observer = object : PhoneController.IGenericAnalyticsObserver {
            override fun onCallEnded() { ended.incrementAndGet() }
        }
        // Attached weakly, so the local observer above keeps it alive until it is detached at the
        // end.
        BriaGraph.phoneController.attachWeakObserver(observer)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.await { activity.findViewById<View>(R.id.tablet_menu_dialer) != null }
        val badge = { activity.findViewById<TextView>(R.id.tablet_menu_dialer_badge) }

        // an answered call ends but is not missed; an unanswered one is
        SipNetwork.INSTANCE.callFromFarParty("sip:alice@example.com").apply { answer(); end() }
        // The same address without the prefix reaches the same account; this call ends unanswered,
        // so it is the missed one.
        SipNetwork.INSTANCE.callFromFarParty("alice@example.com").end()
        // ended reaches 2 once both calls end, and the badge then counts the one unanswered call.
        TestApp.await { ended.get() == 2 && badge().isShown }
        assertEquals("1", badge().text.toString())

        // tabletScreen is private, so it is read by reflection.
        val screen = MainActivity::class.java.getDeclaredField("tabletScreen").apply { isAccessible = true }.get(activity)
        (screen as TabletCoordinatorScreen).inflateSecondaryMenu()
        TestApp.await { badge().isShown }
        assertEquals("1", badge().text.toString())

        // Opening the dialer from the menu is expected to clear the badge.
        activity.findViewById<View>(R.id.tablet_menu_dialer).performClick()
        TestApp.await { !badge().isShown }
        BriaGraph.phoneController.detachObserver(observer)
        ControllerAndSipStackInitializer.destroy()
    }
}
