package com.lanvino.common.controller.broadworks

/**
 * Observers of BroadworksModule, called on the main thread.
 */
interface IBroadworksObserver {
    /** A service changed on the server; the module holds its new settings. */
    fun onDataChanged()

    /** reloadAllBroadWorksData has finished. */
    fun onReloadDataFinished()

    /** The BroadWorks directory changed. */
    fun onBWContactListUpdated()
}
