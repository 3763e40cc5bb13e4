/*
 * SQLite helper for im.db that creates the one-on-one conversation and message tables plus
 * ChatRepo's room tables. Rows map to entities by column name, and ids generated by SQLite are
 * written back into the entity passed in. Each write emits on a serialized subject: a conversation
 * change, a removal, or a MessageChange, where -1 marks a bulk change. Whether a conversation's
 * remote history is complete is kept only in memory, per instance.
 */
package com.lanvino.common.controller.im

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

/** The IM store: one-on-one conversations and their messages, chat rooms through chatRepo; changes are announced. */
class ImData(context: Context, name: String? = DB_NAME) : SQLiteOpenHelper(context, name, null, 1) {

    /** A message of that conversation was added or changed; messageId is -1 when several changed. */
    data class MessageChange(val conversationId: ConversationId, val messageId: Long)

    private val conversationRemovedSubject = PublishSubject.create<ImConversationData>().toSerialized()
    private val conversationChangedSubject = PublishSubject.create<ConversationId>().toSerialized()
    private val messageChangedSubject = PublishSubject.create<MessageChange>().toSerialized()
    val conversationRemoved: Observable<ImConversationData> = conversationRemovedSubject
    val messageChanged: Observable<MessageChange> = messageChangedSubject

    /**
     * ChatRepo reaches the database only lazily through writableDatabase, so creating it during
     * construction opens nothing.
     */
    val chatRepo = ChatRepo(this)

    /** Conversations whose remote history was fetched to its start. */
    private val historyComplete = ConcurrentHashMap.newKeySet<ConversationId>()

    /**
     * Runs once, when the file is new; putting ChatRepo's tables here keeps both stores in one
     * file under one version.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, display_name TEXT, " +
                "mod_time INTEGER, type INTEGER, participants TEXT, remote_key TEXT, deleted INTEGER)")
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER, message TEXT, " +
                "status INTEGER, time INTEGER, mod_time INTEGER, external_id TEXT, remote_address TEXT, xmpp_thread_id TEXT, " +
                "unique_id TEXT, time_delivered INTEGER, time_seen INTEGER, file_path TEXT, file_size INTEGER, file_upload INTEGER, progress INTEGER)")
        // Serves getMessageByExternalId lookups.
        db.execSQL("CREATE INDEX messages_external_id ON messages (external_id)")
        ChatRepo.createTables(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun open() {
        // Reading writableDatabase creates or opens the file now, rather than on the first query.
        writableDatabase
    }

    fun getConversation(id: ConversationId): Conversation? = when (id) {
        is ConversationId.OneOnOneId -> getConversationById(id.id)?.let { Conversation.OneOnOne(it) }
        is ConversationId.ChatRoomId -> chatRepo.getChatRoom(id.id)?.let { Conversation.ChatRoom(it) }
    }

    fun getChatRoom(id: Long): ChatRoom? = chatRepo.getChatRoom(id)

    /**
     * Rows marked deleted by removeConversation are still returned.
     */
    fun getConversationById(id: Long) = conversations("id = ?", id.toString()).firstOrNull()

    /**
     * The first row wins when several share the key and type.
     */
    fun getConversationByRemoteKeyAndType(remoteKey: String, type: Int) =
        conversations("remote_key = ? AND type = ?", remoteKey, type.toString()).firstOrNull()

    fun addConversationBlocking(conversation: ImConversationData) {
        conversation.id = writableDatabase.insertOrThrow("conversations", null, values(conversation))
        conversationChangedSubject.onNext(ConversationId.OneOnOneId(conversation.id))
    }

    fun updateConversation(conversation: ImConversationData) {
        writableDatabase.update("conversations", values(conversation), "id = ?", arrayOf(conversation.id.toString()))
        conversationChangedSubject.onNext(ConversationId.OneOnOneId(conversation.id))
    }

    /** Marks the conversation deleted, drops its messages and announces it on conversationRemoved. */
    fun removeConversation(conversation: ImConversationData) {
        // Order: the flag is saved first, which announces a conversation change. The messages are
        // then deleted, and finally the removal and a -1 MessageChange make message lists reload.
        // The conversation row itself is kept.
        conversation.isDeleted = true
        updateConversation(conversation)
        writableDatabase.delete("messages", "conversation_id = ?", arrayOf(conversation.id.toString()))
        conversationRemovedSubject.onNext(conversation)
        messageChangedSubject.onNext(MessageChange(ConversationId.OneOnOneId(conversation.id), -1))
    }

    fun getMessageById(id: Long) = messages("id = ?", id.toString()).firstOrNull()

    fun getMessageByExternalId(externalId: String) = messages("external_id = ?", externalId).firstOrNull()

