package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.lanvino.common.modules.BriaGraph
import java.io.File

/**
 * A file to send or show: a path in the file system or a content URI. asString is what is stored
 * and passed in Bundles; from(asString) gives it back.
 */
sealed class FileInfo {
    abstract val name: String
    abstract val size: Long?
    abstract val asString: String

    class FilePath(val path: String) : FileInfo() {
        val file: File = File(path)
        override val name: String get() = file.name
        override val size: Long? get() = if (file.exists()) file.length() else null
        override val asString: String get() = path

        override fun equals(other: Any?) = other is FilePath && other.path == path
        override fun hashCode() = path.hashCode()
        override fun toString() = "FilePath($path)"
    }

    class ContentUri(val uri: Uri, override val name: String, override val size: Long?) : FileInfo() {
        override val asString: String get() = uri.toString()

        override fun equals(other: Any?) = other is ContentUri && other.uri == uri
        override fun hashCode() = uri.hashCode()
        override fun toString() = "ContentUri($uri)"
    }

    companion object {
        /** Must match the FileProvider authority in the manifest. */
        @JvmStatic
        fun getFileProviderAuthority(context: Context): String = context.packageName + ".fileprovider"

        /**
         * "content://..." gives a ContentUri (name and size asked of the content resolver),
         * "file://..." and absolute paths give a FilePath; anything else null.
         */
        @JvmStatic
        fun from(s: String): FileInfo? = when {
            s.startsWith("content://") -> fromContentUri(Uri.parse(s))
            s.startsWith("file://") -> Uri.parse(s).path?.let { FilePath(it) }
            s.startsWith("/") -> FilePath(s)
            else -> null
        }

        private fun fromContentUri(uri: Uri): ContentUri {
            var name: String? = null
            var size: Long? = null
            try {
                BriaGraph.context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                    }
                }
            } catch (e: Exception) {
                // No provider answers: the last path segment stands for the name
            }
            return ContentUri(uri, name ?: uri.lastPathSegment ?: "file", size)
        }
    }
}
