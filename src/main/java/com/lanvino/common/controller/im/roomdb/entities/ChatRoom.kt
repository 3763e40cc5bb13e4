package com.lanvino.common.controller.im.roomdb.entities

import android.content.Context
import com.lanvino.common.controller.im.ImpsUtils

/**
 * A multi-user chat: a named room, a collaboration (conference) room, or a group chat with a fixed
 * set of members.
 */
class ChatRoom(
    var id: Long = 0,
    /** user@domain of the XMPP account that is in the room. */
    val accountId: String,
    val type: Int = ChatType.CHAT_ROOM.typeId,
    val kind: Kind,
    var name: String,
    val chatKey: ChatKey,
    val members: Members,
    var joined: Boolean = true
) {
    enum class Kind(val id: Int) {
        ChatRoom(0),
        Collab(1),
        GroupChat(2);

        companion object {
            fun fromId(id: Int): Kind = values().firstOrNull { it.id == id } ?: ChatRoom
        }
    }

    /**
     * The room's bare JID and our nickname in it.
     */
    class ChatKey(val roomJid: String, val nickname: String) {
        fun getFullJid(): String = "$roomJid/$nickname"

        override fun equals(other: Any?) = other is ChatKey && other.roomJid == roomJid && other.nickname == nickname
        override fun hashCode() = roomJid.hashCode() * 31 + nickname.hashCode()
        override fun toString() = getFullJid()
    }

    /**
     * The bare JIDs of the members, ourselves (self) included.
     */
    class Members(val self: String, val jids: List<String>) {
        fun removeSelf(): Members = Members(self, jids.filter { it != self })

        /**
         * Up to three names, e.g. "bob, carol, dave +2".
         */
        fun getShortParticipantList(context: Context): String {
            val names = jids.map { ImpsUtils.removeDomainFromAddress(it).toString() }
            val shown = names.take(3).joinToString(", ")
            return if (names.size > 3) "$shown +${names.size - 3}" else shown
        }

        fun asString(): String = jids.joinToString(",")

        companion object {
            fun fromString(self: String, s: String): Members =
                Members(self, s.split(',').map { it.trim() }.filter { it.isNotEmpty() })
        }
    }
}
