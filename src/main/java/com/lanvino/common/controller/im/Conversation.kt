package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/**
 * A conversation of either store: one-on-one or chat room.
 */
sealed class Conversation {
    class OneOnOne(val entity: ImConversationData) : Conversation()
    class ChatRoom(val entity: com.lanvino.common.controller.im.roomdb.entities.ChatRoom) : Conversation()
}
