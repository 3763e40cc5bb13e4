package com.lanvino.common.controller.provisioning.core

interface IProvisioningObserver {
    /** Called on the thread that changed the state, after loginState holds the new value. */
    fun onProvisioningStateChanged(state: EProvisioningState)
}
