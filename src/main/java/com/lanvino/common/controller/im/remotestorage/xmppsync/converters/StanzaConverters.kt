package com.lanvino.common.controller.im.remotestorage.xmppsync.converters

/**
 * The stanza id in a remote sync message id ("<stanza id>:<thread id>", as XmppChat's
 * GetRemoteSyncUniqueID2 builds it); an id without thread part is returned as is.
 */
fun getStanzaFromMessageID(messageId: String): String = messageId.substringBefore(':')
