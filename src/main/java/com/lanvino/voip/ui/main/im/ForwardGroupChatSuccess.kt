package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

/**
 * Opens the newly created group chat with the forwarded content: the same Bundle keys as a
 * single-buddy forward, but keyed by the chat room's id.
 */
internal class ForwardGroupChatSuccess(
        private val runnable: ForwardSelectedMessagesToRunnable,
        private val message: String
) : Consumer<ChatRoom> {
    override fun accept(chatRoom: ChatRoom) {
        val data = Bundle()
        data.putLong("SHOW_CHAT_ROOM_EXTRA_ID", chatRoom.id)
        if (!message.isBlank()) {
            data.putString("INPUT_TEXT", message)
        }
        if (runnable.files.isNotEmpty()) {
            data.putStringArray("FILES_TO_SEND", runnable.files.map { it.asString }.toTypedArray())
        }
        if (runnable.cpFileShareLinks.isNotEmpty()) {
            data.putStringArray("KEY_CP_FILE_SHARE_LINKS_TO_SEND", runnable.cpFileShareLinks.toTypedArray())
        }
        // The group chat may be created off the main thread; listeners update views.
        AndroidSchedulers.mainThread().scheduleDirect {
            runnable.presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, data)
        }
    }
}
