/*
 * Robolectric tests of the main screen and its tabs, the course screen and the history screen.
 * Each test gets a freshly started ApiStandIn that the app's API config points at. A typical test
 * signs in an account, may seed rows through the app's DAO session, and builds the activity. It
 * then taps rows, menus and filter sheets, and uses waitFor until the server's request log and the
 * RecyclerView adapters reach the expected state. The assertions check server data, local rows,
 * the play queue, toasts and started intents. The expected counts, such as six lessons and three
 * courses, come from the data the server returns.
 */
package llc.chinesepod.android;

import static llc.chinesepod.android.MainJobsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import api.ApiStandIn;
import llc.chinesepod.android.activities.*;
import llc.chinesepod.android.adapter.*;
import llc.chinesepod.android.db.model.*;
import llc.chinesepod.android.fragments.*;
import llc.chinesepod.android.models.LessonFilterItems;
import llc.chinesepod.android.utils.AppCache;

/**
 * The fixed 360x640 dp xhdpi screen decides how many rows fit at once. The paging checks below
 * rely on that: all rows fit, so the next page is requested as soon as the list loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainJobsTest {

    /**
     * Id of the main list in the tab fragments, in CoursesActivity and in the decks tab.
     */
    private static final int LIST = R.id.recyclerview;

    private ApiStandIn api;
    private App app;

    /**
     * A new server per test keeps accounts and the request log separate between tests. The
     * AppCache filter lists are static and survive between tests in the same JVM, so they are
     * cleared here and each test loads them again.
     */
    @Before
    public void setUp() throws Exception {
        api = ApiStandIn.start();
        api.pointApiConfigHere();
        app = App.getInstance();
        AppCache.lessonFilters = null;
        AppCache.playlistFilters = null;
        // ButterKnife re-arms its click debounce by a post an earlier test may have left unrun.
        org.robolectric.util.ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * The "tab" extra selects the starting page. setup() takes the activity through create, start
     * and resume and makes it visible.
     */
    private MainActivity main(int tab) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("tab", tab);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns the first attached fragment of the given type. If none is attached, it fails with
     * the type's name instead of a later null dereference.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View tab(MainActivity main, Class<? extends Fragment> type) {
        return fragment(main, type).getView();
    }

    /**
     * Returns -1 while no adapter is set, so a wait for a count such as 6 keeps looping until the
     * list is actually loaded.
     */
    private static int count(View root, int recyclerId) {
        RecyclerView.Adapter<?> a = ((RecyclerView) root.findViewById(recyclerId)).getAdapter();
        return a == null ? -1 : a.getItemCount();
    }

    /**
     * Measures and lays out the list at 4000 px square so that every row is bound. Without this,
     * findViewHolderForAdapterPosition returns null for rows that have not been laid out. A
     * position past the end throws when itemView is read.
     */
    private static View row(View root, int recyclerId, int position) {
        RecyclerView rv = root.findViewById(recyclerId);
        int big = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        rv.measure(big, big);
        rv.layout(0, 0, 4000, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Counts exact matches, unlike requested. The line must therefore include "/api/v1/" and the
     * status, as in "GET /api/v1/lessons/search 200".
     */
    private long served(String line) {
        return api.requests().stream().filter(line::equals).count();
    }

    /**
     * Signs in, marks the account premium on the server and sets local account type 1, which the
     * tests use as a paid account.
     */
    private String premium(String email) throws Exception {
        String token = signIn(api, email);
        api.setPremium(email, true);
        type(1);
        return token;
    }

    /**
     * Changes only the local preferences, not the server's account.
     */
    private void type(int accountType) {
        app.appComponent.setAccountType(accountType);
        app.appComponent.saveChanges();
    }

    /** M1: four tabs, the "tab" extra, decks, ads and intro-video fetches. */
    @Test
    public void m1_mainScreenOpensOnTheAskedTabAndFetchesDecks() throws Exception {
        signIn(api, "m1@example.com");
        MainActivity main = main(2);
        assertEquals(2, main.getNavigation().getCurrentItem());
        assertEquals(4, main.getNavigationTabBar().getModels().size());
        // Waits for the deck cache and both background fetches, since they finish in no fixed
        // order.
        waitFor(() -> AppCache.decks != null && requested(api, "GET ads/android-app 200")
                && requested(api, "GET lessons/intro-video 200"));
        assertEquals(View.GONE, main.pipView.getVisibility());
    }

    /** M2 + M9: home lists; its search box opens the dictionary: copy, audio, add to a deck. */
    @Test
    public void m2_m9_homeListsLessonsAndSearchesTheDictionary() throws Exception {
        String token = signIn(api, "m2@example.com");
        JsonObject begun = api.lessons().get(2);
        // Recording 40 out of 100 for the third lesson makes it the one row under continue
        // watching.
        call(api, token, "lessons/progress", "lessonId=" + begun.get("id").getAsString() + "&progress=40&track=Lesson&duration=100");
        MainActivity main = main(0);
        View home = tab(main, HomeScreenFragment.class);
        // Waits for all four home lists together, because each fills from its own request.
        waitFor(() -> count(home, R.id.latestLesson_recyclerView) == 6 && count(home, R.id.historyLesson_recyclerView) == 1
                && count(home, R.id.freeLesson_recyclerView) == 2 && count(home, R.id.courses_recyclerView) == 3);
        // continue watching: the begun lesson
        assertTrue(texts(row(home, R.id.historyLesson_recyclerView, 0)).contains(begun.get("title").getAsString()));
        // not free: locked for a free account
        View locked = row(home, R.id.latestLesson_recyclerView, 3);
        assertTrue(texts(locked).contains("Taking the Subway"));
        assertEquals(View.VISIBLE, locked.findViewById(R.id.screen).getVisibility());

        EditText search = home.findViewById(R.id.et_search);
        search.setText("你好");
        // Sends the IME search action as the keyboard would. The dictionary results are added as
        // child views of wordsMainContainer.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> main.findViewById(R.id.wordsMainContainer) != null
                && ((android.view.ViewGroup) main.findViewById(R.id.wordsMainContainer)).getChildCount() > 0);
        waitFor(() -> requested(api, "GET dictionary/search 200"));
        View word = ((android.view.ViewGroup) main.findViewById(R.id.wordsMainContainer)).getChildAt(0);
        word.findViewById(R.id.copyVocab).performClick();
        assertTrue(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString().contains("你"));
        word.findViewById(R.id.plecoVocab).performClick();
        Intent pleco = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pleco.getAction());
        assertTrue(pleco.getData().toString().startsWith("plecoapi://x-callback-url/s?q="));
        assertEquals("你好", pleco.getData().getQueryParameter("q"));
        word.findViewById(R.id.audioIconVocab).performClick();
        // No status is given, so a word request with any answer status counts.
        waitFor(() -> requested(api, "GET dictionary/word"));
        // Lets the audio click's work run before the next click.
        idle();
        word.findViewById(R.id.addVocab).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("word_adder_element_dialog_tag") != null);
    }

    /** M3: the "free" filter narrows the Lessons tab through searchLessons. */
    @Test
    public void m3_lessonsTabSearchesWithFilters() throws Exception {
        signIn(api, "m3@example.com");
        MainActivity main = main(1);
        View lessons = tab(main, LessonsScreenFragment.class);
        // all six fit on screen: page 2 is asked for once, not on every layout or scroll
        waitFor(() -> count(lessons, LIST) == 6 && served("GET /api/v1/lessons/search 200") == 2);
        ((RecyclerView) lessons.findViewById(LIST)).scrollBy(0, 50);
        idle();
        // The count is still two after a scroll, so scrolling did not trigger another page 2
        // request.
        assertEquals(2, served("GET /api/v1/lessons/search 200"));
        // the filter sheet opens from the search box; "free" narrows the list
        View sheet = filterSheet(main, lessons, "LessonFilter");
        ((android.widget.CompoundButton) sheet.findViewById(R.id.ckb_free)).setChecked(true);
        // btn_filter1 applies the sheet's choices, and the list narrows from 6 to 2.
        sheet.findViewById(R.id.btn_filter1).performClick();
        waitFor(() -> count(lessons, LIST) == 2);
        assertTrue(requested(api, "GET lessons/search"));
    }

    /** M3 offline: LessonFilter/WordSearch over the database, with a show filter. */
    @Test
    public void m3_offlineSearchReadsTheDatabase() throws Exception {
        premium("m3o@example.com");
        // Three stored lessons. The second value, 25 or 12, is the show number. The keyword
        // "coffee" matches two titles, and show 25 leaves only "Ordering Coffee", the one row
        // expected below.
        for (String[] r : new String[][] {{"Ordering Coffee", "25"}, {"Weekend Plans", "12"}, {"Coffee Break", "12"}}) {
            app.getDaoSession().getLessonDetailDBDao().insert(new LessonDetailDB(null, r[0], r[0], null, null, "Newbie", null, null, r[1],
                    null, 0, 0, 0, null, null, null, "/hq.mp3", null, null, null, null, null, "/l.mp3", null, null, null, null, null, null, null, 0, 0L, 0L, null, null));
        }
        app.getDaoSession().getPlayListDBDao().insert(new PlayListDB(null, 301, "First Steps", "", "", "Newbie", "2", 0, true, "[]"));
        // Downloaded-only mode makes the Lessons and Home tabs read the database instead of
        // calling the server.
        app.appComponent.setDownloadedOnly(true);
        app.appComponent.saveChanges();
        MainActivity main = main(1);
        LessonsScreenFragment fragment = fragment(main, LessonsScreenFragment.class);
        LessonFilterItems filters = new LessonFilterItems();
        filters.setSearchKeywords(new java.util.LinkedHashSet<>(java.util.List.of("coffee")));
        filters.getShowList().add(25);
        // Calls loadLessons for page 1 directly instead of going through the filter sheet.
        fragment.loadLessons(filters, 1);
        RecyclerView rv = fragment.getView().findViewById(LIST);
        waitFor(() -> rv.getAdapter() instanceof LessonAdapter2 && rv.getAdapter().getItemCount() == 1);
        assertEquals("Ordering Coffee", ((LessonAdapter2) rv.getAdapter()).getLessons().get(0).getTitle());
        // The result must come from the database alone, with no search request sent.
        assertFalse(requested(api, "GET lessons/search"));
        // M2 home in downloaded-only mode: stored lessons and courses, no continue-watching row, no fetches
        View home = tab(main, HomeScreenFragment.class);
        // The latest list shows all three stored lessons, with no show filter applied.
        assertEquals(3, count(home, R.id.latestLesson_recyclerView));
        assertTrue(texts(home).contains("Weekend Plans") && texts(home).contains("First Steps"));
        assertEquals(View.GONE, home.findViewById(R.id.historyLesson_recyclerView).getVisibility());
        assertFalse(requested(api, "GET lessons/latest") || requested(api, "GET dashboard/incomplete") || requested(api, "GET courses/latest"));
    }

    /** M4: bookmark/studied change the server and the local row (by V3_id); free accounts may not. */
    @Test
    public void m4_lessonMenuBookmarksAndMarksStudied() throws Exception {
        signIn(api, "m4@example.com");
        // A bare row carrying only the V3_id of the first served lesson. The bookmark and studied
        // updates must find the local row by that id.
        LessonDetailDB row = new LessonDetailDB();
        row.setV3_id(api.lessons().get(0).get("v3_id").getAsString());
        app.getDaoSession().getLessonDetailDBDao().insert(row);
        MainActivity main = main(1);
        View lessons = tab(main, LessonsScreenFragment.class);
        waitFor(() -> count(lessons, LIST) == 6);
        RecyclerView rv = lessons.findViewById(LIST);
        int pos = 0;
        while (!((LessonAdapter2) rv.getAdapter()).getLessons().get(pos).getV3_id().equals(row.getV3_id())) pos++;
        // a free account only hears that it must upgrade
        row(lessons, LIST, pos).findViewById(R.id.btn_more).performClick();
        idle();
        clickPopupItem(R.id.menu_bookmark);
        // At type 0 the menu item only shows a toast, and no bookmark request is sent.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please upgrade your account to"));
        assertFalse(requested(api, "POST lessons/bookmark"));
        // Switching to type 1 makes the same menu send the request.
        type(1);
        row(lessons, LIST, pos).findViewById(R.id.btn_more).performClick();
        idle();
        assertTrue(clickPopupItem(R.id.menu_bookmark));
        waitFor(() -> requested(api, "POST lessons/bookmark 200"));
        row(lessons, LIST, pos).findViewById(R.id.btn_more).performClick();
        idle();
        assertTrue(clickPopupItem(R.id.menu_studied));
        waitFor(() -> requested(api, "POST lessons/studied 200"));
        // Reloads the row by its database id to see the flags that the menu actions wrote.
        LessonDetailDB stored = app.getDaoSession().getLessonDetailDBDao().load(row.getId());
        assertEquals(1, (int) stored.getBookmarked());
        assertEquals(1, (int) stored.getStudied());
        // queue: "add to queue" appends, "play next" goes after the current lesson; introduction; download
        var playing = ((LessonAdapter2) rv.getAdapter()).getLessons().get(pos == 0 ? 1 : 0).clone();
        playing.setQueueTrackToPlay("Lesson");
        app.setQueue(java.util.List.of(playing));
        app.setCurrentLesson(playing);
        // "Add to queue" appends, giving [playing, row]. "Play next" with the dialogue track then
        // inserts after the current lesson, giving [playing, next as Dialogue, row]. That is why
        // the row's Lesson track is expected at index 2 and Dialogue at index 1.
        menu(lessons, pos, R.id.menu_addToQueue, R.id.menu_addLesson);
        // Chooses a position that is neither pos nor the playing lesson. If pos is 2, the playing
        // lesson is at 0 and next is 3. Otherwise next is 2, which differs from 0 and 1.
        int next = pos == 2 ? 3 : 2;
        menu(lessons, next, R.id.menu_playNext, R.id.menu_addDialogue_next);
        assertEquals(row.getV3_id() + " Lesson", app.getQueue().get(2).getV3_id() + " " + app.getQueue().get(2).getQueueTrackToPlay());
        assertEquals("Dialogue", app.getQueue().get(1).getQueueTrackToPlay());
        menu(lessons, next, R.id.introduction);
        String intro = ((LessonAdapter2) rv.getAdapter()).getLessons().get(next).getIntroduction();
        // The latest dialog must show the lesson's introduction text.
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(intro));
        menu(lessons, next, R.id.menu_download);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("download_dialogue") instanceof llc.chinesepod.android.dialogs.DownloadDialog);
    }

    /** Opens a lesson row's menu (btn_more) and clicks the items in turn (a submenu item after its parent). */
    private static void menu(View root, int position, int... items) throws Exception {
        // The popup must be open before its items are clicked, hence the idle. Each click must
        // succeed, and idle after it lets a submenu open before its own item is clicked.
        row(root, LIST, position).findViewById(R.id.btn_more).performClick();
        idle();
        for (int item : items) {
            assertTrue(clickPopupItem(item));
            idle();
        }
    }

    /** M5: premium switches to downloaded-only and the tabs read the database; free may not. */
    @Test
    public void m5_downloadedOnlyToggleFollowsAccountType() throws Exception {
        signIn(api, "m5@example.com");
        MainActivity main = main(0);
        View home = tab(main, HomeScreenFragment.class);
        // The account is still type 0, so the tap only shows a toast and the mode stays off.
        home.findViewById(R.id.img_offline).performClick();
        assertEquals("Please upgrade your account to change mode", ShadowToast.getTextOfLatestToast());
        assertFalse(app.appComponent.isDownloadedOnly());
        View lessons = tab(main, LessonsScreenFragment.class);
        RecyclerView rv = lessons.findViewById(LIST);
        // both online pages have loaded, so no late answer replaces the local list
        waitFor(() -> count(lessons, LIST) == 6 && served("GET /api/v1/lessons/search 200") == 2);

        // At type 1 the same tap turns downloaded-only mode on. No lesson rows are inserted in
        // this test, and the Lessons list ends on ElementErrorAdapter.
        type(1);
        home.findViewById(R.id.img_offline).performClick();
        assertTrue(app.appComponent.isDownloadedOnly());
        waitFor(() -> rv.getAdapter() instanceof ElementErrorAdapter);
    }

    /** M6: courses listed and paged; saving one reaches the server, the list and PlayListDB; the saved filter. */
    @Test
    public void m6_playlistsListAndSaveACourse() throws Exception {
        signIn(api, "m6@example.com");
        // The saved flag starts at 0. The later load checks that saving the first listed course
        // updated this row.
        PlayListDB stored = new PlayListDB(null, 301, "First Steps", "", "", "Newbie", "2", 0, true, "[]");
        app.getDaoSession().getPlayListDBDao().insert(stored);
        MainActivity main = main(2);
        View playlists = tab(main, PlaylistsScreenFragment.class);
        // all three fit on screen: the end is reached at once and the next page is fetched
        waitFor(() -> count(playlists, LIST) == 3 && playlists.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && served("GET /api/v1/courses 200") == 2);
        row(playlists, LIST, 0).findViewById(R.id.btn_save).performClick();
        RecyclerView rv = playlists.findViewById(LIST);
        waitFor(() -> requested(api, "POST courses/save 200")
                && ((PlaylistsAdapter) rv.getAdapter()).getCourses().get(0).getSaved() == 1);
        assertEquals(1, (int) app.getDaoSession().getPlayListDBDao().load(stored.getId()).getSaved());
        // the filter sheet, from the search box: only saved courses
        View sheet = filterSheet(main, playlists, "PlaylistFilter");
        ((android.widget.CompoundButton) sheet.findViewById(R.id.ckb_star)).setChecked(true);
        // With only saved courses selected, the search returns the one course saved above.
        sheet.findViewById(R.id.btn_filter).performClick();
        waitFor(() -> requested(api, "GET courses/search 200") && count(playlists, LIST) == 1);
    }

    /** M7 + M1: a course's lessons; "play all" queues only free ones for a free account; the mini-player opens it. */
    @Test
    public void m7_courseListsLessonsAndPlaysTheFreeOnes() throws Exception {
        String token = signIn(api, "m7@example.com");
        // Takes the second course from the course list and passes it to CoursesActivity as JSON in
        // the "courseData" extra.
        JsonObject course = JsonParser.parseString(call(api, token, "courses", null)).getAsJsonArray().get(1).getAsJsonObject();
        CoursesActivity activity = Robolectric.buildActivity(CoursesActivity.class,
                new Intent(app, CoursesActivity.class).putExtra("courseData", course.toString())).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> count(root, LIST) == 3);
        assertTrue(texts(root).contains("Getting Around Town"));
        activity.findViewById(R.id.play_button).performClick();
        // The course lists three lessons, but a free account's "play all" queues just one,
        // "Ordering Coffee".
        waitFor(() -> app.getQueue() != null && app.getQueue().size() == 1);
        assertEquals("Ordering Coffee", app.getCurrentLesson().getTitle());
        // M4 in a course (paid account): introduction, add to queue, download
        type(1);
        menu(root, 2, R.id.introduction);
        String intro = ((LessonAdapter3) ((RecyclerView) root.findViewById(LIST)).getAdapter()).getItems().get(2).getLesson().getIntroduction();
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(intro));
        // Adding the dialogue track appends it after the one queued lesson, so it lands at index
        // 1.
        menu(root, 2, R.id.menu_addToQueue, R.id.menu_addDialogue);
        assertEquals("Dialogue", app.getQueue().get(1).getQueueTrackToPlay());
        menu(root, 2, R.id.menu_download);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("download_dialogue") != null);
        // M1: back on the main screen the mini-player shows it and opens the lesson
        MainActivity main = main(0);
        assertEquals(View.VISIBLE, main.pipView.getVisibility());
        assertEquals("Ordering Coffee", ((android.widget.TextView) main.findViewById(R.id.pipTitle)).getText().toString());
        idle();
        main.findViewById(R.id.pipMaxImage).performClick();
        assertEquals(LessonActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** M8: decks listed, one renamed and one deleted on the server and in DeckDB, one opened. */
    @Test
    public void m8_decksListRenameAndDelete() throws Exception {
        // The two created decks and one more make three rows, each also stored as a DeckDB row.
        String token = premium("m8@example.com");
        call(api, token, "decks/create", "tag=Food");
        call(api, token, "decks/create", "tag=Travel");
        MainActivity main = main(3);
        View decks = tab(main, DecksScreenFragment.class);
        waitFor(() -> count(decks, LIST) == 3);
        assertEquals(3, app.getDaoSession().getDeckDBDao().loadAll().size());
        // Row 1 is renamed to "Meals" and row 2 is deleted. The later checks expect the rows to be
        // the "Food" and "Travel" decks.
        row(decks, LIST, 1).findViewById(R.id.overflow).performClick();
        idle();
        assertTrue(clickPopupItem(R.id.rename));
        var rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.deckTitle)).setText("Meals");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // tagged counts local DeckDB rows, so this waits until the rename reaches the database as
        // well as the server.
        waitFor(() -> requested(api, "POST decks/rename 200") && tagged("Meals") == 1);
        assertTrue(call(api, token, "decks", null).contains("Meals"));
        row(decks, LIST, 2).findViewById(R.id.overflow).performClick();
        idle();
        assertTrue(clickPopupItem(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the stand-in logs the call before it answers: wait for the app's own answer handling
        waitFor(() -> requested(api, "POST decks/delete 200") && count(decks, LIST) == 2
                && tagged("Travel") == 0);
        assertFalse(call(api, token, "decks", null).contains("Travel"));
        assertEquals(2, app.getDaoSession().getDeckDBDao().loadAll().size());
        // After the delete, row 1 is still the renamed deck, and tapping its card starts
        // DeckActivity with the deck in the "deck" extra.
        row(decks, LIST, 1).findViewById(R.id.card).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DeckActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("deck").contains("Meals"));
    }

    /**
     * Counts DeckDB rows whose Tag equals tag exactly.
     */
    private long tagged(String tag) {
        return app.getDaoSession().getDeckDBDao().queryBuilder().where(llc.chinesepod.android.db.DeckDBDao.Properties.Tag.eq(tag)).count();
    }

    /** M8, a guest: the sign-up row instead of decks. */
    @Test
    public void m8_guestSeesTheSignupRow() throws Exception {
        // No account is signed in here, so the decks tab shows the sign-up row and sends no words
        // request.
        MainActivity main = main(3);
        View decks = tab(main, DecksScreenFragment.class);
        idle();
        assertTrue(((RecyclerView) decks.findViewById(LIST)).getAdapter() instanceof app.ui.lessons.SignupAdapter);
        assertEquals(1, count(decks, LIST));
        assertFalse(requested(api, "GET decks/words"));
    }

    /** M10: history, from the home menu, lists played lessons from the database. */
    @Test
    public void m10_historyListsStudiedLessons() throws Exception {
        signIn(api, "m10@example.com");
        // Two rows with 1 and 2 in the field before 1000L and 4000L. The first is expected in the
        // in-progress list and the second in the completed list.
        for (int st = 1; st <= 2; st++) {
            app.getDaoSession().getLessonDetailDBDao().insert(new LessonDetailDB(null, "v" + st, st == 1 ? "Half Heard" : "Heard Through", null, null, null, null, null, null,
                    null, 0, 0, 0, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, st, 1000L, 4000L, null, null));
        }
        MainActivity main = main(0);
        androidx.appcompat.widget.Toolbar toolbar = tab(main, HomeScreenFragment.class).findViewById(R.id.toolbar);
        // Runs the toolbar's history item as if it were tapped, then builds the activity from the
        // intent that was started.
        toolbar.getMenu().performIdentifierAction(R.id.history, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LessonHistoryActivity.class.getName(), next.getComponent().getClassName());
        LessonHistoryActivity history = Robolectric.buildActivity(LessonHistoryActivity.class, next).setup().get();
        idle();
        View root = history.getWindow().getDecorView();
        assertTrue(texts(row(root, R.id.rv_history_progress, 0)).contains("Half Heard"));
        assertTrue(texts(row(root, R.id.rv_history_completed, 0)).contains("Heard Through"));
    }

    /** Downloaded-only on, then off again: the Lessons tab lists the online lessons again. */
    @Test
    public void lessonsTabListsOnlineLessonsAgainAfterDownloadedOnly() throws Exception {
        // The premium account lets the Lessons tab's own button toggle the mode both ways.
        premium("s1@example.com");
        View lessons = tab(main(1), LessonsScreenFragment.class);
        waitFor(() -> count(lessons, LIST) == 6 && served("GET /api/v1/lessons/search 200") == 2);
        lessons.findViewById(R.id.img_offline).performClick();
        waitFor(() -> ((RecyclerView) lessons.findViewById(LIST)).getAdapter() instanceof ElementErrorAdapter);
        lessons.findViewById(R.id.img_offline).performClick();
        // Switching back must replace the error adapter with LessonAdapter2 holding all six online
        // lessons again.
        waitFor(() -> ((RecyclerView) lessons.findViewById(LIST)).getAdapter() instanceof LessonAdapter2 && count(lessons, LIST) == 6);
    }

    /** A playlists search that matches nothing (only saved courses, none saved) says so. */
    @Test
    public void playlistsSearchMatchingNothingShowsNoSuitableMaterials() throws Exception {
        // A new account has no saved courses, so filtering by saved ones matches nothing.
        signIn(api, "s2@example.com");
        MainActivity main = main(2);
        View playlists = tab(main, PlaylistsScreenFragment.class);
        waitFor(() -> count(playlists, LIST) == 3);
        View sheet = filterSheet(main, playlists, "PlaylistFilter");
        ((android.widget.CompoundButton) sheet.findViewById(R.id.ckb_star)).setChecked(true);
        sheet.findViewById(R.id.btn_filter).performClick();
        waitFor(() -> ((RecyclerView) playlists.findViewById(LIST)).getAdapter() instanceof ElementErrorAdapter);
        assertTrue(texts(row(playlists, LIST, 0)).contains("No Suitable Materials"));
    }

    /** A failed home list offers the connection test; a free account's decks row the upgrade page. */
    @Test
    public void errorRowsOfferTheConnectionTestAndTheUpgrade() throws Exception {
        signIn(api, "s5@example.com");
        // Stopping the server before the activity is built makes each fetch fail, so the lists
        // fall back to error rows.
        api.stop();
        MainActivity main = main(0);
        View home = tab(main, HomeScreenFragment.class);
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.latestLesson_recyclerView)).getAdapter() instanceof ElementErrorAdapter);
        android.widget.TextView test = row(home, R.id.latestLesson_recyclerView, 0).findViewById(R.id.errorActionButton);
        assertEquals("Run connection test", test.getText().toString());
        test.performClick();
        assertEquals(ConnectionTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Switches to the decks tab, where the free account's row offers the upgrade page.
        main.getNavigation().setCurrentItem(3);
        idle();
        row(tab(main, DecksScreenFragment.class), LIST, 0).findViewById(R.id.errorActionButton).performClick();
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        // The upgrade intent's data string must equal ApiConfig.accessToken.
        assertEquals(llc.chinesepod.android.utils.ApiConfig.accessToken, upgrade.getDataString());
    }
}
