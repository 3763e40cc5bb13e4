/*
 * Bundles the one-on-one XMPP chat API with the chat-room API.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.ChatRoomApi
import com.lanvino.common.controller.im.xmpp.XmppChatApi

class ChatApi(val xmppChatApi: XmppChatApi, val chatRoomApi: ChatRoomApi)
