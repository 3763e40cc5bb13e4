package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChat

fun getAccountUserAtDomain(account: XmppAccount): String = account.userAtDomain

/** The user@domain of the account the chat belongs to. */
fun getAccountUserAtDomain(chat: XmppChat): String = chat.api.account.userAtDomain
