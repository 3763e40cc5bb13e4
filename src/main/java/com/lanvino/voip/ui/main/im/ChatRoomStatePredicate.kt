/*
 * Lets through only states whose chatRoomId equals the presenter's current room id, read again at
 * each test.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.ChatRoomApi.ChatRoomState

import io.reactivex.functions.Predicate

internal class ChatRoomStatePredicate(private val consumer: InitConversationConsumer) : Predicate<ChatRoomState> {
    override fun test(state: ChatRoomState) = state.chatRoomId == consumer.presenter.chatRoom?.id
}
