package com.lanvino.common.controller.im.remotestorage.xmppsync.converters

/** The stanza id in a remote sync id "<stanza id>:<thread id>" (see XmppChat.GetRemoteSyncUniqueID2). */
fun getStanzaFromMessageID(messageId: String): String = messageId.substringBefore(':')
