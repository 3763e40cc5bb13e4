package com.lanvino.common.controller.contacts.buddy

/**
 * All buddies the user can chat with, found by their buddy key.
 */
class Buddies(private val xmppBuddies: XmppBuddies) {

    fun getBuddyByNewKey(key: String): Buddy? = xmppBuddies.allBuddies.find { it.buddyKey == key }
}
