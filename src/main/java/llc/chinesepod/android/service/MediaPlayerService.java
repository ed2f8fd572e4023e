/*
 * Drives lesson audio controls through a notification-backed Android service. onStartCommand
 * builds the notification on the first start, refreshes its title, text and artwork on later
 * starts, then passes the intent's action to the shared LessonPlayer from App. The three
 * notification buttons send PendingIntents back to this same service, so every tap arrives through
 * onStartCommand and handleAction. A play/pause tap toggles playWhenReady and posts a
 * PlayPauseEvent, which this service also receives to redraw the buttons. All paths share the
 * notificationBuilder and notification fields, and updateNotification posts the latest
 * notification, as a foreground notification from Android O on.
 */
package llc.chinesepod.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import de.greenrobot.event.EventBus;

import app.player.LessonPlayer;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.MainActivity;
import llc.chinesepod.android.events.PlayPauseEvent;

public class MediaPlayerService extends Service {

    /**
     * Static handle to the running service, set in onCreate and cleared only in stopPlayback, not
     * in onDestroy.
     */
    public static MediaPlayerService instance;

    /**
     * notify, startForeground and cancel all use this one id, so each post replaces the same
     * notification instead of adding another.
     */
    final int notificationId = 101;
    /**
     * Shared by the builder, createNotificationChannel and the channel deletion in onTaskRemoved.
     */
    final String channelId = "ChinesePod_channel";
    final String channelName = "Lesson Audio";
    final String groupKey = "CPDGroup";

    final int logoIcon = R.drawable.logo_colored;
    /**
     * Each icon picks one drawable for Lollipop and newer and a PNG drawable for older releases.
     */
    final int rewindIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_replay_white_28px : R.drawable.ic_replay_white_24px_png;
    final int playPauseIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_pause_white_padded_48px : R.drawable.ic_pause_white_24px_png;
    final int playIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_play_arrow_white_padded_48px : R.drawable.ic_play_arrow_white_24px_png;
    final int fastForwardIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_jump_white_28px : R.drawable.ic_jump_white_24px_png;


