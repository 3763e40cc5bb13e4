package com.lanvino.common.analytics.cp

import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver

/**
 * Counts provisioning login attempts into GlobalStats: LoggedIn as a success, LoginFailed as a
 * failure. The counting runs on the analytics executor, like the other database work.
 */
class CpProvisioningObserver(private val analytics: CpAnalytics) : IProvisioningObserver {
    override fun onProvisioningStateChanged(state: EProvisioningState) {
        if (state != EProvisioningState.LoggedIn && state != EProvisioningState.LoginFailed) {
            return
        }
        analytics.executor.execute {
            val globalStats = analytics.getGlobalStats()
            if (state == EProvisioningState.LoggedIn) {
                globalStats.successfulProvisionAttempts = globalStats.successfulProvisionAttempts + 1
            } else {
                globalStats.failedProvisionAttempts = globalStats.failedProvisionAttempts + 1
            }
            analytics.db.globalStatsDao.update(globalStats)
        }
    }
}
