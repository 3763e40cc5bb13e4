package com.lanvino.voip.ui.main.settings.bw

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.IScreen
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter

/**
 * The BroadWorks settings: each preference of BwSettingsPresenter as a row, built from PREFERENCES.
 * Input views are tagged with their EGuiElement; dynamic rows with "<group>:<index>", their remove
 * buttons with "<group>:remove:<index>" and the add buttons with "<group>:add".
 */
class BwSettingsScreen(private val activity: AppCompatActivity) : IScreen {

    private enum class Kind { SECTION, SWITCH, TEXT, PASSWORD, LIST, DYNAMIC }

    private class Pref(val element: EGuiElement, val kind: Kind, val title: Int, val children: List<Pref> = emptyList())

    val presenter = BwSettingsPresenter()
    override val view: View = LayoutInflater.from(activity).inflate(R.layout.bw_settings_screen, null)
    private val container: LinearLayout = view.findViewById(R.id.bw_settings_container)

    // Set while rows are rebuilt, so focus changes of removed fields commit nothing.
    private var redrawing = false

    private val listener: (IPresenterEventTypeEnum, Any?) -> Unit = { event, data ->
        when (event) {
            AbstractPreferencePresenter.Events.REFRESH -> redraw()
            BwSettingsPresenter.Events.SHOW_MESSAGE_LONG -> Toast.makeText(activity, data.toString(), Toast.LENGTH_LONG).show()
            else -> {}
        }
    }

    init {
        presenter.addEventListener(listener)
        presenter.onCreate()
    }

    override fun onStart() {
        presenter.onSubscribe()
        redraw()
    }

    override fun onStop() {
        presenter.onUnsubscribe()
    }

    override fun onDestroy() {
        presenter.removeEventListener(listener)
        presenter.onDestroy()
    }

    /** Rebuilds every row from the presenter's current values. */
    fun redraw() {
        redrawing = true
        try {
            container.removeAllViews()
            for (pref in PREFERENCES) addRows(pref)
        } finally {
            redrawing = false
        }
    }

