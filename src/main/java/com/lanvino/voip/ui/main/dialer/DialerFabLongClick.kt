/*
 * Consumes every long click by returning true, with no other effect.
 */
package com.lanvino.voip.ui.main.dialer

import android.view.View

internal object DialerFabLongClick : View.OnLongClickListener {
    override fun onLongClick(v: View?) = true
}
