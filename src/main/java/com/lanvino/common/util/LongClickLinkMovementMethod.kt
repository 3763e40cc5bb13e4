package com.lanvino.common.util

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * Follows links on a tap like LinkMovementMethod. A long press goes to the LongClickableSpan under
 * the finger if there is one, otherwise to the given view (the list row) as a long click; the link
 * under the finger is then not followed.
 */
class LongClickLinkMovementMethod(private val view: View) : LinkMovementMethod() {

    private var longClickFired = false
    private var downX = 0f
    private var downY = 0f
    private var pending: Runnable? = null

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                longClickFired = false
                downX = event.x
                downY = event.y
                val span = spanAt(widget, buffer, event)
                val runnable = Runnable {
                    longClickFired = true
                    if (span != null) span.onLongClick(widget) else view.performLongClick()
                }
                pending = runnable
                widget.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE -> {
                val slop = ViewConfiguration.get(widget.context).scaledTouchSlop
                if (Math.abs(event.x - downX) > slop || Math.abs(event.y - downY) > slop) cancelPending(widget)
            }
            MotionEvent.ACTION_UP -> {
                cancelPending(widget)
                if (longClickFired) return true
            }
            MotionEvent.ACTION_CANCEL -> cancelPending(widget)
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    private fun cancelPending(widget: TextView) {
        pending?.let { widget.removeCallbacks(it) }
        pending = null
    }

    private fun spanAt(widget: TextView, buffer: Spannable, event: MotionEvent): LongClickableSpan? {
        val layout = widget.layout ?: return null
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
        return buffer.getSpans(offset, offset, LongClickableSpan::class.java).firstOrNull()
    }
}
