/*
 * Runs the app under Robolectric through a failed and then a successful provisioning login, a
 * reported crash, registration, a roster add and an ended far-party call. It checks the single
 * analytics report with its counts. It then calls the private onTock on the analytics executor
 * after moving the stored period start back, to check that a timed report comes only past six
 * hours, with counts zeroed. Last, it destroys the controller and checks that later logins open no
 * analytics handle.
 */
package com.lanvino.voip

import com.counterpath.sdk.SipAnalyticsApi
import com.counterpath.sdk.SipNetwork
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.analytics.cp.CpAnalytics
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.standin.ProvisioningServer

import java.util.concurrent.CompletableFuture

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun startLoginCrashAndCallEndSendReportsAndTheTimedReportWaitsSixHours() {
        TestApp.awaitStart()
        TestApp.await { BriaGraph.cpAnalytics != null }
        // The instance is kept so its executor and database stay usable after destroy.
        val a = BriaGraph.cpAnalytics!!
        val provisioning = BriaGraph.provisioning
        // The class setup starts with a wrong password, so the first automatic login fails and
        // counts as one failed attempt.
        TestApp.await { provisioning.loginState == EProvisioningState.LoginFailed }
        val api = SipAnalyticsApi.get(BriaGraph.sipStackManagerProcessor.value!!.sipPhone)!!
        assertEquals(0, api.openHandleCount)

        BriaGraph.settings.set(ESetting.ProvisioningPassword, "right")
        assertTrue(provisioning.login())
        TestApp.await { api.openHandleCount == 1 }
        // Calling the handler directly with an Error counts one crash without ending the test
        // thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error())

        TestApp.await { BriaGraph.accounts.accounts.all { it.state == ERegistrationState.Registered } }
        BriaGraph.accounts.accounts.elementAt(1).sdkXmppAccount.addRosterItem("bob@example.com")
        // Ending a call sends a report, since AnalyticsSendAfterCallEnabled is set in the class
        // setup.
        SipNetwork.INSTANCE.callFromFarParty("alice@example.com").end()
        TestApp.await { api.reports.size == 1 }
        api.reports[0].run {
            assertEquals("alice", settings.username)
            // t0 and the launch time are both in seconds.
            assertTrue(generalStats.clientLaunchTime >= t0)
            assertEquals(1, presenceStats.numberOfXmppBuddies)
            // One success after the password change, one failure from the wrong password, and one
            // crash.
            assertEquals(listOf(1, 1, 1), listOf(provisioningStats.successfulProvisionAttempts,
                    provisioningStats.failedProvisionAttempts, stabilityStats.numberOfCrashes))
        }

        // Timed report: a frequency of 1 h is raised to the 6 h minimum
        BriaGraph.settings.set(ESetting.AnalyticsReportingFrequency, "3600")
        // onTock is private, so it is made accessible and invoked by reflection.
        val tock = CpAnalytics::class.java.getDeclaredMethod("onTock", Long::class.java).apply { isAccessible = true }
        // The stored-stats edit and the tock run on the analytics executor, and get() waits for
        // both.
        fun tockWithPeriodStartMovedBack(h: Long) = CompletableFuture.runAsync({
            // reportPeriodStart is in seconds, so h hours move it back h * 3600.
            a.db.userStatsDao.run { update(get("alice")!!.apply { reportPeriodStart -= h * 3600 }) }
            tock.invoke(a, 0L)
        }, a.executor).get()
        // 2 h is under the 6 h minimum, so no new report.
        tockWithPeriodStartMovedBack(2)
        assertEquals(1, api.reports.size)
        // 2 + 5 = 7 h is past 6 h, so a second report is sent.
        tockWithPeriodStartMovedBack(5)
        assertEquals(2, api.reports.size)
        // The new period starts after the first report, so all three counts are 0.
        api.reports[1].run {
            assertEquals(listOf(0, 0, 0), listOf(provisioningStats.successfulProvisionAttempts,
                    provisioningStats.failedProvisionAttempts, stabilityStats.numberOfCrashes))
        }
        ControllerAndSipStackInitializer.destroy()
        assertEquals(0, api.openHandleCount)
        // a login after destroy opens no handle
        listOf("wrong", "right").forEach { BriaGraph.settings.set(ESetting.ProvisioningPassword, it); provisioning.login() }
        // An empty task run on the executor waits for work the logins may have queued.
        CompletableFuture.runAsync({}, a.executor).get()
        assertEquals(0, api.openHandleCount)
    }

    companion object {
        private var t0 = 0L

        @BeforeClass @JvmStatic
        fun enableAnalytics() {
            t0 = System.currentTimeMillis() / 1000
            // Clearing the default handler means the handler found later is the one installed
            // during app start.
            Thread.setDefaultUncaughtExceptionHandler(null)
            ProvisioningServer.start("prov.test").addUser("alice", "right")
            TestApp.settings = mapOf(ESetting.FeatureAnalytics to "true", ESetting.EnableAnalytics to "true",
                    ESetting.AnalyticsSendAfterCallEnabled to "true", ESetting.ProvisioningServerUrl to "prov.test",
                    ESetting.ProvisioningUsername to "alice", ESetting.ProvisioningPassword to "wrong")
        }

        @AfterClass @JvmStatic
        fun reset() {
            // Settings and analytics are cleared so later tests start without them.
            TestApp.settings = mapOf()
            BriaGraph.cpAnalytics = null
        }
    }
}
