/*
 * Backs a BroadWorks settings screen. It answers the preference framework's getters from service
 * objects cached in fields, and it writes user edits back into those same objects. On subscribe,
 * and whenever the module reports changed or reloaded data, loadBroadworksData copies the account,
 * its transaction and the anywhere, forwarding, do-not-disturb, remote office and simultaneous
 * ring objects out of the module. A REFRESH event then makes the view read them again. Each edit
 * mutates a cached object and reposts a runnable on a main-looper handler, so that object is sent
 * back to the module one second after the last edit.
 */
package com.lanvino.voip.ui.main.settings.bw

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.broadworks.IBroadworksObserver
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.SimRingLocation
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter
import java.util.AbstractList
import java.util.EnumMap
import java.util.HashSet

class BwSettingsPresenter : AbstractPreferencePresenter(), IBroadworksObserver {
    /**
     * Editable transaction over the chosen account's data. Username and password edits are written
     * here, and mUpdateAccountRunnable commits it together with mBWAccount. It is always assigned
     * right after mBWAccount, in loadBroadworksData and when a different account is chosen, and
     * the account getters read it only when mBWAccount is non-null.
     */
    private var mTransaction: AccountData.Transaction? = null
    /**
     * Account used for BroadWorks. When the account update runs, its identifier is stored in the
     * BroadWorksAccountId setting, or null is stored if no account is set.
     */
    private var mBWAccount: Account? = null

    /**
     * Service objects taken from the module. They stay null when the module is absent or returns
     * null, and then the getters report inactive, empty or false. Edits mutate these objects in
     * place, and the matching update runnable later hands the same object back to the module.
     */
    private var mAnywhere: BroadWorksAnywhere? = null
    private var mCallForwardingAlways: CallForwardingAlways? = null
    private var mCallForwardingBusy: CallForwardingBusy? = null
    private var mCallForwardingNoAnswer: CallForwardingNoAnswer? = null
    private var mDoNotDisturb: DoNotDisturb? = null
    private var mRemoteOffice: RemoteOffice? = null
    private var mSimultaneousRing: SimultaneousRingPersonal? = null

    /**
     * Maps an element to the kind of validation its values need. It is filled in onCreate and read
     * by validate, which falls back to the element's parent. This lets the entries of a dynamic
     * group such as BWSimultaneousRingNumbers be checked through the group's own entry.
     */
    private val mValidateMethods: MutableMap<EGuiElement, EValidateMethod> = EnumMap(EGuiElement::class.java)

    /**
     * Presenter events beyond the base ones. SHOW_MESSAGE_LONG carries a message string as its
     * payload and is fired when removing the last simultaneous ring number is refused.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_MESSAGE_LONG
    }

    /**
     * Kinds of validation validate can apply. PhoneNumber is the only kind, so the when in
     * validate has a single branch.
     */
    internal enum class EValidateMethod {
        PhoneNumber
    }

    /**
     * These accessors read the shared graph on every call instead of keeping a reference. The
     * module accessor is nullable, so most callers below use safe calls. getPreferenceVisibility
     * and a few update paths require the module to be present.
     */
    private fun getSettings(): Settings = BriaGraph.settings
    private fun getAccounts(): IAccounts = BriaGraph.accounts
    private fun getBroadworksModule(): BroadworksModule? = BriaGraph.broadWorksModule
    private fun getGuiVisibilityStore(): GuiVisibilityStore = BriaGraph.guiVisibilityStore

    /**
     * Registers the non-empty phone number check for the three forwarding numbers, the remote
     * office number and the two dynamic number groups.
     */
    override fun onCreate() {
        super.onCreate()
        mValidateMethods[EGuiElement.BWAnywhereNumbers] = EValidateMethod.PhoneNumber
        mValidateMethods[EGuiElement.BWCFAlwaysNumber] = EValidateMethod.PhoneNumber
        mValidateMethods[EGuiElement.BWCFBusyNumber] = EValidateMethod.PhoneNumber
        mValidateMethods[EGuiElement.BWCFNoAnswerNumber] = EValidateMethod.PhoneNumber
        mValidateMethods[EGuiElement.BWRemoteOfficeNumber] = EValidateMethod.PhoneNumber
        mValidateMethods[EGuiElement.BWSimultaneousRingNumbers] = EValidateMethod.PhoneNumber
    }

    /**
     * Data is loaded before the observer is attached, so the cached fields are filled before any
     * module callback can fire a REFRESH.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        loadBroadworksData()
        getBroadworksModule()?.observable?.attachWeakObserver(this)
    }

    /**
     * Detaches before the base class tears down, so no data callback reaches a presenter that is
     * no longer subscribed.
     */
    override fun onUnsubscribe() {
        getBroadworksModule()?.observable?.detachObserver(this)
        super.onUnsubscribe()
    }

