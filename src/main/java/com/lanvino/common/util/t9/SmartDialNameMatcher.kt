package com.lanvino.common.util.t9

import java.text.Normalizer

/**
 * Smart-dial (T9) matching of one query against names and numbers.
 *
 * A query character matches a name character when both are the same letter or digit (ignoring
 * case and accents), or when the query character is a digit and the name character is a letter on
 * that key (2=abc ... 9=wxyz). A name matches when the query, spaces left out, can be read as
 * prefixes of its words, in word order, starting at any word: for "John Smith", "56" (jo),
 * "76484" (smith) and "5764" (j + smi) match, "64" (no word starts with "mi") does not.
 * A number matches when the query's digits appear in it, whatever formatting it has.
 */
class SmartDialNameMatcher(query: String) {

    /**
     * A matched range [start, end) in the matched text.
     */
    data class MatchPosition(val start: Int, val end: Int)

    private val query: String = normalize(query).filterNot { it.isWhitespace() }

    /**
     * The ranges matched by the last matchesName call.
     */
    var matchPositions: List<MatchPosition> = emptyList()
        private set

    fun matchesName(name: String): Boolean {
        matchPositions = emptyList()
        if (query.isEmpty()) return false
        val text = normalize(name)
        val wordStarts = text.indices.filter { i -> text[i].isLetterOrDigit() && (i == 0 || !text[i - 1].isLetterOrDigit()) }
        for (wordIndex in wordStarts.indices) {
            val positions = matchFromWord(text, wordStarts, wordIndex, 0)
            if (positions != null) {
                matchPositions = positions
                return true
            }
        }
        return false
    }

    /**
     * The range of the first place the query's digits appear in the number, or null.
     */
    fun matchesNumber(number: String): MatchPosition? {
        if (query.isEmpty() || !query.all { it.isDialable() }) return null
        // Indices of the number's dialable characters, in the original string
        val indices = number.indices.filter { number[it].isDialable() }
        val digits = indices.map { number[it] }.joinToString("")
        val found = digits.indexOf(query)
        if (found < 0) return null
        return MatchPosition(indices[found], indices[found + query.length - 1] + 1)
    }

    /**
     * Matches query[queryIndex..] starting at word wordIndex: a prefix of that word, then the rest
     * from a later word. Longer prefixes are tried first.
     */
    private fun matchFromWord(text: String, wordStarts: List<Int>, wordIndex: Int, queryIndex: Int): List<MatchPosition>? {
        val start = wordStarts[wordIndex]
        var length = 0
        while (queryIndex + length < query.length && start + length < text.length
            && text[start + length].isLetterOrDigit() && matches(query[queryIndex + length], text[start + length])
        ) {
            length++
        }
        while (length > 0) {
            val position = MatchPosition(start, start + length)
            if (queryIndex + length == query.length) return listOf(position)
            for (next in wordIndex + 1 until wordStarts.size) {
                val rest = matchFromWord(text, wordStarts, next, queryIndex + length)
                if (rest != null) return listOf(position) + rest
            }
            length--
        }
        return null
    }

    private fun matches(queryChar: Char, textChar: Char): Boolean =
        queryChar == textChar || (queryChar.isDigit() && keyOf(textChar) == queryChar)

    private fun Char.isDialable() = isDigit() || this == '+' || this == '*' || this == '#'

    private companion object {
        const val KEYS = "22233344455566677778889999"

        fun keyOf(c: Char): Char? = if (c in 'a'..'z') KEYS[c - 'a'] else null

        /**
         * Lower case without accents, one character for each character of s, so positions stay valid.
         */
        fun normalize(s: String): String = buildString(s.length) {
            s.forEach { c ->
                val base = Normalizer.normalize(c.toString(), Normalizer.Form.NFD).firstOrNull() ?: c
                append(base.lowercaseChar())
            }
        }
    }
}
