/*
 * Tests the contacts screen's tab set, its LDAP directory search and its pinned push-to-talk
 * channel list inside the running app under Robolectric. Each test calls open first. It waits for
 * startup and registration, writes the given settings, and only then builds MainActivity and
 * clicks through to Contacts, so the screen is built from those settings. The view getters look
 * their views up on every access, so they follow tabs as they are added, removed or swapped. Rows
 * are read by binding a fresh view holder for each adapter position. After each test, stop calls
 * ControllerAndSipStackInitializer.destroy.
 */
package com.lanvino.voip

import android.app.Activity
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.contacts.PttPinnedChannelsAdapter
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapTabAdapter
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress

/** The contacts screen's tabs, its LDAP tab and its PTT tab, opened from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private lateinit var a: Activity
    private val tabs get() = a.findViewById<TabLayout>(R.id.contacts_tabs)
    private val search get() = a.findViewById<EditText>(R.id.contacts_search)
    /**
     * Comma-joined tab labels in order, e.g. "Contacts,Buddies,Directory,Favorites"; the !! makes
     * the read fail if any tab has no text.
     */
    private val names get() = (0 until tabs.tabCount).joinToString(",") { tabs.getTabAt(it)!!.text!! }
    /**
     * The first child of the tab content frame; the PTT test expects it to be the selected tab's
     * RecyclerView.
     */
    private val content get() = a.findViewById<FrameLayout>(R.id.contacts_tab_content).getChildAt(0)

    /**
     * Settings are written after registration is awaited but before the activity is built, so the
     * first layout of the screen already reflects them.
     */
    private fun open(vararg settings: Pair<ESetting, String>) {
        TestApp.awaitStart()
        TestApp.await { BriaGraph.accounts.accounts.all { it.state == ERegistrationState.Registered } }
        settings.forEach { BriaGraph.settings.set(it.first, it.second) }
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.await { a.findViewById<View>(R.id.dialer_root) != null }
        // findViewsWithText matches any view whose text contains "Contacts", ignoring case, and
        // the first match in traversal order is clicked; with no match, [0] throws.
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, "Contacts", View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
    }

    private fun select(i: Int) = tabs.getTabAt(i)!!.select()

    /**
     * onEditorAction with IME_ACTION_SEARCH stands for the keyboard's search key, whereas setText
     * alone only changes the text.
     */
    private fun submit(text: String) {
        search.setText(text)
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun ldapRows() = a.findViewById<RecyclerView>(R.id.ldap_recycler).let { r ->
        val ad = r.adapter as LdapTabAdapter
        // Each position gets a new holder of view type 0, bound on its own, so the returned
        // CharSequences keep their spans and cover every item, laid out or not.
        List(ad.itemCount) { i -> ad.createViewHolder(r, 0).also { ad.bindViewHolder(it, i) }.itemView.findViewById<TextView>(android.R.id.text1).text }
    }

    @After
    fun stop() = ControllerAndSipStackInitializer.destroy()

    @Test
    fun tabsFollowSettingsAndRegistrationAndKeepTheirSearchText() {
        open(ESetting.FeatureGenband to "true", ESetting.FeatureLdap to "true", ESetting.LdapEnabled to "true")
        // With all three flags on there are two Directory tabs, and index 3 below is the second
        // one.
        assertEquals("Contacts,Buddies,Directory,Directory,Favorites", names)
        select(3)
        // Each tab keeps its own search text: "ann" is gone on tab 0 and comes back when tab 3 is
        // selected again.
        search.setText("ann")
        select(0)
        assertEquals("", search.text.toString())
        search.setText("bo")
        select(3)
        assertEquals("ann", search.text.toString())

        // Turning LdapEnabled off removes one Directory tab without any wait; the selected tab 3
        // no longer exists, so selection falls back to tab 0, whose text "bo" shows.
        BriaGraph.settings.set(ESetting.LdapEnabled, false)
        assertEquals("Contacts,Buddies,Directory,Favorites", names)
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals("bo", search.text.toString())

        val stack = BriaGraph.sipStackManagerProcessor.value!!
        // With the stack stopped, the other Directory tab also goes away and returns after start;
        // unlike the settings changes, these are awaited.
        stack.stop()
        TestApp.await { names == "Contacts,Buddies,Favorites" }
        stack.start()
        TestApp.await { names == "Contacts,Buddies,Directory,Favorites" }
        BriaGraph.settings.set(ESetting.LdapEnabled, true)
        assertEquals(5, tabs.tabCount)
    }

    @Test
    fun ldapTabFiltersTheDirectoryOrAsksTheServer() {
        // An in-memory LDAP server on loopback; port 0 lets the system pick a free port, read back
        // later as listenPort, and null leaves StartTLS off.
        val server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig("dc=example,dc=com").apply {
            setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("l", InetAddress.getLoopbackAddress(), 0, null))
        })
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example")
        // The helper is reused after the first load to add an entry the client has not yet seen.
        fun person(cn: String) = server.add("dn: cn=$cn,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: $cn", "sn: x", "telephoneNumber: 555")
        listOf("Bob Jones", "Alice Smith", "Carol Alison").forEach(::person)
        server.startListening()
        open(ESetting.FeatureLdap to "true", ESetting.LdapEnabled to "true", ESetting.LdapServerUrl to "ldap://localhost:${server.listenPort}")
        select(2)
        TestApp.await { ldapRows().size == 3 }
        // Typing without submitting filters the three loaded entries; "ali" matches two of them
        // regardless of case, and each match carries exactly one ForegroundColorSpan as its
        // highlight.
        search.setText("ali")
        val rows = ldapRows()
        assertEquals("Alice Smith,Carol Alison", rows.joinToString(","))
        assertTrue(rows.all { (it as Spanned).getSpans(0, it.length, ForegroundColorSpan::class.java).size == 1 })
        val filters = BriaGraph.ldapModule!!.ldapFilterList
        // With every setting in ldapFilterList off, no entry matches even "smith"; they are turned
        // back on before the next step.
        filters.forEach { BriaGraph.settings.set(it, false) }
        search.setText("smith")
        assertEquals(0, ldapRows().size)
        filters.forEach { BriaGraph.settings.set(it, true) }

        person("Bobby Brown")
        server.add("dn: cn=Bob Boardroom,dc=example,dc=com", "objectClass: device", "cn: Bob Boardroom")
        // The on-demand search result includes the person added after the first load but leaves
        // out the device-class entry.
        BriaGraph.settings.set(ESetting.LdapSearchOnDemand, true)
        select(0)
        select(2)
        // The test observer subscribes before submit, so a true emitted while the search runs is
        // recorded even if the value is back to false when the rows arrive.
        val loading = BriaGraph.ldapModule!!.isSearchProcess().test()
        submit("bob")
        TestApp.await { ldapRows().joinToString(",") == "Bob Jones,Bobby Brown" }
        assertTrue(true in loading.values())

        // Once the server is shut down, the next submitted search fails and the empty-state text
        // shows the tLdapError string.
        server.shutDown(true)
        submit("car")
        val empty = a.findViewById<TextView>(R.id.ldap_empty_text)
        TestApp.await { empty.visibility == View.VISIBLE && empty.text.toString() == a.getString(R.string.tLdapError) }
    }

    @Test
    fun pttTabShowsPinnedChannelsAndKeepsPinning() {
        // Channels alpha, beta marked disabled, and gamma; only alpha and beta are pinned, and
        // with PTT on, the Channels tab comes first.
        open(ESetting.FeaturePtt to "true", ESetting.PttChannels to "alpha,beta:disabled,gamma", ESetting.PttPinnedChannels to "alpha,beta")
        assertEquals("Channels,Contacts,Buddies", names)
        val r = content as RecyclerView
        val ad = r.adapter as PttPinnedChannelsAdapter
        fun row(i: Int) = ad.createViewHolder(r, 0).also { ad.bindViewHolder(it, i) }
        // Only pinned channels are listed, so gamma is absent while the disabled beta still shows.
        TestApp.await { ad.itemCount == 2 }
        assertEquals("alpha,beta", (0..1).joinToString(",") { row(it).textViewId.text })

        // Clicking a pinned row starts an ongoing session on that channel; dismissing the latest
        // dialog ends it, back to PttSession.None.
        row(0).itemView.performClick()
        assertEquals("alpha", (BriaGraph.pttConversations.sessionObservable.value as PttSession.Some.Ongoing).channel.name)
        ShadowDialog.getLatestDialog().dismiss()
        TestApp.await { BriaGraph.pttConversations.sessionObservable.value == PttSession.None }

        // The star unpins alpha, leaving one row and "beta" as the stored pinned list.
        row(0).pinStar.performClick()
        TestApp.await { ad.itemCount == 1 }
        assertEquals("beta", BriaGraph.settings.getStr(ESetting.PttPinnedChannels))
        // On the disabled beta, the star only brings up the disabled-channel toast; the row stays
        // and the count stays 1.
        row(0).pinStar.performClick()
        assertEquals(a.getString(R.string.tPttChannelIsDisabled), ShadowToast.getTextOfLatestToast())
        assertEquals(1, ad.itemCount)
    }
}
