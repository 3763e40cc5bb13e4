/*
 * Builds a settings form from the PREFS tree and rebuilds it whole on each REFRESH from its
 * presenter, on start, after each switch change and after each add or remove button. Each row
 * reads its value from the presenter when drawn. Edits go back through the update methods only
 * after validate passes, and a refusal shows the presenter's message as a toast. The redrawing
 * flag mutes listeners that fire while views are rebuilt. The chosen map keeps each list pick so a
 * redraw reselects it.
 */
package com.lanvino.voip.ui.main.settings.bw

import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.IScreen
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter.DynamicElement

/** The BroadWorks settings, a row per preference; inputs are tagged with their EGuiElement, dynamic rows "<group>:<index>", buttons "<group>:remove:<index>" / "<group>:add". */
class BwSettingsScreen(private val activity: AppCompatActivity) : IScreen {
    /**
     * SECTION draws a header with a value line and its children. SWITCH is a titled toggle. TEXT
     * is an edit field. LIST is a spinner. DYNAMIC is numbered rows with remove buttons plus an
     * add button.
     */
    private enum class Kind { SECTION, SWITCH, TEXT, LIST, DYNAMIC }

    /**
     * title is a string resource id. children are drawn only for SECTION prefs.
     */
    private class Pref(val element: EGuiElement, val kind: Kind, val title: Int, vararg val children: Pref)

