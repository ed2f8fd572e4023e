/*
 * Plays a list of lessons in the background as a foreground media service. It is driven by static
 * calls from the app and by notification buttons, which both arrive as intents in onStartCommand.
 * Static fields hold the playlist, a pending index and the last saved position, so callers can
 * read the state while no service is alive; instance points at the live service. startPlayback or
 * play records a pending index and sends ACTION_PLAY, which onStartCommand turns into playIndex,
 * and playIndex clears the pending index. Player callbacks move to the next lesson at the end,
 * retry a failed lesson once after refreshing its audio URL, and stop the service after repeated
 * errors or when a call takes the audio.
 */
package llc.chinesepod.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.ListenPlayerActivity;
import llc.chinesepod.android.utils.LessonInfo;
import llc.chinesepod.android.utils.AudioCache;

public class ListenService extends Service {
  /**
   * Receives the current index, which is -1 once the service is destroyed, and whether the player
   * is actually producing sound; only one listener is held at a time.
   */
  public interface Listener { void onPlaybackChanged(int index, boolean isPlaying); }
  private static final String CHANNEL_ID = "listen";
  private static final String ACTION_PLAY = "listen_play", ACTION_TOGGLE = "listen_toggle", ACTION_NEXT = "listen_next",
      ACTION_PREV = "listen_previous", ACTION_STOP = "listen_stop";
  /**
   * The stall poll runs every 500 ms, so STALL_LIMIT_SECONDS * 2 allows 60 checks, or 30 s;
   * errorCount, compared with MAX_ERRORS, is reset each time a lesson reaches READY.
   */
  private static final int NOTIFICATION_ID = 4711, STALL_LIMIT_SECONDS = 30, MAX_ERRORS = 5;
  /**
   * These static fields outlive the service: while instance is null, the getters fall back to
   * savedIndex, savedPosition and savedDuration, which savePosition writes.
   */
  private static ListenService instance;
  private static Listener listener;
  private static List<LessonInfo> playlist = new ArrayList<>();
  /**
   * -1 means none; pendingIndex is wrapped into the playlist range when it is set and counts only
   * for 20 s after lastPlayRequestTime.
   */
  private static int listType = -1, savedIndex = -1, pendingIndex = -1;
  private static long savedPosition, savedDuration = C.TIME_UNSET, lastPlayRequestTime;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private ExoPlayer player;
  private AudioManager audioManager;
  private Object modeChangedListener;
  private int currentIndex = -1, errorCount, stallChecks;
  // Stops when a call or ringtone takes the audio; otherwise keeps polling while playback is suppressed or paused.
  private final Runnable advanceRunnable = this::playNext, stallCheckRunnable = new Runnable() {
    @Override public void run() {
      if (player == null) return;
      // Stopping here does not repost the runnable, so the polling ends; polling also ends once
      // playback resumes or the 60 checks run out.
      if (isAudioActive()) saveAndStop();
      else if ((player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS || !player.getPlayWhenReady()) && ++stallChecks < STALL_LIMIT_SECONDS * 2)
        handler.postDelayed(this, 500);
    }
  };

