/*
 * Settings.set calls this once ProvisioningUsername actually changes value, which marks a new
 * owner.
 */
package com.lanvino.common.controller.settings.core

interface ISettingsOwnerObserver {
    fun onOwnerChanged()
}
