package com.lanvino.common.uiframework.lists.recycler

import android.view.LayoutInflater
import android.view.ViewGroup

/** A row with the recycler's layout params, not attached. */
fun inflateForRecycler(parent: ViewGroup, layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)!!
