// Stand-in for the SIP/XMPP SDK: the callbacks of the analytics module (SipAnalyticsApi); the stand-in makes none.
package com.counterpath.sdk.handler;

public interface SipAnalyticsHandler {
}
