/*
 * Wraps one chat-room Message in a one-element list for list-based consumers.
 */
package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.roomdb.entities.Message
import io.reactivex.functions.Function

internal object MessageListFunction : Function<Message, List<Message>> {

    override fun apply(t: Message) = listOf(t)
}
