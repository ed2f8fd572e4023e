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
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.a4_2;
import com.google.android.exoplayer2.c3_2;
import com.google.android.exoplayer2.d2_2;
import com.google.android.exoplayer2.d3_2;
import com.google.android.exoplayer2.f4;
import com.google.android.exoplayer2.m1_2;
import com.google.android.exoplayer2.s3_2;
import com.google.android.exoplayer2.source.p_2;
import com.google.android.exoplayer2.source.q_2;
import com.google.android.exoplayer2.t1_2;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.f_2;
import com.warkiz.widget.k_2;

import cast.session.r_2;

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
import llc.chinesepod.android.utils.Logger;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.SignupViews;
import llc.chinesepod.android.utils.UserPreferences;

import okhttp3.f0_2;

import org.greenrobot.greendao.AbstractDao;

import q4.m_2;
import q4.z_2;

import v4.a0_2;

import y2.s_2;
import y2.y_2;

/**
 * Wraps one ExoPlayer for lesson audio and video. It handles the ad-versus-plain source choice,
 * progress uploads, stall detection, history saving on pause, end and release, and handing
 * playback to and from a cast player.
 */
public class LessonPlayer implements y_2, p_2.a_2{
    public long getDuration() {
        return exoPlayer.getDuration();
    }


    public LibraryLesson currentLesson;
    private s3_2 exoPlayer;
    private z2.d_2 adsLoader;
    private p_2 mediaSource;
    private p_2 adMediaSource;


    ConnectivityInteractor interactor;

    public s3_2 getExoPlayer() {
        return exoPlayer;
    }

    private StringBuilder formatBuilder;
    private Formatter formatter;

    private boolean playWhenReady;

    private int playbackState;
    public Handler uiHandler;
    private v4.g_2 pendingFormat;
    private m1_2 pendingItem;
    private int playerStatus;
    private PositionListener positionListener;

    private Context context;

    private s_2 castPlayer;
    private com.google.android.gms.cast.framework.media.h_2 castMediaClient;
    private r_2 sessionManager;
    private CastListener castListener;
    private g5.e_2 castSession;

    private Surface surface;
    /**
     * Copy-on-write, so iteration on the player thread tolerates registration changes from
     * callbacks.
     */
    private CopyOnWriteArrayList<PlaybackCallbacks> listeners;
    private App app;
    private UserPreferences settings;
    private String introduction;

    private String title;

    public boolean seeking=false;
    private IndicatorSeekBar seekBar;
    private IndicatorSeekBar secondSeekBar;

    ChinesePodAPIController apiController;
    private LessonActivity lessonActivity;
    private Uri mediaUri;
    private PlayerListener playerListener;
    private final Handler handler;


    /**
     * Both Handlers bind to the calling thread's Looper, so this must be built on a thread that
     * has one. The app's player reference is replaced before the ExoPlayer exists.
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

        z_2 trackSelector = new z_2.a_2(context).A();
        m_2 renderersFactory = new m_2(context, trackSelector);
        exoPlayer = new s3_2.a_2(context).d(renderersFactory).b(new com.google.android.exoplayer2.audio.a_2.e_2().f(1).c(2).a(), true).a();
        exoPlayer.G(playerListener);

        lessonActivity  = app.getLessonActivity();

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        uiHandler = new Handler();
        this.playbackState = 1;
        this.playerStatus = 1;

        // A skipped ad leads to a logout prompt for account type 7. A user who is not signed in
        // gets a signup dialog, but only when the context is an Activity. Anything else is
        // ignored.
        adsLoader = new z2.d_2.b_2(context).b(new com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener() {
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
        }).a();

        try {
            adMediaSource = mediaSource;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // repeat mode: 1 = repeat one, 0 = off
        if (app.appComponent.getRepeat() == 3)
            getExoPlayer().q(1);
        else
            getExoPlayer().q(0);


    }

    private void prepareMediaSource(Uri uri) {
        mediaUri = uri;

        if (uri!=null) {
            Log.d("historyLesson", "setUpMediaSource    :   " + uri.toString());
            Log.d("PlayerSource", "source uri   :   " + uri.toString());
        }
        com.google.android.exoplayer2.upstream.d_2 dataSourceFactory = new com.google.android.exoplayer2.upstream.d_2(context, "LessonApp");
        t1_2 mediaItem = t1_2.e(uri);
        mediaSource = new com.google.android.exoplayer2.source.j_2(dataSourceFactory).c(mediaItem);
    }

    /**
     * Returns "" rather than null when no uri is set, so history records always get a string.
     */
    public String getUriString(){
        if (mediaUri != null){
            return mediaUri.toString();
        }
        return "";
    }

