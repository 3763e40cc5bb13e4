package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R
import com.lanvino.voip.databinding.DialerScreenBinding
import com.lanvino.voip.ui.main.IScreen
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

private const val REQUEST_READ_CONTACTS = 1

/**
 * The dialer: number field, keypad, and below them the contacts matching what was typed
 * (T9DataProvider, searched off the main thread).
 */
class DialerScreen(private val activity: AppCompatActivity) : IScreen {

    private val binding = DialerScreenBinding.inflate(activity.layoutInflater)

    override val view: View
        get() = binding.root

    private val numberField: EditText = binding.dialerActionBar.root.findViewById(R.id.dialer_number_field)

    private val dataProvider = T9DataProvider(
        activity,
        BriaGraph.settings,
        BriaGraph.permissionChecker,
        activity::getString,
        activity.contentResolver,
        BriaGraph.branding,
        BriaGraph.androidContactsRepository,
        BriaGraph.contactsDB,
        BriaGraph.xmppBuddies,
        BriaGraph.sipBuddies
    )

    private val adapter = T9ContactAdapter(BriaGraph.branding, ::requestContactsPermission, ::onContactClicked)

    private val query = BehaviorSubject.createDefault("")

    private var searchDisposable: Disposable? = null

    /**
     * Coming back from the permission dialog resumes the activity: search again, the answer may differ.
     */
    private val resumeObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) query.onNext(numberField.text.toString())
    }

    init {
        binding.dialerScreenRecycler.layoutManager = LinearLayoutManager(activity)
        binding.dialerScreenRecycler.adapter = adapter
        binding.dialerFab.setOnLongClickListener(DialerScreenOnCreateLongClick)

        numberField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                query.onNext(s?.toString().orEmpty())
            }
        })
        forEachKey(binding.dialerGridPanel.root) { key, character ->
            key.setOnClickListener { type(character) }
        }
        binding.dialerActionBar.root.findViewById<View>(R.id.dialer_backspace).apply {
            setOnClickListener { deleteBeforeCursor() }
            setOnLongClickListener {
                numberField.text.clear()
                true
            }
        }
        activity.lifecycle.addObserver(resumeObserver)
    }

    override fun onStart() {
        searchDisposable = query
            .switchMap { text -> Observable.fromCallable { dataProvider.filter(text) }.subscribeOn(Schedulers.io()) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(adapter::setData, DialerScreenOnCreateConsumer)
    }

    override fun onStop() {
        searchDisposable?.dispose()
        searchDisposable = null
    }

    override fun onDestroy() {
        activity.lifecycle.removeObserver(resumeObserver)
    }

    private fun onContactClicked(contact: T9ListItem.Contact) {
        numberField.setText(contact.number.toString())
        numberField.setSelection(numberField.text.length)
    }

    private fun requestContactsPermission() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_READ_CONTACTS)
    }

    private fun type(character: Char) {
        val start = numberField.selectionStart.coerceAtLeast(0)
        val end = numberField.selectionEnd.coerceAtLeast(0)
        numberField.text.replace(minOf(start, end), maxOf(start, end), character.toString())
    }

    private fun deleteBeforeCursor() {
        val start = numberField.selectionStart.coerceAtLeast(0)
        val end = numberField.selectionEnd.coerceAtLeast(0)
        when {
            start != end -> numberField.text.delete(minOf(start, end), maxOf(start, end))
            start > 0 -> numberField.text.delete(start - 1, start)
        }
    }

    /**
     * The keypad keys are the buttons of the grid whose text starts with a key character.
     */
    private fun forEachKey(view: View, action: (Button, Char) -> Unit) {
        if (view is Button) {
            val character = view.text.firstOrNull()
            if (character != null && character in KEYS) action(view, character)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) forEachKey(view.getChildAt(i), action)
        }
    }

    private companion object {
        const val KEYS = "0123456789*#"
    }
}
