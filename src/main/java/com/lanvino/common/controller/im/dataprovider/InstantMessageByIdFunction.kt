/*
 * Maps a message id to a Maybe that reads the InstantMessageData synchronously on subscription;
 * fromCallable completes empty on a null result, so an unknown id emits nothing.
 */
package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.functions.Function

internal class InstantMessageByIdFunction(private val provider: InstantMessageDataProvider) :
        Function<Long, MaybeSource<out InstantMessageData?>> {

    override fun apply(t: Long) = Maybe.fromCallable {
                                      provider.imData.getMessageById(t)
                                  }
}
