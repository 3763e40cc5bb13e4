/*
 * Reads and writes the chat_rooms and room_messages tables, which ImData.onCreate creates through
 * createTables, using ImData's database. Every insert or update then notifies ImData, so room
 * changes reach the same observers as one-on-one changes. Rows map to entities by column name, and
 * ids generated by SQLite are written back into the entity passed in.
 */
package com.lanvino.common.controller.im

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState

/** The chat rooms and their messages, in ImData's database. */
class ChatRepo internal constructor(private val imData: ImData) {
    /**
     * The writable handle is used for reads too; SQLiteOpenHelper keeps it open between calls.
     */
    private val db get() = imData.writableDatabase

    fun getChatRoom(id: Long) = rooms("id = ?", id.toString()).firstOrNull()

    /**
     * account_id and room_jid carry no unique constraint, so the first row wins;
     * ChatRoomApi.storeRoom checks here before inserting.
     */
    fun getChatRoomByJid(accountId: String, roomJid: String) = rooms("account_id = ? AND room_jid = ?", accountId, roomJid).firstOrNull()

    fun addChatRoomBlocking(room: ChatRoom) {
        // insertOrThrow throws on failure, so the id is set and the change announced only after a
        // successful insert. The kind is stored as its numeric id and the members as a string.
        room.id = db.insertOrThrow("chat_rooms", null, ContentValues().apply {
            put("account_id", room.accountId); put("kind", room.kind.id); put("name", room.name)
            put("room_jid", room.chatKey.roomJid); put("nickname", room.chatKey.nickname); put("members", room.members.asString())
        })
        imData.notifyConversationChanged(ConversationId.ChatRoomId(room.id))
    }

    fun getMessageByIdSynchronously(id: Long) = messages("id = ?", id.toString()).firstOrNull()

    fun getMessageByExternalId(externalId: String) = messages("external_id = ?", externalId).firstOrNull()

    fun getMessageIds(chatId: Long) = query("room_messages", "chat_id = ?", arrayOf(chatId.toString())) { l("id") }

    fun addMessageBlocking(message: Message) {
        // The id is set before notifying, so the change carries the real row id.
        message.id = db.insertOrThrow("room_messages", null, values(message))
        notifyChanged(message)
    }

    fun updateMessage(message: Message) {
        // The row is matched by message.id, which must come from an earlier insert or read.
        db.update("room_messages", values(message), "id = ?", arrayOf(message.id.toString()))
        notifyChanged(message)
    }

    private fun notifyChanged(m: Message) = imData.notifyMessageChanged(ImData.MessageChange(ConversationId.ChatRoomId(m.chatId), m.id))

    /**
     * read is applied to each row until moveToNext fails; use closes the cursor even when read
     * throws.
     */
    private fun <T> query(table: String, selection: String, args: Array<out String>, read: Cursor.() -> T): List<T> =
        db.query(table, null, selection, args, null, null, null).use { c -> generateSequence { if (c.moveToNext()) c.read() else null }.toList() }

    private fun Cursor.s(column: String) = getString(getColumnIndexOrThrow(column))

    private fun Cursor.l(column: String) = getLong(getColumnIndexOrThrow(column))

    private fun rooms(selection: String, vararg args: String) = query("chat_rooms", selection, args) {
        // Members are parsed together with the row's account id, mirroring how they were written.
        ChatRoom(l("id"), s("account_id"), kind = ChatRoom.Kind.fromId(l("kind").toInt()), name = s("name"),
            chatKey = ChatRoom.ChatKey(s("room_jid"), s("nickname")), members = ChatRoom.Members.fromString(s("account_id"), s("members")))
    }

    private fun messages(selection: String, vararg args: String) = query("room_messages", selection, args) {
        // file_upload comes back as a 0/1 Boolean, and read_state by enum name, so renaming a
        // MessageReadState constant makes valueOf fail on older rows. progress is not a
        // constructor argument, so it is set afterwards.
        Message(l("id"), l("chat_id"), ChatType.typeFromInt(l("type").toInt()), l("status").toInt(), l("time"), l("mod_time"), s("text"),
            s("external_id"), l("file_upload") != 0L, getStringOrNull("file_path"), MessageReadState.valueOf(s("read_state")), s("jid"),
            l("direction").toInt(), getStringOrNull("sender_name")).apply { progress = l("progress").toInt() }
    }

    private fun values(m: Message) = ContentValues().apply {
        put("chat_id", m.chatId); put("type", m.type.typeId); put("status", m.status); put("time", m.time); put("mod_time", m.modTime)
        put("text", m.text); put("external_id", m.externalId); put("file_upload", m.isFileUpload); put("file_path", m.filePath)
        put("read_state", m.readState.name); put("jid", m.jid); put("direction", m.direction); put("sender_name", m.senderName)
        put("progress", m.progress)
    }

    companion object {
        internal fun createTables(db: SQLiteDatabase) {
            // Every column except file_path and sender_name is NOT NULL, so inserting an entity
            // with a null there throws.
            db.execSQL("CREATE TABLE chat_rooms (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT NOT NULL, kind INTEGER NOT NULL, " +
                "name TEXT NOT NULL, room_jid TEXT NOT NULL, nickname TEXT NOT NULL, members TEXT NOT NULL)")
            db.execSQL("CREATE TABLE room_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER NOT NULL, type INTEGER NOT NULL, " +
                "status INTEGER NOT NULL, time INTEGER NOT NULL, mod_time INTEGER NOT NULL, text TEXT NOT NULL, external_id TEXT NOT NULL, " +
                "file_upload INTEGER NOT NULL, file_path TEXT, read_state TEXT NOT NULL, jid TEXT NOT NULL, direction INTEGER NOT NULL, " +
                "sender_name TEXT, progress INTEGER NOT NULL)")
            // Index for loading a room's messages by chat id and time.
            db.execSQL("CREATE INDEX room_messages_chat ON room_messages (chat_id, time)")
        }
    }
}