    private NotificationManager notificationManager;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private LessonPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        // The player comes from the App, so the service controls the same LessonPlayer instance
        // the rest of the app uses; updateArtwork and refreshNotificationContent fetch it again.
        player = ((App)getApplication()).getPlayer();
        Log.d("180c", "onCreate.....");
        instance = this;
        // The isRegistered() check keeps a repeated onCreate from registering this service a second
        // time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Rebuilds the three buttons after a PlayPauseEvent so the middle icon matches
     * getPlayWhenReady() at that moment.
     */
    public void onEventMainThread(PlayPauseEvent event) {
        // The three PendingIntents share request code 0 but differ in action, and intents with
        // different actions count as distinct, so each button keeps its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes an existing one in place.
        Intent pauseIntent = new Intent(this, MediaPlayerService.class);
        pauseIntent.setAction("action_play_pause");
        PendingIntent playPausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rewindIntent = new Intent(this, MediaPlayerService.class);
        rewindIntent.setAction("action_rewind");
        PendingIntent rewindPendingIntent = PendingIntent.getService(this, 0, rewindIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent fastForwardRewind = new Intent(this, MediaPlayerService.class);
        fastForwardRewind.setAction("action_fast_forward");
        PendingIntent fastForwardPendingIntent = PendingIntent.getService(this, 0, fastForwardRewind, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (notificationBuilder != null) {
            // addAction appends, so the old buttons are cleared first; otherwise every event would
            // add three more.
            notificationBuilder.mActions.clear();
            // Add the rewind, play/pause and fast-forward buttons to the notification
            notificationBuilder.addAction(rewindIcon, "Rewind", rewindPendingIntent);
            // Runs after handleAction has already toggled playWhenReady: with playback off the
            // middle button shows the play icon, otherwise the pause icon.
            if (!player.getExoPlayer().getPlayWhenReady()) {
                notificationBuilder.addAction(playIcon, "Play_Pause", playPausePendingIntent);
            }else{
                notificationBuilder.addAction(playPauseIcon, "Play_Pause", playPausePendingIntent);
            }

            notificationBuilder.addAction(fastForwardIcon, "Fast_Forward", fastForwardPendingIntent);

        }

        notification = notificationBuilder.build();
        updateNotification();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("180c", "onStartCommand.....");

        // The builder is null only before the first start, so only that start builds everything;
        // later starts refresh title, introduction and artwork from the player's current lesson
        // before the action runs.
        if (notificationBuilder == null) {
            initMediaSessions();
        } else {
            updateArtwork();
            refreshNotificationContent();
        }
        handleAction(intent);


        // Service's default result is START_STICKY for current targets, and a restart under it can
        // deliver a null intent, which handleAction ignores.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("serviceTest", "onTaskRemoved");
        // When the app's task is removed, the notification goes away and, from O on, its channel
        // is deleted; createNotificationChannel recreates the channel before any later post.
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            notificationManager.cancelAll();
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(notificationManager != null)
                    notificationManager.deleteNotificationChannel(channelId);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }


        // Only a playing player is released; a paused one is left as it is.
        if (player.isPlaying() ) {
            player.release2();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    /**
     * Builds the notification once: content from the player, ongoing so the user cannot swipe it
     * away, three action buttons and a tap target that opens MainActivity. Nothing is posted until
     * the Glide callbacks or the catch below run.
     */
    private void initNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
        notificationIntent.setAction("action_stop");

        // Must be set before createNotificationChannel, which does nothing while the manager is
        // null.
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();


        Log.d("180c", "Lesson title:    " + player.getTitle() );
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(logoIcon)
                .setContentTitle(player.getTitle())
                .setContentText(player.getIntroduction2())
                .setGroup(groupKey)
                .setOngoing(true);

        // Priority 1 is PRIORITY_HIGH, which only applies before O; from O on the channel's low
        // importance governs.
        notificationBuilder.setPriority(1);
        // Index 1 is the play/pause action, the second of the three added below, so the collapsed
        // view shows only that button.
        notificationBuilder.setStyle(new MediaStyle().setShowActionsInCompactView(1));


        Intent pauseIntent = new Intent(this, MediaPlayerService.class);
        pauseIntent.setAction("action_play_pause");
        PendingIntent playPausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent rewindIntent = new Intent(this, MediaPlayerService.class);
        rewindIntent.setAction("action_rewind");
        PendingIntent rewindPendingIntent = PendingIntent.getService(this, 0, rewindIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent fastForwardRewind = new Intent(this, MediaPlayerService.class);
        fastForwardRewind.setAction("action_fast_forward");
        PendingIntent fastForwardPendingIntent = PendingIntent.getService(this, 0, fastForwardRewind, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Add the rewind, play/pause and fast-forward buttons to the notification
        notificationBuilder.addAction(rewindIcon, "Rewind", rewindPendingIntent);
        // The middle button starts with the pause icon whatever the player state; it is redrawn
        // from playWhenReady on the next play/pause tap or PlayPauseEvent.
        notificationBuilder.addAction(playPauseIcon, "Play_Pause", playPausePendingIntent);
        notificationBuilder.addAction(fastForwardIcon, "Fast_Forward", fastForwardPendingIntent);

        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setAction(Intent.ACTION_MAIN);


        // Tapping the notification body opens MainActivity with ACTION_MAIN.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(activityPendingIntent);



            // Every path posts a notification: onResourceReady adds the bitmap, the other callbacks
            // and the catch post without it. The service never stays without one.
            try {
                    Glide.with(this)
                            .asBitmap()
                            .load(player.currentLesson.getImage())
                            .placeholder(R.drawable.image_placeholder)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                    notificationBuilder.setLargeIcon(bitmap);
                                    notification = notificationBuilder.build();
                                    updateNotification();

                                }

                                // Glide calls this when it releases the target; the rebuild keeps
                                // whatever large icon the builder last received.
                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                    notification = notificationBuilder.build();
                                    updateNotification();
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    notification = notificationBuilder.build();
                                    updateNotification();
                                }


                            });


            }catch (Exception e){
                e.printStackTrace();
                notification = notificationBuilder.build();
                updateNotification();

            }





    }



