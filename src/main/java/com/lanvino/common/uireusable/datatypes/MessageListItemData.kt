package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import torvilia.getExtension

private const val TAG = "MessageListItemData"

internal fun Context.open(fileInfo: FileInfo?) {
    if (fileInfo == null) {
        CrashInDebug.with(TAG, "File info is null!")
        return
    }

    // Fallback when the extension maps to no known MIME type.
    var mimeType = "*/*"
    var uri: Uri?

    try {
        when (fileInfo) {
            is FileInfo.FilePath -> {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileInfo.file.extension) ?: mimeType
                uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this, FileInfo.getFileProviderAuthority(this), fileInfo.file)
                } else {
                    Uri.fromFile(fileInfo.file)
                }
            }
            is FileInfo.ContentUri -> {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileInfo.name)) ?: mimeType
                uri = fileInfo.uri
            }
        }
    } catch (e: Exception) {
        CrashInDebug.with(TAG, e)
        return
    }

    if (uri == null) {
        CrashInDebug.with(TAG, "Uri is null!")
        return
    }

    Log.i(TAG, "Opening $uri")

    // startActivity throws when no app can view the type. The failure is reported instead of
    // crashing. The flag grants the viewer read access to the URI.
    try {
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .let(this::startActivity)
    } catch (e: Exception) {
        CrashInDebug.with(TAG, e)
    }
}