    private void notifyStateChanged() {
        boolean isPlaying = exoPlayer.j();
        int playbackState = getPlaybackState();
        // Listeners hear only about changes. The pair (playing, state) is compared with the last
        // pair sent, and the cache is updated after the fan-out, so a listener that calls back in
        // sees the old values. Because the constructor seeds state 1, the first change away from
        // idle is always reported.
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
        return exoPlayer.a();
    }
    /**
     * The uri must be non-null, because it is dereferenced in the first log line. The lesson comes
     * from LessonActivity when one exists and from the app otherwise. The fallback path is not
     * guarded.
     */
    public void prepare(Uri uri) {
        Log.d("PlayerSource", "media source     :   " + uri.toString());
        Log.d("appcast","phone's player playing : "+ uri.toString());

        Log.d("historyLesson","prepare  :   "+uri.toString());

        setUri(uri);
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
            currentLesson = app.getCurrentLesson();
            introduction = currentLesson.getIntroduction();
            title = currentLesson.getTitle();
        }

        prepareMediaSource(uri);
        // Status 3 means a previous prepare has already run (254 sets 2), so the old item is reset
        // to position 0 before the new source is set.
        if (playerStatus == 3) {
            exoPlayer.C0();
            exoPlayer.m(0L);
        }

        pendingItem = null;
        pendingFormat = null;


        // Status 2 marks a prepared player. prepare checks for 3 and release2 resets it to 1.
        playerStatus = 2;
        notifyStateChanged();

        boolean needToPlay = false;

        // Account types not named in these checks leave needToPlay false. They then take the same
        // path as a play that should show an ad.
        if (app.appComponent.getAccountType()==1||app.appComponent.getAccountType()==5||app.appComponent.getAccountType() ==10){
            needToPlay = true;
        }

        if (app.appComponent.getAccountType()==6){
            needToPlay = true;
        }

        // For types 0 and 7, needToPlay is the inverse of shouldShowAd. A play is recorded only
        // while the Video tab is the source.
        if (app.appComponent.getAccountType()==0||app.appComponent.getAccountType()==7){

            boolean isAd = AppUtils2.shouldShowAd(currentLesson.getId(),app);
            Log.d("isPlayingAd","need to play ad   :   "+isAd);
            if (isAd) {
                needToPlay = false;
            } else {
                needToPlay = true;
            }
            if (app.getSourceName()!=null && app.getSourceName().equals("Video")){
                Log.d("isPlayingAd","updating records");
                AppUtils2.recordPlay(currentLesson.getVideo(),app);
            }
        }

