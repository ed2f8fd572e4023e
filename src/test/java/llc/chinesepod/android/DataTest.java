/*
 * Robolectric tests that run against a local ApiStandIn server, with a new instance started before
 * each test and stopped after it. waitFor polls a condition while advancing the paused main
 * looper, so that work queued there by background replies gets run. shows searches a view tree for
 * visible text. The first test drives ForgotPasswordActivity through a failed reply and then a
 * successful one. The second checks that App.updateLessonDetail writes only to the LessonDetailDB
 * row whose V3_id matches the lesson's id.
 */
package llc.chinesepod.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.ApiStandIn;
import llc.chinesepod.android.activities.ForgotPasswordActivity;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.LessonDetailDBDao;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    ApiStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start();
        // Runs before any request in the test, so every request the test makes goes to this
        // server.
        server.pointApiConfigHere();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The deadline is 10 s of wall time, and each pass advances the looper by 100 ms and also
     * sleeps 20 ms so other threads can progress. A condition that is already true returns at
     * once, with no idling at all.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean reached;
        // The assignment keeps the result of the last check, so the assertion reports the same
        // value that ended the loop. The clock is read only while the condition is false.
        while (!(reached = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("condition not reached in time", reached);
    }

    /** True when a visible text view under root shows the text. */
    static boolean shows(View root, String text) {
        // A hidden view hides its whole subtree, even children marked VISIBLE, but ancestors above
        // root are not checked.
        if (root.getVisibility() != View.VISIBLE) return false;
        // contentEquals compares characters, so styled CharSequence text still matches a plain
        // String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void controllerHandsRepliesToTheScreensSuccessAndErrorCallbacks() throws Exception {
        // Signs ann up synchronously on the test thread, so the account exists before the reset
        // request below is sent for her address.
        new ChinesePodAPIController<>().getCP()
                .signupWithPassword("ann@example.org", "secret-pass-1", "Ann", false, "android", new java.util.HashMap<>())
                .execute();
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        EditText email = screen.findViewById(R.id.et_email);

        // an HTTP error: its body's text reaches the error callback, which shows it
        email.setText("nobody@example.org");
        screen.findViewById(R.id.btn_next).performClick();
        // Searches the whole decor view, so the message may appear in any visible view of the
        // window.
        waitFor(() -> shows(screen.getWindow().getDecorView(), "No account uses this e-mail address"));
        // After an error the code-entry layout stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_renew).getVisibility());

        // a reply: the success callback moves on to the code step, and the stand-in issued a code
        email.setText("ann@example.org");
        screen.findViewById(R.id.btn_next).performClick();
        waitFor(() -> screen.findViewById(R.id.layout_renew).getVisibility() == View.VISIBLE);
        // A non-null result shows the server recorded a reset code for this address.
        assertNotNull(server.resetCodeFor("ann@example.org"));
    }

    @Test
    public void playbackStateIsWrittenToTheRowFoundByLessonId() {
        App app = ApplicationProvider.getApplicationContext();
        LibraryLesson lesson = new LibraryLesson();
        lesson.id = "4711";
        lesson.title = "Ordering coffee";
        LessonDetailDBDao dao = app.getDaoSession().getLessonDetailDBDao();
        // The key is null, so the row is inserted as a new row built from the lesson.
        dao.insertOrReplace(new LessonDetailDB(null, lesson));

        app.updateLessonDetail(lesson, "Video", 30000L, 90000L, 1, "http://127.0.0.1/v.mp4");
        LibraryLesson other = new LibraryLesson();
        other.id = "9999";
        // Lesson 9999 has no row; this call must not add one.
        app.updateLessonDetail(other, "Lesson", 1L, 2L, 2, null);

        // A single row for 4711 shows the update changed the existing row in place rather than
        // inserting another.
        List<LessonDetailDB> rows = dao.queryBuilder().where(LessonDetailDBDao.Properties.V3_id.eq("4711")).list();
        assertEquals(1, rows.size());
        assertEquals(Long.valueOf(30000L), rows.get(0).getMedia_progress());
        assertEquals("Video", rows.get(0).getLast_play());
        assertEquals("http://127.0.0.1/v.mp4", rows.get(0).getLast_pkay_url());
        // no row is made for a lesson that has none
        assertEquals(1, dao.loadAll().size());
    }
}
