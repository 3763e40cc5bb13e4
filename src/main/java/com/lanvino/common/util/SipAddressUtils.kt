package com.lanvino.common.util

object SipAddressUtils {

    /** "alice@example.com" gives "alice"; an address without '@' is returned as it is. */
    fun removeDomain(address: String): String = address.substringBefore('@')
}
