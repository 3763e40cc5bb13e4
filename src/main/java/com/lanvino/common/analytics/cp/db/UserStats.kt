package com.lanvino.common.analytics.cp.db

/**
 * Stats of one provisioning user. reportPeriodStart is the epoch second the current period began.
 */
class UserStats(
        var id: Long,
        var username: String,
        var reportPeriodStart: Long,
        var numberOfCrashes: Int
)
