package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.presence.EPresenceStatus

/**
 * A buddy's presence; a null status means unknown.
 */
data class Presence(val status: EPresenceStatus?)
