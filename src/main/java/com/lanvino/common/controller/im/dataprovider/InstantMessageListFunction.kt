/*
 * Wraps one InstantMessageData in a one-element list so a single result can feed code that expects
 * lists.
 */
package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import io.reactivex.functions.Function

internal object InstantMessageListFunction : Function<InstantMessageData, List<InstantMessageData>> {

    override fun apply(t: InstantMessageData) = listOf(t)
}
