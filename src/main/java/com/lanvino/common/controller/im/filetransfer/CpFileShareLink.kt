package com.lanvino.common.controller.im.filetransfer

import android.net.Uri

/**
 * The text of a file-share message: "cp-file-share://<file id>/<file name>?size=<bytes>". The file
 * itself is on the file-share server (setting FileShareServerUrl) at /files/<file id>.
 */
data class CpFileShareLink(val fileId: String, val fileName: String, val size: Long?) {

    fun asText(): String {
        val base = PREFIX + fileId + "/" + Uri.encode(fileName)
        return if (size != null) "$base?size=$size" else base
    }

    fun downloadUrl(serverUrl: String): String = serverUrl.trimEnd('/') + "/files/" + Uri.encode(fileId)

    companion object {
        const val PREFIX = "cp-file-share://"

        fun parse(text: String): CpFileShareLink? {
            if (!text.startsWith(PREFIX)) return null
            val rest = text.substring(PREFIX.length)
            val query = rest.substringAfter('?', "")
            val path = rest.substringBefore('?')
            val fileId = path.substringBefore('/')
            val name = Uri.decode(path.substringAfter('/', ""))
            if (fileId.isEmpty() || name.isEmpty()) return null
            val size = query.split('&').firstOrNull { it.startsWith("size=") }?.substringAfter('=')?.toLongOrNull()
            return CpFileShareLink(fileId, name, size)
        }
    }
}
