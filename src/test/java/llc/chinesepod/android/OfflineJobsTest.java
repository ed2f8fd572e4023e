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
import android.os.Environment;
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
import llc.chinesepod.android.activities.CoverFeatureVideoActivity;
import llc.chinesepod.android.activities.DownloadManagerActivity;
import llc.chinesepod.android.activities.ListenActivity;
import llc.chinesepod.android.activities.MainActivity;
import llc.chinesepod.android.activities.PreloadSettingsActivity;
import llc.chinesepod.android.activities.TVModeActivity;
import llc.chinesepod.android.service.ListenService;
import llc.chinesepod.android.utils.AppCache;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineJobsTest {

    ApiStandIn server;
    App app;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start();
        server.pointApiConfigHere();
        app = ApplicationProvider.getApplicationContext();
        // the manifest's OkDownloadProvider, which Robolectric does not create by itself
        Robolectric.setupContentProvider(com.liulishuo.okdownload.OkDownloadProvider.class,
                "llc.chinesepod.android.com.liulishuo.okdownload");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** App starts the level maps' fetch before the stand-in is pointed at: fetch them again. */
    void loadLevelMaps() throws Exception {
        waitFor(() -> {
            ContentLoader.preload(app);
            return App.tagLessonIds != null && App.tagLessonNames != null;
        });
    }

    void signIn(String email) throws Exception {
        ChinesePodAPIController<Object> api = new ChinesePodAPIController<>();
        api.getCP().signupWithPassword(email, "secret-pass-1", "Ola Offline", false, "android", new HashMap<>()).execute();
        TokenResponse tokens = api.getCP().login(new LoginRequest(email, "secret-pass-1", "android")).execute().body();
        app.appComponent.setSessionToken(tokens.getToken());
        app.appComponent.setRefreshToken(tokens.getRefreshToken());
        app.appComponent.saveChanges();
    }

    /** Opens the download dialog for a lesson the way the lessons tab does. */
    DownloadDialog openDownloadDialog(LibraryLesson lesson) throws Exception {
        signIn("dora@example.org");
        AppCompatActivity host = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        DownloadDialog dialog = DownloadDialog.newInstance();
        dialog.setApp(app);
        dialog.setSelectedLesson(lesson);
        host.getSupportFragmentManager().beginTransaction().add(dialog, "download_dialogue").commit();
        waitFor(() -> dialog.getDialog() != null && rowTitled(dialog, "Radio Quality Audio") != null);
        return dialog;
    }

    static View rowTitled(DownloadDialog dialog, String title) {
        ViewGroup rows = dialog.getDialog().findViewById(R.id.dialog_download_container);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.contentEquals(t.getText())) return rows.getChildAt(i);
        }
        return null;
    }

    LibraryLesson audioOnlyLesson() {
        for (com.google.gson.JsonObject o : server.lessons()) {
            if (o.get("video").getAsString().isEmpty()) return new Gson().fromJson(o, LibraryLesson.class);
        }
        throw new AssertionError("no audio lesson");
    }

    LessonDetailDB rowOf(String id) {
        return app.getDaoSession().getLessonDetailDBDao().queryBuilder()
                .where(LessonDetailDBDao.Properties.V3_id.eq(id)).unique();
    }

    @Test
    public void downloadDialogStoresTheLessonAndDownloadsTheCheckedTrackIntoTheAppsFiles() throws Exception {
        ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        LibraryLesson lesson = audioOnlyLesson();
        DownloadDialog dialog = openDownloadDialog(lesson);
        assertNotNull(rowTitled(dialog, "High Quality Audio"));
        rowTitled(dialog, "Radio Quality Audio").performClick();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> rowOf(lesson.getId()) != null && rowOf(lesson.getId()).getLessonPath() != null);
        File file = new File(rowOf(lesson.getId()).getLessonPath());
        assertTrue(file.exists() && file.length() > 0);
        assertTrue(file.getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("lesson_" + lesson.getV3_id() + ".mp3")));
        waitFor(() -> "Lesson Downloaded successfully".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        waitFor(() -> rowOf(lesson.getId()).getVocabulary_json_string() != null);
    }

    @Test
    public void downloadDialogStartsNothingWhenSpaceIsShort() throws Exception {
        ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 100, 0, 0);
        LibraryLesson lesson = audioOnlyLesson();
        DownloadDialog dialog = openDownloadDialog(lesson);
        rowTitled(dialog, "Dialogue").performClick();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        assertNull(rowOf(lesson.getId()).getDialoguePath());
        // only the size probe reached the file
        assertEquals(1, server.requests().stream().filter(r -> r.contains("dialogue_" + lesson.getV3_id() + ".mp3")).count());
    }

    @Test
    public void downloadManagerListsDownloadsAndDeleteAllRemovesFilesAndPaths() throws Exception {
        File folder = new File(app.getExternalFilesDir(null), "Podcasts/LessonApp/");
        folder.mkdirs();
        File mp3 = new File(folder, "v3id_0001_1_LESSON.mp3");
        try (FileOutputStream out = new FileOutputStream(mp3)) { out.write(new byte[]{1, 2, 3}); }
        LessonDetailDB row = new LessonDetailDB();
        row.setV3_id("lesson-one");
        row.setTitle("Ordering Tea");
        row.setLessonPath(mp3.getAbsolutePath());
        app.getDaoSession().getLessonDetailDBDao().insert(row);

        DownloadManagerActivity screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(folder.getAbsolutePath(), ((TextView) screen.findViewById(R.id.dirPath)).getText().toString());
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        screen.onMenuItemClick(toolbar.getMenu().findItem(R.id.action_delete_all));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(mp3.exists());
        assertNull(rowOf("lesson-one").getLessonPath());
    }

    @Test
    public void expiryJobRefreshesAnExpiredPremiumAccountAndFinishes() throws Exception {
        signIn("ola@example.org");
        app.appComponent.setAccountType(1);
        app.appComponent.setSubscriptionExpiry("2001-01-01");
        app.appComponent.saveChanges();
        BackgroundJobServiceK service = Robolectric.buildService(BackgroundJobServiceK.class).create().get();
        JobParameters params = jobParameters();
        assertTrue(service.onStartJob(params));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertEquals(0, app.appComponent.getAccountType());
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v1/user/info 200")));
    }

    @Test
    public void recapListsTheLevelAndOpensTheLastStudiedLessonsRecapInThePlayer() throws Exception {
        signIn("rita@example.org");
        LibraryLesson lesson = audioOnlyLesson();
        new ChinesePodAPIController<>().getCP().updateLessonProgress(
                new LessonProgressRequest(lesson.getId(), "lesson", 40, 0L, 60)).execute();
        loadLevelMaps();
        RecapActivity recap = Robolectric.buildActivity(RecapActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = recap.findViewById(R.id.rv_recap);
        android.content.Intent[] next = new android.content.Intent[1];
        waitFor(() -> (next[0] = shadowOf(recap).getNextStartedActivity()) != null);
        assertTrue(list.getAdapter().getItemCount() > 0);
        assertEquals(RecapPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(lesson.getV3_id(), next[0].getStringExtra("recap_id"));

        RecapPlayerActivity player = Robolectric.buildActivity(RecapPlayerActivity.class, next[0]).setup().get();
        waitFor(() -> server.requests().stream().filter(r -> r.startsWith("GET /app/recap/" + lesson.getV3_id() + " 200")).count() == 2);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.GONE, player.findViewById(R.id.tv_recap_player_error).getVisibility());
    }

    @Test
    public void listenPlaysTheLevelsLessonsThroughTheServiceAndItsNotificationActions() throws Exception {
        loadLevelMaps();
        app.appComponent.setListenContinuous(true);
        app.appComponent.saveChanges();
        ListenActivity listen = Robolectric.buildActivity(ListenActivity.class).setup().get();
        android.content.Intent[] play = new android.content.Intent[1];
        waitFor(() -> (play[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals("listen_play", play[0].getAction());
        androidx.recyclerview.widget.RecyclerView list = listen.findViewById(R.id.rv_listen);
        assertTrue(list.getAdapter().getItemCount() > 0);

        ListenService service = Robolectric.buildService(ListenService.class, play[0]).create().startCommand(0, 1).get();
        assertEquals(0, ListenService.getCurrentIndex());
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, shown.actions.length);
        assertEquals(ListenService.getPlaylist().get(0).title, ListenService.getCurrentLesson().title);
        service.onStartCommand(new android.content.Intent("listen_next"), 0, 2);
        assertEquals(1 % ListenService.getPlaylist().size(), ListenService.getCurrentIndex());
        service.onStartCommand(new android.content.Intent("listen_stop"), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void introVideoPlaysTheKeyMainActivityFetched() throws Exception {
        AppCache.selectedKey = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> AppCache.selectedKey != null);
        CoverFeatureVideoActivity cover = Robolectric.buildActivity(CoverFeatureVideoActivity.class).setup().get();
        com.google.android.exoplayer2.ui.PlayerView view = cover.findViewById(R.id.video_view);
        assertEquals(AppCache.selectedKey, view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(AppCache.selectedKey.startsWith(server.baseUrl()));
    }

    @Test
    public void preloadSettingsPairsTheDeviceWithABrowserCode() throws Exception {
        new ChinesePodAPIController<>().getCP().signupWithPassword("pia@example.org", "secret-pass-1", "Pia", false, "android", new HashMap<>()).execute();
        PreloadSettingsActivity screen = Robolectric.buildActivity(PreloadSettingsActivity.class).setup().get();
        TextView code = screen.findViewById(R.id.tv_connect_code);
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("POST /api/v1/connect/start 200")));
        assertTrue(server.pairCode(code.getText().toString(), "pia@example.org"));
        waitFor(() -> "pia@example.org".equals(app.appComponent.getEmail()));
        waitFor(() -> screen.getString(R.string.settings_connected).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, screen.findViewById(R.id.section_connect).getVisibility());
    }

    static JobParameters jobParameters() throws Exception {
        java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (JobParameters) ((sun.misc.Unsafe) f.get(null)).allocateInstance(JobParameters.class);
    }
}
