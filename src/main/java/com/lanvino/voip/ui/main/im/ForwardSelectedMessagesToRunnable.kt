/*
 * Forwards selected messages, files and share links to the chosen buddies when run. If the buddy
 * list is invalid, it only shows a toast. With several buddies it creates a group chat and passes
 * the text to ForwardGroupChatSuccess. With one buddy it fires FORWARD_MESSAGES with a Bundle
 * whose keys match those InitConversationConsumer reads.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

internal class ForwardSelectedMessagesToRunnable(
        internal val presenter: ConvPresenter,
        private val buddyList: MutableCollection<Buddy>,
        private val message: String,
        internal val files: MutableList<FileInfo>,
        internal val cpFileShareLinks: MutableList<String>
) : Runnable {

    override fun run() {
        if (!presenter.isBuddyListValid(buddyList)) {
            presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
        } else {
            var newMessage = message
            val data = Bundle()
            data.putStringArrayList("BUDDY_IDS", ArrayList<String>().apply { addAll(buddyList.map { it.buddyKey }) })
            if (files.isNotEmpty()) {
                // Each FileInfo travels as its asString form and is rebuilt on the other side with
                // FileInfo.from.
                data.putStringArray("FILES_TO_SEND", files.map { it.asString } .toTypedArray())
            }
            if (cpFileShareLinks.isNotEmpty()) {
                data.putStringArray("KEY_CP_FILE_SHARE_LINKS_TO_SEND", cpFileShareLinks.toTypedArray())
            }
            // Text over 1000 characters, for example 1500, is cut by SdkStringCutter.truncate at
            // 1000 and a toast tells the user; both the group and single paths use the cut text.
            if (newMessage.length > 1000) {
                newMessage = SdkStringCutter.truncate(newMessage, 1000)
                presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tMaximumLengthOfMessageReached)
            }
            var type = ChatType.XMPP.typeId
            if (buddyList.isNotEmpty()) {
                if (buddyList.size > 1) {
                    // Several recipients: forward through a newly created group chat
                    presenter.forwardToGroupChatDisposable?.dispose()
                    presenter.forwardToGroupChatDisposable = presenter.chatApi.chatRoomApi.createGroupChat(buddyList.map { it.buddyKey })
                            .subscribe(ForwardGroupChatSuccess(this, newMessage), ForwardGroupChatError)
                    // Ends here, so CONVERSATION_TYPE is never set and FORWARD_MESSAGES is never
                    // fired on this path.
                    return
                } else {
                    // The conversation type follows the account type parsed from the single
                    // buddy's key: Sip gives SIP, SmsApi gives SMS_API, and anything else gives
                    // XMPP.
                    val accountType = Participant(buddyList.first().buddyKey).type
                    type = if (accountType === EAccountType.Sip) {
                        ChatType.SIP.typeId
                    } else {
                        if (accountType === EAccountType.SmsApi) {
                            ChatType.SMS_API.typeId
                        } else {
                            ChatType.XMPP.typeId
                        }
                    }
                }
            }
            // Blank text is left out, so a receiver that checks containsKey sends no empty
            // message.
            if (!newMessage.isBlank()) {
                data.putString("INPUT_TEXT", newMessage)
            }
            data.putInt("CONVERSATION_TYPE", type)
            presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, data)
        }
    }
}
