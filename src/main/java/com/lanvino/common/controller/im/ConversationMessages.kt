/*
 * Sends each read, insert, update and progress access either to ImData for one-on-one messages or
 * to its chatRepo for room messages. Callers can then handle a ConversationMessage without knowing
 * which store holds it.
 */
package com.lanvino.common.controller.im

/**
 * Null when no row has that id.
 */
fun ImData.getConversationMessage(id: ConversationMessageId): ConversationMessage? = when (id) {
    is ConversationMessageId.OneOnOneId -> getMessageById(id.id)?.let { ConversationMessage.OneOnOne(it) }
    is ConversationMessageId.ChatRoomId -> chatRepo.getMessageByIdSynchronously(id.id)?.let { ConversationMessage.ChatRoom(it) }
}

fun ImData.addConversationMessage(message: ConversationMessage) = when (message) {
    is ConversationMessage.OneOnOne -> addMessageBlocking(message.entity)
    is ConversationMessage.ChatRoom -> chatRepo.addMessageBlocking(message.entity)
}

fun ImData.updateConversationMessage(message: ConversationMessage) = when (message) {
    is ConversationMessage.OneOnOne -> updateMessage(message.entity)
    is ConversationMessage.ChatRoom -> chatRepo.updateMessage(message.entity)
}

/**
 * The setter changes only the entity in memory; call updateConversationMessage to save it.
 */
var ConversationMessage.progress: Int
    get() = when (this) {
        is ConversationMessage.OneOnOne -> entity.progress
        is ConversationMessage.ChatRoom -> entity.progress
    }
    set(value) {
        when (this) {
            is ConversationMessage.OneOnOne -> entity.progress = value
            is ConversationMessage.ChatRoom -> entity.progress = value
        }
    }
