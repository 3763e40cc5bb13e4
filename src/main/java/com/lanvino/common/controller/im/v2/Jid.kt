package com.lanvino.common.controller.im.v2

/**
 * A JID split into its bare part (user@domain) and its resource.
 */
class Jid private constructor(val userAtDomain: String, val resource: String?) {

    override fun toString() = if (resource == null) userAtDomain else "$userAtDomain/$resource"

    companion object {
        /** "bob@example.com/phone" gives user@domain "bob@example.com" and resource "phone". */
        fun fromString(s: String): Jid {
            val trimmed = s.trim().removePrefix("xmpp:")
            val slash = trimmed.indexOf('/')
            return if (slash < 0) Jid(trimmed, null) else Jid(trimmed.substring(0, slash), trimmed.substring(slash + 1))
        }
    }
}
