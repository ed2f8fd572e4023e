/*
 * Robolectric tests that open LessonActivity the way the Lessons tab does and check what it shows
 * and plays, against an ApiStandIn server. setUp signs a learner up with a raw form POST and
 * stores the returned tokens in appComponent. It then runs the StartRunner launcher and copies the
 * server's lessons into lessons; open sends that array as the lessonList extra. Tests click
 * through the tabs, player, media service, cast session, font size dialog, offline stored lesson
 * and play counter. They reuse DataTest.waitFor to advance the main looper until asynchronous
 * results appear, reading tab content through tab and tabTexts. In setUp the tokens are saved
 * before the launcher runs, so the launcher starts with the new session.
 */
package llc.chinesepod.android;

import static llc.chinesepod.android.DataTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import api.ApiStandIn;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.adapter.ElementErrorAdapter;
import llc.chinesepod.android.adapter.ElementExpansionAdapter;
import llc.chinesepod.android.adapter.ElementGrammarAdapter;
import llc.chinesepod.android.adapter.ElementVocabularyAdapter;
import llc.chinesepod.android.models.chinesepod.lessons.Examples;
import llc.chinesepod.android.models.chinesepod.lessons.GrammarNew;

/** Jobs L1-L5, from the lesson screen as the lists open it, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LessonJobsTest {
    /**
     * The sign-up address; l2 also uses it to look up the progress the server recorded.
     */
    static final String EMAIL = "learner@example.com";

    ApiStandIn server;
    App app;
    /**
     * Filled in setUp in the server's order; l1 expects index 0 to be titled Saying Hello, and
     * open passes the whole array with each lesson.
     */
    JsonArray lessons = new JsonArray();

    @Before
    public void setUp() throws Exception {
        server = ApiStandIn.start();
        server.pointApiConfigHere();
        app = (App) androidx.test.core.app.ApplicationProvider.getApplicationContext();
        // The reply must be JSON with token and refreshToken; if either is missing, get returns
        // null and setUp fails.
        JsonObject tokens = com.google.gson.JsonParser.parseString(post("auth/signup",
                "email=" + EMAIL + "&password=secret123&name=Lee")).getAsJsonObject();
        app.appComponent.setSessionToken(tokens.get("token").getAsString());
        app.appComponent.setRefreshToken(tokens.get("refreshToken").getAsString());
        app.appComponent.saveChanges();
        // the launcher (StartRunner, default package): prepares the app and refreshes the account
        Class.forName("StartRunner").getMethod("start", Intent.class).invoke(null, new Intent());
        for (JsonObject l : server.lessons()) lessons.add(l);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Posts form to the server's API base URL plus path and returns the body decoded as UTF-8. A
     * non-success HTTP status makes getInputStream throw, so a failed sign-up fails setUp.
     */
    String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.replace("@", URLEncoder.encode("@", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** ButterKnife lets one click through per main-looper turn, so the looper runs around each click. */
    static void click(View v) {
        // Drains work left from earlier steps first, so this click is not swallowed by the
        // one-per-turn rule.
        shadowOf(Looper.getMainLooper()).idle();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the lesson as the Lessons tab does: the lesson and its list as Gson JSON. */
    LessonActivity open(JsonObject lesson) {
        Intent i = new Intent(app, LessonActivity.class);
        i.putExtra("lesson", lesson.toString());
        i.putExtra("lessonList", lessons.toString());
        // setup carries the activity through create, start and resume and returns at once; content
        // loaded from the network arrives later, hence the waitFor calls in tests.
        ActivityController<LessonActivity> c = Robolectric.buildActivity(LessonActivity.class, i).setup();
        return c.get();
    }

    /**
     * The adapter's class tells which tab has loaded; it is null until the screen sets one.
     */
    static RecyclerView.Adapter<?> tab(LessonActivity a) {
        return ((RecyclerView) a.findViewById(R.id.recyclerview_session)).getAdapter();
    }

    /**
     * Depth-first, with each TextView's text followed by a '|'; unlike DataTest.shows it also
     * includes hidden views.
     */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    static String tabTexts(LessonActivity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerview_session);
        // At w360dp and xhdpi (density 2) the screen is 720 px wide. A height of up to 20000 px
        // lets the RecyclerView bind rows for far more items than fit on the 640dp screen, so
        // texts sees them all.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 720, 20000);
        return texts(rv);
    }

    // L1: the tabs fill from the stand-in; a lesson the stand-in doesn't know shows an error row.
    @Test
    public void l1_openLessonShowsItsTabs() throws Exception {
        LessonActivity a = open(lessons.get(0).getAsJsonObject());
        assertEquals("Saying Hello", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        waitFor(() -> tab(a) instanceof ElementVocabularyAdapter);
        // tabTexts is also the failure message, so a failing run prints what the tab showed.
        assertTrue(tabTexts(a), tabTexts(a).contains("名字"));
        // the tone mark sits on the a of jiao4, not on its first vowel
        assertTrue(tabTexts(a), tabTexts(a).contains("jiào"));

        click(a.findViewById(R.id.layout_dialogue));
        // The dialogue tab uses the same adapter class as expansion; that is why the expansion
        // step below also waits for its text, since the class alone does not change.
        waitFor(() -> tab(a) instanceof ElementExpansionAdapter);
        assertTrue(tabTexts(a), tabTexts(a).contains("很高兴认识你"));

        click(a.findViewById(R.id.layout_expansion));
        waitFor(() -> tab(a) instanceof ElementExpansionAdapter && tabTexts(a).contains("叫"));

        click(a.findViewById(R.id.layout_grammar));
        waitFor(() -> tab(a) instanceof ElementGrammarAdapter);
        assertTrue(tabTexts(a), tabTexts(a).contains("你好！我叫安娜。"));
        // with traditional characters, an example's breakdown shows its traditional text
        app.appComponent.setTraditional(true);
        app.appComponent.saveChanges();
        RecyclerView rv = a.findViewById(R.id.recyclerview_session);
        // Row 1 of the grammar list; a long press on its grammarContainer opens the breakdown
        // dialog that the next lines read.
        rv.getChildAt(1).findViewById(R.id.grammarContainer).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你好！我叫安娜。", ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.breakdown_text)).getText().toString());
        // Turns traditional characters back off and saves, so the rest of the test sees simplified
        // text again.
        app.appComponent.setTraditional(false);
        app.appComponent.saveChanges();
        // an example of two sentences takes one row, so the next row shows the next example
        List<Examples> examples = new Gson().fromJson("[{\"en\":\"Head\",\"sentence\":[{\"s\":\"一\",\"p\":\"yi1\"}]},"
                + "{\"sentence\":[{\"s\":\"二甲\",\"p\":\"er4\"},{\"s\":\"二乙\",\"p\":\"er4\"}]},{\"sentence\":[{\"s\":\"三甲\",\"p\":\"san1\"}]}]",
                new TypeToken<List<Examples>>() {}.getType());
        // The adapter is set directly so the test controls the examples: a headed first example, a
        // second with two sentence parts, and a third whose text 三甲 must appear.
        rv.setAdapter(new ElementGrammarAdapter(a, examples, app, new Gson().fromJson("{\"id\":1}", GrammarNew.class), null, 1));
        assertTrue(tabTexts(a), tabTexts(a).contains("三甲"));

        click(a.findViewById(R.id.layout_practice));
        waitFor(() -> tabTexts(a).contains("Ordering Coffee"));

        // deepCopy leaves lessons unchanged; the new id, v3_id and slug are ones the server does
        // not know.
        JsonObject unknown = lessons.get(0).getAsJsonObject().deepCopy();
        unknown.addProperty("id", "999999");
        unknown.addProperty("v3_id", "999999");
        unknown.addProperty("slug", "no-such-lesson");
        LessonActivity b = open(unknown);
        waitFor(() -> tab(b) instanceof ElementErrorAdapter);
    }

    /**
     * Returns a copy of lesson carrying queueTrackToPlay, so one lesson can be queued once per
     * track.
     */
    static JsonObject queued(JsonObject lesson, String track) {
        JsonObject q = lesson.deepCopy();
        q.addProperty("queueTrackToPlay", track);
        return q;
    }

    // L2: the lesson track plays from the stand-in's media link; speed, repeat, seek act; the
    // progress reaches the stand-in; "play next" moves on through the queue when a track ends.
    @Test
    public void l2_playLessonTrack() throws Exception {
        JsonObject first = lessons.get(0).getAsJsonObject();
        String id = first.get("id").getAsString();
        // The same lesson is queued twice, Lesson first and then Dialogue, and sent as the
        // queueList extra.
        JsonArray queue = new JsonArray();
        queue.add(queued(first, "Lesson"));
        queue.add(queued(first, "Dialogue"));
        Intent i = new Intent(app, LessonActivity.class);
        i.putExtra("lesson", first.toString());
        i.putExtra("lessonList", lessons.toString());
        i.putExtra("queueList", queue.toString());
        LessonActivity a = Robolectric.buildActivity(LessonActivity.class, i).setup().get();
        waitFor(() -> tab(a) != null);

        click(a.findViewById(R.id.btn_audio));
        app.player.LessonPlayer player = app.getPlayer();
        assertEquals("Lesson", app.getSourceName());
        // The lesson track must come from the server's own base URL and be an .mp3 file.
        assertTrue(player.getUriString(), player.getUriString().startsWith(server.baseUrl()) && player.getUriString().endsWith(".mp3"));
        waitFor(() -> player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY);
        click(a.findViewById(R.id.speed_button));
        // A single click on the speed button is expected to give 1.25.
        assertEquals(1.25f, player.getExoPlayer().getPlaybackParameters().speed, 0.001f);
        // The server records progress per account and lesson id, and it arrives asynchronously,
        // hence the wait.
        waitFor(() -> server.lessonProgress(EMAIL, id) != null);

        // "play next": the stand-in's track is 3 s, so jumping forward ends it and the queue goes on
        click(a.findViewById(R.id.repeat_button));
        assertEquals(1, app.appComponent.getRepeat());
        // This forward jump ends the track and starts the next queued item, whose URI contains
        // "dialogue".
        click(a.findViewById(R.id.forward_button));
        waitFor(() -> "Dialogue".equals(app.getSourceName()) && player.getUriString().contains("dialogue"));
        boolean logged = false;
        // Looks for a UserLog row of type "lesson ended" whose remark is this lesson's id.
        for (llc.chinesepod.android.db.model.UserLog log : app.getDaoSession().getUserLogDao().loadAll()) {
            logged |= "lesson ended".equals(log.getType()) && id.equals(log.getRemark());
        }
        assertTrue("UserLog holds the ended track", logged);
    }

    /** Opens the first lesson and starts its lesson track with the screen's audio button. */
    LessonActivity playFirstLesson() throws Exception {
        LessonActivity a = open(lessons.get(0).getAsJsonObject());
        waitFor(() -> tab(a) != null);
        click(a.findViewById(R.id.btn_audio));
        // Waits until the player reports STATE_READY, so callers can act on a loaded track.
        waitFor(() -> app.getPlayer().getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY);
        return a;
    }

    // L3: playing starts the media service; its notification is posted and its buttons drive the player.
    @Test
    public void l3_notificationDrivesPlayer() throws Exception {
        playFirstLesson();
        // Robolectric only records startService calls, so the service is built below from the
        // recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(llc.chinesepod.android.service.NewMediaPlayerService.class.getName(), started.getComponent().getClassName());
        org.robolectric.android.controller.ServiceController<llc.chinesepod.android.service.NewMediaPlayerService> service =
                Robolectric.buildService(llc.chinesepod.android.service.NewMediaPlayerService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertTrue(app.getPlayer().getExoPlayer().getPlayWhenReady());
        service.withIntent(new Intent(app, llc.chinesepod.android.service.NewMediaPlayerService.class).setAction("action_play_pause")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The play/pause action toggles play-when-ready off.
        assertTrue(!app.getPlayer().getExoPlayer().getPlayWhenReady());
        service.withIntent(new Intent(app, llc.chinesepod.android.service.NewMediaPlayerService.class).setAction("action_fast_forward")).startCommand(0, 3);
        // the 3 s track: a 5 s jump is clamped at its end
        waitFor(() -> app.getPlayer().getExoPlayer().getCurrentPosition() >= app.getPlayer().getDuration() - 50);
        // swiping the app away takes the foreground notification down and stops the service
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // L4: a cast session takes over the track: the cast stand-in holds it, local playback pauses.
    @Test
    public void l4_castHandOver() throws Exception {
        LessonActivity a = playFirstLesson();
        String uri = app.getPlayer().getUriString();
        com.google.android.gms.cast.framework.CastContext cast = com.google.android.gms.cast.framework.CastContext.getSharedInstance(app);
        // Starting a session on the shared CastContext should move the current track to the remote
        // client.
        cast.getSessionManager().startSession(null);
        shadowOf(Looper.getMainLooper()).idle();
        com.google.android.gms.cast.framework.media.RemoteMediaClient remote = cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        waitFor(() -> remote.getMediaInfo() != null);
        // The remote item is the same URI that played locally, and the remote queue holds one
        // item.
        assertEquals(uri, remote.getMediaInfo().getContentId());
        assertEquals(1, remote.getMediaQueue().getItemCount());
        assertTrue(!app.getPlayer().getExoPlayer().getPlayWhenReady());
        assertTrue(a.castControlView.isVisible());
        cast.getSessionManager().endCurrentSession(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Ending the session hands playback back, so local play-when-ready is on again.
        assertTrue(app.getPlayer().getExoPlayer().getPlayWhenReady());
    }

    // L5: the lesson menu's font size dialog stores new sizes and the tab shows them.
    @Test
    public void l5_fontSizes() throws Exception {
        LessonActivity a = open(lessons.get(0).getAsJsonObject());
        waitFor(() -> tab(a) instanceof ElementVocabularyAdapter);
        // clickMenuItem calls the activity's options item handling for the font size item.
        shadowOf(a).clickMenuItem(R.id.menu_font_size);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("font_size_dialog");
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) f.getDialog();
        ((android.widget.NumberPicker) d.findViewById(R.id.characters_picker)).setValue(30);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, app.appComponent.getCharacterFontSize());
        // Called only for its layout pass, so row 0 of the list is bound before it is read.
        tabTexts(a);
        TextView chars = ((RecyclerView) a.findViewById(R.id.recyclerview_session)).getChildAt(0).findViewById(R.id.vocabCharacters);
        // 30 sp at xhdpi, with density 2 and the default font scale, is 60 px; 0.5 px of rounding
        // is allowed.
        float px = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 30, a.getResources().getDisplayMetrics());
        assertEquals(px, chars.getTextSize(), 0.5f);
    }

    // A tap on the lesson toolbar's overflow opens the lesson menu (the cast button sits
    // beside it); the icon font reaches the app's assets, so icon drawables draw their glyphs.
    @Test
    public void overflowTapOpensMenuAndIconFontLoads() throws Exception {
        LessonActivity a = open(lessons.get(0).getAsJsonObject());
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        View decor = a.getWindow().getDecorView();
        // The overflow button is found by the content description AppCompat gives it.
        decor.findViewsWithText(found, a.getString(R.string.abc_action_menu_overflow_description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        int[] at = new int[2];
        found.get(0).getLocationInWindow(at);
        // The centre of the button in window coordinates, where the tap lands.
        float x = at[0] + found.get(0).getWidth() / 2f, y = at[1] + found.get(0).getHeight() / 2f;
        // A real down and up at those coordinates, 10 ms apart, go through the touch path rather
        // than performClick.
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).isOverflowMenuShowing());
        // A non-null typeface shows the icon font was loaded from the app's assets.
        assertNotNull(com.mikepenz.google_material_typeface_library.GoogleMaterial.Icon.gmd_menu.getTypeface().getTypeface(a));
    }

    // L1/L2 offline (downloaded-only mode): nothing stored shows the error row; a stored lesson
    // shows its stored words, plays its local file, and a pause writes the position to its row.
    @Test
    public void offlineUsesStoredLesson() throws Exception {
        // Downloaded-only mode is set and saved before any lesson opens.
        app.appComponent.setDownloadedOnly(true);
        app.appComponent.saveChanges();
        // Lesson 1 has no stored row, so the screen shows the error row.
        LessonActivity none = open(lessons.get(1).getAsJsonObject());
        waitFor(() -> tab(none) instanceof ElementErrorAdapter);

        JsonObject first = lessons.get(0).getAsJsonObject();
        java.io.File mp3 = new java.io.File(app.getFilesDir(), "lesson.mp3");
        // Copies the server's mp3 into the files directory, so the stored row points at a real
        // local file.
        try (java.io.InputStream in = new URL(first.get("mp3_public").getAsString()).openStream()) {
            java.nio.file.Files.copy(in, mp3.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        llc.chinesepod.android.db.model.LessonDetailDB row = new llc.chinesepod.android.db.model.LessonDetailDB();
        row.setV3_id(first.get("id").getAsString());
        row.setLessonPath(mp3.getPath());
        row.setVocabulary_json_string("[{\"source\":\"名字\",\"source_t\":\"名字\",\"pinyin\":\"ming2zi5\",\"target\":\"name\"}]");
        app.getDaoSession().getLessonDetailDBDao().insert(row);

        LessonActivity a = open(first);
        waitFor(() -> tab(a) instanceof ElementVocabularyAdapter);
        assertTrue(tabTexts(a), tabTexts(a).contains("名字"));
        click(a.findViewById(R.id.btn_audio));
        // The stored local path itself is used as the player's URI.
        assertEquals(mp3.getPath(), app.getPlayer().getUriString());
        waitFor(() -> app.getPlayer().getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY);
        // The play button is clicked while playing, which pauses and, as the check below expects,
        // writes the play state to the row.
        click(a.findViewById(R.id.play_button));
        // The row inserted above is the only one, so get(0) is that lesson's row.
        waitFor(() -> "Lesson".equals(app.getDaoSession().getLessonDetailDBDao().loadAll().get(0).getLast_play()));
        assertTrue(app.getDaoSession().getLessonDetailDBDao().loadAll().get(0).getMedia_length() > 0);
    }

    // The ad rule for free accounts counts video plays by lesson id (as shouldShowAd looks them up).
    @Test
    public void freeAccountVideoPlayIsCountedByLessonId() throws Exception {
        // The test relies on the default account type 0.
        assertEquals(0, app.appComponent.getAccountType());
        JsonObject first = lessons.get(0).getAsJsonObject();
        LessonActivity a = open(first);
        waitFor(() -> tab(a) != null);
        click(a.findViewById(R.id.btn_video));
        assertEquals("Video", app.getSourceName());
        List<llc.chinesepod.android.db.model.PlayCounter> plays = app.getDaoSession().getPlayCounterDao().loadAll();
        // Exactly one PlayCounter row is expected, keyed by the lesson's id rather than any other
        // field.
        assertEquals(1, plays.size());
        assertEquals(first.get("id").getAsString(), plays.get(0).getV3_id());
    }
}
