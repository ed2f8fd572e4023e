/*
 * Plays a lesson's audio or video through one ExoPlayer instance and hands playback to a Cast
 * receiver when a session appears. It chooses between a plain media source and an ad-capable one.
 * Calls follow a cycle: prepare() loads a uri and starts playback, and release2() tears down the
 * player, ad loader, cast session and cast player together; the playerStatus field (1 or 2)
 * records which of the two ran last. The nested PlayerListener turns player events into progress
 * uploads, history records, local user-log rows, a 30-second stall check and calls on every
 * registered PlaybackCallbacks. Two handlers share the creating thread: uiHandler drives seek-bar
 * ticks and the stall check, and handler drives the three-second progress upload loop.
 */
package app.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.CmcdConfiguration;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import llc.chinesepod.android.App;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.model.UserLog;
import llc.chinesepod.android.events.UpdateMainActivityEvent;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.lessons.LessonProgressRequest;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.utils.AppUtils2;
import llc.chinesepod.android.utils.ConnectivityDialogs;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.SignupViews;
import llc.chinesepod.android.utils.UserPreferences;

import okhttp3.ResponseBody;

import org.greenrobot.greendao.AbstractDao;

import retrofit2.Call;

/**
 * Implements SessionAvailabilityListener so the Cast player reports session changes through
 * onCastSessionAvailable and onCastSessionUnavailable. Implements MediaSource.Factory so sources
 * can be built from media items through createMediaSource.
 */
public class LessonPlayer implements SessionAvailabilityListener, MediaSource.Factory{
    /**
     * Reads straight from the local player, which reports the library's unset-time constant while
     * the length is unknown; the progress code below checks for a positive value before dividing
     * by it.
     */
    public long getDuration() {
        return exoPlayer.getDuration();
    }


    /**
     * Lesson whose id, introduction and title feed progress uploads and history records. prepare()
     * sets it from the lesson screen or the app, and it is refilled from the lesson screen when
     * found null at release or on a ready state.
     */
    public LibraryLesson currentLesson;
    private SimpleExoPlayer exoPlayer;
    private ImaAdsLoader adsLoader;
    /**
     * Built anew by prepareMediaSource() on each prepare(); it is the source used on every path
     * except the one that picks adMediaSource.
     */
    private MediaSource mediaSource;
    /**
     * Source that prepare() plays on the Video tab when no free play is allowed and the device is
     * online and not in downloaded-only mode; it is assigned only once, in the constructor.
     */
    private MediaSource adMediaSource;


    /**
     * Queried in prepare() for the network state when choosing the source.
     */
    ConnectivityInteractor interactor;

    public SimpleExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * Last playWhenReady value sent to the callbacks; notifyStateChanged() compares against it so
     * that an unchanged pair is not sent twice.
     */
    private boolean playWhenReady;

    /**
     * Last playback state sent to the callbacks, paired with playWhenReady; it starts at
     * STATE_IDLE.
     */
    private int playbackState;
    /**
     * Bound to the constructing thread's looper; carries the seek-bar ticks
     * (progressUpdateRunnable) and the stall check.
     */
    public Handler uiHandler;
    private MediaCodecVideoRenderer pendingFormat;
    private Format pendingItem;
    private int playerStatus;
    private PositionListener positionListener;

    /**
     * Used to reach the app and system services, and, in the ad listener, as the Activity that
     * hosts dialogs.
     */
    private Context context;

    private CastPlayer castPlayer;
    private com.google.android.gms.cast.framework.media.RemoteMediaClient castMediaClient;
    private SessionManager sessionManager;
    private CastListener castListener;
    private CastSession castSession;

    /**
     * Passed to callbacks in onFirstFrame; release2() sets it to null.
     */
    private Surface surface;
    /**
     * Copy-on-write, so each dispatch loop iterates over a snapshot, and a callback may add or
     * remove listeners while being notified without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<PlaybackCallbacks> listeners;
    private App app;
    private UserPreferences settings;
    private String introduction;

    private String title;

    /**
     * True between touch-down and touch-up on either bound seek bar. While it is true,
     * updateProgress() leaves the bar alone so the thumb does not jump under the finger.
     */
    public boolean seeking=false;
    /**
     * Bars fed by updateProgress() and given the duration when playback starts; both are null
     * after clearSeekBars().
     */
    private IndicatorSeekBar seekBar;
    private IndicatorSeekBar secondSeekBar;

    /**
     * Sends the lesson progress uploads from the upload loop and from the secondary bar.
     */
    ChinesePodAPIController apiController;
    /**
     * Snapshot of the app's lesson screen, taken in the constructor, prepare() and refresh(). It
     * is not re-read anywhere else, so between those calls it may no longer match the app's
     * current screen.
     */
    private LessonActivity lessonActivity;
    private Uri mediaUri;
    private PlayerListener playerListener;
    /**
     * Kept apart from uiHandler so stopProgressCallbacks() and stopProgressCallbacksAll() can
     * cancel the seek-bar ticks and the upload loop independently.
     */
    private final Handler handler;


