/*
 * Whether remote sync has a registered XMPP account to use.
 */
package com.lanvino.common.controller.remotesync

enum class ERemoteSyncState {
    Disconnected, Connected
}
