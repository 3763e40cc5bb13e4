package com.lanvino.common.util.im

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.settings.branding.EAccountType

/** The peer a buddy key names: account type, local account and the peer's address. */
class Participant(val buddyKey: String) {
    val type = BuddyKeyUtils.getAccountTypeFromNewBuddyKey(buddyKey) ?: EAccountType.Xmpp
    val accountId = BuddyKeyUtils.getAccountIdFromNewBuddyKey(buddyKey)
    val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey)
}
