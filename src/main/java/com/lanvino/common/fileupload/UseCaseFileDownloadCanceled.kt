package com.lanvino.common.fileupload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * The user cancelled a file download from its notification: the download stops and its
 * notification goes.
 */
class UseCaseFileDownloadCanceled(private val fileDownloads: FileDownloads) {

    fun execute(infoId: Int) {
        fileDownloads.cancel(infoId)
    }

    /**
     * Builds the broadcast the notification's Cancel action sends to Receiver.
     */
    class IntentCreator(private val context: Context) {
        fun createBroadcastIntent(infoId: Int): Intent =
            Intent(context, Receiver::class.java)
                .setAction(ACTION_CANCEL_FILE_DOWNLOAD)
                .putExtra(EXTRA_INFO_ID, infoId)
    }

    /**
     * Receives the Cancel action of a download notification (declared in the manifest).
     */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION_CANCEL_FILE_DOWNLOAD) return
            val infoId = intent.getIntExtra(EXTRA_INFO_ID, -1)
            Log.d("UseCaseFileDownloadCanceled", "Cancel download $infoId")
            if (infoId >= 0) UseCaseFileDownloadCanceled(BriaGraph.fileDownloads).execute(infoId)
        }
    }

    companion object {
        const val ACTION_CANCEL_FILE_DOWNLOAD = "com.lanvino.common.fileupload.ACTION_CANCEL_FILE_DOWNLOAD"
        const val EXTRA_INFO_ID = "INFO_ID"
    }
}
