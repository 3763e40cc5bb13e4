package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.handler.SipAccountHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the accounts on the SDK phone: start() registers every enabled account (SIP through a
 * SipAccount, XMPP through an XmppAccount), stop() unregisters them. An account whose user, domain
 * or password changes registers again. Call handlers hear the calls of every SIP account.
 */
class SipStackManager(val sipPhone: SipPhone, private val accounts: Accounts) : IAccountObserver {

    private val callHandlers = CopyOnWriteArrayList<SipAccountHandler>()
    private val managers = LinkedHashMap<Account, AbstractRegistrationManager>()
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        Log.d(TAG, "start")
        accounts.attachStateObserver(this)
        accounts.accounts.filter { it.isEnabled }.forEach { register(it) }
    }

    @Synchronized
    fun stop() {
        if (!started) return
        started = false
        Log.d(TAG, "stop")
        accounts.detachStateObserver(this)
        managers.values.forEach { it.unregister() }
        managers.clear()
    }

    @Synchronized
    fun addCallHandler(handler: SipAccountHandler) {
        if (!callHandlers.addIfAbsent(handler)) return
        managers.values.filterIsInstance<SipRegistrationManager>().forEach { it.sipAccount?.addHandler(handler) }
    }

    @Synchronized
    fun removeCallHandler(handler: SipAccountHandler) {
        callHandlers.remove(handler)
        managers.values.filterIsInstance<SipRegistrationManager>().forEach { it.sipAccount?.removeHandler(handler) }
    }

    @Synchronized
    override fun onUpdateRequested(account: Account?, changedSettings: MutableSet<EAccountSetting>?) {
        if (!started || account == null || changedSettings == null) return
        if (changedSettings.none { it in REGISTRATION_SETTINGS }) return
        managers.remove(account)?.unregister()
        if (account.isEnabled) register(account)
    }

    private fun register(account: Account) {
        val manager = when (account.type) {
            EAccountType.Sip -> SipRegistrationManager(account, accounts, sipPhone, callHandlers)
            EAccountType.Xmpp -> XmppRegistrationManager(account, accounts, sipPhone)
            EAccountType.SmsApi -> return
        }
        managers[account] = manager
        manager.register()
    }

    companion object {
        private const val TAG = "SipStackManager"
        private val REGISTRATION_SETTINGS = setOf(EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password)
    }
}
