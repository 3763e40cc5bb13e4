// Stand-in for the SIP/XMPP SDK: the analytics module of a SipPhone. It opens and closes report handles,
// collects the stats set on each handle, and on SendReport keeps the report built from them (nothing leaves
// the process), so a test can read what was sent.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAnalyticsHandler;
import com.counterpath.sdk.pb.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipAnalyticsApi {

    private static final Map<SipPhone, SipAnalyticsApi> sApis = new WeakHashMap<>();

    /** The phone's analytics module, created on first use; null without a phone. */
    public static synchronized SipAnalyticsApi get(SipPhone phone) {
        if (phone == null) {
            return null;
        }
        SipAnalyticsApi api = sApis.get(phone);
        if (api == null) {
            api = new SipAnalyticsApi();
            sApis.put(phone, api);
        }
        return api;
    }

    /** What was sent for one handle: the settings and stats it held at SendReport. */
    public static final class Report {
        public final int handle;
        public final Analytics.AnalyticsSettings settings;
        public final Analytics.GeneralStats generalStats;
        public final Analytics.PresenceStats presenceStats;
        public final Analytics.SettingsStats settingsStats;
        public final Analytics.ProvisioningStats provisioningStats;
        public final Analytics.StabilityStats stabilityStats;

        Report(int handle, Session s) {
            this.handle = handle;
            this.settings = s.settings;
            this.generalStats = s.generalStats;
            this.presenceStats = s.presenceStats;
            this.settingsStats = s.settingsStats;
            this.provisioningStats = s.provisioningStats;
            this.stabilityStats = s.stabilityStats;
        }

        @Override
        public String toString() {
            return "Report [handle=" + handle + ", " + settings + ", " + generalStats + ", " + presenceStats + ", "
                    + settingsStats + ", " + provisioningStats + ", " + stabilityStats + "]";
        }
    }

    private static final class Session {
        final Analytics.AnalyticsSettings settings;
        final Analytics.GeneralStats generalStats;
        Analytics.PresenceStats presenceStats;
        Analytics.SettingsStats settingsStats;
        Analytics.ProvisioningStats provisioningStats;
        Analytics.StabilityStats stabilityStats;

        Session(Analytics.AnalyticsSettings settings, Analytics.GeneralStats generalStats) {
            this.settings = settings;
            this.generalStats = generalStats;
        }
    }

    private final List<SipAnalyticsHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Session> mSessions = new HashMap<>();
    private final List<Report> mReports = new ArrayList<>();
    private int mNextHandle = 1;

    public void addHandler(SipAnalyticsHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipAnalyticsHandler handler) {
        mHandlers.remove(handler);
    }

    public synchronized int Open(Analytics.AnalyticsSettings settings, Analytics.GeneralStats generalStats) {
        int handle = mNextHandle++;
        mSessions.put(handle, new Session(settings, generalStats));
        return handle;
    }

    public synchronized void Close(int handle) {
        mSessions.remove(handle);
    }

    public synchronized void SetPresenceStats(int handle, Analytics.PresenceStats stats) {
        Session s = mSessions.get(handle);
        if (s != null) s.presenceStats = stats;
    }

    public synchronized void SetSettingsStats(int handle, Analytics.SettingsStats stats) {
        Session s = mSessions.get(handle);
        if (s != null) s.settingsStats = stats;
    }

    public synchronized void SetProvisioningStats(int handle, Analytics.ProvisioningStats stats) {
        Session s = mSessions.get(handle);
        if (s != null) s.provisioningStats = stats;
    }

    public synchronized void SetStabilityStats(int handle, Analytics.StabilityStats stats) {
        Session s = mSessions.get(handle);
        if (s != null) s.stabilityStats = stats;
    }

    /** Builds the report from the handle's stats and keeps it; handlers hear of the result. */
    public void SendReport(int handle) {
        boolean sent;
        synchronized (this) {
            Session s = mSessions.get(handle);
            sent = s != null;
            if (sent) {
                mReports.add(new Report(handle, s));
            }
        }
        for (SipAnalyticsHandler handler : mHandlers) {
            if (sent) {
                handler.onReportSent(handle);
            } else {
                handler.onReportFailed(handle, "Handle " + handle + " is not open");
            }
        }
    }

    /** The last report sent, or null if none was. */
    public synchronized Report getLastReport() {
        return mReports.isEmpty() ? null : mReports.get(mReports.size() - 1);
    }

    /** Every report sent, oldest first. */
    public synchronized List<Report> getReports() {
        return new ArrayList<>(mReports);
    }

    public synchronized boolean isOpen(int handle) {
        return mSessions.containsKey(handle);
    }

    /** The number of handles open now. */
    public synchronized int getOpenHandleCount() {
        return mSessions.size();
    }
}
