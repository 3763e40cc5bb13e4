/*
 * Signs one XMPP account in. register checks the user@domain form, then reuses the SDK XmppAccount
 * stored on the Account when its address still matches, or makes a new one. It stores and enables
 * that account, then reports Connected. unregister disables the stored account and reports
 * Disconnected.
 */
package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.XmppAccount
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState

/** Signs an XMPP account in through an SDK XmppAccount, kept on the Account and reused while its address stays. */
internal class XmppRegistrationManager(account: Account, accounts: Accounts, private val sipPhone: SipPhone)
    : AbstractRegistrationManager(account, accounts) {
    override val channel = ERegistrationChannel.Xmpp

    override fun register() {
        val address = account.userAtDomain
        // Requires exactly one '@' with non-empty sides and no whitespace or '/': "a@b" passes,
        // while "a@b/c" and "a b@c" report Failed without touching the SDK.
        if (!address.matches(Regex("[^@\\s/]+@[^@\\s/]+"))) return onChannelStateChanged(EXmppRegistrationState.Failed)
        val sdk = account.sdkXmppAccount?.takeIf { it.userAtDomain == address } ?: XmppAccount(sipPhone, address)
        account.sdkXmppAccount = sdk
        sdk.enable()
        onChannelStateChanged(EXmppRegistrationState.Connected)
    }

    override fun unregister() {
        account.sdkXmppAccount?.disable()
        onChannelStateChanged(EXmppRegistrationState.Disconnected)
    }
}
