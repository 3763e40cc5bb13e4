package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState

interface IRegistrationChannelState {
    /** What this channel state means for the whole account. */
    val accountState: ERegistrationState
}
