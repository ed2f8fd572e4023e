/*
 * Wraps an ExoPlayer instance that plays lesson audio and video, and hands playback to a Google
 * Cast CastPlayer when a cast session becomes available. prepare builds a media source from a URI
 * and chooses between the plain source and an IMA ad-wrapped one. The choice depends on the user's
 * account type, whether the lesson has video, network state and lesson type; prepare then starts
 * playback and attaches the video surface of the top activity. The inner ComponentListener gets
 * player events: on pause and end it writes lesson history and a local user-log row, applies the
 * repeat setting when media ends, restarts the seek-bar refresh loop and forwards state changes to
 * registered listeners only when they differ from the last reported pair. The constructor
 * registers the instance as the App's current player; setCastPlayer must run before any cast
 * callback can fire, and release tears down the player, the ads loader and the cast session, and
 * records history.
 */
package llc.chinesepod.android.utils.player;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import llc.chinesepod.android.App;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.activities.LoginActivity;
import llc.chinesepod.android.db.UserLogDao;
import llc.chinesepod.android.db.model.UserLog;
import llc.chinesepod.android.events.UpdateMainActivityEvent;
import llc.chinesepod.android.interactos.NetworkMonitorImpl;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.utils.AppSettings;
import llc.chinesepod.android.utils.ChinesePod;
import llc.chinesepod.android.utils.CrashlyticsUtilsKt;
import llc.chinesepod.android.utils.NavigationManger;
import llc.chinesepod.android.utils.UtilsKt;

/**
 * Implements SessionAvailabilityListener so the CastPlayer created in setCastPlayer can report
 * cast start and stop, and MediaSourceFactory so AdsMediaSource can build ad media through
 * createMediaSource.
 */
public class CPPlayer implements CastPlayer.SessionAvailabilityListener, AdsMediaSource.MediaSourceFactory {

  private static final String TAG = CPPlayer.class.getSimpleName();

  /**
   * prepare moves to BUILDING, and renderer or player errors and release move back to IDLE;
   * prepare stops and rewinds the old media only when the state is BUILT.
   */
  private static final int RENDERER_BUILDING_STATE_IDLE = 1;
  private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
  private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    /**
     * Set between touch start and touch release on either seek bar; updateProgressBar leaves the
     * bar alone while it is true so the user's thumb is not pulled back to the playing position.
     */
    public boolean dragging = false;


  /**
   * Renderer slot indices; TYPE_VIDEO is what setBackgrounded passes to setSelectedTrack when the
   * app returns to the foreground.
   */
  public static final int RENDERER_COUNT    = 4;
  public static final int TYPE_VIDEO        = 1;
  public static final int TYPE_AUDIO        = 0;
  public static final int TYPE_TEXT         = 2;
  public static final int TYPE_METADATA     = 3;

  private final SimpleExoPlayer                   player;
  /**
   * A copy-on-write list, so a listener may add or remove listeners from inside a callback while
   * the forwarding loops iterate it without a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<Listener>    listeners;
  private final Handler                           mainHandler;
  /**
   * Filled by prepare, from the LessonActivity when one exists and otherwise from the App's
   * current lesson; the ad decision, history updates and cast URL conversion read it.
   */
  public        LibraryLesson                     lesson;

  private LessonActivity lessonActivity;

  private ComponentListener componentListener;
  private App myApp;
  private Context context;
  private DataSource.Factory mediaDataSourceFactory;
  private Format videoFormat;
  private MediaCodecVideoRenderer videoRenderer;
  private MediaCodecAudioRenderer audioRenderer;

  private Surface surface;

  private Player currentPlayer;

  private boolean backgrounded;
  private int videoTrackToRestore;
  private int rendererBuildingState;
  private BandwidthMeter bandwidthMeter;


  private Uri uri;


 /**
  * Drives the once-per-second seek-bar refresh loop; created with new Handler() in the
  * constructor, so it posts to the looper of the constructing thread.
  */
 public  Handler handler;



  /**
   * The last state pair sent to listeners; starting at IDLE and false means the first differing
   * pair is always reported.
   */
  private int lastReportedPlaybackState;
  private boolean lastReportedPlayWhenReady;
  /**
   * Shared by stringForTime, which resets the builder's length before each format so output does
   * not pile up.
   */
  private final StringBuilder formatBuilder;
  private final Formatter formatter;

  /**
   * mediaSource is the plain extractor source; mediaSourceWithAds wraps that same source with the
   * ads loader and is rebuilt on each prepare.
   */
  private MediaSource mediaSource,mediaSourceWithAds;
  private ImaAdsLoader adsLoader;

  private IndicatorSeekBar seekbar,videoSeekBar;


  public interface  Id3MetadataListener {
    void onId3Metadata(Map<String, Object> metadata);
  }

  public interface  CaptionListener {
    void onCues(List<Cue> cues);
  }

