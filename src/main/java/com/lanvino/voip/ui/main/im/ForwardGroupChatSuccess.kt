/*
 * When the new chat room arrives, FORWARD_MESSAGES fires with a Bundle. It carries the room id,
 * plus the text, file strings and share links from the runnable, each only when present.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Consumer

/** Opens the new group chat with the forwarded content. */
internal class ForwardGroupChatSuccess(private val runnable: ForwardSelectedMessagesToRunnable, private val message: String) : Consumer<ChatRoom> {
    override fun accept(chatRoom: ChatRoom) = runnable.presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, Bundle().apply {
        putLong("SHOW_CHAT_ROOM_EXTRA_ID", chatRoom.id)
        // Blank text is left out, so receivers find no INPUT_TEXT key rather than an empty one.
        if (message.isNotBlank()) putString("INPUT_TEXT", message)
        if (runnable.files.isNotEmpty()) putStringArray("FILES_TO_SEND", runnable.files.map { it.asString }.toTypedArray())
        if (runnable.cpFileShareLinks.isNotEmpty()) putStringArray("KEY_CP_FILE_SHARE_LINKS_TO_SEND", runnable.cpFileShareLinks.toTypedArray())
    })
}
