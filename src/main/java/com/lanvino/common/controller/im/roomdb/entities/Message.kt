package com.lanvino.common.controller.im.roomdb.entities

import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus

/**
 * A message of a chat room, as kept in the room_messages table.
 */
class Message(
    var id: Long = 0,
    val chatId: Long,
    val type: ChatType,
    var status: Int = MessageStatus.UPLOAD_IN_PROGRESS,
    val time: Long,
    var modTime: Long,
    var text: String = "",
    var externalId: String,
    val isFileUpload: Boolean = true,
    var filePath: String?,
    var readState: MessageReadState,
    /** The sender's room JID (room@conference/nick). */
    val jid: String,
    val direction: Int,
    val senderName: String?
) {
    var progress: Int = 0

    var fileInfo: FileInfo?
        get() = filePath?.let { FileInfo.from(it) }
        set(value) {
            filePath = value?.asString
        }

    companion object {
        const val DIRECTION_INCOMING = 0
        const val DIRECTION_OUTGOING = 1
        /** Local info text (joins, leaves...). */
        const val DIRECTION_LOCAL = 2
    }
}
