package com.lanvino.voip

import android.os.Looper

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.settings.ESetting
import com.counterpath.sdk.XmppNetwork

import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app as a provisioned device starts it: the accounts and settings are written before its start.
 */
class TestApp : VoipApplication() {
    override fun onCreate() {
        // The JVM keeps the last test's start: let it finish, then shut it down.
        startDone?.let { await { it.get() }; ControllerAndSipStackInitializer.destroy() }
        XmppNetwork.INSTANCE.reset()
        getSharedPreferences("accounts", 0).edit().apply { accounts.forEachIndexed { i, a -> putString("$i", a) } }.commit()
        getSharedPreferences("settings", 0).edit().apply { settings.forEach { (k, v) -> putString(k.name, v) } }.commit()
        super.onCreate()
        val done = AtomicBoolean()
        startDone = done
        ControllerAndSipStackInitializer.sdkInitStepsObservable.filter { it == ControllerAndSipStackInitializer.SDK_INIT_STEPS }
                .firstElement().subscribe { done.set(true) }
    }

    companion object {
        var accounts = listOf(
                """{"type":"Sip","UserName":"alice","Domain":"example.com","Password":"a"}""",
                """{"type":"Xmpp","UserName":"alice","Domain":"example.com","Password":"a"}""",
                """{"type":"Xmpp","UserName":"bob","Domain":"example.com","Password":"b"}""")
        var settings = mapOf<ESetting, String>()
        private var startDone: AtomicBoolean? = null

        /** Runs the main looper until [done] holds, for at most 20 s. */
        fun await(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!done()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Waits until this application's start has created the controllers and handed on its SIP stack. */
        fun awaitStart() = await { startDone!!.get() && ControllerAndSipStackInitializer.controllersCreated }
    }
}
