package com.lanvino.common.analytics.cp

import com.counterpath.sdk.handler.SipAnalyticsHandler
import com.lanvino.common.util.Log

/**
 * Hears the SDK's answer to each report.
 */
class CpSipAnalyticsHandler : SipAnalyticsHandler {
    override fun onReportSent(handle: Int) {
        Log.d(TAG, "Report sent on handle $handle")
    }

    override fun onReportFailed(handle: Int, reason: String) {
        Log.w(TAG, "Report on handle $handle failed: $reason")
    }

    companion object {
        private const val TAG = "CpSipAnalyticsHandler"
    }
}
