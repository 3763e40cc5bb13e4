package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.remotestorage.XmppRemoteSync
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant

/** Sends a stored message (a finished upload's link, a resend); with its account not registered it stays not sent (3). */
object ImMessageSender {
    fun sendStoredMessage(message: ConversationMessage) {
        when (message) {
            is ConversationMessage.OneOnOne -> {
                val entity = message.entity
                val conversation = BriaGraph.imData.getConversationById(entity.conversationId) ?: return
                val account = XmppRemoteSync.sdkAccountOf(conversation.accountId)
                if (account != null) {
                    BriaGraph.xmppChatApi.sendMessage(Participant(conversation.remoteKey), account, entity.message, entity.externalId)
                } else {
                    entity.status = MessageStatus.OUTGOING_FAILED
                    BriaGraph.imData.updateMessage(entity)
                }
            }
            is ConversationMessage.ChatRoom -> ChatRoomApi.instance.sendStoredMessage(message.entity)
        }
    }
}
