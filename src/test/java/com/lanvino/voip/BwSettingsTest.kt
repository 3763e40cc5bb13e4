/*
 * Opens the main activity under Robolectric against a local XsiServer with one user and four
 * services, goes to the settings tab and drives the form by view tags. It checks that the account
 * choice and credentials are saved, and that the server's services show after a one-second delay.
 * It checks that bad switch and text edits are refused, that dynamic number rows create and delete
 * server entries, and that a server-side change and a refused password show on screen.
 */
package com.lanvino.voip

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.standin.XsiServer
import com.lanvino.voip.ui.main.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BwSettingsTest {
    private lateinit var root: View
    /**
     * findViewWithTag returns null when no view has the tag, which is how hidden sections are
     * asserted.
     */
    private fun <T : View> v(tag: Any): T? = root.findViewWithTag(tag)
    private fun click(tag: Any) = v<View>(tag)!!.performClick()
    /**
     * Advances the paused main looper by ms of fake time, running tasks due by then.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The done action fires the field's editor listener, which commits the text.
     */
    private fun type(tag: Any, text: String) = v<EditText>(tag)!!.run { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }

    @Test
    fun editsReachTheXsiServerAfterOneSecondAndTheScreenFollowsIt() {
        val server = XsiServer.start(ESetting.BroadWorksXsiServer.default)
                .addUser("bw", "pw", "BroadWorks Anywhere", "Call Forwarding Always", "Do Not Disturb", "Simultaneous Ring Personal")
        // Returns one key from each entry of a service list on the server.
        val list = { service: String, key: String -> server.getServiceList("bw", "pw", service).map { it[key] } }
        TestApp.awaitStart()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        root = activity.findViewById(android.R.id.content)
        TestApp.await { root.findViewById<View>(R.id.dialer_root) != null }
        // The first view with the Settings text is taken as the tab.
        val tabs = ArrayList<View>().apply { root.findViewsWithText(this, activity.getString(R.string.tSettings), View.FIND_VIEWS_WITH_TEXT) }
        tabs[0].performClick()

        // the account choice and its BroadWorks credentials go out together 1 s later; then the server's services show, others not
        assertNull(v(EGuiElement.BroadworksCallForwardAlways))
        // Without animation. The selection callback runs on the looper, hence the idle that
        // follows.
        v<Spinner>(EGuiElement.BWChooseAccount)!!.setSelection(1, false)
        idle()
        type(EGuiElement.BWUsername, "bw")
        type(EGuiElement.BWPassword, "pw")
        // The one-second delay lets the changes go out and the services come back.
        idle(1000)
        assertEquals("sip:alice@example.com", BriaGraph.settings.getStr(ESetting.BroadWorksAccountId))
        assertEquals("bw", BriaGraph.accounts.getAccount("sip:alice@example.com")!!.getStr(EAccountSetting.BwUserName))
        assertNotNull(v(EGuiElement.BroadworksCallForwardAlways))
        // The user has no Remote Office service, so that section stays hidden.
        assertNull(v(EGuiElement.BroadworksRemoteOffice))

        // forwarding without a number is refused with its message; with one it reaches the server after 1 s
        click(EGuiElement.BWCFAlwaysEnabled)
        assertEquals(activity.getString(R.string.tEnterThe, activity.getString(R.string.tEnterPhoneNumber)), ShadowToast.getTextOfLatestToast())
        // The refused switch is redrawn unchecked.
        assertFalse(v<Switch>(EGuiElement.BWCFAlwaysEnabled)!!.isChecked)
        type(EGuiElement.BWCFAlwaysNumber, "5551")
        click(EGuiElement.BWCFAlwaysEnabled)
        // At 900 ms nothing has reached the server. The next 100 ms completes the second.
        idle(900)
        assertNull(server.getService("bw", "pw", "Call Forwarding Always")["active"])
        idle(100)
        assertEquals(mapOf("active" to "true", "forwardToPhoneNumber" to "5551", "ringSplash" to "false"),
                server.getService("bw", "pw", "Call Forwarding Always"))
        type(EGuiElement.BWCFAlwaysNumber, "")
        // Emptying the number is refused, and the field shows the old value again.
        assertEquals("5551", v<EditText>(EGuiElement.BWCFAlwaysNumber)!!.text.toString())

        // Anywhere: a number added is created on the server, removed is deleted
        click("BWAnywhereNumbers:add")
        // The newly added row is index 0.
        type("BWAnywhereNumbers:0", "5552")
        idle(1000)
        assertEquals(listOf("5552"), list("BroadWorks Anywhere", "phoneNumber"))
        click("BWAnywhereNumbers:remove:0")
        idle(1000)
        assertEquals(listOf<String>(), list("BroadWorks Anywhere", "phoneNumber"))

        // Simultaneous Ring: only a row with a number is sent; the last one cannot be removed
        click("BWSimultaneousRingNumbers:add")
        click("BWSimultaneousRingNumbers:add")
        // Only row 1 gets a number. Row 0 stays empty and is not sent.
        type("BWSimultaneousRingNumbers:1", "5553")
        idle(1000)
        assertEquals(listOf("5553"), list("Simultaneous Ring Personal", "address"))
        click("BWSimultaneousRingNumbers:remove:0")
        // The first removal leaves one row. The second is refused with the toast checked next.
        click("BWSimultaneousRingNumbers:remove:0")
        assertEquals(activity.getString(R.string.tSimultaneousRingNumberRemoveError), ShadowToast.getTextOfLatestToast())
        assertNotNull(v("BWSimultaneousRingNumbers:0"))

        // a change made elsewhere on the server shows; a refused password leaves no services
        server.putService("bw", "pw", "Do Not Disturb", mapOf("active" to "true"))
        // A plain idle is enough for the server's change to reach the switch.
        idle()
        assertTrue(v<Switch>(EGuiElement.BWDndEnabled)!!.isChecked)
        type(EGuiElement.BWPassword, "wrong")
        idle(1000)
        assertNull(v(EGuiElement.BroadworksCallForwardAlways))
        // The controller is destroyed so it does not outlive the test.
        ControllerAndSipStackInitializer.destroy()
    }
}
