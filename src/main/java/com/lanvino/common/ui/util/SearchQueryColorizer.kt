package com.lanvino.common.ui.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Highlights the search text in a shown message: every occurrence, ignoring case, gets the
 * highlight colour. The spans already in the text (links, mentions) are kept.
 */
class SearchQueryColorizer(private val highlightColor: Int) {

    fun colorize(textView: TextView, filterText: String) {
        if (filterText.isEmpty()) return
        val text = textView.text ?: return
        val spannable = SpannableString(text)
        var found = false
        var index = text.indexOf(filterText, 0, ignoreCase = true)
        while (index >= 0) {
            spannable.setSpan(ForegroundColorSpan(highlightColor), index, index + filterText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            found = true
            index = text.indexOf(filterText, index + filterText.length, ignoreCase = true)
        }
        if (found) textView.text = spannable
    }
}
