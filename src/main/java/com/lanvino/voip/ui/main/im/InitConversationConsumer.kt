/*
 * Reacts to the result of conversation initialisation. On false it logs and calls cleanAndGoUp. On
 * true it starts a contact lookup for SMS or typing and room-state watching for chat rooms, then
 * pushes the conversation data to the view. After that it acts on the Bundle extras in a fixed
 * order: edit text, text to send, files, share links and a file transfer to accept. Its
 * subscriptions are collected in presenter.disposables.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

internal class InitConversationConsumer(internal val presenter: ConvPresenter, private val bundle: Bundle) : Consumer<Boolean> {
    override fun accept(inited: Boolean) {
        if (inited) {
            if (presenter.isSmsType()) {
                // SMS conversations require imConversationData to be set, or the !! operator
                // throws; a null address becomes empty and skips the lookup.
                val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(presenter.imConversationData!!.remoteKey)?: ""
                if (remoteAddress.isNotEmpty()) {
                    presenter.findContactByNumberAsync(remoteAddress)
                }
            } else if (presenter.chatRoom != null) {
                presenter.chatApi.chatRoomApi.isSomebodyTyping(presenter.chatRoom!!.chatKey, presenter.chatRoom!!.id)
                // Only rooms of Kind.ChatRoom get state updates, which must pass
                // ChatRoomStatePredicate, built with this consumer, before reaching
                // ChatRoomStateConsumer.
                if (presenter.chatRoom!!.kind == ChatRoom.Kind.ChatRoom) {
                    presenter.chatApi.chatRoomApi
                            .onChatRoomStateObservable
                            .filter(ChatRoomStatePredicate(this))
                            .subscribe(ChatRoomStateConsumer(this), ChatRoomStateErrorConsumer)
                            .addTo(presenter.disposables)
                }
            }

            Log.d("ConvPresenter", "Init Conversation")
            presenter.firePresenterEvent(ConvPresenter.Events.CLOSE_SEARCH_VIEW)
            // The data provider receives the conversation data and the view is told it changed
            // before any extra below is handled.
            presenter.dataProvider.setChatData(presenter.imConversationData, presenter.chatRoom)
            presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)
            // KEY_TEXT_FOR_TEXT_EDIT defaults to an empty string when absent.
            presenter.prepareInputText(bundle.getString("KEY_TEXT_FOR_TEXT_EDIT", ""))
            // A present but null INPUT_TEXT is only logged; ForwardSelectedMessagesToRunnable puts
            // this key only for non-blank text.
            if (bundle.containsKey("INPUT_TEXT")) {
                val message = bundle.getString("INPUT_TEXT")
                Log.d("ConvPresenter", "Trying to send message")
                if (message == null) {
                    Log.d("ConvPresenter", "Message retrieved from bundle is null. Sending message failed.")
                } else {
                    presenter.sendMessage(message)
                }
            }
            if (bundle.containsKey("FILES_TO_SEND")) {
                val files = bundle.getStringArray("FILES_TO_SEND")
                if (files == null) {
                    CrashInDebug.with("ConvPresenter", "No files to send.")
                } else if (files.isEmpty()) {
                    CrashInDebug.with("ConvPresenter", "No files to send.")
                } else {
                    // Entries for which FileInfo.from returns null are dropped by mapNotNull, so
                    // three strings with one unparsable entry send two files.
                    presenter.sendFiles(files.mapNotNull { FileInfo.from(it) })
                }
            }
            if (bundle.containsKey("KEY_CP_FILE_SHARE_LINKS_TO_SEND")) {
                val links = bundle.getStringArray("KEY_CP_FILE_SHARE_LINKS_TO_SEND")
                if (links == null) {
                    CrashInDebug.with("ConvPresenter", "No links to send.")
                } else if (links.isEmpty()) {
                    CrashInDebug.with("ConvPresenter", "No links to send.")
                } else {
                    // Each link goes out as its own message, in array order.
                    links.forEach {
                        presenter.sendMessage(it)
                    }
                }
            }
            if (bundle.containsKey("ACCEPT_FILE_TRANSFER_MESSAGE_ID")) {
                val messageId = bundle.getLong("ACCEPT_FILE_TRANSFER_MESSAGE_ID")
                // The id must match a stored message; otherwise only an error is logged.
                val message = presenter.imData.getMessageById(messageId)
                if (message == null) {
                    Log.e("ConvPresenter", "Message not forund for id: $messageId")
                } else {
                    presenter.acceptIncomingFileClicked(MessageListItemData(message))
                }
            }

            // Subscribed last, after the extras are handled; removal events must pass
            // ConversationRemovedPredicate before reaching ConversationRemovedConsumer.
            presenter.imData.conversationRemoved
                    .filter(ConversationRemovedPredicate(this))
                    .subscribe(ConversationRemovedConsumer(this), ConversationRemovedErrorConsumer)
                    .addTo(presenter.disposables)
        } else {
            Log.w("ConvPresenter", "Parsing of bundle failed.")
            presenter.cleanAndGoUp()
        }
    }
}