  public interface InfoListener {
    void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs);
    void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format formatm, long mediaStartTimeMs,
       long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);
    void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs);
    void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs);
    void onDroppedFrames(int count, long elapsed);

    void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
  }

  public interface InternalErrorListener {}

  public interface Listener {
    void onStateChanged(boolean playWhenReady, int playbackState);
    void onError(Exception e);
    void onDrawnToSurface(Surface surface);
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    void onPlaybackSpeedChanged(float playbackSpeed);
  }

  private InternalErrorListener             internalErrorListener;
  private InfoListener                      infoListener;
  private CaptionListener                   captionListener;
  private Id3MetadataListener               id3MetadataListener;
  private AppSettings appSettings;


  /**
   * Filled from the lesson's title and introduction on each prepare; the setters can override them
   * until the next prepare.
   */
  private String  mediaTitle;
  private String  mediaDesc;

  /**
   * The constructor must run on a thread with a Looper, because both Handlers bind to the current
   * thread. It registers with the App before building anything, then builds the ExoPlayer with
   * adaptive track selection. It hooks one ComponentListener to player, video and audio events,
   * builds the ads loader from a fixed VAST response, and copies the repeat setting onto the
   * player.
   */
  public CPPlayer(Context context, AppSettings appSettings) {
    this.appSettings = appSettings;
    this.context      = context;
    this.componentListener = new ComponentListener();
    this.myApp                =  (App)this.context.getApplicationContext();
    this.myApp.setCurrentPlayer(this);
    mainHandler = new Handler();
    listeners = new CopyOnWriteArrayList<>();

      networkMonitor  = new NetworkMonitorImpl(context);

    DefaultBandwidthMeter     defaultBandwidthMeter       = new DefaultBandwidthMeter();
    TrackSelection.Factory    videoTrackSelectionFactory  = new AdaptiveTrackSelection.Factory(defaultBandwidthMeter);
    TrackSelector             trackSelector               = new DefaultTrackSelector(videoTrackSelectionFactory);
    player                    = ExoPlayerFactory.newSimpleInstance(context, trackSelector);




    player.addListener(componentListener);
    player.addVideoDebugListener(componentListener);
    player.addAudioDebugListener(componentListener);

    // Cached once here; prepare refreshes it whenever the App holds a LessonActivity, while other
    // methods read this cached copy.
    lessonActivity=myApp.getLessonActivity();

    formatBuilder = new StringBuilder();
    formatter = new Formatter(formatBuilder, Locale.getDefault());
    handler = new Handler();
    lastReportedPlaybackState = Player.STATE_IDLE;
    rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;


    // Only SKIPPED ads are handled. With a valid user of account type 7 the subscription screen
    // opens; other valid users see nothing. Without a valid user the login screen starts with
    // FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an Activity.
    adsLoader = new ImaAdsLoader.Builder(context).setAdEventListener(new AdEvent.AdEventListener()
    {
      @Override
      public void onAdEvent(AdEvent event)
      {
        if(event.getType() == AdEvent.AdEventType.SKIPPED)
        {
          if (myApp.appSettings.hasValidUser())
          {
            if(myApp.appSettings.getUserAccountType() == 7)
            {
              NavigationManger.launchSubscription(context);
            }

          }
          else
          {
            Intent i = new Intent(context,LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
          }

        }

      }
    }).buildForAdsResponse(ChinesePod.vast_ad);




      // Setting 3 maps onto the player's own REPEAT_MODE_ONE, so the player loops the item itself
      // and the STATE_ENDED handling below only has to act on settings 0 to 2; every other value
      // turns player repeat off.
      if(myApp.appSettings.getRepeatSetting()==3){

         getExoPlayer().setRepeatMode(Player.REPEAT_MODE_ONE);


     }else{
         getExoPlayer().setRepeatMode(Player.REPEAT_MODE_OFF);
     }

  }

  /**
   * Receives the cast session lifecycle. Start and resume lead to onApplicationConnected, and
   * start failure, resume failure and end lead to onApplicationDisconnected; both only log. The
   * actual handover of playback happens in onCastSessionAvailable and onCastSessionUnavailable.
   */
  private final class StatusListener implements
          RemoteMediaClient.Listener,
          SessionManagerListener<CastSession>,
          RemoteMediaClient.ProgressListener
  {

    @Override
    public void onProgressUpdated(long progressMs, long durationMs) {
      System.out.println("onProgressUpdated:"+progressMs);
    }

    @Override
    public void onSessionStarting(CastSession castSession) {

    }

    @Override
    public void onSessionStarted(CastSession castSession, String s) {
      onApplicationConnected(castSession);
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int i) {
      onApplicationDisconnected(castSession);
    }

    @Override
    public void onSessionEnding(CastSession castSession) {
      RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

      if(remoteMediaClient == null){
        Log.d("180ccast", "ending remote client null");
      }else{
        Log.d("180ccast", "ending remote client is not null");
      }

      // Clears every item id in the remote queue, then removes the CastPlayer's current period;
      // any exception thrown while clearing is caught and logged so session shutdown still
      // continues.
      try{
        remoteMediaClient.queueRemoveItems(remoteMediaClient.getMediaQueue().getItemIds(), null);
        castPlayer.removeItem(castPlayer.getCurrentPeriodIndex());
      }catch (Exception e){
        Log.d("180ccast", e.getMessage());
      }

    }

    @Override
    public void onSessionEnded(CastSession castSession, int i) {
      onApplicationDisconnected(castSession);
    }

    @Override
    public void onSessionResuming(CastSession castSession, String s) {

    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean b) {
      onApplicationConnected(castSession);
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int i) {
      onApplicationDisconnected(castSession);
    }

    @Override
    public void onSessionSuspended(CastSession castSession, int i) {

    }

    private void onApplicationConnected(CastSession castSession) {
      Log.d("180ccast", "----------- onApplicationConnected ------------");
    }

    private void onApplicationDisconnected(CastSession castSession) {
      Log.d("180ccast", "-------------- onApplication    Disconnected -----------");
    }

    @Override
    public void onStatusUpdated() {

    }

    @Override
    public void onMetadataUpdated() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onAdBreakStatusUpdated() {

    }
  }

  /**
   * Null until setCastPlayer finds Google Play services available; releaseCastPlayer sets it back
   * to null.
   */
  private CastPlayer castPlayer;
  private SessionManager sessionManager;
  private CastSession castSession;
  private RemoteMediaClient remoteMediaClient;
  private StatusListener statusListener;

  /**
   * Can be called again safely: the old CastPlayer and StatusListener are unhooked and released
   * first so callbacks are not registered twice. A new CastPlayer is built only when Play services
   * report SUCCESS. This instance becomes its session availability listener, and the current
   * session and its remote client are captured, the client being null when no session is active.
   */
  public void setCastPlayer(){

    try{
      if(castPlayer != null){
        castPlayer.setSessionAvailabilityListener(null);
        castPlayer.removeListener(componentListener);
        castPlayer.release();
        castPlayer = null;
      }
      if(sessionManager != null && statusListener != null){
        sessionManager.removeSessionManagerListener(statusListener, CastSession.class);
      }
    }catch (Exception e){
      e.printStackTrace();
    }




    try{
      GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
      int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
      if(resultCode == ConnectionResult.SUCCESS){

        // 创建castplayer
        castPlayer = new CastPlayer(myApp.getCastContext());
        castPlayer.addListener(componentListener);
        castPlayer.setSessionAvailabilityListener(this);

        statusListener = new CPPlayer.StatusListener();
        sessionManager = myApp.getCastContext().getSessionManager();
        sessionManager.addSessionManagerListener(statusListener, CastSession.class);
        castSession = sessionManager.getCurrentCastSession();
        remoteMediaClient = castSession != null? castSession.getRemoteMediaClient() : null;


        System.out.println("setup ChromeCast.....");
      }
    }catch (Exception e){
      e.printStackTrace();
    }


  }

  /**
   * Synchronized so concurrent releases do not interleave. When castPlayer is already null, the
   * exception from the first call is caught and printed, and the field stays null.
   */
  public synchronized void releaseCastPlayer(){


    try{
      castPlayer.setSessionAvailabilityListener(null);
      castPlayer.removeListener(componentListener);
      castPlayer.release();
      castPlayer = null;

    }catch (Exception e){
      e.printStackTrace();
    }

  }


  public  void setMediaTitle(String  mediaTitle){
    this.mediaTitle  = mediaTitle;
  }
  public  void setMediaDesc(String  mediaDesc){
    this.mediaDesc  = mediaDesc;
  }
  public String  getMediaTitle(){
    return  mediaTitle ;
  }
  public String  getMediaDesc(){
    return  mediaDesc;
  }

  private void setCurrentPlayer(Player player) {
    if (currentPlayer == player)
      return;

    final SimpleExoPlayer oldPlayer = this.player;
  }

  /**
   * Created in the constructor; prepare asks it for the current network state when deciding
   * whether ads may play.
   */
  NetworkMonitorImpl networkMonitor;

  public void addListener(Listener listener) {
    this.listeners.add(listener);
  }
  public void removeListener(Listener listener) {
    this.listeners.remove(listener);
  }
  /**
   * Each of these listeners is a single slot, so setting one replaces the previous one and the
   * matching remove method sets it to null; forwarding code checks for null before calling.
   */
  public void setInternalErrorListener(InternalErrorListener internalErrorListener) {
    this.internalErrorListener = internalErrorListener;
  }
  public void removeInternalErrorListener() {
    this.internalErrorListener = null;
  }
  public void setInfoListener(InfoListener infoListener) {
    this.infoListener = infoListener;
  }
  public void removeInfoListener() {
    this.infoListener = null;
  }
  public void setCaptionListener(CaptionListener captionListener) {
    this.captionListener = captionListener;
  }
  public void removeCaptionListener() {
    this.captionListener = null;
  }
  public void setMetadataListener(Id3MetadataListener id3MetadataListener) {
    this.id3MetadataListener = id3MetadataListener;
  }
  public void removeMetadataListener() {
    this.id3MetadataListener = null;
  }


  public Surface getSurface() {
    return surface;
  }



  public SimpleExoPlayer getExoPlayer(){
    return player;
  }


 /**
  * Detaches whatever surface the player had, then binds it to the view's SurfaceHolder, so the
  * player follows that holder's surface create and destroy callbacks.
  */
 public void setSurface(SurfaceView surfaceView){



   this.player.clearVideoSurface();
   this.player.setVideoSurfaceHolder(surfaceView.getHolder());




  }



  /**
   * The bar runs from 0 to 100 percent. Touching it stops the refresh loop. Releasing it converts
   * the percentage to milliseconds and seeks; the loop restarts on the next player state change,
   * which calls updateProgressBar.
   */
  public void setSeekbar(IndicatorSeekBar  seekbar) {
    this.seekbar =  seekbar;

      try  {
          this.seekbar.setIndicatorTextFormat("${PROGRESS} %");
          this.seekbar.setOnSeekChangeListener(new OnSeekChangeListener() {
              @Override
              public void onSeeking(SeekParams seekParams) {

              }

              @Override
              public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                  removeUpdateHandler();
                  dragging = true;
              }

              @Override
              public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                  dragging = false;

                  // Percentage over 100 times duration, as a float, for example 25.0 of a 240000
                  // ms track gives a seek to 60000 ms.
                  long newPosition = (long) ((seekBar.getProgressFloat() / 100) * (float) (player.getDuration()));
                  seekTo(newPosition);
              }
          });
      }  catch  (Exception e) {

      }
  }

    /**
     * Same seek behaviour as the one-bar version, for screens that show separate audio and video
     * bars. Each bar's onSeeking copies its progress to the other so the two stay in step while
     * dragging, and releasing either bar performs the seek.
     */
    public void setSeekbar(IndicatorSeekBar  seekbar,final IndicatorSeekBar  videoSeekBar) {
        this.seekbar =  seekbar;
        this.videoSeekBar =  videoSeekBar;

        try  {
            this.seekbar.setIndicatorTextFormat("${PROGRESS} %");
            this.seekbar.setOnSeekChangeListener(new OnSeekChangeListener() {
                @Override
                public void onSeeking(SeekParams seekParams) {
                    try {
                        videoSeekBar.setProgress(seekParams.progress);
                    }catch (Exception e){

                    }
                }

                @Override
                public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                    removeUpdateHandler();
                    dragging = true;
                }

                @Override
                public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                    dragging = false;

                    long newPosition = (long) ((seekBar.getProgressFloat() / 100) * (float) (player.getDuration()));
                    seekTo(newPosition);
                }
            });

            this.videoSeekBar.setIndicatorTextFormat("${PROGRESS} %");
            this.videoSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
                @Override
                public void onSeeking(SeekParams seekParams) {
                    try {
                        seekbar.setProgress(seekParams.progress);
                    }catch (Exception e){

                    }
                }

                @Override
                public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                    removeUpdateHandler();
                    dragging = true;
                }

                @Override
                public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                    dragging = false;

                    long newPosition = (long) ((seekBar.getProgressFloat() / 100) * (float) (player.getDuration()));
                    seekTo(newPosition);
                }
            });
        }  catch  (Exception e) {

        }
    }

    public void playNPauseVideo() {
    }

  /**
   * With both bars null, updateProgressBar and onPlayerStateChanged skip their bar updates but the
   * refresh loop keeps running.
   */
  public void clearSeekBar() {
    this.seekbar =null;
      this.videoSeekBar =null;

  }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public void setSelectedTrack(int type, int index) {

  }


  /**
   * Drops the stored surface and pushes it with blocking; pushSurface acts only when a video
   * renderer is set.
   */
  public void blockingClearSurface() {
    this.surface = null;
    pushSurface(true);
  }


  public boolean getBackgrounded() {
    return this.backgrounded;
  }


  /**
   * Repeated calls with the same value do nothing. Going to the background clears the surface;
   * coming back asks for the stored video track again through setSelectedTrack.
   */
  public void setBackgrounded(boolean backgrounded) {
    if (this.backgrounded == backgrounded)
      return;

    this.backgrounded = backgrounded;

    if (this.backgrounded) {
      this.blockingClearSurface();
    } else {
      this.setSelectedTrack(TYPE_VIDEO, this.videoTrackToRestore);
    }
  }




  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////



  public void prepare(Uri uri) {

      Log.d("PlayerSource","media source     :   "+uri.toString());

      Log.d("180ccast", "phone's player playing : "+ uri.toString());

      Log.d("historyLesson","prepare  :   "   + uri.toString());

// The uri must be non-null, because the log lines above call toString on it; setUpMediaSource
// below stores it again unconditionally.
setUri(uri);




    // Title and introduction come from the open LessonActivity's lesson, and a failure there is
    // printed, keeping the earlier values. Without that activity they come from the App's current
    // lesson.
    if(myApp.getLessonActivity() != null){
      try{
        lessonActivity = myApp.getLessonActivity();
        lesson = lessonActivity.lesson;
        mediaDesc = lesson.getIntroduction();
        mediaTitle = lesson.getTitle();
        Log.d("180cPlayer", mediaTitle);
      }catch(Exception e){
        e.printStackTrace();
      }

    }else{
      lesson = myApp.getCurrentLesson();
      mediaDesc = lesson.getIntroduction();
      mediaTitle = lesson.getTitle();
    }

      // The new source is built before the old media is stopped, so mediaSource already holds the
      // new URI when it is prepared below.
      setUpMediaSource(uri);


    if (this.rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {

      this.player.stop();

      this.player.seekTo(0);
    }


    this.videoFormat = null;
    this.videoRenderer = null;



    // Marks the build as in progress; maybeReportPlayerState notifies listeners only if the
    // playWhenReady and state pair changed.
    this.rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
    maybeReportPlayerState();

      // Account types 1, 5, 10 and 6 always play without ads. For types 0 and 7, isPlayingAd
      // decides using the lesson's v3 id: for example, type 7 with isPlayingAd true leaves
      // free_play false. Video lessons of those two types also get a play record. Any other type
      // keeps free_play false, so ads stay possible.
      boolean free_play = false;
      if(myApp.appSettings.getUserAccountType() == 1||
              myApp.appSettings.getUserAccountType() == 5||
              myApp.appSettings.getUserAccountType() == 10){
          free_play = true;
      }
      if(myApp.appSettings.getUserAccountType() == 6){
          free_play = true;
      }
      if(myApp.appSettings.getUserAccountType() == 0||
              myApp.appSettings.getUserAccountType() == 7){
          boolean need_to_play_ad = UtilsKt.isPlayingAd(lesson.getV3_id(),myApp);
          Log.d("isPlayingAd","need to play ad   :   "   + need_to_play_ad);

          free_play = !need_to_play_ad;

          if(myApp.getLessonType()!=null&&myApp.getLessonType().equals("Video")){
              Log.d("isPlayingAd","updating records");
              UtilsKt.insertPlayLessonRecord(lesson.getV3_id(),myApp);
          }
      }



      // The ad-wrapped source, built over the plain source with the lesson activity's ad overlay,
      // is prepared only when all of these hold: the lesson has a non-empty video, play is not
      // free, the network is available, offline mode is off, and the lesson type is "Video". Every
      // other path prepares the plain source. A NullPointerException, for example from a missing
      // lesson activity, also falls back to the plain source.
      try{
          mediaSourceWithAds = new AdsMediaSource( mediaSource,  CPPlayer.this,adsLoader,lessonActivity.adOverLay,null,null);


          if(myApp.getLessonActivity().lesson.getVideo() != null && !myApp.getLessonActivity().lesson.getVideo().equals("")){
              if(free_play){
                  Log.d("PlayerSource","play source 1");
                  player.prepare(mediaSource);
              }else{
                  if (!networkMonitor.getCurrentState().isAvailable()||myApp.appSettings.isOfflineMode()) {
                      Log.d("PlayerSource","no internet or offline mode");
                      player.prepare(mediaSource);
                  }else {

                      if(myApp.getLessonType().equals("Video")){
                          Log.d("PlayerSource","play source with Ads");
                          player.prepare(mediaSourceWithAds);
                      }else{
                          Log.d("PlayerSource","play source 2");
                          player.prepare(mediaSource);
                      }

                  }
              }

          }else{

              Log.d("PlayerSource","play source 3");
              player.prepare(mediaSource);
          }



      }catch (NullPointerException e){
          e.printStackTrace();
          Log.d("PlayerSource","play source 4");
          player.prepare(mediaSource);
      }



    // Playback starts as soon as the player is ready, scaled to fit, with the video attached to
    // whichever activity is on top.
    this.player.setPlayWhenReady(true);
    this.player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
      this.autoSetVideoSurface();


    // The event is posted sticky, so a main-activity subscriber that registers later still
    // receives the ready signal.
    myApp.playerIsReady = true;
      EventBus.getDefault().postSticky(new UpdateMainActivityEvent(true));
  }


  /**
   * DefaultDataSourceFactory reads both local file paths and network URLs, so downloaded and
   * streamed lessons share this path. The default extractors pick the container format from the
   * data.
   */
  private  void  setUpMediaSource(Uri uri){
      this.uri = uri;

      if(uri!=null){

          Log.d("historyLesson","setUpMediaSource    :   "   + uri.toString());

          Log.d("PlayerSource","source uri   :   "+uri.toString());
      }

      DefaultDataSourceFactory dataSourceFactory =  new DefaultDataSourceFactory( context,  "ChinesePod");

      mediaSource =new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);



  }
  /**
   * Uses getRunningTasks(1) to read the top activity's class name. Only LessonActivity supplies
   * its surfaceView; any other screen passes null, which detaches video output while audio keeps
   * playing. Exceptions, such as an empty task list, are printed and the surface is left as it
   * was.
   */
  public void autoSetVideoSurface(){



    try{
       if(player!=null){

           SurfaceView t = null;


           ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
             ComponentName componentInfo = mActivityManager.getRunningTasks(1).get(0).topActivity;
           String activityName = componentInfo.toString();
           boolean showVideoView = false;
           if(activityName.contains("HomeActivity")){
               showVideoView = false;
           }
           if(activityName.contains("LessonActivity")){
               showVideoView = true;

           }

         if(showVideoView){
           t = myApp.getLessonActivity().surfaceView;
         }

         player.setVideoSurfaceView(t);


       }

    }catch (Exception e){

       e.printStackTrace();

    }

  }



  /**
   * Acts only when a LessonActivity exists. It loads a one-item queue for the current URI at
   * position 0, shows the cast controls, and then seeks the cast device to the local content
   * position; the seek follows loadItems because it applies to the loaded item. Finally it pauses
   * the local player and logs a cast start.
   */
  @Override
  public void onCastSessionAvailable() {

    Log.d("180ccast","onCastSessionAvailable.  .   .   .   .   inside");

    App myApp =  (App)context.getApplicationContext();


    try{
      LessonActivity lessonActivity =myApp.getLessonActivity();

      if(lessonActivity !=null){

        MediaQueueItem[] mediaQueueItems = new MediaQueueItem[1];

        for(int i = 0; i< mediaQueueItems.length; i++){
          mediaQueueItems[i] = buildMediaQueueItem(uri.toString());
        }
        castPlayer.loadItems(mediaQueueItems, 0, 0, Player.REPEAT_MODE_OFF);



        lessonActivity.castControlView.setPlayer(castPlayer);
        lessonActivity.castControlView.show();



        castPlayer.seekTo(player.getContentPosition());
        player.setPlayWhenReady(false);


        Log.d("180ccast","onCastSessionAvailable.....      Ready!!!");
          updateUserLogDB_ChromCast("start");

      }


    }catch (Exception e){
      e.printStackTrace();
    }



  }



  /**
   * The cast position is read before stop(true), because stopping with reset clears it. Local
   * playback then resumes from that position with the cast controls hidden, and a cast end is
   * logged.
   */
  @Override
  public void onCastSessionUnavailable() {
    Log.d("180ccast","onCastSessionUnavailable.....");

    App myApp =  (App)context.getApplicationContext();


    try{
      LessonActivity lessonActivity =myApp.getLessonActivity();

      if(lessonActivity !=null){

        long castPosition = castPlayer.getCurrentPosition();
        castPlayer.stop(true);

        lessonActivity.castControlView.hide();

        if(player!=null){
          player.setPlayWhenReady(true);
          player.seekTo(castPosition);
        }

          updateUserLogDB_ChromCast("end");
        Log.d("180ccast","onCastSessionUnavailable.....    Ended!!!");
      }


    }catch (Exception e){
      e.printStackTrace();
    }


  }
  /**
   * A receiver cannot read device storage, so downloaded paths are swapped for the lesson's remote
   * URL by lesson type. A Video lesson with a chromeCastVideoUrl ending in ".bin" is sent with
   * ".mp4" in its place. A Video lesson with an empty URL, or a lesson type not listed, keeps the
   * local path. The media info always uses movie metadata with a fixed title, a buffered stream
   * type and an unknown video MIME type.
   */
  private MediaQueueItem buildMediaQueueItem(String uri){

    //配置所播放文件的元数据
    String originalVideo = uri;
    Log.d("180ccast", "cast ori video:"+originalVideo);

    // Local files can't be cast, so switch to the remote file for the current lesson type
    if(uri.contains("/sdcard/Podcasts/ChinesePod/")){
      switch (myApp.getLessonType()){
        case "Lesson":
          try {
            // If the high-quality getter throws, for example because lesson is null, the
            // radio-quality URL is tried instead.
            uri = lesson.getHigh_quality_mp3();
          }catch (Exception ex){
            uri = lesson.getRadio_quality_mp3();
          }
          break;
        case "Video":
          Log.d("180ccast", "chromeCastVideoUrl 1");
          if(!myApp.getLessonActivity().chromeCastVideoUrl.equals("")){
            Log.d("180ccast", "chromeCastVideoUrl 2");
            Log.d("180ccast", "chromeCastVideoUrl : "+myApp.getLessonActivity().chromeCastVideoUrl);
            uri = myApp.getLessonActivity().chromeCastVideoUrl.replace(".bin", ".mp4");

          }else{


            Log.d("180ccast", "chromeCastVideoUrl 3");
          }


          break;
        case "Vocabulary":
          uri = lesson.getReview_mp3();
          break;
        case "Dialogue":
          uri = lesson.getDialogue_mp3();
          break;
      }
    }


    Log.d("180ccast", "cast ori video after convert   : "+uri);


      MediaMetadata movieMetadata =new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);


    movieMetadata.putString(MediaMetadata.KEY_TITLE, "ChinesePod Video");


    MediaInfo mediaInfo =new MediaInfo.Builder(uri).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType(MimeTypes.VIDEO_UNKNOWN)
            .setMetadata(movieMetadata).build();


   return  new  MediaQueueItem.Builder(mediaInfo).build();

  }

  /**
   * A null exception is replaced with a named one so Crashlytics always gets something to record,
   * together with the failing URI. Building returns to IDLE, every listener gets the original
   * exception, and the state pair is re-reported.
   */
  public void onRenderersError(Exception e) {

    CrashlyticsUtilsKt.logCrashlytics((e == null) ? new Exception("Player::onRenderersError") : e,
            Log.ERROR,"Player::onRenderersError", "uri - "+uri);

    this.rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;

    InternalErrorListener internalErrorListener = this.internalErrorListener;


    for (Listener listener : listeners)
      listener.onError(e);

    maybeReportPlayerState();

  }



  /**
   * A NullPointerException from the player is logged to Crashlytics instead of thrown, so seek-bar
   * releases never crash the UI.
   */
  public void seekTo(long positionMs) {
      try{
          player.seekTo(positionMs);
      }catch(NullPointerException e){
          CrashlyticsUtilsKt.logCrashlytics(e,Log.ERROR,"","");

      }

  }


  /**
   * Release order: reset the state, release the ExoPlayer and the ads loader, mark the App as not
   * ready, end any cast session when Play services are present, stop the media service, write
   * history, and release the CastPlayer last. A NullPointerException while ending the session is
   * printed and release goes on.
   */
  public  void  release(){
    this.rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    this.surface = null;




    player.release();
    adsLoader.release();


    myApp.playerIsReady = false;

      try{
          if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
              sessionManager = myApp.getCastContext().getSessionManager();
              sessionManager.removeSessionManagerListener(statusListener, CastSession.class);
              sessionManager.endCurrentSession(true);

          }
      }catch (NullPointerException e){
          e.printStackTrace();
      }



    myApp.cancelMediaService();

      // Completion status is 2 when less than 3000 ms remain and 1 otherwise: for example, at
      // 298500 of 300000 ms the remaining 1500 gives 2.
      myApp.updateHistoryLesson(this.lesson,myApp.getLessonType(),this.getCurrentPosition(),this.getDuration(),this.getDuration() - this.getCurrentPosition() < 3000 ? 2:1,this.getUri());
      Log.d("historyLesson", this.getUri());

    Log.d("castTesting", "player  release()");
    releaseCastPlayer();



  }


  public void setVolume(float volume) {
    if (this.audioRenderer != null) {
    }
  }

  public void setPlaybackSpeed(float speed) {
    try {
      if (this.player != null)
      {
        if(lessonActivity!=null){

        }
      }


    }catch (Exception e){
      e.printStackTrace();
    }


  }

  // Player component.

  public int getPlaybackState() {
    // These getters read the local ExoPlayer only, so while casting they report the paused local
    // player rather than the cast device.
    return player.getPlaybackState();
  }

  public long getCurrentPosition() {
    return player.getCurrentPosition();
  }

  public long getDuration() {
    return player.getDuration();
  }

  public int getBufferedPercentage() {
    return player.getBufferedPercentage();
  }
  public boolean getPlayWhenReady() {
    return player.getPlayWhenReady();
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    player.setPlayWhenReady(playWhenReady);
  }
  public Looper getPlaybackLooper() {
    return player.getPlaybackLooper();
  }
  public Handler getMainHandler() {
    return mainHandler;
  }


  // Internal.
  private void maybeReportPlayerState() {

    // Sends a change only when playWhenReady or the playback state differs from the last pair
    // sent, then stores the new pair, so repeated calls with no change stay silent.
    boolean playWhenReady = this.player.getPlayWhenReady();
    int playbackState = this.getPlaybackState();

    if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
      for (Listener listener : listeners)
        listener.onStateChanged(playWhenReady, playbackState);

      lastReportedPlayWhenReady = playWhenReady;
      lastReportedPlaybackState = playbackState;

    }
  }



  /**
   * Does nothing without a video renderer; the blocking variant waits until the playback thread
   * has handled the messages before returning.
   */
  private void pushSurface(boolean blockForSurfacePush) {
    if (videoRenderer == null)
      return;

    if (blockForSurfacePush) {
      this.player.blockingSendMessages();

    } else {
      this.player.sendMessages();
    }
  }


  /**
   * Called by AdsMediaSource for ad media. Every ad URI becomes an ExtractorMediaSource whatever
   * content type is inferred. The data source reports transfers to its own bandwidth meter and
   * uses a user agent built from the context.
   */
  @Override
  public MediaSource createMediaSource(Uri uri) {

    int type = Util.inferContentType(uri, null);

    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    TrackSelection.Factory trackSelection = new AdaptiveTrackSelection.Factory(bandwidthMeter);
    TrackSelector mtrackSelection = new DefaultTrackSelector(trackSelection);

    DataSource.Factory dsFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "CPEXOPlayer"), bandwidthMeter);

    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

    return new ExtractorMediaSource(uri, dsFactory, extractorsFactory, null, null);
  }

  /**
   * An empty array means this factory declares no adaptive stream types, such as DASH or HLS, to
   * AdsMediaSource.
   */
  @Override
  public int[] getSupportedTypes() {
    return new int[0];
  }

  /**
   * Buffering counts as playing: any state other than ENDED or IDLE, together with playWhenReady,
   * returns true; without a CastPlayer the result is false.
   */
  public boolean isCastPlayerPlaying(){
    if(castPlayer != null){
      return castPlayer.getPlaybackState() != Player.STATE_ENDED && castPlayer.getPlaybackState() !=Player.STATE_IDLE && castPlayer.getPlayWhenReady();
    }else{
      return  false;
    }

  }


  public boolean isCastReady(){
    if(castPlayer != null){
      return castPlayer.getPlaybackState() ==Player.STATE_READY;
    }else{
      return  false;
    }
  }


    /**
     * Returns an empty string when no URI is set, so history updates and log calls never get null.
     */
    public String getUri() {
        if(uri!=null){
            return uri.toString();
        }else{
            return "";
        }
    }

    /**
     * A null argument is ignored and the previous URI is kept.
     */
    public void setUri(Uri uri) {
        if(uri!=null){
            Log.d("historyLesson","setUri  :   "   + uri.toString());

            this.uri = uri;
        }

    }

    // Records a ChromeCast start/end event in the local user log
    private void updateUserLogDB_ChromCast(String ChromeCast){

        Log.d("180cBEN[TrackEvents]", "ChromeCast "+ChromeCast);

        try{

            UserLogDao userLogDao  = myApp.getDaoSession().getUserLogDao();


            // The row's type is "chromeCast start" or "chromeCast end", and its remark is the
            // lesson activity's v3_id extra. A NullPointerException, for example with no lesson
            // activity, is printed and the row is dropped.
            UserLog  userLog  = new UserLog();
            userLog.setSessionid(myApp.appSettings.getUserSessionId());
            userLog.setContent("");
            userLog.setType("chromeCast "+ChromeCast);

            userLog.setRemark((String) lessonActivity.getExtraInfo().get("v3_id"));
            userLog.setTime(System.currentTimeMillis());
            userLogDao.insert(userLog);

        }catch (NullPointerException e){
            e.printStackTrace();
        }



    }


    // Records a playback event (paused / ended) with the played fraction in the local user log
    private void updateUserLogDB_Local(String finished,String type,float percentage){

        Log.d("180cBEN[TrackEvents]", type+" "+finished+" percent "+percentage);

        try{

            UserLogDao userLogDao  = myApp.getDaoSession().getUserLogDao();


            UserLog  userLog = new UserLog();
            userLog.setSessionid(myApp.appSettings.getUserSessionId());
            // The paused caller passes a 0 to 1 fraction and the ended caller passes 100, so this
            // column holds values on both scales; for example 0.5 is stored as "0.5 " and the type
            // as "video paused".
            userLog.setContent(percentage+" "); // 最新百分比
            userLog.setType(type + " "+ finished);

            userLog.setRemark((String) lessonActivity.getExtraInfo().get("v3_id"));

            userLog.setTime(System.currentTimeMillis());


            userLogDao.insert(userLog);

        }catch (NullPointerException e){
            e.printStackTrace();
        }

    }



    /**
     * The percentage is position over duration times 100: 60000 of 240000 ms gives 25. The bar is
     * not moved while the user drags or when no bar is set. Any pending tick is removed before a
     * new one is scheduled, because both the runnable and onPlayerStateChanged call this method
     * and would otherwise start parallel chains.
     */
    private void updateProgressBar() {



        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();


        if(!dragging){
            if(seekbar != null){
                seekbar.setProgress((float)position/(float) duration*100);
            }
        }

        if (player != null) {
            long bufferedPosition = player.getBufferedPosition();
        }
        // Remove scheduled updates.
        handler.removeCallbacks(updateProgressAction);
        // Schedule an update if necessary.
        int playbackState = (player == null ? Player.STATE_IDLE : player.getPlaybackState());
        // The loop stops in IDLE and ENDED. While playing and READY, the next tick lands on the
        // next whole second of media time. At 12850 ms the delay is 150, which is under 200, so it
        // becomes 1150 and the tick lands near 14000 rather than moments later. Paused or
        // buffering, it ticks every 1000 ms.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs;
            if (player.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                delayMs = 1000;
            }
            handler.postDelayed(updateProgressAction, delayMs);
        }
    }

    /**
     * Stops the refresh loop until something calls updateProgressBar again.
     */
    public  void  removeUpdateHandler(){
        handler.removeCallbacks(updateProgressAction);
    }

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
        }
    };



  /**
   * Registered on the ExoPlayer for player, video and audio events, and on the CastPlayer for
   * player events. onPlayerStateChanged therefore also runs for cast state changes, even though it
   * reads position and duration from the local player.
   */
  private class ComponentListener extends Player.DefaultEventListener implements MediaSourceEventListener, VideoRendererEventListener, AudioRendererEventListener
  {

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {

        // Lower-cases the App's lesson type for the user-log type column; an unknown type leaves
        // it empty.
        String type="";
        switch (myApp.getLessonType()) {
            case "Video":

                type = "video";
                break;
            case "Lesson":

                type = "lesson";
                break;
            case "Vocabulary":

                type = "vocabulary";
                break;
            case "Dialogue":

                type = "dialogue";
                break;
            default:

                break;
        }

        String stateString;
      switch (playbackState) {
        case Player.STATE_IDLE:
          stateString = "ExoPlayer.STATE_IDLE      -";          Log.d("palyerState", "Player.STATE_IDLE");
          break;
        case Player.STATE_BUFFERING:
          stateString = "ExoPlayer.STATE_BUFFERING -";          Log.d("palyerState", "Player.STATE_BUFFERING");
          break;


        case Player.STATE_READY:
          stateString = "ExoPlayer.STATE_READY     -";       Log.d("palyerState", "Player.STATE_READY");
            // READY without playWhenReady is treated as a pause. History is written with the same
            // completion rule as release, and the played fraction is logged: for example 90000 of
            // 360000 ms gives 0.25.
            if(!playWhenReady){

                myApp.updateHistoryLesson(CPPlayer.this.lesson,myApp.getLessonType(),CPPlayer.this.getCurrentPosition(),CPPlayer.this.getDuration(),CPPlayer.this.getDuration() - CPPlayer.this.getCurrentPosition()<3000?2:1,getUri());

                Log.d("historyLesson","STATE_PAUSED     :   " + getUri());

                // Get the stat of the lesson play, and update the local record in sqlite db
                float totalTime = player.getDuration();
                Log.d("[TrackEvents]",totalTime+"  ,   "+player.getCurrentPosition());
                float pauseTime = player.getCurrentPosition();

                float fin = pauseTime/totalTime;

                updateUserLogDB_Local("paused", type, fin);
            }



          break;

        // On end, the log row gets 100 and history gets position equal to duration with status 2;
        // the repeat setting then decides what comes next.
        case Player.STATE_ENDED:

          stateString = "ExoPlayer.STATE_ENDED     -";          Log.d("palyerState", "Player.STATE_ENDED");

            // update user event update
            updateUserLogDB_Local("ended", type, 100);
            myApp.updateHistoryLesson(CPPlayer.this.lesson,myApp.getLessonType(),CPPlayer.this.getDuration(),CPPlayer.this.getDuration(),2,getUri());
            Log.d("historyLesson","STATE_ENDED     :   "   + getUri());


                Log.d("LessonActivity","case Player.STATE_ENDED:");
                // Setting 3 needs no work here because the constructor set the player's
                // REPEAT_MODE_ONE, so the player restarts the item itself.
                switch (myApp.appSettings.getRepeatSetting()){
                    case 0:
                        //No repeat
                        //mediaEnd action
                        endAction();
                        break;
                    // With a LessonActivity open, the activity's queue plays its next item, or
                    // endAction runs when there is no queue adapter or something throws. Without
                    // the activity, playback continues in the background from the App's queue
                    // list.
                    case 1:
                        // Play next
                        if (myApp.getLessonActivity() != null) {
                            Log.d("LessonActivity","1");
                            try{
                                if(lessonActivity!=null){
                                    if(lessonActivity.queueAdapter!=null){
                                        lessonActivity.queuePlayNext();
                                    }else{
                                        endAction();
                                    }
                                }else{
                                    endAction();
                                }


                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                endAction();
                            }
                        } else {
                            Log.d("LessonActivity","2");
                            if (myApp.getQueueList() != null && myApp.getQueueList().size()!=0) {
                                Log.d("LessonActivity","3");
                                try {
                                    // Serializing and parsing again gives a separate, typed
                                    // List<LibraryLesson> to walk, whatever the runtime element
                                    // type of the App's queue.
                                    String sourceString = new Gson().toJson(myApp.getQueueList());
                                    Type listType = new TypeToken<List<LibraryLesson>>(){}.getType();
                                    List<LibraryLesson> listMy = new Gson().fromJson(sourceString, listType);

                                    for(int i = 0; i < listMy.size(); i++){
                                        // Finds the current lesson by v3 id and plays the one
                                        // after it from its radio-quality URL. If the current
                                        // lesson is not in the queue, nothing is prepared and
                                        // playback stays ended.
                                        if(myApp.getCurrentLesson().getV3_id().equals(listMy.get(i).getV3_id())){
                                            int curr = i + 1;
                                            // Past the last entry nothing is prepared, so
                                            // playback stays ended.
                                            if(curr >= listMy.size()) break;
                                            myApp.setCurrentLesson(listMy.get(curr));


                                            // Stops the old media before prepare swaps in the next
                                            // source, then tells the media service to refresh for
                                            // the new lesson.
                                            getExoPlayer().stop();
                                            CPPlayer.this.prepare(Uri.parse(listMy.get(curr).getRadio_quality_mp3()));
                                            myApp.notifyMediaService();
                                            break;
                                        }
                                    }


                                }catch (Exception e ){
                                    e.printStackTrace();
                                }
                            }

                        }
                        break;
                    case 2:
                        // Loop queue: play the next queued lesson, or restart the queue after the last item
                        try{
                            // Matches the current lesson by v3 id and queue track. After the last
                            // item the activity is recreated with the first item and the whole
                            // list; otherwise the queue plays its next item. With no match nothing
                            // happens, and any exception falls back to endAction.
                            if (myApp.getLessonActivity() != null && lessonActivity.queueAdapter!=null) {
                                for(int i = 0; i< lessonActivity.queueAdapter.getDataList().size(); i++){
                                    LibraryLesson libraryLesson = lessonActivity.queueAdapter.getDataList().get(i);
                                    if(lesson.getV3_id().equals(libraryLesson.getV3_id()) && lesson.getQueueTrackToPlay().equals(libraryLesson.getQueueTrackToPlay())){
                                        if(i == lessonActivity.queueAdapter.getDataList().size()-1){//last item
                                            lessonActivity.recreateActivity(lessonActivity.queueAdapter.getDataList().get(0),lessonActivity.queueAdapter.getDataList());
                                        }else{
                                            lessonActivity.queuePlayNext();
                                        }

                                    }
                                }
                            }

                        }catch (Exception e){
                            Log.e(TAG, e.getMessage());
                            endAction();
                        }


                        break;

                    case 3:
                        //Repeat One
                        break;

                    default:
                        break;
                }


          break;
        default:
          stateString = "UNKNOWN_STATE             -";
          break;
      }


      Log.d("180c", "changed state to " + stateString + " playWhenReady: " + playWhenReady);


        // Called on every state change, so the refresh loop restarts after a seek, a resume or a
        // new prepare.
        updateProgressBar();

        //Lets try setting duration here?
        if((playWhenReady && playbackState == 3)){
            if(seekbar!= null)
                ((IndicatorSeekBar)seekbar).duration = getDuration();
            if(videoSeekBar!= null)
                ((IndicatorSeekBar)videoSeekBar).duration = getDuration();
        }
      maybeReportPlayerState();
    }

      /**
       * Expects the App to hold a LessonActivity. It clears the translucent status flag, makes the
       * video container background transparent, marks the player not ready, and lets the activity
       * show its end state and media image before stopping the media service.
       */
      private void endAction(){
          myApp.getLessonActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


          myApp.getLessonActivity().video_container.setBackgroundColor(0);
          myApp.playerIsReady = false;
          myApp.getLessonActivity().mediaEnded();

          myApp.getLessonActivity().showMediaImage();
          myApp.cancelMediaService();
      }

    /**
     * Forwarded only when an info listener is set; otherwise the count is dropped.
     */
    @Override
    public void onDroppedFrames(int count, long elapsed) {
      if (infoListener != null)
        infoListener.onDroppedFrames(count, elapsed);
    }

    // VideoRenderer.Listener.
    @Override
    public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
      // Forwarded unchanged to every registered Listener, in registration order.
      for (Listener listener : listeners)
        listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

      for (Listener listener : listeners)
        listener.onDrawnToSurface(surface);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
      // Loading changes can come with a new playWhenReady and state pair, so the pair is
      // re-checked and reported only if it changed.
      maybeReportPlayerState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

      // Logs the failing URI, returns building to IDLE, and passes the error to every listener;
      // the state report itself comes from the separate onPlayerStateChanged callback.
      CrashlyticsUtilsKt.logCrashlytics(error,Log.ERROR,"Player::onPlayerError", "uri - "+uri);

      CPPlayer.this.rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;

      for (Listener listener : listeners)
        listener.onError(error);
    }



      //getDuration
      private String stringForTime(long timeMs) {
          // Rounds to the nearest second by adding 500. For example 3725600 ms becomes 3726 s and
          // formats as "1:02:06", while 65400 ms becomes 65 s and formats as "01:05"; TIME_UNSET
          // formats as zero.
          if (timeMs == C.TIME_UNSET) {
              timeMs = 0;
          }
          long totalSeconds = (timeMs + 500) / 1000;
          long seconds = totalSeconds % 60;
          long minutes = (totalSeconds / 60) % 60;
          long hours = totalSeconds / 3600;
          formatBuilder.setLength(0);
          return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                  : formatter.format("%02d:%02d", minutes, seconds).toString();
      }

    @Override
    public void onDownstreamFormatChanged(int trackType, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
      if (infoListener != null) {
      }
    }

    @Override
    public void onLoadStarted(int trackType, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData){


      if (infoListener != null) {
        // Maps the new loader callback onto the older InfoListener shape: the period index becomes
        // the source id, bytes loaded becomes the length, and the track selection reason becomes
        // the trigger.
        infoListener.onLoadStarted(mediaPeriodId.periodIndex, loadEventInfo.bytesLoaded, mediaLoadData.trackType, mediaLoadData.trackSelectionReason, mediaLoadData.trackFormat, mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs);
      }
    }

    @Override
    public void onLoadCompleted(int trackType, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
      if (infoListener != null) {
        // Same mapping as onLoadStarted, plus the elapsed real time and the load duration from the
        // load event info.
        infoListener.onLoadCompleted(mediaPeriodId.periodIndex, loadEventInfo.bytesLoaded, mediaLoadData.trackType, mediaLoadData.trackSelectionReason, mediaLoadData.trackFormat, mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs, loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs);
      }
    }

    @Override
    public void onLoadCanceled(int trackType, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
      if (infoListener != null) {
      }
    }

    /**
     * The audio and video renderer callbacks from here down take no action; they exist to satisfy
     * the listener interfaces.
     */
    @Override
    public void onAudioEnabled(DecoderCounters counters) { }

    @Override
    public void onAudioSessionId(int audioSessionId) { }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {

    }

    @Override
    public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) { }


    @Override
    public void onVideoEnabled(DecoderCounters counters) { }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }

    @Override
    public void onUpstreamDiscarded(int trackType, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled){

    }


    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }


    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onSeekProcessed() {

    }
  }
}
