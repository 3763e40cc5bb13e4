/*
 * Receives account events. Every method has an empty default, so an observer overrides only the
 * ones it needs.
 */
package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting

/** Hears account changes on the thread of the change. */
interface IAccountObserver {
    /**
     * Accounts calls this only with a non-empty set of settings whose values actually changed,
     * after the account already holds the new data.
     */
    fun onUpdateRequested(account: Account?, changedSettings: MutableSet<EAccountSetting>?) {}

    fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}

    fun onStateChanged(account: Account, state: ERegistrationState) {}
}
