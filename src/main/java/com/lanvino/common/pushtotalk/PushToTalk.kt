/*
 * Reports whether PTT channels are on from the FeaturePtt setting, re-read at each access.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class PushToTalk(private val settings: Settings) {
    val areChannelsEnabled get() = settings.getBool(ESetting.FeaturePtt)
}
