package com.lanvino.common.util

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A reusable IObservable that keeps its observers through weak references. notifyObservers calls
 * each live observer in attach order and forgets the collected ones.
 */
open class WeakObservable<T> : IObservable<T> {

    private val observers = CopyOnWriteArrayList<WeakReference<T>>()

    override fun attachWeakObserver(observer: T) {
        if (observers.none { it.get() === observer }) observers.add(WeakReference(observer))
    }

    override fun detachObserver(observer: T) {
        observers.removeAll { it.get() == null || it.get() === observer }
    }

    fun notifyObservers(action: (T) -> Unit) {
        for (ref in observers) {
            val observer = ref.get()
            if (observer == null) observers.remove(ref) else action(observer)
        }
    }
}
