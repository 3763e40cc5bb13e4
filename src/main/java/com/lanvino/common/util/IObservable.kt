package com.lanvino.common.util

/**
 * Something observers can be attached to. A weak observer is dropped once nothing else holds it.
 */
interface IObservable<T> {
    fun attachWeakObserver(observer: T)
    fun detachObserver(observer: T)
}
