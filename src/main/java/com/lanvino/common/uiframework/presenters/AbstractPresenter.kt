package com.lanvino.common.uiframework.presenters

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import com.lanvino.common.modules.BriaGraph
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the presenters. The screen that owns one calls onCreate, then onSubscribe/onUnsubscribe
 * around its visible time, and onDestroy at the end; it listens to the fired events.
 */
abstract class AbstractPresenter {

    private val eventListeners = CopyOnWriteArrayList<(IPresenterEventTypeEnum, Any?) -> Unit>()

    private val mainHandler = Handler(Looper.getMainLooper())

    val context: Context
        get() = BriaGraph.context

    open fun onCreate() {}

    open fun onSubscribe() {}

    open fun onUnsubscribe() {}

    open fun onDestroy() {
        eventListeners.clear()
    }

    fun addEventListener(listener: (IPresenterEventTypeEnum, Any?) -> Unit) {
        eventListeners.add(listener)
    }

    fun removeEventListener(listener: (IPresenterEventTypeEnum, Any?) -> Unit) {
        eventListeners.remove(listener)
    }

    fun firePresenterEvent(event: IPresenterEventTypeEnum) {
        firePresenterEvent(event, null)
    }

    /**
     * Calls every listener, in the order they were added. Listeners touch views, so an event fired
     * on another thread is posted to the main thread; on the main thread they run at once.
     */
    fun firePresenterEvent(event: IPresenterEventTypeEnum, data: Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (listener in eventListeners) listener(event, data)
        } else {
            mainHandler.post { for (listener in eventListeners) listener(event, data) }
        }
    }

    fun getString(@StringRes id: Int): String = context.getString(id)

    fun getString(@StringRes id: Int, vararg args: Any?): String = context.getString(id, *args)
}
