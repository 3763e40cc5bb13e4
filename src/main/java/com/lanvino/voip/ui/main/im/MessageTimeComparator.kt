package com.lanvino.voip.ui.main.im

import com.lanvino.common.uireusable.datatypes.MessageListItemData

/**
 * Both arguments must be MessageListItemData; any other type throws ClassCastException.
 */
class MessageTimeComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        return compareValues((o as MessageListItemData).time, (o1 as MessageListItemData).time)
    }
}
