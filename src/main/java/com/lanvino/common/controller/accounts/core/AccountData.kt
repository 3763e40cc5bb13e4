package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

import org.json.JSONObject

import java.util.EnumMap
import java.util.EnumSet

/**
 * The stored part of an account: its type, whether it is enabled, and its settings. It never
 * changes; a Transaction collects changes that IAccounts.updateAccount applies.
 */
class AccountData(val type: EAccountType, val isEnabled: Boolean, values: Map<EAccountSetting, String>) {

    private val values: Map<EAccountSetting, String> =
            if (values.isEmpty()) EnumMap(EAccountSetting::class.java) else EnumMap(values)

    fun getStr(setting: EAccountSetting): String = values[setting] ?: setting.default

    fun getBool(setting: EAccountSetting): Boolean = getStr(setting).trim().equals("true", ignoreCase = true)

    /** A new transaction on this data. */
    val transaction: Transaction
        get() = Transaction(this)

    /**
     * The JSON object the account is stored as (see Accounts).
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put(KEY_TYPE, type.name)
        json.put(KEY_ENABLED, isEnabled)
        values.forEach { (setting, value) -> json.put(setting.name, value) }
        return json
    }

    class Transaction(private val original: AccountData) {
        private val changes = EnumMap<EAccountSetting, String>(EAccountSetting::class.java)

        /** The name the user gave the account, or its user@domain. */
        val nickname: String
            get() = getStr(EAccountSetting.AccountName).ifEmpty {
                "${getStr(EAccountSetting.UserName)}@${getStr(EAccountSetting.Domain)}"
            }

        fun getStr(setting: EAccountSetting): String = changes[setting] ?: original.getStr(setting)

        fun set(setting: EAccountSetting, value: String) {
            changes[setting] = value
        }

        /** The settings whose value this transaction changes. */
        val changedSettings: MutableSet<EAccountSetting>
            get() = changes.keys.filterTo(EnumSet.noneOf(EAccountSetting::class.java)) { changes[it] != original.getStr(it) }

        fun applyTo(data: AccountData): AccountData {
            val merged = EnumMap<EAccountSetting, String>(EAccountSetting::class.java)
            EAccountSetting.values().forEach { merged[it] = data.getStr(it) }
            merged.putAll(changes)
            return AccountData(data.type, data.isEnabled, merged)
        }
    }

    companion object {
        const val KEY_TYPE = "type"
        const val KEY_ENABLED = "enabled"

        /**
         * Reads the stored form: "type" (an EAccountType name), "enabled" (default true), and any
         * EAccountSetting by name. Unknown names are ignored.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): AccountData {
            val type = EAccountType.values().first { it.name.equals(json.getString(KEY_TYPE), ignoreCase = true) }
            val values = EnumMap<EAccountSetting, String>(EAccountSetting::class.java)
            EAccountSetting.values().forEach { setting ->
                if (json.has(setting.name)) values[setting] = json.get(setting.name).toString()
            }
            return AccountData(type, json.optBoolean(KEY_ENABLED, true), values)
        }
    }
}
