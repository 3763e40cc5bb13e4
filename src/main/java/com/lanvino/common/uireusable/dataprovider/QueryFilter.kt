package com.lanvino.common.uireusable.dataprovider

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Utils

/**
 * Matches query tokens at the start of the text or of a word, for filtering and highlighting.
 */
class QueryFilter(private val highlightColor: PackedColor) {
    /**
     * @property tokens Query substrings to search for.
     */
    class QueryTokens(val tokens: List<String>)

    companion object {
        /**
         * Splits the query into tokens.
         */
        fun getQueryTokens(queryString: String): QueryTokens {
            return QueryTokens(tokenize(queryString))
        }

        /**
         * Returns false if any of the tokens were not found.
         */
        private fun findTokens(
            charSequence: CharSequence?,
            queryTokens: QueryTokens,
            tokenMatchCallback: ((index: Int, length: Int) -> Unit)?
        ): Boolean {
            if (charSequence == null) return false
            // An empty token list matches everything.
            if (queryTokens.tokens.isEmpty()) return true

            // Matching runs case-insensitively on accent-stripped text.
            val text = Utils.Text.stripAccents(charSequence.toString())

            // Every token must match. Only the first word-start occurrence of each token is
            // reported.
            queryTokens.tokens.forEach { token ->
                var result = text.indexOf(token, startIndex = 0, ignoreCase = true)

                // token not found at all
                if (result < 0) return false

                // found at the beginning of the text
                if (result == 0) {
                    tokenMatchCallback?.invoke(result, token.length)
                } else {
                    // find token as prefix of any word
                    var isTokenMatchFound = false
                    // Here result is at least 1, and each later search starts past it, so
                    // text[result - 1] stays in range. Example: "jo" in "Majo Jo" first hits 2
                    // (after 'a'), then 5 (after a space), reporting (5, 2).
                    while (result >= 0) {
                        // found at the beginning of a word
                        if (text[result - 1].isWhitespace()) {
                            tokenMatchCallback?.invoke(result, token.length)
                            isTokenMatchFound = true
                            break
                        }

                        // Stops before searching from beyond the end of the text.
                        if (result >= text.lastIndex) break

                        result = text.indexOf(token, startIndex = result + 1, ignoreCase = true)
                    }

                    // didn't find the token as prefix of any word
                    if (!isTokenMatchFound) return false
                }
            }

            return true
        }
    }

    /**
     * Colors every query token found at the beginning of a word in `charSequence`.
     *
     * @return `charSequence` as is if it is null or nothing was colored, otherwise a `Spannable` with the color spans
     *         (`charSequence` itself if it already was a `Spannable`).
     */
    fun colorizeMatchesPossiblyModifyingCharSequence(charSequence: CharSequence?, queryTokens: QueryTokens): CharSequence? {
        if (charSequence == null) return charSequence

        var spannable = charSequence

        // spannable is replaced by a SpannableString on the first match only. Without matches the
        // input is returned unchanged.
        findTokens(charSequence, queryTokens) { index, length ->

            // Wrap the text into a SpannableString only once, on the first match
            val spannableNN: Spannable = if (spannable is Spannable) {
                spannable as Spannable
            } else {
                SpannableString.valueOf(spannable).also { spannable = it }
            }

            // A failing setSpan is reported through CrashInDebug instead of being thrown, and the
            // remaining tokens are still colored.
            try {
                spannableNN.setSpan(ForegroundColorSpan(highlightColor.value), index, index + length, 0)
            } catch (e: Exception) {
                CrashInDebug.with("QueryFilter", "$charSequence $queryTokens")
            }
        }

        return spannable
    }

    fun isMatch(charSequence: CharSequence?, queryTokens: QueryTokens) =
        findTokens(charSequence, queryTokens, null)
}
