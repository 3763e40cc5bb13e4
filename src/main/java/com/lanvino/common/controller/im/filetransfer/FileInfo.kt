package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.lanvino.common.modules.BriaGraph
import java.io.File

/** A file to send or show: a path or a content URI. asString is what is stored; from(asString) gives it back. */
sealed class FileInfo {
    abstract val name: String
    abstract val size: Long?
    abstract val asString: String

    data class FilePath(val path: String) : FileInfo() {
        val file = File(path)
        override val name: String get() = file.name
        override val size get() = file.takeIf { it.exists() }?.length()
        override val asString get() = path
    }

    data class ContentUri(val uri: Uri, override val name: String, override val size: Long?) : FileInfo() {
        override val asString get() = uri.toString()
    }

    companion object {
        fun getFileProviderAuthority(context: Context) = context.packageName + ".fileprovider"

        /** content:// gives a ContentUri (name and size from its provider); file:// and absolute paths give a FilePath. */
        @JvmStatic
        fun from(s: String): FileInfo? = when {
            s.startsWith("content://") -> Uri.parse(s).let { uri ->
                runCatching {
                    BriaGraph.context.contentResolver.query(uri, null, null, null, null)!!.use {
                        it.moveToFirst()
                        ContentUri(uri, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)),
                            it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
                    }
                }.getOrElse { ContentUri(uri, uri.lastPathSegment ?: "file", null) }
            }
            s.startsWith("file://") -> Uri.parse(s).path?.let(::FilePath)
            s.startsWith("/") -> FilePath(s)
            else -> null
        }
    }
}
