/*
 * Runs a foreground service that keeps a media-style notification for the app's shared
 * LessonPlayer, with rewind, play/pause and fast-forward buttons, and carries out what those
 * buttons ask for. Each button is a PendingIntent that starts this same service again with an
 * action string. onStartCommand rebuilds the notification through showNotification, then
 * handleAction applies the action to the player's exoPlayer. The builder field is shared:
 * showNotification creates it, and handleAction and onEventMainThread clear and re-add its actions
 * to swap the play/pause icon, reposting under the same notification id. Play/pause toggles are
 * posted on the EventBus as PlayPauseEvent, which this service also receives.
 */
package llc.chinesepod.android.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.IBinder
import android.text.Html
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import app.player.LessonPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import de.greenrobot.event.EventBus
import llc.chinesepod.android.App
import llc.chinesepod.android.R
import llc.chinesepod.android.activities.LessonActivity
import llc.chinesepod.android.activities.MainActivity
import llc.chinesepod.android.events.PlayPauseEvent
import llc.chinesepod.android.utils.player.NotificationChannelCompat
import llc.chinesepod.android.utils.player.NotificationChannelHelper
import llc.chinesepod.android.utils.player.NotificationChannelProps

@TargetApi(26)
class NewMediaPlayerService : Service() {

    /**
     * Taken from App in onCreate. Later code dereferences it with !!, so it must be non-null
     * before any action or event arrives.
     */
    private var player : LessonPlayer? = null
    /**
     * Created by showNotification. handleAction and onEventMainThread reuse it with !!, so
     * showNotification must run first, which onCreate ensures.
     */
    private var builder : NotificationCompat.Builder? = null
    /**
     * Holds the most recently built notification, passed to each startForeground call.
     */
    private var notification : Notification? = null

    private val logTag = "serviceTest"

    val notificationManager: NotificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Every startForeground call uses this one id, so each rebuild replaces the single visible
     * notification instead of adding another; onTaskRemoved cancels by the same id.
     */
    val notificationId = 101

    val channelId: String ="ChinesePod_channel"

    private val appName = "ChinesePod"

    private val groupId = "CPDGroup"

    /**
     * Created lazily on first access, which happens in showNotification when the builder reads its
     * id. Low importance keeps the channel from making sound.
     */
    private val notificationChannel: NotificationChannelCompat by lazy {
        NotificationChannelHelper.new(
                NotificationChannelProps(
                        notificationManager,
                        id = channelId,
                        name = getString(R.string.notification_channel_media_title),
                        desc = getString(R.string.notification_channel_media_description),
                        importance = NotificationManager.IMPORTANCE_LOW,
                        false,
                        false,
                        false
                )
        )
    }

    private val logoIcon = R.drawable.logo_colored

