package com.lanvino.voip.ui.main

import android.view.View

/**
 * A screen that MainActivity hosts: it inflates its layout and owns its presenter.
 */
interface IScreen {
    val view: View
    fun onStart() {}
    fun onStop() {}
    fun onDestroy() {}
}
