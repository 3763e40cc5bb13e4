// Stand-in for the SIP/XMPP SDK: the analytics settings and stats messages that SipAnalyticsApi takes.
package com.counterpath.sdk.pb;

public final class Analytics {
    private Analytics() {
    }

    public static final class AnalyticsSettings {
        private final String username;
        private final long reportingFrequencySeconds;
        private final boolean sendAfterCall;

        public AnalyticsSettings(String username, long reportingFrequencySeconds, boolean sendAfterCall) {
            this.username = username;
            this.reportingFrequencySeconds = reportingFrequencySeconds;
            this.sendAfterCall = sendAfterCall;
        }

        public String getUsername() { return username; }
        public long getReportingFrequencySeconds() { return reportingFrequencySeconds; }
        public boolean getSendAfterCall() { return sendAfterCall; }

        @Override
        public String toString() {
            return "AnalyticsSettings [username=" + username + ", reportingFrequencySeconds=" + reportingFrequencySeconds
                    + ", sendAfterCall=" + sendAfterCall + "]";
        }
    }

    public static final class GeneralStats {
        private final String deviceModel;
        private final String osVersion;
        private final String clientVersion;
        private final String language;
        private final long firstLaunchTime;
        private final long clientLaunchTime;

        public GeneralStats(String deviceModel, String osVersion, String clientVersion, String language,
                            long firstLaunchTime, long clientLaunchTime) {
            this.deviceModel = deviceModel;
            this.osVersion = osVersion;
            this.clientVersion = clientVersion;
            this.language = language;
            this.firstLaunchTime = firstLaunchTime;
            this.clientLaunchTime = clientLaunchTime;
        }

        public String getDeviceModel() { return deviceModel; }
        public String getOsVersion() { return osVersion; }
        public String getClientVersion() { return clientVersion; }
        public String getLanguage() { return language; }
        public long getFirstLaunchTime() { return firstLaunchTime; }
        public long getClientLaunchTime() { return clientLaunchTime; }

        @Override
        public String toString() {
            return "GeneralStats [deviceModel=" + deviceModel + ", osVersion=" + osVersion + ", clientVersion=" + clientVersion
                    + ", language=" + language + ", firstLaunchTime=" + firstLaunchTime + ", clientLaunchTime=" + clientLaunchTime + "]";
        }
    }

    public static final class PresenceStats {
        private final int numberOfContacts;
        private final int numberOfSipBuddies;
        private final int numberOfXmppBuddies;

        public PresenceStats(int numberOfContacts, int numberOfSipBuddies, int numberOfXmppBuddies) {
            this.numberOfContacts = numberOfContacts;
            this.numberOfSipBuddies = numberOfSipBuddies;
            this.numberOfXmppBuddies = numberOfXmppBuddies;
        }

        public int getNumberOfContacts() { return numberOfContacts; }
        public int getNumberOfSipBuddies() { return numberOfSipBuddies; }
        public int getNumberOfXmppBuddies() { return numberOfXmppBuddies; }

        @Override
        public String toString() {
            return "PresenceStats [numberOfContacts=" + numberOfContacts + ", numberOfSipBuddies=" + numberOfSipBuddies
                    + ", numberOfXmppBuddies=" + numberOfXmppBuddies + "]";
        }
    }

    public static final class SettingsStats {
        private final boolean imPresenceEnabled;
        private final boolean nativeContactsEnabled;
        private final boolean ldapEnabled;
        private final boolean readReceiptsEnabled;

        public SettingsStats(boolean imPresenceEnabled, boolean nativeContactsEnabled, boolean ldapEnabled,
                             boolean readReceiptsEnabled) {
            this.imPresenceEnabled = imPresenceEnabled;
            this.nativeContactsEnabled = nativeContactsEnabled;
            this.ldapEnabled = ldapEnabled;
            this.readReceiptsEnabled = readReceiptsEnabled;
        }

        public boolean getImPresenceEnabled() { return imPresenceEnabled; }
        public boolean getNativeContactsEnabled() { return nativeContactsEnabled; }
        public boolean getLdapEnabled() { return ldapEnabled; }
        public boolean getReadReceiptsEnabled() { return readReceiptsEnabled; }

        @Override
        public String toString() {
            return "SettingsStats [imPresenceEnabled=" + imPresenceEnabled + ", nativeContactsEnabled=" + nativeContactsEnabled
                    + ", ldapEnabled=" + ldapEnabled + ", readReceiptsEnabled=" + readReceiptsEnabled + "]";
        }
    }

    public static final class ProvisioningStats {
        private final int successfulProvisionAttempts;
        private final int failedProvisionAttempts;

        public ProvisioningStats(int successfulProvisionAttempts, int failedProvisionAttempts) {
            this.successfulProvisionAttempts = successfulProvisionAttempts;
            this.failedProvisionAttempts = failedProvisionAttempts;
        }

        public int getSuccessfulProvisionAttempts() { return successfulProvisionAttempts; }
        public int getFailedProvisionAttempts() { return failedProvisionAttempts; }

        @Override
        public String toString() {
            return "ProvisioningStats [successfulProvisionAttempts=" + successfulProvisionAttempts
                    + ", failedProvisionAttempts=" + failedProvisionAttempts + "]";
        }
    }

    public static final class StabilityStats {
        private final int numberOfCrashes;
        private final long reportPeriodStart;

        public StabilityStats(int numberOfCrashes, long reportPeriodStart) {
            this.numberOfCrashes = numberOfCrashes;
            this.reportPeriodStart = reportPeriodStart;
        }

        public int getNumberOfCrashes() { return numberOfCrashes; }
        public long getReportPeriodStart() { return reportPeriodStart; }

        @Override
        public String toString() {
            return "StabilityStats [numberOfCrashes=" + numberOfCrashes + ", reportPeriodStart=" + reportPeriodStart + "]";
        }
    }
}
