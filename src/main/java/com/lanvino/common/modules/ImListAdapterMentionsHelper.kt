package com.lanvino.common.modules

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.lanvino.common.util.LongClickableSpan

/**
 * Turns "@name" mentions in chat-room messages into coloured spans that report taps and long
 * presses with the mentioned name (without the '@').
 */
class ImListAdapterMentionsHelper {

    /**
     * Outside chat rooms the text is returned unchanged. isIncoming is accepted for the callers;
     * mentions look the same in both directions.
     */
    fun processMentions(
        messageText: String,
        spanForeColor: Int,
        isChatRoom: Boolean,
        onClick: (String) -> Unit,
        onLongClick: (String) -> Unit,
        isIncoming: Boolean
    ): CharSequence {
        if (!isChatRoom) return messageText
        val matches = MENTION.findAll(messageText).toList()
        if (matches.isEmpty()) return messageText
        val spannable = SpannableString(messageText)
        for (match in matches) {
            val name = match.groupValues[1]
            spannable.setSpan(
                MentionSpan(name, spanForeColor, onClick, onLongClick),
                match.range.first,
                match.range.last + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    private class MentionSpan(
        private val name: String,
        private val color: Int,
        private val onClick: (String) -> Unit,
        private val onLongClick: (String) -> Unit
    ) : ClickableSpan(), LongClickableSpan {

        override fun onClick(widget: View) = onClick(name)

        override fun onLongClick(widget: View) = onLongClick(name)

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    companion object {
        /** '@' at the start or after a space, then a name; "@bob." mentions "bob". */
        private val MENTION = Regex("(?<=^|\\s)@([\\p{L}\\p{N}_]+(?:[.\\-][\\p{L}\\p{N}_]+)*)")
    }
}
