/*
 * Passes chat-room state changes to the presenter held by an InitConversationConsumer.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.ChatRoomApi.ChatRoomState

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

internal class ChatRoomStateConsumer(private val consumer: InitConversationConsumer) : Consumer<ChatRoomState> {
    override fun accept(state: ChatRoomState) {
        // Posts each update to the main thread, whatever thread emitted the state.
        AndroidSchedulers.mainThread().scheduleDirect { consumer.presenter.onChatRoomStateChanged(state) }
    }
}
