/*
 * Bridges the SDK's XMPP chat layer and the local message store. Outgoing text goes through
 * sendMessage, while incoming messages and status events arrive through the XmppChatHandler
 * callbacks, and each path writes InstantMessageData and ImConversationData through imData. A
 * copy-on-write cache of XmppChatInfo entries ties each live SDK chat to its account, remote
 * address and stored conversation. Outgoing sends, typing notices and incoming chats fill it, and
 * chat ends, conversation removal and account clearing empty it. Outgoing messages are first
 * stored under a temporary id built from the SDK message handle, then re-keyed to the SDK message
 * id on send success, after which delivery and read events find them by that id.
 */
package com.lanvino.common.controller.im.xmpp

import android.text.TextUtils
import android.util.SparseArray
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.remotestorage.xmppsync.converters.getStanzaFromMessageID
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.util.obfuscatedText
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppChat
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Owns the chat cache and the handle-to-id map; call destroy when done so the conversation-removal
 * subscription made in init stops.
 */
class XmppChatApi(
    private val executor: Executor,
    private val accounts: IAccounts,
    private val imData: ImData,
    private val buddies: Buddies,
    private val isComposingSource: IsComposingSource
) : XmppChatHandler {

    /**
     * Read through the app graph on every access rather than held in a field, so the read-receipt
     * checks in the delivery and read handlers see the current setting.
     */
    private val settings: Settings
        get() = BriaGraph.settings

    /**
     * Builds ids such as "PENDING-42" for SDK handle 42; onSendMessageSuccess replaces them, while
     * on failure they stay on the stored message.
     */
    companion object {
        // Prefix for temporary external ids of outgoing messages
        private const val EXTERNAL_ID_PREFIX = "PENDING"
    }

    private val disposables = CompositeDisposable()
    /**
     * Copy-on-write, so lookups from SDK callbacks and executor tasks iterate a snapshot without
     * ConcurrentModificationException while other threads add or remove entries. onNewChat and
     * onNewMessage add an entry only when the chat object is not already cached.
     */
    private val xmppChatInfos = CopyOnWriteArrayList<XmppChatInfo>()

    // Maps SDK message handles to the message ids reported on send success
    private val mTemporaryOutgoingIds = SparseArray<String>()

    init {
        // Removal is matched by conversation database id. The SDK chat is ended before its cache
        // entry is dropped, so a later send to the same address starts a fresh chat. Errors on the
        // stream are only logged.
        imData.conversationRemoved
            .subscribe({ conv ->
                // If conversation is removed from db we also end and remove the cached chat object
                val deletedChat: XmppChatInfo? =
                    xmppChatInfos.firstOrNull { chatInfo -> chatInfo.imConversationData.id == conv.id }
                if (deletedChat != null) {
                    deletedChat.xmppChat.end()
                    xmppChatInfos.remove(deletedChat)
                }
            }, { Log.e("XmppChatApi", "Conversation deleted with error $it ") }).addTo(disposables)
    }

    /**
     * Clears only the subscription made in init; cached chats and SDK chats are left as they are.
     */
    fun destroy() {
        disposables.clear()
    }

    /**
     * Sends a typing notice for an existing conversation, first creating and starting an SDK chat
     * if none is cached for this conversation id. Returns silently unless the account is
     * registered and has an SDK XMPP account.
     */
    fun setComposingMessage(conversation: ImConversationData, account: Account, isTyping: Boolean) {
        if (account.state != ERegistrationState.Registered) {
            Log.d("XmppChatApi", "Account not registered.")
            return
        }

        val sdkAccount = account.sdkXmppAccount
        if (sdkAccount == null) {
            Log.d("XmppChatApi", "No SDK account.")
            return
        }

        var chat: XmppChat? = xmppChatInfos.firstOrNull { it.imConversationData.id == conversation.id }?.xmppChat

        if (chat == null) {
            // The remote address is recovered from the conversation's remote key, which
            // getOrPutConversation builds from the account and bare JID. An empty result stops
            // here without sending anything.
            val imAdressFromNewBuddyKey = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.getRemoteKey())
            if (imAdressFromNewBuddyKey.isNullOrEmpty()) {
                CrashInDebug.with("XmppChatApi", "No im address for ${conversation.getRemoteKey()}.")
                return
            }

            chat = createSdkChatObjectAndStartChat(
                conversation,
                Jid.fromString(imAdressFromNewBuddyKey),
                sdkAccount
            ).xmppChat
        }

        // In both branches chat now refers to a started chat, either the cached one or the one
        // just created.
        chat.setComposingMessage(if (isTyping) 15 else 0, if (isTyping) 15 else 0)
    }

    /**
     * Returns true once a message has been stored or updated. Returns false when the participant
     * address or text is null, or when an offline attempt finds the message already stored. When
     * externalId names a stored message, that row is resent or left alone rather than inserted
     * again. When isMessageReadyToSend is false, nothing goes to the SDK.
     */
    fun sendMessage(
        participant: Participant,
        xmppAccount: XmppAccount,
        message: String?,
        externalId: String? = null,
        isMessageReadyToSend: Boolean = true
    ): Boolean {
        if (participant.remoteAddress == null || message == null) {
            Log.d("XmppChatApi", "sendMessage: unable to send message")
            return false
        }
        val accountId = getAccountUserAtDomain(xmppAccount)

        // The conversation is created or undeleted before either branch, so even an offline
        // message has a conversation row to point at.
        var conversation = getOrPutConversation(accountId, participant.remoteAddress)
        val currentTime = Date().time

        // A retry passes the id of the stored message. A first send passes null or an id with no
        // match, so msg stays null and a new row is inserted below.
        var msg = if (externalId != null) imData.getMessageByExternalId(externalId) else null
        Log.d("XmppChatApi", "sendMessage: Account connected [$isMessageReadyToSend] - Sending message for the first time [${msg == null}]")

        // The online branch looks the chat up by account and remote address, unlike
        // setComposingMessage, which matches by conversation id. With no match, a new chat is
        // started against the same conversation.
        if (isMessageReadyToSend) {
            // Account connected - send the message and store it with a temporary external id
            val chat = xmppChatInfos.firstOrNull { it.xmppAccount == xmppAccount && it.remoteAddress == participant.remoteAddress }?.xmppChat
                ?: run {
                    Log.d("XmppChatApi", "sendMessage: -> creating chat")
                    createSdkChatObjectAndStartChat(conversation, Jid.fromString(participant.remoteAddress), xmppAccount).xmppChat
                }

            Log.d("XmppChatApi", "Sending message...")

            // The SDK returns an integer handle, not the final message id. The temporary id built
            // from it is how onSendMessageSuccess and onSendMessageFailure find this row again;
            // for example, handle 42 gives "PENDING-42".
            val messageId = chat.sendMessage(message)
            val localExternalId = getTemporaryId(messageId)
            Log.d("XmppChatApi", "Temporary external id is $localExternalId")
            if (msg == null) {
                msg = InstantMessageData.InstantMessageDataBuilder()
                    .setMessage(message)
                    .setConversationId(conversation.id)
                    .setStatus(MessageStatus.OUTGOING_SENDING)
                    .setTime(currentTime).setModTime(currentTime)
                    .setRemoteAddress(participant.remoteAddress)
                    .setExternalId(localExternalId).createInstantMessageData()
                 imData.addMessageBlocking(msg)
            }
            else {
                // A resend reuses the stored row, re-keying it to the new handle's temporary id
                // and setting it back to sending, so the success event for the new handle updates
                // this same row.
                msg.externalId = localExternalId
                msg.status = MessageStatus.OUTGOING_SENDING
                imData.updateMessageSynced(msg)
            }
        } else {
            // Offline path: a first attempt is saved as failed, keyed by its creation time in
            // milliseconds as text (time 100250 gives "100250"), so that id can be passed back as
            // externalId for a later send.
            if (msg == null) {
                msg = InstantMessageData.InstantMessageDataBuilder()
                    .setMessage(message)
                    .setConversationId(conversation.id)
                    .setStatus(MessageStatus.OUTGOING_FAILED)
                    .setTime(currentTime).setModTime(currentTime)
                    .setRemoteAddress(participant.remoteAddress)
                    .setExternalId(currentTime.toString()).createInstantMessageData()
                imData.addMessageBlocking(msg)
            } else {
                // A second offline attempt for an already stored message changes nothing and
                // reports false.
                Log.e("XmppChatApi", "sendMessage: error try to send message for a second time without internet connection")
                return false
            }
        }
        Log.d("XmppChatApi", "sendMessage: return id ${msg?.externalId}")
        return true
    }

    /**
     * Used to store outgoing rows and to look them up in the success and failure handlers, so all
     * three places rely on this one format.
     */
    private fun getTemporaryId(messageId: Int): String {
        return String.format("$EXTERNAL_ID_PREFIX-%s", messageId)
    }

    /**
     * Creates an SDK chat for the account, adds the remote bare address as its participant, caches
     * it with the conversation and then starts it. The entry is already in the cache when start()
     * runs, so handlers that look the chat up by object can find it.
     */
    private fun createSdkChatObjectAndStartChat(
        imConversationData: ImConversationData,
        remoteJid: Jid,
        xmppAccount: XmppAccount
    ): XmppChatInfo {
        val chat = XmppApiChat.get(xmppAccount).newChat()
        Log.d("XmppChatApi", "Created SDK XMPP chat ${chat.handle()} '${remoteJid.userAtDomain}'")
        chat.addParticipant(remoteJid.userAtDomain)

        val xmppChatInfo = XmppChatInfo(chat, remoteJid.userAtDomain, xmppAccount, imConversationData)
        xmppChatInfos.add(xmppChatInfo)

        Log.d("XmppChatApi", "Starting chat ${chat.handle()} '${remoteJid.userAtDomain}'")
        chat.start()

        return xmppChatInfo
    }

    /**
     * Ends and uncaches the chat for this account and bare address; does nothing when no such chat
     * is cached.
     */
    fun endConversation(buddy: String, account: XmppAccount) {
        val xmppChatToEnd = xmppChatInfos.firstOrNull {
            it.xmppAccount == account
                    && it.remoteAddress == buddy
        }

        if (xmppChatToEnd != null) {
            xmppChatToEnd.xmppChat.end()
            xmppChatInfos.remove(xmppChatToEnd)
        }
    }

    /**
     * Sends a read notice through the chat cached for this XMPP conversation id, passing threadID
     * and uniqueID to the SDK as given. The call is skipped with a warning if no chat is cached.
     */
    fun notifyMessageRead(uniqueID: String, threadID: String, conversationId: Long) {
        val chat = xmppChatInfos
            .firstOrNull { (it.imConversationData.isXmpp && it.imConversationData.id == conversationId) }?.xmppChat

        if (chat == null) {
            Log.w("XmppChatApi", "notifyMessageRead: No xmppChat found for threadID=$threadID with conversationID=$conversationId")
            return
        }

        Log.d("XmppChatApi", "notifyMessageRead: called notifyMessageRead2 with threadID=$threadID and uniqueID=$uniqueID")
        chat.notifyMessageRead2(threadID, uniqueID)
    }

    ////// XmppChatHandler implementation

    override fun onNewChat(xmppChat: XmppChat, newChatEvent: XmppChatEvents.NewChatEvent) {
        Log.d("XmppChatApi", "onNewChat handle: ${xmppChat.handle()}")
        // Chats opened by the remote side are accepted and cached on the executor after their
        // conversation has been created or undeleted. A chat object that is already cached is
        // neither accepted again nor added twice.
        executor.execute {
            val conversation = getOrPutConversation(getAccountUserAtDomain(xmppChat), newChatEvent.remote)

            if (xmppChatInfos.none { it.xmppChat == xmppChat }) {
                xmppChat.accept()
                xmppChatInfos.add(
                    XmppChatInfo(
                        xmppChat,
                        newChatEvent.remote,
                        xmppChat.api.account,
                        conversation
                    )
                )
            }
        }
    }

    /**
     * Only drops the cache entry; unlike endConversation and the removal subscription, end() is
     * not called here.
     */
    override fun onChatEnded(xmppChat: XmppChat, chatEndedEvent: XmppChatEvents.ChatEndedEvent) {
        Log.d("XmppChatApi", "ChatEnded ${chatEndedEvent.xmppChatHandle}")
        executor.execute {
            val xmppChatToRemove = xmppChatInfos.firstOrNull {
                it.xmppChat == xmppChat
            }
            if (xmppChatToRemove != null) {
                xmppChatInfos.remove(xmppChatToRemove)
            }
        }
    }

    override fun onNewMessage(xmppChat: XmppChat, newMessageEvent: XmppChatEvents.NewMessageEvent) {
        executor.execute {
            // SDK timestamps come as whole seconds plus a millisecond part. For example, seconds
            // 100 and millisecond 250 give 100250 ms, which is used as both the time and the
            // modification time of the stored message.
            val timeStamp = newMessageEvent.timestamp * 1000L + newMessageEvent.millisecond
            Log.d("XmppChatApi", "OnNewMessage:${newMessageEvent.messageId} time: $timeStamp")

            // The SDK message id becomes the stored external id, which the duplicate check and
            // later lookups depend on, so an event without one is not stored.
            if (TextUtils.isEmpty(newMessageEvent.messageId)) {
                CrashInDebug.with("XmppChatApi", "Message id is empty!")
                return@execute
            }

            // Avoid storing the same message twice
            if (imData.getMessageByExternalId(newMessageEvent.messageId) != null) {
                Log.d("XmppChatApi", "OnNewMessage: message already stored to db! Skipping insert.")
                return@execute
            }

            // Reached only for ids not yet stored, so a repeated event for the same message id
            // inserts nothing. The conversation is keyed by the sender address from the event.
            val conversation: ImConversationData =
                getOrPutConversation(getAccountUserAtDomain(xmppChat), newMessageEvent.from)

            // If this chat object is not cached yet, it is accepted and cached here as well, with
            // the same duplicate guard as onNewChat.
            if (xmppChatInfos.none { it.xmppChat == xmppChat }) {
                xmppChat.accept()
                xmppChatInfos.add(
                    XmppChatInfo(
                        xmppChat,
                        newMessageEvent.from,
                        xmppChat.api.account,
                        conversation
                    )
                )
            }

            val newMessage = InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.id)
                .setRemoteAddress(newMessageEvent.from)
                .setStatus(MessageStatus.INCOMING_UNREAD)
                .setMessage(newMessageEvent.messageContent)
                .setExternalId(newMessageEvent.messageId)
                .setTime(timeStamp)
                .setModTime(timeStamp)
                .setXmppThreadId(newMessageEvent.threadId).createInstantMessageData()

            // The unique id comes from the SDK's remote-sync mapping of message id and thread id;
            // notifyMessageRead later hands a uniqueID and thread id back to the chat.
            newMessage.uniqueID =
                xmppChat.GetRemoteSyncUniqueID2(newMessageEvent.messageId, newMessageEvent.threadId)

            Log.d("XmppChatApi", "Incoming message: ${newMessage.obfuscatedText} extId: ${newMessage.externalId}")
            imData.addMessageBlocking(newMessage)
        }
    }

    /**
     * Runs on the calling thread, not the executor, and ignores events for chats that are not
     * cached. Only state value 2 is reported as composing; any other value is reported as not
     * composing.
     */
    override fun onIsComposingMessage(
        xmppChat: XmppChat,
        isComposingMessageEvent: XmppChatEvents.IsComposingMessageEvent
    ) {
        Log.d("XmppChatApi", "onComposing")
        val chatInfo = xmppChatInfos.firstOrNull { it.xmppChat == xmppChat }

        if (chatInfo != null) {
            isComposingSource.setIsComposing(
                ConversationId.OneOnOneId(chatInfo.imConversationData.id),
                isComposingMessageEvent.state == 2)
        }
    }

    override fun onSendMessageSuccess(xmppChat: XmppChat, event: XmppChatEvents.SendMessageSuccessEvent) {
        // Replace the temporary external id with the message id reported by the SDK
        Log.d("XmppChatApi", "onSendMessageSuccess: messageId=${event.messageId} handleId=${event.message}")
        executor.execute {
            // The handle-to-id entry recorded here is what onMessageDeliveryError uses to find the
            // row, since that event is keyed by handle. This map is written and read only inside
            // executor tasks of this class.
            mTemporaryOutgoingIds.put(event.message, event.messageId)
            // Matches rows stored by sendMessage under "PENDING-<handle>", then re-keys the row to
            // the SDK message id, which delivery and read events use. A success for a handle with
            // no such row only records the mapping.
            val msg = imData.getMessageByExternalId(getTemporaryId(event.message))
            if (msg != null) {
                msg.status = MessageStatus.OUTGOING_SENT
                msg.externalId = event.messageId
                msg.xmppThreadId = event.threadId
                msg.uniqueID = xmppChat.GetRemoteSyncUniqueID2(event.messageId, event.threadId)
                imData.updateMessageSyncedSynchronously(msg)
                Log.d("XmppChatApi", "onSendMessageSuccess: message is updated to OUTGOING_SENT state")
            }
        }
    }

    override fun onSendMessageFailure(
        xmppChat: XmppChat,
        sendMessageFailureEvent: XmppChatEvents.SendMessageFailureEvent
    ) {
        Log.d("XmppChatApi", "onSendMessageFailure: ${sendMessageFailureEvent.message}")
        executor.execute {
            // Failure is matched the same way as success, but the row keeps its temporary id and
            // only becomes failed.
            val msg = imData.getMessageByExternalId(getTemporaryId(sendMessageFailureEvent.message))
            if (msg != null) {
                msg.status = MessageStatus.OUTGOING_FAILED
                imData.updateMessageSynced(msg)
            }
        }
    }

    override fun onMessageDelivered(
        xmppChat: XmppChat,
        event: XmppChatEvents.MessageDeliveredEvent
    ) {
        // With read receipts off, delivery events are ignored before any work is queued.
        if(!settings.getBool(ESetting.FeatureReadReceipts)){
            return
        }

        Log.d("XmppChatApi", "onMessageDelivered: messageId=${event.messageId} handleId=${event.message}")
        executor.execute {
            // Looked up by the final SDK message id, so this matches only rows already re-keyed by
            // onSendMessageSuccess or stored under that id.
            val msg = imData.getMessageByExternalId(event.messageId)
            if (msg != null) {
                msg.status = MessageStatus.OUTGOING_DELIVERED
                msg.timeDelivered = event.timestamp * 1000L + event.millisecond
                imData.updateMessageSyncedSynchronously(msg)
                Log.d("XmppChatApi", "onMessageDelivered: message is updated to OUTGOING_DELIVERED state")
            }
        }
    }

    override fun onMessageDeliveryError(
        xmppChat: XmppChat,
        messageDeliveryErrorEvent: XmppChatEvents.MessageDeliveryErrorEvent
    ) {
        Log.d("XmppChatApi", "onMessageDeliveryError: ${messageDeliveryErrorEvent.messageDeliveryStatus}")
        executor.execute {
            // Uses the handle-to-id entry recorded by onSendMessageSuccess; an error for a handle
            // with no recorded success is ignored.
            val externalId = mTemporaryOutgoingIds.get(messageDeliveryErrorEvent.message)
            if (externalId != null) {
                val msg = imData.getMessageByExternalId(externalId)
                if (msg != null) {
                    Log.d("XmppChatApi", "onMessageDeliveryError: ${msg.obfuscatedText} extId: ${msg.externalId}")
                    msg.status = MessageStatus.OUTGOING_DELIVERY_ERROR
                    imData.updateMessageSynced(msg)
                }
            }
        }
    }

    override fun onMessageDisplayed(
        xmppChat: XmppChat,
        messageDisplayedEvent: XmppChatEvents.MessageDisplayedEvent
    ) {
        Log.d("XmppChatApi", "onMessageDisplayed: ")
    }

    override fun onMessageRead(xmppChat: XmppChat, event: XmppChatEvents.MessageReadEvent) {
        if(!settings.getBool(ESetting.FeatureReadReceipts)){
            return
        }
        Log.d("XmppChatApi", "onMessageRead: messageId=${event.messageId}")
        executor.execute {
            // A null message id is ignored. The id is converted with getStanzaFromMessageID before
            // lookup, unlike in the delivered handler, which uses the id directly.
            event.messageId?.let {messageID->
                val stanzaFromMessageID = getStanzaFromMessageID(messageID)
                val msg = imData.getMessageByExternalId(stanzaFromMessageID)
                if (msg != null) {
                    msg.status = MessageStatus.OUTGOING_SEEN
                    msg.timeSeen = event.timestamp * 1000L + event.millisecond
                    // A read receipt without an earlier delivery stamp fills in the delivered time
                    // too; for example, timeDelivered 0 and seen time 100250 give 100250 for both.
                    // When the event is marked delayed, or carries no flag, the delivered time is
                    // left unchanged.
                    if (msg.timeDelivered == 0L && event.isDelayedDelivery == false) {
                        // If DELIVERED is not present - use SEEN time
                        msg.timeDelivered = msg.timeSeen
                    }
                    imData.updateMessageSyncedSynchronously(msg)
                    Log.d("XmppChatApi", "onMessageRead: message is updated to OUTGOING_SEEN state")
                }
            }
        }
    }

    override fun onNotifyMessageDeliveredSuccess(
        xmppChat: XmppChat,
        notifyMessageDeliveredSuccessEvent: XmppChatEvents.NotifyMessageDeliveredSuccessEvent
    ) {
        Log.d("XmppChatApi", "onNotifyMessageDeliveredSuccess: ")
    }

    override fun onNotifyMessageDisplayedSuccess(
        xmppChat: XmppChat,
        notifyMessageDisplayedSuccessEvent: XmppChatEvents.NotifyMessageDisplayedSuccessEvent
    ) {
        Log.d("XmppChatApi", "onNotifyMessageDisplayedSuccess: ")
    }

    override fun onValidateChatHandleResult(
        xmppChat: XmppChat,
        validateChatHandleResultEvent: XmppChatEvents.ValidateChatHandleResultEvent
    ) {
        Log.d("XmppChatApi", "onValidateChatHandleResult: ")
    }

    override fun onError(xmppChat: XmppChat, errorEvent: XmppChatEvents.ErrorEvent) {
        Log.d("XmppChatApi", "onError: " + errorEvent.errorText)
    }

    /**
     * Finds the XMPP conversation for the key built from the account and bare JID. It creates the
     * conversation when missing, or clears its deleted flag when soft-deleted, then returns the
     * found or added row. A new conversation takes the display name of the buddy with that key if
     * one exists, otherwise an empty name, and lists the key as its participant.
     */
    fun getOrPutConversation(accountUserAtDomain: String, bareJid: String): ImConversationData {
        val conversationKey =
            BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountUserAtDomain, bareJid)
        var conversation: ImConversationData? = imData.getConversationByRemoteKeyAndType(
            conversationKey,
            ChatType.XMPP.typeId
        )
        if (conversation == null) {
            val buddy = buddies.getBuddyByNewKey(conversationKey)
            conversation = ImConversationData.ImConversationDataBuilder()
                .setAccountId(accountUserAtDomain)
                .setDisplayName(buddy?.formattedNames?.nameForDisplay ?: "")
                .setModTime(Date().time)
                .setType(ChatType.XMPP.typeId)
                .setParticipants(conversationKey)
                .setRemoteKey(conversationKey).createImConversationData()

            imData.addConversationBlocking(conversation)
        } else if (conversation.isDeleted) {
            conversation.isDeleted = false
            imData.updateConversation(conversation)
        }
        return conversation
    }

    /**
     * Removes every cached chat of the account with one removeAll; the SDK chats are not ended
     * here. Collecting the entries first keeps the removal to a single copy of the list.
     */
    fun clearCacheForAccount(xmppAccount: XmppAccount) {
        val chatsToDelete = ArrayList<XmppChatInfo>()

        for (xmppChatInfo in xmppChatInfos) {
            if (xmppChatInfo.xmppAccount == xmppAccount) {
                chatsToDelete.add(xmppChatInfo)
            }
        }

        xmppChatInfos.removeAll(chatsToDelete)
    }


}
