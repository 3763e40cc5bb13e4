package com.lanvino.common.controller.im.filetransfer

import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager

/** Loads the file's image; a null FileInfo loads nothing, so the placeholder or error shows. */
fun RequestManager.loadFileInfo(fileInfo: FileInfo?): RequestBuilder<Drawable> = when (fileInfo) {
    is FileInfo.FilePath -> load(fileInfo.file)
    is FileInfo.ContentUri -> load(fileInfo.uri)
    null -> load(null as Any?)
}
