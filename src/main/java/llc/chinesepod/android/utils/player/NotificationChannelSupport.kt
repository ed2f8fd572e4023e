package llc.chinesepod.android.utils.player

/**
 * Used before Android O, which has no notification channels: nothing is registered, and the id is
 * only kept for NotificationCompat.Builder.
 */
class NotificationChannelSupport(props: NotificationChannelProps) : NotificationChannelCompat() {

    private var id: String? = props.id

    override fun getId(): String? = id

    override fun setId(value: String?) {
        id = value
    }
}
