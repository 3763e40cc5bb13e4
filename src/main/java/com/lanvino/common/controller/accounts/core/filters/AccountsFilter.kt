package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.settings.branding.EAccountType

object AccountsFilter {
    @JvmField
    val SIP = IAccountsFilter { it.type == EAccountType.Sip }

    @JvmField
    val XMPP = IAccountsFilter { it.type == EAccountType.Xmpp }

    /** The account of that type whose user@domain is the given one (case ignored). */
    @JvmStatic
    fun USER_AT_DOMAIN(userAtDomain: String, type: EAccountType) =
            IAccountsFilter { it.type == type && it.userAtDomain.equals(userAtDomain.trim(), ignoreCase = true) }
}
