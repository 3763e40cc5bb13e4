package com.lanvino.common.util.t9

import java.text.Normalizer

/**
 * T9 matching: the query (a digit stands for its keypad letters, 2=abc ... 9=wxyz) read as prefixes of a name's
 * words in order, from any word ("5764" matches "John Smith" as j + smi); a number matches by its digits.
 */
class SmartDialNameMatcher(query: String) {
    /** A matched range [start, end). */
    data class MatchPosition(val start: Int, val end: Int)

    private val query = normalize(query).filterNot { it.isWhitespace() }

    /** The ranges of the last matchesName call. */
    var matchPositions: List<MatchPosition> = emptyList()
        private set

    fun matchesName(name: String): Boolean {
        val text = normalize(name)
        val starts = text.indices.filter { text[it].isLetterOrDigit() && (it == 0 || !text[it - 1].isLetterOrDigit()) }
        matchPositions = if (query.isEmpty()) emptyList() else starts.indices.firstNotNullOfOrNull { match(text, starts, it, 0) }.orEmpty()
        return matchPositions.isNotEmpty()
    }

    /** Where the query's digits appear in the number, whatever its formatting, or null. */
    fun matchesNumber(number: String): MatchPosition? {
        if (query.isEmpty() || !query.all { it.isDialable() }) return null
        val indices = number.indices.filter { number[it].isDialable() }
        val found = indices.map { number[it] }.joinToString("").indexOf(query)
        return if (found < 0) null else MatchPosition(indices[found], indices[found + query.length - 1] + 1)
    }

    /** query[from..] as a prefix of word [word] (longest first), the rest from later words. */
    private fun match(text: String, starts: List<Int>, word: Int, from: Int): List<MatchPosition>? {
        val start = starts[word]
        var n = 0
        while (from + n < query.length && start + n < text.length && text[start + n].isLetterOrDigit() &&
            query[from + n].let { it == text[start + n] || it.isDigit() && text[start + n] in 'a'..'z' && KEYS[text[start + n] - 'a'] == it }
        ) n++
        for (len in n downTo 1) {
            val position = listOf(MatchPosition(start, start + len))
            if (from + len == query.length) return position
            (word + 1 until starts.size).firstNotNullOfOrNull { match(text, starts, it, from + len) }?.let { return position + it }
        }
        return null
    }

    private fun Char.isDialable() = isDigit() || this in "+*#"

    private companion object {
        const val KEYS = "22233344455566677778889999"

        /** Lower case without accents, one character per character, so positions stay valid. */
        fun normalize(s: String) = s.map { (Normalizer.normalize("$it", Normalizer.Form.NFD).firstOrNull() ?: it).lowercaseChar() }.joinToString("")
    }
}
