/*
 * Puts the two stored message kinds, one-on-one InstantMessageData and chat-room Message, behind
 * one sealed type, so callers can read and edit id, conversation, upload flag, file info, status
 * and text without knowing which entity backs them. Every property delegates straight to the
 * wrapped entity, so setters change that entity in place and nothing is cached here. A when over
 * the sealed type has exactly these two cases.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

sealed class ConversationMessage {

    abstract val id: ConversationMessageId
    abstract val conversationId: ConversationId
    abstract val isFileUpload: Boolean
    abstract var fileInfo: FileInfo?
    abstract var status: Int
    abstract var text: String

    /**
     * Status writes go through entity.setStatus, not property assignment.
     */
    class OneOnOne constructor(val entity: InstantMessageData) : ConversationMessage() {

        override val id: ConversationMessageId
            get() = ConversationMessageId.OneOnOneId(entity.id)

        override val conversationId: ConversationId
            get() = ConversationId.OneOnOneId(entity.getConversationId())

        override val isFileUpload: Boolean
            get() = entity.isFileUpload

        override var fileInfo: FileInfo?
            get() = entity.fileInfo
            set(value) {entity.fileInfo = value}

        override var status: Int
            get() = entity.status
            set(value) {entity.setStatus(value)}

        override var text: String
            get() = entity.message
            set(value) {entity.message = value}

    }

    /**
     * Same delegation for chat-room entities, with the conversation taken from entity.chatId.
     */
    class ChatRoom constructor(val entity: Message) : ConversationMessage() {

        override val id: ConversationMessageId
            get() = ConversationMessageId.ChatRoomId(entity.id)

        override val conversationId: ConversationId
            get() = ConversationId.ChatRoomId(entity.chatId)

        override val isFileUpload: Boolean
            get() = entity.isFileUpload

        override var fileInfo: FileInfo?
            get() = entity.fileInfo
            set(value) {entity.fileInfo = value}

        override var status: Int
            get() = entity.status
            set(value) {entity.status = value}

        override var text: String
            get() = entity.text
            set(value) {entity.text = value}

    }

    fun isCpFileShare() = isFileUpload || text.startsWith("cp-file-share://")
}