        // Source choice: a lesson without a video, or a play that needs no ad, gets mediaSource.
        // The ad source is used only when online, not in downloaded-only mode, and on the Video
        // tab. Every other case, including a NullPointerException from a missing LessonActivity or
        // source name, also falls back to mediaSource.
        try {
            if (app.getLessonActivity().lesson.getVideo()==null || app.getLessonActivity().lesson.getVideo().equals("")){
                Log.d("PlayerSource","play source 3");
                exoPlayer.w0(mediaSource);
            }else if (needToPlay){
                Log.d("PlayerSource","play source 1");
                exoPlayer.w0(mediaSource);
            }else{
                if (interactor.getNetworkState().isConnected() && !app.appComponent.isDownloadedOnly()) {
                    if (app.getSourceName().equals("Video")) {
                        Log.d("PlayerSource", "play source with Ads");
                        exoPlayer.w0(adMediaSource);
                    }else {
                        Log.d("PlayerSource", "play source 2");
                        exoPlayer.w0(mediaSource);
                    }
                } else {
                    Log.d("PlayerSource","no internet or offline mode");
                    exoPlayer.w0(mediaSource);
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            Log.d("PlayerSource","play source 4");
            exoPlayer.w0(mediaSource);
        }

        // This is the same call setPlayWhenReady uses, so playback starts as soon as the source is
        // ready.
        exoPlayer.D(true);
        exoPlayer.A0(1);

        updateSurface();

        app.playerCreated = true;
        r8.c_2.b().l(new UpdateMainActivityEvent(true));

    }

    /**
     * The stall check is removed first so it cannot fire against a released player. History is
     * saved with status 2 when less than 3000 ms remain, matching the pause handler. The cast
     * listener is detached only when Google Play services report 0.
     */
    public void release2() {
        if (uiHandler != null)
            uiHandler.removeCallbacks(stallCheckRunnable);

        playerStatus = 1;
        surface = null;
        exoPlayer.release();

        if (adsLoader != null){
            adsLoader.k();
        }
        app.playerCreated = false;
        try {
            // 0 = Google Play services available
            if (l5.e_2.m().g(context) == 0){
                sessionManager = app.getDataStore().e();
                sessionManager.e(castListener, g5.e_2.class);
                sessionManager.b(true);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        app.stopMediaServices();

        if (currentLesson == null && lessonActivity!= null){
            currentLesson = lessonActivity.lesson;
        }

        app.updateLessonDetail(currentLesson,app.getSourceName(),getCurrentPosition(), getDuration(),
                (getDuration()-getCurrentPosition() < 3000 ? 2 : 1), getUriString());
        Log.d("historyLesson",getUriString());
        Log.d("castTesting","player  release()");

        releaseCastPlayer();
    }



    /**
     * A second call finds castPlayer null. The exception is caught and printed, and the field
     * stays null.
     */
    public synchronized void releaseCastPlayer() {
        try {
            castPlayer.E1(null);
            castPlayer.r(playerListener);
            castPlayer.release();
            castPlayer = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void stopProgressCallbacks() {
        uiHandler.removeCallbacks(progressUpdateRunnable);
    }

    public void seekTo(long positionMs) {
        try {
            // Only NullPointerException is caught and logged. Other exceptions reach the caller.
            exoPlayer.m(positionMs);
        }catch (NullPointerException e){
            Logger.printLog(e,Log.ERROR,"","");
        }
    }

    /**
     * Any existing cast player is torn down first, so playerListener is registered on one cast
     * player at most. Nothing is created unless Google Play services report 0. castMediaClient is
     * null whenever there is no current session.
     */
    public void setupCast() {
         try {
             if (castPlayer!=null) {
                 castPlayer.E1(null);
                 castPlayer.r(playerListener);
                 castPlayer.release();
                 castPlayer = null;
             }
         } catch (Exception e) {
             e.printStackTrace();
         }

        try {
            // 0 = Google Play services available
            if (l5.e_2.m().g(context) == 0) {
                castPlayer = new s_2(app.getDataStore());
                castPlayer.G(playerListener);
                castPlayer.E1(LessonPlayer.this);

                castListener =  new CastListener();

                sessionManager = app.getDataStore().e();
                sessionManager.a(this.castListener, g5.e_2.class);

                castSession = sessionManager.c();
                if (castSession!=null) {
                    castMediaClient =  castSession.p();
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
    private  final class CastListener implements com.google.android.gms.cast.framework.media.h_2.b_2, g5.s_2<g5.e_2>, com.google.android.gms.cast.framework.media.h_2.e_2{
        @Override
        public void k(g5.e_2 session) {
            final com.google.android.gms.cast.framework.media.h_2 remoteMediaClient =  session.p();
            if (remoteMediaClient == null) {
                Log.d("appcast","ending remote client null");
            }else{
                Log.d("appcast","ending remote client is not null");
            }
            try {
                remoteMediaClient.C(remoteMediaClient.h().a(), null);
                castPlayer.k0(castPlayer.n());
            } catch (Exception e) {
                Log.d("appcast",e.getMessage());

            }
        }

        @Override
        public void f(long l, long l1) {
            System.out.println("onProgressUpdated:"+l);
        }

        @Override
        public void j() {

        }

        @Override
        public void d() {

        }

        @Override
        public void p() {

        }

        @Override
        public void g(g5.e_2 session, int i) {
            logSessionDisconnected(session);
        }

        @Override
        public void o(g5.e_2 session, int i) {
            logSessionDisconnected(session);
        }

        @Override
        public void a(g5.e_2 session, boolean b) {
        logSessionConnected(session);
        }

        @Override
        public void b(g5.e_2 session, int i) {

        }

        private void logSessionDisconnected(g5.e_2 session) {
            Log.d("appcast","-------------- onApplication    Disconnected -----------");
        }

        private void logSessionConnected(g5.e_2 session) {
            Log.d ("appcast","----------- onApplicationConnected ------------");
    }

        @Override
        public void i(g5.e_2 session, String statusText) {
            logSessionConnected(session);
        }

        @Override
        public void h(g5.e_2 session, String message) {

        }

        @Override
        public void l() {

        }

        @Override
        public void c() {

        }

        @Override
        public void n(g5.e_2 session, int i) {
            logSessionDisconnected(session);
        }

        @Override
        public void m(g5.e_2 session) {

        }

        @Override
        public void e() {

        }
    }

    public void setTitle(String s) {
        title = s;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPlaying() {
        return exoPlayer.j();
    }

    public void setPlayWhenReady(boolean b) {
        exoPlayer.D(b);
    }

    public void bindSeekBar(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
        try {
            this.seekBar.setIndicatorTextFormat("${PROGRESS} %");
            this.seekBar.setOnSeekChangeListener(new f_2() {
                @Override
                public void b(IndicatorSeekBar indicatorSeekBar) {
                    seeking = false;


                    // Progress is 0–100, so 25.0 of a 240_000 ms item seeks to 60_000 ms.
                    long position = (long) ((indicatorSeekBar.getProgressFloat() / 100) *exoPlayer.getDuration());
                    seekTo(position);
                }

                @Override
                public void a(IndicatorSeekBar indicatorSeekBar) {
                    // Progress ticks are stopped while the thumb is held, and seeking blocks
                    // updateProgress from moving the bar under the user's finger.
                    stopProgressCallbacks();
                    seeking = true;
                }

                @Override
                public void c(k_2 seekParams) {

                }
            });
        } catch (Exception ignored) {
        }

    }

    public void bindDualSeekBars(IndicatorSeekBar mainSeekBar, IndicatorSeekBar secondarySeekBar) {
        this.seekBar = mainSeekBar;
        this.secondSeekBar = secondarySeekBar;
        try {
            this.seekBar.setIndicatorTextFormat("${PROGRESS} %");
            this.seekBar.setOnSeekChangeListener(new f_2() {
                @Override
                public void b(IndicatorSeekBar indicatorSeekBar) {
                    seeking = false;
                    long position = (long) ((indicatorSeekBar.getProgressFloat() / 100) *exoPlayer.getDuration());
                    seekTo(position);
                }

                @Override
                public void a(IndicatorSeekBar indicatorSeekBar) {
                    stopProgressCallbacks();
                    seeking = true;
                }

                @Override
                public void c(k_2 seekParams) {
                    // Each bar mirrors the other's progress, and only the secondary bar also
                    // uploads progress on every change.
                    try {
                        // Sync the secondary seekbar when the main one makes progress
                        secondarySeekBar.setProgress(seekParams.b);
                    } catch (Exception ignored) {
                    }
                }
            });

            // Setup secondary seekbar listener
            this.secondSeekBar.setIndicatorTextFormat("${PROGRESS} %");
            this.secondSeekBar.setOnSeekChangeListener(new f_2() {
                @Override
                public void b(IndicatorSeekBar indicatorSeekBar) {
                    seeking = false;
                    long position = (long) ((indicatorSeekBar.getProgressFloat() / 100) *exoPlayer.getDuration());
                    seekTo(position);
                }

                @Override
                public void a(IndicatorSeekBar indicatorSeekBar) {
                    stopProgressCallbacks();
                    seeking = true;
                }

                @Override
                public void c(k_2 seekParams) {
                    try {
                        // Sync the main seekbar when the secondary one makes progress
                        mainSeekBar.setProgress(seekParams.b);
                        long position = exoPlayer.c0();
                        long duration = exoPlayer.getDuration();
                        // Same integer percent as the periodic upload: 30_000 * 100 / 120_000 =
                        // 25. A duration of 0 or less reports 0.
                        int progress = duration > 0 ? (int) ((position * 100) / duration) : 0;
                        LessonProgressRequest lessonProgressRequest = new LessonProgressRequest(
                                currentLesson.getId(),
                                app.getSourceName().toLowerCase(),
                                progress,
                                app.appComponent.getUserId(),
                                exoPlayer.getDuration());

                        retrofit2.b_2<f0_2> call56 = apiController.getCP().updateLessonProgress(lessonProgressRequest);

                        apiController.call(lessonActivity, call56, 201);
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }


    public void setVideoView(SurfaceView surfaceView) {
        exoPlayer.u0();
        exoPlayer.B0(surfaceView.getHolder());
    }

    /**
     * A null uri is ignored and the previous one kept. prepareMediaSource, unlike this, assigns
     * even null.
     */
    public void setUri(Uri uri){
        if (uri!=null){
            Log.d("historyLesson","setUri  :   "+uri.toString());
            mediaUri = uri;}

    }

    public interface PositionListener {
        void onPlaybackProgress(int progress, long position);
    }


    private void updateProgress() {
        long duration = exoPlayer == null ? 0 : exoPlayer.getDuration();
        long position = exoPlayer == null ? 0 : exoPlayer.c0();
        if (!this.seeking && this.seekBar != null) {
            this.seekBar.setProgress(((float) position/duration)*100.0f);
        }

        if (exoPlayer!=null) {
            exoPlayer.H();
        }

        uiHandler.removeCallbacks(progressUpdateRunnable);
        int playbackState = exoPlayer == null ? 1 : exoPlayer.a();
        // A null player reads as state 1 here, so this branch only runs with a live exoPlayer.
        // Ticks land just after each whole second of playback. At position 12_300 the delay is 700
        // ms. At 12_850 it would be 150 ms, which is under 200, so it becomes 1150 ms and the tick
        // lands at 14_000 instead of firing twice in quick succession. Paused or buffering states
        // poll every 1000 ms, and states 1 and 4 stop polling.
        if (playbackState != 1 && playbackState != 4) {
            long delayMs;
            if (exoPlayer.j() && playbackState == 3) {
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
        @Override
        public void run() {
            if (exoPlayer != null && exoPlayer.a() == 3) {
                long duration = exoPlayer.getDuration(); // total duration
                for (PlaybackCallbacks listener : listeners) {
                    long positionMs = exoPlayer.c0();
                    int progressPercent = duration > 0 ? (int) ((positionMs * 100) / duration) : 0;
                    LessonProgressRequest lessonProgressRequest = new LessonProgressRequest(
                            currentLesson.getId(),
                            app.getSourceName().toLowerCase(),
                            progressPercent,
                            app.appComponent.getUserId(),
                            exoPlayer.getDuration());

                    retrofit2.b_2<f0_2> call5 = apiController.getCP().updateLessonProgress(lessonProgressRequest);

                    apiController.call(lessonActivity, call5, 201);
                }
            }
            handler.postDelayed(this, 3000);
        }
    };


    private final Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };


    private final Runnable stallCheckRunnable = this::checkStall;

    // checkstall
    private void checkStall() {
        try {
            if (exoPlayer != null && exoPlayer.a() == 2) {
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
            handler.post(progressRunnable);
    }

    public void stopProgressCallbacksAll() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Only NullPointerException is caught, for example when lessonActivity is null. Cast or DAO
     * failures propagate to the caller.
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
     * Same rule as logChromecastEvent: only a NullPointerException is swallowed.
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
     * list, the cast control view takes over, and local playback is paused through the same
     * D(false) call setPlayWhenReady uses. Any failure is printed and leaves local playback as it
     * was.
     */
    @Override
    public void a() {
        Log.d("appcast","onCastSessionAvailable.  .   .   .   .   inside");

        App passingApp = (App) context.getApplicationContext();

        try {
            LessonActivity passingLesson = passingApp.getLessonActivity();

            if (passingLesson != null) {
                t1_2[] items = new t1_2[1];
                for (int i = 0; i < items.length; i++) {
                    items[i] = t1_2.e(mediaUri);
                }

                castPlayer.u(Arrays.asList(items), true);
                passingLesson.castControlView.setPlayer(castPlayer);
                passingLesson.castControlView.J();

                castPlayer.m(exoPlayer.F());
                exoPlayer.D(false);

                Log.d("appcast", "onCastSessionAvailable.....      Ready!!!");

                logChromecastEvent("start");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new source for the item. Nothing is cached.
     */
    @Override
    public p_2 c(t1_2 item) {
        com.google.android.exoplayer2.upstream.c_2.a_2 chunkSourceFactory = new com.google.android.exoplayer2.upstream.c_2.a_2(context);
        return new com.google.android.exoplayer2.source.j_2(chunkSourceFactory).c(item);
    }

    /**
     * The reverse of a(): local playback resumes and the local player seeks to the value read from
     * the cast player. Nothing happens without a LessonActivity.
     */
    @Override
    public void e() {
        Log.d("appcast","onCastSessionUnavailable.....");
        App passingApp = (App) context.getApplicationContext();

        try {
            LessonActivity passingLesson = passingApp.getLessonActivity();
            if (passingLesson != null) {
                castPlayer.F1();
                passingLesson.castControlView.A();

                if (exoPlayer != null) {
                    exoPlayer.D(true);
                    exoPlayer.m(castPlayer.c0());
                }

                logChromecastEvent("end");
                Log.d("appcast","onCastSessionUnavailable.....    Ended!!!");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores the lesson layout if its activity is alive, then always clears playerCreated and
     * stops media services.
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

    private void exitFullscreenIfEnded() {
        // 0 = repeat off
        if (app.appComponent.getRepeat() == 0){
            exitFullscreen();
        }
    }

    // surface
    public void updateSurface() {

        try {
            if (exoPlayer != null) {
                android.app.ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
                ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
                componentInfo.toString().contains("HomeActivity");
                SurfaceView surfaceView = null;
                if (componentInfo.toString().contains("LessonActivity")) {
                    surfaceView = app.getLessonActivity().surfaceView;
                }
                exoPlayer.x(surfaceView);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class PlayerListener implements d3_2.d_2, q_2, v4.y_2, com.google.android.exoplayer2.audio.e_2 {
        private PlayerListener() {
        }

        public void W(boolean playWhenReady, int playbackState) {
            String stateString;
            String currentTab = app.getSourceName();
            String type = "";
            // An unmatched tab leaves type as "".
            switch (currentTab) {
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
                case 1:
                    stateString = "ExoPlayer.STATE_IDLE";
                    Log.d("playerState","Player.STATE_IDLE");
                    if (uiHandler != null)
                        uiHandler.removeCallbacks(stallCheckRunnable);

                    break;
                case 2:
                    stateString = "ExoPlayer.STATE_BUFFERING";
                    Log.d("playerState","Player.STATE_BUFFERING");
                    if (uiHandler != null){
                        uiHandler.removeCallbacks(stallCheckRunnable);
                        // Entering buffering arms a 30 s stall check. The earlier one is removed
                        // first so repeated buffering entries don't stack. Every other state and
                        // every error cancels the check, so the dialog only appears after 30
                        // uninterrupted seconds in state 2.
                        uiHandler.postDelayed(stallCheckRunnable, 30000);
                    }
                    break;
                case 3:
                    stateString = "ExoPlayer.STATE_READY";
                    Log.d("playerState","Player.STATE_READY");
                    if (uiHandler != null)
                        uiHandler.removeCallbacks(stallCheckRunnable);
                    if (currentLesson == null && lessonActivity != null)
                        currentLesson = lessonActivity.lesson;
                    // Ready but not set to play is treated as a pause, and the position is saved.
                    // Status is 2 when less than 3000 ms remain, e.g. 238_500 of 240_000, and 1
                    // otherwise. The logged percent is a fraction here: 60_000 / 240_000 gives
                    // 0.25.
                    if (!playWhenReady) {
                        if (currentLesson!=null && exoPlayer!=null && app!=null) {
                            long positionMs = exoPlayer.c0();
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
                case 4:
                    stateString = "ExoPlayer.STATE_ENDED";
                    Log.d("playerState","Player.STATE_ENDED");
                    if (uiHandler != null)
                        uiHandler.removeCallbacks(stallCheckRunnable);
                    // An ended item is stored with position equal to duration and status 2,
                    // whatever the last saved position was.
                    logPlaybackEvent("ended",type,1.0f*100);
                    // track
                    app.updateLessonDetail(currentLesson,app.getSourceName(),exoPlayer.getDuration(), exoPlayer.getDuration(),2,getUriString());
                    Log.d("historyLesson","STATE_ENDED: "+getUriString());
                    exitFullscreenIfEnded();
                    break;
                default:
                    stateString = "UNKNOWN_STATE";
                    break;
            }

            Log.d("app","changed state to " + stateString + " playWhenReady: " + playWhenReady);
            updateProgress();

            // to make sure playWhenReady is actually playing.
            if (playWhenReady && playbackState == 3) {
                if (seekBar != null) {
                    seekBar.duration = exoPlayer.getDuration();
                }
                if (secondSeekBar != null) {
                    secondSeekBar.duration = exoPlayer.getDuration();
                }
            }
            notifyStateChanged();
        }

        @Override
        public void B(boolean b) {
            notifyStateChanged();
        }

        @Override
        public void e(String s, long l, long l1) {

        }

        @Override
        public void h(String s, long l, long l1) {

        }

        @Override
        public void k(Object o, long l2) {

        }

        @Override
        public void d(String s) {

        }

        @Override
        public void x(int i, long l, long l1) {

        }

        @Override
        public void t(m1_2 format, w2.g_2 decoderReuse) {

        }

        @Override
        public void v(a0_2 videoSize) {
            // CopyOnWriteArrayList lets callbacks add or remove listeners during this loop without
            // a ConcurrentModificationException.
            Iterator listeners = LessonPlayer.this.listeners.iterator();

            while (listeners.hasNext()) {
                LessonPlayer.PlaybackCallbacks listener = (LessonPlayer.PlaybackCallbacks) listeners.next();
                listener.onVideoSizeChanged(videoSize.o, videoSize.p, videoSize.q, videoSize.r);
            }
        }

        @Override
        public void a0() {
            Iterator listeners = LessonPlayer.this.listeners.iterator();
            while (listeners.hasNext()) {
                LessonPlayer.PlaybackCallbacks listener = (LessonPlayer.PlaybackCallbacks) listeners.next();
                listener.onFirstFrame(LessonPlayer.this.surface);
            }
        }

        @Override
        public void A(int reason) {

        }

        @Override
        public void a(int progress, long position) {
            if (positionListener != null)
                positionListener.onPlaybackProgress(progress, position);
        }

        @Override
        public void b(boolean skipSilenceEnabled) {

        }

        @Override
        public void G(PlaybackException error) {
            Logger.printLog(error,Log.ERROR,"Player::onPlayerError","uri - "+mediaUri);
            if (uiHandler != null)
                uiHandler.removeCallbacks(stallCheckRunnable);
                if (error!=null){
                    // Only codes 2000–2999, ExoPlayer's I/O error range, show the connection
                    // dialog. Listeners are told about every error either way, including a null
                    // one.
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
        public void y(long l, int i) {

        }

        @Override
        public void i(w2.e_2 counters) {

        }

        @Override
        public void u(c3_2 status) {

        }

        @Override
        public void g0(boolean playing, int playbackState) {
        }

        @Override
        public void P(d2_2 params) {

        }

        @Override
        public void f(g4.f_2 cues) {

        }

        @Override
        public void r(Exception e) {

        }

        @Override
        public void s(w2.e_2 counters) {

        }

        @Override
        public void L(int state) {

        }

        @Override
        public void V(int zoomLevel, boolean mediaIncluded) {

        }

        @Override
        public void H(d3_2.b_2 events) {

        }

        @Override
        public void Z(int i, p_2.b_2 mediaPeriodId, x3.i_2 loadEventInfo, x3.j_2 mediaLoadData) {

        }

        @Override
        public void p(long l) {

        }

        @Override
        public void I(int i, p_2.b_2 mediaPeriodId, x3.j_2 mediaLoadData) {

        }

        @Override
        public void m(List<g4.b_2> list) {

        }

        @Override
        public void R(d3_2 player, d3_2.c_2 events) {

        }

        @Override
        public void b0(t1_2 mediaItem, int i) {

        }

        @Override
        public void g(String s) {

        }

        @Override
        public void f0(int i, p_2.b_2 mediaPeriodId, x3.i_2 loadEventInfo, x3.j_2 mediaLoadData) {

        }

        @Override
        public void F(boolean b) {

        }

        @Override
        public void d0(int i, p_2.b_2 mediaPeriodId, x3.i_2 loadEventInfo, x3.j_2 mediaLoadData, IOException e, boolean wasCanceled) {

        }

        @Override
        public void k0(PlaybackException error) {

        }

        @Override
        public void E(f4 tracks) {

        }

        @Override
        public void N(com.google.android.exoplayer2.o_2 metadata) {

        }

        @Override
        public void l(n3.a_2 metadata) {

        }

        @Override
        public void m0(boolean isLoading) {
            // the logic that start & stop progress callbacks
            if (isLoading){
                startProgressCallbacks();
            }else{
                stopProgressCallbacksAll();
            }
        }

        @Override
        public void S(int i, p_2.b_2 mediaPeriodId, x3.i_2 loadEventInfo, x3.j_2 mediaLoadData) {

        }

        @Override
        public void h0(int width, int height) {

        }

        @Override
        public void c(Exception e) {

        }

        @Override
        public void z(d3_2.e_2 oldPosition, d3_2.e_2 newPosition, int reason) {

        }

        @Override
        public void M(m1_2 format) {

        }

        @Override
        public void o(int state) {

        }

        @Override
        public void D(int i, p_2.b_2 mediaPeriodId, x3.j_2 mediaLoadData) {

        }

        @Override
        public void q(Exception e) {

        }

        @Override
        public void w(w2.e_2 counters) {

        }

        @Override
        public void J(m1_2 format) {

        }

        @Override
        public void C(int state) {

        }

        @Override
        public void K(a4_2 timeline, int reason) {

        }

        @Override
        public void Q(boolean b) {

        }
    }


    public void clearSeekBars() {
        this.seekBar = null;
        this.secondSeekBar = null;
    }

    public long getCurrentPosition(){
        return exoPlayer.c0();
    }

    public String getIntroduction2(){
        return introduction;
    }

    public int[] d() {
        return new int[0];
    }

    public p_2.a_2 f(com.google.android.exoplayer2.upstream.i_2 loadErrorHandlingPolicy) {
        return null;
    }

    public p_2.a_2 g(x2.o_2 drmSessionManagerProvider) {
        return null;
    }

    public p_2.a_2 b(s4.g_2.a_2 drmSessionManagerProvider) {
        return x3.m_2.a(this, drmSessionManagerProvider);
    }

    public interface PlaybackCallbacks {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onPlaybackError(Exception error);

        void onFirstFrame(Surface surface);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

}
