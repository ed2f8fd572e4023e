package llc.chinesepod.android.utils.player;

/**
 * A notification channel as the media services see it: only its id, which they pass to
 * NotificationCompat.Builder. NotificationChannelHelper.new picks the implementation.
 */
public abstract class NotificationChannelCompat {

    public abstract String getId();

    public abstract void setId(String id);
}
