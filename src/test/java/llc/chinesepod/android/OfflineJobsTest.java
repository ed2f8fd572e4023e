/*
 * Robolectric tests that drive the app's offline and playback screens against the ApiStandIn
 * server: lesson downloads through DownloadDialog, deleting files in the download manager, TV mode
 * and its cast queue, cache warm-up at start, the expiry job, recap, the listen service, the intro
 * video and preload-settings pairing. Each test gets a new server from startServer, which points
 * the API config at it, and stopServer ends any cast session before stopping it. Helpers sign a
 * user up and in, storing the tokens in app.appComponent, and find dialog rows and database rows
 * for the assertions. Some tests reset static fields of app classes by reflection through
 * setStatic and getStatic, because those statics outlive the app of an earlier test in the same
 * process.
 */
package llc.chinesepod.android;

import static llc.chinesepod.android.DataTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import api.ApiStandIn;
import run.Device;
import llc.chinesepod.android.activities.CoverFeatureVideoActivity;
import llc.chinesepod.android.activities.DownloadManagerActivity;
import llc.chinesepod.android.activities.ListenActivity;
import llc.chinesepod.android.activities.MainActivity;
import llc.chinesepod.android.activities.PreloadSettingsActivity;
import llc.chinesepod.android.activities.TVModeActivity;
import llc.chinesepod.android.service.ListenService;
import llc.chinesepod.android.utils.AppCache;
import llc.chinesepod.android.utils.AudioCache;
import llc.chinesepod.android.utils.CacheWarmer;
import llc.chinesepod.android.utils.ContentLoader;
import llc.chinesepod.android.activities.RecapActivity;
import llc.chinesepod.android.activities.RecapPlayerActivity;
import llc.chinesepod.android.models.chinesepod.lessons.LessonProgressRequest;
import llc.chinesepod.android.activities.StartActivity;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.LessonDetailDBDao;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.dialogs.DownloadDialog;
import llc.chinesepod.android.models.chinesepod.LoginRequest;
import llc.chinesepod.android.models.chinesepod.TokenResponse;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.service.BackgroundJobServiceK;
import llc.chinesepod.android.db.PlayListDBDao;
import llc.chinesepod.android.db.model.PlayListDB;
import llc.chinesepod.android.models.chinesepod.courses.Course;
import llc.chinesepod.android.utils.UserPreferences;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Every test runs on a 360 by 640 dp, xhdpi screen configuration, so layouts and list sizes are
 * the same from run to run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineJobsTest {

    /**
     * Created anew for each test; many assertions search its requests() log by substring, matching
     * method, path and status such as "GET /api/v1/user/info 200".
     */
    ApiStandIn server;
    App app;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start();
        // This must run before anything builds an API call, so that requests reach this test's
        // server.
        server.pointApiConfigHere();
        app = ApplicationProvider.getApplicationContext();
        Device.prepare();
    }

    @After
    public void stopServer() {
        // The cast framework's CastContext instance is shared across tests, so a session left open
        // here would still be current in the next test.
        castSessions().endCurrentSession(true);
        server.stop();
    }

    SessionManager castSessions() {
        // Each call goes to the same shared CastContext, so every test sees the same session
        // manager and the same current session.
        return CastContext.getSharedInstance(app).getSessionManager();
    }

    /** App starts the level maps' fetch before the stand-in is pointed at: fetch them again. */
    void loadLevelMaps() throws Exception {
        // The condition calls preload on every evaluation, so the fetch is tried again until both
        // static maps on App are set.
        waitFor(() -> {
            ContentLoader.preload(app);
            return App.tagLessonIds != null && App.tagLessonNames != null;
        });
    }

    void signIn(String email) throws Exception {
        // The signup response is not checked, so calling this again for an email that already has
        // an account only depends on the login that follows.
        ChinesePodAPIController<Object> api = new ChinesePodAPIController<>();
        api.getCP().signupWithPassword(email, "secret-pass-1", "Ola Offline", false, "android", new HashMap<>()).execute();
        // If login fails and the body is null, the next line throws a NullPointerException and the
        // test fails here.
        TokenResponse tokens = api.getCP().login(new LoginRequest(email, "secret-pass-1", "android")).execute().body();
        app.appComponent.setSessionToken(tokens.getToken());
        app.appComponent.setRefreshToken(tokens.getRefreshToken());
        // The tokens are persisted only by saveChanges; without it the app would not see the new
        // session.
        app.appComponent.saveChanges();
    }

    /** Opens the download dialog for a lesson the way the lessons tab does. */
    DownloadDialog openDownloadDialog(LibraryLesson lesson, Course course, LibraryLesson pending) throws Exception {
        // This signs in again even when the caller already has, so the dialog always runs for a
        // signed-in user.
        signIn("dora@example.org");
        // The activity is used only as a host for the fragment manager; its own screen is not
        // checked here.
        AppCompatActivity host = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        DownloadDialog dialog = DownloadDialog.newInstance();
        dialog.setApp(app);
        dialog.setSelectedLesson(lesson);
        dialog.setPendingLesson(pending);
        dialog.setCourse(course);
        // commit() is asynchronous, so the dialog is not shown yet when this returns.
        host.getSupportFragmentManager().beginTransaction().add(dialog, "download_dialogue").commit();
        // Waiting for the "Radio Quality Audio" row shows that the dialog is built and its track
        // rows are filled in, not just created.
        waitFor(() -> dialog.getDialog() != null && rowTitled(dialog, "Radio Quality Audio") != null);
        return dialog;
    }

    static View rowTitled(DownloadDialog dialog, String title) {
        // The caller must make sure getDialog() is not null; this throws a NullPointerException
        // while the dialog is not built.
        ViewGroup rows = dialog.getDialog().findViewById(R.id.dialog_download_container);
        // Only direct children of the container are scanned, and the first one whose title text
        // matches exactly is returned; a missing container or no match gives null.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.contentEquals(t.getText())) return rows.getChildAt(i);
        }
        return null;
    }

    LibraryLesson audioOnlyLesson() {
        // The first lesson whose "video" value is an empty string is chosen, so the result depends
        // on the order of server.lessons().
        for (com.google.gson.JsonObject o : server.lessons()) {
            if (o.get("video").getAsString().isEmpty()) return new Gson().fromJson(o, LibraryLesson.class);
        }
        // Failing here means the server's lesson data has no audio-only lesson, which the tests
        // that use this helper depend on.
        throw new AssertionError("no audio lesson");
    }

    LessonDetailDB rowOf(String id) {
        // The given id is matched against the V3_id column; unique() returns null when no row
        // matches, which the waits below rely on while a row is not yet written.
        return app.getDaoSession().getLessonDetailDBDao().queryBuilder()
                .where(LessonDetailDBDao.Properties.V3_id.eq(id)).unique();
    }

    @Test
    public void downloadDialogStoresTheLessonAndDownloadsTheCheckedTrackIntoTheAppsFiles() throws Exception {
        // as CoursesActivity opens it: a copy of the course lesson, the lesson itself, the course
        signIn("dora@example.org");
        // Course 301 is loaded from the server; its first lesson is the one being downloaded.
        Course course = new ChinesePodAPIController<>().getCP().viewCourse(301).execute().body();
        LibraryLesson pending = course.getLessons().get(0);
        // The selected lesson is a separate object built from the JSON of the course lesson's
        // inner lesson, not the same instance as pending.
        LibraryLesson lesson = new LibraryLesson(new Gson().toJsonTree(pending.getLesson()).getAsJsonObject());
        DownloadDialog dialog = openDownloadDialog(lesson, course, pending);
        assertNotNull(rowTitled(dialog, "High Quality Audio"));
        // Clicking the radio-quality row checks that track, and the positive button then starts
        // the download.
        rowTitled(dialog, "Radio Quality Audio").performClick();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The download runs in the background, so the test waits until the row exists and has a
        // lesson path before reading it.
        waitFor(() -> rowOf(lesson.getId()) != null && rowOf(lesson.getId()).getLessonPath() != null);
        File file = new File(rowOf(lesson.getId()).getLessonPath());
        assertTrue(file.exists() && file.length() > 0);
        // The file must be inside the app's external files folder.
        assertTrue(file.getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        // The request log must show that the lesson's mp3 was fetched from the server, by a name
        // built from its v3 id.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("lesson_" + lesson.getV3_id() + ".mp3")));
        // String.valueOf turns the toast's CharSequence, or a missing toast, into a String that
        // equals can compare.
        waitFor(() -> "Lesson Downloaded successfully".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The vocabulary is stored after the audio, so it gets its own wait.
        waitFor(() -> rowOf(lesson.getId()).getVocabulary_json_string() != null);
        // the course is marked offline
        PlayListDB playlist = app.getDaoSession().getPlayListDBDao().queryBuilder()
                .where(PlayListDBDao.Properties.Course_id.eq(301)).unique();
        // Downloading a lesson of the course must also store the course's playlist row as offline,
        // with the lesson's v3 id in its lesson list.
        assertTrue(playlist.getOffline());
        assertTrue(playlist.getLessons_json().contains(lesson.getV3_id()));
    }

    @Test
    public void downloadDialogOffersNoMissingMediaAndStartsNothingWhenSpaceIsShort() throws Exception {
        // The external files folder is reported as 100 blocks with none free or available, so any
        // download has too little space.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100, 0, 0);
        LibraryLesson lesson = audioOnlyLesson();
        // Without a course, the same lesson is passed as both the selected and the pending lesson.
        DownloadDialog dialog = openDownloadDialog(lesson, null, lesson);
        assertNull(rowTitled(dialog, "Video")); // a lesson without video offers no video row
        rowTitled(dialog, "Dialogue").performClick();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button closes the dialog; the wait covers the dialog being cleared or only
        // hidden.
        waitFor(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        // The row exists, since rowOf would otherwise return null and this would throw, but no
        // dialogue path is stored for it.
        assertNull(rowOf(lesson.getId()).getDialoguePath());
        // only the size probe reached the file
        assertEquals(1, server.requests().stream().filter(r -> r.contains("dialogue_" + lesson.getV3_id() + ".mp3")).count());
    }

    @Test
    public void downloadManagerListsDownloadsAndDeleteAllRemovesFilesAndPaths() throws Exception {
        // The download manager lists files from this folder; the path shown on screen is checked
        // below.
        File folder = new File(app.getExternalFilesDir(null), "Podcasts/LessonApp/");
        folder.mkdirs();
        // Two files of 3 and 2 bytes stand for lesson-one's normal and high-quality lesson audio.
        File mp3 = new File(folder, "v3id_0001_1_LESSON.mp3");
        try (FileOutputStream out = new FileOutputStream(mp3)) { out.write(new byte[]{1, 2, 3}); }
        File hq = new File(folder, "v3id_0001_2_HIGH_QUALITY_LESSON.mp3");
        try (FileOutputStream out = new FileOutputStream(hq)) { out.write(new byte[]{4, 5}); }
        // lesson-one holds two file paths and lesson-two only a dialogue path, which makes two
        // rows in the list.
        LessonDetailDB row = new LessonDetailDB();
        row.setV3_id("lesson-one");
        row.setTitle("Ordering Tea");
        row.setLessonPath(mp3.getAbsolutePath());
        row.setHigh_quality_mp3(hq.getAbsolutePath());
        app.getDaoSession().getLessonDetailDBDao().insert(row);
        File dialogue = new File(folder, "v3id_0002_DIALOGUE.mp3");
        dialogue.createNewFile();
        LessonDetailDB two = new LessonDetailDB();
        two.setV3_id("lesson-two");
        two.setTitle("Asking the Way");
        two.setDialoguePath(dialogue.getAbsolutePath());
        app.getDaoSession().getLessonDetailDBDao().insert(two);

        DownloadManagerActivity screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        // The list loads through main-thread work, so the looper is idled before the adapter is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(folder.getAbsolutePath(), ((TextView) screen.findViewById(R.id.dirPath)).getText().toString());
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(DataTest.shows(list, "Ordering Tea"));
        // one lesson: its option button, its file ticked, Delete
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.option_button).performClick();
        androidx.appcompat.app.AlertDialog files = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) files.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0).findViewWithTag('d').performClick();
        files.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialogue.exists());
        assertNull(rowOf("lesson-two").getDialoguePath());
        // lesson-two has no files left, so its row leaves the list while lesson-one's files are
        // kept.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(mp3.exists() && hq.exists());

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // "Delete all" from the toolbar menu opens a confirmation dialog, and its positive button
        // runs the deletion.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete_all, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Both of lesson-one's files are deleted, and both of its path columns are set to null.
        assertFalse(mp3.exists() || hq.exists());
        assertNull(rowOf("lesson-one").getLessonPath());
        assertNull(rowOf("lesson-one").getHigh_quality_mp3());
    }

    @Test
    public void tvModePlaysTheVideoLessonsAsOneRepeatingPlaylistAndCastsTheQueue() throws Exception {
        castSessions().endCurrentSession(true); // a session left open by an earlier test
        signIn("tina@example.org");
        // Counts the server's lessons whose "video" is not empty, for the size check below.
        long videos = server.lessons().stream().filter(o -> !o.get("video").getAsString().isEmpty()).count();
        TVModeActivity tv = Robolectric.buildActivity(TVModeActivity.class).setup().get();
        Player local = ((com.google.android.exoplayer2.ui.PlayerView) tv.findViewById(R.id.video_view)).getPlayer();
        waitFor(() -> local.getMediaItemCount() > 0);
        // The local playlist holds at most 15 videos; with 20 video lessons it has 15 items, with
        // 8 it has 8.
        assertEquals(Math.min(15, videos), local.getMediaItemCount());
        // REPEAT_MODE_ALL plays the list over again from the start after the last item.
        assertEquals(Player.REPEAT_MODE_ALL, local.getRepeatMode());
        assertTrue(local.getPlayWhenReady());

        // Starting a session while TV mode is playing must move the whole queue to the cast
        // device.
        castSessions().startSession(null);
        RemoteMediaClient device = castSessions().getCurrentCastSession().getRemoteMediaClient();
        assertEquals(local.getMediaItemCount(), device.getMediaQueue().getItemCount());
        // The device starts on the playlist's first item and streams it from this test's server.
        assertEquals(local.getMediaItemAt(0).localConfiguration.uri.toString(), device.getMediaInfo().getContentId());
        assertTrue(device.getMediaInfo().getContentId().startsWith(server.baseUrl()));
        // Local playback is paused once the cast device has the queue, and the cast controls are
        // shown.
        assertFalse(local.getPlayWhenReady());
        assertEquals(View.VISIBLE, tv.findViewById(R.id.cast_control_view).getVisibility());
    }

    @Test
    public void tvModeCastsThePlaylistToASessionStartedBeforeItLoads() throws Exception {
        castSessions().endCurrentSession(true);
        // screens of earlier tests still listen to the shared cast framework
        java.lang.reflect.Field listeners = SessionManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(castSessions())).clear();
        signIn("tom@example.org");
        // The session is started before TV mode exists, so the activity must find the running
        // session when its playlist loads rather than wait for a session-start event.
        castSessions().startSession(null);
        RemoteMediaClient device = castSessions().getCurrentCastSession().getRemoteMediaClient();
        TVModeActivity tv = Robolectric.buildActivity(TVModeActivity.class).setup().get();
        Player local = ((com.google.android.exoplayer2.ui.PlayerView) tv.findViewById(R.id.video_view)).getPlayer();
        waitFor(() -> local.getMediaItemCount() > 0);
        assertEquals(local.getMediaItemCount(), device.getMediaQueue().getItemCount());
        // Ends the session here as well as in stopServer, so the next test starts without one.
        castSessions().endCurrentSession(true);
    }

    @Test
    public void startWarmsLessonsCoursesAndAudioFromTheStandIn() throws Exception {
        // process-wide state of earlier tests: a warm-up run of an earlier test may still wait for
        // callbacks its main looper lost (supersede it and wake it); CacheWarmer skips a level it
        // started before; LessonInfo keeps the audio URLs of an earlier stand-in; AudioCache keeps
        // its cache in the files of an earlier test's app
        setStatic(CacheWarmer.class, "generation", (int) getStatic(CacheWarmer.class, "generation") + 1);
        Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("warmup")).forEach(Thread::interrupt);
        setStatic(CacheWarmer.class, "lastLevel", -2);
        ((java.util.Map<?, ?>) getStatic(llc.chinesepod.android.utils.LessonInfo.class, "memory")).clear();
        freshAudioCache();
        loadLevelMaps();
        // on Wi-Fi, where the audio preload runs by default
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        // Arguments: connected state, Wi-Fi type, subtype 0, available and connected.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, true));
        signIn("wendy@example.org");
        Robolectric.buildActivity(StartActivity.class).setup();
        // A negative level index is clamped to 0, so -1 reads the key "at_0"; the warm-up stores a
        // timestamp under that key when it finishes a level.
        int level = Math.max(0, new UserPreferences(app).getLevelIndex());
        waitFor(() -> app.getSharedPreferences("warmup", 0).getLong("at_" + level, 0) > 0);
        // The warm-up must fetch the latest lessons, the latest courses and cover images, and then
        // at least one mp3.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v1/lessons/latest")));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v1/courses/latest")));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("cover_")));
        waitFor(() -> server.requests().stream().anyMatch(r -> r.contains(".mp3")));
    }

    @Test
    public void expiryJobRefreshesAnExpiredPremiumAccountAndFinishes() throws Exception {
        signIn("ola@example.org");
        // Makes the signed-in user a premium account whose subscription expiry is already past.
        app.appComponent.setAccountType(1);
        app.appComponent.setSubscriptionExpiry("2001-01-01");
        app.appComponent.saveChanges();
        // the job App schedules at its start
        android.app.job.JobInfo job = app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(933);
        assertEquals(BackgroundJobServiceK.class.getName(), job.getService().getClassName());
        BackgroundJobServiceK service = Robolectric.buildService(BackgroundJobServiceK.class).create().get();
        JobParameters params = jobParameters();
        // onStartJob returns true when the work goes on in the background, so the test then waits
        // for jobFinished.
        assertTrue(service.onStartJob(params));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        // After the refresh the account type is 0, and the log shows a successful user-info
        // request.
        assertEquals(0, app.appComponent.getAccountType());
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v1/user/info 200")));
    }

    @Test
    public void recapListsTheLevelAndOpensTheLastStudiedLessonsRecapInThePlayer() throws Exception {
        signIn("rita@example.org");
        LibraryLesson lesson = audioOnlyLesson();
        // Records progress on the audio-only lesson so that it becomes the last studied one that
        // RecapActivity opens.
        new ChinesePodAPIController<>().getCP().updateLessonProgress(
                new LessonProgressRequest(lesson.getId(), "lesson", 40, 0L, 60)).execute();
        loadLevelMaps();
        RecapActivity recap = Robolectric.buildActivity(RecapActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = recap.findViewById(R.id.rv_recap);
        // A one-item array lets the lambda store the intent it found, since lambdas can only
        // capture effectively final locals.
        android.content.Intent[] next = new android.content.Intent[1];
        waitFor(() -> (next[0] = shadowOf(recap).getNextStartedActivity()) != null);
        assertTrue(list.getAdapter().getItemCount() > 0);
        assertEquals(RecapPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(lesson.getV3_id(), next[0].getStringExtra("recap_id"));

        RecapPlayerActivity player = Robolectric.buildActivity(RecapPlayerActivity.class, next[0]).setup().get();
        // The condition is an exact count of two successful recap requests, so a third before it
        // is checked would keep it false.
        waitFor(() -> server.requests().stream().filter(r -> r.startsWith("GET /app/recap/" + lesson.getV3_id() + " 200")).count() == 2);
        // Runs 500 ms of delayed main-thread work before the error view is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.GONE, player.findViewById(R.id.tv_recap_player_error).getVisibility());
        // the recap's audio plays and its first slide is loaded
        waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("/recap/" + lesson.getV3_id() + ".mp3 2")));
        waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("/recap/slide-1.png 2")));
    }

    @Test
    public void listenPlaysTheLevelsLessonsThroughTheServiceAndItsNotificationActions() throws Exception {
        loadLevelMaps();
        // Continuous listening is turned on before the screen starts, so it starts the service
        // with "listen_play".
        app.appComponent.setListenContinuous(true);
        app.appComponent.saveChanges();
        ListenActivity listen = Robolectric.buildActivity(ListenActivity.class).setup().get();
        android.content.Intent[] play = new android.content.Intent[1];
        waitFor(() -> (play[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals("listen_play", play[0].getAction());
        androidx.recyclerview.widget.RecyclerView list = listen.findViewById(R.id.rv_listen);
        assertTrue(list.getAdapter().getItemCount() > 0);

        org.robolectric.android.controller.ServiceController<ListenService> started =
                Robolectric.buildService(ListenService.class, play[0]).create().startCommand(0, 1);
        ListenService service = started.get();
        assertEquals(0, ListenService.getCurrentIndex());
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must carry four actions.
        assertEquals(4, shown.actions.length);
        assertEquals(ListenService.getPlaylist().get(0).title, ListenService.getCurrentLesson().title);
        // tapping the running lesson opens the full player on it
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The main looper is idled before this, so the list's view holders exist when position 0
        // is read.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listen_row).performClick();
        llc.chinesepod.android.activities.ListenPlayerActivity full = Robolectric.buildActivity(
                llc.chinesepod.android.activities.ListenPlayerActivity.class, shadowOf(listen).getNextStartedActivity()).setup().get();
        assertTrue(DataTest.shows(full.findViewById(R.id.ll_listen_player), ListenService.getCurrentLesson().title));
        // "listen_next" moves one step and wraps around: with 5 items the index goes from 0 to 1,
        // with 1 item 1 % 1 gives 0.
        service.onStartCommand(new android.content.Intent("listen_next"), 0, 2);
        assertEquals(1 % ListenService.getPlaylist().size(), ListenService.getCurrentIndex());
        service.onStartCommand(new android.content.Intent("listen_stop"), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the controller ends the service's lifecycle in the test process.
        started.destroy(); // as Android does after stopSelf, so no running service is left behind
    }

    /** After a failed start-up fetch of the level maps, the first retry lists the lessons. */
    @Test
    public void listenRetryAfterAFailedStartWaitsForTheFreshMaps() throws Exception {
        // App's own fetch went to no stand-in; a new user has no maps an earlier test fetched
        waitFor(() -> { try { return !(boolean) getStatic(ContentLoader.class, "fetchInProgress"); } catch (Exception e) { throw new AssertionError(e); } });
        // Clearing the map makes the screen start without level maps, so it shows its error and
        // retry view.
        App.tagLessonIds = null;
        ListenActivity listen = Robolectric.buildActivity(ListenActivity.class).setup().get();
        TextView retry = listen.findViewById(R.id.tv_listen_error);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        retry.performClick();
        waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) listen.findViewById(R.id.rv_listen)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void introVideoPlaysTheKeyMainActivityFetched() throws Exception {
        // Cleared first so the wait sees a key set by this MainActivity and not one left over from
        // an earlier test.
        AppCache.selectedKey = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> AppCache.selectedKey != null);
        CoverFeatureVideoActivity cover = Robolectric.buildActivity(CoverFeatureVideoActivity.class).setup().get();
        com.google.android.exoplayer2.ui.PlayerView view = cover.findViewById(R.id.video_view);
        // The intro screen plays exactly the URI MainActivity stored, and that URI is on this
        // test's server.
        assertEquals(AppCache.selectedKey, view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(AppCache.selectedKey.startsWith(server.baseUrl()));
    }

    @Test
    public void preloadSettingsPairsTheDeviceWithABrowserCode() throws Exception {
        // Only signs up; no tokens are stored, so the device is signed in through the pairing
        // below.
        new ChinesePodAPIController<>().getCP().signupWithPassword("pia@example.org", "secret-pass-1", "Pia", false, "android", new HashMap<>()).execute();
        PreloadSettingsActivity screen = Robolectric.buildActivity(PreloadSettingsActivity.class).setup().get();
        TextView code = screen.findViewById(R.id.tv_connect_code);
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("POST /api/v1/connect/start 200")));
        // Confirming the code shown on screen, for the new account, must sign the device in as
        // that user.
        assertTrue(server.pairCode(code.getText().toString(), "pia@example.org"));
        waitFor(() -> "pia@example.org".equals(app.appComponent.getEmail()));
        waitFor(() -> screen.getString(R.string.settings_connected).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, screen.findViewById(R.id.section_connect).getVisibility());

        // signed in: a size and media choice is stored, sizes the audio cache and goes to the account
        freshAudioCache();
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v1/android/settings 200")));
        ((android.widget.SeekBar) screen.findViewById(R.id.sb_preload_mb)).setProgress(190);
        screen.findViewById(R.id.btn_media_audio).performClick();
        assertEquals("audio", app.appComponent.getPreloadMedia());
        // The (Object) cast makes assertEquals compare two boxed Longs through its Object
        // overload.
        assertEquals((Object) 200_000_000L, getStatic(AudioCache.class, "cacheSizeBytes"));
        waitFor(() -> DataTest.shows(screen.findViewById(R.id.tv_preload_saved), screen.getString(R.string.settings_saved_account)));
        ChinesePodAPIController<?> api = new ChinesePodAPIController<>();
        com.google.gson.JsonObject cloud = api.getCP().getAndroidSettings().execute().body().getAsJsonObject("settings");
        assertEquals(200, cloud.get("storageMb").getAsInt());
        assertEquals("audio", cloud.get("media").getAsString());
        // a newer copy in the account replaces the phone's on the next visit
        cloud.addProperty("storageMb", 50);
        cloud.addProperty("preload", "always");
        // An updatedAt a minute ahead of now makes the account's copy newer than the phone's.
        cloud.addProperty("updatedAt", System.currentTimeMillis() + 60000);
        api.getCP().putAndroidSettings(cloud).execute();
        PreloadSettingsActivity again = Robolectric.buildActivity(PreloadSettingsActivity.class).setup().get();
        waitFor(() -> ((android.widget.SeekBar) again.findViewById(R.id.sb_preload_mb)).getProgress() == 40);
        assertEquals("always", app.appComponent.getPreloadWhen());
        // With preload set to "always", canPreload is true, and the cache size follows the 50 MB
        // from the account.
        assertTrue(AudioCache.canPreload(app));
        assertEquals((Object) 50_000_000L, getStatic(AudioCache.class, "cacheSizeBytes"));
    }

    /** AudioCache keeps the cache (and open requests) of an earlier test's app. */
    static void freshAudioCache() throws Exception {
        // ExoPlayer's SimpleCache keeps its folder locked until it is released, so the old
        // instance is released before the field is cleared and a new cache can open.
        com.google.android.exoplayer2.upstream.cache.SimpleCache old = getStatic(AudioCache.class, "cache");
        if (old != null) old.release();
        setStatic(AudioCache.class, "cache", null);
        // The request count is set back to 0, since requests of an earlier test's app are no
        // longer running.
        setStatic(AudioCache.class, "activeRequests", 0);
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // Only fields declared on owner itself are found, not inherited ones; setAccessible lets
        // private static fields be written.
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @SuppressWarnings("unchecked")
    static <T> T getStatic(Class<?> owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    static JobParameters jobParameters() throws Exception {
        // allocateInstance creates a JobParameters without running any constructor, so all its
        // fields keep default values of null, zero or false.
        java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (JobParameters) ((sun.misc.Unsafe) f.get(null)).allocateInstance(JobParameters.class);
    }
}
