package com.lanvino.common.controller.settings

/**
 * The app's settings, kept by name in Settings. Each constant carries its default as a string;
 * booleans are "true"/"false", numbers are decimal, colours are "#AARRGGBB" or "#RRGGBB".
 */
enum class ESetting(val default: String) {
    AnalyticsReportingFrequency("21600"),
    AnalyticsSendAfterCallEnabled("false"),
    BroadWorksAccountId(""),
    BroadWorksEnterpriseCall("false"),
    BroadWorksXsiServer("xsi.example.com"),
    ColorPhoneNumberBackground("#FFFFFF"),
    ColorSelection("#33000000"),
    EnableAnalytics("false"),
    FeatureAnalytics("false"),
    FeatureFlushAfterPasted("false"),
    FeatureGenband("false"),
    FeatureImps("true"),
    FeatureLdap("false"),
    FeatureNativeContacts("true"),
    FeatureReadReceipts("true"),
    FeatureShowPermissionCustomButton("true"),
    FeatureX("false"),
    ImPresence("true"),
    LdapEnabled("false"),
    LdapSearchOnDemand("false"),
    NativeContactsEnabled("true"),
    ProvisioningUsername(""),

    // Colour of the brand tint (Branding.colorBrandTint).
    ColorBrandTint("#1E88E5"),
    // Provisioning server name and password of ProvisioningUsername.
    ProvisioningServerUrl("provisioning.example.com"),
    ProvisioningPassword(""),
    // BroadWorks features switch (BroadworksModule.isBroadworksFullEnabled).
    FeatureBroadWorks("true"),
    // LDAP directory: server, base DN, bind credentials (empty DN = anonymous), searched attributes.
    LdapServerUrl("ldap://localhost:389"),
    LdapBaseDn("dc=example,dc=com"),
    LdapBindDn(""),
    LdapBindPassword(""),
    LdapFilterName("true"),
    LdapFilterPhone("true"),
    LdapFilterEmail("true"),
    // Push-to-talk: feature switch, channel names (",", ":disabled" suffix), pinned channel names.
    FeaturePtt("false"),
    PttChannels(""),
    PttPinnedChannels(""),
    // File-share server for uploads and downloads.
    FileShareServerUrl("http://localhost:8099"),
}
