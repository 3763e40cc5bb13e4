/*
 * Builds the SDK's Analytics stat records from current settings, the GlobalStats and UserStats
 * rows, contact and buddy counts, and device and build facts. Each function reads its sources at
 * call time and returns a new record. None of them writes back or keeps state, so the caller
 * decides when the snapshot is taken.
 */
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

/**
 * The reporting frequency is read as an Int and widened to Long for the SDK record.
 */
internal fun createAnalyticsSettings(s: ISettingsReader<ESetting>) = Analytics.AnalyticsSettings(s.getStr(ESetting.ProvisioningUsername),
        s.getInt(ESetting.AnalyticsReportingFrequency).toLong(), s.getBool(ESetting.AnalyticsSendAfterCallEnabled))

/**
 * The device string joins maker and model with one space, so maker M and model X1 give "M X1". The
 * language tag comes from the first configured locale only.
 */
internal fun createGeneralStats(context: Context, g: GlobalStats) = Analytics.GeneralStats(Build.MANUFACTURER + " " + Build.MODEL,
        Build.VERSION.RELEASE, BuildConfig.VERSION_NAME, context.resources.configuration.locales[0].toLanguageTag(),
        g.firstLaunchTime, g.clientLaunchTime)

internal fun createPresenceStats(contactsApi: ContactsApi, sipBuddies: SipBuddies, xmppBuddies: XmppBuddies) =
        Analytics.PresenceStats(contactsApi.contactCount, sipBuddies.allBuddies.size, xmppBuddies.allBuddies.size)

/**
 * Native contacts and LDAP each count as on only when both the feature flag and the enabled flag
 * are true. For example, NativeContactsEnabled true with FeatureNativeContacts false reports
 * false.
 */
internal fun createSettingsStats(s: ISettingsReader<ESetting>) = Analytics.SettingsStats(s.getBool(ESetting.ImPresence),
        s.getBool(ESetting.FeatureNativeContacts) && s.getBool(ESetting.NativeContactsEnabled),
        s.getBool(ESetting.FeatureLdap) && s.getBool(ESetting.LdapEnabled), s.getBool(ESetting.FeatureReadReceipts))

internal fun createProvisioningStats(g: GlobalStats) = Analytics.ProvisioningStats(g.successfulProvisionAttempts, g.failedProvisionAttempts)

internal fun createStabilityStats(u: UserStats) = Analytics.StabilityStats(u.numberOfCrashes, u.reportPeriodStart)
