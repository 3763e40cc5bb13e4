package com.lanvino.common.analytics.cp.db

/** The one row of stats that does not depend on the user. Times are epoch seconds. */
class GlobalStats(var id: Long, var firstLaunchTime: Long, var clientLaunchTime: Long,
                  var successfulProvisionAttempts: Int, var failedProvisionAttempts: Int)
