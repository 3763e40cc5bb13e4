/*
 * End-to-end Robolectric test of the app's start and shutdown. It waits for the controller and SDK
 * start steps, checks what the parallel start leaves behind, opens the main screen and then
 * destroys the stack. Every wait goes through TestApp.await, which pumps the main looper until its
 * condition holds or 20 s pass.
 */
package com.lanvino.voip

import android.app.NotificationManager
import android.widget.FrameLayout

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsEveryPartShowsTheScreensAndShutsDown() {
        val app = RuntimeEnvironment.getApplication()
        TestApp.awaitStart()
        // awaitStart has already waited for the controllers to be created, so the controller step
        // count is checked at once, while the SDK step count is polled.
        assertEquals(ControllerAndSipStackInitializer.CONTROLLER_INIT_STEPS, ControllerAndSipStackInitializer.controllerInitStepsObservable.blockingFirst())
        TestApp.await { ControllerAndSipStackInitializer.sdkInitStepsObservable.blockingFirst() == ControllerAndSipStackInitializer.SDK_INIT_STEPS }
        assertTrue(ControllerAndSipStackInitializer.sdkInit)

        // initInParallel: both databases created, the download notifications' channel made, every account registered
        TestApp.await { app.getDatabasePath("im.db").exists() && app.getDatabasePath("contacts.db").exists() }
        TestApp.await { app.getSystemService(NotificationManager::class.java).notificationChannels.isNotEmpty() }
        TestApp.await { BriaGraph.accounts.accounts.all { it.state == ERegistrationState.Registered } }
        // There are three accounts, as TestApp.accounts lists; the second entry there is of type
        // Xmpp, and the second account is expected to carry an SDK XMPP account.
        assertEquals(3, BriaGraph.accounts.accounts.size)
        assertNotNull(BriaGraph.accounts.accounts.elementAt(1).sdkXmppAccount)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.await { activity.findViewById<FrameLayout>(android.R.id.content).findViewById<android.view.View>(R.id.dialer_root) != null }

        // Read before destroy, so the final check looks at the phone of this start.
        val stack = BriaGraph.sipStackManagerProcessor.value!!
        ControllerAndSipStackInitializer.destroy()
        // Destroy is expected to unregister every account and shut the SipPhone down.
        TestApp.await { BriaGraph.accounts.accounts.none { it.state == ERegistrationState.Registered } }
        assertTrue(stack.sipPhone.isShutdown)
    }
}
