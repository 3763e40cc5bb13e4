package com.lanvino.common.analytics.cp

import android.content.Context
import android.os.Build
import com.counterpath.sdk.pb.Analytics
import com.lanvino.common.analytics.cp.db.GlobalStats
import com.lanvino.common.analytics.cp.db.UserStats
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.voip.BuildConfig

// Builders of the settings and stats messages that CpAnalytics hands to SipAnalyticsApi.

internal fun createAnalyticsSettings(settings: ISettingsReader<ESetting>): Analytics.AnalyticsSettings =
        Analytics.AnalyticsSettings(
                settings.getStr(ESetting.ProvisioningUsername),
                settings.getInt(ESetting.AnalyticsReportingFrequency).toLong(),
                settings.getBool(ESetting.AnalyticsSendAfterCallEnabled))

internal fun createGeneralStats(context: Context, globalStats: GlobalStats): Analytics.GeneralStats {
    val locale = context.resources.configuration.locales[0]
    return Analytics.GeneralStats(
            Build.MANUFACTURER + " " + Build.MODEL,
            Build.VERSION.RELEASE,
            BuildConfig.VERSION_NAME,
            locale.toLanguageTag(),
            globalStats.firstLaunchTime,
            globalStats.clientLaunchTime)
}

internal fun createPresenceStats(contactsApi: ContactsApi, sipBuddies: SipBuddies, xmppBuddies: XmppBuddies): Analytics.PresenceStats =
        Analytics.PresenceStats(
                contactsApi.contactCount,
                sipBuddies.allBuddies.size,
                xmppBuddies.allBuddies.size)

internal fun createSettingsStats(settings: ISettingsReader<ESetting>): Analytics.SettingsStats =
        Analytics.SettingsStats(
                settings.getBool(ESetting.ImPresence),
                settings.getBool(ESetting.FeatureNativeContacts) && settings.getBool(ESetting.NativeContactsEnabled),
                settings.getBool(ESetting.FeatureLdap) && settings.getBool(ESetting.LdapEnabled),
                settings.getBool(ESetting.FeatureReadReceipts))

internal fun createProvisioningStats(globalStats: GlobalStats): Analytics.ProvisioningStats =
        Analytics.ProvisioningStats(globalStats.successfulProvisionAttempts, globalStats.failedProvisionAttempts)

internal fun createStabilityStats(userStats: UserStats): Analytics.StabilityStats =
        Analytics.StabilityStats(userStats.numberOfCrashes, userStats.reportPeriodStart)
