/*
 * Routes long presses in a TextView that holds links. On ACTION_DOWN it finds the
 * LongClickableSpan under the finger and posts a runnable that waits for the long-press timeout.
 * Moving past touch slop, lifting or cancelling removes that runnable. If the runnable runs first,
 * the press goes to the span or else to the row, and the following ACTION_UP is consumed so
 * LinkMovementMethod does not also click the link.
 */
package com.lanvino.common.util

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import kotlin.math.abs

/** A span that takes long presses from LongClickLinkMovementMethod. */
interface LongClickableSpan {
    fun onLongClick(widget: View)
}

/**
 * LinkMovementMethod whose long press goes to the LongClickableSpan under the finger, else to [view] (the row);
 * the link is then not followed.
 */
class LongClickLinkMovementMethod(private val view: View) : LinkMovementMethod() {
    /**
     * Set only by the posted runnable and reset on each ACTION_DOWN, so an earlier long press
     * cannot swallow the next tap.
     */
    private var fired = false
    private var downX = 0f
    private var downY = 0f
    private var pending: Runnable? = null

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                fired = false
                downX = event.x
                downY = event.y
                val layout = widget.layout
                // Touch coordinates become text coordinates (padding subtracted, scroll added),
                // then a line and a character offset; with no layout there is no span, so the row
                // gets the long press.
                val span = layout?.getOffsetForHorizontal(layout.getLineForVertical(event.y.toInt() - widget.totalPaddingTop + widget.scrollY),
                    event.x - widget.totalPaddingLeft + widget.scrollX)?.let { buffer.getSpans(it, it, LongClickableSpan::class.java).firstOrNull() }
                pending = Runnable {
                    fired = true
                    span?.onLongClick(widget) ?: view.performLongClick()
                }.also { widget.postDelayed(it, ViewConfiguration.getLongPressTimeout().toLong()) }
            }
            MotionEvent.ACTION_MOVE -> {
                val slop = ViewConfiguration.get(widget.context).scaledTouchSlop
                if (abs(event.x - downX) > slop || abs(event.y - downY) > slop) cancel(widget)
            }
            MotionEvent.ACTION_UP -> {
                cancel(widget)
                // Returning true skips super, so the link under the finger is not clicked after a
                // long press.
                if (fired) return true
            }
            MotionEvent.ACTION_CANCEL -> cancel(widget)
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    private fun cancel(widget: TextView) {
        widget.removeCallbacks(pending)
        pending = null
    }
}
