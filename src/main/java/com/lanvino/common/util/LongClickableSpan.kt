package com.lanvino.common.util

import android.view.View

/**
 * A span that wants long presses; LongClickLinkMovementMethod hands them to it.
 */
interface LongClickableSpan {
    fun onLongClick(widget: View)
}
