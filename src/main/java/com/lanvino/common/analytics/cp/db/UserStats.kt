package com.lanvino.common.analytics.cp.db

/** Stats of one provisioning user; reportPeriodStart is in epoch seconds. */
class UserStats(var id: Long, var username: String, var reportPeriodStart: Long, var numberOfCrashes: Int)
