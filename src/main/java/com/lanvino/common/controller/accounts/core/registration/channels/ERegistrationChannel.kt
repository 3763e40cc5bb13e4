/*
 * Channel kinds that RegistrationChannelId pairs with an account identifier.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

enum class ERegistrationChannel {
    Sip, Xmpp
}
