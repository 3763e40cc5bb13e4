/*
 * Wraps a FileInfo as a callable action that opens the file through Context.open.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context

import com.lanvino.common.controller.im.filetransfer.FileInfo

internal class OpenFileAction(private val fileInfo: FileInfo) : (Context) -> Unit {
    override fun invoke(activityContext: Context) = activityContext.open(fileInfo)
}
