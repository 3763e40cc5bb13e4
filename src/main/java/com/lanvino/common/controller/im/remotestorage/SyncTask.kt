/*
 * Queued sync work; XmppRemoteSync calls execute only when shouldHandle accepts its visitor.
 */
package com.lanvino.common.controller.im.remotestorage

interface SyncTask {
    fun execute(executor: SyncExecutor)

    fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean
}
