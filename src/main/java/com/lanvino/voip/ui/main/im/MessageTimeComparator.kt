/*
 * Orders message list items by ascending time; both arguments are cast to MessageListItemData, so
 * other types throw.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.uireusable.datatypes.MessageListItemData

class MessageTimeComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as MessageListItemData).time, (o2 as MessageListItemData).time)
    }
}
