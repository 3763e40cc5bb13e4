package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/**
 * The push-to-talk feature as the settings switch it.
 */
class PushToTalk(private val settings: Settings) {

    val areChannelsEnabled: Boolean
        get() = settings.getBool(ESetting.FeaturePtt)
}