    /**
     * Must run on a thread with a looper, because both Handler() calls bind to the current one.
     * Builds the player with its own track selector and audio attributes, registers the listener,
     * and seeds the cached state, ad loader and repeat mode.
     */
    public LessonPlayer(Context context, UserPreferences settings) {
        this.settings = settings;
        this.context = context;
        apiController = new ChinesePodAPIController();
        playerListener = new PlayerListener();

        app = (App) this.context.getApplicationContext();
        app.setPlayer(this);
        handler = new Handler();
        listeners = new CopyOnWriteArrayList();
        interactor = new ConnectivityInteractor(context);

        TrackSelectionParameters trackSelector = new TrackSelectionParameters.Builder(context).build();
        DefaultTrackSelector renderersFactory = new DefaultTrackSelector(context, trackSelector);
        // The second argument, true, lets the player manage audio focus itself, pausing or
        // lowering volume when another app takes focus.
        exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(renderersFactory).setAudioAttributes(new com.google.android.exoplayer2.audio.AudioAttributes.Builder().setUsage(1).setContentType(2).build(), true).build();
        // The same listener is also added to the cast player in setupCast(), so its state handling
        // runs for both players.
        exoPlayer.addListener(playerListener);

        lessonActivity  = app.getLessonActivity();

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        uiHandler = new Handler();
        // Seeds the notifyStateChanged() cache with idle, matching a fresh player, so the first
        // real change is dispatched.
        this.playbackState = Player.STATE_IDLE;
        this.playerStatus = 1;

        // On a SKIPPED ad event, a signed-in or guest account of type 7 goes to the logout
        // confirmation, and a user who is neither sees the signup dialog when the context is an
        // Activity. Every other event type is ignored.
        adsLoader = new ImaAdsLoader.Builder(context).setAdEventListener(new com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener() {
            @Override
            public void onAdEvent(AdEvent event) {
                if (event.getType() == AdEvent.AdEventType.SKIPPED) {
                    if (app.appComponent.isSignedInOrGuest()){
                        if (app.appComponent.getAccountType() == 7){
                            NavigationKt.confirmLogout(context);
                        }
                    }else if (context instanceof Activity){
                        SignupViews.showSignupDialog((Activity) context,null);
                    }
                }
            }
        }).build();

        try {
            adMediaSource = mediaSource;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // repeat mode: 1 = repeat one, 0 = off
        if (app.appComponent.getRepeat() == 3)
            getExoPlayer().setRepeatMode(1);
        else
            getExoPlayer().setRepeatMode(0);


    }

    /**
     * Builds the plain media source for a uri; DefaultMediaSourceFactory picks the source type
     * from the item. Unlike setUri(), it overwrites mediaUri even when the uri is null.
     */
    private void prepareMediaSource(Uri uri) {
        mediaUri = uri;

        if (uri!=null) {
            Log.d("historyLesson", "setUpMediaSource    :   " + uri.toString());
            Log.d("PlayerSource", "source uri   :   " + uri.toString());
        }
        // LessonApp is the user-agent string this factory sends with its HTTP requests.
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, "LessonApp");
        MediaItem mediaItem = MediaItem.fromUri(uri);
        mediaSource = new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem);
    }

    /**
     * Returns an empty string, never null, so history records and logs can use the result without
     * a check.
     */
    public String getUriString(){
        if (mediaUri != null){
            return mediaUri.toString();
        }
        return "";
    }

    /**
     * Sends onStateChanged only when the (playWhenReady, state) pair differs from the last one
     * sent, then caches the new pair. Example: with the cache at (false, IDLE) and the player at
     * (true, BUFFERING), every callback gets (true, BUFFERING); a second call at the same pair
     * sends nothing.
     */
    private void notifyStateChanged() {
        boolean isPlaying = exoPlayer.getPlayWhenReady();
        int playbackState = getPlaybackState();
        if (this.playWhenReady != isPlaying || this.playbackState != playbackState) {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                LessonPlayer.PlaybackCallbacks listener = (LessonPlayer.PlaybackCallbacks) iterator.next();
                listener.onStateChanged(isPlaying, playbackState);
            }

            this.playWhenReady = isPlaying;
            this.playbackState = playbackState;
        }
    }
    public int getPlaybackState() {
        return exoPlayer.getPlaybackState();
    }
    /**
     * Loads a uri and starts playback. It fills the lesson fields, resets an already prepared
     * player, chooses the plain or ad source by account type, tab and network, and sets
     * playWhenReady. It then attaches the surface and posts a sticky UpdateMainActivityEvent,
     * which subscribers that register later still receive.
     */
    public void prepare(Uri uri) {
        Log.d("PlayerSource", "media source     :   " + uri.toString());
        Log.d("appcast","phone's player playing : "+ uri.toString());

        Log.d("historyLesson","prepare  :   "+uri.toString());

        setUri(uri);
        // The lesson screen's lesson takes precedence over the app's current lesson. A failure
        // while reading it is printed, and any field not yet reached keeps its earlier value.
        if (app.getLessonActivity()!=null){
            try {
                lessonActivity = app.getLessonActivity();

                currentLesson = lessonActivity.lesson;
                introduction = currentLesson.getIntroduction();
                title = currentLesson.getTitle();
                Log.d("appPlayer",title);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else{
            // With no lesson screen, the app's current lesson is used, and no exception is caught
            // on this path.
            currentLesson = app.getCurrentLesson();
            introduction = currentLesson.getIntroduction();
            title = currentLesson.getTitle();
        }

        // Builds the new source before the old item is stopped, so mediaSource already holds the
        // new uri when exoPlayer.prepare runs below.
        prepareMediaSource(uri);
        // Status 2 means a previous prepare has already run, so the old item is reset
        // to position 0 before the new source is set.
        if (playerStatus == 2) {
            exoPlayer.stop();
            exoPlayer.seekTo(0L);
        }

        // Cleared on every prepare so nothing from the previous item carries over.
        pendingItem = null;
        pendingFormat = null;


        // Status 2 marks a prepared player. prepare checks for 2 and release2 resets it to 1.
        playerStatus = 2;
        notifyStateChanged();

        // When needToPlay is true, the plain source is used even for a lesson with video. Types 1,
        // 5, 10 and 6 always set it. Types 0 and 7 set it only when AppUtils2.shouldShowAd returns
        // false for this lesson. Any other type leaves it false.
        boolean needToPlay = false;

        if (app.appComponent.getAccountType()==1||app.appComponent.getAccountType()==5||app.appComponent.getAccountType() ==10){
            needToPlay = true;
        }

        if (app.appComponent.getAccountType()==6){
            needToPlay = true;
        }

        if (app.appComponent.getAccountType()==0||app.appComponent.getAccountType()==7){

            boolean isAd = AppUtils2.shouldShowAd(currentLesson.getId(),app);
            Log.d("isPlayingAd","need to play ad   :   "+isAd);
            if (isAd) {
                needToPlay = false;
            } else {
                needToPlay = true;
            }
            // For types 0 and 7 on the Video tab, every prepare is counted through recordPlay,
            // whatever shouldShowAd returned.
            if (app.getSourceName()!=null && app.getSourceName().equals("Video")){
                Log.d("isPlayingAd","updating records");
                AppUtils2.recordPlay(currentLesson.getId(),app);
            }
        }

        // The choice, traced: a lesson with no video gets the plain source. If needToPlay is set,
        // the plain source is used. Otherwise, online, not downloaded-only and on the Video tab
        // gets adMediaSource, and every other case gets the plain source. Reading
        // getLessonActivity().lesson with no lesson screen throws NullPointerException, as does a
        // null source name on the ad path, and the catch falls back to the plain source.
        try {
            if (app.getLessonActivity().lesson.getVideo()==null || app.getLessonActivity().lesson.getVideo().equals("")){
                Log.d("PlayerSource","play source 3");
                exoPlayer.prepare(mediaSource);
            }else if (needToPlay){
                Log.d("PlayerSource","play source 1");
                exoPlayer.prepare(mediaSource);
            }else{
                if (interactor.getNetworkState().isConnected() && !app.appComponent.isDownloadedOnly()) {
                    if (app.getSourceName().equals("Video")) {
                        Log.d("PlayerSource", "play source with Ads");
                        exoPlayer.prepare(adMediaSource);
                    }else {
                        Log.d("PlayerSource", "play source 2");
                        exoPlayer.prepare(mediaSource);
                    }
                } else {
                    Log.d("PlayerSource","no internet or offline mode");
                    exoPlayer.prepare(mediaSource);
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            Log.d("PlayerSource","play source 4");
            exoPlayer.prepare(mediaSource);
        }

        // Playback starts as soon as the player reaches STATE_READY.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.setVideoScalingMode(1);

        // Runs after prepare, so the video output targets the lesson screen's SurfaceView when
        // that screen is on top.
        updateSurface();

        // release2() and exitFullscreen() set this back to false.
        app.playerCreated = true;
        EventBus.getDefault().postSticky(new UpdateMainActivityEvent(true));

    }

    /**
     * Teardown in dependency order. It first cancels the stall check and upload loop so no
     * runnable touches the player after release. It then releases the player and ad loader, ends
     * any Cast session when Play services are present, stops media services, saves the lesson
     * history, and finally frees the cast player.
     */
    public void release2() {
        if (uiHandler != null)
            uiHandler.removeCallbacks(stallCheckRunnable);
        stopProgressCallbacksAll();

        playerStatus = 1;
        surface = null;
        exoPlayer.release();

        if (adsLoader != null){
            adsLoader.release();
        }
        app.playerCreated = false;
        try {
            // 0 = Google Play services available
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0){
                sessionManager = app.getCastContext().getSessionManager();
                sessionManager.removeSessionManagerListener(castListener, CastSession.class);
                // Passing true also stops playback on the receiver, not only the local session.
                sessionManager.endCurrentSession(true);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        app.stopMediaServices();

        // Fallback so the history record below has a lesson even when prepare() never set one.
        if (currentLesson == null && lessonActivity!= null){
            currentLesson = lessonActivity.lesson;
        }

        // Status 2 is saved when fewer than 3,000 ms remain, otherwise 1. With a 300,000 ms
        // duration and position 298,500, the gap is 1,500, so 2 is saved; at position 120,000, the
        // gap is 180,000, so 1 is saved.
        app.updateLessonDetail(currentLesson,app.getSourceName(),getCurrentPosition(), getDuration(),
                (getDuration()-getCurrentPosition() < 3000 ? 2 : 1), getUriString());
        Log.d("historyLesson",getUriString());
        Log.d("castTesting","player  release()");

        releaseCastPlayer();
    }



    /**
     * Detaches this object as session-availability and event listener before release, so the
     * released cast player reports nothing further. With no cast player, the first call throws,
     * and the catch prints the exception and leaves everything unchanged.
     */
    public synchronized void releaseCastPlayer() {
        try {
            castPlayer.setSessionAvailabilityListener(null);
            castPlayer.removeListener(playerListener);
            castPlayer.release();
            castPlayer = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancels only the pending seek-bar tick; the upload loop on handler keeps running. Called
     * when a drag begins.
     */
    public void stopProgressCallbacks() {
        uiHandler.removeCallbacks(progressUpdateRunnable);
    }

    /**
     * A null player is logged at error level rather than thrown to the caller.
     */
    public void seekTo(long positionMs) {
        try {
            exoPlayer.seekTo(positionMs);
        }catch (NullPointerException e){
            LoggerKt.printLog(e,Log.ERROR,"","");
        }
    }

    /**
     * Rebuilds the cast wiring from scratch. Any earlier cast player is unhooked and released
     * first, so listeners are not registered twice. When Play services report success, a new
     * CastPlayer shares playerListener, this object becomes its session-availability listener, and
     * a fresh CastListener watches CastSession events.
     */
    public void setupCast() {
         try {
             if (castPlayer!=null) {
                 castPlayer.setSessionAvailabilityListener(null);
                 castPlayer.removeListener(playerListener);
                 castPlayer.release();
                 castPlayer = null;
             }
         } catch (Exception e) {
             e.printStackTrace();
         }

        try {
            // 0 = Google Play services available
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {
                castPlayer = new CastPlayer(app.getCastContext());
                castPlayer.addListener(playerListener);
                castPlayer.setSessionAvailabilityListener(LessonPlayer.this);

                // A new listener is created each time; release2() removes whichever instance this
                // field holds at that moment.
                castListener =  new CastListener();

                sessionManager = app.getCastContext().getSessionManager();
                sessionManager.addSessionManagerListener(this.castListener, CastSession.class);

                // Captures the remote client of a session already running at setup, or null when
                // there is none.
                castSession = sessionManager.getCurrentCastSession();
                if (castSession!=null) {
                    castMediaClient =  castSession.getRemoteMediaClient();
                } else {
                    castMediaClient = null;
                }

                System.out.println("setup ChromeCast.....");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // castListener here
    private  final class CastListener implements com.google.android.gms.cast.framework.media.RemoteMediaClient.Listener, SessionManagerListener<CastSession>, com.google.android.gms.cast.framework.media.RemoteMediaClient.ProgressListener{
        /**
         * Before a session ends, clears the receiver's queue and removes the cast player's current
         * item. A null remote client or any other failure lands in the catch block, which logs the
         * exception message.
         */
        @Override
        public void onSessionEnding(CastSession session) {
            final com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient =  session.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                Log.d("appcast","ending remote client null");
            }else{
                Log.d("appcast","ending remote client is not null");
            }
            try {
                remoteMediaClient.queueRemoveItems(remoteMediaClient.getMediaQueue().getItemIds(), null);
                castPlayer.removeMediaItem(castPlayer.getCurrentPeriodIndex());
            } catch (Exception e) {
                Log.d("appcast",e.getMessage());

            }
        }

        /**
         * Prints the position in milliseconds from each progress tick; the second value, the
         * total, is ignored.
         */
        @Override
        public void onProgressUpdated(long l, long l1) {
            System.out.println("onProgressUpdated:"+l);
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

        /**
         * Failed starts, ended sessions and failed resumes log a disconnect; started and resumed
         * sessions log a connect. The empty callbacks take no action.
         */
        @Override
        public void onSessionStartFailed(CastSession session, int i) {
            logSessionDisconnected(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int i) {
            logSessionDisconnected(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean b) {
        logSessionConnected(session);
        }

        @Override
        public void onSessionSuspended(CastSession session, int i) {

        }

        private void logSessionDisconnected(CastSession session) {
            Log.d("appcast","-------------- onApplication    Disconnected -----------");
        }

        private void logSessionConnected(CastSession session) {
            Log.d ("appcast","----------- onApplicationConnected ------------");
    }

        @Override
        public void onSessionStarted(CastSession session, String statusText) {
            logSessionConnected(session);
        }

        @Override
        public void onSessionResuming(CastSession session, String message) {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onSessionResumeFailed(CastSession session, int i) {
            logSessionDisconnected(session);
        }

        @Override
        public void onSessionStarting(CastSession session) {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    }

    public void setTitle(String s) {
        title = s;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reports the play intent rather than actual output: it is already true while the player is
     * still buffering.
     */
    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady();
    }

    public void setPlayWhenReady(boolean b) {
        exoPlayer.setPlayWhenReady(b);
    }

    /**
     * Takes a bar whose progress is a percentage from 0 to 100. Touch-down stops the ticks and
     * sets seeking; touch-up clears it and seeks to that share of the duration. Ticks resume on
     * the next updateProgress() call, which onPlayerStateChanged and refresh() make.
     */
    public void bindSeekBar(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
        try {
            this.seekBar.setIndicatorTextFormat("${PROGRESS} %");
            this.seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
                @Override
                public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                    seeking = false;


                    // Example: progress 37.5 on a 240,000 ms item gives 0.375 × 240,000 = 90,000
                    // ms.
                    long position = (long) ((indicatorSeekBar.getProgressFloat() / 100) *exoPlayer.getDuration());
                    seekTo(position);
                }

                @Override
                public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                    stopProgressCallbacks();
                    seeking = true;
                }

                @Override
                public void onSeeking(SeekParams seekParams) {

                }
            });
        } catch (Exception ignored) {
        }

    }

    /**
     * Applies bindSeekBar's drag handling to both bars, which share the seeking flag. While either
     * bar moves, its onSeeking copies the progress onto the other so they stay in step.
     */
    public void bindDualSeekBars(IndicatorSeekBar mainSeekBar, IndicatorSeekBar secondarySeekBar) {
        this.seekBar = mainSeekBar;
        this.secondSeekBar = secondarySeekBar;
        try {
            this.seekBar.setIndicatorTextFormat("${PROGRESS} %");
            this.seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
                @Override
                public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                    seeking = false;
                    long position = (long) ((indicatorSeekBar.getProgressFloat() / 100) *exoPlayer.getDuration());
                    seekTo(position);
                }

                @Override
                public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                    stopProgressCallbacks();
                    seeking = true;
                }

                @Override
                public void onSeeking(SeekParams seekParams) {
                    try {
                        // Sync the secondary seekbar when the main one makes progress
                        secondarySeekBar.setProgress(seekParams.progress);
                    } catch (Exception ignored) {
                    }
                }
            });

            // Setup secondary seekbar listener
            this.secondSeekBar.setIndicatorTextFormat("${PROGRESS} %");
            this.secondSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
                @Override
                public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                    seeking = false;
                    long position = (long) ((indicatorSeekBar.getProgressFloat() / 100) *exoPlayer.getDuration());
                    seekTo(position);
                }

                @Override
                public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                    stopProgressCallbacks();
                    seeking = true;
                }

                @Override
                public void onSeeking(SeekParams seekParams) {
                    try {
                        // Sync the main seekbar when the secondary one makes progress
                        mainSeekBar.setProgress(seekParams.progress);
                        // The uploaded percentage comes from the player's position, not from the
                        // dragged bar, so during a drag it reflects playback before the seek.
                        // Example: 45,000 of 180,000 ms sends 25; integer division truncates, so
                        // 44,999 ms sends 24.
                        long position = exoPlayer.getCurrentPosition();
                        long duration = exoPlayer.getDuration();
                        int progress = duration > 0 ? (int) ((position * 100) / duration) : 0;
                        LessonProgressRequest lessonProgressRequest = new LessonProgressRequest(
                                currentLesson.getId(),
                                app.getSourceName().toLowerCase(),
                                progress,
                                app.appComponent.getUserId(),
                                exoPlayer.getDuration());

                        Call<ResponseBody> call56 = apiController.getCP().updateLessonProgress(lessonProgressRequest);

                        // Request code 201 goes with the call. Any exception in this block, such
                        // as a null lesson or source name, is swallowed and the bar sync above
                        // still stands.
                        apiController.call(lessonActivity, call56, 201);
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }


    /**
     * Clears any current output first, so the player draws only to the new holder's surface.
     */
    public void setVideoView(SurfaceView surfaceView) {
        exoPlayer.clearVideoSurface();
        exoPlayer.setVideoSurfaceHolder(surfaceView.getHolder());
    }

    /**
     * A null uri is ignored and the previous one is kept.
     */
    public void setUri(Uri uri){
        if (uri!=null){
            Log.d("historyLesson","setUri  :   "+uri.toString());
            mediaUri = uri;}

    }

    /**
     * Callback for a progress value and a position; it receives whatever onDroppedFrames passes
     * along.
     */
    public interface PositionListener {
        void onPlaybackProgress(int progress, long position);
    }


    /**
     * Refreshes the seek bar and reschedules itself through uiHandler while the player is
     * buffering or ready; idle or ended lets the chain stop. The pending tick is removed first, so
     * at most one is ever queued.
     */
    private void updateProgress() {
        long duration = exoPlayer == null ? 0 : exoPlayer.getDuration();
        long position = exoPlayer == null ? 0 : exoPlayer.getCurrentPosition();
        if (!this.seeking && this.seekBar != null) {
            // Progress is a percentage of the duration: 30,000 of 120,000 ms gives 25.0.
            this.seekBar.setProgress(((float) position/duration)*100.0f);
        }

        if (exoPlayer!=null) {
            exoPlayer.getBufferedPosition();
        }

        uiHandler.removeCallbacks(progressUpdateRunnable);
        int playbackState = exoPlayer == null ? Player.STATE_IDLE : exoPlayer.getPlaybackState();
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs;
            // While playing, the next tick lands on the next whole second of media time, moving
            // one more second ahead when fewer than 200 ms remain. At position 12,300 the delay is
            // 700; at 12,850 it is 150, which is raised to 1,150. Paused or buffering players tick
            // every 1,000 ms.
            if (exoPlayer.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                delayMs = 1000L - position % 1000L;
                if (delayMs < 200L) {
                    delayMs += 1000L;
                }
            } else {
                delayMs = 1000L;
            }



            uiHandler.postDelayed(progressUpdateRunnable, delayMs);
        }
    }






    // uploads lesson progress every 3 seconds while the player is ready
    private final Runnable progressRunnable = new Runnable() {
        // Reposts itself every 3,000 ms whether or not the player is ready, so the loop lives
        // until stopProgressCallbacksAll() removes it; only ready states send an upload. Percent
        // example: 90,000 of 360,000 ms sends 25.
        @Override
        public void run() {
            if (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                long duration = exoPlayer.getDuration(); // total duration
                {
                    long positionMs = exoPlayer.getCurrentPosition();
                    int progressPercent = duration > 0 ? (int) ((positionMs * 100) / duration) : 0;
                    LessonProgressRequest lessonProgressRequest = new LessonProgressRequest(
                            currentLesson.getId(),
                            app.getSourceName().toLowerCase(),
                            progressPercent,
                            app.appComponent.getUserId(),
                            exoPlayer.getDuration());

                    Call<ResponseBody> call5 = apiController.getCP().updateLessonProgress(lessonProgressRequest);

                    apiController.call(lessonActivity, call5, 201);
                }
            }
            handler.postDelayed(this, 3000);
        }
    };


    /**
     * Tick body for the seek bar; only updateProgress() schedules it.
     */
    private final Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };


    /**
     * Kept as a single field so that removeCallbacks matches the exact instance that postDelayed
     * queued; a fresh method reference would not match.
     */
    private final Runnable stallCheckRunnable = this::checkStall;

    // checkstall
    private void checkStall() {
        // Runs 30 s after the last entry into buffering, and shows nothing if the player has since
        // become ready, idle or ended. The dialog gets the lesson screen, the lesson id and the
        // uri, any of which may be null. Any exception is logged as a warning.
        try {
            if (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                LessonActivity la = lessonActivity;
                // If still buffering after 30s, treat as stall
                String lessonId = (currentLesson != null) ? currentLesson.getId() : null;
                String uri = (mediaUri != null) ? mediaUri.toString() : null;
                ConnectivityDialogs.showConnectionDialog(la, "stall", lessonId, uri, null, null);
            }
        } catch (Exception e) {
            Log.w("LessonAppPlayer", "stallCheck: " + e);
        }
    }



    // start & stop

    public void startProgressCallbacks() {
            // Removing before posting keeps a single upload loop when playback starts repeatedly.
            // The first upload runs on the next pass through handler's queue, not three seconds
            // later.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
    }

    /**
     * Stops only the upload loop; seek-bar ticks on uiHandler are unaffected.
     */
    public void stopProgressCallbacksAll() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Stores a user-log row holding the session token, the type chromeCast start or end, the v3_id
     * entry from the lesson screen's tracking info, and the current time. A NullPointerException,
     * for example with no lesson screen, is printed and no row is stored.
     */
    private void logChromecastEvent(String type){
        Log.d("app[TrackEvents]","ChromeCast " + type);
        try {
            AbstractDao dao = app.getDaoSession().getUserLogDao();
            UserLog userLog = new UserLog();

            userLog.setSessionid(app.appComponent.getSessionToken());
            userLog.setContent("");
            userLog.setType("chromeCast " + type);
            userLog.setRemark((String) lessonActivity.getTrackingInfo().get("v3_id"));
            userLog.setTime(System.currentTimeMillis());
            dao.insert(userLog);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the same row as logChromecastEvent, but with the percent followed by a space in the
     * content column and the tab type plus event, such as video paused, in the type column.
     */
    private void logPlaybackEvent(String  event, String type, float percent){
        Log.d("app[TrackEvents]",type + " " + event + " percent " + percent);
        try {
            AbstractDao dao = app.getDaoSession().getUserLogDao();
            UserLog userLog = new UserLog();

            userLog.setSessionid(app.appComponent.getSessionToken());
            userLog.setContent(percent + " ");
            userLog.setType(type + " " + event);
            userLog.setRemark((String) lessonActivity.getTrackingInfo().get("v3_id"));
            userLog.setTime(System.currentTimeMillis());
            dao.insert(userLog);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Casting starts only while a LessonActivity exists. The current uri is sent as a one-item
     * list, the cast control view takes over, and local playback is paused through
     * setPlayWhenReady(false). Any failure is printed and leaves local playback as it
     * was.
     */
    @Override
    public void onCastSessionAvailable() {
        Log.d("appcast","onCastSessionAvailable.  .   .   .   .   inside");

        App passingApp = (App) context.getApplicationContext();

        try {
            LessonActivity passingLesson = passingApp.getLessonActivity();

            if (passingLesson != null) {
                MediaItem[] items = new MediaItem[1];
                for (int i = 0; i < items.length; i++) {
                    items[i] = MediaItem.fromUri(mediaUri);
                }

                // Passing true resets the cast position, so the seek below is what carries the
                // local position across.
                castPlayer.setMediaItems(Arrays.asList(items), true);
                passingLesson.castControlView.setPlayer(castPlayer);
                passingLesson.castControlView.show();

                // getContentPosition leaves out any ad time, so the receiver starts at the
                // matching point in the lesson content.
                castPlayer.seekTo(exoPlayer.getContentPosition());
                exoPlayer.setPlayWhenReady(false);

                Log.d("appcast", "onCastSessionAvailable.....      Ready!!!");

                logChromecastEvent("start");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Factory entry point that wraps a DefaultDataSource.Factory, which serves local and network
     * uris alike, in a DefaultMediaSourceFactory. Unlike prepareMediaSource(), it stores nothing
     * in fields.
     */
    @Override
    public MediaSource createMediaSource(MediaItem item) {
        com.google.android.exoplayer2.upstream.DefaultDataSource.Factory chunkSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSource.Factory(context);
        return new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(chunkSourceFactory).createMediaSource(item);
    }

    /**
     * The reverse of onCastSessionAvailable(): local playback resumes and the local player seeks to
     * the value read from the cast player. Nothing happens without a LessonActivity.
     */
    @Override
    public void onCastSessionUnavailable() {
        Log.d("appcast","onCastSessionUnavailable.....");
        App passingApp = (App) context.getApplicationContext();

        try {
            LessonActivity passingLesson = passingApp.getLessonActivity();
            if (passingLesson != null) {
                castPlayer.stop();
                passingLesson.castControlView.hide();

                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(true);
                    exoPlayer.seekTo(castPlayer.getCurrentPosition());
                }

                logChromecastEvent("end");
                Log.d("appcast","onCastSessionUnavailable.....    Ended!!!");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores the lesson screen's normal layout when one exists, then marks the player as not
     * created and stops media services in either case.
     */
    private void exitFullscreen() {
        LessonActivity act = app.getLessonActivity();
        if (act != null) {
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            act.video_container.setBackgroundColor(Color.TRANSPARENT);
            act.restoreLayout();
            act.refreshPlayerViews();
        }
        app.playerCreated = false;
        app.stopMediaServices();
    }

    /**
     * Called from STATE_ENDED; repeat values 1, 2 and 3 leave the screen as it is.
     */
    private void exitFullscreenIfEnded() {
        // 0 = repeat off
        if (app.appComponent.getRepeat() == 0){
            exitFullscreen();
        }
    }

    // surface
    public void updateSurface() {

        // Attaches video to the lesson screen's SurfaceView only when the top activity's name
        // contains LessonActivity; otherwise the null view detaches video output. On recent
        // Android versions getRunningTasks reports only this app's own tasks. An empty list, a
        // missing lesson screen or any other exception is printed, and the output is left
        // unchanged.
        try {
            if (exoPlayer != null) {
                android.app.ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
                ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
                componentInfo.toString().contains("HomeActivity");
                SurfaceView surfaceView = null;
                if (componentInfo.toString().contains("LessonActivity")) {
                    surfaceView = app.getLessonActivity().surfaceView;
                }
                exoPlayer.setVideoSurfaceView(surfaceView);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * One object for player, media-source, video-renderer and audio-renderer events. Most
     * callbacks are empty; the work happens in state changes, errors, video size, first frame,
     * dropped frames and isPlaying changes.
     */
    private class PlayerListener implements Player.Listener, MediaSourceEventListener, VideoRendererEventListener, com.google.android.exoplayer2.audio.AudioRendererEventListener {
        private PlayerListener() {
        }

        /**
         * Fires when either playWhenReady or the state changes. The tab name picks the lowercase
         * type used in user-log rows; an unknown or null tab gives an empty type.
         */
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            String currentTab = app.getSourceName();
            String type = "";
            switch (currentTab == null ? "" : currentTab) {
                case "Lesson":
                    type = "lesson";
                    break;
                case "Video":
                    type = "video";
                    break;
                case "Dialogue":
                    type = "dialogue";
                    break;
                case "Vocabulary":
                    type = "vocabulary";
            }

            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE";
                    Log.d("playerState","Player.STATE_IDLE");
                    if (uiHandler != null)
                        uiHandler.removeCallbacks(stallCheckRunnable);

                    break;
                // Each entry into buffering restarts the 30-second stall timer, and every other
                // state cancels it, so the check fires only after 30 s of unbroken buffering.
                case Player.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING";
                    Log.d("playerState","Player.STATE_BUFFERING");
                    if (uiHandler != null){
                        uiHandler.removeCallbacks(stallCheckRunnable);
                        uiHandler.postDelayed(stallCheckRunnable, 30000);
                    }
                    break;
                case Player.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY";
                    Log.d("playerState","Player.STATE_READY");
                    if (uiHandler != null)
                        uiHandler.removeCallbacks(stallCheckRunnable);
                    if (currentLesson == null && lessonActivity != null)
                        currentLesson = lessonActivity.lesson;
                    // A ready but paused player saves history and logs a pause. The status follows
                    // the same 3,000 ms rule as release2, and the logged value is a fraction:
                    // 60,000 of 240,000 ms logs 0.25. A duration of zero or less skips the log,
                    // which would otherwise divide by it.
                    if (!playWhenReady) {
                        if (currentLesson!=null && exoPlayer!=null && app!=null) {
                            long positionMs = exoPlayer.getCurrentPosition();
                            long durationMs = exoPlayer.getDuration();
                            int status = (durationMs - positionMs < 3000) ? 2 : 1;
                            String uri = getUriString();
                            app.updateLessonDetail(currentLesson, app.getSourceName(), positionMs, durationMs, status, uri);
                            Log.d("historyLesson", "STATE_PAUSED: " + uri);
                            if (durationMs > 0){
                                logPlaybackEvent("paused",type,((float) positionMs /durationMs));
                            }
                        }
                    }
                    break;
                case Player.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED";
                    Log.d("playerState","Player.STATE_ENDED");
                    if (uiHandler != null)
                        uiHandler.removeCallbacks(stallCheckRunnable);
                    // The end is logged with the value 100, and history gets the full duration as
                    // the position, with status 2.
                    logPlaybackEvent("ended",type,1.0f*100);
                    // track
                    app.updateLessonDetail(currentLesson,app.getSourceName(),exoPlayer.getDuration(), exoPlayer.getDuration(),2,getUriString());
                    Log.d("historyLesson","STATE_ENDED: "+getUriString());
                    exitFullscreenIfEnded();
                    // "play next" (1) and "loop the queue" (2) go on with the lesson screen's queue
                    int repeat = app.appComponent.getRepeat();
                    if ((repeat == 1 || repeat == 2) && app.getLessonActivity() != null) {
                        app.getLessonActivity().queuePlayNext(repeat == 2);
                    }
                    break;
                default:
                    stateString = "UNKNOWN_STATE";
                    break;
            }

            Log.d("app","changed state to " + stateString + " playWhenReady: " + playWhenReady);
            // Restarts the tick chain on buffering or ready and lets it run out on idle or ended.
            updateProgress();

            // to make sure playWhenReady is actually playing.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                if (seekBar != null) {
                    seekBar.duration = exoPlayer.getDuration();
                }
                if (secondSeekBar != null) {
                    secondSeekBar.duration = exoPlayer.getDuration();
                }
            }
            // Runs last, so callbacks see the state after the history and progress work above.
            notifyStateChanged();
        }

        /**
         * Loading changes alone do not alter the cached pair, so this sends only when the pair has
         * moved since the last dispatch.
         */
        @Override
        public void onLoadingChanged(boolean b) {
            notifyStateChanged();
        }

        @Override
        public void onVideoDecoderInitialized(String s, long l, long l1) {

        }

        @Override
        public void onAudioDecoderInitialized(String s, long l, long l1) {

        }

        @Override
        public void onRenderedFirstFrame(Object o, long l2) {

        }

        @Override
        public void onVideoDecoderReleased(String s) {

        }

        @Override
        public void onAudioUnderrun(int i, long l, long l1) {

        }

        @Override
        public void onVideoInputFormatChanged(Format format, DecoderReuseEvaluation decoderReuse) {

        }

        /**
         * Passes the new width, height, rotation still to apply, and pixel aspect ratio to every
         * callback.
         */
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Iterator listeners = LessonPlayer.this.listeners.iterator();

            while (listeners.hasNext()) {
                LessonPlayer.PlaybackCallbacks listener = (LessonPlayer.PlaybackCallbacks) listeners.next();
                listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }

        /**
         * Tells every callback that the first frame is shown, passing the surface field.
         */
        @Override
        public void onRenderedFirstFrame() {
            Iterator listeners = LessonPlayer.this.listeners.iterator();
            while (listeners.hasNext()) {
                LessonPlayer.PlaybackCallbacks listener = (LessonPlayer.PlaybackCallbacks) listeners.next();
                listener.onFirstFrame(LessonPlayer.this.surface);
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int reason) {

        }

        /**
         * Forwards the dropped-frame count and elapsed time to the position listener's progress
         * callback when one is set.
         */
        @Override
        public void onDroppedFrames(int progress, long position) {
            if (positionListener != null)
                positionListener.onPlaybackProgress(progress, position);
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

        }

        /**
         * Cancels the stall check and shows the connection dialog for codes 2000 to 2999, the
         * library's input/output error range covering network and file failures. It then forwards
         * the error to every callback, whatever its code.
         */
        @Override
        public void onPlayerError(PlaybackException error) {
            LoggerKt.printLog(error,Log.ERROR,"Player::onPlayerError","uri - "+mediaUri);
            if (uiHandler != null)
                uiHandler.removeCallbacks(stallCheckRunnable);
                if (error!=null){
                    if (error.errorCode >= 2000 && error.errorCode < 3000) {
                        LessonActivity la = lessonActivity;
                        String lessonId = (currentLesson != null) ? currentLesson.getId() : null;
                        String uri = (mediaUri != null) ? mediaUri.toString() : null;
                        ConnectivityDialogs.showConnectionDialog(la,"player",lessonId,uri,error,null);
                    }
                }
            Iterator listeners = LessonPlayer.this.listeners.iterator();
            while (listeners.hasNext()) {
                LessonPlayer.PlaybackCallbacks listener = (LessonPlayer.PlaybackCallbacks) listeners.next();
                listener.onPlaybackError(error);
            }

        }

        @Override
        public void onVideoFrameProcessingOffset(long l, int i) {

        }

        @Override
        public void onVideoEnabled(DecoderCounters counters) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters status) {

        }

        @Override
        public void onPlayWhenReadyChanged(boolean playing, int playbackState) {
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata params) {

        }

        @Override
        public void onCues(CueGroup cues) {

        }

        @Override
        public void onAudioSinkError(Exception e) {

        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {

        }

        @Override
        public void onPlaybackStateChanged(int state) {

        }

        @Override
        public void onDeviceVolumeChanged(int zoomLevel, boolean mediaIncluded) {

        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands events) {

        }

        @Override
        public void onLoadStarted(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onAudioPositionAdvancing(long l) {

        }

        @Override
        public void onUpstreamDiscarded(int i, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onCues(List<Cue> list) {

        }

        @Override
        public void onEvents(Player player, Player.Events events) {

        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int i) {

        }

        @Override
        public void onAudioDecoderReleased(String s) {

        }

        @Override
        public void onLoadCompleted(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onIsLoadingChanged(boolean b) {

        }

        @Override
        public void onLoadError(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException e, boolean wasCanceled) {

        }

        @Override
        public void onPlayerErrorChanged(PlaybackException error) {

        }

        @Override
        public void onTracksChanged(Tracks tracks) {

        }

        @Override
        public void onDeviceInfoChanged(com.google.android.exoplayer2.DeviceInfo metadata) {

        }

        @Override
        public void onMetadata(Metadata metadata) {

        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // the logic that start & stop progress callbacks
            if (isPlaying){
                startProgressCallbacks();
            }else{
                stopProgressCallbacksAll();
            }
        }

        @Override
        public void onLoadCanceled(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {

        }

        @Override
        public void onAudioCodecError(Exception e) {

        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

        }

        @Override
        public void onAudioInputFormatChanged(Format format) {

        }

        @Override
        public void onRepeatModeChanged(int state) {

        }

        @Override
        public void onDownstreamFormatChanged(int i, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onVideoCodecError(Exception e) {

        }

        @Override
        public void onAudioEnabled(DecoderCounters counters) {

        }

        @Override
        public void onVideoInputFormatChanged(Format format) {

        }

        @Override
        public void onPositionDiscontinuity(int state) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean b) {

        }
    }


    /**
     * Re-reads the lesson screen from the app, which may have closed it, and restarts the progress
     * ticks for a newly bound seek bar.
     */
    public void refresh() {
        lessonActivity = app.getLessonActivity();
        updateProgress();
    }

    /**
     * Afterwards, updateProgress() and the ready-state duration copy skip the bars while the
     * player keeps running.
     */
    public void clearSeekBars() {
        this.seekBar = null;
        this.secondSeekBar = null;
    }

    public long getCurrentPosition(){
        return exoPlayer.getCurrentPosition();
    }

    /**
     * Introduction text of the lesson loaded by the last prepare(); it is null before the first
     * one.
     */
    public String getIntroduction2(){
        return introduction;
    }

    public int[] getSupportedTypes() {
        return new int[0];
    }

    public MediaSource.Factory setLoadErrorHandlingPolicy(com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        return null;
    }

    public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
        return null;
    }

    /**
     * Defers to the interface's default implementation.
     */
    public MediaSource.Factory setCmcdConfigurationFactory(CmcdConfiguration.Factory drmSessionManagerProvider) {
        return MediaSource.Factory.super.setCmcdConfigurationFactory(drmSessionManagerProvider);
    }

    /**
     * Receiver of player events; notifyStateChanged() and PlayerListener call these methods on
     * every registered instance.
     */
    public interface PlaybackCallbacks {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onPlaybackError(Exception error);

        void onFirstFrame(Surface surface);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

}
