package com.lanvino.common.controller.im.v2

/** A JID split into its bare part and resource: "bob@example.com/phone". */
class Jid private constructor(val userAtDomain: String, val resource: String?) {
    override fun toString() = if (resource == null) userAtDomain else "$userAtDomain/$resource"

    companion object {
        fun fromString(s: String) = s.trim().removePrefix("xmpp:").split('/', limit = 2).let { Jid(it[0], it.getOrNull(1)) }
    }
}
