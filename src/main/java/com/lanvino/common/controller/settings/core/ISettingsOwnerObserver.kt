package com.lanvino.common.controller.settings.core

interface ISettingsOwnerObserver {
    /**
     * Called when the settings belong to another user (ProvisioningUsername changed).
     */
    fun onOwnerChanged()
}
