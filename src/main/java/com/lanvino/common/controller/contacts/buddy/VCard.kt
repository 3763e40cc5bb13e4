package com.lanvino.common.controller.contacts.buddy

/**
 * What a buddy's vCard tells: its phone numbers and its softphone (SIP) address.
 */
data class VCard(val phoneNumbers: List<VCardPhoneNumber>, val softphone: String?)
