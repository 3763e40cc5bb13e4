package com.lanvino.common.fileupload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.modules.BriaGraph

/** The user cancelled a file download from its notification: the download stops and its notification goes. */
class UseCaseFileDownloadCanceled(private val fileDownloads: FileDownloads) {

    fun execute(infoId: Int) = fileDownloads.cancel(infoId)

    /** Builds the broadcast of the notification's Cancel action. */
    class IntentCreator(private val context: Context) {
        fun createBroadcastIntent(infoId: Int): Intent = Intent(context, Receiver::class.java).putExtra(EXTRA_INFO_ID, infoId)
    }

    /** Receives the Cancel action (declared in the manifest). */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) =
            UseCaseFileDownloadCanceled(BriaGraph.fileDownloads).execute(intent.getIntExtra(EXTRA_INFO_ID, -1))
    }

    private companion object {
        const val EXTRA_INFO_ID = "INFO_ID"
    }
}
