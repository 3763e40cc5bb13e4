package com.lanvino.common.notification

import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.lanvino.common.R

/**
 * The notification channel groups of the app; creating it registers them (API 26 and later).
 */
class NotificationChannelGroups(context: Context) {

    class Group(val groupId: String, val name: CharSequence)

    val messaging = Group("messaging", context.getString(R.string.tImNotificationGroupMessaging))

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannelGroup(NotificationChannelGroup(messaging.groupId, messaging.name))
        }
    }
}
