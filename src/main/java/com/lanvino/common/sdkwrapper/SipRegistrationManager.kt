package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.handler.SipAccountHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.settings.EAccountSetting

/**
 * Registers a SIP account through an SDK SipAccount; the calls of that account go to the call
 * handlers given.
 */
internal class SipRegistrationManager(account: Account,
                                      accounts: Accounts,
                                      private val sipPhone: SipPhone,
                                      private val callHandlers: Collection<SipAccountHandler>) : AbstractRegistrationManager(account, accounts) {

    override val channel = ERegistrationChannel.Sip

    private var sdkAccount: SipAccount? = null

    private val registrationHandler = object : SipAccountHandler {
        override fun onRegistrationStateChanged(account: SipAccount, state: SipAccount.RegistrationState) {
            if (account === sdkAccount) onChannelStateChanged(map(state))
        }
    }

    /** The SDK account while registered or registering. */
    val sipAccount: SipAccount?
        get() = sdkAccount

    @Synchronized
    override fun register() {
        if (sdkAccount != null) return
        val sipAccount = SipAccount(sipPhone, account.userAtDomain, account.getStr(EAccountSetting.Password))
        sipAccount.addHandler(registrationHandler)
        callHandlers.forEach { sipAccount.addHandler(it) }
        sdkAccount = sipAccount
        sipAccount.enable()
    }

    @Synchronized
    override fun unregister() {
        sdkAccount?.disable()
        sdkAccount = null
        onChannelStateChanged(ESipRegistrationState.Unregistered)
    }

    private fun map(state: SipAccount.RegistrationState) = when (state) {
        SipAccount.RegistrationState.Unregistered -> ESipRegistrationState.Unregistered
        SipAccount.RegistrationState.Registering -> ESipRegistrationState.Registering
        SipAccount.RegistrationState.Registered -> ESipRegistrationState.Registered
        SipAccount.RegistrationState.Unregistering -> ESipRegistrationState.Unregistering
        SipAccount.RegistrationState.Failed -> ESipRegistrationState.Failed
    }
}
