/*
 * Chooses the channel implementation from the same props: NotificationChannelImpl when isOreo()
 * returns true, otherwise NotificationChannelSupport.
 */
package llc.chinesepod.android.utils.player

import llc.chinesepod.android.utils.isOreo

abstract class NotificationChannelHelper {

    companion object {
        fun new(props: NotificationChannelProps): NotificationChannelCompat {
            return when (isOreo()) {
                true -> NotificationChannelImpl(props)
                else -> NotificationChannelSupport(props)
            }
        }
    }
}