    /**
     * No settings are declared as influencing visibility. Visibility here comes only from the
     * store below and from the service-support checks in getPreferenceVisibility.
     */
    override fun getSettingsThatInfluenceVisibilities(): Set<Any> = HashSet()

    override fun getVisibilities(): Map<EGuiElement, EGuiVisibility> = getGuiVisibilityStore().guiVisibilities

    /**
     * Starts from the base visibility and only ever lowers it. For the seven service entries, it
     * forces Hidden when the module says the named service is unsupported. For example, if "Remote
     * Office" is unsupported, BroadworksRemoteOffice is hidden even when the store marks it
     * visible. All other preferences keep the base result. Every branch dereferences the module,
     * so the module must exist while this screen is shown.
     */
    override fun getPreferenceVisibility(preference: IGuiElement): EGuiVisibility {
        var visibility = super.getPreferenceVisibility(preference)

        if (preference == EGuiElement.BroadworksAnywhere) {
            if (!getBroadworksModule()!!.isServiceSupported("BroadWorks Anywhere")) {
                visibility = EGuiVisibility.Hidden
            }
        } else if (preference == EGuiElement.BroadworksCallForwardAlways) {
            if (!getBroadworksModule()!!.isServiceSupported("Call Forwarding Always")) {
                visibility = EGuiVisibility.Hidden
            }
        } else if (preference == EGuiElement.BroadworksCallForwardBusy) {
            if (!getBroadworksModule()!!.isServiceSupported("Call Forwarding Busy")) {
                visibility = EGuiVisibility.Hidden
            }
        } else if (preference == EGuiElement.BroadworksCallForwardNoAnswer) {
            if (!getBroadworksModule()!!.isServiceSupported("Call Forwarding No Answer")) {
                visibility = EGuiVisibility.Hidden
            }
        } else if (preference == EGuiElement.BroadworksDoNotDisturb) {
            if (!getBroadworksModule()!!.isServiceSupported("Do Not Disturb")) {
                visibility = EGuiVisibility.Hidden
            }
        } else if (preference == EGuiElement.BroadworksRemoteOffice) {
            if (!getBroadworksModule()!!.isServiceSupported("Remote Office")) {
                visibility = EGuiVisibility.Hidden
            }
        } else if (preference == EGuiElement.BroadworksSimultaneousRing) {
            if (!getBroadworksModule()!!.isServiceSupported("Simultaneous Ring Personal")) {
                visibility = EGuiVisibility.Hidden
            }
        }

        return visibility
    }

    /**
     * Only the account chooser and the ring-count list are rebuilt here. Any other list is left to
     * the base class.
     */
    override fun shouldUpdateListPreferenceEntries(preference: IGuiElement): Boolean {
        return preference == EGuiElement.BWChooseAccount
                || preference == EGuiElement.BWCFNoAnswerNumOfRings
                || super.shouldUpdateListPreferenceEntries(preference)
    }

