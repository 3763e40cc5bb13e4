/*
 * Wraps one account in an SDK SipAccount built from its address and password; register and
 * unregister enable and disable that SipAccount. SDK registration state changes are mapped by enum
 * name onto ESipRegistrationState and passed to onChannelStateChanged. The given call handlers are
 * attached to the same SipAccount.
 */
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

/** Registers a SIP account through an SDK SipAccount, which also carries the call handlers. */
internal class SipRegistrationManager(account: Account, accounts: Accounts, sipPhone: SipPhone, callHandlers: Collection<SipAccountHandler>)
    : AbstractRegistrationManager(account, accounts) {
    override val channel = ERegistrationChannel.Sip
    val sipAccount = SipAccount(sipPhone, account.userAtDomain, account.getStr(EAccountSetting.Password))

    init {
        sipAccount.addHandler(object : SipAccountHandler {
            // valueOf throws IllegalArgumentException if the SDK reports a state with no
            // ESipRegistrationState constant of the same name.
            override fun onRegistrationStateChanged(account: SipAccount, state: SipAccount.RegistrationState) =
                    onChannelStateChanged(ESipRegistrationState.valueOf(state.name))
        })
        // Added once at construction; SipStackManager adds later handlers directly through
        // sipAccount.
        callHandlers.forEach { sipAccount.addHandler(it) }
    }

    override fun register() = sipAccount.enable()

    override fun unregister() = sipAccount.disable()
}
