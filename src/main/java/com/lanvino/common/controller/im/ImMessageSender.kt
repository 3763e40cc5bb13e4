/*
 * Routes a stored message by its kind: one-on-one messages go out over XMPP through the account of
 * their conversation, and chat room messages are handed to ChatRoomApi.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.remotestorage.XmppRemoteSync
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant

/** Sends a stored message (a finished upload's link, a resend); not sent (3) while the account is not registered. */
object ImMessageSender {
    fun sendStoredMessage(message: ConversationMessage) {
        when (message) {
            is ConversationMessage.OneOnOne -> {
                val entity = message.entity
                // A message whose conversation is not found is neither sent nor marked failed.
                val conversation = BriaGraph.imData.getConversationById(entity.getConversationId()) ?: return
                val account = XmppRemoteSync.sdkAccountOf(conversation.accountId)
                // The peer is the conversation's remoteKey and the stored externalId is passed
                // along; with no SDK account the entity's status becomes OUTGOING_FAILED and it is
                // stored again.
                if (account != null) BriaGraph.xmppChatApi.sendMessage(Participant(conversation.remoteKey), account, entity.message, entity.externalId)
                else BriaGraph.imData.updateMessage(entity.apply { status = MessageStatus.OUTGOING_FAILED })
            }
            is ConversationMessage.ChatRoom -> ChatRoomApi.instance.sendStoredMessage(message.entity)
        }
    }
}
