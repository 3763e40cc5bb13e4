/*
 * Builds the dialer view, where every change to the number field goes into a BehaviorSubject of
 * query text. Between onStart and onStop, that subject is switch-mapped to a T9 contact search
 * that runs on the io scheduler, and the results reach the adapter on the main thread. Keypad and
 * backspace buttons change the field through edit(). The field's TextWatcher then sends the new
 * text to the search, so the view code never calls the search itself. The lifecycle observer added
 * in init is removed only in onDestroy.
 */
package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.databinding.DialerScreenBinding
import com.lanvino.voip.ui.main.IScreen
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

/** The dialer: number field, keypad, and the contacts matching what was typed. */
class DialerScreen(private val activity: AppCompatActivity) : IScreen {
    /**
     * Inflated with no parent; the root becomes this screen's view.
     */
    private val binding = DialerScreenBinding.inflate(activity.layoutInflater)
    override val view get() = binding.root
    /**
     * The number field sits inside the action bar's layout, so it is found by id rather than
     * through the binding.
     */
    private val field: EditText = binding.dialerActionBar.root.findViewById(R.id.dialer_number_field)
    /**
     * The filter on this provider runs off the main thread in onStart.
     */
    private val provider = BriaGraph.run {
        T9DataProvider(activity, settings, permissionChecker, activity::getString, activity.contentResolver, branding,
            androidContactsRepository, contactsDB, xmppBuddies, sipBuddies)
    }
    /**
     * The first callback asks for READ_CONTACTS with request code 1. The trailing callback puts a
     * chosen contact's number in the field and moves the cursor to the end, and the TextWatcher
     * turns that into a new search.
     */
    private val adapter = T9ContactAdapter(BriaGraph.branding, {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), 1)
    }) {
        field.setText(it.number.toString())
        field.setSelection(field.length())
    }
    /**
     * BehaviorSubject replays its latest text to each new subscriber, so each onStart searches at
     * once, for "" the first time and for the last typed text after a restart.
     */
    private val query = BehaviorSubject.createDefault("")
    /**
     * Reassigned on every onStart and disposed in onStop.
     */
    private var search: Disposable? = null

    // Back from the permission dialog: search again
    private val resumed = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) query.onNext(field.text.toString()) }

    init {
        binding.dialerScreenRecycler.layoutManager = LinearLayoutManager(activity)
        binding.dialerScreenRecycler.adapter = adapter
        // Consumes long presses on the action button.
        binding.dialerFab.setOnLongClickListener(DialerFabLongClick)
        // Only afterTextChanged is used; it fires for typing, keypad edits, contact picks and
        // clearing alike.
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = query.onNext(s.toString())
        })
        // Every direct child of the keypad panel is cast to Button, so a child of any other type
        // throws here; each key inserts its own label text.
        val grid = binding.dialerGridPanel.root as ViewGroup
        for (i in 0 until grid.childCount) (grid.getChildAt(i) as Button).let { key -> key.setOnClickListener { edit(key.text) } }
        // A tap deletes through edit with an empty key, and a long press clears the whole field,
        // which sends an empty query.
        binding.dialerActionBar.root.findViewById<android.view.View>(R.id.dialer_backspace).apply {
            setOnClickListener { edit("") }
            setOnLongClickListener { field.text.clear(); true }
        }
        // Kept until onDestroy; without that removal, the activity's lifecycle would keep holding
        // this screen.
        activity.lifecycle.addObserver(resumed)
    }

    /** Replaces the selection with [key]; an empty key deletes the selection or the character before the cursor. */
    private fun edit(key: CharSequence) {
        // selectionStart and selectionEnd are -1 when the field has no cursor, hence the clamping
        // to 0; a and b are ordered whichever way the selection was dragged.
        val b = maxOf(field.selectionStart, field.selectionEnd, 0)
        var a = minOf(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
        // Example: text "123" with the cursor at 3 and an empty key gives a=2 and b=3, and "12"
        // remains. With 1..3 selected and key "5", the result is "15". With the cursor at 0, an
        // empty key removes nothing.
        if (key.isEmpty() && a == b && a > 0) a--
        field.text.replace(a, b, key)
    }

    /**
     * switchMap drops an older search as soon as a newer query arrives, so slow results never
     * overwrite fresher ones. An error goes to DialerScreenErrorConsumer and ends this
     * subscription until the next onStart.
     */
    override fun onStart() {
        search = query.switchMap { Observable.fromCallable { provider.filter(it) }.subscribeOn(Schedulers.io()) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(adapter::setData, DialerScreenErrorConsumer)
    }

    /**
     * After this no searches run, but the subject keeps receiving text, so onStart searches the
     * latest text.
     */
    override fun onStop() {
        search?.dispose()
    }

    /**
     * Pairs with the addObserver call in init.
     */
    override fun onDestroy() = activity.lifecycle.removeObserver(resumed)
}
