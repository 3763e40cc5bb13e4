package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.ChatRoomApi
import com.lanvino.common.controller.im.xmpp.XmppChatApi

/**
 * The two chat APIs a conversation screen sends through: one-on-one XMPP chats and chat rooms.
 */
class ChatApi(val xmppChatApi: XmppChatApi, val chatRoomApi: ChatRoomApi)
