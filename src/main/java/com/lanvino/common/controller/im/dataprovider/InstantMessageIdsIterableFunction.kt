/*
 * Returns the id list unchanged, typed as Iterable for Rx mappers.
 */
package com.lanvino.common.controller.im.dataprovider

import io.reactivex.functions.Function

internal object InstantMessageIdsIterableFunction : Function<List<Long>, Iterable<Long>> {

    override fun apply(t: List<Long>) = t
}
