/*
 * Splits file names at their last dot.
 */
package torvilia

fun getExtension(fileName: String): String {
    // With no dot the result is empty; "archive.tar.gz" gives "gz".
    return fileName.substringAfterLast('.', "")
}

fun getNameWithoutExtension(fileName: String): String {
    // With no dot the whole name is returned unchanged.
    return fileName.substringBeforeLast(".")
}
