/*
 * Pushes locally changed deck-word progress to the server, then pulls server progress back into
 * the local database, using RxJava chains over the app's DAO session. syncWork walks every stored
 * deck one at a time and fetches its word list. It copies server uvids onto local rows that lack
 * one. It then turns each unsynced row into a merged group of status calls that marks the row
 * synced when the group completes. Only when that whole chain completes does it call
 * syncDeckAndWordFromServer, which refetches decks and words and overwrites counts and flags on
 * rows that already exist locally.
 */
package llc.chinesepod.android.utils;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.App;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DeckDBDao;
import llc.chinesepod.android.db.DeckWordDBDao;
import llc.chinesepod.android.db.model.DeckDB;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.models.APIResponse;
import llc.chinesepod.android.models.chinesepod.decks.Deck;
import llc.chinesepod.android.models.chinesepod.decks.GetWordsResponse;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.decks.Words;

public class SyncDeckWord {
    static final String TAG ="SyncDeckWord";

    /**
     * Flag values passed as the fourth argument of updateWordStatus; the three status helpers
     * choose between them.
     */
    static final String YES ="Y";
    static final String NO = "N";


    /**
     * Needs an App whose DAO session and session token are ready; the work runs on the io
     * scheduler and this method returns before any of it happens. With no stored decks the stream
     * completes at once and goes straight to the server pull.
     */
    public static void syncWork(App myApp) {
        final DeckWordDBDao deckWordDBDao = myApp.getDaoSession().getDeckWordDBDao();
        final DeckDBDao deckDBDao = myApp.getDaoSession().getDeckDBDao();
        final List<DeckDB> deckDBList = deckDBDao.loadAll();
        final ChinesePodAPIController api = new ChinesePodAPIController();
        // concatMap keeps one getWords2 request in flight at a time, so responses arrive in the
        // same order as deckDBList; only page 1 of each deck is requested.
        Observable.fromIterable(deckDBList).concatMap(new Function<DeckDB, ObservableSource<GetWordsResponse>>() {
            @Override
            public ObservableSource<GetWordsResponse> apply(final DeckDB deckDB) throws Exception {
                Log.d(TAG, "1st, concatMap");
                return api.getCP().getWords2(myApp.appComponent.getSessionToken(), deckDB.getId(), 1);
            }
        }).concatMap(new Function<GetWordsResponse, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(final GetWordsResponse getWordsResponse) throws Exception {
                Log.d(TAG, "update word's uvid");
                print();
                // update word with uvid in DB
                for (int wordCount = 0; wordCount < getWordsResponse.getData().getWords().size(); ++wordCount) {
                    Word currentServerWord = getWordsResponse.getData().getWords().get(wordCount);
                    List<DeckWordDB> deckWordDBList = deckWordDBDao.queryBuilder().where(DeckWordDBDao.Properties.WordServerId.eq(currentServerWord.getId())).list();
                    for (DeckWordDB wordDB : deckWordDBList) {
                        if (wordDB.getUvid() != null && !wordDB.getUvid().equals("")) {
                            // no need to update uvid
                        } else {
                            wordDB.setUvid(currentServerWord.getUvid());
                            deckWordDBDao.update(wordDB);
                        }
                    }
                }

                // sync, set word status
                List<DeckWordDB> deckWordAllList = deckWordDBDao.queryBuilder().where(DeckWordDBDao.Properties.Synced.eq(0)).list();
                final List<Observable> apiList = new ArrayList<>();
                Log.d(TAG, "in set Word Status");
                for (DeckWordDB wordDB : deckWordAllList) {
                    // Rows without a uvid are skipped and stay unsynced, since each status call
                    // sends the uvid; a later run picks them up once a uvid is filled in.
                    if (wordDB.getUvid() != null && !wordDB.getUvid().equals("")) {
                        final List<ObservableSource<?>> wordCalls = new ArrayList<>();
                        // The flags are checked independently, so a row can queue up to three
                        // calls; a row with none set gives an empty merge, which completes at once
                        // and marks the row synced without any request.
                        if (wordDB.getLearned() == 1) {
                            wordCalls.add(setLearnedStatus1(myApp, wordDB));
                        }
                        if (wordDB.getReviewed() == 1) {
                            wordCalls.add(setReviewedStatus1(myApp, wordDB));
                        }
                        if (wordDB.getMastered() == 1) {
                            wordCalls.add(setMasteredStatus1(myApp, wordDB));
                        }
                        // The row is marked synced only after all of its calls have completed.
                        apiList.add(Observable.merge(wordCalls).doOnComplete(() -> {
                            wordDB.setSynced(true);
                            deckWordDBDao.update(wordDB);
                        }));
                    }
                }
                // Emits the per-row observables themselves, not their results; the flatMap below
                // subscribes to them.
                return Observable.fromIterable(apiList);
            }
        }).flatMap(new Function<Object, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Object o) throws Exception {
                // Unlike the concatMaps above, flatMap subscribes to every row group as it
                // arrives, so status calls for many rows run concurrently.
                Log.d(TAG, "Run update word status");
                return (ObservableSource<?>) o;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        ;
                    }
                }, new Consumer<Throwable>() {
                    // An error ends the whole stream and is dropped here, so the completion action
                    // below, and with it the server pull, does not run.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ;
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs on the main thread after every deck fetch and every row group has
                        // completed, so the server pull starts only after all pushes have
                        // finished.
                        Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                        Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                        syncDeckAndWordFromServer(myApp);
                    }
                });
    }

    private static void print() {
        Log.d(TAG, "------------------------------------------------------------------------");
        Log.d(TAG, "------------------------------------------------------------------------");
    }

    /**
     * Learned sends a single updateWordStatus call with NO.
     */
    private static Observable setLearnedStatus1(final App myApp, final DeckWordDB wordDB) {

        Log.d(TAG, "update Learned status");
        final ChinesePodAPIController api = new ChinesePodAPIController();
        return
        api.getCP().updateWordStatus(myApp.appComponent.getSessionToken(), wordDB.getUvid(), wordDB.getVcid(), NO, 1);

    }
    private static Observable setReviewedStatus1(final App myApp, final DeckWordDB wordDB) {
        Log.d(TAG, "update Reviewed status");
        final ChinesePodAPIController api = new ChinesePodAPIController();

        // Reviewed sends NO and then, only after that response arrives, YES; the flatMap fixes
        // this order.
        return api.getCP().updateWordStatus(myApp.appComponent.getSessionToken(), wordDB.getUvid(), wordDB.getVcid(), NO, 1)
                .flatMap(new Function<APIResponse, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(APIResponse apiResponse) throws Exception {
                        return api.getCP().updateWordStatus(myApp.appComponent.getSessionToken(), wordDB.getUvid(), wordDB.getVcid(), YES, 1);
                    }
                });

    }
    private static Observable setMasteredStatus1(final App myApp, final DeckWordDB wordDB) {
        Log.d(TAG, "update Mastered status");
        final ChinesePodAPIController api = new ChinesePodAPIController();

        return
        Observable.range(1, 3).flatMap(new Function<Integer, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Integer integer) throws Exception {
                return api.getCP().updateWordStatus(myApp.appComponent.getSessionToken(), wordDB.getUvid(), wordDB.getVcid(), YES, 1);
            }
        });
    }


    /**
     * Copies server counts and flags onto rows that already exist locally; it never inserts, and
     * decks or words with no local row are ignored.
     */
    private static void syncDeckAndWordFromServer(final App myApp) {

        Log.d(TAG, "syncDeckAndWordFromServer");

        final ChinesePodAPIController api = new ChinesePodAPIController();
        // deckList and wordsList are filled in step and paired by index in the completion action.
        final List<Deck> deckList = new ArrayList<>();
        final List<Words> wordsList = new ArrayList<>();
        final DeckDBDao deckDBDao = myApp.getDaoSession().getDeckDBDao();
        final DeckWordDBDao deckWordDBDao = myApp.getDaoSession().getDeckWordDBDao();
        api.getCP().getDecks2(myApp.appComponent.getSessionToken(), 1).flatMap(getDecksResponse -> {
            Log.d(TAG, "flatMap");
            // must return Observable(decks) to concatMap
            return Observable.fromIterable(getDecksResponse.getData().getDecks());
        }).concatMap(o -> {
            Log.d(TAG, "concatMap");
            // A deck is recorded before its words are requested, and concatMap waits for each
            // response before the next deck, so index i in both lists is the same deck: for decks
            // A and B the lists end as [A, B] and [wordsA, wordsB].
            Deck deck = (Deck) o;
            deckList.add(deck);
            return api.getCP().getWords2(myApp.appComponent.getSessionToken(), deck.getId(), 1);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(getWordsResponse -> {
            Log.d(TAG, "onNext() ");
            wordsList.add(((GetWordsResponse) getWordsResponse).getData());
        }, throwable -> {
            Log.e(TAG, "syncDeckAndWordFromServer failed", throwable);
        }, () -> {
            // If a words request emitted no item or more than one, the pairing would shift, so
            // nothing is written unless the sizes match.
            if (deckList.size() == wordsList.size()) {
                for (int deckCount = 0; deckCount < deckList.size(); ++deckCount) {
                    Deck deck = deckList.get(deckCount);
                    Words words = wordsList.get(deckCount);
                    List<DeckDB> deckDBList = deckDBDao.queryBuilder().where(DeckDBDao.Properties.Id.eq(deck.getId())).list();
                    // Only the first matching local deck is updated.
                    if (deckDBList.size() > 0) {
                        DeckDB deckDB = deckDBList.get(0);
                        deckDB.setLearned_count(words.getLearned_count());
                        deckDB.setReviewed_count(words.getReviewed_count());
                        deckDB.setMastered_count(words.getMastered_count());
                        deckDB.setVolume(words.getTotal());
                        deckDB.setSynced(true);
                        deckDBDao.update(deckDB);

                        // update words
                        if (words.getWords() != null) {
                            for (Word word : words.getWords()) {
                                List<DeckWordDB> deckWordDBList = deckWordDBDao.queryBuilder().where
                                                (DeckWordDBDao.Properties.DeckServerId.eq(deckDB.getId()), DeckWordDBDao.Properties.WordServerId.eq(word.getId()))
                                        .list();
                                if (deckWordDBList.size() > 0) {
                                    DeckWordDB deckWordDB = deckWordDBList.get(0);
                                    deckWordDB.setReviewed(word.getReviewed());
                                    deckWordDB.setLearned(word.getLearned());
                                    deckWordDB.setMastered(word.getMastered());
                                    deckWordDB.setNewCount(word.getNew_count());
                                    deckWordDB.setSynced(true);
                                    deckWordDBDao.update(deckWordDB);
                                }
                            }
                        }

                    }
                }
            }
        });
    }
}
