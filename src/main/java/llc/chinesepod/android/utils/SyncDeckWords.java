/*
 * Brings locally stored decks and their words in line with the server's review data in two RxJava
 * passes that run one after the other. startSync runs the first pass: for each stored deck except
 * the All deck, it fetches review words, fills in missing uvids on local words, and marks pending
 * words that show no progress as synced. When that pass completes, syncDecksAndWords fetches the
 * server deck list and each deck's words in order, collects them on the main thread, and on
 * completion writes counts and per-word flags into the database. The static disposables hold these
 * passes so that clearDisposables can cancel them.
 */
package llc.chinesepod.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.App;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DeckDBDao;
import llc.chinesepod.android.db.DeckWordDBDao;
import llc.chinesepod.android.db.model.DeckDB;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.models.chinesepod.decks.Deck;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.decks.Words;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class SyncDeckWords {

    /**
     * Holds only the most recent second pass, because each syncDecksAndWords call overwrites it.
     */
    static Disposable syncTask;
    /**
     * Collects every first pass started by startSync.
     */
    static final CompositeDisposable disposables = new CompositeDisposable();

    public static void clearDisposables() {
        if (!disposables.isDisposed()) {
            // clear, not dispose: a disposed container would cancel every later sync at once.
            disposables.clear();
            Log.d("SyncDeckWord", "All disposables have been cleared.");
        }
        // syncTask is never added to the container, so it is disposed separately here.
        if (syncTask != null && !syncTask.isDisposed()) {
            syncTask.dispose();
            Log.d("SyncDeckWord", "All disposables have been cleared.");
        }
    }

    /**
     * An error from any request in the second pass ends it here, so applyWordsToDb never runs and
     * the database is left unchanged by that pass.
     */
    private static void ignoreError(Throwable e) throws Exception {
    }

    /**
     * Turns the single list emitted by getDecks2 into one emission per deck; the list is raw, so
     * each element is cast to Deck downstream.
     */
    private static ObservableSource<?> flattenDecks(List decks) throws Exception {
        Log.d("SyncDeckWord", "flatMap");
        return Observable.fromIterable(decks);
    }

    /**
     * Records the deck in decks before its words request is made; concatMap runs one request at a
     * time in upstream order, so the i-th Words collected belongs to the i-th Deck recorded.
     */
    private static ObservableSource<?> fetchDeckWords(ArrayList decks,
                                      ChinesePodAPIController controller,
                                      Object deckObj) throws Exception {
        Log.d("SyncDeckWord", "concatMap");
        Deck deck = (Deck) deckObj;
        decks.add(deck);
        return controller.getCP().getReviewWords(deck.getId(), true);
    }

    private static void collectWords(ArrayList wordsList,
                                     Object wordsObj) throws Exception {
        Log.d("SyncDeckWord", "onNext() ");
        wordsList.add((Words) wordsObj);
    }

    /**
     * Pairs decks and words by index, which only holds if each words request emitted exactly one
     * Words.
     */
    private static void applyWordsToDb(ArrayList decks,
                                       ArrayList wordsList,
                                       DeckDBDao deckDao,
                                       DeckWordDBDao deckWordDao) throws Exception {
        // If any request emitted no Words or several, the index pairing breaks, so nothing is
        // written; for example, 3 decks with 2 Words returns here.
        if (decks.size() != wordsList.size()) {
            return;
        }
        for (int i = 0; i < decks.size(); i++) {
            Deck deck = (Deck) decks.get(i);
            Words words = (Words) wordsList.get(i);
            // Only decks already stored locally are updated, and only the first row with that id.
            List<DeckDB> deckDBs = deckDao.queryBuilder()
                    .where(DeckDBDao.Properties.Id.eq(deck.getId()))
                    .list();
            if (deckDBs.size() <= 0) {
                continue;
            }
            DeckDB deckDB = deckDBs.get(0);
            deckDB.setLearned_count(words.getLearned_count());
            deckDB.setReviewed_count(words.getReviewed_count());
            deckDB.setMastered_count(words.getMastered_count());
            deckDB.setVolume(words.getTotal());
            deckDB.setSynced(true);
            deckDao.update(deckDB);
            if (words.getWords() == null) {
                continue;
            }
            for (Word word : words.getWords()) {
                // Finds the local row for this word in this deck by the deck's id and the word's
                // server id.
                List<DeckWordDB> wordDBs = deckWordDao.queryBuilder()
                        .where(
                                DeckWordDBDao.Properties.DeckServerId.eq(deckDB.getId()),
                                DeckWordDBDao.Properties.WordServerId.eq(word.getId())
                        )
                        .list();
                if (wordDBs.size() <= 0) {
                    continue;
                }
                DeckWordDB wordDB = wordDBs.get(0);
                // A null flag is treated as synced; rows flagged false keep their local reviewed,
                // learned and mastered values instead of taking the server's.
                if (wordDB.getSynced() == null || wordDB.getSynced()) {
                    wordDB.setReviewed(word.getReviewed());
                    wordDB.setLearned(word.getLearned());
                    wordDB.setMastered(word.getMastered());
                    wordDB.setNewCount(word.getNew_count());
                    wordDB.setSynced(true);
                    deckWordDao.update(wordDB);
                }
            }
        }
    }

    /**
     * Fresh lists are made on each call, so decks and words from an earlier pass never mix with
     * this one.
     */
    private static void syncDecksAndWords(App app) {
        Log.d("SyncDeckWord", "syncDeckAndWordFromServer");

        ChinesePodAPIController controller = new ChinesePodAPIController();
        ArrayList decks = new ArrayList<>();
        ArrayList wordsList = new ArrayList<>();
        DeckDBDao deckDBDao = app.getDaoSession().getDeckDBDao();
        DeckWordDBDao deckWordDBDao = app.getDaoSession().getDeckWordDBDao();

        syncTask = controller.getCP().getDecks2()
                .flatMap(deckList -> flattenDecks(deckList))
                .concatMap(o -> fetchDeckWords(decks, controller, o))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        o -> collectWords(wordsList, o),
                        e -> ignoreError(e),
                        () -> applyWordsToDb(decks, wordsList, deckDBDao, deckWordDBDao)
                );
    }

    private static ObservableSource<Words> fetchWordsForDeck(ChinesePodAPIController controller,
                                         DeckDB deckDb) throws Exception {
        Log.d("SyncDeckWord", "1st, concatMap");
        return controller.getCP().getReviewWords(deckDb.getId(), true);
    }

    /**
     * Runs once for each deck's Words. It first copies the server uvid onto every local word with
     * the same server id, in any deck, but only where the uvid is null or empty. It then scans all
     * unsynced local rows (Synced = 0) and marks as synced those that have a uvid but no learned,
     * reviewed or mastered value equal to 1, so this scan repeats for every deck.
     */
    private static ObservableSource<?> updateWordStatus(DeckWordDBDao deckWordDao,
                                        Words words) throws Exception {
        Log.d("SyncDeckWord", "update word's uvid");
        for (int i = 0; words.getWords() != null && i < words.getWords().size(); i++) {
            Word word = (Word) words.getWords().get(i);
            List<DeckWordDB> dbWords = deckWordDao.queryBuilder()
                    .where(DeckWordDBDao.Properties.WordServerId.eq(word.getId()))
                    .list();
            for (DeckWordDB dbWord : dbWords) {
                if (dbWord.getUvid() == null || dbWord.getUvid().equals("")) {
                    dbWord.setUvid(word.getUvid());
                    deckWordDao.update(dbWord);
                }
            }
        }
        List<DeckWordDB> pendingWords = deckWordDao.queryBuilder()
                .where(DeckWordDBDao.Properties.Synced.eq(0))
                .list();
        ArrayList emptyList = new ArrayList();
        Log.d("SyncDeckWord", "in set Word Status");
        for (DeckWordDB pendingWord : pendingWords) {
            // Rows still without a uvid stay unsynced.
            if (pendingWord.getUvid() == null || pendingWord.getUvid().equals("")) continue;
            // An empty (null) value counts as no progress.
            boolean hasProgress =
                    Integer.valueOf(1).equals(pendingWord.getLearned()) ||
                            Integer.valueOf(1).equals(pendingWord.getReviewed()) ||
                            Integer.valueOf(1).equals(pendingWord.getMastered());
            // Rows with any progress stay pending.
            if (!hasProgress) {
                pendingWord.setSynced(true);
                deckWordDao.update(pendingWord);
            }
        }
        // The returned source emits no items, so later stages only see completion.
        return Observable.fromIterable(emptyList);
    }

    /**
     * Entry point. The list of decks is loaded once, so decks added after this call are not part
     * of this pass.
     */
    public static void startSync(App app) {
        DeckWordDBDao deckWordDao = app.getDaoSession().getDeckWordDBDao();
        List<DeckDB> loadedDecks = app.getDaoSession().getDeckDBDao().loadAll();
        ChinesePodAPIController controller = new ChinesePodAPIController();
        Disposable task = Observable.fromIterable(loadedDecks)
                // The All deck ("-1") has no deck of its own on the server; its words are in the other decks.
                .filter(deckDb -> !"-1".equals(deckDb.getId()))
                .concatMap(deckDb -> fetchWordsForDeck(controller, deckDb))
                .concatMap(words -> updateWordStatus(deckWordDao, words))
                .flatMap(new Function<Object, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Object o) throws Exception {
                        Log.d("SyncDeckWord", "Run update word status");
                        return (ObservableSource) o;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                            }
                        },
                        new Consumer<Throwable>() {
                            // Errors in the first pass are dropped, and the second pass is then
                            // never started.
                            @Override
                            public void accept(Throwable t) throws Exception {
                            }
                        },
                        new Action() {
                            @Override
                            public void run() throws Exception {
                                Log.d("SyncDeckWord", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                                Log.d("SyncDeckWord", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                                // The second pass starts only after the first completes without
                                // error.
                                syncDecksAndWords(app);
                            }
                        }
                );
        // Kept so clearDisposables can cancel this pass.
        disposables.add(task);
    }
}
