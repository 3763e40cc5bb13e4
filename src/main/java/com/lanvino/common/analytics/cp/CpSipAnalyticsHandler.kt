/*
 * Implements the SDK's SipAnalyticsHandler and adds no members of its own.
 */
package com.lanvino.common.analytics.cp

import com.counterpath.sdk.handler.SipAnalyticsHandler

class CpSipAnalyticsHandler : SipAnalyticsHandler
