/*
 * Drives one conversation screen. onCreate parses the Bundle into either a one-on-one conversation
 * or a chat room and passes the outcome to InitConversationConsumer. While subscribed, it forwards
 * the data provider's item changes to the view as ITEMS_UPDATED, marking incoming one-on-one
 * messages read along the way. It also fetches older history whenever the remote-sync state passes
 * RemoteSyncConnectedPredicate. Actions go to the chat-room API when chatRoom is set, and
 * otherwise to the XMPP API for imConversationData. subscribed is cleared on unsubscribe,
 * disposables on destroy or cleanAndGoUp.
 */
package com.lanvino.voip.ui.main.im

import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract.PhoneLookup

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.ChatRoomApi
import com.lanvino.common.controller.im.ChatRoomApi.ChatRoomState
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ImMessageSender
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
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.getAvatarAndDisplayName
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/** One conversation or chat room, named by the screen's Bundle; InitConversationConsumer reads its other keys. */
class ConvPresenter(private val args: Bundle) : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        SHOW_TOAST, FORWARD_MESSAGES, CLOSE_SEARCH_VIEW, CONVERSATION_UPDATED, SET_INPUT_TEXT, ITEMS_UPDATED, GO_UP
    }

    val imData = BriaGraph.imData
    val chatApi = ChatApi(BriaGraph.xmppChatApi, ChatRoomApi.instance)
    val disposables = CompositeDisposable()
    /**
     * Holds only the streams that run between onSubscribe and onUnsubscribe; disposables lasts
     * until onDestroy.
     */
    private val subscribed = CompositeDisposable()
    var forwardToGroupChatDisposable: Disposable? = null
    val dataProvider = InstantMessageDataProvider(imData)
    var imConversationData: ImConversationData? = null
    var chatRoom: ChatRoom? = null
    private var contactName: String? = null
    /**
     * Keeps insertion order. Ids are toggled one at a time and cleared after forwarding or
     * leaving.
     */
    val selectedIds = LinkedHashSet<Long>()
    /**
     * The last composing state that was sent, so setTyping only sends changes.
     */
    private var isTyping = false

    /** A looked-up contact, else named as the notifications name it (getAvatarAndDisplayName). */
    val title: String get() = contactName
            ?: conversation?.takeUnless { it is Conversation.OneOnOne && it.entity.kind != ImConversationData.Kind.Xmpp }
                    ?.let { getAvatarAndDisplayName(context, context::getString, it, BriaGraph.xmppBuddies).second }
            ?: imConversationData?.displayName ?: ""

    /**
     * The chat room wins when both are set; the result is null when the Bundle produced neither.
     */
    private val conversation get() = chatRoom?.let { Conversation.ChatRoom(it) } ?: imConversationData?.let { Conversation.OneOnOne(it) }

    override fun onCreate() {
        super.onCreate()
        // The consumer gets the same args plus whether parseBundle found a conversation or room.
        InitConversationConsumer(this, args).accept(parseBundle())
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // Runs on the main thread before changing message status and firing the event.
        dataProvider.itemsChanged.observeOn(AndroidSchedulers.mainThread()).subscribe {
            markIncomingAsRead(it)
            firePresenterEvent(Events.ITEMS_UPDATED, it)
        }.addTo(subscribed)
        XmppRemoteSync.instance.syncStateObservable.filter(RemoteSyncConnectedPredicate).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fetchMoreMessages() }, XmppSyncErrorConsumer).addTo(subscribed)
    }

    override fun onUnsubscribe() {
        // Stops the streams first; setTyping(false) then sends a not-composing state only if
        // composing was last sent.
        subscribed.clear()
        setTyping(false)
        super.onUnsubscribe()
    }

    override fun onDestroy() {
        disposables.clear()
        // Not part of disposables, so it is disposed separately.
        forwardToGroupChatDisposable?.dispose()
        dataProvider.dispose()
        super.onDestroy()
    }

    private fun parseBundle(): Boolean {
        // The first key present wins, so a Bundle with both a one-on-one id and a room id opens
        // the one-on-one.
        when {
            args.containsKey("SHOW_ONE_ON_ONE_EXTRA_ID") ->
                imConversationData = imData.getConversationById(args.getLong("SHOW_ONE_ON_ONE_EXTRA_ID"))
            args.containsKey("SHOW_CHAT_ROOM_EXTRA_ID") -> chatRoom = imData.getChatRoom(args.getLong("SHOW_CHAT_ROOM_EXTRA_ID"))
            args.containsKey("BUDDY_IDS") -> {
                // Only the first buddy id is used; a missing or empty list makes parseBundle
                // return false at once.
                val p = Participant(args.getStringArrayList("BUDDY_IDS")?.firstOrNull() ?: return false)
                val type = args.getInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
                // XMPP with a known account and address fetches or creates the conversation. Any
                // other case looks it up by buddyKey and type, which can leave it null.
                imConversationData = if (type == ChatType.XMPP.typeId && p.accountId != null && p.remoteAddress != null) {
                    chatApi.xmppChatApi.getOrPutConversation(p.accountId, p.remoteAddress)
                } else imData.getConversationByRemoteKeyAndType(p.buddyKey, type)
            }
        }
        // True when either target was resolved.
        return imConversationData != null || chatRoom != null
    }

    /**
     * A null conversation has a null kind and so is not SMS.
     */
    fun isSmsType() = imConversationData?.kind.let { it == ImConversationData.Kind.Sms || it == ImConversationData.Kind.SmsApi }

    /**
     * Runs the contact lookup on io. A match sets contactName, which title prefers. No match makes
     * the Maybe complete empty, so nothing changes. A failing query is only logged.
     */
    fun findContactByNumberAsync(number: String) {
        Maybe.fromCallable<String> {
            context.contentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    arrayOf(PhoneLookup.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            contactName = it
            firePresenterEvent(Events.CONVERSATION_UPDATED)
        }, { Log.w("ConvPresenter", "Contact lookup failed: $it") }).addTo(disposables)
    }

    /**
     * False for an empty list or when any buddy key yields no remote address.
     */
    fun isBuddyListValid(list: MutableCollection<Buddy>) = list.isNotEmpty() && list.all { Participant(it.buddyKey).remoteAddress != null }

    fun prepareInputText(text: String) = firePresenterEvent(Events.SET_INPUT_TEXT, text)

    private fun account(c: ImConversationData) = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(c.accountId, EAccountType.Xmpp))

    /**
     * Room messages go to the chat-room API. Without a conversation, nothing happens. Without an
     * account or SDK account, the send shows a toast instead.
     */
    fun sendMessage(text: String) {
        chatRoom?.let { return chatApi.chatRoomApi.sendMessage(it, text) }
        val conversation = imConversationData ?: return
        val account = account(conversation)
        val sdkAccount = account?.sdkXmppAccount ?: return firePresenterEvent(Events.SHOW_TOAST, R.string.tNotSentErrorMessage)
        // An unregistered account stores the message as not sent; its error text resends it.
        chatApi.xmppChatApi.sendMessage(Participant(conversation.remoteKey), sdkAccount, text, null, account.state == ERegistrationState.Registered)
    }

    fun resendMessage(item: MessageListItemData) {
        // Items carrying neither a one-on-one nor a room message are ignored.
        val message = item.message?.let { ConversationMessage.OneOnOne(it) } ?: item.roomMessage?.let { ConversationMessage.ChatRoom(it) } ?: return
        // Uploads are retried through FileUploads by id; other messages are resent from storage.
        if (message.isFileUpload) FileUploads.instance.retry(message.id) else ImMessageSender.sendStoredMessage(message)
    }

    /** Each file (a large image scaled down first) is uploaded as a file-share message. */
    fun sendFiles(files: List<FileInfo>) {
        // Read once on the caller's thread, so every file in this batch goes to the same
        // conversation.
        val conversation = conversation ?: return
        val app = BriaGraph.context
        BriaGraph.executor.execute {
            files.forEach {
                // Each file fails on its own, so one bad file does not stop the rest; a null from
                // resizeIfNeeded sends the original.
                runCatching {
                    FileUploads.instance.startUpload(createConversationMessageForUpload(conversation, resizeIfNeeded(app, app.contentResolver, it) ?: it))
                }.onFailure { e -> Log.e("ConvPresenter", "Cannot send ${it.name}", e) }
            }
        }
    }

    fun acceptIncomingFileClicked(item: MessageListItemData) {
        // Only one-on-one messages take part; items carrying just a room message are skipped.
        item.message?.let(XmppFileTransfers.instance::accept)
    }

    fun declineIncomingFileClicked(item: MessageListItemData) {
        item.message?.let(XmppFileTransfers.instance::decline)
    }

    fun cancelFileTransferClicked(item: MessageListItemData) {
        item.message?.let(XmppFileTransfers.instance::cancel)
    }

    fun setTyping(typing: Boolean) {
        // Repeated calls with the same value send nothing.
        if (typing == isTyping) return
        isTyping = typing
        chatRoom?.let { return chatApi.chatRoomApi.setComposing(it, typing) }
        val conversation = imConversationData ?: return
        chatApi.xmppChatApi.setComposingMessage(conversation, account(conversation) ?: return, typing)
    }

    private fun markIncomingAsRead(items: List<MessageListItemData>) {
        // Applies only to one-on-one conversations; chat-room items are left as they are.
        val conversation = imConversationData ?: return
        items.mapNotNull { it.message }.filter { it.isIncoming && it.status == MessageStatus.INCOMING_UNREAD }.forEach {
            it.status = 11
            imData.updateMessageSynced(it)
            // The read notice uses uniqueID, else externalId, else an empty string, and likewise
            // an empty thread id when none is set.
            chatApi.xmppChatApi.notifyMessageRead(it.uniqueID ?: it.externalId ?: "", it.xmppThreadId ?: "", conversation.id)
        }
    }

    fun fetchMoreMessages() {
        val conversation = imConversationData ?: return
        // The count skips dividers and bars. With 120 items, 100 of them messages, this queues
        // FetchMoreMessages(conversation, 100, 50).
        XmppRemoteSync.instance.queue(FetchMoreMessages(conversation, dataProvider.items.count { it.message != null }, 50))
    }

    fun joinRoom(item: MessageListItemData) {
        // On success, the room id goes out under SHOW_CHAT_ROOM_EXTRA_ID, the same key parseBundle
        // reads.
        chatApi.chatRoomApi.joinRoom(item.message ?: return).subscribe({ room ->
            firePresenterEvent(Events.FORWARD_MESSAGES, Bundle().apply { putLong("SHOW_CHAT_ROOM_EXTRA_ID", room.id) })
        }, { Log.e("ConvPresenter", "Cannot join", it) }).addTo(disposables)
    }

    fun onChatRoomStateChanged(state: ChatRoomState) {
        // Keeps the previous room if the database has no row for this id.
        chatRoom = imData.getChatRoom(state.chatRoomId) ?: chatRoom
        dataProvider.setChatData(imConversationData, chatRoom)
        firePresenterEvent(Events.CONVERSATION_UPDATED)
    }

    fun toggleSelection(id: Long) {
        // Removes the id if present, otherwise adds it.
        if (!selectedIds.remove(id)) selectedIds.add(id)
    }

    /** Forwards the selected messages: texts joined, local files as files, file-share links as links. */
    fun forwardSelectedMessages(buddies: MutableCollection<Buddy>) {
        // Items follow dataProvider order, not selection order.
        val items = dataProvider.items.filter { it.id in selectedIds }
        val (links, others) = items.partition { it.fileShareLink != null }
        // Text comes from all selected items that are text, link items included; "hi" and "yo"
        // become "hi\nyo".
        val text = items.filter { it.isIncomingText || it.isOutgoingText }.joinToString("\n") { it.rawText }
        // Cleared before the runnable runs, so the screen leaves select mode even if forwarding
        // fails.
        selectedIds.clear()
        ForwardSelectedMessagesToRunnable(this, buddies, text, others.mapNotNull { it.fileInfo }.toMutableList(),
                links.map { it.rawText }.toMutableList()).run()
    }

    fun cleanAndGoUp() {
        // Cancels pending lookups, joins and forwards before GO_UP is fired.
        disposables.clear()
        selectedIds.clear()
        firePresenterEvent(Events.GO_UP)
    }
}
