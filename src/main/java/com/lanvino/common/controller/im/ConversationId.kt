/*
 * Row id of a one-on-one conversation or a chat room.
 */
package com.lanvino.common.controller.im

sealed class ConversationId {
    data class OneOnOneId(val id: Long) : ConversationId()
    data class ChatRoomId(val id: Long) : ConversationId()
}
