package com.lanvino.voip.ui.main.settings

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import java.util.AbstractList
import java.util.EnumSet

/**
 * Base of the presenters behind a preference screen. The screen asks it for each preference's
 * visibility, value, list entries and dynamic rows, hands every edit to validate and then to the
 * update methods, and redraws on REFRESH. Subclasses hold the values.
 */
abstract class AbstractPreferencePresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        REFRESH
    }

    /** The outcome of validate: valid unless a check says otherwise, with the message to show. */
    class ValidateResult {
        var valid: Boolean = true
        var message: String? = null
    }

    /** Row [index] of a dynamic group; its parent is the group, so it is validated and hidden as the group is. */
    class DynamicElement(override val parent: IGuiElement, val index: Int) : IGuiElement

    private var subscribed = false

    // Held here because settings keep their observers weakly.
    private val visibilitySettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
            if (subscribed) {
                firePresenterEvent(Events.REFRESH)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val watched = getSettingsThatInfluenceVisibilities().filterIsInstance<ESetting>()
        if (watched.isNotEmpty()) {
            BriaGraph.settings.attachWeakObserver(visibilitySettingsObserver, EnumSet.copyOf(watched))
        }
    }

    /** Prepares the values before the screen reads them. */
    override fun onSubscribe() {
        super.onSubscribe()
        prepareData()
        subscribed = true
    }

    /** Saves the values when the screen goes away. */
    override fun onUnsubscribe() {
        subscribed = false
        saveData()
        super.onUnsubscribe()
    }

    /** Settings (ESetting) or preferences whose change can change what is shown; each change redraws. */
    open fun getSettingsThatInfluenceVisibilities(): Set<Any> = emptySet()

    open fun getVisibilities(): Map<EGuiElement, EGuiVisibility> = emptyMap()

    /**
     * The preference's own visibility from getVisibilities, but Hidden whenever its parent is
     * hidden. A preference with no entry takes its parent's visibility, or Visible at the top.
     */
    open fun getPreferenceVisibility(preference: IGuiElement): EGuiVisibility {
        val own = if (preference is EGuiElement) getVisibilities()[preference] else null
        if (own == EGuiVisibility.Hidden) {
            return own
        }
        val parent = preference.parent
        val parentVisibility = if (parent != null) getPreferenceVisibility(parent) else null
        if (parentVisibility == EGuiVisibility.Hidden) {
            return parentVisibility
        }
        return own ?: parentVisibility ?: EGuiVisibility.Visible
    }

    open fun shouldUpdateListPreferenceEntries(preference: IGuiElement): Boolean = false

    open fun updateListPreferenceEntries(preference: IGuiElement, entryNames: AbstractList<String>, entryValues: AbstractList<String>) {
    }

    open fun getDynamicCount(dynamicGroup: IGuiElement): Int = 0

    open fun addDynamicElement(dynamicGroup: IGuiElement) {
    }

    open fun removeDynamicElement(dynamicGroup: IGuiElement, index: Int) {
    }

    abstract fun prepareData()

    abstract fun saveData()

    open fun getStringValue(preference: IGuiElement): String = ""

    open fun getStringValue(dynamicGroup: IGuiElement, index: Int): String = ""

    open fun getBoolValue(preference: IGuiElement): Boolean = false

    /** Subclasses store the value first; a preference that influences visibilities then redraws. */
    open fun updateStringValue(preference: IGuiElement, newValue: String) {
        refreshIfInfluencesVisibilities(preference)
    }

    open fun updateStringValue(dynamicGroup: IGuiElement, index: Int, newValue: String) {
    }

    open fun updateBoolValue(preference: IGuiElement, newValue: Boolean) {
        refreshIfInfluencesVisibilities(preference)
    }

    /** Everything is valid unless a subclass checks it. */
    open fun validate(preference: IGuiElement, value: Any): ValidateResult = ValidateResult()

    private fun refreshIfInfluencesVisibilities(preference: IGuiElement) {
        if (getSettingsThatInfluenceVisibilities().contains(preference)) {
            firePresenterEvent(Events.REFRESH)
        }
    }
}
