/*
 * Runs the large-screen layout: a secondary menu, a main pane with the dialer or contacts, and a
 * details pane for settings or a conversation. Menu clicks drive two BehaviorProcessors:
 * selectedMain (0 for dialer, 1 for contacts) and detailsVisible. Their subscriptions exist only
 * between onStart and onStop and update the panes and the menu. Main screens are created once and
 * kept in mainScreens. Details screens are cached per kind together with the Bundle they were
 * built from, and are reused only while the arguments match.
 */
package com.lanvino.voip.ui.main.coordinator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.IScreen
import com.lanvino.voip.ui.main.contacts.ContactsScreen
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.im.ConversationScreen
import com.lanvino.voip.ui.main.settings.bw.BwSettingsScreen
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo

/** Large-screen host: secondary menu, main pane (dialer, contacts), details pane (cached conversation or settings). */
class TabletCoordinatorScreen(private val activity: AppCompatActivity) : IScreen {
    /**
     * The order matters: showMain indexes values() by the selectedMain number, so DIALER has to be
     * 0 and CONTACTS 1.
     */
    enum class ETabletScreen : IScreenEnum { DIALER, CONTACTS, SETTINGS, CONVERSATION }

    class CachedDetailsScreen(val screen: IScreen, val args: Bundle?)

    override val view: View = LayoutInflater.from(activity).inflate(R.layout.tablet_coordinator_screen, null)
    val presenter = TabletCoordinatorPresenter()
    /**
     * Emits after each menu inflation. The combineLatest streams wait for it before touching menu
     * views, and because it is a BehaviorProcessor it replays the last inflation to the
     * subscribers added in onStart.
     */
    val mSecondaryMenuInflated: BehaviorProcessor<GenericSignal> = BehaviorProcessor.create()
    private val selectedMain = BehaviorProcessor.createDefault(0)
    private val detailsVisible = BehaviorProcessor.createDefault(false)
    private val mainScreens = HashMap<ETabletScreen, IScreen>()
    private var shownMain: IScreen? = null
    private var shownDetails: IScreen? = null
    private var started = false
    private val disposables = CompositeDisposable()
    private val menu: ViewGroup = view.findViewById(R.id.tablet_secondary_menu)
    private val detailsPane: ViewGroup = view.findViewById(R.id.tablet_details_pane)

    init {
        presenter.onCreate()
        inflateSecondaryMenu()
        // Builds and shows the dialer now; when onStart replays 0, showMain finds the dialer
        // already shown and changes nothing.
        showMain(0)
    }

    fun inflateSecondaryMenu() {
        menu.removeAllViews()
        LayoutInflater.from(activity).inflate(R.layout.tablet_secondary_menu, menu)
        // Inflating again re-emits, so the click listeners and the selection state are bound to
        // the new views.
        mSecondaryMenuInflated.onNext(GenericSignal)
    }

    private fun item(id: Int): View = menu.findViewById(id)

