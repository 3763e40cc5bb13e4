package com.lanvino.common.controller.im.roomdb.entities

import android.content.Context
import com.lanvino.common.controller.im.ImpsUtils

/** A multi-user chat: a named room, a collaboration (conference) room, or a group chat with fixed members. */
class ChatRoom(
    var id: Long = 0,
    /** user@domain of the XMPP account in the room. */
    val accountId: String,
    val type: Int = ChatType.CHAT_ROOM.typeId,
    val kind: Kind,
    var name: String,
    val chatKey: ChatKey,
    val members: Members,
    var joined: Boolean = true
) {
    enum class Kind {
        ChatRoom, Collab, GroupChat;

        val id get() = ordinal

        companion object {
            fun fromId(id: Int) = values()[id]
        }
    }

    /** The room's bare JID and our nickname in it. */
    data class ChatKey(val roomJid: String, val nickname: String) {
        fun getFullJid() = "$roomJid/$nickname"
    }

    /** The members' bare JIDs, ourselves (self) included. */
    class Members(val self: String, val jids: List<String>) {
        fun removeSelf() = Members(self, jids - self)

        /** Up to three names, e.g. "bob, carol, dave +2". */
        fun getShortParticipantList(context: Context): String {
            val names = jids.map { ImpsUtils.removeDomainFromAddress(it) }
            return names.take(3).joinToString(", ") + if (names.size > 3) " +${names.size - 3}" else ""
        }

        fun asString() = jids.joinToString(",")

        companion object {
            fun fromString(self: String, s: String) = Members(self, s.split(',').filter { it.isNotEmpty() })
        }
    }
}
