// Stand-in for the SIP/XMPP SDK: the callbacks of the analytics module (SipAnalyticsApi).
package com.counterpath.sdk.handler;

public interface SipAnalyticsHandler {
    /** The report of this handle was accepted. */
    void onReportSent(int handle);

    /** The report of this handle could not be sent (for example the handle is not open). */
    void onReportFailed(int handle, String reason);
}
