package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.remotestorage.XmppRemoteSync
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant

/**
 * Sends a message that is already stored (a finished upload's file-share link, a resend) to its
 * conversation's peer: through XmppChatApi for one-on-one, through ChatRoomApi for chat rooms.
 * With the account not registered the message is marked not sent (status 3), so it can be resent.
 */
object ImMessageSender {
    fun sendStoredMessage(message: ConversationMessage) {
        when (message) {
            is ConversationMessage.OneOnOne -> {
                val entity = message.entity
                val conversation = BriaGraph.imData.getConversationById(entity.getConversationId()) ?: return
                val account = XmppRemoteSync.sdkAccountOf(conversation.accountId)
                if (account == null) {
                    entity.status = MessageStatus.OUTGOING_FAILED
                    BriaGraph.imData.updateMessage(entity)
                    return
                }
                BriaGraph.xmppChatApi.sendMessage(Participant(conversation.remoteKey), account, entity.message, entity.externalId)
            }
            is ConversationMessage.ChatRoom -> ChatRoomApi.instance.sendStoredMessage(message.entity)
        }
    }
}
