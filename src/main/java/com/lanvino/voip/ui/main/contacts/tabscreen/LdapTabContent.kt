package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactsTabContent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The LDAP tab: the directory list of LdapTabPresenter, a loading indicator, and a text when the
 * list is empty (the module's error, if any), or when the network is gone.
 * In automatic mode every change of the search text filters; on demand only a submitted search asks the server.
 */
class LdapTabContent(activity: AppCompatActivity, private val automaticSearch: Boolean) : ContactsTabContent {

    override val view: View = activity.layoutInflater.inflate(R.layout.ldap_tab, null)

    private val recycler: RecyclerView = view.findViewById(R.id.ldap_recycler)
    private val emptyText: TextView = view.findViewById(R.id.ldap_empty_text)
    private val progress: ProgressBar = view.findViewById(R.id.ldap_progress)

    private val presenter = LdapTabPresenter()
    private val adapter = LdapTabAdapter(presenter.adapterState)
    private var noNetwork = false
    private var loadingDisposable: Disposable? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    private val listener: (IPresenterEventTypeEnum, Any?) -> Unit = { event, _ ->
        mainHandler.post { onEvent(event) }
    }

    init {
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
        presenter.addEventListener(listener)
        presenter.onCreate()
    }

    override fun onStart() {
        presenter.onSubscribe()
        loadingDisposable = presenter.isLoadingProcessor
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { loading -> progress.visibility = if (loading) View.VISIBLE else View.GONE }
        // The directory may have been loaded before the observer was attached: show it now.
        if (automaticSearch) presenter.searchText = presenter.searchText
        showData()
    }

    override fun onStop() {
        loadingDisposable?.dispose()
        presenter.onUnsubscribe()
    }

    override fun onDestroy() {
        presenter.removeEventListener(listener)
        presenter.onDestroy()
    }

    override fun onSearch(text: String, submitted: Boolean) {
        if (automaticSearch || submitted) presenter.searchText = text
    }

    private fun onEvent(event: IPresenterEventTypeEnum) {
        when (event) {
            LdapTabPresenter.Events.LIST_UPDATED -> showData()
            LdapTabPresenter.Events.FIRE_EMPTY_RECYCLER_CONTENT -> {
                noNetwork = true
                showData()
            }
            LdapTabPresenter.Events.FIRE_RECYCLER_CONTENT -> {
                noNetwork = false
                showData()
            }
        }
    }

    private fun showData() {
        val items = if (noNetwork) LdapTabAdapter.ListData.Unfiltered(emptyList()) else presenter.data
        adapter.setData(items)
        emptyText.visibility = if (items.items.isEmpty()) View.VISIBLE else View.GONE
        emptyText.setText(
            when {
                noNetwork -> R.string.tLdapNoNetwork
                presenter.errorDataString != 0 -> presenter.errorDataString
                else -> R.string.tLdapNoEntries
            }
        )
    }
}
