/*
 * Backs a directory search tab: setting searchText either filters the module's cached entries
 * locally or sends a query to the server, depending on whether the module searches automatically.
 * Results reach the view through data, whose setter fires LIST_UPDATED, and through the module
 * observer, which rebuilds data whenever the directory list changes. The observer is attached in
 * onSubscribe and detached in onUnsubscribe, while onCreate connects the module and listens to
 * network changes until onDestroy.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.contacts.ldap.ILdapModuleObserver
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class LdapTabPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED,
        FIRE_EMPTY_RECYCLER_CONTENT,
        FIRE_RECYCLER_CONTENT
    }

    var searchText = ""
        set(value) {
            field = value
            // No enabled filter means there is nothing to search for
            if (ldapModule?.ldapFilterList?.none {
                    settings.getBool(it)
                } == true) {
                Log.i("LdapTabPresenter", "all filters are disabled, so not start searching directory")
                clearAllSearchData()
                return
            }

            if (ldapModule!!.isAutomaticallyStartSearch()) {
                // Automatic mode filters the cached entries against the new text locally and
                // highlights matching tokens in the brand tint; assigning data fires LIST_UPDATED.
                data = LdapTabAdapter.ListData.Filtered(
                    ldapModule?.filteredCachedData(value) ?: emptyList(),
                    QueryFilter(branding.colorBrandTint),
                    QueryFilter.getQueryTokens(searchText)
                )
            } else {
                // Manual mode skips repeating the last server query while its results are still
                // shown, and only resets the loading flag.
                if (value == ldapModule?.lastSearchedQuery() && data.items.isNotEmpty()) {
                    ldapModule?.setDataLoading(false)
                    return
                }

                ldapModule?.startQueryToServer(value)
                // Data is left unchanged here; server results arrive later through
                // ldapModuleObserver.
                firePresenterEvent(Events.LIST_UPDATED)
            }
        }

    var data: LdapTabAdapter.ListData = LdapTabAdapter.ListData.Unfiltered(emptyList())
        /**
         * Every assignment fires LIST_UPDATED, even when the new value equals the old one.
         */
        private set(value) {
            field = value
            firePresenterEvent(Events.LIST_UPDATED)
        }

    val adapterState = LdapTabAdapter.AdapterState(null)

    private val ldapModuleObserver: ILdapModuleObserver = object : ILdapModuleObserver {
        // Empty search text shows the whole list unfiltered; otherwise the same list is wrapped
        // with the current query tokens for matching. A null module yields an empty list.
        override fun onDirectoryListUpdated() {
            val ldapList = ldapModule?.ldapList ?: emptyList()
            data = if (searchText.isEmpty())
                LdapTabAdapter.ListData.Unfiltered(ldapList)
            else
                LdapTabAdapter.ListData.Filtered(
                    ldapList,
                    QueryFilter(branding.colorBrandTint),
                    QueryFilter.getQueryTokens(searchText)
                )
        }
    }

    private val branding: Branding
        get() = BriaGraph.branding

    private val settings: Settings
        get() = BriaGraph.settings

    private val ldapModule: LdapModule?
        get() = BriaGraph.ldapModule

    fun clearAllSearchData() {
        // Automatic mode clears the shown list (going back through the searchText setter would
        // recurse while every filter is off). Manual mode clears the module's collections directly.
        if (ldapModule!!.isAutomaticallyStartSearch()) {
            data = LdapTabAdapter.ListData.Unfiltered(emptyList())
        } else {
            ldapModule?.clearAllCollections()
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        ldapModule?.attachWeakObserver(ldapModuleObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        ldapModule?.detachObserver(ldapModuleObserver)
    }

    val isLoadingProcessor: FlowableProcessor<Boolean>
        get() = ldapModule!!.isSearchProcess()

    override fun onCreate() {
        super.onCreate()

        ldapModule?.connect(500)

        // Disposes any earlier subscription so a repeated onCreate never leaves two network
        // listeners active.
        networkDisposable?.dispose()
        // Events are delivered on the main thread; errors and completion are ignored, which ends
        // the stream without notice.
        networkDisposable =
            networkStateReceiver
                .networkEventFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { },
                    onComplete = { },
                    onNext = { networkEvent ->
                        if (networkEvent.hasNetwork) {
                            // When the network returns, automatic mode only tells the view to show
                            // content, while manual mode reconnects because its searches go to the
                            // server.
                            if (ldapModule!!.isAutomaticallyStartSearch()) {
                                firePresenterEvent(Events.FIRE_RECYCLER_CONTENT)
                            } else {
                                ldapModule?.connect(2500)
                            }
                        } else {
                            // Losing the network shows an empty list in automatic mode, while
                            // manual mode disconnects and clears the module's collections.
                            if (ldapModule!!.isAutomaticallyStartSearch()) {
                                firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
                            } else {
                                ldapModule?.disconnect()
                                ldapModule?.clearAllCollections()
                            }
                        }
                    }
                )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The field is not reset to null; disposing it again in a later onCreate is a no-op in
        // RxJava.
        networkDisposable?.dispose()
    }

    private var networkDisposable: Disposable? = null
    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver

    val errorDataString: Int
        get() = ldapModule!!.getErrorDataString()
}
