package com.lanvino.common.controller.accounts.core.registration

/**
 * The registration state of a whole account.
 */
enum class ERegistrationState {
    Unregistered, Registering, Registered, Unregistering, RegistrationFailed
}
