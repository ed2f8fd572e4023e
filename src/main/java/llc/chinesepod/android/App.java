/*
 * Application subclass that holds state for the whole process: a static instance, the greenDAO
 * session, user preferences and settings, the current lesson, the play queue and a LessonPlayer
 * built on demand. onCreate wires this up in a fixed order: lifecycle callbacks for foreground
 * tracking, the Cast context, the static instance, preferences and startup helpers, the
 * orientation and activity-count callbacks, then the database, usage upload and background job.
 * Other code reaches this state through getInstance and the setters and getters. trackEvent and
 * updateLessonDetail dereference daoSession, which stays null if initDatabase failed. Playback
 * goes either through a media service picked by API level or through a separate ExoPlayer that
 * plays single URLs.
 */
package llc.chinesepod.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import app.player.LessonPlayer;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.gms.cast.framework.CastContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.db.DaoMaster;
import llc.chinesepod.android.db.DaoSession;
import llc.chinesepod.android.db.LessonDetailDBDao;
import llc.chinesepod.android.db.UsageDayDao;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.db.model.UserLog;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.service.MediaPlayerService;
import llc.chinesepod.android.service.NewMediaPlayerService;
import llc.chinesepod.android.utils.DictionaryPack;
import llc.chinesepod.android.utils.JobSchedulerHelper;
import llc.chinesepod.android.utils.InstallReferrerHelper;
import llc.chinesepod.android.utils.UserPreferences;
import llc.chinesepod.android.utils.AppSettings;
import llc.chinesepod.android.utils.ContentLoader;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.SyncDeckWords;
import llc.chinesepod.android.utils.UsageTracker;
import llc.chinesepod.android.utils.PlayBadgeOverlay;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.query.QueryBuilder;

import io.reactivex.disposables.Disposable;

public class App extends MultiDexApplication {
    /**
     * Set in onCreate and left null if CastContext.getSharedInstance threw there; read through
     * getCastContext.
     */
    CastContext castContext;
    /**
     * Assigned only in onCreate, after the Cast setup, so getInstance returns null before that
     * point.
     */
    private static App instance;
    /**
     * Separate from the LessonPlayer; built on the first playAudio call and reused for every later
     * clip.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Only the map reference is volatile, so a newly assigned map is visible to other threads, but
     * changes made inside a shared map are not covered by it.
     */
    public static volatile Map<String, List<String>> tagLessonIds;
    public static volatile Map<String, List<String>> tagLessonNames;
    private LibraryLesson currentLesson;
    private LessonPlayer player;
    /**
     * Built in onCreate from the base context; createPlayer, persist and trackEvent all need it to
     * be set first.
     */
    public UserPreferences appComponent;
    public AppSettings appSettings;
    private DaoSession daoSession;
    private LessonActivity lessonActivity;
    /**
     * Derived from queueSource by getCachedQueue; setLessonList resets it to null so the next read
     * rebuilds it.
     */
    private List<JsonObject> cachedQueue;
    /**
     * Set true by createPlayer and false by releasePlayer.
     */
    public boolean playerCreated = false;

    /**
     * Counts activities between onStart and onStop; it is static and changed only from lifecycle
     * callbacks, which run on the main thread.
     */
    private static int startedActivityCount = 0;

    public static App getInstance() {
        return instance;
    }

    /**
     * For example, A starts (1), B starts (2) and A stops (1): this still returns true, and it
     * turns false only when B stops too.
     */
    public static boolean isInForeground() {
        return startedActivityCount > 0;
    }

    /**
     * Matched against getClass().getSimpleName(), so entries must be simple class names, not
     * qualified ones; the repeated AppFeedbackActivity collapses into one set entry.
     */
    public static final Set<String> portraitActivityNames = new HashSet<>(Arrays.asList(
            "LessonHistoryActivity",
            "LoginViaBrowserActivity",
            "SignupActivity",
            "HelpDetailActivity",
            "AppFeedbackActivity",
            "HelpActivity",
            "DownloadManagerActivity",
            "SubscriptionActivity",
            "ReferralActivity",
            "PreferenceActivity",
            "AboutActivity",
            "FlashcardActivity",
            "DeckActivity",
            "CoursesActivity",
            "ForgotPasswordActivity",
            "LoginActivity",
            "StartActivity",
            "ListenActivity",
            "ListenPlayerActivity",
            "RecapActivity",
            "WriteActivity",
            "SplashActivity",
            "PreloadSettingsActivity",
            "AppFeedbackActivity"
    ));