    /**
     * Each icon is chosen once per service instance: Lollipop and later get the padded or larger
     * vector drawables, older versions the PNG variants.
     */
    private val rewindIcon = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        R.drawable.ic_replay_white_28px
    } else {
        R.drawable.ic_replay_white_24px_png
    }

    private val pauseIcon = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        R.drawable.ic_pause_white_padded_48px
    } else {
        R.drawable.ic_pause_white_24px_png
    }

    private val playIcon = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        R.drawable.ic_play_arrow_white_padded_48px
    } else {
        R.drawable.ic_play_arrow_white_24px_png
    }

    private val fastForwardIcon = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        R.drawable.ic_jump_white_28px
    } else {
        R.drawable.ic_jump_white_24px_png
    }

    companion object {
        /**
         * Set in onCreate, so getInstance returns null until a service instance has been created.
         */
        private  var instance: NewMediaPlayerService? = null

        /**
         * These strings become Intent actions on the button PendingIntents and are matched by
         * handleAction.
         */
        private const val ACTION_PLAY = "action_play"
        private const val ACTION_PAUSE = "action_pause"
        private const val ACTION_PLAY_PAUSE = "action_play_pause"
        private const val ACTION_REWIND = "action_rewind"
        private const val ACTION_FAST_FORWARD = "action_fast_forward"
        private const val ACTION_NEXT = "action_next"
        private const val ACTION_PREVIOUS = "action_previous"
        private const val ACTION_STOP = "action_stop"

        fun getInstance(): NewMediaPlayerService? {
            return instance
        }
    }

    /** Posts a PlayPauseEvent on the event bus **/
    fun postEvent(playPauseEvent: PlayPauseEvent?){
        EventBus.getDefault().post(playPauseEvent)
    }

    /**
     * player is read before showNotification because the notification title and text come from it.
     * The isRegistered check avoids registering the same subscriber twice with EventBus.
     */
    override fun onCreate() {
        super.onCreate()
        val app = application as App
        player = app.player
        Log.d(logTag,"onCreate.....")
        instance = this
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        showNotification()
    }

    /**
     * Unregistering stops the event bus from delivering PlayPauseEvent to a destroyed service.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Builds the three button intents and the builder, then posts the notification at once. Glide
     * delivers the artwork through its callback, which builds again with the large icon and
     * reposts under the same id.
     */
    private fun showNotification() {
        val flag = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // All three PendingIntents use request code 0, but their actions differ, so the system
        // treats them as separate intents and they do not overwrite one another.
        val playPauseAction = Intent(this,NewMediaPlayerService::class.java)
        playPauseAction.action = ACTION_PLAY_PAUSE
        val playPausePendingIntent = PendingIntent.getService(this,0,playPauseAction, flag)

        val rewindAction = Intent(this,NewMediaPlayerService::class.java)
        rewindAction.action = ACTION_REWIND
        val rewindPendingIntent = PendingIntent.getService(this,0,rewindAction, flag)

        val fastForwardAction = Intent(this,NewMediaPlayerService::class.java)
        fastForwardAction.action = ACTION_FAST_FORWARD
        val fastForwardPendingIntent = PendingIntent.getService(this,0,fastForwardAction, flag)


        builder = NotificationCompat.Builder(applicationContext, notificationChannel.id ?: "").apply {
            setSmallIcon(logoIcon)
            // With no player, title and text fall back to empty strings. On Nougat and later the
            // HTML is parsed with an explicit mode flag; older versions use the single-argument
            // form.
            val title = player?.title ?: ""
            val description = player?.introduction2 ?: ""
            setContentTitle(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(title)
            })
            setContentText(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(description)
            })
            setGroup(groupId)
            setOngoing(true)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            // Index 1 is the play/pause button, since actions are added as rewind 0, play/pause 1
            // and fast-forward 2, so the compact view shows only play/pause.
            setStyle(MediaStyle().setShowActionsInCompactView(1))
            setChannelId(notificationChannel.id ?: "")


            // Tapping the notification body opens LessonActivity with the state that
            // createLessonIntent serializes.
            try {
                setContentIntent(PendingIntent.getActivity(applicationContext, 0, createLessonIntent(), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT));
            }catch (e: Exception){
                // Falls back to opening the main screen
                val intent =  Intent(applicationContext, MainActivity::class.java)
                intent.action = Intent.ACTION_MAIN
                setContentIntent(PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
        }


        // The first build always shows the pause icon. handleAction and onEventMainThread later
        // replace it according to the player state.
        builder!!.addAction(rewindIcon, "Rewind", rewindPendingIntent)
        builder!!.addAction(pauseIcon, "Play_Pause", playPausePendingIntent)
        builder!!.addAction(fastForwardIcon, "Fast_Forward", fastForwardPendingIntent)

        try {
            // Any exception here, including a null player, skips the artwork and posts a plain
            // notification. onLoadCleared also reposts, without changing the icon.
            Glide.with(this)
                    .asBitmap()
                    .placeholder(R.drawable.image_placeholder)
                    .load(player!!.currentLesson.image)
                    .error(R.drawable.image_placeholder)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            builder!!.setLargeIcon(resource)
                            notification = builder!!.build()
                            startForeground(notificationId, notification)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            notification = builder!!.build()
                            startForeground(notificationId, notification)
                        }
                    })


        } catch (ex: Exception) {
            ex.printStackTrace()
            notification =  builder!!.build()
            startForeground(notificationId, notification)
        }

        // This runs before Glide's callback, so the service enters the foreground without waiting
        // for the image.
        notification =  builder!!.build()
        startForeground(notificationId, notification)
    }

    /**
     * A null intent or an intent without an action does nothing. This is the case when the system
     * restarts the service without an intent.
     */
    private fun handleAction(intent: Intent?){
        if (intent != null) {
            if (intent.action != null){
                val action = intent.action
                Log.d("180c","Service:action:"+action)

                if (action == ACTION_PLAY_PAUSE) {
                    val flag = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    val playPauseAction = Intent(this,NewMediaPlayerService::class.java)
                    playPauseAction.action = ACTION_PLAY_PAUSE
                    val playPausePendingIntent = PendingIntent.getService(this,0,playPauseAction, flag)

                    val rewindAction = Intent(this,NewMediaPlayerService::class.java)
                    rewindAction.action = ACTION_REWIND
                    val rewindPendingIntent = PendingIntent.getService(this,0,rewindAction, flag)

                    val fastForwardAction = Intent(this,NewMediaPlayerService::class.java)
                    fastForwardAction.action = ACTION_FAST_FORWARD
                    val fastForwardPendingIntent = PendingIntent.getService(this,0,fastForwardAction, flag)
                    builder?.let {
                        // Clearing mActions and re-adding all three keeps the indexes that the
                        // compact view relies on.
                        it.mActions.clear()
                        it.addAction(rewindIcon, "Rewind", rewindPendingIntent)
                        if (player!!.exoPlayer.playWhenReady){
                            it.addAction(playIcon, "Play_Pause", playPausePendingIntent)
                        }else{
                            it.addAction(pauseIcon, "Play_Pause", playPausePendingIntent)
                        }
                        it.addAction(fastForwardIcon, "Fast_Forward", fastForwardPendingIntent)

                    }

                    notification = builder!!.build()
                    startForeground(notificationId, notification)
                    // Flips playback, then the PlayPauseEvent tells subscribers, including this
                    // service's onEventMainThread, that the state changed.
                    player!!.exoPlayer.playWhenReady = !player!!.exoPlayer.playWhenReady
                    postEvent(PlayPauseEvent())
                } else if (action == ACTION_REWIND) {
                    // Steps back 5000 ms and clamps at zero. At 12000 ms it seeks to 7000; at 3200
                    // ms it seeks to 0.
                    if (player!!.exoPlayer.currentPosition >= 5000) {
                        val seek = player!!.exoPlayer.currentPosition - 5000
                        player!!.exoPlayer.seekTo(seek)
                    } else {
                        val resetSeek: Long = 0
                        player!!.exoPlayer.seekTo(resetSeek)
                    }
                } else if (action == ACTION_FAST_FORWARD) {
                    // Steps forward 5000 ms and clamps at the duration. With a duration of 60000
                    // and a position of 57000, 62000 is over the limit, so it seeks to 60000.
                    if (player!!.exoPlayer.currentPosition + 5000 <= player!!.exoPlayer.duration) {
                        val seek = player!!.exoPlayer.currentPosition + 5000
                        player!!.exoPlayer.seekTo(seek)
                    } else {
                        val seekMax = player!!.exoPlayer.duration
                        player!!.exoPlayer.seekTo(seekMax)
                    }
                }
            }
        }
    }

    /**
     * Serializes the current lesson and the cached queue to JSON with Gson. The queue list is
     * added only when it is non-null, and the playback position, URI and track type only while the
     * player is playing.
     */
    private fun createLessonIntent(): Intent {
        val appContext = application as App
        val lessonIntent = Intent(this, LessonActivity::class.java)
        lessonIntent.action = Intent.ACTION_MAIN
        lessonIntent.putExtra("lesson", Gson().toJson(appContext.currentLesson))
        lessonIntent.putExtra("lessonList", Gson().toJson(appContext.getCachedQueue()))
        val queueList = appContext.queue
        if (queueList != null) {
            Log.d("QueueList","MainActivity    : myapp getQueuelist not null   :   size "+queueList.size)
            lessonIntent.putExtra("queueList", Gson().toJson(queueList))
        }
        if (player != null && player!!.isPlaying) {
            lessonIntent.putExtra("lastPosition", player!!.currentPosition)
            lessonIntent.putExtra("lastLessonUri", player!!.uriString)
            if (appContext.currentLesson.queueTrackToPlay != null) {
                when (appContext.currentLesson.queueTrackToPlay) {
                    "Lesson" -> lessonIntent.putExtra("queueToPlay", "Lesson")
                    "Dialogue" -> lessonIntent.putExtra("queueToPlay", "Dialogue")
                    "Vocabulary" -> lessonIntent.putExtra("queueToPlay", "Vocabulary")
                    "Video" -> lessonIntent.putExtra("queueToPlay", "Video")
                    else -> lessonIntent.putExtra("queueToPlay", "Lesson")
                }
            } else {
                lessonIntent.putExtra("queueToPlay", "Lesson")
            }
            // With SINGLE_TOP, a LessonActivity already on top of the task receives this intent
            // rather than a new copy being started.
            lessonIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        return lessonIntent
    }

    /**
     * EventBus 2 calls a method with this name on the main thread for every posted PlayPauseEvent,
     * whether it was posted by this service or elsewhere. It reads the state after the toggle:
     * when playWhenReady is false, the play icon is shown.
     */
    fun onEventMainThread(playPauseEvent: PlayPauseEvent?) {
        val flag = PendingIntent.FLAG_IMMUTABLE

        val playPauseAction = Intent(this,NewMediaPlayerService::class.java)
        playPauseAction.action = ACTION_PLAY_PAUSE
        val playPausePendingIntent = PendingIntent.getService(this,0,playPauseAction, flag)

        val rewindAction = Intent(this,NewMediaPlayerService::class.java)
        rewindAction.action = ACTION_REWIND
        val rewindPendingIntent = PendingIntent.getService(this,0,rewindAction, flag)

        val fastForwardAction = Intent(this,NewMediaPlayerService::class.java)
        fastForwardAction.action = ACTION_FAST_FORWARD
        val fastForwardPendingIntent = PendingIntent.getService(this,0,fastForwardAction, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        builder?.let {
            it.mActions.clear()
            it.addAction(rewindIcon, "Rewind", rewindPendingIntent)
            if (!player!!.exoPlayer.playWhenReady){
                it.addAction(playIcon, "Play_Pause", playPausePendingIntent)
            }else{
                it.addAction(pauseIcon, "Play_Pause", playPausePendingIntent)
            }
            it.addAction(fastForwardIcon, "Fast_Forward", fastForwardPendingIntent)
        }
        notification = builder!!.build()
        startForeground(notificationId, notification)
    }

    /**
     * The notification is rebuilt before the action runs, so the service is in the foreground on
     * every start. The result comes from Service, whose default is a sticky restart, and a sticky
     * restart can deliver the null intent that handleAction ignores.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(logTag,"onStartCommand.....")
        showNotification()
        handleAction(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(logTag,"onTaskRemoved.....")
        // Failures are caught so that super.onTaskRemoved always runs. The player is released only
        // if it is still playing. The foreground notification goes with stopForeground, which also
        // frees its channel for deletion, and the service then stops.
        try {
            stopForeground(true)
            notificationManager.cancel(notificationId)
            // cancelAll removes every notification this app has posted, not only the player
            // notification.
            notificationManager.cancelAll()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.deleteNotificationChannel(notificationChannel.id ?: "")
            if (player!!.isPlaying)
                player!!.release2()
        }catch (e: Exception){
            e.printStackTrace()
        }
        // Placed outside the try, so the service stops even if teardown throws.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }
}
