/*
 * Bundles the manager and settings for building a notification channel; the three boolean flags
 * default to false.
 */
package llc.chinesepod.android.utils.player

import android.app.NotificationManager

data class NotificationChannelProps(
        val notificationManager: NotificationManager,
        val id: String,
        val name: String?,
        val desc: String?,
        val importance: Int?,
        val enableLights: Boolean = false,
        val enableVibration: Boolean = false,
        val setShowBadge: Boolean = false
)
