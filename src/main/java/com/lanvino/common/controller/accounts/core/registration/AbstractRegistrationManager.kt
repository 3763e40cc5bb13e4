/*
 * Base for registering one account over one channel. Subclasses implement register and unregister
 * and report each channel state through onChannelStateChanged. That call passes the state to
 * Accounts, with an id built from the account's identifier at that moment and the channel.
 */
package com.lanvino.common.controller.accounts.core.registration

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

/** Registers one account over one channel and reports the channel's state to Accounts. */
abstract class AbstractRegistrationManager(val account: Account, private val accounts: Accounts) {
    data class RegistrationChannelId(val accountIdentifier: String, val channel: ERegistrationChannel)

    abstract val channel: ERegistrationChannel

    abstract fun register()

    abstract fun unregister()

    protected fun onChannelStateChanged(state: IRegistrationChannelState) =
        accounts.setChannelState(account, RegistrationChannelId(account.identifier, channel), state)
}
