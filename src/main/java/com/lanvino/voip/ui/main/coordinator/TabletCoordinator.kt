package com.lanvino.voip.ui.main.coordinator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.Optional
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

/**
 * The large-screen host: a secondary menu (the tab strip) on the left, the main screen (dialer or
 * contacts) in the middle and a detail screen (a conversation or the settings) on the right. Detail
 * screens are kept in [cachedDetailsScreens] and reused for the same arguments.
 */
class TabletCoordinatorScreen(private val activity: AppCompatActivity) : IScreen {

    enum class ETabletScreen : IScreenEnum { DIALER, CONTACTS, SETTINGS, CONVERSATION }

    /**
     * A detail screen and the arguments it was created with.
     */
    class CachedDetailsScreen(val screen: IScreen, val args: Bundle?)

    override val view: View = LayoutInflater.from(activity).inflate(R.layout.tablet_coordinator_screen, null)

    val presenter = TabletCoordinatorPresenter()

    private val secondaryMenuProcessor = BehaviorProcessor.create<GenericSignal>()

    /**
     * Emits after each inflation of the secondary menu; the latest one is replayed to new
     * subscribers.
     */
    val mSecondaryMenuInflated: Flowable<GenericSignal> = secondaryMenuProcessor

    private val mainScreens = listOf(ETabletScreen.DIALER, ETabletScreen.CONTACTS)
    private val selectedMainScreen = BehaviorProcessor.createDefault(0)
    private val detailsVisible = BehaviorProcessor.createDefault(false)
    private val createdMainScreens = HashMap<ETabletScreen, IScreen>()
    private var shownMain: IScreen? = null
    private var shownDetails: IScreen? = null
    private var isStarted = false
    private val disposables = CompositeDisposable()

    private val secondaryMenu: FrameLayout = view.findViewById(R.id.tablet_secondary_menu)
    private val mainPane: FrameLayout = view.findViewById(R.id.tablet_main_pane)
    private val detailsPane: FrameLayout = view.findViewById(R.id.tablet_details_pane)

    init {
        presenter.onCreate()
        inflateSecondaryMenu()
        showMainScreen(mainScreens[0])
    }

    /**
     * Builds the secondary menu anew; the badge, selection and buttons follow through
     * [mSecondaryMenuInflated].
     */
    fun inflateSecondaryMenu() {
        secondaryMenu.removeAllViews()
        LayoutInflater.from(activity).inflate(R.layout.tablet_secondary_menu, secondaryMenu, true)
        secondaryMenuProcessor.onNext(GenericSignal)
    }

