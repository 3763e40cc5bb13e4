/*
 * A preference screen reads values, visibilities, list entries and dynamic row counts through
 * these methods. It writes edits back and asks validate first. Each subscribe loads data with
 * prepareData. Each unsubscribe saves with saveData before the base class unsubscribes. Every open
 * method defaults to doing nothing: an empty string, false, zero rows, an unchanged list, a valid
 * result, and visible unless an override marks the element hidden. A subclass overrides only what
 * its screen uses.
 */
package com.lanvino.voip.ui.main.settings

import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import java.util.AbstractList

/** Base of the presenters behind a preference screen: values, visibilities, list entries and dynamic rows per preference. */
abstract class AbstractPreferencePresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum { REFRESH }

    /**
     * The default result is valid with no message, and the default validate returns it.
     */
    class ValidateResult {
        var valid = true
        var message: String? = null
    }

    /** Row [index] of a dynamic group, validated and hidden as its group is. */
    class DynamicElement(override val parent: IGuiElement, val index: Int) : IGuiElement

    override fun onSubscribe() {
        super.onSubscribe()
        // Data is prepared on every subscribe, so a screen started again after a stop shows fresh
        // values.
        prepareData()
    }

    override fun onUnsubscribe() {
        // Data is saved while still subscribed, before the base class unsubscribes.
        saveData()
        super.onUnsubscribe()
    }

    open fun getSettingsThatInfluenceVisibilities(): Set<Any> = emptySet()

    open fun getVisibilities(): Map<EGuiElement, EGuiVisibility> = emptyMap()

    /** Hidden when the preference or one of its parents is hidden. */
    open fun getPreferenceVisibility(preference: IGuiElement): EGuiVisibility =
            if (getVisibilities()[preference] == EGuiVisibility.Hidden) EGuiVisibility.Hidden
            else preference.parent?.let { getPreferenceVisibility(it) } ?: EGuiVisibility.Visible

    /**
     * When false, the screen does not ask for updated list entries.
     */
    open fun shouldUpdateListPreferenceEntries(preference: IGuiElement) = false

    /**
     * Both lists are filled in place. BwSettingsScreen passes empty ones and pairs names with
     * values by index.
     */
    open fun updateListPreferenceEntries(preference: IGuiElement, entryNames: AbstractList<String>, entryValues: AbstractList<String>) {}

    /**
     * With the default of zero, a dynamic group draws no rows and shows only its add button.
     */
    open fun getDynamicCount(dynamicGroup: IGuiElement) = 0

    open fun addDynamicElement(dynamicGroup: IGuiElement) {}

    open fun removeDynamicElement(dynamicGroup: IGuiElement, index: Int) {}

    abstract fun prepareData()

    abstract fun saveData()

    open fun getStringValue(preference: IGuiElement) = ""

    open fun getStringValue(dynamicGroup: IGuiElement, index: Int) = ""

    open fun getBoolValue(preference: IGuiElement) = false

    open fun updateStringValue(preference: IGuiElement, newValue: String) {}

    open fun updateStringValue(dynamicGroup: IGuiElement, index: Int, newValue: String) {}

    open fun updateBoolValue(preference: IGuiElement, newValue: Boolean) {}

    /**
     * The default accepts any value.
     */
    open fun validate(preference: IGuiElement, value: Any) = ValidateResult()
}
