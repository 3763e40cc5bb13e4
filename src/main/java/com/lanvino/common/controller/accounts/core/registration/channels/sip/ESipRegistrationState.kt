/*
 * Maps each SIP registration state one to one onto the account-wide ERegistrationState, with
 * Failed becoming RegistrationFailed. Accounts then stores that account state.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

enum class ESipRegistrationState(override val accountState: ERegistrationState) : IRegistrationChannelState {
    Unregistered(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    Unregistering(ERegistrationState.Unregistering),
    Failed(ERegistrationState.RegistrationFailed),
}
