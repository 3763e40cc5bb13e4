package com.lanvino.common.controller.settings

/** The settings of an account, kept by name in its data, with their defaults. */
enum class EAccountSetting(val default: String) {
    AccountName(""), UserName(""), Domain(""), Password(""), BwUserName(""), BwPassword(""), Hardwired("false"), IsIMPresence("false")
}
