package com.lanvino.common.controller.im.remotestorage

/**
 * A piece of remote sync work, run by a SyncExecutor when its visitor accepts it.
 */
interface SyncTask {
    fun execute(executor: SyncExecutor)

    fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean
}
