/*
 * Robolectric test that starts the app, opens the main screen and draws each of three tabs to a
 * PNG file. TestApp.await drives the main looper between steps, and the stack is destroyed once
 * every picture is saved.
 */
package com.lanvino.voip

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.voip.ui.main.MainActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The README's start: the host's part only. Robolectric creates the Application, this launches the launcher activity,
 * waits for the start and saves a picture of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Screenshots {
    @Test
    fun showTheScreens() {
        // awaitStart reads the flag that TestApp.onCreate sets, so TestApp must have been created
        // for this test.
        TestApp.awaitStart()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.await { activity.findViewById<View>(R.id.dialer_root) != null }
        for (tab in listOf(R.string.tDialer, R.string.tContacts, R.string.tSettings)) {
            val title = activity.getString(tab)
            val views = ArrayList<View>()
            activity.window.decorView.findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT)
            // Each tab is found by its title text, and the first Button showing that text is
            // clicked; first() throws if none of the views is a Button.
            views.filterIsInstance<Button>().first().performClick()
            // A condition that already holds just idles the main looper once, which lets the
            // click's work run before drawing.
            TestApp.await { true }
            val root = activity.window.decorView
            // NATIVE graphics mode makes draw produce real pixels; at xhdpi one dp is two pixels,
            // so a decor view filling 360 by 640 dp gives a 720 by 1280 bitmap.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/${title.lowercase()}.png").apply { parentFile!!.mkdirs() }
            // PNG is lossless, so compress ignores the quality of 100.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${file.absolutePath}")
        }
        // Shuts down the controllers and SIP stack that this start brought up.
        ControllerAndSipStackInitializer.destroy()
    }
}
