package com.lanvino.common.controller.broadworks

/** Observers of BroadworksModule, called on the main thread. */
interface IBroadworksObserver {
    fun onDataChanged()
    fun onReloadDataFinished()
    fun onBWContactListUpdated()
}
