package com.lanvino.voip.ui.main.im

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatRoomApi
import com.lanvino.common.controller.im.ChatRoomApi.ChatRoomState
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ImMessageSender
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileUploads
import com.lanvino.common.controller.im.filetransfer.XmppFileTransfers
import com.lanvino.common.controller.im.filetransfer.createConversationMessageForUpload
import com.lanvino.common.controller.im.filetransfer.resizeIfNeeded
import com.lanvino.common.controller.im.remotestorage.FetchMoreMessages
import com.lanvino.common.controller.im.remotestorage.XmppRemoteSync
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.Optional
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

private const val TAG = "ConvPresenter"

// Older messages asked from the remote sync service at a time
private const val SYNC_PAGE_SIZE = 50

/**
 * The presenter of one conversation (one-on-one or chat room). The screen's Bundle says which:
 * `SHOW_ONE_ON_ONE_EXTRA_ID` / `SHOW_CHAT_ROOM_EXTRA_ID` (as the notification intents carry
 * them), or `BUDDY_IDS` with `CONVERSATION_TYPE` (as a forward builds it). The other keys are
 * read by InitConversationConsumer once the conversation is loaded.
 */
class ConvPresenter(private val args: Bundle) : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** data: a string resource id */
        SHOW_TOAST,
        /** data: the Bundle of the conversation to open */
        FORWARD_MESSAGES,
        CLOSE_SEARCH_VIEW,
        CONVERSATION_UPDATED,
        /** data: the draft text for the input field */
        SET_INPUT_TEXT,
        /** data: the new List<MessageListItemData> */
        ITEMS_UPDATED,
        /** The conversation cannot be shown (any more); the host closes the screen. */
        GO_UP
    }

    val imData: ImData = BriaGraph.imData
    val chatApi = ChatApi(BriaGraph.xmppChatApi, ChatRoomApi.instance)
    val disposables = CompositeDisposable()
    private val subscribedDisposables = CompositeDisposable()
    var forwardToGroupChatDisposable: Disposable? = null

    var dataProvider: InstantMessageDataProvider? = InstantMessageDataProvider(imData)
    var imConversationData: ImConversationData? = null
    var chatRoom: ChatRoom? = null

    /** The contact name found for an SMS conversation's number. */
    var contactName: String? = null

    /** Ids of the messages selected for forwarding. */
    val selectedIds = LinkedHashSet<Long>()

    private var isTyping = false

    val title: String
        get() = contactName ?: chatRoom?.name ?: imConversationData?.displayName ?: ""

    override fun onCreate() {
        super.onCreate()
        Single.fromCallable { parseBundle() }
                .subscribe(InitConversationConsumer(this, args), Consumer {
                    CrashInDebug.with(TAG, it)
                    cleanAndGoUp()
                })
                .addTo(disposables)
    }

    override fun onSubscribe() {
        super.onSubscribe()
        dataProvider!!.itemsChanged
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    markIncomingAsRead(it)
                    firePresenterEvent(Events.ITEMS_UPDATED, it)
                }, { CrashInDebug.with(TAG, it) })
                .addTo(subscribedDisposables)
        // Older messages are asked for each time the XMPP remote sync connects.
        XmppRemoteSync.instance.syncStateObservable
                .filter(RemoteSyncConnectedPredicate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fetchMoreMessages() }, XmppSyncErrorConsumer)
                .addTo(subscribedDisposables)
    }

    override fun onUnsubscribe() {
        subscribedDisposables.clear()
        setTyping(false)
        super.onUnsubscribe()
    }

    override fun onDestroy() {
        disposables.clear()
        forwardToGroupChatDisposable?.dispose()
        dataProvider?.dispose()
        super.onDestroy()
    }

    /**
     * Loads the conversation or chat room the Bundle names. False when there is none.
     */
    private fun parseBundle(): Boolean {
        when {
            args.containsKey("SHOW_ONE_ON_ONE_EXTRA_ID") -> {
                val conversation = imData.getConversation(ConversationId.OneOnOneId(args.getLong("SHOW_ONE_ON_ONE_EXTRA_ID")))
                imConversationData = (conversation as? Conversation.OneOnOne)?.entity
            }
            args.containsKey("SHOW_CHAT_ROOM_EXTRA_ID") -> {
                val conversation = imData.getConversation(ConversationId.ChatRoomId(args.getLong("SHOW_CHAT_ROOM_EXTRA_ID")))
                chatRoom = (conversation as? Conversation.ChatRoom)?.entity
            }
            args.containsKey("BUDDY_IDS") -> {
                val buddyKey = args.getStringArrayList("BUDDY_IDS")?.firstOrNull() ?: return false
                imConversationData = getOrPutConversation(buddyKey, args.getInt("CONVERSATION_TYPE", ChatType.XMPP.typeId))
            }
        }
        return imConversationData != null || chatRoom != null
    }

    private fun getOrPutConversation(buddyKey: String, type: Int): ImConversationData? {
        imData.getConversationByRemoteKeyAndType(buddyKey, type)?.let { return it }
        val accountId = BuddyKeyUtils.getAccountIdFromNewBuddyKey(buddyKey)
        val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey)
        if (type != ChatType.XMPP.typeId || accountId == null || remoteAddress == null) {
            Log.w(TAG, "No conversation for $buddyKey of type $type")
            return null
        }
        return chatApi.xmppChatApi.getOrPutConversation(accountId, remoteAddress)
    }

    fun isSmsType(): Boolean {
        val kind = imConversationData?.kind
        return kind == ImConversationData.Kind.Sms || kind == ImConversationData.Kind.SmsApi
    }

    /**
     * Looks the number up in the phone's contacts off the main thread; a found name becomes the
     * title.
     */
    fun findContactByNumberAsync(number: String) {
        Single.fromCallable { Optional.of(findContactName(number)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.isPresent) {
                        contactName = it.value
                        firePresenterEvent(Events.CONVERSATION_UPDATED)
                    }
                }, { CrashInDebug.with(TAG, it) })
                .addTo(disposables)
    }

    private fun findContactName(number: String): String? {
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /**
     * A forward needs at least one buddy, and each buddy key must name a remote address.
     */
    fun isBuddyListValid(list: MutableCollection<Buddy>): Boolean {
        return list.isNotEmpty() && list.all { Participant(it.buddyKey).remoteAddress != null }
    }

    fun prepareInputText(text: String) {
        firePresenterEvent(Events.SET_INPUT_TEXT, text)
    }

    private fun getAccount(conversation: ImConversationData): Account? {
        return BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, EAccountType.Xmpp))
    }

    fun sendMessage(text: String) {
        val room = chatRoom
        if (room != null) {
            chatApi.chatRoomApi.sendMessage(room, text)
            return
        }
        val conversation = imConversationData ?: return
        val account = getAccount(conversation)
        val sdkAccount = account?.sdkXmppAccount
        if (sdkAccount == null) {
            Log.w(TAG, "No XMPP account for ${conversation.accountId}")
            firePresenterEvent(Events.SHOW_TOAST, R.string.tNotSentErrorMessage)
            return
        }
        // An unregistered account stores the message as failed; its error text resends it.
        chatApi.xmppChatApi.sendMessage(Participant(conversation.remoteKey), sdkAccount, text, null,
                account.state == ERegistrationState.Registered)
    }

    /**
     * Sends a failed message again under its stored external id.
     */
    fun resendMessage(item: MessageListItemData) {
        val message = item.message?.let { ConversationMessage.OneOnOne(it) }
                ?: item.roomMessage?.let { ConversationMessage.ChatRoom(it) } ?: return
        if (message.isFileUpload) {
            FileUploads.instance.retry(message.id)
        } else {
            ImMessageSender.sendStoredMessage(message)
        }
    }

    private fun currentConversation(): Conversation? {
        return chatRoom?.let { Conversation.ChatRoom(it) } ?: imConversationData?.let { Conversation.OneOnOne(it) }
    }

    /**
     * Each file becomes an upload message (a large image is first scaled down) and is uploaded.
     */
    fun sendFiles(files: List<FileInfo>) {
        val conversation = currentConversation() ?: return
        val application = BriaGraph.context
        BriaGraph.executor.execute {
            files.forEach { file ->
                try {
                    val toSend = resizeIfNeeded(application, application.contentResolver, file) ?: file
                    FileUploads.instance.startUpload(createConversationMessageForUpload(conversation, toSend))
                } catch (e: Exception) {
                    CrashInDebug.with(TAG, e)
                }
            }
        }
    }

    fun acceptIncomingFileClicked(item: MessageListItemData) {
        item.message?.let { XmppFileTransfers.instance.accept(it) }
    }

    fun declineIncomingFileClicked(item: MessageListItemData) {
        item.message?.let { XmppFileTransfers.instance.decline(it) }
    }

    fun cancelFileTransferClicked(item: MessageListItemData) {
        item.message?.let { XmppFileTransfers.instance.cancel(it) }
    }

    /**
     * Tells the far side when typing starts and stops (one-on-one XMPP only).
     */
    fun setTyping(typing: Boolean) {
        if (typing == isTyping) return
        isTyping = typing
        chatRoom?.let {
            chatApi.chatRoomApi.setComposing(it, typing)
            return
        }
        val conversation = imConversationData ?: return
        val account = getAccount(conversation) ?: return
        chatApi.xmppChatApi.setComposingMessage(conversation, account, typing)
    }

    /**
     * Shown incoming messages are read: the far side gets the read notice.
     */
    private fun markIncomingAsRead(items: List<MessageListItemData>) {
        val conversation = imConversationData ?: return
        items.mapNotNull { it.message }.filter { it.isIncoming && it.status == 10 }.forEach {
            it.status = 11
            imData.updateMessageSynced(it)
            chatApi.xmppChatApi.notifyMessageRead(it.uniqueID ?: it.externalId ?: "", it.xmppThreadId ?: "", conversation.id)
        }
    }

    /**
     * Queues the next page of older messages for the remote sync.
     */
    fun fetchMoreMessages() {
        val conversation = imConversationData ?: return
        val stored = dataProvider?.items?.count { it.message != null } ?: 0
        XmppRemoteSync.instance.queue(FetchMoreMessages(conversation, stored, SYNC_PAGE_SIZE))
    }

    /**
     * Joins the room an invite names and opens it.
     */
    fun joinRoom(item: MessageListItemData) {
        val message = item.message ?: return
        chatApi.chatRoomApi.joinRoom(message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ room ->
                    firePresenterEvent(Events.FORWARD_MESSAGES, Bundle().apply { putLong("SHOW_CHAT_ROOM_EXTRA_ID", room.id) })
                }, { CrashInDebug.with(TAG, it) })
                .addTo(disposables)
    }

    fun onChatRoomStateChanged(state: ChatRoomState) {
        chatRoom = imData.getChatRoom(state.chatRoomId) ?: chatRoom
        dataProvider?.setChatData(imConversationData, chatRoom)
        firePresenterEvent(Events.CONVERSATION_UPDATED)
    }

    fun toggleSelection(id: Long) {
        if (!selectedIds.remove(id)) {
            selectedIds.add(id)
        }
    }

    /**
     * Forwards the selected messages to the buddies: texts joined, local files as files and
     * file-share links as links.
     */
    fun forwardSelectedMessages(buddies: MutableCollection<Buddy>) {
        val items = dataProvider?.items.orEmpty().filter { it.id in selectedIds }
        val links = items.filter { it.fileShareLink != null }.map { it.rawText }
        val files = items.filter { it.fileShareLink == null }.mapNotNull { it.fileInfo }
        val text = items.filter { it.isIncomingText || it.isOutgoingText }.joinToString("\n") { it.rawText }
        selectedIds.clear()
        ForwardSelectedMessagesToRunnable(this, buddies, text, files.toMutableList(), links.toMutableList()).run()
    }

    /**
     * Drops what the conversation set up and asks the host to leave the screen.
     */
    fun cleanAndGoUp() {
        disposables.clear()
        selectedIds.clear()
        firePresenterEvent(Events.GO_UP)
    }
}