  /**
   * Each command first calls startForeground with a fresh notification, because a service started
   * through startForegroundService must do so promptly.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    showForegroundNotification();
    var action = intent != null ? intent.getAction() : null;
    if (ACTION_STOP.equals(action)) { savePosition(); stopSelf(); }
    else if (ACTION_TOGGLE.equals(action)) {
      // Buffering counts as playing, so a toggle while loading pauses instead of sending a second
      // play; a player left IDLE after an error needs prepare before play.
      var playing = player.getPlayWhenReady() && (player.getPlaybackState() == Player.STATE_BUFFERING
          || player.getPlaybackState() == Player.STATE_READY);
      if (playing) player.pause();
      else { if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare(); player.play(); }
    } else if (ACTION_NEXT.equals(action)) playIndex(currentIndex + 1, 0);
    else if (ACTION_PREV.equals(action)) {
      // At 5000 ms the current lesson restarts; at 2000 ms the previous lesson plays, and from
      // index 0 playIndex wraps that to the last lesson.
      if (player.getContentPosition() > 3000) player.seekTo(0);
      else playIndex(currentIndex - 1, 0);
    } else if (ACTION_PLAY.equals(action)) {
      if (playlist.isEmpty()) stopSelf();
      else playIndex(intent.getIntExtra("index", 0), intent.getLongExtra("position", 0));
    } else if (currentIndex < 0) stopSelf();
    return START_NOT_STICKY;
  }
  @Override public void onCreate() {
    super.onCreate();
    instance = this; audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Audio is loaded through the AudioCache data source. Passing true with the attributes makes
    // ExoPlayer handle audio focus, which yields the focus-loss callbacks below, and the player
    // pauses when headphones are unplugged.
    player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(AudioCache.openCacheDataSourceFactory(this)))
      .setWakeMode(C.WAKE_MODE_NETWORK).setHandleAudioBecomingNoisy(true)
      .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true).build();
    player.addListener(new Player.Listener() {
      @Override public void onPlaybackStateChanged(int state) {
        // ENDED moves on, and playIndex wraps past the last lesson to the first, so the list loops
        // until it is stopped.
        if (state == Player.STATE_ENDED) playIndex(currentIndex + 1, 0);
        else {
          // Ten seconds after a lesson becomes READY, advanceRunnable preloads the next lesson's
          // audio. Clearing refreshed lets a later failure of this lesson try a refresh again.
          if (state == Player.STATE_READY) { errorCount = 0; handler.removeCallbacks(advanceRunnable); handler.postDelayed(advanceRunnable, 10000);
            if (currentIndex >= 0 && currentIndex < playlist.size()) playlist.get(currentIndex).refreshed = false; }
          notifyStateChanged();
        }
      }
      @Override public void onIsPlayingChanged(boolean isPlaying) { notifyStateChanged(); }
      // A transient focus loss can show up either as a playWhenReady change or as a suppression
      // reason; both start the same stall check.
      @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) startStallCheck(); }
      @Override public void onPlaybackSuppressionReasonChanged(int reason) { if (reason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS) startStallCheck(); }
      @Override public void onPlayerError(PlaybackException error) {
        // With MAX_ERRORS at 5, the fifth error since the last READY stops the service.
        if (++errorCount >= MAX_ERRORS) { stopSelf(); return; }
        // The index is captured so the asynchronous refresh result can be checked against whatever
        // is current when it arrives.
        var index = currentIndex; var info = index >= 0 && index < playlist.size() ? playlist.get(index) : null;
        // A lesson that has already been refreshed, or a missing lesson, is skipped instead of
        // retried.
        if (info == null || info.refreshed) playIndex(index + 1, 0);
        else { info.refreshed = true; LessonInfo.refresh(ListenService.this, info.id, r -> {
          // The result is dropped if this service is gone or replaced, or if another lesson has
          // started in the meantime.
          if (instance != ListenService.this || player == null || currentIndex != index) return;
          // The same lesson is retried only when the refresh returns a different audio URL; an
          // empty result or the same URL skips to the next lesson.
          if (!r.isEmpty() && r.get(0).audio != null && !r.get(0).audio.equals(info.audio)) {
            info.audio = r.get(0).audio; if (r.get(0).image != null) info.image = r.get(0).image;
            playIndex(index, 0);
          } else playIndex(index + 1, 0);
        }); }
      } });
    // The mode listener exists only from API 31; it is stored as an Object and cast back in
    // onDestroy to unregister it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audioManager != null) {
      var listener = (AudioManager.OnModeChangedListener) mode -> onAudioModeChanged(mode);
      audioManager.addOnModeChangedListener(ContextCompat.getMainExecutor(this), listener);
      modeChangedListener = listener;
    }
  }
  @Override public void onDestroy() {
    // Removes pending stall checks and preloads so that none of them runs against a released
    // player.
    handler.removeCallbacksAndMessages(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audioManager != null && modeChangedListener != null)
      audioManager.removeOnModeChangedListener((AudioManager.OnModeChangedListener) modeChangedListener);
    // Clears instance only if it still points here, so a newer service instance is not cleared.
    if (instance == this) instance = null;
    if (player != null) { player.release(); player = null; AudioCache.releaseRequest(); }
    // With currentIndex and pendingIndex at -1, the static getters report the saved position
    // instead.
    AudioCache.cancelPreload(); currentIndex = -1; pendingIndex = -1;
    if (listener != null) listener.onPlaybackChanged(-1, false);
    stopForeground(true); super.onDestroy();
  }
  @Override public IBinder onBind(Intent intent) { return null; }
  @Override public void onTaskRemoved(Intent rootIntent) { savePosition(); stopSelf(); super.onTaskRemoved(rootIntent); }

  private void playIndex(int index, long position) {
    if (playlist.isEmpty()) return;
    // This wraps in both directions: with 4 lessons, -1 gives (-1 % 4 + 4) % 4 = 3 and 4 gives 0.
    currentIndex = (index % playlist.size() + playlist.size()) % playlist.size();
    // Clearing savedIndex makes getSavedPosition return 0 from now on. Removing advanceRunnable
    // cancels a preload that was scheduled for the previous lesson.
    pendingIndex = -1; savedIndex = -1; handler.removeCallbacks(advanceRunnable);
    player.setMediaItem(MediaItem.fromUri(playlist.get(currentIndex).audio), Math.max(0, position));
    player.prepare(); player.play(); notifyStateChanged();
  }
  /**
   * Resetting the counter gives each new focus loss a full 30 s window.
   */
  private void startStallCheck() { stallChecks = 0; handler.removeCallbacks(stallCheckRunnable); handler.post(stallCheckRunnable); }
  /**
   * Only a player that wants to play is stopped; a paused player ignores mode changes.
   */
  private void onAudioModeChanged(int mode) { if (player != null && player.getPlayWhenReady() && isCallMode(mode)) saveAndStop(); }
  /**
   * savedIndex stays -1 if nothing was playing; savedDuration may be C.TIME_UNSET when the
   * duration is not known yet.
   */
  private void savePosition() { if (player != null && currentIndex >= 0) { savedIndex = currentIndex; savedPosition = player.getContentPosition(); savedDuration = player.getDuration(); } }
  private void saveAndStop() { savePosition(); stopSelf(); }
  /**
   * Preloads the audio of the following lesson, wrapping to the start; it needs at least two
   * lessons so that the URL is not the current lesson.
   */
  private void playNext() { if (player != null && currentIndex >= 0 && playlist.size() >= 2) { var url = playlist.get((currentIndex + 1) % playlist.size()).audio; if (url != null) AudioCache.preload(this, url); } }
  private static boolean isCallMode(int mode) { return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_CALL_SCREENING; }
  /**
   * Reports another app's call or ringtone, either through the audio mode or, from API 26, through
   * an active stream with a voice or ringtone usage; any exception there counts as no call.
   */
  private boolean isAudioActive() {
    if (audioManager == null) return false;
    if (isCallMode(audioManager.getMode())) return true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try {
      for (var c : audioManager.getActivePlaybackConfigurations()) {
        var attribs = c.getAudioAttributes();
        if (attribs.getUsage() == C.USAGE_VOICE_COMMUNICATION || attribs.getUsage() == C.USAGE_VOICE_COMMUNICATION_SIGNALLING || attribs.getUsage() == C.USAGE_NOTIFICATION_RINGTONE) return true;
      }
    } catch (Exception ignored) {}
    return false;
  }
  private void notifyStateChanged() {
    if (listener != null) listener.onPlaybackChanged(currentIndex, player != null && player.isPlaying());
    var manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Posts only while this is the live instance, so a destroyed service does not bring its
    // notification back.
    if (manager != null && instance == this) manager.notify(NOTIFICATION_ID, buildNotification());
  }
  private PendingIntent buildActionIntent(String action, int requestCode, int flags) {
    return PendingIntent.getService(this, requestCode, new Intent(this, ListenService.class).setAction(action), flags);
  }
  private Notification buildNotification() {
    var manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created when the first notification is built, and only if it does not exist
    // yet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
      var channel = new NotificationChannel(CHANNEL_ID, getString(R.string.guest_listen_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false); manager.createNotificationChannel(channel);
    }
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    var open = PendingIntent.getActivity(this, 0, new Intent(this, ListenPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
    var info = currentIndex >= 0 && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
    // isActive also counts a pending request, so the pause button shows as soon as playback is
    // requested.
    var playing = isActive();
    return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_app_logo_white)
      .setContentTitle(info != null && info.title != null ? info.title : getString(R.string.start_listen)).setContentText(getString(R.string.listen_notification))
      .setContentIntent(open).setOngoing(playing).setOnlyAlertOnce(true).setSilent(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .addAction(R.drawable.ic_listen_previous, getString(R.string.listen_previous), buildActionIntent(ACTION_PREV, 3, flags))
      .addAction(playing ? R.drawable.ic_pause_white_padded_48px : R.drawable.ic_play_arrow_white_padded_48px, getString(playing ? R.string.guest_listen_pause : R.string.guest_listen_play), buildActionIntent(ACTION_TOGGLE, 1, flags))
      .addAction(R.drawable.ic_listen_next, getString(R.string.listen_next), buildActionIntent(ACTION_NEXT, 4, flags))
      .addAction(R.drawable.ic_guest_close, getString(R.string.guest_listen_stop), buildActionIntent(ACTION_STOP, 2, flags))
      .setStyle(new MediaStyle().setShowActionsInCompactView(0, 1, 2)).build();
  }
  private void showForegroundNotification() {
    var notification = buildNotification();
    // From API 29 the call also declares the media playback service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(NOTIFICATION_ID, notification);
  }
  // A requested index counts as current for 20 s until the service starts playing it.
  private static boolean hasPendingIndex() {
    // For example, a request made 25000 ms ago is dropped and the index falls back to the
    // service's own state.
    if (pendingIndex >= 0 && SystemClock.elapsedRealtime() - lastPlayRequestTime > 20000) pendingIndex = -1;
    return pendingIndex >= 0;
  }
  /**
   * Sends nothing when no service is running, so toggle and next never start a stopped service.
   */
  private static void sendAction(Context context, String action) { if (instance != null) context.startService(new Intent(context, ListenService.class).setAction(action)); }
  public static List<LessonInfo> getPlaylist() { return playlist; } public static int getListType() { return listType; }
  /**
   * The order of preference is the pending request, then the live player, then the saved state.
   */
  public static int getCurrentIndex() { return hasPendingIndex() ? pendingIndex : instance != null ? instance.currentIndex : savedIndex; }
  public static LessonInfo getCurrentLesson() { var index = getCurrentIndex(); return index >= 0 && index < playlist.size() ? playlist.get(index) : null; }
  /**
   * Returns how far the audio is buffered, not the playhead; getPlaybackPosition returns the
   * playhead.
   */
  public static long getCurrentPosition() { return instance != null && instance.player != null ? instance.player.getBufferedPosition() : 0; }
  public static long getPlaybackPosition() { return instance != null && instance.player != null ? instance.player.getContentPosition() : savedIndex >= 0 ? savedPosition : 0; }
  public static long getDuration() { return instance != null && instance.player != null ? instance.player.getDuration() : savedIndex >= 0 ? savedDuration : C.TIME_UNSET; }
  /**
   * Only the saved lesson gets its position back; any other index starts at 0.
   */
  public static long getSavedPosition(int index) { return index == savedIndex ? savedPosition : 0; }
  public static boolean isRunning() { return instance != null; }
  public static boolean isPlaying() { return instance != null && instance.player != null && instance.player.isPlaying(); }
  /**
   * Unlike isPlaying, this is also true while buffering or while a request is pending.
   */
  public static boolean isActive() {
    if (hasPendingIndex()) return true;
    if (instance == null || instance.player == null) return false; var state = instance.player.getPlaybackState();
    return instance.player.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
  }
  public static boolean isBuffering() {
    if (hasPendingIndex()) return true;
    return instance != null && instance.player != null && instance.player.getPlayWhenReady() && instance.player.getPlaybackState() == Player.STATE_BUFFERING;
  }
  // Share of 2.5 s buffered ahead of the playhead while buffering, -1 when not buffering.
  public static float getPlaybackProgress() {
    if (!isBuffering()) return -1;
    if (!hasPendingIndex() && instance != null && instance.player != null) { var delta = instance.player.getBufferedPosition() - instance.player.getContentPosition();
      // For example, 1250 ms buffered ahead gives 0.5, and 3000 ms gives 1.
      return delta <= 0 ? 0 : Math.min(1, delta / 2500f); }
    return 0;
  }
  /**
   * The new listener replaces any earlier one and is called at once with the current state; l must
   * not be null.
   */
  public static void setListener(Listener l) { listener = l; l.onPlaybackChanged(getCurrentIndex(), isPlaying()); }
  public static void removeListener(Listener l) { if (listener == l) listener = null; }
  /**
   * Keeps the previous listType.
   */
  public static void start(Context context, List<LessonInfo> list, int index, long position) { startPlayback(context, list, index, position, listType); }
  public static void startPlayback(Context context, List<LessonInfo> list, int index, long position, int type) {
    // The list is copied, so later changes by the caller do not affect playback. The pending index
    // is wrapped here, while the intent carries the raw index for playIndex to wrap.
    playlist = new ArrayList<>(list); listType = type; pendingIndex = list.isEmpty() ? -1 : (index % list.size() + list.size()) % list.size();
    lastPlayRequestTime = SystemClock.elapsedRealtime();
    ContextCompat.startForegroundService(context, new Intent(context, ListenService.class).setAction(ACTION_PLAY).putExtra("index", index).putExtra("position", position));
  }
  public static void toggle(Context context) { sendAction(context, ACTION_TOGGLE); }
  /**
   * Works only while the service runs and reuses its playlist; with no position extra,
   * getLongExtra returns 0, so the lesson starts from the beginning.
   */
  public static void play(Context context, int index) {
    if (instance == null) return;
    if (!playlist.isEmpty()) pendingIndex = (index % playlist.size() + playlist.size()) % playlist.size();
    lastPlayRequestTime = SystemClock.elapsedRealtime();
    context.startService(new Intent(context, ListenService.class).setAction(ACTION_PLAY).putExtra("index", index));
  }
  public static void next(Context context) { sendAction(context, ACTION_NEXT); }
  /**
   * Negative positions are clamped to 0; the call does nothing while the service is not running.
   */
  public static void seekTo(long position) { if (instance != null && instance.player != null) instance.player.seekTo(Math.max(0, position)); }
  public static void stop(Context context) { context.stopService(new Intent(context, ListenService.class)); }
  /**
   * Besides stopping the service, this clears the static state so the getters report nothing
   * saved.
   */
  public static void reset(Context context) { stop(context); playlist = new ArrayList<>(); listType = -1; savedIndex = -1; pendingIndex = -1; AudioCache.cancelPreload(); }
}
