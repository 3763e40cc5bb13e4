/*
 * Reads one account's settings from its JSON, using each setting's default when its name is
 * absent. Changes can be staged in a Transaction and then turned into a new AccountData. type and
 * isEnabled are read once, at construction, where a missing or unknown type throws.
 */
package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import org.json.JSONObject
import java.util.EnumMap
import java.util.EnumSet

/** An account as stored: JSON with "type" (EAccountType), "enabled" (default true) and EAccountSettings by name. */
class AccountData(val json: JSONObject) {
    val type = EAccountType.valueOf(json.getString("type"))
    val isEnabled = json.optBoolean("enabled", true)

    fun getStr(setting: EAccountSetting): String = json.optString(setting.name, setting.default)

    /**
     * Only "true" in any letter case gives true; anything else, including an empty value, is
     * false.
     */
    fun getBool(setting: EAccountSetting) = getStr(setting).toBoolean()

    val transaction get() = Transaction(this)

    /** Changes that IAccounts.updateAccount applies. */
    class Transaction(private val original: AccountData) {
        private val changes = EnumMap<EAccountSetting, String>(EAccountSetting::class.java)

        val nickname get() = getStr(EAccountSetting.AccountName).ifEmpty { "${getStr(EAccountSetting.UserName)}@${getStr(EAccountSetting.Domain)}" }

        fun getStr(setting: EAccountSetting): String = changes[setting] ?: original.getStr(setting)

        fun set(setting: EAccountSetting, value: String) {
            changes[setting] = value
        }

        // Staged values equal to the original are left out, so setting a value back to what it was
        // reports no change.
        val changedSettings: MutableSet<EAccountSetting>
            get() = changes.keys.filterTo(EnumSet.noneOf(EAccountSetting::class.java)) { changes[it] != original.getStr(it) }

        // The original JSON is copied through its text form, so the staged values never alter the
        // original AccountData.
        fun toData() = AccountData(JSONObject(original.json.toString()).apply { changes.forEach { (k, v) -> put(k.name, v) } })
    }
}
