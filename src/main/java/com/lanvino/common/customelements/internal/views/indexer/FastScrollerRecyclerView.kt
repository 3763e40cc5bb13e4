package com.lanvino.common.customelements.internal.views.indexer

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * The RecyclerView of the long lists; its vertical scroll bar stays shown, so the position in the list
 * is always visible.
 */
class FastScrollerRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    init {
        isVerticalScrollBarEnabled = true
        isScrollbarFadingEnabled = false
    }
}
