package com.lanvino.common.xmpp

import java.util.Locale

/**
 * A JID without resource, e.g. "bob@example.com", in lower case.
 */
data class BareJid private constructor(val rawValue: String) {

    override fun toString() = rawValue

    companion object {
        /**
         * "Bob@Example.com/phone" gives "bob@example.com"; null for a blank string, a string with
         * spaces, or an empty local part or domain.
         */
        fun from(s: String): BareJid? {
            val bare = s.trim().removePrefix("xmpp:").substringBefore('/').lowercase(Locale.ROOT)
            if (bare.isEmpty() || bare.any { it.isWhitespace() }) return null
            val at = bare.indexOf('@')
            if (at == 0 || at == bare.length - 1 || bare.indexOf('@', at + 1) >= 0) return null
            return BareJid(bare)
        }
    }
}
