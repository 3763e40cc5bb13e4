/*
 * Shows LdapTabPresenter results in a RecyclerView, together with a progress indicator and a text
 * for an empty list. Every presenter event redraws through show. Any event other than LIST_UPDATED
 * also sets whether the no-network state holds, and that state blanks the list. The loading
 * subscription exists only between onStart and onStop. Searches reach the presenter either on
 * every change or only on submit.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.IScreen
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** The LDAP tab: LdapTabPresenter's list, a loading indicator, and a text for an empty list (the error, or no network). */
class LdapTabContent(activity: AppCompatActivity, private val automaticSearch: Boolean) : IScreen {
    override val view: View = activity.layoutInflater.inflate(R.layout.ldap_tab, null)
    private val emptyText: TextView = view.findViewById(R.id.ldap_empty_text)
    private val presenter = LdapTabPresenter()
    private val adapter = LdapTabAdapter()
    private var noNetwork = false
    private var loading: Disposable? = null

    init {
        view.findViewById<RecyclerView>(R.id.ldap_recycler).let {
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = adapter
        }
        presenter.addEventListener { event, _ ->
            if (event != LdapTabPresenter.Events.LIST_UPDATED) noNetwork = event == LdapTabPresenter.Events.FIRE_EMPTY_RECYCLER_CONTENT
            show()
        }
        presenter.onCreate()
    }

    override fun onStart() {
        presenter.onSubscribe()
        loading = presenter.isLoadingProcessor.observeOn(AndroidSchedulers.mainThread())
            .subscribe { view.findViewById<View>(R.id.ldap_progress).setVisible(it) }
        // Redraws on start so the list shows the presenter's current data even without a new
        // event.
        show()
    }

    override fun onStop() {
        loading?.dispose()
        presenter.onUnsubscribe()
    }

    override fun onDestroy() = presenter.onDestroy()

    /** On demand only a submitted search (keyboard action) asks the server. */
    fun onSearch(text: String, submitted: Boolean) {
        // For example, with automaticSearch false, typing "ann" does nothing until the keyboard's
        // search action sends it.
        if (automaticSearch || submitted) presenter.searchText = text
    }

    private fun show() {
        adapter.data = if (noNetwork) LdapTabAdapter.ListData.Unfiltered(emptyList()) else presenter.data
        emptyText.setVisible(adapter.itemCount == 0)
        // errorDataString is a string resource id where 0 means none, so the text falls back to
        // the no-entries message; the no-network text takes precedence over both.
        emptyText.setText(if (noNetwork) R.string.tLdapNoNetwork else presenter.errorDataString.takeIf { it != 0 } ?: R.string.tLdapNoEntries)
    }
}
