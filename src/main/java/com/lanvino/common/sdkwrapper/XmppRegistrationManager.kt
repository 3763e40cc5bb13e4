package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.XmppAccount
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState

/**
 * Signs an XMPP account in through an SDK XmppAccount, which it keeps on the Account
 * (sdkXmppAccount) and reuses when it registers again.
 */
internal class XmppRegistrationManager(account: Account,
                                       accounts: Accounts,
                                       private val sipPhone: SipPhone) : AbstractRegistrationManager(account, accounts) {

    override val channel = ERegistrationChannel.Xmpp

    @Synchronized
    override fun register() {
        onChannelStateChanged(EXmppRegistrationState.Connecting)
        if (!account.userAtDomain.matches(USER_AT_DOMAIN)) {
            onChannelStateChanged(EXmppRegistrationState.Failed)
            return
        }
        val sdkAccount = account.sdkXmppAccount?.takeIf { it.userAtDomain == account.userAtDomain }
                ?: XmppAccount(sipPhone, account.userAtDomain)
        account.sdkXmppAccount = sdkAccount
        sdkAccount.enable()
        onChannelStateChanged(EXmppRegistrationState.Connected)
    }

    @Synchronized
    override fun unregister() {
        onChannelStateChanged(EXmppRegistrationState.Disconnecting)
        account.sdkXmppAccount?.disable()
        onChannelStateChanged(EXmppRegistrationState.Disconnected)
    }

    companion object {
        private val USER_AT_DOMAIN = Regex("[^@\\s/]+@[^@\\s/]+")
    }
}