    /**
     * Keeps startedActivityCount in step with start and stop, and forwards resume and pause events
     * to PlayBadgeOverlay.
     */
    private void registerActivityTracking() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                startedActivityCount++;
            }
            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                startedActivityCount--;
            }
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                PlayBadgeOverlay.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                PlayBadgeOverlay.onActivityPaused(activity);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Destruction goes to the same PlayBadgeOverlay handler as a pause, so an activity
                // destroyed without a separate pause is still reported.
                PlayBadgeOverlay.onActivityPaused(activity);
            }

            @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

        });
    }

    /**
     * Disposed in onTerminate when it is set and not yet disposed.
     */
    Disposable downloadManager;

    public String source = "";

    /**
     * Private copy of the list given to setLessonList; getCachedQueue reads it.
     */
    private List<LibraryLesson> queueSource;

    /**
     * Any exception is only logged, which leaves daoSession null for the rest of the process, so
     * every later DAO call through this class throws.
     */
    private void initDatabase() {
        try {
            // A schema upgrade adds the missing tables and keeps the stored rows.
            DaoMaster.OpenHelper openHelper = new DaoMaster.OpenHelper(this, "ChinesePodDB") {
                @Override
                public void onUpgrade(Database db, int oldVersion, int newVersion) {
                    DaoMaster.createAllTables(db, true);
                }
            };
            SQLiteDatabase sqLiteDatabase = openHelper.getWritableDatabase();
            // 手动创建其他表
            UsageDayDao.createTable(new StandardDatabase(sqLiteDatabase), true);
            // The session wraps the same SQLiteDatabase that the UsageDay table was created on, so
            // both use one connection.
            DaoMaster daoMaster = new DaoMaster(sqLiteDatabase);
            daoSession = daoMaster.newSession();
        } catch (Exception e) {
            LoggerKt.printLog(e, Log.ERROR, "database", "");
        }
    }

    private void initExoPlayer() {
        // The true passed with the audio attributes lets ExoPlayer handle audio focus itself for
        // these clips.
        exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this)).setLoadControl(new DefaultLoadControl())
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(1)
                        .setContentType(2).build(), true).build();
    }

    /**
     * smallestScreenWidthDp does not change with rotation, so a phone 411 dp wide stays false in
     * landscape, while a 600 dp device is true.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
    }

    /**
     * Forces portrait only on non-tablets and only for activities listed in portraitActivityNames;
     * the API-level split makes each activity pass through lockPortraitIfNeeded once.
     */
    private void registerOrientationCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            private void lockPortraitIfNeeded(@NonNull Activity activity) {
                if (isTablet(activity)) return;

                String name = activity.getClass().getSimpleName();
                if (portraitActivityNames.contains(name)
                        && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            // Runs before the activity's onCreate
            @Override
            public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                lockPortraitIfNeeded(activity);
            }

            // onActivityPreCreated is only called from API 29 on
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // On API 29 and later, onActivityPreCreated has already locked the orientation, so
                // this guard prevents a second call.
                if (android.os.Build.VERSION.SDK_INT < 29) {
                    lockPortraitIfNeeded(activity);
                }
            }

            @Override public void onActivityStarted(@NonNull Activity activity) {}
            @Override public void onActivityResumed(@NonNull Activity activity) {}
            @Override public void onActivityPaused(@NonNull Activity activity) {}
            @Override public void onActivityStopped(@NonNull Activity activity) {}
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
            @Override public void onActivityDestroyed(@NonNull Activity activity) {}
        });
    }

    /**
     * Does nothing when a player exists; it needs appComponent from onCreate because the player is
     * built with it.
     */
    private void createPlayer() {
        if (player == null) {
            player = new LessonPlayer(getApplicationContext(), appComponent);
            playerCreated = true;
        }
    }

    /**
     * Clears the field before releasing, so once this returns, even if release2 threw, the next
     * getPlayer builds a fresh player instead of handing out the released one.
     */
    public void releasePlayer() {
        LessonPlayer playerToRelease = player;
        player = null;
        playerCreated = false;
        if (playerToRelease == null) return;
        try {
            playerToRelease.release2();
        } catch (Exception e) {
            android.util.Log.w("App", "releasePlayer: " + e);
        }
    }

    /**
     * Stores a deep copy made by a Gson round trip, so later edits to the caller's object do not
     * show here; only fields Gson serialises survive, and a null lesson stores null.
     */
    public void setCurrentLesson(LibraryLesson lesson) {
        String json = new Gson().toJson(lesson);
        this.currentLesson = new Gson().fromJson(json, llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson.class);
    }
    /**
     * Replaces the reference without releasing the previous player and without changing
     * playerCreated.
     */
    public void setPlayer(LessonPlayer player) {
        this.player = player;
    }

    /**
     * The icon is drawn at 24 dp and tinted with the colour int passed as colors.
     */
    public void setIconButton(ImageButton button, IIcon icon, int colors) {
        IconicsDrawable drawable = new IconicsDrawable(this).icon(icon).color(colors).sizeDp(24);
        button.setImageDrawable(drawable);
    }
    public void setLessonActivity(LessonActivity lessonActivity) {
        this.lessonActivity = lessonActivity;
    }
    /**
     * Copy set by setQueue; kept apart from queueSource, which feeds getCachedQueue.
     */
    private List<LibraryLesson> queue;

    /**
     * Copies the list so later edits by the caller do not change the source, and drops cachedQueue
     * so the next getCachedQueue call rebuilds it from the new list.
     */
    public void setLessonList(List<LibraryLesson> list) {
        if (list == null) {
            queueSource = null;
        } else {
            queueSource = new ArrayList<>(list);
        }

        cachedQueue = null;
    }
    private String playlistName;
    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }
    /** Writes the preferences staged for the new queue. */
    public void persist() {
        appComponent.saveChanges();
    }
    /**
     * Starts as the four-letter text "null", not a null reference, so getSourceName returns null
     * only after setSourceName(null).
     */
    private String sourceName = "null";
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }
    /**
     * A null list throws NullPointerException at the first size() call; the copy keeps the queue
     * apart from the caller's list.
     */
    public void setQueue(List<LibraryLesson> lessonList) {
        Log.d("LessonActivity", "******************* APP setQueueList ******************** ");
        Log.d("LessonActivity", "App setQueueList og size" + "   :   " + lessonList.size());
        this.queue = new ArrayList<>(lessonList);
        Log.d("LessonActivity", "App setQueueList after size" + "   :   " + queue.size());
        for (int i = 0; i < queue.size(); i++){
        }
        Log.d("LessonActivity", "******************* APP setQueueList ******************** ");
    }
    private HashMap<String, String> cache;
    /**
     * Dispatches on the ending of value.toString(): each matching ending inserts one UserLog row
     * through daoSession, and the four play endings also bump a UsageTracker counter. No ending is
     * a suffix of another, so at most one branch runs per call. For example, value "Lesson" with
     * v3_id "123" records "play_audio" and stores type "audio play" with remark "123". A null
     * value throws at once, and customParameters must be non-null whenever a branch runs.
     */
    public void trackEvent(String eventName, Object value, Hashtable<String, String> customParameters) {
        String symbol = value.toString();
        Log.d("180c", "[TrackEvents]" + " " + eventName + ":" + symbol);

        if (symbol.endsWith("Video")) {
            UsageTracker.recordCount(this, "play_video");
            AbstractDao abstractDao = daoSession.getUserLogDao();
            UserLog userLog = new UserLog();
            userLog.setSessionid(appComponent.getSessionToken());
            userLog.setType("video play");
            userLog.setContent("");

            // A missing v3_id leaves the remark null; the row is still inserted.
            userLog.setRemark((String) customParameters.get("v3_id"));
            userLog.setTime(System.currentTimeMillis());
            abstractDao.insert(userLog);
        }
        if (symbol.endsWith("Lesson")) {
            UsageTracker.recordCount(this, "play_audio");
            AbstractDao abstractDao = daoSession.getUserLogDao();
            UserLog userLog = new UserLog();
            userLog.setSessionid(appComponent.getSessionToken());
            userLog.setType("audio play");
            userLog.setContent("");

            userLog.setRemark((String) customParameters.get("v3_id"));
            userLog.setTime(System.currentTimeMillis());
            abstractDao.insert(userLog);
        }
        if (symbol.endsWith("Dialogue")) {
            UsageTracker.recordCount(this, "play_dialogue");
            AbstractDao abstractDao = daoSession.getUserLogDao();
            UserLog userLog = new UserLog();
            userLog.setSessionid(appComponent.getSessionToken());
            userLog.setType("dialogue play");
            userLog.setContent("");

            userLog.setRemark((String) customParameters.get("v3_id"));
            userLog.setTime(System.currentTimeMillis());
            abstractDao.insert(userLog);
        }
        if (symbol.endsWith("Vocabulary")) {
            UsageTracker.recordCount(this, "play_vocab");
            AbstractDao abstractDao = daoSession.getUserLogDao();
            UserLog userLog = new UserLog();
            userLog.setSessionid(appComponent.getSessionToken());
            userLog.setType("vocab review play");
            userLog.setContent("");

            userLog.setRemark((String) customParameters.get("v3_id"));
            userLog.setTime(System.currentTimeMillis());
            abstractDao.insert(userLog);
        }

        if (symbol.endsWith("LessonActivity")) {
            AbstractDao abstractDao = daoSession.getUserLogDao();
            UserLog userLog = new UserLog();
            userLog.setSessionid(appComponent.getSessionToken());
            userLog.setType("initViews:LessonActivity");
            userLog.setContent("");
            userLog.setRemark((String) customParameters.get("v3_id"));
            userLog.setTime(System.currentTimeMillis());
            abstractDao.insert(userLog);
        }

        // The ending includes the closing brace, so only text ending in "btn_back}" matches; plain
        // "btn_back" does not.
        if (symbol.endsWith("btn_back}")) {
            AbstractDao abstractDao = daoSession.getUserLogDao();
            UserLog userLog = new UserLog();
            userLog.setSessionid(appComponent.getSessionToken());
            userLog.setType("back_arrow");
            userLog.setContent("");
            userLog.setRemark((String) customParameters.get("v3_id"));
            userLog.setTime(System.currentTimeMillis());
            abstractDao.insert(userLog);
        }

        // Unlike the other branches, this one stores the event name as the type and the Exception
        // parameter as the content, and packs device details and the tag and message parameters
        // into the remark.
        if (symbol.endsWith("exception"))  {
            AbstractDao abstractDao = daoSession.getUserLogDao();
            UserLog userLog = new UserLog();
            userLog.setSessionid(appComponent.getSessionToken());
            userLog.setType(eventName);
            userLog.setContent((String) customParameters.get("Exception"));
            String model = android.os.Build.MODEL; // 手机型号
            String brand = android.os.Build.BRAND;// 手机厂商

            // If the package lookup fails, versionName stays empty and the row is still written.
            String versionName = "";
            try {
                PackageManager packageManager = this.getPackageManager();
                PackageInfo packageInfo;
                packageInfo = packageManager.getPackageInfo(
                        this.getPackageName(),
                        0
                );
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The remark comes out as "brand : X\nmodel : Y\nversionName : V\n[tag] - message"; a
            // missing tag, message or versionName is printed as the text "null".
            userLog.setRemark("brand : " + brand + "\n" + "model : " + model + "\nversionName : " + versionName + "\n" + "[" + customParameters.get("tag") + "]" + " - " + customParameters.get("message"));
            userLog.setTime(System.currentTimeMillis());
            abstractDao.insert(userLog);
        }
    }

    /**
     * Only updates an existing LessonDetailDB row whose V3_id equals lesson.getId() and never
     * inserts one. A null lesson or no matching row does nothing, and when several rows match,
     * only the first one returned is changed.
     */
    public void updateLessonDetail(LibraryLesson lesson, String mediaType, Long mediaProgress, Long mediaLength, int mediaStatus, String mediaUrl) {

        AbstractDao lessonDetailDBDao = daoSession.getLessonDetailDBDao();

        // 通过课id获取该课数据
        if (lesson != null) {
            QueryBuilder<LessonDetailDB> lessonDetailDBQueryBuilder = lessonDetailDBDao.queryBuilder();
            List<LessonDetailDB> list = lessonDetailDBQueryBuilder.where(LessonDetailDBDao.Properties.V3_id.eq(lesson.getId())).list();

            if (list.size() > 0) {
                LessonDetailDB lessonDetailDB = list.get(0);
                lessonDetailDB.setMedia_status(mediaStatus);
                lessonDetailDB.setMedia_progress(mediaProgress);
                lessonDetailDB.setMedia_length(mediaLength);
                lessonDetailDB.setLast_play(mediaType);
                // A null mediaType throws here; the play URL is stored only for "Video", so other
                // media types keep the URL already saved.
                if (mediaType.equals("Video")) {
                    lessonDetailDB.setLast_pkay_url(mediaUrl);
                }
                lessonDetailDBDao.update(lessonDetailDB);
            }
        }

    }
    /**
     * Picks the service by API level in the same way as startPlaybackService, and does nothing
     * unless that service is listed as running. It then calls stopService and also stops the
     * static instance directly when one is set.
     */
    public void stopMediaServices() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (isServiceRunning(NewMediaPlayerService.class)) {
                Log.d("serviceTest", "in Running, to be cancel");
                getApplicationContext().stopService(new Intent(getApplicationContext(), NewMediaPlayerService.class));
                NewMediaPlayerService rnService = NewMediaPlayerService.Companion.getInstance();
                if (rnService != null) {
                    rnService.stopSelf();
                }
            }
        } else {
            if (isServiceRunning(MediaPlayerService.class)) {
                Log.d("serviceTest", "in Running, to be cancel");
                getApplicationContext().stopService(new Intent(getApplicationContext(), MediaPlayerService.class));
                MediaPlayerService rnService = MediaPlayerService.instance;
                if (rnService != null) {
                    rnService.stopPlayback();
                }
            }
        }
    }
    /**
     * Rounds dp times the display density; for example, 24 dp at density 2.75 gives 66 px and 10
     * dp at 1.5 gives 15 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Called by CacheClearingCallbacks when its started count falls back to zero; it cancels the
     * background job that onEnterForeground and onCreate schedule.
     */
    public void onEnterBackground(Activity activity) {
        Log.d("hk180c", "enterBackground......" + activity.toString());
        SyncDeckWords.startSync(this);
        UsageTracker.flushUsage(this);
        JobSchedulerHelper.INSTANCE.cancelBackgroundJob(this);
    }

    /**
     * Called when the first activity starts; on a cold launch the job is therefore scheduled both
     * here and in onCreate.
     */
    public void onEnterForeground(Activity activity) {
        Log.d("hk180c", "enterForeground......" + activity.toString());
        UsageTracker.checkDailyUsage(this);
        JobSchedulerHelper.INSTANCE.scheduleBackgroundJob(this);
    }

    /**
     * If creation in onCreate threw, the field stays null and each call asks
     * CastContext.getSharedInstance again without storing the result.
     */
    public CastContext getCastContext() {
        return this.castContext == null ? CastContext.getSharedInstance(this) : this.castContext;
    }

    public LibraryLesson getCurrentLesson() {
        return this.currentLesson;
    }
    /**
     * Rebuilds the player on demand, so after releasePlayer callers get a new instance rather than
     * null.
     */
    public LessonPlayer getPlayer() {
        if (this.player == null) createPlayer();
        return this.player;
    }
    /**
     * Null when initDatabase failed.
     */
    public DaoSession getDaoSession() {
        return this.daoSession;
    }
    /**
     * Returns the last activity passed to setLessonActivity; nothing in this class clears it.
     */
    public LessonActivity getLessonActivity() {
        return this.lessonActivity;
    }

    /**
     * Converts the stored LibraryLesson list into JsonObject items through JSON once, then reuses
     * the result until setLessonList is called again. Returns null when no source list is set.
     */
    public List<JsonObject> getCachedQueue() {
        if (cachedQueue == null && queueSource != null) {
            String str = new Gson().toJson(queueSource);
            // The anonymous TypeToken subclass captures the generic type List<JsonObject>, which a
            // plain class literal cannot express for Gson.
            java.lang.reflect.Type listType = new TypeToken<List<JsonObject>>() {}.getType();
            cachedQueue = new Gson().fromJson(str, listType);
        }

        return cachedQueue;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    /**
     * Runs before any activity exists, so every callback registered here sees each later activity
     * from its first lifecycle event.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any activity starts, so its count begins at zero and the first
        // activity start triggers onEnterForeground.
        registerActivityLifecycleCallbacks(new CacheClearingCallbacks());
        DictionaryPack.resumePendingDownload(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        this.cache = new HashMap<>();

        try {
            this.castContext = CastContext.getSharedInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Code called earlier in this method, such as DictionaryPack.resumePendingDownload, is
        // handed this directly, but getInstance returns null until this line runs.
        App.instance = this;
        // Uses the base context; appComponent must exist before createPlayer, persist or
        // trackEvent are reached.
        appComponent = new UserPreferences(getBaseContext());
        appSettings = new AppSettings(this);
        InstallReferrerHelper.requestInstallReferrer(this);
        ContentLoader.preload(this);
        registerOrientationCallbacks();
        registerActivityTracking();
        initDatabase();
        // 补传前面没传完的usage
        UsageTracker.uploadPreviousDays(this);
        // First scheduling of the background job; onEnterForeground schedules it again and
        // onEnterBackground cancels it.
        JobSchedulerHelper.INSTANCE.scheduleBackgroundJob(this);
        Log.d("isTV", "is TV" + "   :   " + isTelevision());
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, not on production
        // devices, so this cleanup does not run on ordinary devices.
        super.onTerminate();
        SyncDeckWords.clearDisposables();
        if (downloadManager != null && !downloadManager.isDisposed()) {
            downloadManager.dispose();
        }
    }

    public List<LibraryLesson> getQueue() {
        return this.queue;
    }

    /**
     * Matches the fully qualified class name against getRunningServices; since API 26 that call
     * lists only the caller's own services, which covers the services of this app checked here.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * True when any one of the three TV-related system features is present; onCreate only logs the
     * result.
     */
    public boolean isTelevision() {
        return getPackageManager().hasSystemFeature("android.hardware.type.television")
                || getPackageManager().hasSystemFeature("android.software.leanback_only")
                || getPackageManager().hasSystemFeature("android.software.leanback");
    }

    /**
     * On API 26 and later it uses startForegroundService, which requires the service to call
     * startForeground soon after starting; older versions use startService. Both send the action
     * "action_play". An IllegalStateException, raised for example when the platform refuses the
     * start, is printed and ignored, as is any other exception.
     */
    public void startPlaybackService() {
        try {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Log.d("serviceTest", "startForegroundService");
                Intent foregroundIntent = new Intent(getApplicationContext(), NewMediaPlayerService.class);
                foregroundIntent.setAction("action_play");
                startForegroundService(foregroundIntent);


            } else {
                Log.d("serviceTest", "startService");
                Intent mediaIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
                mediaIntent.setAction("action_play");
                startService(mediaIntent);
            }
        } catch(java.lang.IllegalStateException ex){
            ex.printStackTrace();
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Replaces whatever item the shared ExoPlayer holds with this single URL and starts playing
     * once it is ready. A null URL makes Uri.parse throw and ends in the catch with the "Uri is
     * null" toast, while an empty or malformed string fails isValidUrl and takes the else branch.
     */
    public void playAudio(String audioUrl) {
        try {
            if (this.exoPlayer == null) initExoPlayer();
            Uri uri = Uri.parse(audioUrl);

            if (URLUtil.isValidUrl(audioUrl)) {
                // Create a data source factory.
                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                // Create new MediaItem.
                MediaItem mediaItem = MediaItem.fromUri(uri);
                this.exoPlayer.setMediaItem(mediaItem);
                this.exoPlayer.prepare();
                this.exoPlayer.setPlayWhenReady(true);
            } else {
                LoggerKt.printLog(new Exception("vocabulary, dialogue or expansion audio link null"), Log.ERROR, "", "vocabulary, dialogue or expansion audio link null");
                Toast.makeText(this, "Audio resource null", Toast.LENGTH_SHORT).show();
            }
        } catch (java.lang.NullPointerException ex){
            ex.printStackTrace();
            LoggerKt.printLog(ex, Log.ERROR,"", "uri is null");
            Toast.makeText(this, "Uri is null", Toast.LENGTH_SHORT).show();
        }

    }
}