    override fun onStart() {
        started = true
        presenter.onSubscribe()
        // take(1) reads the initial badge value once, and switchMap moves on to the flow the
        // mapper returns. The badge shows the count and is hidden when the value is null.
        presenter.getBadgeForDialerObservableWithInitialValue().take(1)
                .switchMap(TabletCoordinatorScreenOnStartMapFunction(this))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ b ->
                    (item(R.id.tablet_menu_dialer_badge) as TextView).text = b.value?.count?.toString()
                    item(R.id.tablet_menu_dialer_badge).setVisible(b.value != null)
                }, TabletCoordinatorScreenOnStartErrorConsumer).addTo(disposables)
        selectedMain.distinctUntilChanged().subscribe({ showMain(it) }, TabletCoordinatorScreenOnStartErrorConsumer).addTo(disposables)
        detailsVisible.subscribe({ detailsPane.setVisible(it) }, TabletCoordinatorScreenOnStartErrorConsumer).addTo(disposables)
        Flowable.combineLatest<GenericSignal, Boolean, Boolean>(mSecondaryMenuInflated, detailsVisible, TabletCoordinatorScreenOnStartBooleanCombiner)
                .subscribe({ item(R.id.tablet_menu_close_details).setVisible(it) }, TabletCoordinatorScreenOnStartErrorConsumer).addTo(disposables)
        Flowable.combineLatest<GenericSignal, Int, Int>(mSecondaryMenuInflated, selectedMain, TabletCoordinatorScreenOnStartIntegerCombiner)
                .subscribe({ i ->
                    item(R.id.tablet_menu_dialer).isSelected = i == 0
                    item(R.id.tablet_menu_contacts).isSelected = i == 1
                }, TabletCoordinatorScreenOnStartErrorConsumer).addTo(disposables)
        mSecondaryMenuInflated.subscribe({
            item(R.id.tablet_menu_dialer).onClick { selectedMain.onNext(0) }
            item(R.id.tablet_menu_contacts).onClick { selectedMain.onNext(1) }
            item(R.id.tablet_menu_settings).onClick { showDetails(ETabletScreen.SETTINGS, null) }
            item(R.id.tablet_menu_close_details).onClick { closeDetails() }
        }, TabletCoordinatorScreenOnStartErrorConsumer).addTo(disposables)
        // a user's choice of the dialer (not the replayed start value) clears the missed calls
        selectedMain.skip(1).filter { it == 0 }.subscribe({ presenter.onDialerOpened() }, TabletCoordinatorScreenOnStartErrorConsumer).addTo(disposables)
        // Panes that are already showing resume with the host.
        shownMain?.onStart()
        shownDetails?.onStart()
    }

    override fun onStop() {
        // clear rather than dispose, so the same CompositeDisposable accepts new subscriptions on
        // the next onStart.
        disposables.clear()
        shownMain?.onStop()
        shownDetails?.onStop()
        presenter.onUnsubscribe()
        started = false
    }

    override fun onDestroy() {
        (mainScreens.values + cachedDetailsScreens.values.map { it.screen }).forEach { it.onDestroy() }
        mainScreens.clear()
        cachedDetailsScreens.clear()
        presenter.onDestroy()
    }

    fun showConversation(args: Bundle) = showDetails(ETabletScreen.CONVERSATION, args)

    private fun showDetails(key: ETabletScreen, args: Bundle?) {
        val cached = cachedDetailsScreens[key]
        // Arguments are compared by content: each Bundle becomes a map from key to value. A
        // conversation opened again with equal extras reuses its screen, while different extras
        // destroy the cached screen and build a new one. Settings always passes null, so null
        // equals null and its screen is reused.
        val screen = if (cached != null && cached.args.items() == args.items()) cached.screen else {
            drop(key)
            create(key, args).also { cachedDetailsScreens[key] = CachedDetailsScreen(it, args) }
        }
        // swap stops the old details screen but does not destroy it, because it stays in the
        // cache.
        if (screen !== shownDetails) shownDetails = swap(R.id.tablet_details_pane, shownDetails, screen)
        detailsVisible.onNext(true)
    }

    private fun closeDetails() {
        // Only stops the screen; it stays cached until drop or onDestroy destroys it.
        if (started) shownDetails?.onStop()
        shownDetails = null
        detailsPane.removeAllViews()
        detailsVisible.onNext(false)
    }

    private fun drop(key: IScreenEnum) {
        val cached = cachedDetailsScreens.remove(key) ?: return
        // Closing first keeps the details pane from holding the view of a destroyed screen.
        if (cached.screen === shownDetails) closeDetails()
        cached.screen.onDestroy()
    }

    private fun showMain(i: Int) {
        // i has to be a valid ordinal; the only values sent here are 0 and 1.
        val key = ETabletScreen.values()[i]
        val screen = mainScreens.getOrPut(key) { create(key, null) }
        if (screen !== shownMain) shownMain = swap(R.id.tablet_main_pane, shownMain, screen)
    }

    /**
     * Screens are stopped and started only while the host is started; a screen swapped in while
     * stopped is started by the next onStart.
     */
    private fun swap(pane: Int, old: IScreen?, new: IScreen): IScreen {
        if (started) old?.onStop()
        view.findViewById<ViewGroup>(pane).run { removeAllViews(); addView(new.view) }
        if (started) new.onStart()
        return new
    }

    private fun create(key: ETabletScreen, args: Bundle?): IScreen = when (key) {
        ETabletScreen.DIALER -> DialerScreen(activity)
        ETabletScreen.CONTACTS -> ContactsScreen(activity)
        ETabletScreen.SETTINGS -> BwSettingsScreen(activity)
        ETabletScreen.CONVERSATION -> ConversationScreen(activity, args).apply {
            onOpenConversation = { showConversation(it) }
            // Closing the conversation destroys it and removes it from the cache, unlike the
            // close-details item, which keeps it cached.
            onClose = { drop(ETabletScreen.CONVERSATION) }
        }
    }

    @Suppress("DEPRECATION")
    private fun Bundle?.items() = this?.keySet()?.associateWith { get(it).let { v -> if (v is Array<*>) v.toList() else v } }
}
