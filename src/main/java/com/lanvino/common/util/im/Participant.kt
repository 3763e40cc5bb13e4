package com.lanvino.common.util.im

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * The peer a buddy key names: its account type, the local account and the peer's address.
 */
class Participant(val buddyKey: String) {
    val type: EAccountType = BuddyKeyUtils.getAccountTypeFromNewBuddyKey(buddyKey) ?: EAccountType.Xmpp
    val accountId: String? = BuddyKeyUtils.getAccountIdFromNewBuddyKey(buddyKey)
    val remoteAddress: String? = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey)
}
