/*
 * The callback Provisioning calls with each login result.
 */
package com.lanvino.common.controller.provisioning.core

interface IProvisioningObserver {
    fun onProvisioningStateChanged(state: EProvisioningState)
}
