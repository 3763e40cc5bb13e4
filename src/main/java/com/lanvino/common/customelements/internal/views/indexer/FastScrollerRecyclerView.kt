package com.lanvino.common.customelements.internal.views.indexer

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView for long lists; its layout gives it a scroll bar that stays shown. */
class FastScrollerRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs)
