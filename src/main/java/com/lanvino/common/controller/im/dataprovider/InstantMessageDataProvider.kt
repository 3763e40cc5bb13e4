package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.filetransfer.FileUploads
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Calendar

private const val TAG = "InstantMessageDataProvider"

/**
 * The messages of one conversation or chat room as list items, sorted by time, with the date
 * dividers, the unread bar, the group chat header and the no-more-messages divider where they
 * belong; with a filter text, only the matching messages. itemsChanged emits the new list after
 * setChatData and after every stored change of that conversation's messages.
 */
class InstantMessageDataProvider(val imData: ImData) {

    var imConversationData: ImConversationData? = null
        private set
    var chatRoom: ChatRoom? = null
        private set

    /** "" shows every message; otherwise only the messages whose text matches it. */
    var filterText: String = ""
        set(value) {
            field = value
            publish()
        }

    @Volatile
    var items: List<MessageListItemData> = emptyList()
        private set

    private val subject = BehaviorSubject.create<List<MessageListItemData>>()
    val itemsChanged: Observable<List<MessageListItemData>> = subject

    /** The message items only, sorted by time. */
    @Volatile
    private var messages: List<MessageListItemData> = emptyList()
    private val disposables = CompositeDisposable()
    private val factory by lazy { MessageListItemFactory(BriaGraph.context, { BriaGraph.fileDownloads }, { FileUploads.instance }) }

    init {
        imData.messageChanged
            .observeOn(Schedulers.single())
            .filter { it.conversationId == currentId() }
            .subscribe({ change ->
                if (change.messageId < 0) reload() else update(change.messageId)
            }, { CrashInDebug.with(TAG, it) })
            .addTo(disposables)
    }

    fun setChatData(conversation: ImConversationData?, chatRoom: ChatRoom?) {
        this.imConversationData = conversation
        this.chatRoom = chatRoom
        Single.fromCallable { load() }
            .subscribeOn(Schedulers.single())
            .subscribe({ loaded -> setMessages(loaded) }, { CrashInDebug.with(TAG, it) })
            .addTo(disposables)
    }

    fun dispose() {
        disposables.dispose()
    }

    private fun currentId(): ConversationId? =
        imConversationData?.let { ConversationId.OneOnOneId(it.id) } ?: chatRoom?.let { ConversationId.ChatRoomId(it.id) }

    private fun reload() {
        setMessages(load())
    }

    /** Every message of the conversation, read one by one through the id functions. */
    private fun load(): List<MessageListItemData> {
        val conversation = imConversationData
        val room = chatRoom
        return when {
            conversation != null -> Observable.fromCallable { imData.getMessageIds(conversation.id) }
                .flatMapIterable(InstantMessageIdsIterableFunction)
                .concatMapMaybe(InstantMessageByIdFunction(this))
                .map { factory.create(it!!, conversation) }
                .toList().blockingGet()
            room != null -> Observable.fromCallable { imData.chatRepo.getMessageIds(room.id) }
                .flatMapIterable(MessageIdsIterableFunction)
                .concatMapMaybe(MessageByIdFunction(this))
                .map { factory.create(it!!, room) }
                .toList().blockingGet()
            else -> emptyList()
        }
    }

    /** One added or changed message: replaced in place or added. */
    private fun update(messageId: Long) {
        val conversation = imConversationData
        val room = chatRoom
        val changed: List<MessageListItemData> = when {
            conversation != null -> Maybe.just(messageId).flatMap(InstantMessageByIdFunction(this))
                .map { InstantMessageListFunction.apply(it!!) }
                .map { list -> list.map { factory.create(it, conversation) } }
                .blockingGet(emptyList())
            room != null -> Maybe.just(messageId).flatMap(MessageByIdFunction(this))
                .map { MessageListFunction.apply(it!!) }
                .map { list -> list.map { factory.create(it, room) } }
                .blockingGet(emptyList())
            else -> emptyList()
        }
        if (changed.isEmpty()) {
            setMessages(messages.filter { it.id != messageId })
        } else {
            setMessages(messages.filter { old -> changed.none { it.id == old.id } } + changed)
        }
    }

    private fun setMessages(list: List<MessageListItemData>) {
        messages = list.sortedWith(MessageTimeComparator())
        publish()
    }

    @Synchronized
    private fun publish() {
        val text = filterText
        val result = if (text.isNotBlank()) filtered(text) else withDividers()
        items = result
        subject.onNext(result)
    }

    private fun filtered(text: String): List<MessageListItemData> {
        val tokens = QueryFilter.getQueryTokens(StringCharSequenceFunction(text).toString())
        val filter = QueryFilter(BriaGraph.branding.colorBrandTint)
        return messages.filter { !it.isLocalMessage && filter.isMatch(MessageRawTextFunction(it), tokens) }
    }

    private fun withDividers(): List<MessageListItemData> {
        val result = ArrayList<MessageListItemData>()
        val id = currentId()
        if (id != null && imData.isHistoryComplete(id)) result.add(MessageListItemData.NoMoreMessagesDivider)
        if (chatRoom?.kind == ChatRoom.Kind.GroupChat) result.add(MessageListItemData.GroupChatHeader)
        val unread = messages.count { it.status == MessageStatus.INCOMING_UNREAD }
        var unreadBarAdded = false
        var previous: MessageListItemData? = null
        for (item in messages) {
            if (previous == null || !sameDay(previous.time, item.time)) {
                result.add(MessageListItemData.DateDivider(item.time))
            }
            if (!unreadBarAdded && item.status == MessageStatus.INCOMING_UNREAD) {
                result.add(MessageListItemData.UnreadMessagesBar(unread, item.time))
                unreadBarAdded = true
            }
            result.add(item)
            previous = item
        }
        return result
    }

    private fun sameDay(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }
}
