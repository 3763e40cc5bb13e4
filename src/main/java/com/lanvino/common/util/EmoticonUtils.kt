package com.lanvino.common.util

object EmoticonUtils {

    private val emoticons = linkedMapOf(
        ":-)" to "\uD83D\uDE42", ":)" to "\uD83D\uDE42",
        ":-(" to "\uD83D\uDE41", ":(" to "\uD83D\uDE41",
        ":-D" to "\uD83D\uDE00", ":D" to "\uD83D\uDE00",
        ";-)" to "\uD83D\uDE09", ";)" to "\uD83D\uDE09",
        ":-P" to "\uD83D\uDE1B", ":P" to "\uD83D\uDE1B",
        ":-O" to "\uD83D\uDE2E", ":O" to "\uD83D\uDE2E",
        ":'(" to "\uD83D\uDE22",
        "<3" to "\u2764\uFE0F"
    )

    /** An emoticon counts only as a whole word, so "http://x" and "a:)b" stay as they are. */
    private val pattern = Regex(
        "(?<=^|\\s)(" + emoticons.keys.joinToString("|") { Regex.escape(it) } + ")(?=$|\\s)"
    )

    /** ":) see you <3" gives "🙂 see you ❤️". */
    fun injectEmoticons(text: String): String =
        pattern.replace(text) { emoticons.getValue(it.value) }
}
