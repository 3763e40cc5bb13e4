package com.lanvino.common.util

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** Something observers attach to; a weak observer is dropped once nothing else holds it. */
interface IObservable<T> {
    fun attachWeakObserver(observer: T)
    fun detachObserver(observer: T)
}

open class WeakObservable<T> : IObservable<T> {
    private val observers = CopyOnWriteArrayList<WeakReference<T>>()

    override fun attachWeakObserver(observer: T) {
        if (observers.none { it.get() === observer }) observers.add(WeakReference(observer))
    }

    override fun detachObserver(observer: T) {
        observers.removeAll { it.get().let { o -> o == null || o === observer } }
    }

    /** Calls each live observer in attach order. */
    fun notifyObservers(action: (T) -> Unit) = observers.forEach { r -> r.get()?.let(action) ?: observers.remove(r) }
}
