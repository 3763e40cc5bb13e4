package com.lanvino.common.controller.contacts.buddy

/**
 * An Android contact with a softphone (SIP) address, and the presence known for that address.
 */
data class SipBuddy(val contactId: String, val softphone: String, val presence: Presence?)
