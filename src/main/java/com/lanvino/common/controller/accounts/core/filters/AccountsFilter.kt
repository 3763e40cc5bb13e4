/*
 * Ready-made filters by account type, plus a factory that matches both type and user@domain,
 * ignoring letter case.
 */
package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.settings.branding.EAccountType

object AccountsFilter {
    val SIP = IAccountsFilter { it.type == EAccountType.Sip }
    val XMPP = IAccountsFilter { it.type == EAccountType.Xmpp }
    fun USER_AT_DOMAIN(userAtDomain: String, type: EAccountType) =
        IAccountsFilter { it.type == type && it.userAtDomain.equals(userAtDomain, ignoreCase = true) }
}
