/*
 * Creates the app's messaging notification channel group, with its localised name, when
 * constructed on API 26 or later; earlier versions skip the call.
 */
package com.lanvino.common.notification

import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.lanvino.common.R

/** The app's notification channel groups, registered on creation (API 26 and later). */
class NotificationChannelGroups(context: Context) {

    /**
     * Holds only the id; the display name is given once, at registration in init.
     */
    class Group(val groupId: String)

    val messaging = Group("messaging")

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.getSystemService(NotificationManager::class.java)
            .createNotificationChannelGroup(NotificationChannelGroup(messaging.groupId, context.getString(R.string.tImNotificationGroupMessaging)))
    }
}
