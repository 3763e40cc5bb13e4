/*
 * Backs the contacts tab root screen, which delegates tab state to a ContactTabManager. onCreate
 * builds the manager from services looked up in BriaGraph and turns two manager streams into
 * presenter events. Tab selection, the tab list, tab screens and the search query all pass through
 * to that manager. Because mContactTabManager is lateinit, onCreate must run before any other
 * member is used.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.main.contacts.ContactTabManager

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class ContactRootPresenter : AbstractPresenter() {

    val TAG = "ContactRootPresenter"

    /**
     * These getters read BriaGraph on every access instead of caching the services.
     */
    private val settings: Settings
        private get() = BriaGraph.settings
    private val accounts: IAccounts
        private get() = BriaGraph.accounts
    private val pushToTalk: PushToTalk
        private get() = BriaGraph.pushToTalk
    private val broadworksModule: BroadworksModule
        private get() = BriaGraph.broadWorksModule

    lateinit var mContactTabManager: ContactTabManager

    val isAutomaticallyLdapStartSearch: Boolean
        get() = !settings.getBool(ESetting.LdapSearchOnDemand)

    enum class Events : IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED, UPDATE_TAB_VISIBILITY, CLOSE_SEARCH_VIEW
    }

    override fun onCreate() {
        super.onCreate()
        mContactTabManager = ContactTabManager(
            context, settings, accounts, pushToTalk, broadworksModule
        )

        mUpdatedTabObservable = mContactTabManager.getUpdateTabVisibilityObservable()
            .subscribeBy(
                onNext = {
                    if (!it.visibility) changedFilterTab(ContactTabManager.Tab.CONTACTS)
                    firePresenterEvent(Events.UPDATE_TAB_VISIBILITY)
                },
                onError = { e: Throwable -> Log.d(TAG, e.message) },
                onComplete = { Log.d(TAG, "mUpdatedTabObservable complete") });

        // Any re-init emission only asks the view to close its search field; its value is ignored.
        mReInitTabObservable = mContactTabManager.getReInitTabObservable()
            .subscribeBy(
                onNext = {
                    firePresenterEvent(Events.CLOSE_SEARCH_VIEW)
                },
                onError = { e: Throwable -> Log.d(TAG, e.message) },
                onComplete = { Log.d(TAG, "reInitTabObservable complete") });
    }

    fun getAllTabs(): ArrayList<ContactTabItem> {
        // Throws if the manager returns null.
        return mContactTabManager.getAllTabList()!!
    }

    fun setActiveTabItem(activeTab: ContactTabManager.Tab) {
        mContactTabManager.setActiveTabItem(activeTab)
    }

    fun setActiveTabItem(intentArgs: Bundle?) {
        // Only the key's presence counts; a null bundle or a missing key passes false.
        mContactTabManager.setActiveTabItem(intentArgs?.containsKey(KEY_SHOW_BUDDY_REQUESTS) == true)
    }

    fun getActiveTabItem(): ContactTabItem {
        return mContactTabManager.getActiveTabItem()
    }

    fun changedFilterTab(tab: ContactTabManager.Tab) {
        // The new tab is set before the event, so listeners read the updated active tab.
        setActiveTabItem(tab)
        firePresenterEvent(Events.FILTER_TYPE_CHANGED)
    }

    fun getTabScreens(): Array<IScreenEnum>? {
        return mContactTabManager.getTabsScreen()
    }

    val searchQuery: String
        get() = mContactTabManager.getActiveTabItem().lastSearchString

    fun setSearchQuery(searchString: String) {
        mContactTabManager.getActiveTabItem().lastSearchString = searchString
    }

    /**
     * Hold the subscriptions made in onCreate.
     */
    private var mUpdatedTabObservable: Disposable? = null
    private var mReInitTabObservable: Disposable? = null

    companion object {
        const val KEY_SHOW_BUDDY_REQUESTS = "KEY_SHOW_BUDDY_REQUESTS"
    }
}
