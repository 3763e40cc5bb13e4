/*
 * Shows the contact tabs from ContactRootPresenter in a TabLayout, and one content screen for the
 * active tab in a frame. Every presenter event goes to showTabs. showTabs rebuilds the tab strip
 * only when the visible tabs or the selection differ, swaps the content when the active tab
 * changes, and brings the search box in line with the presenter's query. Typing feeds both the
 * presenter and the LDAP content. started follows onStart and onStop, so content created in the
 * middle of the lifecycle is started or stopped to match.
 */
package com.lanvino.voip.ui.main.contacts

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.IScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootPresenter
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabItem
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapTabContent

/** The contacts screen: the visible tabs of ContactRootPresenter, the search text kept per tab, the active tab's content. */
class ContactsScreen(private val activity: AppCompatActivity) : IScreen {
    override val view: View = activity.layoutInflater.inflate(R.layout.contacts_screen, null)
    private val tabs: TabLayout = view.findViewById(R.id.contacts_tabs)
    private val search: EditText = view.findViewById(R.id.contacts_search)
    private val frame: FrameLayout = view.findViewById(R.id.contacts_tab_content)
    private val presenter = ContactRootPresenter()
    private var shown = listOf<ContactTabItem>()
    private var content: IScreen? = null
    private var contentTab: ContactTabItem? = null
    private var started = false
    private val ldap get() = content as? LdapTabContent

    init {
        // Added before onCreate, so events raised while the presenter creates itself also reach
        // showTabs.
        presenter.addEventListener { _, _ -> showTabs() }
        presenter.onCreate()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // During a rebuild, addTab with selected set to true fires this listener while
                // shown is empty; the guard keeps those calls from reaching the presenter.
                if (shown.isNotEmpty()) presenter.changedFilterTab(shown[tab.position].type)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                presenter.setSearchQuery(s.toString())
                // Passes each keystroke on; whether LDAP actually searches is decided by
                // LdapTabContent.onSearch.
                ldap?.onSearch(s.toString(), false)
            }
        })
        search.setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_SEARCH).also { if (it) ldap?.onSearch(search.text.toString(), true) }
        }
        showTabs()
    }

    override fun onStart() {
        started = true
        presenter.onSubscribe()
        content?.onStart()
    }

    override fun onStop() {
        started = false
        content?.onStop()
        presenter.onUnsubscribe()
    }

    override fun onDestroy() {
        content?.onDestroy()
        presenter.onDestroy()
    }

    private fun showTabs() {
        val visible = presenter.getAllTabs().filter { it.visibility }
        // If the active tab is no longer visible, the first visible tab takes over; with no
        // visible tab at all, the active tab stays as it is.
        if (visible.isNotEmpty() && presenter.getActiveTabItem() !in visible) presenter.setActiveTabItem(visible[0].type)
        val active = presenter.getActiveTabItem()
        // For example, the same three tabs with the selection already on the active index skip the
        // rebuild.
        if (visible != shown || tabs.selectedTabPosition != visible.indexOf(active)) {
            shown = emptyList()
            tabs.removeAllTabs()
            visible.forEach { tabs.addTab(tabs.newTab().setText(it.title).apply { if (it.icon != 0) setIcon(it.icon) }, it == active) }
            shown = visible
        }
        if (active != contentTab) show(active)
        val query = presenter.searchQuery
        // setText fires afterTextChanged, which starts its own search, so the explicit LDAP search
        // runs only when the text already matches.
        if (search.text.toString() != query) search.setText(query) else ldap?.onSearch(query, false)
    }

    private fun show(tab: ContactTabItem) {
        content?.run {
            // Calls onStop only when started, matching how show started this content.
            if (started) onStop()
            onDestroy()
        }
        frame.removeAllViews()
        contentTab = tab
        content = when (tab.type) {
            // Only the LDAP and PTT types get real content; any other type shows its title as
            // text.
            ContactTabManager.Tab.LDAP -> LdapTabContent(activity, presenter.isAutomaticallyLdapStartSearch)
            ContactTabManager.Tab.PTT -> PttTabContent(activity)
            else -> object : IScreen {
                override val view = TextView(activity).apply { setText(tab.title) }
            }
        }.also {
            frame.addView(it.view)
            if (started) it.onStart()
        }
    }
}
