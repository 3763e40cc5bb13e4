package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting

/**
 * Hears account changes. Called on the thread of the change (registration changes come on the
 * SDK's callback thread).
 */
interface IAccountObserver {
    /** The account's settings were changed through IAccounts.updateAccount. */
    fun onUpdateRequested(account: Account?, changedSettings: MutableSet<EAccountSetting>?) {}

    fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}

    fun onStateChanged(account: Account, state: ERegistrationState) {}
}
