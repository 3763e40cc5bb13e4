// Stand-in for the SIP/XMPP SDK: the analytics module of a SipPhone. It opens and closes report handles, and on SendReport
// keeps the report of the stats set on the handle since its last one (nothing leaves the process), so a test can read it.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAnalyticsHandler;
import com.counterpath.sdk.pb.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SipAnalyticsApi {
    private static final Map<SipPhone, SipAnalyticsApi> sApis = new WeakHashMap<>();

    public static synchronized SipAnalyticsApi get(SipPhone phone) {
        return phone == null ? null : sApis.computeIfAbsent(phone, p -> new SipAnalyticsApi());
    }

    public static final class Report {
        public final Analytics.AnalyticsSettings settings;
        public final Analytics.GeneralStats generalStats;
        public Analytics.PresenceStats presenceStats;
        public Analytics.SettingsStats settingsStats;
        public Analytics.ProvisioningStats provisioningStats;
        public Analytics.StabilityStats stabilityStats;

        Report(Analytics.AnalyticsSettings settings, Analytics.GeneralStats generalStats) {
            this.settings = settings;
            this.generalStats = generalStats;
        }
    }

    private final Map<Integer, Report> mOpen = new HashMap<>();
    private final List<Report> mSent = new ArrayList<>();
    private int mNextHandle = 1;

    public void addHandler(SipAnalyticsHandler handler) {}

    public synchronized int Open(Analytics.AnalyticsSettings settings, Analytics.GeneralStats generalStats) {
        mOpen.put(mNextHandle, new Report(settings, generalStats));
        return mNextHandle++;
    }

    public synchronized void Close(int handle) { mOpen.remove(handle); }

    public synchronized void SetPresenceStats(int handle, Analytics.PresenceStats stats) { mOpen.get(handle).presenceStats = stats; }

    public synchronized void SetSettingsStats(int handle, Analytics.SettingsStats stats) { mOpen.get(handle).settingsStats = stats; }

    public synchronized void SetProvisioningStats(int handle, Analytics.ProvisioningStats stats) { mOpen.get(handle).provisioningStats = stats; }

    public synchronized void SetStabilityStats(int handle, Analytics.StabilityStats stats) { mOpen.get(handle).stabilityStats = stats; }

    public synchronized void SendReport(int handle) {
        Report r = mOpen.get(handle);
        mSent.add(r);
        mOpen.put(handle, new Report(r.settings, r.generalStats));
    }

    /** Every report sent, oldest first. */
    public synchronized List<Report> getReports() { return new ArrayList<>(mSent); }

    public synchronized int getOpenHandleCount() { return mOpen.size(); }
}
