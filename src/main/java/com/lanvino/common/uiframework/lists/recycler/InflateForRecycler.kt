package com.lanvino.common.uiframework.lists.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * Inflates a row with the recycler's layout params, not attached: the recycler attaches it.
 */
fun inflateForRecycler(parent: ViewGroup, @LayoutRes layout: Int): View =
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
