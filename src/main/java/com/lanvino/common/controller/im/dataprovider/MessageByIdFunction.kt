/*
 * Defers a synchronous chat-repository read of a Message by id until subscription; a null result
 * completes the Maybe empty.
 */
package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.roomdb.entities.Message
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.functions.Function

internal class MessageByIdFunction(private val provider: InstantMessageDataProvider) :
        Function<Long, MaybeSource<out Message?>> {

    override fun apply(t: Long) = Maybe.fromCallable { provider.imData.chatRepo.getMessageByIdSynchronously(t) }
}
