package com.lanvino.common.controller.im.roomdb.entities

/** The kind of a conversation or chat room as stored (the "type" column). */
enum class ChatType(val typeId: Int) {
    XMPP(1), SIP(2), SMS(3), SMS_API(4), CHAT_ROOM(5);

    companion object {
        fun typeFromInt(i: Int) = values().first { it.typeId == i }
    }
}
