package com.lanvino.voip.ui.main.contacts

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.IScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootPresenter
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabItem
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapTabContent

/**
 * The contacts screen: the visible tabs of ContactRootPresenter, a search field whose text is kept
 * per tab, and the content of the active tab (the LDAP directory, the pinned PTT channels, or the
 * tab's title for the tabs this app has no list for).
 */
class ContactsScreen(private val activity: AppCompatActivity) : IScreen {

    override val view: View = activity.layoutInflater.inflate(R.layout.contacts_screen, null)

    private val tabs: TabLayout = view.findViewById(R.id.contacts_tabs)
    private val search: EditText = view.findViewById(R.id.contacts_search)
    private val contentFrame: FrameLayout = view.findViewById(R.id.contacts_tab_content)

    private val presenter = ContactRootPresenter()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var content: ContactsTabContent? = null
    private var contentTab: ContactTabItem? = null
    private var started = false
    private var updatingTabs = false

    private val listener: (IPresenterEventTypeEnum, Any?) -> Unit = { event, _ ->
        if (Looper.myLooper() == Looper.getMainLooper()) onEvent(event) else mainHandler.post { onEvent(event) }
    }

    init {
        presenter.addEventListener(listener)
        presenter.onCreate()

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (!updatingTabs) presenter.changedFilterTab((tab.tag as ContactTabItem).type)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString().orEmpty()
                presenter.setSearchQuery(text)
                content?.onSearch(text, false)
            }
        })
        search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                content?.onSearch(search.text.toString(), true)
                true
            } else false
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
        removeContent()
        presenter.removeEventListener(listener)
        presenter.onDestroy()
    }

    private fun onEvent(event: IPresenterEventTypeEnum) {
        when (event) {
            ContactRootPresenter.Events.FILTER_TYPE_CHANGED -> showActiveTab()
            ContactRootPresenter.Events.UPDATE_TAB_VISIBILITY -> showTabs()
            ContactRootPresenter.Events.CLOSE_SEARCH_VIEW -> {
                search.setText("")
                showTabs()
            }
        }
    }

    /**
     * Rebuilds the tab row from the visible tabs and shows the active one.
     */
    private fun showTabs() {
        val visibleTabs = presenter.getAllTabs().filter { it.visibility }
        if (visibleTabs.isNotEmpty() && presenter.getActiveTabItem() !in visibleTabs) {
            presenter.setActiveTabItem(visibleTabs.first().type)
        }
        val active = presenter.getActiveTabItem()
        updatingTabs = true
        tabs.removeAllTabs()
        visibleTabs.forEach { item ->
            val tab = tabs.newTab().setText(item.title).setTag(item)
            if (item.icon != 0) tab.setIcon(item.icon)
            tabs.addTab(tab, item == active)
        }
        updatingTabs = false
        showActiveTab()
    }

    private fun showActiveTab() {
        val active = presenter.getActiveTabItem()
        updatingTabs = true
        for (i in 0 until tabs.tabCount) {
            val tab = tabs.getTabAt(i)
            if (tab != null && tab.tag == active && !tab.isSelected) tab.select()
        }
        updatingTabs = false
        if (active.visibility && active != contentTab) {
            removeContent()
            contentTab = active
            content = createContent(active).also {
                contentFrame.addView(it.view)
                if (started) it.onStart()
            }
        }
        if (search.text.toString() != presenter.searchQuery) search.setText(presenter.searchQuery)
        content?.onSearch(presenter.searchQuery, false)
    }

    private fun createContent(tab: ContactTabItem): ContactsTabContent = when {
        tab.type == ContactTabManager.Tab.LDAP && BriaGraph.ldapModule != null ->
            LdapTabContent(activity, presenter.isAutomaticallyLdapStartSearch)
        tab.type == ContactTabManager.Tab.PTT -> PttTabContent(activity)
        else -> TitleContent(activity, tab)
    }

    private fun removeContent() {
        content?.let {
            if (started) it.onStop()
            it.onDestroy()
        }
        content = null
        contentTab = null
        contentFrame.removeAllViews()
    }

    private class TitleContent(activity: AppCompatActivity, tab: ContactTabItem) : ContactsTabContent {
        override val view: View = TextView(activity).apply {
            setText(tab.title)
            setPadding(32, 32, 32, 32)
        }
    }
}
