/*
 * Application start-up. It publishes itself as BriaGraph.context and chains a crash handler that
 * records crash analytics and then passes the crash to the previous handler. After that it
 * initializes the controllers and the SIP stack.
 */
package com.lanvino.voip

import android.app.Application

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.modules.BriaGraph

open class VoipApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BriaGraph.context = this
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            BriaGraph.cpAnalytics?.collectAnalyticsDataApplicationCrash()
            previous?.uncaughtException(thread, e)
        }
        ControllerAndSipStackInitializer.initialize(this)
    }
}
