/*
 * Builds placeholder outgoing messages for file uploads and, for images, writes a downscaled JPEG
 * copy before sending. createConversationMessageForUpload picks the one-on-one or chat-room
 * builder by conversation kind. Both builders mark the message UPLOAD_IN_PROGRESS, give it an
 * external id of "FU" plus a random UUID, and store the file reference as a string. resizeIfNeeded
 * passes images on to resizeTo1080IfLarger, which reads the source twice through openInputStream:
 * once in getOrientation for the EXIF tag and once to decode the pixels, because a consumed stream
 * cannot be rewound. A null result means no resized copy was written.
 */
package com.lanvino.common.controller.im.filetransfer

import android.app.Application
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import torvilia.getExtension
import torvilia.getNameWithoutExtension
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Date
import java.util.UUID
import syvinor.itsAnImage

private const val TAG = "FileUpload"

// Images whose longer side exceeds this are scaled down before upload
private const val MAX_HEIGHT = 1080

/**
 * The when is used as an expression, so it must cover every Conversation variant. Adding a variant
 * needs a new branch here.
 */
internal fun createConversationMessageForUpload(conversation: Conversation, fileInfo: FileInfo): ConversationMessage {
    return when (conversation) {
        is Conversation.OneOnOne -> createOneOnOneMessage(conversation.entity, fileInfo)
        is Conversation.ChatRoom -> createChatRoomMessage(conversation.entity, fileInfo)
    }
}

fun createChatRoomMessage(
    chatRoom: ChatRoom,
    fileInfo: FileInfo
): ConversationMessage.ChatRoom {
    // One timestamp, taken once, serves as both creation and modification time.
    val now: Long = Date().time
    // The message has id 0, empty text, READ state and DIRECTION_OUTGOING. The file travels as
    // fileInfo.asString rather than in the body.
    return ConversationMessage.ChatRoom(
        Message(
            0, chatRoom.id, ChatType.typeFromInt(
                chatRoom.type
            ),
            MessageStatus.UPLOAD_IN_PROGRESS, now, now, "",
            "FU" + UUID.randomUUID().toString(), true, fileInfo.asString,
            MessageReadState.READ,
            chatRoom.chatKey.getFullJid(), Message.DIRECTION_OUTGOING, null
        )
    )
}

/**
 * Unlike the chat-room builder, this one also records fileInfo.size and derives the remote address
 * from the conversation's buddy key. isFileUpload is set on the built object afterwards.
 */
fun createOneOnOneMessage(conversation: ImConversationData, fileInfo: FileInfo): ConversationMessage.OneOnOne {
    val now: Long = Date().time
    return ConversationMessage.OneOnOne(
        InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(conversation.id)
            .setFilePath(fileInfo.asString)
            .setTime(now)
            .setModTime(now)
            .setStatus(MessageStatus.UPLOAD_IN_PROGRESS)
            .setFileSize(fileInfo.size)
            .setExternalId("FU" + UUID.randomUUID().toString())
            .setRemoteAddress(BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey))
            .setMessage("")
            .createInstantMessageData()
            .apply { isFileUpload = true }
    )
}

/**
 * Only files whose extension itsAnImage accepts are considered; anything else returns null without
 * opening the file.
 */
internal fun resizeIfNeeded(
    application: Application,
    contentResolver: ContentResolver,
    fileInfo: FileInfo
): FileInfo.FilePath? {
    return when {
        itsAnImage(getExtension(fileInfo.name)) -> {
            resizeTo1080IfLarger(application, contentResolver, fileInfo)
        }
        else -> null
    }
}

fun resizeTo1080IfLarger(
    application: Application,
    contentResolver: ContentResolver,
    fileInfo: FileInfo
): FileInfo.FilePath? {
    // EXIF orientations 5 to 8 involve a 90-degree turn. Null (tag absent) and 0 to 4 keep the
    // stored height as the displayed height.
    val standardExifOrientations = setOf(null, 0, 1, 2, 3, 4)
    val orientation = getOrientation(contentResolver, fileInfo)
    val notRotatedBy90 = orientation in standardExifOrientations

    val bitmap = openInputStream(
        fileInfo,
        contentResolver
    )?.use { stream -> BitmapFactory.decodeStream(stream) }

    if (bitmap == null) {
        CrashInDebug.with(TAG, "No bitmap.")
        return null
    }

    // The side compared is the one that ends up vertical. That is the stored height normally and
    // the stored width when the image is turned by 90 degrees.
    val longerSide = when {
        notRotatedBy90 -> bitmap.height
        else -> bitmap.width
    }

    // At or below 1080 nothing is written and null is returned.
    if (longerSide <= MAX_HEIGHT) {
        return null
    }

    // Both sides are divided by the same factor, which keeps the aspect ratio. Example: 3000x4000
    // with orientation 1 gives a factor of 4000/1080 ≈ 3.704, so the result is 810x1080.
    val scaleFactor = longerSide.toFloat() / MAX_HEIGHT.toFloat()
    val newHeight = (bitmap.height / scaleFactor).toInt()
    val newWidth = (bitmap.width / scaleFactor).toInt()

    Log.i(TAG, "Resizing from $longerSide to $newHeight.")
    val resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)

    // createTempFile rejects prefixes shorter than three characters, hence the padding; a name
    // like "a" becomes "a__". Output always goes to the app cache as .jpg, whatever the source
    // format.
    val resizedFile =
        File.createTempFile(getNameWithoutExtension(fileInfo.name).padEnd(3, '_'), ".jpg", application.cacheDir)
    FileOutputStream(resizedFile).use { outStream ->
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream)
    }

    // compress writes pixels only, so the source orientation tag is copied back. This lets viewers
    // rotate the smaller file the same way as the original.
    if (orientation != null) {
        ExifInterface(resizedFile).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
    }

    return FileInfo.FilePath(resizedFile.path)
}

/**
 * -17 is passed as the default so that an absent tag can be told apart and returned as null.
 */
private fun getOrientation(contentResolver: ContentResolver, fileInfo: FileInfo): Int? {
    return openInputStream(fileInfo, contentResolver)?.use { stream ->
        val exifInterface = ExifInterface(stream)
        val orientation =
            exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -17)
        if (orientation != -17) orientation else null
    }
}

/**
 * A FilePath is opened directly, which throws if the file is missing. For a ContentUri, a null
 * stream from the resolver is reported through CrashInDebug, and the return inside the inline
 * lambdas exits this function with null.
 */
private fun openInputStream(
    fileInfo: FileInfo,
    contentResolver: ContentResolver
): InputStream? {
    return when (fileInfo) {
        is FileInfo.FilePath -> FileInputStream(fileInfo.file)
        is FileInfo.ContentUri -> {
            fileInfo.uri.let { uri ->
                contentResolver.openInputStream(uri).also { inputStream ->
                    if (inputStream == null) {
                        CrashInDebug.with(TAG, "No input stream for: $uri")
                        return null
                    }
                }
            }
        }
    }
}