    override fun updateListPreferenceEntries(preference: IGuiElement, entryNames: AbstractList<String>, entryValues: AbstractList<String>) {
        // Both lists are cleared and refilled in parallel, so entry i of the names always labels
        // entry i of the values. Disabled accounts are skipped and cannot be chosen. The value is
        // the account identifier, which updateStringValue compares against the current account.
        if (preference == EGuiElement.BWChooseAccount) {
            entryNames.clear()
            entryValues.clear()
            getAccounts().accounts.forEach { account ->
                if (account.isEnabled) {
                    entryNames.add(account.getStr(EAccountSetting.AccountName))
                    entryValues.add(account.identifier)
                }
            }
        } else if (preference == EGuiElement.BWCFNoAnswerNumOfRings) {
            entryNames.clear()
            entryValues.clear()
            // Twenty choices. "None" is stored as value "0", and every other label is also its own
            // value, so picking "5" stores "5". The list has no entry for 1, so the values go 0,
            // 2, 3 and so on up to 20.
            val names = arrayOf("None", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20")
            for (i in names.indices) {
                entryNames.add(names[i])
                if (i == 0) {
                    entryValues.add("0")
                } else {
                    entryValues.add(names[i])
                }
            }
        }
    }

    /**
     * Number of rows in a dynamic group. It is taken from the cached anywhere locations or
     * simultaneous ring locations, and it is 0 when the object or its list is null, so the group
     * then shows no rows.
     */
    override fun getDynamicCount(dynamicGroup: IGuiElement): Int {
        if (dynamicGroup == EGuiElement.BWAnywhereNumbers) {
            return if (mAnywhere != null) {
                if (mAnywhere!!.locations != null) mAnywhere!!.locations!!.getLocationCount() else 0
            } else {
                0
            }
        } else if (dynamicGroup == EGuiElement.BWSimultaneousRingNumbers) {
            return if (mSimultaneousRing != null) {
                if (mSimultaneousRing!!.simRingLocations != null) mSimultaneousRing!!.simRingLocations!!.getSimRingLocationCount() else 0
            } else {
                0
            }
        }

        return super.getDynamicCount(dynamicGroup)
    }

    /**
     * Appends a blank row to the cached list only. No update is scheduled, so nothing reaches the
     * module until the row's number is edited. Even then, mUpdateBwAnywhereRunnable skips numbers
     * that are still empty. Nothing is added when the object or its list is null.
     */
    override fun addDynamicElement(dynamicGroup: IGuiElement) {
        if (dynamicGroup == EGuiElement.BWAnywhereNumbers) {
            if (mAnywhere != null) {
                val location = Location()

                location.setActive(true)
                location.phoneNumber = ""
                location.setDescription("BroadWorks anywhere location created from Bria Mobile for BroadWorks.")

                if (mAnywhere!!.locations != null) {
                    mAnywhere!!.locations!!.addLocation(location)
                }
            }
        } else if (dynamicGroup == EGuiElement.BWSimultaneousRingNumbers) {
            if (mSimultaneousRing != null) {
                // A new simultaneous ring entry starts with an empty address and with answer
                // confirmation required.
                val location = SimRingLocation()

                location.address = ""
                location.isAnswerConfirmationRequired = true

                if (mSimultaneousRing!!.simRingLocations != null) {
                    mSimultaneousRing!!.simRingLocations!!.addSimRingLocation(location)
                }
            }
        }
    }

    override fun removeDynamicElement(dynamicGroup: IGuiElement, index: Int) {
        if (dynamicGroup == EGuiElement.BWAnywhereNumbers) {
            // Removes the row locally and schedules the anywhere update. That update then deletes
            // any module location whose number is no longer in the local list.
            if (mAnywhere != null) {
                if (mAnywhere!!.locations != null) {
                    mAnywhere!!.locations!!.removeLocationAt(index)
                }
                updateBwAnywhere()
            }
        } else if (dynamicGroup == EGuiElement.BWSimultaneousRingNumbers) {
            if (mSimultaneousRing != null) {
                // The last simultaneous ring number cannot be removed
                if (mSimultaneousRing!!.simRingLocations != null && mSimultaneousRing!!.simRingLocations!!.getSimRingLocationCount() == 1) {
                    // REFRESH makes the view redraw the row it just removed, and the message
                    // explains why the row came back. The return skips both the removal and the
                    // scheduled update.
                    firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH)
                    firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tSimultaneousRingNumberRemoveError))
                    return
                }

                // Reached only when more than one location remains or the list is null. The index
                // is assumed to be within getDynamicCount.
                if (mSimultaneousRing!!.simRingLocations != null) {
                    mSimultaneousRing!!.simRingLocations!!.removeSimRingLocationAt(index)
                }
                updateSimultaneousRing()
            }
        }
    }

    /**
     * Left empty because edits are pushed by the delayed update runnables, not in a separate save
     * step.
     */
    override fun prepareData() {
    }

    override fun saveData() {
    }

    /**
     * Refreshes every cached field from the module. A failure while reading the account or its
     * transaction is logged, and the service objects below are still loaded. Each service field
     * becomes null when the module is absent.
     */
    private fun loadBroadworksData() {
        try {
            mBWAccount = getBroadworksModule()?.broadWorksAccount
            mTransaction = mBWAccount?.data?.transaction
        } catch (e: Exception) {
            Log.fail(TAG, "", e)
        }

        mAnywhere = getBroadworksModule()?.broadWorksAnywhere
        mCallForwardingAlways = getBroadworksModule()?.callForwardingAlways
        mCallForwardingBusy = getBroadworksModule()?.callForwardingBusy
        mCallForwardingNoAnswer = getBroadworksModule()?.callForwardingNoAnswer
        mDoNotDisturb = getBroadworksModule()?.doNotDisturb
        mRemoteOffice = getBroadworksModule()?.remoteOffice
        mSimultaneousRing = getBroadworksModule()?.simultaneousRingPersonal
    }

    /**
     * The six service summary entries show active or inactive text, and they show inactive when
     * the object is null. The XSP server text comes straight from settings. The account fields are
     * read from the transaction only when an account is set. Known entries whose object is null
     * fall through to the final empty string, and unknown entries return the empty string at once.
     */
    override fun getStringValue(preference: IGuiElement): String {
        if (preference == EGuiElement.BroadworksCallForwardAlways) {
            return if (mCallForwardingAlways != null) {
                getString(
                    if (mCallForwardingAlways!!.isActive) R.string.t_active else R.string.t_inactive
                )
            } else {
                getString(R.string.t_inactive)
            }
        } else if (preference == EGuiElement.BroadworksCallForwardBusy) {
            return if (mCallForwardingBusy != null) {
                getString(
                    if (mCallForwardingBusy!!.isActive) R.string.t_active else R.string.t_inactive
                )
            } else {
                getString(R.string.t_inactive)
            }
        } else if (preference == EGuiElement.BroadworksCallForwardNoAnswer) {
            return if (mCallForwardingNoAnswer != null) {
                getString(
                    if (mCallForwardingNoAnswer!!.isActive) R.string.t_active else R.string.t_inactive
                )
            } else {
                getString(R.string.t_inactive)
            }
        } else if (preference == EGuiElement.BroadworksDoNotDisturb) {
            return if (mDoNotDisturb != null) {
                getString(
                    if (mDoNotDisturb!!.isActive) R.string.t_active else R.string.t_inactive
                )
            } else {
                getString(R.string.t_inactive)
            }
        } else if (preference == EGuiElement.BroadworksRemoteOffice) {
            return if (mRemoteOffice != null) {
                getString(
                    if (mRemoteOffice!!.isActive) R.string.t_active else R.string.t_inactive
                )
            } else {
                getString(R.string.t_inactive)
            }
        } else if (preference == EGuiElement.BroadworksSimultaneousRing) {
            return if (mSimultaneousRing != null) {
                getString(
                    if (mSimultaneousRing!!.isActive) R.string.t_active else R.string.t_inactive
                )
            } else {
                getString(R.string.t_inactive)
            }
        } else if (preference == EGuiElement.BWXspServer) {
            return getSettings().getStr(ESetting.BroadWorksXsiServer)
        } else if (preference == EGuiElement.BWChooseAccount) {
            if (mBWAccount != null) {
                return mTransaction!!.nickname
            }
        } else if (preference == EGuiElement.BWUsername) {
            if (mBWAccount != null) {
                return mTransaction!!.getStr(EAccountSetting.BwUserName)
            }
        } else if (preference == EGuiElement.BWPassword) {
            if (mBWAccount != null) {
                return mTransaction!!.getStr(EAccountSetting.BwPassword)
            }
        } else if (preference == EGuiElement.BWCFAlwaysNumber) {
            if (mCallForwardingAlways != null) {
                return mCallForwardingAlways!!.forwardToPhoneNumber
            }
        } else if (preference == EGuiElement.BWCFBusyNumber) {
            if (mCallForwardingBusy != null) {
                return mCallForwardingBusy!!.forwardToPhoneNumber
            }
        } else if (preference == EGuiElement.BWCFNoAnswerNumber) {
            if (mCallForwardingNoAnswer != null) {
                return mCallForwardingNoAnswer!!.forwardToPhoneNumber
            }
        } else if (preference == EGuiElement.BWCFNoAnswerNumOfRings) {
            // Returns the stored ring count as a string, which matches the list values built in
            // updateListPreferenceEntries, for example "0" for None.
            if (mCallForwardingNoAnswer != null) {
                return mCallForwardingNoAnswer!!.numberOfRings
            }
        } else if (preference == EGuiElement.BWRemoteOfficeNumber) {
            if (mRemoteOffice != null) {
                return mRemoteOffice!!.remoteOfficeNumber
            }
        } else {
            return ""
        }

        return ""
    }

    /**
     * Returns the number of the anywhere location or the address of the simultaneous ring location
     * at the given index. The list is expected to be present once the object exists. Other groups,
     * or a null object, use the base value.
     */
    override fun getStringValue(dynamicGroup: IGuiElement, index: Int): String {
        if (dynamicGroup == EGuiElement.BWAnywhereNumbers) {
            if (mAnywhere != null) {
                return mAnywhere!!.locations!!.getLocation(index).phoneNumber
            }
        } else if (dynamicGroup == EGuiElement.BWSimultaneousRingNumbers) {
            if (mSimultaneousRing != null) {
                return mSimultaneousRing!!.simRingLocations!!.getSimRingLocation(index).address
            }
        }
        return super.getStringValue(dynamicGroup, index)
    }

    /**
     * Enterprise calls come from settings, and every other switch comes from a cached object,
     * giving false when that object is null. The anywhere switch is backed by the
     * alert-all-locations-for-click-to-dial flag, not by an active flag.
     */
    override fun getBoolValue(preference: IGuiElement): Boolean {
        if (preference == EGuiElement.BWEnterpriseCallsEnabled) {
            return getSettings().getBool(ESetting.BroadWorksEnterpriseCall)
        } else if (preference == EGuiElement.BWAnywhereEnabled) {
            if (mAnywhere != null) {
                return mAnywhere!!.isAlertAllLocationsForClickToDialCalls
            }
        } else if (preference == EGuiElement.BWCFAlwaysEnabled) {
            if (mCallForwardingAlways != null) {
                return mCallForwardingAlways!!.isActive
            }
        } else if (preference == EGuiElement.BWCFAlwaysRingSplash) {
            if (mCallForwardingAlways != null) {
                return mCallForwardingAlways!!.isRingSplash
            }
        } else if (preference == EGuiElement.BWCFBusyEnabled) {
            if (mCallForwardingBusy != null) {
                return mCallForwardingBusy!!.isActive
            }
        } else if (preference == EGuiElement.BWCFNoAnswerEnabled) {
            if (mCallForwardingNoAnswer != null) {
                return mCallForwardingNoAnswer!!.isActive
            }
        } else if (preference == EGuiElement.BWDndEnabled) {
            if (mDoNotDisturb != null) {
                return mDoNotDisturb!!.isActive
            }
        } else if (preference == EGuiElement.BWDndRingSplash) {
            if (mDoNotDisturb != null) {
                return mDoNotDisturb!!.isRingSplash
            }
        } else if (preference == EGuiElement.BWRemoteOfficeEnabled) {
            if (mRemoteOffice != null) {
                return mRemoteOffice!!.isActive
            }
        } else if (preference == EGuiElement.BWSimultaneousRingEnabled) {
            if (mSimultaneousRing != null) {
                return mSimultaneousRing!!.isActive
            }
        } else if (preference == EGuiElement.BWSimultaneousRingDoNotRingOnCall) {
            if (mSimultaneousRing != null) {
                // Compares against the localized text, ignoring case, because updateBoolValue
                // stores one of two localized strings in incomingCalls. Any other text reads as
                // false.
                return mSimultaneousRing!!.incomingCalls.equals(
                    getString(R.string.t_do_not_ring_if_i_am_already_on_call),
                    true
                )
            }
        } else {
            return false
        }

        return false
    }

    /**
     * Each branch mutates the cached object and schedules that object's debounced push. The base
     * implementation is called afterwards in every case. The XSP server is written straight to
     * settings without any delay.
     */
    override fun updateStringValue(preference: IGuiElement, newValue: String) {
        if (preference == EGuiElement.BWXspServer) {
            getSettings().set(ESetting.BroadWorksXsiServer, newValue)
        } else if (preference == EGuiElement.BWChooseAccount) {
            // Acts only when no account is set or a different identifier is picked, so choosing
            // the same account again does nothing. The lookup may give null, in which case the
            // transaction is also null. REFRESH is fired before the update, so the username and
            // password rows re-read from the new transaction.
            if (mBWAccount == null || mBWAccount!!.identifier != newValue) {
                mBWAccount = getAccounts().getAccount(newValue)
                mTransaction = mBWAccount?.data?.transaction
                firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH)
                updateAccount()
            }
        } else if (preference == EGuiElement.BWUsername) {
            if (mBWAccount != null) {
                mTransaction!!.set(EAccountSetting.BwUserName, newValue)
                updateAccount()
            }
        } else if (preference == EGuiElement.BWPassword) {
            if (mBWAccount != null) {
                mTransaction!!.set(EAccountSetting.BwPassword, newValue)
                updateAccount()
            }
        } else if (preference == EGuiElement.BWCFAlwaysNumber) {
            if (mCallForwardingAlways != null) {
                mCallForwardingAlways!!.forwardToPhoneNumber = newValue
                updateCFAlways()
            }
        } else if (preference == EGuiElement.BWCFBusyNumber) {
            if (mCallForwardingBusy != null) {
                mCallForwardingBusy!!.forwardToPhoneNumber = newValue
                updateCFBusy()
            }
        } else if (preference == EGuiElement.BWCFNoAnswerNumber) {
            if (mCallForwardingNoAnswer != null) {
                mCallForwardingNoAnswer!!.forwardToPhoneNumber = newValue
                updateCFNoAnswer()
            }
        } else if (preference == EGuiElement.BWCFNoAnswerNumOfRings) {
            if (mCallForwardingNoAnswer != null) {
                mCallForwardingNoAnswer!!.numberOfRings = newValue
                updateCFNoAnswer()
            }
        } else if (preference == EGuiElement.BWRemoteOfficeNumber) {
            if (mRemoteOffice != null) {
                mRemoteOffice!!.remoteOfficeNumber = newValue
                updateRemoteOffice()
            }
        }

        super.updateStringValue(preference, newValue)
    }

    /**
     * The index is assumed valid and the location list present. Each edit restarts that service's
     * one-second timer.
     */
    override fun updateStringValue(dynamicGroup: IGuiElement, index: Int, newValue: String) {
        if (dynamicGroup == EGuiElement.BWAnywhereNumbers) {
            if (mAnywhere != null) {
                mAnywhere!!.locations!!.getLocation(index).phoneNumber = newValue
                updateBwAnywhere()
            }
        } else if (dynamicGroup == EGuiElement.BWSimultaneousRingNumbers) {
            if (mSimultaneousRing != null) {
                mSimultaneousRing!!.simRingLocations!!.getSimRingLocation(index).address = newValue
                updateSimultaneousRing()
            }
        }
    }

    /**
     * Same pattern as the string updates: mutate the cached object, schedule its push, then always
     * defer to the base implementation.
     */
    override fun updateBoolValue(preference: IGuiElement, newValue: Boolean) {
        if (preference == EGuiElement.BWEnterpriseCallsEnabled) {
            getSettings().set(ESetting.BroadWorksEnterpriseCall, newValue)
        } else if (preference == EGuiElement.BWAnywhereEnabled) {
            if (mAnywhere != null) {
                mAnywhere!!.isAlertAllLocationsForClickToDialCalls = newValue
                updateBwAnywhere()
            }
        } else if (preference == EGuiElement.BWCFAlwaysEnabled) {
            if (mCallForwardingAlways != null) {
                mCallForwardingAlways!!.isActive = newValue
                updateCFAlways()
            }
        } else if (preference == EGuiElement.BWCFAlwaysRingSplash) {
            if (mCallForwardingAlways != null) {
                mCallForwardingAlways!!.isRingSplash = newValue
                updateCFAlways()
            }
        } else if (preference == EGuiElement.BWCFBusyEnabled) {
            if (mCallForwardingBusy != null) {
                mCallForwardingBusy!!.isActive = newValue
                updateCFBusy()
            }
        } else if (preference == EGuiElement.BWCFNoAnswerEnabled) {
            if (mCallForwardingNoAnswer != null) {
                mCallForwardingNoAnswer!!.isActive = newValue
                updateCFNoAnswer()
            }
        } else if (preference == EGuiElement.BWDndEnabled) {
            if (mDoNotDisturb != null) {
                mDoNotDisturb!!.isActive = newValue
                updateDnd()
            }
        } else if (preference == EGuiElement.BWDndRingSplash) {
            if (mDoNotDisturb != null) {
                mDoNotDisturb!!.isRingSplash = newValue
                updateDnd()
            }
        } else if (preference == EGuiElement.BWRemoteOfficeEnabled) {
            if (mRemoteOffice != null) {
                mRemoteOffice!!.isActive = newValue
                updateRemoteOffice()
            }
        } else if (preference == EGuiElement.BWSimultaneousRingEnabled) {
            if (mSimultaneousRing != null) {
                mSimultaneousRing!!.isActive = newValue
                updateSimultaneousRing()
            }
        } else if (preference == EGuiElement.BWSimultaneousRingDoNotRingOnCall) {
            if (mSimultaneousRing != null) {
                // Maps the switch to one of two localized texts. True maps to the
                // do-not-ring-if-on-call text and false to the ring-for-all-incoming-calls text,
                // and getBoolValue reads them back the same way.
                mSimultaneousRing!!.incomingCalls =
                    getString(
                        if (newValue) R.string.t_do_not_ring_if_i_am_already_on_call else R.string.t_ring_for_all_incoming_calls
                    )
                updateSimultaneousRing()
            }
        }

        super.updateBoolValue(preference, newValue)
    }

    /**
     * Turning call forwarding always on is checked against the stored forward number, not the
     * boolean. So with an empty number the switch is refused, while with a stored number it
     * passes. Turning it off finds no map entry for that element and goes to the base validate.
     * Other elements use the map entry for the element, then for its parent.
     */
    override fun validate(preference: IGuiElement, value: Any): ValidateResult {
        if (preference is EGuiElement) {
            // Enabling call forward always requires a valid forward number
            when (preference) {
                EGuiElement.BWCFAlwaysEnabled -> if (value == true) return validatePhoneNumber(
                    getStringValue(EGuiElement.BWCFAlwaysNumber)
                )

                else -> {}
            }
        }

        var validateMethod = mValidateMethods[preference]
        if (validateMethod == null) {
            validateMethod = mValidateMethods[preference.parent]
        }

        if (validateMethod != null) {
            when (validateMethod) {
                EValidateMethod.PhoneNumber -> return validatePhoneNumber(value)
            }
        }

        return super.validate(preference, value)
    }

    /**
     * Only an empty string marks the result invalid and sets the prompt message. A non-string
     * value or any non-empty text returns the result exactly as it was constructed. For example,
     * "" is invalid, while "123" gets no check on its format.
     */
    private fun validatePhoneNumber(value: Any?): ValidateResult {
        val result = ValidateResult()

        if (value is String) {
            if (TextUtils.isEmpty(value)) {
                result.valid = false
                result.message = getString(R.string.tEnterThe, getString(R.string.tEnterPhoneNumber))
            }
        }

        return result
    }

    /**
     * Each update method first removes any pending post of its runnable and then posts it again
     * with the delay. For example, three edits within one second produce a single run, one second
     * after the last edit. Runnables read the fields when they run, so they send the latest state.
     */
    private fun updateAccount() {
        mUpdateHandler.removeCallbacks(mUpdateAccountRunnable)
        mUpdateHandler.postDelayed(mUpdateAccountRunnable, UPDATE_DELAY.toLong())
    }

    private fun updateBwAnywhere() {
        mUpdateHandler.removeCallbacks(mUpdateBwAnywhereRunnable)
        mUpdateHandler.postDelayed(mUpdateBwAnywhereRunnable, UPDATE_DELAY.toLong())
    }

    private fun updateCFAlways() {
        mUpdateHandler.removeCallbacks(mUpdateCFAlwaysRunnable)
        mUpdateHandler.postDelayed(mUpdateCFAlwaysRunnable, UPDATE_DELAY.toLong())
    }

    private fun updateCFBusy() {
        mUpdateHandler.removeCallbacks(mUpdateCFBusyRunnable)
        mUpdateHandler.postDelayed(mUpdateCFBusyRunnable, UPDATE_DELAY.toLong())
    }

    private fun updateCFNoAnswer() {
        mUpdateHandler.removeCallbacks(mUpdateCFNoAnswerRunnable)
        mUpdateHandler.postDelayed(mUpdateCFNoAnswerRunnable, UPDATE_DELAY.toLong())
    }

    private fun updateDnd() {
        mUpdateHandler.removeCallbacks(mUpdateDndRunnable)
        mUpdateHandler.postDelayed(mUpdateDndRunnable, UPDATE_DELAY.toLong())
    }

    private fun updateRemoteOffice() {
        mUpdateHandler.removeCallbacks(mUpdateRemoteOfficeRunnable)
        mUpdateHandler.postDelayed(mUpdateRemoteOfficeRunnable, UPDATE_DELAY.toLong())
    }

    private fun updateSimultaneousRing() {
        mUpdateHandler.removeCallbacks(mUpdateSimRingRunnable)
        mUpdateHandler.postDelayed(mUpdateSimRingRunnable, UPDATE_DELAY.toLong())
    }

    // Updates are delayed and re-posted so quick successive edits are sent once
    private val mUpdateHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Stores the chosen account's identifier, commits the transaction through the accounts
     * controller, and then asks the module to reload everything. The reload finishing calls
     * onReloadDataFinished, which reloads the fields and refreshes the view. At run time both
     * mBWAccount and mTransaction must be non-null.
     */
    private val mUpdateAccountRunnable: Runnable = object : Runnable {
        override fun run() {
            getSettings().set(
                ESetting.BroadWorksAccountId,
                if (mBWAccount != null) mBWAccount!!.identifier else null
            )
            getAccounts().updateAccount(mBWAccount!!, mTransaction!!)
            getBroadworksModule()?.reloadAllBroadWorksData()
        }
    }

    // Creates server locations for newly entered numbers and deletes those no longer listed
    private val mUpdateBwAnywhereRunnable: Runnable = object : Runnable {
        // Treats the module's current anywhere object as the remote state and reconciles it with
        // the cached local list by exact phone number. For example, if the local list is A, empty,
        // B and the module holds A, C, then B is created, C is deleted and the empty row is
        // ignored. A failed create or delete is logged and the loops continue.
        override fun run() {
            val broadWorksAnywhere = getBroadworksModule()?.broadWorksAnywhere
            if (broadWorksAnywhere != null && mAnywhere != null) {
                broadWorksAnywhere.isAlertAllLocationsForClickToDialCalls = mAnywhere!!.isAlertAllLocationsForClickToDialCalls

                // First pass: for each non-empty local number not already held by the module,
                // create a location with fixed flags. It is set active, with no diversion
                // inhibitor, no answer confirmation and no BroadWorks call control.
                for (location in mAnywhere!!.locations!!.getLocation()!!) {
                    if (!TextUtils.isEmpty(location.phoneNumber)) {
                        var alreadyExists = false
                        for (otherLocation in broadWorksAnywhere.locations!!.iterateLocation()) {
                            // Once a match is found the flag stays true, so the remaining module
                            // locations are scanned without changing it.
                            if (!alreadyExists) {
                                alreadyExists = otherLocation.phoneNumber == location.phoneNumber
                            }
                        }

                        if (!alreadyExists) {
                            val bwLocation = BroadWorksAnywhereLocation()

                            bwLocation.setActive(true)
                            bwLocation.setPhoneNumber(location.phoneNumber)
                            bwLocation.setDescription("BroadWorks anywhere location created from Bria Android for BroadWorks.")
                            bwLocation.setUseDiversionInhibitor(false)
                            bwLocation.setAnswerConfirmationRequired(false)
                            bwLocation.setBroadworksCallControl(false)

                            try {
                                getBroadworksModule()?.createBWBroadWorksAnywhereLocation(bwLocation)
                            } catch (e: Exception) {
                                Log.d(
                                    TAG,
                                    "Error while creating BroadWorks location"
                                )
                            }
                        }
                    }
                }

                // Second pass: delete every module location whose number matches no non-empty
                // local number.
                for (oldLocation in broadWorksAnywhere.locations!!.iterateLocation()) {
                    var alreadyExists = false
                    for (location in mAnywhere!!.locations!!.getLocation()!!) {
                        if (!TextUtils.isEmpty(location.phoneNumber)) {
                            if (oldLocation.phoneNumber == location.phoneNumber) {
                                alreadyExists = true
                                break
                            }
                        }
                    }

                    if (!alreadyExists) {
                        try {
                            getBroadworksModule()!!
                                .deleteBWBroadWorksAnywhereLocation(oldLocation.phoneNumber)
                        } catch (e: Exception) {
                            Log.d(
                                TAG,
                                "Error while deleting BroadWorks location"
                            )
                        }
                    }
                }

                try {
                    // Finally sends the whole module object, now carrying the copied
                    // alert-all-locations flag. A failure here is logged.
                    getBroadworksModule()!!.setBroadWorksAnywhere(broadWorksAnywhere)
                } catch (e: Exception) {
                    Log.fail(TAG, "", e)
                }
            }
        }
    }
    /**
     * Each of the following runnables sends its cached object to the module's matching setter. Any
     * exception is logged, and nothing is sent when the module is absent.
     */
    private val mUpdateCFAlwaysRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                getBroadworksModule()?.setCallForwardingAlways(mCallForwardingAlways)
            } catch (e: Exception) {
                Log.fail(TAG, "", e)
            }
        }
    }
    private val mUpdateCFBusyRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                getBroadworksModule()?.setCallForwardingBusy(mCallForwardingBusy)
            } catch (e: Exception) {
                Log.fail(TAG, "", e)
            }
        }
    }
    private val mUpdateCFNoAnswerRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                getBroadworksModule()?.setCallForwardingNoAnswer(mCallForwardingNoAnswer)
            } catch (e: Exception) {
                Log.fail(TAG, "", e)
            }
        }
    }
    private val mUpdateDndRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                getBroadworksModule()?.setDoNotDisturb(mDoNotDisturb)
            } catch (e: Exception) {
                Log.fail(TAG, "", e)
            }
        }
    }
    private val mUpdateRemoteOfficeRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                getBroadworksModule()?.setRemoteOffice(mRemoteOffice)
            } catch (e: Exception) {
                Log.fail(TAG, "", e)
            }
        }
    }
    private val mUpdateSimRingRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                getBroadworksModule()?.setSimultaneousRingPersonal(mSimultaneousRing)
            } catch (e: Exception) {
                Log.fail(TAG, "", e)
            }
        }
    }

    /**
     * Reloads the cached objects, then fires REFRESH so every getter is read again against the new
     * data.
     */
    override fun onDataChanged() {
        loadBroadworksData()
        firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH)
    }

    /**
     * Called once the module's full reload finishes, including the reload started by
     * mUpdateAccountRunnable. It reloads and refreshes in the same way as onDataChanged.
     */
    override fun onReloadDataFinished() {
        loadBroadworksData()
        firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH)
    }

    /**
     * Contact list changes do not affect this screen, so the callback is empty.
     */
    override fun onBWContactListUpdated() {}

    companion object {
        private const val TAG = "BwSettingsPresenter"

        /**
         * Debounce window used by every update method. Edits closer together than this are merged
         * into one send.
         */
        private const val UPDATE_DELAY = 1000 //in ms
    }
}