    val presenter = BwSettingsPresenter()
    /**
     * The padding values are in pixels.
     */
    private val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 0, 32, 32) }
    override val view: View = ScrollView(activity).apply { addView(container) }
    private var redrawing = false
    // The account list's values are identifiers; the presenter gives the chosen account's nickname.
    private val chosen = hashMapOf<IGuiElement, String>(EGuiElement.BWChooseAccount to BriaGraph.settings.getStr(ESetting.BroadWorksAccountId))

    init {
        // REFRESH rebuilds the whole form. A long message shows data through a string template,
        // whatever its type.
        presenter.addEventListener { event, data ->
            if (event == AbstractPreferencePresenter.Events.REFRESH) redraw()
            if (event == BwSettingsPresenter.Events.SHOW_MESSAGE_LONG) Toast.makeText(activity, "$data", Toast.LENGTH_LONG).show()
        }
        presenter.onCreate()
    }

    override fun onStart() {
        // Subscribing runs prepareData, so the redraw that follows reads prepared values.
        presenter.onSubscribe()
        redraw()
    }

    /**
     * Unsubscribing runs the presenter's saveData.
     */
    override fun onStop() = presenter.onUnsubscribe()

    override fun onDestroy() = presenter.onDestroy()

    /**
     * Removing a focused field makes it lose focus, which would otherwise commit through its focus
     * listener. The flag stays set for the whole rebuild so such callbacks do nothing.
     */
    private fun redraw() {
        redrawing = true
        container.removeAllViews()
        PREFS.forEach { addRows(it) }
        redrawing = false
    }

    private fun addRows(pref: Pref) {
        val element = pref.element
        // Visibility also counts hidden parents. For a hidden section, the return skips its
        // children as well.
        if (presenter.getPreferenceVisibility(element) == EGuiVisibility.Hidden) return
        // Switches show their own title, so only the other kinds get a separate label.
        if (pref.kind != Kind.SWITCH) container.addView(TextView(activity).apply { setText(pref.title); if (pref.kind == Kind.SECTION) textSize = 18f })
        when (pref.kind) {
            Kind.SECTION -> {
                // The value line carries the element as its tag. The test uses it to check whether
                // a section is shown.
                container.addView(TextView(activity).apply { text = presenter.getStringValue(element); tag = element })
                pref.children.forEach { addRows(it) }
            }
            Kind.SWITCH -> container.addView(Switch(activity).apply {
                setText(pref.title)
                tag = element
                isChecked = presenter.getBoolValue(element)
                // isChecked is set before this listener is attached, so drawing does not trigger
                // it. A refused change is undone by the redraw, which reads getBoolValue again.
                setOnCheckedChangeListener { _, checked ->
                    if (!redrawing) {
                        if (valid(element, checked)) presenter.updateBoolValue(element, checked)
                        redraw()
                    }
                }
            })
            Kind.TEXT -> container.addView(field(element, element, { presenter.getStringValue(element) }) { presenter.updateStringValue(element, it) })
            Kind.LIST -> {
                val names = ArrayList<String>()
                val values = ArrayList<String>()
                // The presenter fills names and values as parallel lists.
                presenter.updateListPreferenceEntries(element, names, values)
                // A kept pick wins over the presenter's value. indexOf gives -1 when the value is
                // not among the entries.
                var selected = values.indexOf(chosen[element] ?: presenter.getStringValue(element))
                // For example, with values ["a", "b"] and current value "c", the lists become ["",
                // "a", "b"] and the blank entry at 0 is selected.
                if (selected < 0) {
                    names.add(0, "")
                    values.add(0, "")
                    selected = 0
                }
                container.addView(Spinner(activity).apply {
                    tag = element
                    // An entry without a name shows its value instead.
                    adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, names.mapIndexed { i, name -> name.ifEmpty { values[i] } })
                    setSelection(selected)
                    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                            // The spinner reports the initial setSelection after layout, when
                            // redrawing may already be false. Comparing with selected drops that
                            // call.
                            if (redrawing || position == selected) return
                            selected = position
                            // The pick is stored before the update, so a REFRESH caused by the
                            // update redraws with it selected.
                            chosen[element] = values[position]
                            presenter.updateStringValue(element, values[position])
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                })
            }
            Kind.DYNAMIC -> {
                for (i in 0 until presenter.getDynamicCount(element)) {
                    val row = LinearLayout(activity)
                    // Each dynamic field reads and writes its own index in the group.
                    row.addView(field(DynamicElement(element, i), "${element.name}:$i", { presenter.getStringValue(element, i) }) {
                        presenter.updateStringValue(element, i, it)
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    row.addView(button(R.string.bw_remove, "${element.name}:remove:$i") { presenter.removeDynamicElement(element, i) })
                    container.addView(row)
                }
                // The add button always follows the rows, so an empty group still shows it.
                container.addView(button(R.string.bw_add, "${element.name}:add") { presenter.addDynamicElement(element) })
            }
        }
    }

    /** An edit counts on the keyboard's action or when the field loses focus; a refused one puts the old value back. */
    private fun field(element: IGuiElement, tag: Any, get: () -> String, set: (String) -> Unit) = EditText(activity).apply {
        this.tag = tag
        setSingleLine()
        // Only the password field is masked. A DynamicElement never equals it.
        if (element == EGuiElement.BWPassword) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The text is set before any listener is attached, so it commits nothing.
        setText(get())
        // Unchanged text and rebuilds are skipped. Refused text is replaced by the presenter's
        // value. The test's empty forwarding number reverts to "5551" this way.
        val commit = {
            val text = text.toString()
            if (!redrawing && text != get()) if (valid(element, text)) set(text) else setText(get())
        }
        // Returning false leaves the editor action's default handling in place.
        setOnEditorActionListener { _, _, _ -> commit(); false }
        setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) commit() }
    }

    private fun button(title: Int, tag: String, action: () -> Unit) = Button(activity).apply {
        setText(title)
        this.tag = tag
        // The redraw after the action shows the new row count.
        setOnClickListener { action(); redraw() }
    }

    /**
     * A refusal shows the presenter's message as a short toast. The valid flag is returned either
     * way.
     */
    private fun valid(element: IGuiElement, value: Any) = presenter.validate(element, value).let {
        if (!it.valid) Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
        it.valid
    }

    private companion object {
        /**
         * Rows are drawn in this order. Nested prefs appear only under a visible section.
         */
        val PREFS = listOf(
                Pref(EGuiElement.BWChooseAccount, Kind.LIST, R.string.bw_account),
                Pref(EGuiElement.BWUsername, Kind.TEXT, R.string.bw_user),
                Pref(EGuiElement.BWPassword, Kind.TEXT, R.string.bw_password),
                Pref(EGuiElement.BWXspServer, Kind.TEXT, R.string.bw_server),
                Pref(EGuiElement.BWEnterpriseCallsEnabled, Kind.SWITCH, R.string.bw_enterprise),
                Pref(EGuiElement.BroadworksAnywhere, Kind.SECTION, R.string.bw_anywhere,
                        Pref(EGuiElement.BWAnywhereEnabled, Kind.SWITCH, R.string.bw_alert_all),
                        Pref(EGuiElement.BWAnywhereNumbers, Kind.DYNAMIC, R.string.bw_numbers)),
                Pref(EGuiElement.BroadworksCallForwardAlways, Kind.SECTION, R.string.bw_cf_always,
                        Pref(EGuiElement.BWCFAlwaysEnabled, Kind.SWITCH, R.string.bw_enabled),
                        Pref(EGuiElement.BWCFAlwaysNumber, Kind.TEXT, R.string.bw_forward_to),
                        Pref(EGuiElement.BWCFAlwaysRingSplash, Kind.SWITCH, R.string.bw_ring_splash)),
                Pref(EGuiElement.BroadworksCallForwardBusy, Kind.SECTION, R.string.bw_cf_busy,
                        Pref(EGuiElement.BWCFBusyEnabled, Kind.SWITCH, R.string.bw_enabled),
                        Pref(EGuiElement.BWCFBusyNumber, Kind.TEXT, R.string.bw_forward_to)),
                Pref(EGuiElement.BroadworksCallForwardNoAnswer, Kind.SECTION, R.string.bw_cf_no_answer,
                        Pref(EGuiElement.BWCFNoAnswerEnabled, Kind.SWITCH, R.string.bw_enabled),
                        Pref(EGuiElement.BWCFNoAnswerNumber, Kind.TEXT, R.string.bw_forward_to),
                        Pref(EGuiElement.BWCFNoAnswerNumOfRings, Kind.LIST, R.string.bw_rings)),
                Pref(EGuiElement.BroadworksDoNotDisturb, Kind.SECTION, R.string.bw_dnd,
                        Pref(EGuiElement.BWDndEnabled, Kind.SWITCH, R.string.bw_enabled),
                        Pref(EGuiElement.BWDndRingSplash, Kind.SWITCH, R.string.bw_ring_splash)),
                Pref(EGuiElement.BroadworksRemoteOffice, Kind.SECTION, R.string.bw_remote_office,
                        Pref(EGuiElement.BWRemoteOfficeEnabled, Kind.SWITCH, R.string.bw_enabled),
                        Pref(EGuiElement.BWRemoteOfficeNumber, Kind.TEXT, R.string.bw_remote_number)),
                Pref(EGuiElement.BroadworksSimultaneousRing, Kind.SECTION, R.string.bw_sim_ring,
                        Pref(EGuiElement.BWSimultaneousRingEnabled, Kind.SWITCH, R.string.bw_enabled),
                        Pref(EGuiElement.BWSimultaneousRingDoNotRingOnCall, Kind.SWITCH, R.string.t_do_not_ring_if_i_am_already_on_call),
                        Pref(EGuiElement.BWSimultaneousRingNumbers, Kind.DYNAMIC, R.string.bw_numbers)))
    }
}
