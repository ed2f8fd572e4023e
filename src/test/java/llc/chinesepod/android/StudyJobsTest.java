/*
 * Robolectric tests that drive the study screens end to end against a local HTTP API that
 * ApiStandIn starts before each test. They cover deck counts stored on going to the background,
 * the bundled and downloaded dictionary, the word adder dialog, handwriting practice, the deck and
 * flashcard screens, recap review and gamelets. Each test signs in through StudyTestSupport, seeds
 * decks on the server and rows in the app's DAO session, opens activities or dialogs and clicks
 * their views. Results are then polled with until, because network and database work finish after
 * the click returns. setUp points ApiConfig at the fresh server and clears the pending token;
 * tearDown closes the dictionary database and stops the server.
 */
package llc.chinesepod.android;

import static llc.chinesepod.android.StudyTestSupport.callQuietly;
import static llc.chinesepod.android.StudyTestSupport.deck;
import static llc.chinesepod.android.StudyTestSupport.signIn;
import static llc.chinesepod.android.StudyTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import api.ApiStandIn;
import run.Device;
import llc.chinesepod.android.activities.DeckActivity;
import llc.chinesepod.android.activities.FlashcardActivity;
import llc.chinesepod.android.activities.GameletActivity;
import llc.chinesepod.android.activities.GameletsActivity;
import llc.chinesepod.android.activities.RecapActivity;
import llc.chinesepod.android.activities.ReviewActivity;
import llc.chinesepod.android.activities.WriteActivity;
import llc.chinesepod.android.db.DeckDBDao;
import llc.chinesepod.android.db.DeckWordDBDao;
import llc.chinesepod.android.db.model.DeckDB;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.dialogs.DictionarySearcherDialog;
import llc.chinesepod.android.dialogs.WordAdderDialog;
import llc.chinesepod.android.models.chinesepod.decks.SearchWord;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.AppSettings;
import llc.chinesepod.android.utils.DictionaryModal;
import llc.chinesepod.android.utils.DictionarySearch;
import llc.chinesepod.android.writing.StrokeDataLoader;
import llc.chinesepod.android.writing.WritingBoxView;