    /** Oldest first. */
    fun getMessageIds(conversationId: Long): List<Long> =
        readableDatabase.rawQuery("SELECT id FROM messages WHERE conversation_id = ? ORDER BY time, id", arrayOf(conversationId.toString()))
            .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }

    fun addMessageBlocking(message: InstantMessageData) {
        message.id = writableDatabase.insertOrThrow("messages", null, values(message))
        // Raises the conversation's mod_time only for a newer message: at 1000, a message of 900
        // leaves 1000 and one of 1200 sets 1200. No conversation change is emitted for this.
        writableDatabase.execSQL("UPDATE conversations SET mod_time = ? WHERE id = ? AND mod_time < ?",
            arrayOf<Any>(message.modTime, message.conversationId, message.modTime))
        notifyMessageChanged(MessageChange(ConversationId.OneOnOneId(message.conversationId), message.id))
    }

    /**
     * Both variants just call updateMessage: the write and the notification happen on the calling
     * thread.
     */
    fun updateMessageSynced(message: InstantMessageData) = updateMessage(message)

    fun updateMessageSyncedSynchronously(message: InstantMessageData) = updateMessage(message)

    fun updateMessage(message: InstantMessageData) {
        writableDatabase.update("messages", values(message), "id = ?", arrayOf(message.id.toString()))
        notifyMessageChanged(MessageChange(ConversationId.OneOnOneId(message.conversationId), message.id))
    }

    /**
     * Lost when a new ImData is made.
     */
    fun isHistoryComplete(id: ConversationId) = id in historyComplete

    fun setHistoryComplete(id: ConversationId) {
        // add returns false when the id is already present, so the notification fires only once
        // per conversation.
        if (historyComplete.add(id)) notifyMessageChanged(MessageChange(id, -1))
    }

    /**
     * ChatRepo uses this too, so room and one-on-one message changes share the messageChanged
     * stream.
     */
    internal fun notifyMessageChanged(change: MessageChange) = messageChangedSubject.onNext(change)

    internal fun notifyConversationChanged(id: ConversationId) = conversationChangedSubject.onNext(id)

    /**
     * read is applied to each row until moveToNext fails; use closes the cursor even when read
     * throws.
     */
    private fun <T> query(table: String, read: (Cursor) -> T, selection: String, vararg args: String): List<T> =
        readableDatabase.query(table, null, selection, args, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) read(c) else null }.toList()
        }

    private fun conversations(selection: String, vararg args: String) = query("conversations", { c ->
        ImConversationData().apply {
            id = c.long("id")
            accountId = c.getStringOrNull("account_id")
            displayName = c.getStringOrNull("display_name")
            modTime = c.long("mod_time")
            type = c.long("type").toInt()
            participants = c.getStringOrNull("participants")
            remoteKey = c.getStringOrNull("remote_key")
            // deleted is written as a Boolean, which SQLite stores as 1 or 0.
            isDeleted = c.long("deleted") != 0L
        }
    }, selection, *args)

    private fun values(c: ImConversationData) = ContentValues().apply {
        put("account_id", c.accountId)
        put("display_name", c.displayName)
        put("mod_time", c.modTime)
        put("type", c.type)
        put("participants", c.participants)
        put("remote_key", c.remoteKey)
        put("deleted", c.isDeleted)
    }

    private fun messages(selection: String, vararg args: String) = query("messages", { c ->
        InstantMessageData().apply {
            id = c.long("id")
            conversationId = c.long("conversation_id")
            message = c.getStringOrNull("message")
            status = c.long("status").toInt()
            time = c.long("time")
            modTime = c.long("mod_time")
            externalId = c.getStringOrNull("external_id")
            remoteAddress = c.getStringOrNull("remote_address")
            xmppThreadId = c.getStringOrNull("xmpp_thread_id")
            uniqueID = c.getStringOrNull("unique_id")
            timeDelivered = c.long("time_delivered")
            timeSeen = c.long("time_seen")
            filePath = c.getStringOrNull("file_path")
            // Read as a string so that a NULL column stays null instead of becoming 0.
            fileSize = c.getStringOrNull("file_size")?.toLong()
            isFileUpload = c.long("file_upload") != 0L
            progress = c.long("progress").toInt()
        }
    }, selection, *args)

    private fun values(m: InstantMessageData) = ContentValues().apply {
        put("conversation_id", m.conversationId)
        put("message", m.message)
        put("status", m.status)
        put("time", m.time)
        put("mod_time", m.modTime)
        put("external_id", m.externalId)
        put("remote_address", m.remoteAddress)
        put("xmpp_thread_id", m.xmppThreadId)
        put("unique_id", m.uniqueID)
        put("time_delivered", m.timeDelivered)
        put("time_seen", m.timeSeen)
        put("file_path", m.filePath)
        // A null fileSize is stored as NULL, which the read above keeps as null.
        put("file_size", m.fileSize)
        put("file_upload", m.isFileUpload)
        put("progress", m.progress)
    }

    companion object {
        /**
         * Default file name; a null name, which the constructor also accepts, makes
         * SQLiteOpenHelper use an in-memory database.
         */
        const val DB_NAME = "im.db"
    }
}

/**
 * getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name.
 */
private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))

/**
 * Checks isNull first, so a NULL column gives null without depending on getString.
 */
internal fun Cursor.getStringOrNull(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }
