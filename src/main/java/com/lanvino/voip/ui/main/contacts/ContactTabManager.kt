/*
 * Builds and maintains the ordered list of contact tabs from feature settings, accounts and the
 * push-to-talk module, and tracks which tab is active. The constructor builds the list and then
 * registers for settings, owner and account-state callbacks. Those callbacks either toggle single
 * tabs' visibility and emit the active tab on one stream, or rebuild the whole list and emit a
 * signal on a second stream. The @Synchronized methods share the list and the active-tab field.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.contacts.local.AndroidContactUtils
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabItem
import com.lanvino.voip.ui.main.misc.EMainScreenList

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.EnumSet

class ContactTabManager(private val context: Context,
                        private val settings: Settings,
                        private val accounts: IAccounts,
                        private val pushToTalk: PushToTalk,
                        private val broadworksModule: BroadworksModule?) : ISettingsObserver, ISettingsOwnerObserver, IAccountObserver {

    /**
     * TEAM through PTT are marked main tabs and LDAP, DIRECTORY and BROADWORKS sub tabs; the enum
     * itself treats them all the same.
     */
    enum class Tab {
        //Main Tabs
        TEAM, CONTACTS, BUDDIES, FRIENDS, FAVORITES, PTT,

        //Sub Tabs
        LDAP, DIRECTORY, BROADWORKS
    }

    /**
     * Serialized so callbacks arriving on different threads can call onNext without racing;
     * subscribers get the current active tab after visibility changes.
     */
    private val updateTabVisibility = PublishSubject.create<ContactTabItem>().toSerialized()
    /**
     * A PublishSubject does not replay, so the signal sent by the initializeTabs call in init
     * reaches no subscriber; only later rebuilds are seen.
     */
    private val reInitTabUpdate = PublishSubject.create<GenericSignal>().toSerialized()

    /**
     * Only changes to these settings reach onSettingsChanged; each of them is handled there.
     */
    private val mObservedSettings = EnumSet.of(ESetting.FeatureImps, ESetting.ImPresence,
            ESetting.LdapEnabled, ESetting.FeatureNativeContacts, ESetting.NativeContactsEnabled)

    /**
     * Set at the end of every initializeTabs call, so it is initialized before any getter can run.
     */
    private lateinit var mActiveTabItem: ContactTabItem

    fun getUpdateTabVisibilityObservable(): Observable<ContactTabItem> {
        return updateTabVisibility.hide()
    }

    fun getReInitTabObservable(): Observable<GenericSignal> {
       return reInitTabUpdate.hide()
    }

    private var mTabList: ArrayList<ContactTabItem>? = null

    /**
     * The list must exist before initializeTabs fills it, and observers are attached only after
     * the first build so no callback sees an empty list.
     */
    init {
        mTabList = ArrayList<ContactTabItem>()
        initializeTabs()
        settings.attachWeakObserver(this, mObservedSettings)
        settings.attachWeakOwnerObserver(this)
        accounts.attachStateObserver(this)
    }

    /**
     * Rebuilds the list from scratch, so any visibility set earlier through setTabVisibility is
     * replaced by values recomputed here, and the active tab resets to the first entry.
     */
    @Synchronized
    fun initializeTabs() {
        mTabList?.clear()

        // Read once and reused below: it decides both whether PTT leads the list and whether
        // FAVORITES is left out.
        val isPttEnabled = pushToTalk.areChannelsEnabled

        // If PTT feature is supported, display at beginning of list
        if (isPttEnabled) {
            mTabList?.add(ContactTabItem(Tab.PTT, R.string.tPttChannels, false, EMainScreenList.PTT_TAB_SCREEN, null, false, false, true, 0))
        }

        //If Team tab is supported

        if(Settings.get(context).getBool(ESetting.FeatureX)) {
            // Reads FeatureX through Settings.get(context) rather than the injected settings; the
            // same flag also picks the selector icons for CONTACTS, BUDDIES and FAVORITES.
            mTabList?.add(ContactTabItem(Tab.TEAM, R.string.tSwitchToTeamTab, true, EMainScreenList.TEAMS_TAB_SCREEN, null, false, false,calculateForTeamsTabVisibility(), R.drawable.contacts_screen_tab_team))
        }

        if (AndroidContactUtils.isFullEnabled(settings)) {
            mTabList?.add(ContactTabItem(Tab.CONTACTS, R.string.tSwitchToContacts, false, EMainScreenList.CONTACT_TAB_SCREEN, null, false, false, true, if(isTeamsFeature()) R.drawable.team_tab_contact_selector else 0))
        }

        if (isGenbandFeature()) {
            mTabList?.add(ContactTabItem(Tab.FRIENDS, R.string.tSwitchToBuddies, true, EMainScreenList.FRIEND_TAB_SCREEN, null, false, false, true, 0))
            // The DIRECTORY tab is passed true only when the SIP-filtered account is Registered; a
            // null account makes the comparison false.
            mTabList?.add(ContactTabItem(Tab.DIRECTORY, R.string.tDirectory, false, EMainScreenList.GENBAND_DIRECTORY_TAB_SCREEN, null, true, true, accounts.getAccount(AccountsFilter.SIP)?.state == ERegistrationState.Registered, 0))
        }
        // FRIENDS and BUDDIES are exclusive: exactly one of them is added for a given value of the
        // isGenbandFeature check.
        if (!isGenbandFeature())
            mTabList?.add(ContactTabItem(Tab.BUDDIES, R.string.tSwitchToBuddies, false, EMainScreenList.BUDDY_TAB_SCREEN, null,false, false,calculateForBuddyTabVisibility(),if(isTeamsFeature()) R.drawable.team_tab_buddies_selector else 0 ))

        if (broadworksModule != null) {
            if (broadworksModule.isBroadworksFullEnabled()) {
                mTabList?.add(ContactTabItem(Tab.BROADWORKS, R.string.tDirectory, true, EMainScreenList.BROADWORKS_TAB_SCREEN, null, true, false, broadworksModule.isBroadworksFullEnabled(), 0))
            }
        }

        if (isLdapFeature()) {
            mTabList?.add(ContactTabItem(Tab.LDAP, R.string.tDirectory, true, EMainScreenList.LDAP_TAB_SCREEN, null, true, false, isLdapFeature(), 0))
        }

        // For example, with native contacts enabled and PTT channels off, FAVORITES is added last;
        // turning PTT channels on removes it even though CONTACTS stays.
        if (AndroidContactUtils.isFullEnabled(settings) && !isPttEnabled) {
            mTabList?.add(ContactTabItem(Tab.FAVORITES, R.string.tFavorites, false, EMainScreenList.FAVORITE_TAB_SCREEN, null, false, false, true, if(isTeamsFeature()) R.drawable.team_tab_favorite_selector else 0))
        }

        // first() throws on an empty list, so a rebuild relies on at least one feature branch
        // adding a tab.
        mActiveTabItem = mTabList!!.first()
        reInitTabUpdate.onNext(GenericSignal)
    }

    fun getAllTabList() : ArrayList<ContactTabItem>? {
        return mTabList
    }

    @Synchronized
    fun setActiveTabItem(activeTab: Tab) {
        // Scans the whole list, so with duplicate types the last match wins; a type not in the
        // list leaves the active tab unchanged.
        mTabList?.forEach {
            if (it.type == activeTab) {
                mActiveTabItem = it
            }
        }
    }

    @Synchronized
    fun setActiveTabItem(showBuddyRequests: Boolean) {
        if (showBuddyRequests) {
            if (isGenbandFeature()) {
               setActiveTabItem(Tab.FRIENDS)
            }else{
                setActiveTabItem(Tab.BUDDIES)
            }
        }
    }

    @Synchronized
    fun getActiveTabItem(): ContactTabItem {
        return mActiveTabItem
    }

    /**
     * Returns null when the type was not added during the last rebuild.
     */
    fun getContactTabItem(type : Tab) : ContactTabItem? {
        return getAllTabList()?.find {
            it.type == type
        }
    }

    private fun isLdapFeature() : Boolean {
        return ((Settings.get(context).getBool(ESetting.FeatureLdap))
                && (Settings.get(context).getBool(ESetting.LdapEnabled))
                )
    }

    private fun isTeamsFeature() : Boolean {
        return Settings.get(context).getBool(ESetting.FeatureX)
    }

    private fun isGenbandFeature() : Boolean {
        return Settings.get(context).getBool(ESetting.FeatureGenband)
    }

    @Synchronized
    fun setTabVisibility(type: Tab,value: Boolean){
        // Changes only items already in the list; a tab that was never added cannot be made
        // visible here without a rebuild.
        getAllTabList()!!.forEach{
          if(  it.type == type ){
              it.setVisibility(value)
          }
        }
    }

    /**
     * True only when FeatureX is on, presence is on and at least one XMPP account has Hardwired
     * set to true.
     */
    fun calculateForTeamsTabVisibility() : Boolean {

        val isPresence = settings.getBool(ESetting.ImPresence)
        val hardAccount = accounts.getAccounts(AccountsFilter.XMPP).filter {
            it.getBool(EAccountSetting.Hardwired) == true
        }
        val isHard = hardAccount.any()

        return (settings.getBool(ESetting.FeatureX) &&  isHard && isPresence)
    }

    /**
     * Without FeatureX, presence alone decides.
     */
    fun calculateForBuddyTabVisibility() : Boolean {
        val isPresence = settings.getBool(ESetting.ImPresence)

        if(settings.getBool(ESetting.FeatureX)){
            val xmppAccount = accounts.getAccounts(AccountsFilter.XMPP)
            val sipAccount = accounts
                    .getAccounts(IAccountsFilter { it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence) })
            // Counts as a team user when there are no XMPP accounts or exactly one hardwired one.
            // Example: presence on, one hardwired XMPP account and no SIP account with
            // IsIMPresence gives false; adding such a SIP account, or having two XMPP accounts,
            // gives true.
            val hasTeamUser = (xmppAccount.size == 1 && xmppAccount[0].getBool(EAccountSetting.Hardwired) == true) || xmppAccount.isEmpty()
            val hasSipAccount = !sipAccount.isEmpty()
            return (isPresence && (!hasTeamUser || hasSipAccount))
        }

       return isPresence
    }

    /**
     * Several groups can match in one call, so subscribers may receive the active tab up to three
     * times.
     */
    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {

        if (changedSettings.contains(ESetting.FeatureImps) || changedSettings.contains(ESetting.ImPresence)) {
            setTabVisibility(Tab.BUDDIES, calculateForBuddyTabVisibility())
            setTabVisibility(ContactTabManager.Tab.TEAM, calculateForTeamsTabVisibility())
            updateTabVisibility.onNext(getActiveTabItem())
        }

        if (changedSettings.contains(ESetting.LdapEnabled)) {
            setTabVisibility(ContactTabManager.Tab.LDAP, isLdapFeature())
            updateTabVisibility.onNext(getActiveTabItem())
        }

        if (changedSettings.contains(ESetting.FeatureNativeContacts) || changedSettings.contains(ESetting.NativeContactsEnabled)) {
            setTabVisibility(Tab.CONTACTS, AndroidContactUtils.isFullEnabled(settings))
            updateTabVisibility.onNext(getActiveTabItem())
        }
    }

    /**
     * A new settings owner can change every feature flag, so the list is rebuilt rather than
     * patched.
     */
    override fun onOwnerChanged() {
        initializeTabs()
    }

    override fun onUpdateRequested(account: Account?, changedSettings: MutableSet<EAccountSetting>?) {

    }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {

        // Reacts only to the SIP channel of SIP accounts while the isGenbandFeature check holds;
        // any other state than Registered hides DIRECTORY.
        if (isGenbandFeature() && account.getType() == EAccountType.Sip && channel.channel == ERegistrationChannel.Sip) {
            if (state === ESipRegistrationState.Registered) {
                setTabVisibility(Tab.DIRECTORY,true)
            } else {
               setTabVisibility(Tab.DIRECTORY,false)
            }
        }

        // Emitted for every channel change, including ones that changed no tab.
        updateTabVisibility.onNext(getActiveTabItem())
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {

    }

    @Synchronized
    fun getTabsScreen(): Array<IScreenEnum> {
        val tabScreens = ArrayList<IScreenEnum>()

        getAllTabList()!!.forEach {
            tabScreens.add(it.screen)
        }
        return tabScreens.toTypedArray()
    }

    /**
     * Returns -1 when no tab uses the screen; each call rebuilds the array.
     */
    fun findIndex(screen: IScreenEnum): Int {
        return getTabsScreen().indexOf(screen)
    }
}
