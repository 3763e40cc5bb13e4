package com.lanvino.voip

import android.app.Application

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.modules.BriaGraph

open class VoipApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BriaGraph.context = this
        ControllerAndSipStackInitializer.initialize(this)
    }
}
