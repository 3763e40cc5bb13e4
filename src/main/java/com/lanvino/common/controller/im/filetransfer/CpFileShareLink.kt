/*
 * Formats and parses the text of file-share messages; parse undoes asText, and the name is
 * URI-encoded so that '/' and '?' inside it survive the round trip.
 */
package com.lanvino.common.controller.im.filetransfer

import android.net.Uri

/** A file-share message's text, "cp-file-share://<file id>/<file name>?size=<bytes>"; the file is at <FileShareServerUrl>/files/<file id>. */
data class CpFileShareLink(val fileId: String, val fileName: String, val size: Long?) {

    fun asText() = PREFIX + fileId + "/" + Uri.encode(fileName) + (size?.let { "?size=$it" } ?: "")

    fun downloadUrl(serverUrl: String) = serverUrl.trimEnd('/') + "/files/" + fileId

    companion object {
        private const val PREFIX = "cp-file-share://"

        fun parse(text: String): CpFileShareLink? {
            if (!text.startsWith(PREFIX)) return null
            val path = text.substring(PREFIX.length).substringBefore('?')
            val fileId = path.substringBefore('/')
            val name = Uri.decode(path.substringAfter('/', ""))
            if (fileId.isEmpty() || name.isEmpty()) return null
            return CpFileShareLink(fileId, name, text.substringAfter("?size=", "").toLongOrNull())
        }
    }
}
