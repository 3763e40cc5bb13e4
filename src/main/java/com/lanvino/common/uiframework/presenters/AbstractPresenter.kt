package com.lanvino.common.uiframework.presenters

import android.os.Handler
import android.os.Looper
import com.lanvino.common.modules.BriaGraph
import java.util.concurrent.CopyOnWriteArrayList

/** Marker for the enums that name a presenter's events. */
interface IPresenterEventTypeEnum

/** Base of the presenters: the owning screen calls onCreate, onSubscribe/onUnsubscribe, onDestroy and listens to the events. */
abstract class AbstractPresenter {
    private val listeners = CopyOnWriteArrayList<(IPresenterEventTypeEnum, Any?) -> Unit>()
    val context get() = BriaGraph.context

    open fun onCreate() {}
    open fun onSubscribe() {}
    open fun onUnsubscribe() {}
    open fun onDestroy() = listeners.clear()

    fun addEventListener(listener: (IPresenterEventTypeEnum, Any?) -> Unit) { listeners.add(listener) }
    fun removeEventListener(listener: (IPresenterEventTypeEnum, Any?) -> Unit) { listeners.remove(listener) }

    /** Listeners touch views: an event fired off the main thread is posted to it. */
    fun firePresenterEvent(event: IPresenterEventTypeEnum, data: Any? = null) {
        val fire = Runnable { listeners.forEach { it(event, data) } }
        if (Looper.myLooper() == Looper.getMainLooper()) fire.run() else Handler(Looper.getMainLooper()).post(fire)
    }

    fun getString(id: Int): String = context.getString(id)
    fun getString(id: Int, vararg args: Any?): String = context.getString(id, *args)
}