/**
 * The fixed screen qualifiers give every test the same layout size, so views are measured and
 * clickable the same way each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StudyJobsTest {

    /**
     * Reassigned inside dictionaryPackDownloadsAndIsSearched after that test stops the server, so
     * tearDown always holds the latest instance.
     */
    private ApiStandIn api;
    private App app;

    @Before
    public void setUp() throws Exception {
        api = ApiStandIn.start();
        // Must run before any screen is built, because the app reads its API address from
        // ApiConfig when it makes requests.
        api.pointApiConfigHere();
        // ApiConfig.pendingToken is static, so a token from the previous test's sign-in would
        // otherwise still be sent; signIn sets it again.
        ApiConfig.pendingToken = "";
        // The application instance Robolectric created for this test; its DAO session and
        // appComponent settings are what the tests read and change.
        app = App.getInstance();
    }

    @After
    public void tearDown() {
        // Closed before the server stops so the next test opens the dictionary database afresh
        // instead of reusing this test's handle.
        DictionarySearch.closeDatabase();
        api.stop();
    }

    private DeckWordDBDao words() {
        return app.getDaoSession().getDeckWordDBDao();
    }

    private DeckDBDao decks() {
        return app.getDaoSession().getDeckDBDao();
    }

    /** Stores a deck row as the decks tab does. */
    private void store(String id, String tag) {
        // The local key is null so the DAO assigns one. The numeric fields start at zero, so a
        // later getVolume of 3 can only come from the server's counts.
        decks().insert(new DeckDB(null, id, tag, 0, 0, 0, 0, true));
    }

    /** D8: going to the background stores the server's deck counts, also past a word with empty progress values. */
    @Test
    public void backgroundSyncStoresDeckCounts() throws Exception {
        signIn(api, "sync@example.com", false);
        // The server deck holds words 1, 2 and 3, so the count the sync should store is 3.
        String id = deck(api, "Food", 1, 2, 3);
        // "-1" is the id the tests use for the All deck, here and in the word adder and recap
        // tests.
        store("-1", "All Deck");
        store(id, "Food");
        // A local word marked unsynced with only mastered set; the sync has to handle it and still
        // store the deck counts.
        DeckWordDB w = new DeckWordDB();
        w.setDeckServerId(id);
        w.setWordServerId("2");
        w.setSynced(false);
        w.setMastered(0);
        words().insert(w);

        // started from the launcher, then left (every screen stopped)
        Class.forName("StartRunner").getMethod("start", Intent.class).invoke(null, new Intent());
        Device.leave();

        // Polls because the sync runs after the screens stop; 3 is the number of words the server
        // deck holds.
        assertTrue(until(() -> decks().queryBuilder().where(DeckDBDao.Properties.Id.eq(id)).unique().getVolume() == 3));
        DeckWordDB stored = words().loadAll().get(0);
        // The sync fills the word's uvid from its server word id "2" and marks the row synced.
        assertEquals("2", stored.getUvid());
        assertTrue(stored.getSynced());
    }

    /** D7: the bundled dictionary answers Han, pinyin and English (FTS MATCH). */
    @Test
    public void bundledDictionaryFindsWords() {
        // No downloaded pack is present yet, so these searches can only be answered from the
        // bundled database.
        assertFalse(DictionarySearch.hasCedictFile(app));
        assertEquals("你好", DictionarySearch.search(app, "你好").get(0).getSimplified());
        // Toneless pinyin written without a space still matches the two-syllable word.
        assertEquals("吃饭", DictionarySearch.search(app, "chifan").get(0).getSimplified());
        // Trailing punctuation in an English query does not stop the match; exactly two entries
        // are expected for this query.
        List<SearchWord> eat = DictionarySearch.search(app, "to eat!");
        assertEquals("吃", eat.get(0).getSimplified());
        assertEquals(2, eat.size());
    }

    /** D7: the offered pack downloads, passes SHA-256 and is searched. */
    @Test
    public void dictionaryPackDownloadsAndIsSearched() throws Exception {
        signIn(api, "dict@example.com", false);
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The modal may appear only after its check of the offered pack completes, hence the poll
        // for a showing dialog.
        DictionaryModal.maybeShow(activity);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The offer text states the pack size in megabytes.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_dict_modal_text)).getText().toString().contains("MB"));
        dialog.findViewById(R.id.btn_dict_modal_download).performClick();
        // Both conditions are needed: the file may exist before the downloaded pack has been
        // checked and can be searched.
        assertTrue(until(() -> DictionarySearch.hasCedictFile(app) && !DictionarySearch.search(app, "coffee").isEmpty()));
        assertEquals("咖啡", DictionarySearch.search(app, "coffee").get(0).getSimplified());
        // the dictionary screen finds it in the pack with the server down
        api.stop();
        // The dialog reads its position from "location" and its search text from "keyword" in its
        // arguments.
        android.os.Bundle args = new android.os.Bundle();
        args.putIntArray("location", new int[]{10, 10});
        args.putString("keyword", "coffee");
        DictionarySearcherDialog search = new DictionarySearcherDialog();
        search.setArguments(args);
        search.show(((AppCompatActivity) activity).getSupportFragmentManager(), "dictionary");
        // The results container is filled asynchronously, so the test waits for at least one row
        // before reading it.
        assertTrue(until(() -> search.getDialog().findViewById(R.id.wordsMainContainer) != null
                && ((ViewGroup) search.getDialog().findViewById(R.id.wordsMainContainer)).getChildCount() > 0));
        View row = ((ViewGroup) search.getDialog().findViewById(R.id.wordsMainContainer)).getChildAt(0);
        assertEquals("咖啡", ((TextView) row.findViewById(R.id.wordCharacters)).getText().toString());
        // A new server is started so tearDown has a running instance to stop; it is not pointed at
        // ApiConfig because nothing below uses it.
        api = ApiStandIn.start();
    }

    /**
     * Shows the word adder for word 10 (target 咖啡) on the given activity and returns its Dialog
     * once it is showing, so callers can click views inside it.
     */
    private Dialog wordAdder(AppCompatActivity host) throws Exception {
        WordAdderDialog dialog = WordAdderDialog.newInstance();
        dialog.setWord(new Gson().fromJson("{\"id\":\"10\",\"user_vocabulary_id\":\"10\",\"target\":\"咖啡\",\"pinyin\":\"ka1\"}", VocabularyWord.class));
        dialog.show(host.getSupportFragmentManager(), "word_adder");
        assertTrue(until(() -> dialog.getDialog() != null && dialog.getDialog().isShowing()));
        return dialog.getDialog();
    }

    /** D6: the word goes into the checked deck and the All deck. */
    @Test
    public void wordAdderAddsWordToChosenDeck() throws Exception {
        signIn(api, "adder@example.com", false);
        String id = deck(api, "Drinks");
        store("-1", "All Deck");
        store(id, "Drinks");
        Dialog d = wordAdder(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        ViewGroup rows = d.findViewById(R.id.decksContainer);
        // Only rows titled "Drinks" are clicked; the All deck row is left alone, yet the test
        // expects the word there as well.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.availableDeckTitle)).getText().toString().equals("Drinks")) row.performClick();
        }
        d.findViewById(R.id.positiveText).performClick();
        // Polls the server deck because the add is uploaded after the confirm click returns.
        assertTrue(until(() -> callQuietly(api, "decks/words?deckId=" + id).contains("咖啡")));
        // Exactly one local row per deck, so the add must not insert the word twice into either
        // the chosen deck or the All deck.
        assertEquals(1, words().queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(id)).count());
        assertEquals(1, words().queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq("-1")).count());
    }

    /** D6: a new deck needs a name; a named one gets its server id. */
    @Test
    public void wordAdderCreatesDeck() throws Exception {
        signIn(api, "newdeck@example.com", false);
        Dialog d = wordAdder(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // The neutral button switches the dialog to the new deck form that holds the deckTitle
        // field.
        d.findViewById(R.id.neutralText).performClick();
        EditText title = d.findViewById(R.id.deckTitle);
        // Confirming with an empty title sets an error on the field and stores no deck row, which
        // the next two asserts check.
        d.findViewById(R.id.positiveText).performClick();
        assertEquals("Cannot be null", String.valueOf(title.getError()));
        assertEquals(0, decks().count());
        title.setText("Travel");
        d.findViewById(R.id.positiveText).performClick();
        // Polls until the stored row has an id, which happens only after the server has answered
        // the create.
        assertTrue(until(() -> decks().loadAll().get(0).getId() != null));
        assertEquals("Travel", decks().loadAll().get(0).getTag());
        assertTrue(callQuietly(api, "decks").contains("Travel"));
    }

    /** The word adder shows the word's characters, simplified or traditional as set. */
    @Test
    public void wordAdderShowsTheCharactersInTheSetScript() throws Exception {
        signIn(api, "script@example.com", false);
        WordAdderDialog dialog = WordAdderDialog.newInstance();
        dialog.setWord(new Gson().fromJson("{\"id\":\"11\",\"source\":\"说话\",\"source_t\":\"說話\",\"target\":\"to speak\",\"pinyin\":\"shuo1 hua4\"}", VocabularyWord.class));
        dialog.show(Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager(), "word_adder");
        assertTrue(until(() -> dialog.getDialog() != null && dialog.getDialog().isShowing()));
        assertEquals("说话", ((TextView) dialog.getDialog().findViewById(R.id.addWordCharacters)).getText().toString());
        // Switching to traditional script only takes effect when showDeckSelector redraws the
        // header; the character view is not expected to change before that call.
        app.appComponent.setTraditional(true);
        app.appComponent.saveChanges();
        dialog.showDeckSelector();
        assertEquals("說話", ((TextView) dialog.getDialog().findViewById(R.id.addWordCharacters)).getText().toString());
    }

    /** Draws one stroke between two points in stroke data units. */
    private static void stroke(WritingBoxView box, float x0, float y0, float x1, float y1) throws Exception {
        // drawMatrix maps stroke data units to view pixels, so the points are mapped with it to
        // land where the box draws that stroke.
        java.lang.reflect.Field f = WritingBoxView.class.getDeclaredField("drawMatrix");
        f.setAccessible(true);
        float[] p = {x0, y0, x1, y1};
        ((Matrix) f.get(box)).mapPoints(p);
        // One down time is shared by the whole gesture, as MotionEvent expects for one stroke.
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // Ten MOVE events spaced 10 ms apart walk linearly to the end: with i = 5 the point is
        // halfway, and i = 10 is the end point itself.
        for (int i = 1; i <= 10; i++) {
            box.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    p[0] + (p[2] - p[0]) * i / 10, p[1] + (p[3] - p[1]) * i / 10, 0));
        }
        // UP arrives 20 ms after the last move at the end point, which completes the stroke.
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    /** D4: the bundled 一 is traced; a wrong stroke is told, the right one completes it. */
    @Test
    public void writingPracticeFromBundledSample() throws Exception {
        // Started without extras, the screen traces its bundled sample, whose first English text
        // is "one".
        WriteActivity a = Robolectric.buildActivity(WriteActivity.class).setup().get();
        WritingBoxView box = a.findViewById(R.id.box_write);
        TextView status = a.findViewById(R.id.tv_write_status);
        assertEquals("one", text(a, R.id.tv_write_en));
        // This vertical line does not fit the sample's single stroke, so the status reports an
        // unrecognised stroke, formatted with 1.
        stroke(box, 512, 800, 512, 0);
        assertEquals(a.getString(R.string.write_bad_unknown, 1), status.getText().toString());
        // The horizontal line across the middle matches the stroke, completing the character with
        // one earlier mistake, hence the plural with count 1.
        stroke(box, 230, 400, 794, 400);
        assertEquals(a.getResources().getQuantityString(R.plurals.write_word_done_mistakes, 1, "一", 1), status.getText().toString());
        // After completing a character the screen moves on to the next sample on its own, so the
        // test polls for it.
        assertTrue(until(() -> text(a, R.id.tv_write_en).equals("two")));
    }

    /** D4: premium deck words get stroke data from the host, cached on disk. */
    @Test
    public void writingPracticeFromDeck() throws Exception {
        // StrokeDataLoader keeps a static in-memory cache, so it is cleared to force a fetch from
        // the host.
        java.lang.reflect.Field cache = StrokeDataLoader.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Stroke files are stored under the hex code point of the character; deleting it first
        // makes the later exists check prove a fresh write.
        File stored = new File(app.getFilesDir(), "writing/strokes/" + Integer.toHexString('咖') + ".json");
        stored.delete();
        // The deck source needs a premium account, so the sign-in passes true.
        signIn(api, "writer@example.com", true);
        deck(api, "Drinks", 10);
        WriteActivity a = Robolectric.buildActivity(WriteActivity.class).setup().get();
        Spinner source = a.findViewById(R.id.sp_write_source);
        // The deck source is the last spinner entry; selecting it loads word 10 from the Drinks
        // deck.
        source.setSelection(source.getCount() - 1);
        assertTrue(until(() -> text(a, R.id.tv_write_en).equals("coffee")));
        // The expected stroke count is derived from the character's code point the same way as in
        // the host's stroke data, so the hint can be compared exactly.
        String hint = a.getString(R.string.write_stroke_hint, 1, 2 + '咖' % 4);
        assertTrue(until(() -> text(a, R.id.tv_write_status).equals(hint)));
        // The fetched stroke data is written to disk in the background, so the file check polls.
        assertTrue(until(stored::exists));
    }

    /**
     * Reads a TextView's current text by id; it fails with a ClassCastException if the view is not
     * a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first ListView in a view tree. */
    static ListView listIn(View v) {
        // Depth-first search: a ListView is returned at once, otherwise each child of a ViewGroup
        // is searched in order; null means none was found.
        if (v instanceof ListView) return (ListView) v;
        // The instanceof test in the loop condition ends the loop at once for a plain View, so the
        // cast after it never sees a non-group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** D1: a deck shows stats and words; a deleted word leaves screen, database and server. */
    @Test
    public void deckShowsWordsAndDeletesOne() throws Exception {
        signIn(api, "deck@example.com", false);
        String id = deck(api, "Greetings", 1, 2);
        String other = deck(api, "Other", 3);
        store(id, "Greetings");
        store(other, "Other");
        // A word stored in another deck, checked later to show that reading and deleting in this
        // deck leave it alone.
        DeckWordDB kept = new DeckWordDB();
        kept.setDeckServerId(other);
        kept.setWordServerId("3");
        words().insert(kept);

        // DeckActivity reads the deck as JSON from the "deck" extra; only id and tag are given.
        Intent intent = new Intent(app, DeckActivity.class).putExtra("deck", "{\"id\":\"" + id + "\",\"tag\":\"Greetings\"}");
        DeckActivity a = Robolectric.buildActivity(DeckActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerview);
        assertEquals("Greetings", text(a, R.id.tv_title));
        // Waits for both the two server words and a laid-out first row, because the clicks below
        // need its view holder.
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && list.findViewHolderForAdapterPosition(0) != null));
        // No word is being learned yet, so the stats label starts with "Learning: 0".
        assertTrue(until(() -> text(a, R.id.label).startsWith("Learning: 0")));
        assertEquals(1, words().queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(other)).count());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.audioIconVocab).performClick();
        // Tapping the audio icon of the first row downloads word 1's sound, seen as a 200 response
        // in the server's request log.
        assertTrue(until(() -> api.requests().contains("GET /s3/words/1.mp3 200")));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_menu).performClick();
        // Opens the row menu, picks its first entry in the popup list and confirms the dialog that
        // follows.
        listIn(shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server until its copy of the deck no longer holds the deleted word.
        assertTrue(until(() -> !callQuietly(api, "decks/words?deckId=" + id).contains("你好")));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, words().queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(id)).count());
        // offline the deck's words come from the database
        app.appComponent.setDownloadedOnly(true);
        app.appComponent.saveChanges();
        // Requests made so far are counted so that only those sent by the new screen are checked.
        int asked = api.requests().size();
        RecyclerView offline = Robolectric.buildActivity(DeckActivity.class, intent).setup().get().findViewById(R.id.recyclerview);
        // Checked right after setup without polling, so the local rows must fill the list during
        // creation.
        assertEquals(1, offline.getAdapter().getItemCount());
        assertFalse(api.requests().subList(asked, api.requests().size()).toString().contains("decks/words"));
    }

    /** D2: deleting a card shows the next one; an answer uploads the review. */
    @Test
    public void flashcardsReviewAndDelete() throws Exception {
        signIn(api, "cards@example.com", false);
        String id = deck(api, "Intro", 1, 2, 3);
        store(id, "Intro");
        Intent intent = new Intent(app, DeckActivity.class).putExtra("deck", "{\"id\":\"" + id + "\",\"tag\":\"Intro\"}");
        DeckActivity deck = Robolectric.buildActivity(DeckActivity.class, intent).setup().get();
        RecyclerView list = deck.findViewById(R.id.recyclerview);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        ((Toolbar) deck.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.flashcard, 0);
        Intent next = shadowOf(deck).getNextStartedActivity();
        FlashcardActivity f = Robolectric.buildActivity(FlashcardActivity.class, next).setup().get();
        TextView source = f.findViewById(R.id.source);
        assertEquals("你好", source.getText().toString());

        ((Toolbar) f.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete, 0);
        // Confirming the delete removes the card on screen and on the server; both are polled
        // because the delete completes asynchronously.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> source.getText().toString().equals("我")));
        assertTrue(until(() -> !callQuietly(api, "decks/words?deckId=" + id).contains("你好")));

        // Tapping the card shows its answer; idling the main looper runs the posted work before
        // the answer buttons are used.
        f.findViewById(R.id.flashcardContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        f.findViewById(R.id.rightButton).performClick();
        // The right answer is uploaded as a review, which the server's deck stats count as 1.
        assertTrue(until(() -> callQuietly(api, "decks/stats?deckId=" + id).contains("\"reviewed\":1")));
        assertTrue(until(() -> source.getText().toString().equals("叫")));

        // deleting the last card shows the one left, and its answer is sent
        ((Toolbar) f.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> source.getText().toString().equals("我")));
        f.findViewById(R.id.flashcardContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        f.findViewById(R.id.rightButton).performClick();
        // Two review posts in all: one for each card answered in this test.
        assertTrue(until(() -> api.requests().stream().filter(r -> r.startsWith("POST /api/v1/decks/review")).count() == 2));
    }

    /** D2: when the review upload fails, the answer still moves on to the next card. */
    @Test
    public void flashcardAnswerMovesOnWhenTheReviewFails() throws Exception {
        signIn(api, "offline@example.com", false);
        String id = deck(api, "Two", 1, 2);
        store(id, "Two");
        Intent intent = new Intent(app, DeckActivity.class).putExtra("deck", "{\"id\":\"" + id + "\",\"tag\":\"Two\"}");
        DeckActivity deck = Robolectric.buildActivity(DeckActivity.class, intent).setup().get();
        RecyclerView list = deck.findViewById(R.id.recyclerview);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        ((Toolbar) deck.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.flashcard, 0);
        FlashcardActivity f = Robolectric.buildActivity(FlashcardActivity.class, shadowOf(deck).getNextStartedActivity()).setup().get();
        TextView source = f.findViewById(R.id.source);
        assertEquals("你好", source.getText().toString());
        // The server is stopped before answering, so the review upload fails while the screen must
        // still move to the next card.
        api.stop();
        f.findViewById(R.id.flashcardContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The left button is the other answer; moving on must not depend on which one is chosen.
        f.findViewById(R.id.leftButton).performClick();
        assertTrue(until(() -> source.getText().toString().equals("我")));
    }

    /** Shows the answer of the card on screen, answers "right" and waits for the next card (or the end). */
    private static void answerRight(FlashcardActivity f) throws Exception {
        TextView source = f.findViewById(R.id.source);
        // The text before answering is kept so the wait ends as soon as it changes.
        String before = source.getText().toString();
        f.findViewById(R.id.flashcardContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        f.findViewById(R.id.rightButton).performClick();
        // The screen finishing also ends the wait, so the helper returns on the last card when no
        // loop brings a new one.
        assertTrue(until(() -> !source.getText().toString().equals(before) || f.isFinishing()));
    }

    /** D2: traditional and autoplay show and play each card; loop comes back round; shuffle reorders, no loop ends. */
    @Test
    @SuppressWarnings("unchecked")
    public void flashcardSettingsChangeTheCards() throws Exception {
        signIn(api, "settings@example.com", false);
        // Eight words, so eight right answers go once round the whole deck.
        String id = deck(api, "Mixed", 5, 8, 9, 15, 16, 17, 18, 19);
        store(id, "Mixed");
        Intent intent = new Intent(app, DeckActivity.class).putExtra("deck", "{\"id\":\"" + id + "\",\"tag\":\"Mixed\"}");
        DeckActivity deck = Robolectric.buildActivity(DeckActivity.class, intent).setup().get();
        RecyclerView list = deck.findViewById(R.id.recyclerview);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 8));
        ((Toolbar) deck.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.flashcard, 0);
        Intent next = shadowOf(deck).getNextStartedActivity();
        // The settings are saved before FlashcardActivity is built, because the screen reads them
        // when it is created.
        AppSettings settings = new AppSettings(app);
        settings.setDecksAutoplayAudio(true);
        settings.applyUpdate();
        app.appComponent.setTraditional(true);
        app.appComponent.saveChanges();
        FlashcardActivity f = Robolectric.buildActivity(FlashcardActivity.class, next).setup().get();
        // Traditional script is on, so the first card shows its traditional form.
        assertEquals("什麼", text(f, R.id.source));
        // Autoplay fetches the first card's sound, word 5, without any click.
        assertTrue(until(() -> api.requests().contains("GET /s3/words/5.mp3 200")));
        // With loop on, eight answers bring the deck back to its first card instead of ending the
        // screen.
        for (int i = 0; i < 8; i++) answerRight(f);
        assertEquals("什麼", text(f, R.id.source));
        // Word 19 is the last card, so its sound proves every card was played on the way round.
        assertTrue(api.requests().contains("GET /s3/words/19.mp3 200"));

        settings.setDecksLoop(false);
        settings.setDecksShuffle(true);
        settings.applyUpdate();
        app.appComponent.setTraditional(false);
        app.appComponent.saveChanges();
        // The same intent is reused with loop off, shuffle on and simplified script.
        FlashcardActivity g = Robolectric.buildActivity(FlashcardActivity.class, next).setup().get();
        // The private deckWords list holds the card order after shuffling, read by reflection to
        // compare with the screen.
        java.lang.reflect.Field cards = FlashcardActivity.class.getDeclaredField("deckWords");
        cards.setAccessible(true);
        StringBuilder order = new StringBuilder();
        for (DeckWordDB w : (List<DeckWordDB>) cards.get(g)) order.append(w.getSource());
        // The card on screen must be the first entry in the shuffled list: e.g. if the order
        // begins "谢谢…", the shown text "谢谢" equals its first two characters.
        assertEquals(order.substring(0, text(g, R.id.source).length()), text(g, R.id.source));
        // Shuffle must produce an order other than the deck's listed order.
        assertFalse(order.toString().equals("什么高兴认识块谢谢请问机场换乘"));
        // Only seven answers use answerRight; the eighth is done by hand because the last card
        // neither changes the text nor finishes the screen while the done dialog is up.
        for (int i = 0; i < 7; i++) answerRight(g);
        g.findViewById(R.id.flashcardContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        g.findViewById(R.id.rightButton).performClick();
        // the last card opens the done dialog, and the screen stays until it is dismissed
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals("All Done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The screen does not finish until the done dialog is dismissed.
        assertFalse(g.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(g::isFinishing));
    }

    /** D3: with nothing to repeat, the recap screen offers the saved words, reviewed card by card. */
    @Test
    public void reviewSavedWordsFromRecap() throws Exception {
        signIn(api, "review@example.com", false);
        // Two saved words in the All deck and no words due for repetition, so the recap screen
        // offers the saved words instead.
        for (String source : new String[]{"你好", "谢谢"}) {
            DeckWordDB w = new DeckWordDB();
            w.setDeckServerId("-1");
            w.setSource(source);
            words().insert(w);
        }
        RecapActivity recap = Robolectric.buildActivity(RecapActivity.class).setup().get();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(recap).getNextStartedActivity();
        ReviewActivity a = Robolectric.buildActivity(ReviewActivity.class, next).setup().get();
        TextView front = a.findViewById(R.id.tv_card_front), counter = a.findViewById(R.id.tv_review_counter);
        assertEquals(a.getString(R.string.review_title_words), text(a, R.id.tv_review_title));
        // The later inserted word is shown first, and the counter reads position over total.
        assertEquals("谢谢", front.getText().toString());
        assertEquals("1 / 2", counter.getText().toString());
        // Next moves to the second card and updates the counter, which the test polls.
        a.findViewById(R.id.btn_review_next).performClick();
        assertTrue(until(() -> counter.getText().toString().equals("2 / 2")));
        assertEquals("你好", front.getText().toString());
    }

    /** D5: the level's gamelets are listed; one is played through (the first answer wrong) and its score uploaded. */
    @Test
    public void gameletPlayedAndResultUploaded() throws Exception {
        signIn(api, "games@example.com", false);
        GameletsActivity list = Robolectric.buildActivity(GameletsActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_gamelets);
        assertTrue(until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0
                && rv.findViewHolderForAdapterPosition(0) != null));
        // The first gamelet's tile starts GameletActivity with the chosen gamelet in its intent.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.guest_listen_tile).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        GameletActivity g = Robolectric.buildActivity(GameletActivity.class, next).setup().get();
        // The intro is shown only after the gamelet has loaded, so the test waits for it before
        // pressing start.
        assertTrue(until(() -> g.findViewById(R.id.gm_intro).getVisibility() == View.VISIBLE));
        g.findViewById(R.id.btn_gm_start).performClick();
        ViewGroup options = g.findViewById(R.id.gm_options);
        int asked = 0;
        // Loops until the results view shows, answering one question per round, so the number of
        // questions need not be known in advance.
        while (g.findViewById(R.id.gm_results).getVisibility() != View.VISIBLE) {
            for (int i = 0; i < options.getChildCount(); i++) {
                View row = options.getChildAt(i);
                // Picks the first row whose mark differs from ✓ on the first question and the ✓
                // row on every later one, so exactly one answer is wrong.
                if (((TextView) row.findViewWithTag("mark")).getText().toString().equals("✓") == (asked > 0)) {
                    row.performClick();
                    break;
                }
            }
            asked++;
            // Next is pressed even after the last answer; that is what reveals the results and
            // ends the loop.
            g.findViewById(R.id.btn_gm_next).performClick();
        }
        // One wrong answer out of all: with five questions the score reads "4/5".
        assertEquals((asked - 1) + "/" + asked, text(g, R.id.tv_gm_score));
        // The result upload happens after the results show, so the test polls the server's
        // received bodies for it.
        assertTrue(until(() -> !api.received("gamelet-result").isEmpty()));
        com.google.gson.JsonObject sent = api.received("gamelet-result").get(0);
        assertEquals(asked - 1, sent.get("userScore").getAsInt());
        assertEquals(asked, sent.get("totalScore").getAsInt());
    }
}
