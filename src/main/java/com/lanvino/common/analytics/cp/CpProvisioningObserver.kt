/*
 * Counts provisioning outcomes into the GlobalStats row, reading and updating it on the analytics
 * executor rather than on the caller's thread.
 */
package com.lanvino.common.analytics.cp

import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver

/** Counts provisioning login attempts into GlobalStats, on the analytics executor. */
class CpProvisioningObserver(private val analytics: CpAnalytics) : IProvisioningObserver {
    override fun onProvisioningStateChanged(state: EProvisioningState) = analytics.executor.execute {
        val stats = analytics.getGlobalStats()
        // Every state other than LoggedIn counts as a failed attempt.
        if (state == EProvisioningState.LoggedIn) stats.successfulProvisionAttempts++ else stats.failedProvisionAttempts++
        analytics.db.globalStatsDao.update(stats)
    }
}
