package com.lanvino.common.ui.util

import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/** Colours every occurrence of the search text (ignoring case) in a shown message, keeping its spans. */
class SearchQueryColorizer(private val highlightColor: Int) {
    fun colorize(textView: TextView, filterText: String) {
        if (filterText.isEmpty()) return
        val s = SpannableString(textView.text)
        var i = s.indexOf(filterText, 0, true)
        if (i < 0) return
        while (i >= 0) {
            s.setSpan(ForegroundColorSpan(highlightColor), i, i + filterText.length, 0)
            i = s.indexOf(filterText, i + filterText.length, true)
        }
        textView.text = s
    }
}
