package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.ChatRoomApi.ChatRoomState

import io.reactivex.functions.Predicate

/**
 * Only state changes of the chat room the screen shows pass.
 */
internal class ChatRoomStatePredicate(private val consumer: InitConversationConsumer) : Predicate<ChatRoomState> {
    override fun test(state: ChatRoomState): Boolean {
        return state.chatRoomId == consumer.presenter.chatRoom?.id
    }
}
