package com.lanvino.common.controller.im

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ConcurrentHashMap

/**
 * The IM store: one SQLite database with the one-on-one conversations and their messages, and the
 * chat rooms and their messages (through chatRepo). Every change is announced on messageChanged,
 * conversationChanged or conversationRemoved.
 */
class ImData(context: Context, name: String? = DB_NAME) : SQLiteOpenHelper(context, name, null, DB_VERSION) {

    /**
     * A message of that conversation was added or changed; messageId is -1 when several changed.
     */
    data class MessageChange(val conversationId: ConversationId, val messageId: Long)

    private val conversationRemovedSubject: Subject<ImConversationData> = PublishSubject.create<ImConversationData>().toSerialized()
    private val conversationChangedSubject: Subject<ConversationId> = PublishSubject.create<ConversationId>().toSerialized()
    private val messageChangedSubject: Subject<MessageChange> = PublishSubject.create<MessageChange>().toSerialized()

    val conversationRemoved: Observable<ImConversationData> = conversationRemovedSubject
    val conversationChanged: Observable<ConversationId> = conversationChangedSubject
    val messageChanged: Observable<MessageChange> = messageChangedSubject

    val chatRepo = ChatRepo(this)

    /** Conversations whose remote history was fetched to its start (not stored). */
    private val historyComplete = ConcurrentHashMap.newKeySet<ConversationId>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT NOT NULL, " +
                    "display_name TEXT NOT NULL, mod_time INTEGER NOT NULL, type INTEGER NOT NULL, " +
                    "participants TEXT NOT NULL, remote_key TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER NOT NULL, " +
                    "message TEXT NOT NULL, status INTEGER NOT NULL, time INTEGER NOT NULL, mod_time INTEGER NOT NULL, " +
                    "external_id TEXT, remote_address TEXT NOT NULL, xmpp_thread_id TEXT, unique_id TEXT, " +
                    "time_delivered INTEGER NOT NULL DEFAULT 0, time_seen INTEGER NOT NULL DEFAULT 0, file_path TEXT, " +
                    "file_size INTEGER, file_upload INTEGER NOT NULL DEFAULT 0, progress INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL("CREATE INDEX messages_conversation ON messages (conversation_id, time)")
        db.execSQL("CREATE INDEX messages_external_id ON messages (external_id)")
        ChatRepo.createTables(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Opens (and on first use creates) the database. */
    fun open() {
        writableDatabase
    }

    // ---- conversations

    fun getConversation(id: ConversationId): Conversation? = when (id) {
        is ConversationId.OneOnOneId -> getConversationById(id.id)?.let { Conversation.OneOnOne(it) }
        is ConversationId.ChatRoomId -> chatRepo.getChatRoom(id.id)?.let { Conversation.ChatRoom(it) }
    }

    fun getChatRoom(id: Long): ChatRoom? = chatRepo.getChatRoom(id)

    fun getConversationById(id: Long): ImConversationData? =
        queryConversations("id = ?", arrayOf(id.toString())).firstOrNull()

    fun getConversationByRemoteKeyAndType(remoteKey: String, type: Int): ImConversationData? =
        queryConversations("remote_key = ? AND type = ?", arrayOf(remoteKey, type.toString())).firstOrNull()

    /** Conversations not marked deleted, the most recently changed first. */
    fun getConversations(): List<ImConversationData> =
        queryConversations("deleted = 0", emptyArray(), "mod_time DESC")

    fun addConversationBlocking(conversation: ImConversationData) {
        conversation.id = writableDatabase.insertOrThrow("conversations", null, conversationValues(conversation))
        conversationChangedSubject.onNext(ConversationId.OneOnOneId(conversation.id))
    }

    fun updateConversation(conversation: ImConversationData) {
        writableDatabase.update("conversations", conversationValues(conversation), "id = ?", arrayOf(conversation.id.toString()))
        conversationChangedSubject.onNext(ConversationId.OneOnOneId(conversation.id))
    }

    /**
     * Marks the conversation deleted, drops its messages and announces it on conversationRemoved.
     */
    fun removeConversation(conversation: ImConversationData) {
        conversation.isDeleted = true
        writableDatabase.beginTransaction()
        try {
            writableDatabase.update("conversations", conversationValues(conversation), "id = ?", arrayOf(conversation.id.toString()))
            writableDatabase.delete("messages", "conversation_id = ?", arrayOf(conversation.id.toString()))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        conversationRemovedSubject.onNext(conversation)
        messageChangedSubject.onNext(MessageChange(ConversationId.OneOnOneId(conversation.id), -1))
    }

    // ---- messages

    fun getMessageById(id: Long): InstantMessageData? =
        queryMessages("id = ?", arrayOf(id.toString())).firstOrNull()

    fun getMessageByExternalId(externalId: String): InstantMessageData? =
        queryMessages("external_id = ?", arrayOf(externalId)).firstOrNull()

    /** Message ids of the conversation, oldest first. */
    fun getMessageIds(conversationId: Long): List<Long> {
        readableDatabase.rawQuery(
            "SELECT id FROM messages WHERE conversation_id = ? ORDER BY time, id", arrayOf(conversationId.toString())
        ).use { cursor ->
            val ids = ArrayList<Long>(cursor.count)
            while (cursor.moveToNext()) ids.add(cursor.getLong(0))
            return ids
        }
    }

    fun getMessages(conversationId: Long): List<InstantMessageData> =
        queryMessages("conversation_id = ?", arrayOf(conversationId.toString()), "time, id")

    fun getUnreadCount(conversationId: Long): Int {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM messages WHERE conversation_id = ? AND status = ?",
            arrayOf(conversationId.toString(), MessageStatus.INCOMING_UNREAD.toString())
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    fun addMessageBlocking(message: InstantMessageData) {
        message.id = writableDatabase.insertOrThrow("messages", null, messageValues(message))
        touchConversation(message.conversationId, message.modTime)
        messageChangedSubject.onNext(MessageChange(ConversationId.OneOnOneId(message.conversationId), message.id))
    }

    fun updateMessageSynced(message: InstantMessageData) {
        updateMessage(message)
    }

    fun updateMessageSyncedSynchronously(message: InstantMessageData) {
        updateMessage(message)
    }

    fun updateMessage(message: InstantMessageData) {
        writableDatabase.update("messages", messageValues(message), "id = ?", arrayOf(message.id.toString()))
        messageChangedSubject.onNext(MessageChange(ConversationId.OneOnOneId(message.conversationId), message.id))
    }

    fun deleteMessage(message: InstantMessageData) {
        writableDatabase.delete("messages", "id = ?", arrayOf(message.id.toString()))
        messageChangedSubject.onNext(MessageChange(ConversationId.OneOnOneId(message.conversationId), -1))
    }

    /** Drops every stored message of the conversation (the conversation stays). */
    fun clearMessages(conversationId: Long) {
        writableDatabase.delete("messages", "conversation_id = ?", arrayOf(conversationId.toString()))
        historyComplete.remove(ConversationId.OneOnOneId(conversationId))
        messageChangedSubject.onNext(MessageChange(ConversationId.OneOnOneId(conversationId), -1))
    }

    fun isHistoryComplete(id: ConversationId): Boolean = id in historyComplete

    fun setHistoryComplete(id: ConversationId) {
        if (historyComplete.add(id)) messageChangedSubject.onNext(MessageChange(id, -1))
    }

    internal fun notifyMessageChanged(change: MessageChange) {
        messageChangedSubject.onNext(change)
    }

    internal fun notifyConversationChanged(id: ConversationId) {
        conversationChangedSubject.onNext(id)
    }

    private fun touchConversation(conversationId: Long, modTime: Long) {
        val values = ContentValues().apply { put("mod_time", modTime) }
        writableDatabase.update("conversations", values, "id = ? AND mod_time < ?", arrayOf(conversationId.toString(), modTime.toString()))
    }

    private fun queryConversations(selection: String, args: Array<String>, orderBy: String? = null): List<ImConversationData> =
        readableDatabase.query("conversations", null, selection, args, null, null, orderBy).use { cursor ->
            val result = ArrayList<ImConversationData>()
            while (cursor.moveToNext()) result.add(readConversation(cursor))
            result
        }

    private fun queryMessages(selection: String, args: Array<String>, orderBy: String? = null): List<InstantMessageData> =
        readableDatabase.query("messages", null, selection, args, null, null, orderBy).use { cursor ->
            val result = ArrayList<InstantMessageData>()
            while (cursor.moveToNext()) result.add(readMessage(cursor))
            result
        }

    private fun readConversation(c: Cursor) = ImConversationData().apply {
        id = c.getLong(c.getColumnIndexOrThrow("id"))
        accountId = c.getString(c.getColumnIndexOrThrow("account_id"))
        displayName = c.getString(c.getColumnIndexOrThrow("display_name"))
        modTime = c.getLong(c.getColumnIndexOrThrow("mod_time"))
        type = c.getInt(c.getColumnIndexOrThrow("type"))
        participants = c.getString(c.getColumnIndexOrThrow("participants"))
        remoteKey = c.getString(c.getColumnIndexOrThrow("remote_key"))
        isDeleted = c.getInt(c.getColumnIndexOrThrow("deleted")) != 0
    }

    private fun conversationValues(conversation: ImConversationData) = ContentValues().apply {
        put("account_id", conversation.accountId)
        put("display_name", conversation.displayName)
        put("mod_time", conversation.modTime)
        put("type", conversation.type)
        put("participants", conversation.participants)
        put("remote_key", conversation.remoteKey)
        put("deleted", if (conversation.isDeleted) 1 else 0)
    }

    private fun readMessage(c: Cursor) = InstantMessageData().apply {
        id = c.getLong(c.getColumnIndexOrThrow("id"))
        setConversationId(c.getLong(c.getColumnIndexOrThrow("conversation_id")))
        message = c.getString(c.getColumnIndexOrThrow("message"))
        status = c.getInt(c.getColumnIndexOrThrow("status"))
        time = c.getLong(c.getColumnIndexOrThrow("time"))
        modTime = c.getLong(c.getColumnIndexOrThrow("mod_time"))
        externalId = c.getStringOrNull("external_id")
        remoteAddress = c.getString(c.getColumnIndexOrThrow("remote_address"))
        xmppThreadId = c.getStringOrNull("xmpp_thread_id")
        uniqueID = c.getStringOrNull("unique_id")
        timeDelivered = c.getLong(c.getColumnIndexOrThrow("time_delivered"))
        timeSeen = c.getLong(c.getColumnIndexOrThrow("time_seen"))
        filePath = c.getStringOrNull("file_path")
        val sizeIndex = c.getColumnIndexOrThrow("file_size")
        fileSize = if (c.isNull(sizeIndex)) null else c.getLong(sizeIndex)
        isFileUpload = c.getInt(c.getColumnIndexOrThrow("file_upload")) != 0
        progress = c.getInt(c.getColumnIndexOrThrow("progress"))
    }

    private fun messageValues(message: InstantMessageData) = ContentValues().apply {
        put("conversation_id", message.getConversationId())
        put("message", message.message)
        put("status", message.status)
        put("time", message.time)
        put("mod_time", message.modTime)
        put("external_id", message.externalId)
        put("remote_address", message.remoteAddress)
        put("xmpp_thread_id", message.xmppThreadId)
        put("unique_id", message.uniqueID)
        put("time_delivered", message.timeDelivered)
        put("time_seen", message.timeSeen)
        put("file_path", message.filePath)
        put("file_size", message.fileSize)
        put("file_upload", if (message.isFileUpload) 1 else 0)
        put("progress", message.progress)
    }

    companion object {
        const val DB_NAME = "im.db"
        private const val DB_VERSION = 1
    }
}

internal fun Cursor.getStringOrNull(column: String): String? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getString(index)
}
