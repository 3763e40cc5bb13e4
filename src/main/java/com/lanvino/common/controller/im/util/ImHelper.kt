package com.lanvino.common.controller.im.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan

object ImHelper {
    /**
     * A local info message (e.g. "bob joined") as shown in the list: in italics.
     */
    fun formatLocalMessage(context: Context, rawText: String): CharSequence =
        SpannableString(rawText).apply {
            setSpan(StyleSpan(Typeface.ITALIC), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
}
