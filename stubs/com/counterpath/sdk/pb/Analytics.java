// Stand-in for the SIP/XMPP SDK: the analytics settings and stats messages that SipAnalyticsApi takes.
package com.counterpath.sdk.pb;

public final class Analytics {
    public static final class AnalyticsSettings {
        public final String username;
        public final long reportingFrequencySeconds;
        public final boolean sendAfterCall;

        public AnalyticsSettings(String username, long reportingFrequencySeconds, boolean sendAfterCall) {
            this.username = username;
            this.reportingFrequencySeconds = reportingFrequencySeconds;
            this.sendAfterCall = sendAfterCall;
        }
    }

    public static final class GeneralStats {
        public final String deviceModel, osVersion, clientVersion, language;
        public final long firstLaunchTime, clientLaunchTime;

        public GeneralStats(String deviceModel, String osVersion, String clientVersion, String language,
                            long firstLaunchTime, long clientLaunchTime) {
            this.deviceModel = deviceModel;
            this.osVersion = osVersion;
            this.clientVersion = clientVersion;
            this.language = language;
            this.firstLaunchTime = firstLaunchTime;
            this.clientLaunchTime = clientLaunchTime;
        }
    }

    public static final class PresenceStats {
        public final int numberOfContacts, numberOfSipBuddies, numberOfXmppBuddies;

        public PresenceStats(int numberOfContacts, int numberOfSipBuddies, int numberOfXmppBuddies) {
            this.numberOfContacts = numberOfContacts;
            this.numberOfSipBuddies = numberOfSipBuddies;
            this.numberOfXmppBuddies = numberOfXmppBuddies;
        }
    }

    public static final class SettingsStats {
        public final boolean imPresenceEnabled, nativeContactsEnabled, ldapEnabled, readReceiptsEnabled;

        public SettingsStats(boolean imPresenceEnabled, boolean nativeContactsEnabled, boolean ldapEnabled,
                             boolean readReceiptsEnabled) {
            this.imPresenceEnabled = imPresenceEnabled;
            this.nativeContactsEnabled = nativeContactsEnabled;
            this.ldapEnabled = ldapEnabled;
            this.readReceiptsEnabled = readReceiptsEnabled;
        }
    }

    public static final class ProvisioningStats {
        public final int successfulProvisionAttempts, failedProvisionAttempts;

        public ProvisioningStats(int successfulProvisionAttempts, int failedProvisionAttempts) {
            this.successfulProvisionAttempts = successfulProvisionAttempts;
            this.failedProvisionAttempts = failedProvisionAttempts;
        }
    }

    public static final class StabilityStats {
        public final int numberOfCrashes;
        public final long reportPeriodStart;

        public StabilityStats(int numberOfCrashes, long reportPeriodStart) {
            this.numberOfCrashes = numberOfCrashes;
            this.reportPeriodStart = reportPeriodStart;
        }
    }
}