    /**
     * Does nothing for a missing or unknown action; the three known actions work on the ExoPlayer
     * inside the shared LessonPlayer.
     */
    private void handleAction(Intent intent) {



        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        Log.d("180c", "Service:action:" + action);
        switch (action) {
            case "action_play_pause":

                Intent pauseIntent = new Intent(this, MediaPlayerService.class);
                pauseIntent.setAction("action_play_pause");
                PendingIntent playPausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                Intent rewindIntent = new Intent(this, MediaPlayerService.class);
                rewindIntent.setAction("action_rewind");
                PendingIntent rewindPendingIntent = PendingIntent.getService(this, 0, rewindIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                Intent fastForwardRewind = new Intent(this, MediaPlayerService.class);
                fastForwardRewind.setAction("action_fast_forward");
                PendingIntent fastForwardPendingIntent = PendingIntent.getService(this, 0, fastForwardRewind, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


                if (notificationBuilder != null) {

                    notificationBuilder.mActions.clear();
                    // Add the rewind, play/pause and fast-forward buttons to the notification
                    notificationBuilder.addAction(rewindIcon, "Rewind", rewindPendingIntent);
                    // The icon is chosen from getPlayWhenReady() before setPlayWhenReady() receives
                    // its negation, so this branch reads the state before the toggle.
                    if (player.getExoPlayer().getPlayWhenReady()) {
                        notificationBuilder.addAction(playIcon, "Play_Pause", playPausePendingIntent);
                    }else{
                        notificationBuilder.addAction(playPauseIcon, "Play_Pause", playPausePendingIntent);
                    }

                    notificationBuilder.addAction(fastForwardIcon, "Fast_Forward", fastForwardPendingIntent);
                }
                // Posting before the toggle shows the new icon at once; the PlayPauseEvent below
                // then rebuilds the buttons from the toggled state.
                notification = notificationBuilder.build();
                updateNotification();

                player.getExoPlayer().setPlayWhenReady(!player.getExoPlayer().getPlayWhenReady());

                // When the post happens on the main thread, EventBus runs the onEventMainThread
                // subscriber right away, before handleAction returns.
                postPlayPauseEvent ( new PlayPauseEvent()) ;

                break;
            case   "action_fast_forward":
                // Steps 5000 past getCurrentPosition() but never beyond getDuration(). At 58000 of
                // 60000 the target is 60000.
                if ((player.getExoPlayer().getCurrentPosition() + 5000) <= player.getExoPlayer().getDuration()) {
                    player.getExoPlayer().seekTo(player.getExoPlayer().getCurrentPosition() + 5000);
                } else {
                    player.getExoPlayer().seekTo(player.getExoPlayer().getDuration());
                }
                break;
            case "action_rewind":
                // Steps 5000 back, clamped at 0: at 3000 the target is 0, at 12000 it is 7000.
                if (player.getExoPlayer().getCurrentPosition() >= 5000) {
                    player.getExoPlayer().seekTo(player.getExoPlayer().getCurrentPosition() - 5000);
                } else {
                    player.getExoPlayer().seekTo(0);
                }
                break;

            default: break;
        }

    }

    private void initMediaSessions() {
        Log.d("180c", "initMediaSessions.....");
        initNotification();
    }

    /**
     * Recreates the channel first, then from O on reposts through startForeground, which keeps the
     * service in the foreground and updates the shown notification; before O it is a plain notify.
     */
    private void updateNotification() {
        createNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }else{
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Reloads the current lesson's image and reposts with it. No onLoadFailed override is given,
     * so CustomTarget's empty default applies and a failed load posts nothing, leaving the
     * previous notification shown.
     */
    private void updateArtwork() {
        if (notificationBuilder == null) {
            return;
        }
        player =  ((App)getApplication()).getPlayer();
        try {
                Glide.with(this)
                        .asBitmap()
                        .load(player.currentLesson.getImage())
                        .placeholder(R.drawable.image_placeholder)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                notificationBuilder.setLargeIcon(bitmap);
                                notification = notificationBuilder.build();
                                updateNotification();

                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                notification = notificationBuilder.build();
                                updateNotification();
                            }


                        });


        }catch (Exception e){
            e.printStackTrace();


        }
    }


    /**
     * Posts with notify directly, not through startForeground; the new artwork comes later through
     * updateArtwork's callback.
     */
    private void refreshNotificationContent() {
        if (notificationBuilder == null) {
            return;
        }
         player = ((App)getApplication()).getPlayer();
        notificationBuilder.setContentTitle(player.getTitle());
        notificationBuilder.setContentText(player.getIntroduction2());

        notification = notificationBuilder.build();
        createNotificationChannel();
        notificationManager.notify(notificationId, notification);

    }

    /**
     * Creating an existing channel id again is harmless, so every post can recreate the channel
     * that onTaskRemoved deleted.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // Low importance with sound, badge, lights and vibration off keeps the frequent
            // updates silent.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Every subscriber to PlayPauseEvent receives it, this service included.
     */
    public void postPlayPauseEvent(PlayPauseEvent event) {
        EventBus.getDefault().post(event);
    }




    /**
     * Uses the last built notification, or builds one if there is none yet; with no builder
     * either, nothing happens.
     */
    public void startForegroundNotification() {
        Log.d("serviceTest", "startRunningForeground ");

        if (notification != null) {
            startForeground(notificationId, notification);
        } else if (notificationBuilder != null) {
            notification = notificationBuilder.build();
            startForeground(notificationId, notification);
        }
    }


    /**
     * Acts only after a notification has been built. From O on it leaves the foreground, removing
     * the notification if asked, and the service keeps running; before O it stops the service
     * instead.
     */
    public void stopForegroundService(boolean removeNotification) {

        try {
            if (notification != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    stopForeground(removeNotification);
                } else
                    stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves the foreground with the notification removed, stops the service and clears the static
     * instance.
     */
    public void stopPlayback() {
        Log.d("serviceTest", "stopService");

        stopForegroundService(true);
        stopSelf();
        instance = null;
    }
}
