package com.lanvino.common.controller.im

object ImpsUtils {
    /**
     * "bob@example.com/phone" gives "bob"; an address without '@' is returned without its resource.
     */
    fun removeDomainFromAddress(address: String): CharSequence =
        address.substringBefore('/').substringBefore('@')
}
