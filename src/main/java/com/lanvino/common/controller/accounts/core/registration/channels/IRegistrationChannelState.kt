package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState

/**
 * The state of one registration channel of an account.
 */
interface IRegistrationChannelState {
    /** What this channel state means for the whole account. */
    val accountState: ERegistrationState
}
