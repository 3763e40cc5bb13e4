/*
 * Compares items by their MessageListItemData time.
 */
package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.uireusable.datatypes.MessageListItemData
import java.util.Comparator

/**
 * Orders messages by time, earliest first.
 */
class MessageTimeComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast, so any other T throws ClassCastException; equal times give 0.
     */
    override fun compare(o1: T, o2: T) = compareValues(
            (o1 as MessageListItemData).time,
            (o2 as MessageListItemData).time
    )
}
