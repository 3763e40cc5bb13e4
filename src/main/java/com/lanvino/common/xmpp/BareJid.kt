package com.lanvino.common.xmpp

import java.util.Locale

/** A JID without resource, in lower case, e.g. "bob@example.com". */
data class BareJid private constructor(val rawValue: String) {
    override fun toString() = rawValue

    companion object {
        /** "Bob@Example.com/phone" gives "bob@example.com"; null for a blank string, spaces or an empty local part or domain. */
        fun from(s: String) = s.trim().removePrefix("xmpp:").substringBefore('/').lowercase(Locale.ROOT)
            .takeIf { Regex("[^@\\s]+(@[^@\\s]+)?").matches(it) }?.let(::BareJid)
    }
}
