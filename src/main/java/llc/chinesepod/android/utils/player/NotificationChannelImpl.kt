/*
 * Wraps a platform NotificationChannel that is built and registered with the NotificationManager
 * during construction, and exposes its id through the compat getter and setter.
 */
package llc.chinesepod.android.utils.player

import android.app.NotificationChannel
import android.app.NotificationManager

class NotificationChannelImpl(private val props: NotificationChannelProps) : NotificationChannelCompat() {

    private var id: String?
    private var instance: NotificationChannel? = null

    init {
        // Calling getChannel here registers the channel at once and seeds the id field from it.
        id = getChannel().id
    }

    // Creates and registers the channel on first use; importance, lights, vibration and badge are fixed.
    private fun getChannel(): NotificationChannel {
        if (instance == null) {
            with(props) {
                // Inside with(props), id and name resolve to props, so the channel uses props.id
                // rather than the still-unset field.
                instance = NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW)
                instance!!.description = desc
                instance!!.enableLights(false)
                instance!!.enableVibration(false)
                instance!!.setShowBadge(false)
                notificationManager.createNotificationChannel(instance)
            }
        }
        return instance!!
    }

    override fun getId(): String? = id

    /**
     * Only the reported id changes; the registered channel keeps its original id.
     */
    override fun setId(value: String?) {
        id = value
    }
}