    private fun addRows(pref: Pref) {
        if (presenter.getPreferenceVisibility(pref.element) == EGuiVisibility.Hidden) {
            return
        }
        when (pref.kind) {
            Kind.SECTION -> {
                val header = TextView(activity)
                header.text = activity.getString(pref.title)
                header.textSize = 18f
                header.setPadding(0, dp(16), 0, 0)
                container.addView(header)
                val summary = TextView(activity)
                summary.text = presenter.getStringValue(pref.element)
                summary.tag = pref.element
                container.addView(summary)
                for (child in pref.children) addRows(child)
            }
            Kind.SWITCH -> addSwitch(pref)
            Kind.TEXT, Kind.PASSWORD -> {
                addTitle(pref.title)
                val field = EditText(activity)
                field.tag = pref.element
                field.setSingleLine()
                if (pref.kind == Kind.PASSWORD) {
                    field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                val current = presenter.getStringValue(pref.element)
                field.setText(current)
                onCommit(field) { text ->
                    if (text != presenter.getStringValue(pref.element)) {
                        if (isValid(pref.element, text)) presenter.updateStringValue(pref.element, text)
                        else field.setText(presenter.getStringValue(pref.element))
                    }
                }
                container.addView(field)
            }
            Kind.LIST -> addList(pref)
            Kind.DYNAMIC -> addDynamic(pref)
        }
    }

    private fun addSwitch(pref: Pref) {
        val switch = Switch(activity)
        switch.text = activity.getString(pref.title)
        switch.tag = pref.element
        switch.isChecked = presenter.getBoolValue(pref.element)
        switch.setOnCheckedChangeListener { button, checked ->
            if (redrawing) return@setOnCheckedChangeListener
            if (isValid(pref.element, checked)) {
                presenter.updateBoolValue(pref.element, checked)
                // Section summaries (active / inactive) follow the switches.
                redraw()
            } else {
                redrawing = true
                button.isChecked = !checked
                redrawing = false
            }
        }
        container.addView(switch)
    }

    private fun addList(pref: Pref) {
        addTitle(pref.title)
        val names = ArrayList<String>()
        val values = ArrayList<String>()
        if (presenter.shouldUpdateListPreferenceEntries(pref.element)) {
            presenter.updateListPreferenceEntries(pref.element, names, values)
        }
        val spinner = Spinner(activity)
        spinner.tag = pref.element
        spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, names)
        // The value may be stored as the entry value or shown as the entry name.
        val current = presenter.getStringValue(pref.element)
        var selected = values.indexOf(current).takeIf { it >= 0 } ?: names.indexOf(current).takeIf { it >= 0 } ?: 0
        if (names.isNotEmpty()) spinner.setSelection(selected)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                if (redrawing || position == selected) return
                val value = values[position]
                if (isValid(pref.element, value)) {
                    selected = position
                    presenter.updateStringValue(pref.element, value)
                } else {
                    spinner.setSelection(selected)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        container.addView(spinner)
    }

    private fun addDynamic(pref: Pref) {
        addTitle(pref.title)
        val group = pref.element
        for (index in 0 until presenter.getDynamicCount(group)) {
            val row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            val field = EditText(activity)
            field.tag = "${group.name}:$index"
            field.setSingleLine()
            field.inputType = InputType.TYPE_CLASS_PHONE
            field.setText(presenter.getStringValue(group, index))
            onCommit(field) { text ->
                if (text != presenter.getStringValue(group, index)) {
                    if (isValid(AbstractPreferencePresenter.DynamicElement(group, index), text)) {
                        presenter.updateStringValue(group, index, text)
                    } else {
                        field.setText(presenter.getStringValue(group, index))
                    }
                }
            }
            row.addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val remove = Button(activity)
            remove.text = activity.getString(R.string.bw_pref_remove_number)
            remove.tag = "${group.name}:remove:$index"
            remove.setOnClickListener {
                presenter.removeDynamicElement(group, index)
                redraw()
            }
            row.addView(remove)
            container.addView(row)
        }
        val add = Button(activity)
        add.text = activity.getString(R.string.bw_pref_add_number)
        add.tag = "${group.name}:add"
        add.setOnClickListener {
            presenter.addDynamicElement(group)
            redraw()
        }
        container.addView(add)
    }

    private fun addTitle(@StringRes title: Int) {
        val label = TextView(activity)
        label.text = activity.getString(title)
        label.setPadding(0, dp(8), 0, 0)
        container.addView(label)
    }

    /** An edit counts when the keyboard's action is pressed or the field loses focus. */
    private fun onCommit(field: EditText, commit: (String) -> Unit) {
        field.imeOptions = EditorInfo.IME_ACTION_DONE
        field.setOnEditorActionListener { _, _, _ ->
            if (!redrawing) commit(field.text.toString())
            false
        }
        field.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && !redrawing) commit(field.text.toString())
        }
    }

    /** Asks the presenter; a failure shows its message and the caller keeps the old value. */
    private fun isValid(element: IGuiElement, value: Any): Boolean {
        val result = presenter.validate(element, value)
        if (!result.valid) {
            Toast.makeText(activity, result.message ?: "", Toast.LENGTH_SHORT).show()
        }
        return result.valid
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        val PREFERENCES = listOf(
                Pref(EGuiElement.BWChooseAccount, Kind.LIST, R.string.bw_pref_account),
                Pref(EGuiElement.BWUsername, Kind.TEXT, R.string.bw_pref_username),
                Pref(EGuiElement.BWPassword, Kind.PASSWORD, R.string.bw_pref_password),
                Pref(EGuiElement.BWXspServer, Kind.TEXT, R.string.bw_pref_xsi_server),
                Pref(EGuiElement.BWEnterpriseCallsEnabled, Kind.SWITCH, R.string.bw_pref_enterprise_calls),
                Pref(EGuiElement.BroadworksAnywhere, Kind.SECTION, R.string.bw_pref_anywhere, listOf(
                        Pref(EGuiElement.BWAnywhereEnabled, Kind.SWITCH, R.string.bw_pref_anywhere_enabled),
                        Pref(EGuiElement.BWAnywhereNumbers, Kind.DYNAMIC, R.string.bw_pref_anywhere_numbers))),
                Pref(EGuiElement.BroadworksCallForwardAlways, Kind.SECTION, R.string.bw_pref_cf_always, listOf(
                        Pref(EGuiElement.BWCFAlwaysEnabled, Kind.SWITCH, R.string.bw_pref_enabled),
                        Pref(EGuiElement.BWCFAlwaysNumber, Kind.TEXT, R.string.bw_pref_forward_number),
                        Pref(EGuiElement.BWCFAlwaysRingSplash, Kind.SWITCH, R.string.bw_pref_ring_splash))),
                Pref(EGuiElement.BroadworksCallForwardBusy, Kind.SECTION, R.string.bw_pref_cf_busy, listOf(
                        Pref(EGuiElement.BWCFBusyEnabled, Kind.SWITCH, R.string.bw_pref_enabled),
                        Pref(EGuiElement.BWCFBusyNumber, Kind.TEXT, R.string.bw_pref_forward_number))),
                Pref(EGuiElement.BroadworksCallForwardNoAnswer, Kind.SECTION, R.string.bw_pref_cf_no_answer, listOf(
                        Pref(EGuiElement.BWCFNoAnswerEnabled, Kind.SWITCH, R.string.bw_pref_enabled),
                        Pref(EGuiElement.BWCFNoAnswerNumber, Kind.TEXT, R.string.bw_pref_forward_number),
                        Pref(EGuiElement.BWCFNoAnswerNumOfRings, Kind.LIST, R.string.bw_pref_number_of_rings))),
                Pref(EGuiElement.BroadworksDoNotDisturb, Kind.SECTION, R.string.bw_pref_dnd, listOf(
                        Pref(EGuiElement.BWDndEnabled, Kind.SWITCH, R.string.bw_pref_enabled),
                        Pref(EGuiElement.BWDndRingSplash, Kind.SWITCH, R.string.bw_pref_ring_splash))),
                Pref(EGuiElement.BroadworksRemoteOffice, Kind.SECTION, R.string.bw_pref_remote_office, listOf(
                        Pref(EGuiElement.BWRemoteOfficeEnabled, Kind.SWITCH, R.string.bw_pref_enabled),
                        Pref(EGuiElement.BWRemoteOfficeNumber, Kind.TEXT, R.string.bw_pref_remote_office_number))),
                Pref(EGuiElement.BroadworksSimultaneousRing, Kind.SECTION, R.string.bw_pref_sim_ring, listOf(
                        Pref(EGuiElement.BWSimultaneousRingEnabled, Kind.SWITCH, R.string.bw_pref_enabled),
                        Pref(EGuiElement.BWSimultaneousRingDoNotRingOnCall, Kind.SWITCH, R.string.bw_pref_do_not_ring_on_call),
                        Pref(EGuiElement.BWSimultaneousRingNumbers, Kind.DYNAMIC, R.string.bw_pref_sim_ring_numbers)))
        )
    }
}
