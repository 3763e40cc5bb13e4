package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChat
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/**
 * An SDK chat kept by XmppChatApi, with the peer, account and conversation it belongs to.
 */
data class XmppChatInfo(
    val xmppChat: XmppChat,
    val remoteAddress: String,
    val xmppAccount: XmppAccount,
    val imConversationData: ImConversationData
)
