/*
 * Maps XMPP connection states onto account-wide states: Disconnected to Unregistered, Connecting
 * to Registering, Connected to Registered, Disconnecting to Unregistering, and Failed to
 * RegistrationFailed.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

enum class EXmppRegistrationState(override val accountState: ERegistrationState) : IRegistrationChannelState {
    Disconnected(ERegistrationState.Unregistered),
    Connecting(ERegistrationState.Registering),
    Connected(ERegistrationState.Registered),
    Disconnecting(ERegistrationState.Unregistering),
    Failed(ERegistrationState.RegistrationFailed),
}
