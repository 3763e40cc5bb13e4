/*
 * Hosts the app's screens in one FrameLayout once controller initialization reaches its last step.
 * When the smallest screen width is at least 600dp it shows TabletCoordinatorScreen, which handles
 * conversations itself. Otherwise it builds a tab bar whose buttons replace mainScreen inside a
 * wrapper IScreen. A conversation is stacked over the current screen, which stays hidden until
 * goUp tears the conversation down. Intents that ask for a conversation are acted on once the
 * controllers exist.
 */
package com.lanvino.voip.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactsScreen
import com.lanvino.voip.ui.main.coordinator.TabletCoordinatorScreen
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.im.ConversationScreen
import com.lanvino.voip.ui.main.settings.bw.BwSettingsScreen

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The launcher: waits for the controllers, then hosts the dialer, contacts and settings screens (through
 * TabletCoordinatorScreen on a large screen) and the conversation screen.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var content: FrameLayout
    private var screen: IScreen? = null
    private var mainScreen: IScreen? = null
    private var initDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = FrameLayout(this)
        setContentView(content)
        // Waits for the step count to reach CONTROLLER_INIT_STEPS and takes only that first match.
        // It then switches to the main thread, because building screens touches views. The
        // subscription is disposed in onDestroy, so a late signal cannot reach a destroyed
        // activity.
        initDisposable = ControllerAndSipStackInitializer.controllerInitStepsObservable
                .filter { it == ControllerAndSipStackInitializer.CONTROLLER_INIT_STEPS }
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onControllersReady() }
    }

    private fun onControllersReady() {
        // For example, 720dp picks the tablet coordinator and 411dp gets the tab layout.
        val tablet = resources.configuration.smallestScreenWidthDp >= 600
        if (tablet) {
            tabletScreen = TabletCoordinatorScreen(this).also { show(it) }
        } else {
            val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val frame = FrameLayout(this)
            val tabs = LinearLayout(this)
            // Each tab holds a factory rather than a screen, so every click builds a fresh screen
            // and showTab destroys the previous one.
            listOf(R.string.tDialer to { DialerScreen(this) }, R.string.tContacts to { ContactsScreen(this) },
                    R.string.tSettings to { BwSettingsScreen(this) }).forEach { (title, create) ->
                tabs.addView(Button(this).apply {
                    setText(title)
                    setOnClickListener { showTab(frame, create()) }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            root.addView(frame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            root.addView(tabs)
            // The wrapper forwards lifecycle calls to whichever tab is current, so the screen
            // field keeps one stable IScreen while tabs change.
            show(object : IScreen {
                override val view = root
                override fun onStart() { mainScreen?.onStart() }
                override fun onStop() { mainScreen?.onStop() }
                override fun onDestroy() { mainScreen?.onDestroy() }
            })
            showTab(frame, DialerScreen(this))
        }
        // The launching intent is handled here rather than in onCreate, because the screens it
        // targets only exist from this point.
        handleIntent(intent)
    }

    private fun showTab(frame: FrameLayout, next: IScreen) {
        // The old tab is stopped and destroyed before the new view is added, so only one tab is
        // alive at a time.
        mainScreen?.run { onStop(); onDestroy() }
        frame.removeAllViews()
        frame.addView(next.view)
        mainScreen = next
        next.onStart()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents that arrive before the controllers are ready are dropped; later,
        // onControllersReady handles only the activity's own intent, which onNewIntent does not
        // replace here.
        if (ControllerAndSipStackInitializer.controllersCreated) handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            "ACTION_SHOW_ONE_ON_ONE", "ACTION_SHOW_CHAT_ROOM" -> showConversation(intent.extras ?: Bundle())
        }
    }

    /** Opens the conversation screen in place of the current one, which is hidden until [goUp] returns. */
    fun showConversation(args: Bundle) {
        // On a tablet the coordinator shows the conversation in its details pane, and nothing
        // below runs.
        tabletScreen?.let { return it.showConversation(args) }
        // Closes any conversation already open first, so at most one is stacked.
        goUp()
        val next = ConversationScreen(this, args)
        // Opening another conversation from this one calls showConversation again, which replaces
        // this conversation.
        next.onOpenConversation = { showConversation(it) }
        next.onClose = { goUp() }
        conversation = next
        screen?.view?.visibility = View.GONE
        content.addView(next.view)
        next.onStart()
    }

    private var tabletScreen: TabletCoordinatorScreen? = null
    private var conversation: IScreen? = null

    fun goUp() {
        // Stops, destroys and removes the view in that order; with nothing open, only the step
        // that makes the current screen visible has an effect.
        conversation?.run { onStop(); onDestroy(); content.removeView(view) }
        conversation = null
        screen?.view?.visibility = View.VISIBLE
    }

    private fun show(next: IScreen) {
        screen = next
        content.addView(next.view)
        next.onStart()
    }

    override fun onDestroy() {
        initDisposable?.dispose()
        goUp()
        // Runs after goUp, so the conversation is torn down before the screen below it.
        screen?.run { onStop(); onDestroy() }
        super.onDestroy()
    }
}
