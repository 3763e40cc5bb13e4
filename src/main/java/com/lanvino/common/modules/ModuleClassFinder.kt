package com.lanvino.common.modules

import android.app.Activity
import com.lanvino.voip.ui.main.MainActivity

/**
 * Finds the app's classes for the shared code, which cannot import them by itself.
 */
class ModuleClassFinder private constructor() {

    val mainActivityClass: Class<out Activity>
        get() = MainActivity::class.java

    companion object {
        val instance = ModuleClassFinder()
    }
}
