/*
 * Keeps one registration manager per enabled account on the SDK phone. start registers the enabled
 * accounts and listens for account updates, and stop unregisters all of them. An update touching
 * user name, domain or password replaces that account's manager. Call handlers live in a list
 * handed to each new SIP manager, and are also added to existing ones. The public methods are
 * synchronized on this instance.
 */
package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.handler.SipAccountHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import java.util.concurrent.CopyOnWriteArrayList

/** Registers the enabled accounts on the SDK phone (again when user, domain or password change); call handlers hear every SIP account. */
class SipStackManager(val sipPhone: SipPhone, private val accounts: Accounts) : IAccountObserver {
    private val callHandlers = CopyOnWriteArrayList<SipAccountHandler>()
    private val managers = HashMap<Account, AbstractRegistrationManager>()

    @Synchronized
    fun start() {
        accounts.attachStateObserver(this)
        accounts.accounts.filter { it.isEnabled }.forEach { register(it) }
    }

    @Synchronized
    fun stop() {
        accounts.detachStateObserver(this)
        managers.values.forEach { it.unregister() }
        managers.clear()
    }

    @Synchronized
    fun addCallHandler(handler: SipAccountHandler) {
        callHandlers.add(handler)
        // New managers pick the handler up from callHandlers, but existing SIP managers need it
        // added directly; XMPP managers are skipped.
        managers.values.forEach { (it as? SipRegistrationManager)?.sipAccount?.addHandler(handler) }
    }

    @Synchronized
    override fun onUpdateRequested(account: Account?, changedSettings: MutableSet<EAccountSetting>?) {
        if (changedSettings!!.none { it == EAccountSetting.UserName || it == EAccountSetting.Domain || it == EAccountSetting.Password }) return
        // Removing before the enabled check leaves a now-disabled account unregistered with no
        // manager.
        managers.remove(account)?.unregister()
        if (account!!.isEnabled) register(account)
    }

    private fun register(account: Account) {
        // Account types other than Sip and Xmpp return before anything is stored, so they get no
        // manager.
        managers[account] = when (account.type) {
            EAccountType.Sip -> SipRegistrationManager(account, accounts, sipPhone, callHandlers)
            EAccountType.Xmpp -> XmppRegistrationManager(account, accounts, sipPhone)
            else -> return
        }.apply { register() }
    }
}
