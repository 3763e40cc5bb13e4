/*
 * Sends files between the local XMPP accounts and checks the receiving side's UI, its download
 * notifications and the files on disk. start waits for registration and the dialer. Every later
 * wait idles the main looper for 20 ms before each check, so posted UI work runs. The file share
 * server URL setting is pointed at a working server, at a socket that never answers, or at a
 * missing path, to steer each download. XmppNetwork is reset once before the class runs.
 */
package com.lanvino.voip

import android.app.Activity.RESULT_OK
import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.counterpath.sdk.XmppFileTransferApi
import com.counterpath.sdk.XmppNetwork
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState.Registered
import com.lanvino.common.controller.settings.ESetting.FileShareServerUrl
import com.lanvino.common.modules.BriaGraph
import com.lanvino.standin.FileShareServer
import com.lanvino.voip.ui.main.MainActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A file sent from one local account is downloaded (with its notification) and opened in the other; XMPP file transfers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {
    private lateinit var a: MainActivity

    private fun start() {
        TestApp.awaitStart()
        TestApp.await { BriaGraph.accounts.accounts.all { it.state == Registered } }
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        wait { a.findViewById<View>(R.id.dialer_root) != null }
    }

    /**
     * Opens the conversation by its database id, created if missing, rather than by buddy key.
     */
    private fun open(account: String, peer: String) =
        a.showConversation(Bundle().apply { putLong("SHOW_ONE_ON_ONE_EXTRA_ID", BriaGraph.xmppChatApi.getOrPutConversation(account, peer).id) })

    private fun wait(done: () -> Boolean) = TestApp.await { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)); done() }
    private fun views(id: Int, vararg args: Any) = a.getString(id, *args).let { s ->
        ArrayList<View>().apply { a.window.decorView.findViewsWithText(this, s, View.FIND_VIEWS_WITH_TEXT) }.filter { (it as TextView).text.toString() == s }
    }
    private fun click(id: Int, vararg args: Any) = wait { views(id, *args).isNotEmpty() }.also { views(id, *args)[0].performClick() }

    @After
    fun stop() = ControllerAndSipStackInitializer.destroy()

    @Test
    fun bigImageIsScaledUploadedThenDownloadedWithItsNotificationAndOpened() {
        start()
        val server = FileShareServer.start(0)
        val url = { u: String -> BriaGraph.settings.set(FileShareServerUrl, u) }
        url(server.url)
        val big = File(a.cacheDir, "bg.jpg")
        // The input is a 1600x800 JPEG tagged with EXIF orientation 6.
        big.outputStream().use { Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(big).run { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }

        open("alice@example.com", "bob@example.com")
        a.findViewById<View>(R.id.add_file).performClick()
        // The add-file click starts a picker activity; its result is delivered by hand as a
        // content URI from the app's FileProvider.
        shadowOf(a).run { receiveResult(nextStartedActivity, RESULT_OK, Intent().setData(FileProvider.getUriForFile(a, "com.lanvino.voip.fileprovider", big))) }
        open("bob@example.com", "alice@example.com")
        wait { views(R.string.tImFileShareDownload).isNotEmpty() }

        // a download that hangs shows its notification until its Cancel action; a failed one tells why
        val notes = shadowOf(a.getSystemService(NotificationManager::class.java))
        // Text and action titles of the only notification, e.g. "Downloading ...|[Cancel]"; null
        // when there is none or more than one.
        val note = { notes.allNotifications.singleOrNull()?.let { "${it.extras.getCharSequence(EXTRA_TEXT)}|${it.actions?.map { a -> a.title }}" } }
        // Nothing ever accepts on this socket, so a download pointed at it connects and then
        // hangs.
        val stall = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        url("http://localhost:${stall.localPort}")
        click(R.string.tImFileShareDownload)
        wait { note()?.matches(Regex("Downloading bg.*\\.jpg\\|\\[Cancel]")) == true }
        // Sending the Cancel action's PendingIntent ends the hanging download and removes its
        // notification.
        notes.allNotifications[0].actions[0].actionIntent.send()
        wait { note() == null }
        stall.close()
        // An unknown path gives HTTP 404, and the failure notification has no actions, which
        // prints as null.
        url(server.url + "/x")
        click(R.string.tImFileShareDownload)
        wait { note()?.matches(Regex("Failed to download bg.*\\.jpg: HTTP 404\\|null")) == true }

        url(server.url)
        // With the server URL restored, clicking the failed message's text retries the download.
        click(R.string.tImFileShareDownloadFailed1, "HTTP 404")
        // performClick returns a Boolean, so the check passes once the thumbnail exists, and the
        // view is clicked on that same poll.
        wait { a.findViewById<View?>(R.id.im_message_item_thumbnail_image)?.performClick() != null }
        wait { note() == null }
        val view = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "com.lanvino.voip.fileprovider", "image/jpeg", Intent.FLAG_GRANT_READ_URI_PERMISSION),
                listOf(view.action, view.data!!.authority, view.type, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        val bytes = a.contentResolver.openInputStream(view.data!!)!!.readBytes()
        // The received image is 1080x540: scaled by 0.675 with its 2:1 shape kept, and still
        // tagged orientation 6 rather than rotated in its pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size).run { assertEquals(listOf(1080, 540), listOf(width, height)) }
        assertEquals(6, ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun incomingTransfersAreAcceptedOrDeclined() {
        start()
        val f = File(a.cacheDir, "f.txt").apply { writeText("hi") }
        open("alice@example.com", "bob@example.com")
        // The account at index 2 sends the same file twice, which gives two offers, each with an
        // Accept button.
        repeat(2) { XmppFileTransferApi.get(BriaGraph.accounts.accounts.elementAt(2).sdkXmppAccount).sendFile("alice@example.com", f) }
        wait { views(R.string.tAccept).size == 2 }
        views(R.string.tAccept)[0].performClick()
        wait { views(R.string.tAccept).size == 1 }
        click(R.string.tDecline)
        wait { views(R.string.tImFileTransferDeclined).size == 1 && views(R.string.tAccept).isEmpty() }
        // Only the accepted transfer lands under filesDir/received, which is searched recursively.
        wait { File(a.filesDir, "received").walk().filter { it.isFile }.map { it.readText() }.toList() == listOf("hi") }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun forgetOtherTestsAccounts() = XmppNetwork.INSTANCE.reset()
    }
}