    override fun onStart() {
        isStarted = true
        presenter.onSubscribe()
        // Each inflation of the menu switches to the dialer badge stream again.
        presenter.getBadgeForDialerObservableWithInitialValue()
                .take(1)
                .switchMap(TabletCoordinatorScreenOnStartMapFunction(this))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showDialerBadge(it) }, TabletCoordinatorScreenOnStartErrorConsumer3)
                .addTo(disposables)
        selectedMainScreen
                .distinctUntilChanged()
                .subscribe({ showMainScreen(mainScreens[it]) }, TabletCoordinatorScreenOnStartErrorConsumer5)
                .addTo(disposables)
        detailsVisible
                .subscribe({ detailsPane.setVisible(it) }, TabletCoordinatorScreenOnStartErrorConsumer7)
                .addTo(disposables)
        Flowable.combineLatest<GenericSignal, Boolean, Boolean>(mSecondaryMenuInflated, detailsVisible, TabletCoordinatorScreenOnStartBooleanCombiner8)
                .subscribe({ menuView(R.id.tablet_menu_close_details)?.setVisible(it) }, TabletCoordinatorScreenOnStartErrorConsumer10)
                .addTo(disposables)
        Flowable.combineLatest<GenericSignal, Int, Int>(mSecondaryMenuInflated, selectedMainScreen, TabletCoordinatorScreenOnStartIntegerCombiner11)
                .subscribe({ highlightMainTab(it) }, TabletCoordinatorScreenOnStartErrorConsumer13)
                .addTo(disposables)
        mSecondaryMenuInflated
                .subscribe({ wireSecondaryMenu() }, TabletCoordinatorScreenOnStartErrorConsumer15)
                .addTo(disposables)
        // The user choosing the dialer (not the replayed start value) clears the missed calls.
        selectedMainScreen
                .skip(1)
                .filter { mainScreens[it] == ETabletScreen.DIALER }
                .subscribe({ presenter.onDialerOpened() }, TabletCoordinatorScreenOnStartErrorConsumer17)
                .addTo(disposables)
        shownMain?.onStart()
        shownDetails?.onStart()
    }

    override fun onStop() {
        disposables.clear()
        shownMain?.onStop()
        shownDetails?.onStop()
        presenter.onUnsubscribe()
        isStarted = false
    }

    override fun onDestroy() {
        createdMainScreens.values.forEach { it.onDestroy() }
        createdMainScreens.clear()
        cachedDetailsScreens.values.forEach { it.screen.onDestroy() }
        cachedDetailsScreens.clear()
        presenter.onDestroy()
    }

    /**
     * Opens a conversation in the details pane; args as ConvPresenter reads them.
     */
    fun showConversation(args: Bundle) {
        showDetailsScreen(ETabletScreen.CONVERSATION, args)
    }

    fun showDetailsScreen(key: ETabletScreen, args: Bundle?) {
        val cached = cachedDetailsScreens[key]
        val screen = if (cached != null && sameArgs(cached.args, args)) {
            cached.screen
        } else {
            cached?.let { dropDetailsScreen(key) }
            createScreen(key, args).also { cachedDetailsScreens[key] = CachedDetailsScreen(it, args) }
        }
        if (screen !== shownDetails) {
            if (isStarted) shownDetails?.onStop()
            show(detailsPane, screen)
            shownDetails = screen
            if (isStarted) screen.onStart()
        }
        detailsVisible.onNext(true)
    }

    fun closeDetails() {
        if (isStarted) shownDetails?.onStop()
        shownDetails = null
        detailsPane.removeAllViews()
        detailsVisible.onNext(false)
    }

    private fun dropDetailsScreen(key: IScreenEnum) {
        val cached = cachedDetailsScreens.remove(key) ?: return
        if (cached.screen === shownDetails) closeDetails()
        cached.screen.onDestroy()
    }

    private fun showMainScreen(key: ETabletScreen) {
        val screen = createdMainScreens.getOrPut(key) { createScreen(key, null) }
        if (screen === shownMain) return
        if (isStarted) shownMain?.onStop()
        show(mainPane, screen)
        shownMain = screen
        if (isStarted) screen.onStart()
    }

    private fun createScreen(key: ETabletScreen, args: Bundle?): IScreen = when (key) {
        ETabletScreen.DIALER -> DialerScreen(activity)
        ETabletScreen.CONTACTS -> ContactsScreen(activity)
        ETabletScreen.SETTINGS -> BwSettingsScreen(activity)
        ETabletScreen.CONVERSATION -> ConversationScreen(activity, args).apply {
            onOpenConversation = { showConversation(it) }
            onClose = { dropDetailsScreen(ETabletScreen.CONVERSATION) }
        }
    }

    private fun show(pane: ViewGroup, screen: IScreen) {
        pane.removeAllViews()
        (screen.view.parent as? ViewGroup)?.removeView(screen.view)
        pane.addView(screen.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun menuView(id: Int): View? = secondaryMenu.findViewById(id)

    private fun wireSecondaryMenu() {
        menuView(R.id.tablet_menu_dialer)?.onClick { selectedMainScreen.onNext(mainScreens.indexOf(ETabletScreen.DIALER)) }
        menuView(R.id.tablet_menu_contacts)?.onClick { selectedMainScreen.onNext(mainScreens.indexOf(ETabletScreen.CONTACTS)) }
        menuView(R.id.tablet_menu_settings)?.onClick { showDetailsScreen(ETabletScreen.SETTINGS, null) }
        menuView(R.id.tablet_menu_close_details)?.onClick { closeDetails() }
    }

    private fun highlightMainTab(index: Int) {
        val ids = listOf(R.id.tablet_menu_dialer, R.id.tablet_menu_contacts)
        ids.forEachIndexed { i, id -> menuView(id)?.isSelected = i == index }
    }

    private fun showDialerBadge(badge: Optional<BadgeInfo>) {
        val badgeView = menuView(R.id.tablet_menu_dialer_badge) as? TextView ?: return
        val info = badge.value
        badgeView.text = info?.count?.toString() ?: ""
        badgeView.setVisible(info != null)
    }

    private fun sameArgs(a: Bundle?, b: Bundle?): Boolean {
        if (a == null || b == null) return a == null && b == null
        return a.keySet() == b.keySet() && a.keySet().all { key ->
            @Suppress("DEPRECATION")
            val x = a.get(key)
            @Suppress("DEPRECATION")
            val y = b.get(key)
            if (x is Array<*> && y is Array<*>) x.contentDeepEquals(y) else x == y
        }
    }
}
