/*
 * Replaces emoticons that stand as whole words with emoji.
 */
package com.lanvino.common.util

object EmoticonUtils {
    private val emoticons = mapOf(
        ":-)" to "🙂", ":)" to "🙂", ":-(" to "🙁", ":(" to "🙁", ":-D" to "😀", ":D" to "😀", ";-)" to "😉", ";)" to "😉",
        ":-P" to "😛", ":P" to "😛", ":-O" to "😮", ":O" to "😮", ":'(" to "😢", "<3" to "❤️"
    )

    /** Whole words only: ":) see you <3" gives "🙂 see you ❤️", "a:)b" stays. */
    private val pattern = Regex("(?<=^|\\s)(" + emoticons.keys.joinToString("|") { Regex.escape(it) } + ")(?=$|\\s)")

    /**
     * Each match is one of the map's keys, so getValue always finds it; ":-)" becomes the smiling
     * emoji.
     */
    fun injectEmoticons(text: String) = pattern.replace(text) { emoticons.getValue(it.value) }
}
