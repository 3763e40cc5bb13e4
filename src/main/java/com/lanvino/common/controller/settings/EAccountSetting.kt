package com.lanvino.common.controller.settings

/**
 * The settings of one account, kept by name in the account's data. Each constant carries its
 * default as a string.
 */
enum class EAccountSetting(val default: String) {
    AccountName(""),
    UserName(""),
    Domain(""),
    Password(""),
    BwUserName(""),
    BwPassword(""),
    Hardwired("false"),
    IsIMPresence("false"),
}
