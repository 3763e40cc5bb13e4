package com.lanvino.common.controller.accounts.core.registration.channels

/**
 * The ways an account registers: SIP for calls, XMPP for IM and presence.
 */
enum class ERegistrationChannel {
    Sip, Xmpp
}
