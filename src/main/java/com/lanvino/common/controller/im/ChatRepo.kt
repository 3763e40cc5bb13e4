package com.lanvino.common.controller.im

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState

/**
 * The chat rooms and their messages, in ImData's database.
 */
class ChatRepo internal constructor(private val imData: ImData) {

    fun getChatRoom(id: Long): ChatRoom? = queryRooms("id = ?", arrayOf(id.toString())).firstOrNull()

    fun getChatRoomByJid(accountId: String, roomJid: String): ChatRoom? =
        queryRooms("account_id = ? AND room_jid = ?", arrayOf(accountId, roomJid)).firstOrNull()

    fun getChatRooms(): List<ChatRoom> = queryRooms(null, null)

    fun addChatRoomBlocking(room: ChatRoom) {
        room.id = imData.writableDatabase.insertOrThrow("chat_rooms", null, roomValues(room))
        imData.notifyConversationChanged(ConversationId.ChatRoomId(room.id))
    }

    fun updateChatRoom(room: ChatRoom) {
        imData.writableDatabase.update("chat_rooms", roomValues(room), "id = ?", arrayOf(room.id.toString()))
        imData.notifyConversationChanged(ConversationId.ChatRoomId(room.id))
    }

    fun getMessageByIdSynchronously(id: Long): Message? = queryMessages("id = ?", arrayOf(id.toString())).firstOrNull()

    fun getMessageByExternalId(externalId: String): Message? =
        queryMessages("external_id = ?", arrayOf(externalId)).firstOrNull()

    /** Message ids of the room, oldest first. */
    fun getMessageIds(chatId: Long): List<Long> {
        imData.readableDatabase.rawQuery(
            "SELECT id FROM room_messages WHERE chat_id = ? ORDER BY time, id", arrayOf(chatId.toString())
        ).use { cursor ->
            val ids = ArrayList<Long>(cursor.count)
            while (cursor.moveToNext()) ids.add(cursor.getLong(0))
            return ids
        }
    }

    fun addMessageBlocking(message: Message) {
        message.id = imData.writableDatabase.insertOrThrow("room_messages", null, messageValues(message))
        imData.notifyMessageChanged(ImData.MessageChange(ConversationId.ChatRoomId(message.chatId), message.id))
    }

    fun updateMessage(message: Message) {
        imData.writableDatabase.update("room_messages", messageValues(message), "id = ?", arrayOf(message.id.toString()))
        imData.notifyMessageChanged(ImData.MessageChange(ConversationId.ChatRoomId(message.chatId), message.id))
    }

    private fun queryRooms(selection: String?, args: Array<String>?): List<ChatRoom> =
        imData.readableDatabase.query("chat_rooms", null, selection, args, null, null, "id").use { cursor ->
            val result = ArrayList<ChatRoom>()
            while (cursor.moveToNext()) result.add(readRoom(cursor))
            result
        }

    private fun queryMessages(selection: String, args: Array<String>): List<Message> =
        imData.readableDatabase.query("room_messages", null, selection, args, null, null, "time, id").use { cursor ->
            val result = ArrayList<Message>()
            while (cursor.moveToNext()) result.add(readMessage(cursor))
            result
        }

    private fun readRoom(c: Cursor): ChatRoom {
        val self = c.getString(c.getColumnIndexOrThrow("account_id"))
        return ChatRoom(
            id = c.getLong(c.getColumnIndexOrThrow("id")),
            accountId = self,
            type = c.getInt(c.getColumnIndexOrThrow("type")),
            kind = ChatRoom.Kind.fromId(c.getInt(c.getColumnIndexOrThrow("kind"))),
            name = c.getString(c.getColumnIndexOrThrow("name")),
            chatKey = ChatRoom.ChatKey(c.getString(c.getColumnIndexOrThrow("room_jid")), c.getString(c.getColumnIndexOrThrow("nickname"))),
            members = ChatRoom.Members.fromString(self, c.getString(c.getColumnIndexOrThrow("members"))),
            joined = c.getInt(c.getColumnIndexOrThrow("joined")) != 0
        )
    }

    private fun roomValues(room: ChatRoom) = ContentValues().apply {
        put("account_id", room.accountId)
        put("type", room.type)
        put("kind", room.kind.id)
        put("name", room.name)
        put("room_jid", room.chatKey.roomJid)
        put("nickname", room.chatKey.nickname)
        put("members", room.members.asString())
        put("joined", if (room.joined) 1 else 0)
    }

    private fun readMessage(c: Cursor) = Message(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        chatId = c.getLong(c.getColumnIndexOrThrow("chat_id")),
        type = ChatType.typeFromInt(c.getInt(c.getColumnIndexOrThrow("type"))),
        status = c.getInt(c.getColumnIndexOrThrow("status")),
        time = c.getLong(c.getColumnIndexOrThrow("time")),
        modTime = c.getLong(c.getColumnIndexOrThrow("mod_time")),
        text = c.getString(c.getColumnIndexOrThrow("text")),
        externalId = c.getString(c.getColumnIndexOrThrow("external_id")),
        isFileUpload = c.getInt(c.getColumnIndexOrThrow("file_upload")) != 0,
        filePath = c.getStringOrNull("file_path"),
        readState = MessageReadState.valueOf(c.getString(c.getColumnIndexOrThrow("read_state"))),
        jid = c.getString(c.getColumnIndexOrThrow("jid")),
        direction = c.getInt(c.getColumnIndexOrThrow("direction")),
        senderName = c.getStringOrNull("sender_name")
    ).apply { progress = c.getInt(c.getColumnIndexOrThrow("progress")) }

    private fun messageValues(m: Message) = ContentValues().apply {
        put("chat_id", m.chatId)
        put("type", m.type.typeId)
        put("status", m.status)
        put("time", m.time)
        put("mod_time", m.modTime)
        put("text", m.text)
        put("external_id", m.externalId)
        put("file_upload", if (m.isFileUpload) 1 else 0)
        put("file_path", m.filePath)
        put("read_state", m.readState.name)
        put("jid", m.jid)
        put("direction", m.direction)
        put("sender_name", m.senderName)
        put("progress", m.progress)
    }

    companion object {
        internal fun createTables(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE chat_rooms (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT NOT NULL, " +
                        "type INTEGER NOT NULL, kind INTEGER NOT NULL, name TEXT NOT NULL, room_jid TEXT NOT NULL, " +
                        "nickname TEXT NOT NULL, members TEXT NOT NULL, joined INTEGER NOT NULL DEFAULT 1)"
            )
            db.execSQL(
                "CREATE TABLE room_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER NOT NULL, " +
                        "type INTEGER NOT NULL, status INTEGER NOT NULL, time INTEGER NOT NULL, mod_time INTEGER NOT NULL, " +
                        "text TEXT NOT NULL, external_id TEXT NOT NULL, file_upload INTEGER NOT NULL DEFAULT 0, " +
                        "file_path TEXT, read_state TEXT NOT NULL, jid TEXT NOT NULL, direction INTEGER NOT NULL, " +
                        "sender_name TEXT, progress INTEGER NOT NULL DEFAULT 0)"
            )
            db.execSQL("CREATE INDEX room_messages_chat ON room_messages (chat_id, time)")
        }
    }
}
