/*
 * Tests whether a file extension's MIME type is an image type.
 */
package syvinor

import android.webkit.MimeTypeMap

fun itsAnImage(extension: String): Boolean {
    // Unknown extensions give null, which becomes empty, so the check returns false.
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
    return mimeType.startsWith("image", ignoreCase = true)
}
