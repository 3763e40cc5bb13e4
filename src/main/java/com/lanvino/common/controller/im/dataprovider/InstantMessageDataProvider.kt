/*
 * Keeps the messages of the current conversation or chat room in memory, sorted by time, and turns
 * them into the published item list. setChatData loads every message on the single Rx scheduler
 * and fixes the unread bar. After that, messageChanged events for the current conversation either
 * reload everything (negative message id) or patch one message. Each change passes through
 * setMessages, which sorts, and then publish, which builds the filtered list or the list with
 * dividers and pushes it to items and itemsChanged. Changing filterText republishes from the
 * messages in memory without reloading.
 */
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
 * The messages of one conversation or chat room as list items by time, with date dividers, unread bar, group chat
 * header and no-more-messages divider; with a filter text only the matching messages. itemsChanged emits each new list.
 */
class InstantMessageDataProvider(val imData: ImData) {
    /**
     * Set by setChatData; when both this and chatRoom are set, the one-on-one conversation wins in
     * currentId, load and update.
     */
    var imConversationData: ImConversationData? = null
        private set
    var chatRoom: ChatRoom? = null
        private set
    /**
     * Setting it republishes on the caller's thread; a blank value brings back the full list with
     * dividers.
     */
    var filterText = ""
        set(value) {
            field = value
            publish()
        }

    /**
     * Written by publish, which may run on the Rx single thread; volatile so readers on other
     * threads see the latest list.
     */
    @Volatile
    var items: List<MessageListItemData> = emptyList()
        private set
    /**
     * A BehaviorSubject, so a new subscriber of itemsChanged gets the last published list at once.
     */
    private val subject = BehaviorSubject.create<List<MessageListItemData>>()
    val itemsChanged: Observable<List<MessageListItemData>> = subject

    @Volatile
    private var messages: List<MessageListItemData> = emptyList()
    /** Stays before the first message that was unread when the conversation was loaded. */
    private var unreadBar: MessageListItemData.UnreadMessagesBar? = null
    private val disposables = CompositeDisposable()
    private val factory by lazy { MessageListItemFactory(BriaGraph.context, { BriaGraph.fileDownloads }, { FileUploads.instance }) }

    init {
        // Events are handled on the same single scheduler that setChatData loads on, so loads and
        // updates run one at a time.
        imData.messageChanged.observeOn(Schedulers.single())
            .filter { it.conversationId == currentId() }
            .subscribe({ if (it.messageId < 0) setMessages(load()) else update(it.messageId) }, { CrashInDebug.with(TAG, it) })
            .addTo(disposables)
    }

    /**
     * The chat data is replaced at once but loaded later; until the load ends, items still holds
     * the previous list. For example, three INCOMING_UNREAD messages give a bar with count 3 at
     * the oldest one's time.
     */
    fun setChatData(conversation: ImConversationData?, chatRoom: ChatRoom?) {
        imConversationData = conversation
        this.chatRoom = chatRoom
        Single.fromCallable { load() }.subscribeOn(Schedulers.single()).subscribe({ loaded ->
            val unread = loaded.filter { it.status == MessageStatus.INCOMING_UNREAD }
            unreadBar = unread.minByOrNull { it.time }?.let { MessageListItemData.UnreadMessagesBar(unread.size, it.time) }
            setMessages(loaded)
        }, { CrashInDebug.with(TAG, it) }).addTo(disposables)
    }

    fun dispose() = disposables.dispose()

    /**
     * Null when neither is set.
     */
    private fun currentId() = imConversationData?.let { ConversationId.OneOnOneId(it.id) } ?: chatRoom?.let { ConversationId.ChatRoomId(it.id) }

    /**
     * Blocks its thread until every id has been fetched; callers run it on the single scheduler.
     */
    private fun load(): List<MessageListItemData> {
        val conversation = imConversationData
        val room = chatRoom
        return when {
            conversation != null -> Observable.fromCallable { imData.getMessageIds(conversation.id) }
                .flatMapIterable(InstantMessageIdsIterableFunction).concatMapMaybe(InstantMessageByIdFunction(this))
                .map { factory.create(it!!, conversation) }.toList().blockingGet()
            room != null -> Observable.fromCallable { imData.chatRepo.getMessageIds(room.id) }
                .flatMapIterable(MessageIdsIterableFunction).concatMapMaybe(MessageByIdFunction(this))
                .map { factory.create(it!!, room) }.toList().blockingGet()
            else -> emptyList()
        }
    }

    /** One added or changed message, replaced or added; a deleted one dropped. */
    private fun update(messageId: Long) {
        val conversation = imConversationData
        val room = chatRoom
        // A message that no longer loads yields blockingGet's empty default, so its old item is
        // just removed.
        val changed: List<MessageListItemData> = when {
            conversation != null -> Maybe.just(messageId).flatMap(InstantMessageByIdFunction(this))
                .map { InstantMessageListFunction.apply(it!!).map { m -> factory.create(m, conversation) } }.blockingGet(emptyList())
            room != null -> Maybe.just(messageId).flatMap(MessageByIdFunction(this))
                .map { MessageListFunction.apply(it!!).map { m -> factory.create(m, room) } }.blockingGet(emptyList())
            else -> emptyList()
        }
        // Items with this id are dropped and the new ones appended; setMessages re-sorts, so where
        // they are appended does not matter.
        setMessages(messages.filter { it.id != messageId } + changed)
    }

    private fun setMessages(list: List<MessageListItemData>) {
        messages = list.sortedWith(MessageTimeComparator())
        publish()
    }

    /**
     * Synchronized because it runs both on the single scheduler and from the filterText setter on
     * the caller's thread.
     */
    @Synchronized
    private fun publish() {
        val text = filterText
        // A filter shows only matching non-local messages, with no dividers, headers or unread
        // bar.
        items = if (text.isNotBlank()) {
            val tokens = QueryFilter.getQueryTokens(StringCharSequenceFunction(text).toString())
            val filter = QueryFilter(BriaGraph.branding.colorBrandTint)
            messages.filter { !it.isLocalMessage && filter.isMatch(MessageRawTextFunction(it), tokens) }
        } else withDividers()
        subject.onNext(items)
    }

    private fun withDividers(): List<MessageListItemData> {
        val result = ArrayList<MessageListItemData>()
        if (currentId()?.let(imData::isHistoryComplete) == true) result += MessageListItemData.NoMoreMessagesDivider
        if (chatRoom?.kind == ChatRoom.Kind.GroupChat) result += MessageListItemData.GroupChatHeader
        var bar = unreadBar
        // -1 never equals a real day key, so the first message always gets a date divider.
        var day = -1
        for (item in messages) {
            // DAY_OF_YEAR is at most 366, so year*400+day is unique per calendar day in the device
            // time zone; the last day of year Y gives Y*400+365 or 366, the first of Y+1 gives
            // Y*400+401.
            val itemDay = Calendar.getInstance().run {
                timeInMillis = item.time
                get(Calendar.YEAR) * 400 + get(Calendar.DAY_OF_YEAR)
            }
            if (itemDay != day) result += MessageListItemData.DateDivider(item.time)
            day = itemDay
            // The bar is inserted once, just before the first message at or after its time; it is
            // cleared here, so later messages with the same time do not repeat it.
            if (bar != null && item.time >= bar.time) {
                result += bar
                bar = null
            }
            result += item
        }
        return result
    }
}
