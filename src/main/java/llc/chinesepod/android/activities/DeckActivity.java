/*
 * Shows the words and vocabulary statistics of one deck. The deck arrives as JSON in the launching
 * intent and is matched to its stored DeckDB row. On each resume the row is reloaded, the word
 * list is rebuilt, and the strength and review charts are refreshed from the server. The word list
 * comes either from the local greenDAO tables alone or from the server, which first rewrites this
 * deck's stored rows. Row buttons play audio, open Pleco, copy text or delete a word. Deleting a
 * word updates the stored counts and removes it locally and on the server.
 */
package llc.chinesepod.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.futured.donut.DonutProgressView;
import app.futured.donut.DonutSection;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import llc.chinesepod.android.R;
import llc.chinesepod.android.adapter.DeckWordsAdapter;
import llc.chinesepod.android.adapter.ElementErrorAdapter;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DeckDBDao;
import llc.chinesepod.android.db.DeckWordDBDao;
import llc.chinesepod.android.db.model.DeckDB;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.decks.DataCategory;
import llc.chinesepod.android.models.chinesepod.decks.DecksScreenBean;
import llc.chinesepod.android.models.chinesepod.decks.ForReviewCategory;
import llc.chinesepod.android.models.chinesepod.decks.MediumCategory;
import llc.chinesepod.android.models.chinesepod.decks.RemoveFromDeckResponse;
import llc.chinesepod.android.models.chinesepod.decks.ReviewCategory;
import llc.chinesepod.android.models.chinesepod.decks.StrongCategory;
import llc.chinesepod.android.models.chinesepod.decks.VocabularyStats;
import llc.chinesepod.android.models.chinesepod.decks.WeakCategory;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.decks.Words;
import llc.chinesepod.android.utils.AppUtils2;
import llc.chinesepod.android.utils.LoggerKt;

import retrofit2.Response;

import llc.chinesepod.android.widgets.ItemClickListener;

/**
 * Keeps two views of the same deck: deckBean, parsed from the intent, and deckDB, the stored row.
 * The list and stats use deckDB's id, while a server-side word removal uses deckBean's id, so both
 * must describe the same deck.
 */
public class DeckActivity extends BaseActivity {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.relativeLayout)
    RelativeLayout relativeLayout;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.label)
    AppCompatTextView label;

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;

    @BindView(R.id.contentView)
    CoordinatorLayout contentView;

    @BindView(R.id.donut_view)
    DonutProgressView donutProgressView;

    @BindView(R.id.donut_view_review)
    DonutProgressView donutProgressViewReview;

    @BindView(R.id.tv_title)
    AppCompatTextView tv_title;

    @BindView(R.id.btn_back)
    AppCompatImageButton btn_back;

    /* LABELS */
    @BindView(R.id.tv_strong)
    AppCompatTextView tvStrong;
    @BindView(R.id.tv_medium)
    AppCompatTextView tvMedium;
    @BindView(R.id.tv_weak)
    AppCompatTextView tvWeak;
    @BindView(R.id.tv_review)
    AppCompatTextView tvReview;
    @BindView(R.id.tv_for_review)
    AppCompatTextView tvForReview;

    DeckWordsAdapter wordsAdapter;

    /**
     * Parsed once in onCreate from the "deck" extra and never reloaded; it is still read by
     * updateTitle when no stored row matched, and by the delete flow.
     */
    DecksScreenBean deckBean;
    /**
     * Null until a stored row with the bean's id is found; onResume replaces it with a fresh query
     * result so edits made on other screens appear here. An id of "-1" marks the all-words deck.
     */
    DeckDB deckDB;

    DeckDBDao deckDao;
    DeckWordDBDao deckWordDao;
    /**
     * The adapter is built over this list and click positions index into it, so removals must go
     * through this list and then notify the adapter.
     */
    List<DeckWordDB> deckWords;

    /**
     * A fixed-size list from Arrays.asList in strong, medium, weak order, built from the category
     * singletons.
     */
    public static final List<DataCategory> categories = Arrays.asList(
            StrongCategory.getInstance(),
            MediumCategory.getInstance(),
            WeakCategory.getInstance());

    /**
     * Checked on each audio tap rather than cached, so the current connection state decides
     * between playback and the "No Internet" toast.
     */
    ConnectivityInteractor networkChecker;

    public DeckActivity() {
    }

    /**
     * One listener is shared by every row; the tapped child view's id picks the action and
     * position indexes deckWords.
     */
    ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            switch (view.getId()) {
                case R.id.audioIconVocab:
                    if (networkChecker.getNetworkState().isConnected()) {
                        app.playAudio(deckWords.get(position).getAudioUrlCN());
                    } else {
                        Toast.makeText(DeckActivity.this, "No Internet", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.plecoVocab:
                    // Passes the traditional-script source when the app is set to traditional
                    // characters, otherwise the simplified source; the copy case below makes the
                    // same choice.
                    AppUtils2.openInPleco(DeckActivity.this, !app.appComponent.isTraditional() ? deckWords.get(position).getSource() : deckWords.get(position).getSourceT());
                    break;
                case R.id.copyVocab:

                    if (!app.appComponent.isTraditional()) {
                        copyToClipboard(deckWords.get(position).getSource());
                    } else {
                        copyToClipboard(deckWords.get(position).getSourceT());
                    }

                    showSnackbar(getResources().getString(R.string.hint_text_to_clipboard));
                    break;
                // The overflow button opens the per-word popup, which currently offers only
                // deletion.
                case R.id.img_menu:
                    showItemMenu(view, position);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deck);
        setRootView(findViewById(R.id.contentView));
        ButterKnife.bind(this);

        deckDao = app.getDaoSession().getDeckDBDao();
        deckWordDao = app.getDaoSession().getDeckWordDBDao();

        networkChecker = new ConnectivityInteractor(this);

        // Must run before updateTitle, which reads deckDB or deckBean set here.
        loadDeckFromIntent();
        updateTitle();
        setupToolbar();
    }

    @OnClick({R.id.btn_back})
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        if (deckDB != null) {
            // Requery by id so counts changed elsewhere, such as on the flashcard screen, replace
            // the stale copy before the title and list are rebuilt.
            List<DeckDB> deckDbs = deckDao.queryBuilder().where(DeckDBDao.Properties.Id.eq(deckDB.getId())).list();
            if (!deckDbs.isEmpty()) {
                deckDB = deckDbs.get(0);
                updateTitle();
            }
        }


        refreshWordList();
        // The stats endpoint takes the string "all" for the all-words deck and a numeric id
        // otherwise; a non-numeric id would throw NumberFormatException from parseInt here.
        if (deckDB != null && deckDB.getId().equals("-1")) {
            fetchDeckStats("all");
        } else if (deckDB != null) {
            fetchDeckStats(Integer.parseInt(deckDB.getId()));
        }
        refreshWordList();

        super.onResume();
    }

    /**
     * The NullPointerException catch covers a missing "deck" extra: Gson returns null for a null
     * string, getId then throws, and deckDB is left null.
     */
    private void loadDeckFromIntent() {
        try {
            Type decksType = new TypeToken<DecksScreenBean>() {
            }.getType();
            String deckStr = getIntent().getStringExtra("deck");
            deckBean = new Gson().fromJson(deckStr, decksType);

            // Takes the first stored row with a matching server id; with no match deckDB keeps its
            // previous value.
            List<DeckDB> decks = app.getDaoSession().getDeckDBDao().queryBuilder().where(DeckDBDao.Properties.Id.eq(deckBean.getId())).list();
            if (decks.size() > 0) {
                deckDB = decks.get(0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is typed Object so one method can send either "all" or an int. The chart and label
     * updates run on the main thread after the io-thread request. Failures are only logged, so the
     * charts keep their earlier values.
     */
    private void fetchDeckStats(Object id) {
        new ChinesePodAPIController<Object>().getCP().deckStats(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<Response<VocabularyStats>>() {
                            @Override
                            public void accept(Response<VocabularyStats> vocabularyStatsResponse) throws Exception {
                                updateCharts(vocabularyStatsResponse);
                                // Reads the body's strong, medium and weak counts for the text
                                // label, after updateCharts has already drawn the same counts.
                                setLabelStats(vocabularyStatsResponse.body().getStrong(), vocabularyStatsResponse.body().getMedium(),
                                        vocabularyStatsResponse.body().getWeak(), deckDB.getVolume());
                            }
                        },

                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                            }
                        },

                        new Action() {
                            @Override
                            public void run() throws Exception {
                            }
                        }
                );
    }

    /**
     * Replaces this deck's stored words with the server's copy, then rebuilds the list from the
     * database rather than from the response, so the adapter always shows what was stored.
     */
    private void fetchWords() {
        ChinesePodAPIController<Object> controler = new ChinesePodAPIController<>();

        Observable<Words> observable;
        if (deckDB.getId().equals("-1")) {
            observable = controler.getCP().getAllWords();
        } else {
            observable = controler.getCP().getReviewWords(deckDB.getId(), true);
        }

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Words>() {
                    @Override
                    public void accept(Words response) throws Exception {

                        List<Word> wordsList;
                        if (deckDB.getId().equals("-1")) {
                            wordsList = response.getVocabulary();
                        } else {
                            wordsList = response.getWords();
                        }
                        // Clears this deck's stored rows only, so other decks keep their words.
                        deckWordDao.queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(deckDB.getId())).buildDelete().executeDeleteWithoutDetachingEntities();

                        for (Word word : wordsList) {
                            // Each server word becomes a new row tied to this deck by both the
                            // local id and the server id; queries in this screen match on
                            // DeckServerId.
                            DeckWordDB deckWordDB = new DeckWordDB();
                            deckWordDB.setDeckLocalId(String.valueOf(deckDB.getLocalId()));
                            deckWordDB.setDeckServerId(deckDB.getId());
                            deckWordDB.setWordServerId(word.getId());
                            deckWordDB.setUser_vocabulary_id(word.getUser_vocabulary_id());
                            deckWordDB.setLast_test_date(word.getLast_test_date());
                            deckWordDB.setVcid(word.getVcid());
                            // The uvid column is filled from the word's id here; removeLocalWord
                            // later overwrites it with the server's uvid field.
                            deckWordDB.setUvid(word.getId());
                            deckWordDB.setV3Id(word.getV3_id());
                            deckWordDB.setAudio(word.getAudio());
                            deckWordDB.setTag(word.getTag());
                            deckWordDB.setTarget(word.getTarget());
                            deckWordDB.setPinyin(word.getPinyin());
                            deckWordDB.setSource(word.getSource());
                            deckWordDB.setSourceT(word.getSource_t());
                            deckWordDB.setNewCount(word.getNew_count());
                            deckWordDB.setReviewed(word.getReviewed());
                            deckWordDB.setProgress(word.getProgress());
                            deckWordDB.setLearned(word.getLearned());
                            deckWordDB.setMastered(word.getMastered());
                            deckWordDB.setAudioUrlCN(word.getAudioUrlCN());
                            deckWordDB.setEn(word.getEn());
                            // Marked synced because the row mirrors the server at this moment;
                            // local deletions set the deck's synced flag to false instead.
                            deckWordDB.setSynced(true);
                            deckWordDao.insertOrReplace(deckWordDB);
                        }

                        deckWords = deckWordDao.queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(deckDB.getId())).list();
                        wordsAdapter = new DeckWordsAdapter(DeckActivity.this, deckWords, itemClickListener);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(DeckActivity.this, RecyclerView.VERTICAL, false);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        // A pool size of zero for view type 0 means scrapped rows of that type are
                        // discarded, so each row shown is freshly created by the adapter rather
                        // than reused.
                        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                        recyclerView.setAdapter(wordsAdapter);
                        hideProgress();

                        // An empty result swaps in ElementErrorAdapter with a "No Words" message
                        // in place of the empty word adapter.
                        if (deckWords.isEmpty() || deckWords == null) {
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                            recyclerView.setAdapter(new ElementErrorAdapter(DeckActivity.this, "No Words", -1));
                            hideProgress();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                        hideProgress();
                        // On failure the stored rows and list are left as they were before the
                        // request.
                        showSnackbar("Could not load words");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.d(TAG, "Operation completed.");
                    }
                });
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only the flashcard item is handled; returning false for other ids lets the toolbar treat
     * them as unconsumed.
     */
    private void setupToolbar() {
        toolbar.inflateMenu(R.menu.deck_activity_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.flashcard:
                        // Flashcards need at least one word; a null list (not loaded yet) and an
                        // empty list both show the same snackbar.
                        if (deckWords != null) {
                            if (deckWords.size() > 0) {
                                Intent intent = new Intent(DeckActivity.this, FlashcardActivity.class);
                                // The deck row and the current word list travel as JSON extras
                                // "deck" and "words", so the flashcard screen sees the list
                                // exactly as shown here, including removals not yet refetched.
                                String deckStr = (new Gson()).toJson(deckDB);
                                String wordsStr = (new Gson()).toJson(deckWords);
                                intent.putExtra("deck", deckStr);
                                intent.putExtra("words", wordsStr);
                                startActivity(intent);
                            } else {
                                Snackbar.make(contentView, "No word available, please add word", Snackbar.LENGTH_SHORT).show();
                            }
                        } else {
                            Snackbar.make(contentView, "No word available, please add word", Snackbar.LENGTH_SHORT).show();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Prefers the stored tag; with neither object available the resulting exception is printed and
     * the title stays unchanged.
     */
    private void updateTitle() {
        try {
            if (deckDB == null) {
                tv_title.setText(deckBean.getTag());
            } else {
                tv_title.setText(deckDB.getTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * A word with no uvid has no server id to remove by, so it takes the local path, which first
     * refreshes uvids from the server. The dialog arguments are not used here.
     */
    private void confirmDelete(int position, DecksScreenBean b, DialogInterface dialog, int id) {
        if (deckWords.get(position).getUvid() == null || deckWords.get(position).getUvid().equals("")) {
            removeLocalWord(position);
            return;
        }

        // The bean's id must parse as an int or Integer.valueOf throws; the all-words deck passes
        // -1.
        removeWordFromDeck(Integer.valueOf(b.getId()), deckWords.get(position).getUvid(), deckWords.get(position).getUser_vocabulary_id(), position);
    }

    /**
     * Chart sections and labels are linked only by equal names, so a category's getName must match
     * the name given to its DonutSection in updateCharts.
     */
    private static boolean isCategoryInChart(DataCategory category, DonutSection item) {
        return item.getName().equals(category.getName());
    }

    private static boolean isCategoryInReviewChart(DataCategory category, DonutSection item) {
        return item.getName().equals(category.getName());
    }

    /**
     * Acts only when a stored row matches both this deck and the uvid; with no match neither the
     * list nor the server is touched. Counts, volume and the row are updated locally at once,
     * before the server reply, and a failed removal is only logged.
     */
    private void removeWordFromDeck(int deckId, String uvid, String user_word_id, int position) {
        // This local list shadows the field; the stored row is read from it, while the shown list
        // is changed through this.deckWords below.
        List<DeckWordDB> deckWords = deckWordDao.queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(deckId), DeckWordDBDao.Properties.Uvid.eq(uvid)).list();
        DeckWordDB deckWordDB = null;
        if (deckWords.size() > 0) {

            deckWordDB = this.deckWords.remove(position);
            wordsAdapter.notifyDataSetChanged();

            // Counts drop by one only for flags set on the removed word and never go below zero: a
            // reviewed_count of 3 becomes 2, and 0 stays 0.
            if (deckWords.get(0).getReviewed() == 1) {
                if (deckDB.getReviewed_count() > 0) {
                    deckDB.setReviewed_count(deckDB.getReviewed_count() - 1);
                } else {
                    deckDB.setReviewed_count(0);
                }
            }

            if (deckWords.get(0).getLearned() == 1) {
                if (deckDB.getLearned_count() > 0) {
                    deckDB.setLearned_count(deckDB.getLearned_count() - 1);
                } else {
                    deckDB.setLearned_count(0);
                }
            }

            if (deckWords.get(0).getMastered() == 1) {
                if (deckDB.getMastered_count() > 0) {
                    deckDB.setMastered_count(deckDB.getMastered_count() - 1);
                } else {
                    deckDB.setMastered_count(0);
                }
            }

            // Marking the deck unsynced records that its stored counts now differ from the
            // server's.
            deckDB.setVolume(deckDB.getVolume() - 1);
            deckDB.setSynced(false);
            deckDao.update(deckDB);

            deckWordDao.delete(deckWords.get(0));

            // The server removal uses the uvid, as the flashcard screen does (user_vocabulary_id
            // may be missing). It must parse as an int, and the response body is not used.
            new ChinesePodAPIController<Object>().getCP().removeFromDeck(Integer.valueOf(uvid))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Response<RemoveFromDeckResponse>>() {
                        @Override
                        public void accept(Response<RemoveFromDeckResponse> removeFromDeckResponse) throws Exception {
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {

                        }
                    });
        }
    }

    /**
     * Used for words without a uvid. The shown list and deck counts change at once, but the stored
     * word row is deleted only after a fresh server word list has completed. If that request fails
     * the row stays stored and the error is just logged.
     */
    private void removeLocalWord(int position) {
        DeckWordDB deckWord = deckWords.remove(position);
        wordsAdapter.notifyDataSetChanged();

        if (deckWord.getReviewed() == 1) {
            if (deckDB.getReviewed_count() > 0) {
                deckDB.setReviewed_count(deckDB.getReviewed_count() - 1);
            } else {
                deckDB.setReviewed_count(0);
            }
        }

        if (deckWord.getLearned() == 1) {
            if (deckDB.getLearned_count() > 0) {
                deckDB.setLearned_count(deckDB.getLearned_count() - 1);
            } else {
                deckDB.setLearned_count(0);
            }
        }

        if (deckWord.getMastered() == 1) {
            if (deckDB.getMastered_count() > 0) {
                deckDB.setMastered_count(deckDB.getMastered_count() - 1);
            } else {
                deckDB.setMastered_count(0);
            }
        }

        deckDB.setVolume(deckDB.getVolume() - 1);
        deckDB.setSynced(false);
        deckDao.update(deckDB);
        // Learning, Reviewing and Mastered here come from the learned, reviewed and mastered
        // counts, while setLabelStats fills the same labels from weak, medium and strong.
        String statsStr = "Learning: " + deckDB.getLearned_count() + "\t\t\tReviewing: " +
                deckDB.getReviewed_count() + "\t\t\tMastered: " +
                deckDB.getMastered_count();
        label.setText(statsStr);

        // The flatMap body runs on the io scheduler, so these database updates stay off the main
        // thread.
        new ChinesePodAPIController<Object>().getCP().getReviewWords(deckDB.getId(), true)
                .flatMap(new Function<Words, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Words words) throws Exception {
                        String uvid;
                        // Copies each server word's uvid into every stored row with that word id,
                        // across all decks, so later deletes can use the uvid path.
                        for (Word w : words.getWords()) {
                            List<DeckWordDB> dws = deckWordDao.queryBuilder().where(DeckWordDBDao.Properties.WordServerId.eq(w.getId())).list();
                            if (dws.size() > 0)
                                for (DeckWordDB dw : dws) {
                                    uvid = w.getUvid();
                                    dw.setUvid(uvid);
                                    deckWordDao.update(dw);
                                }
                        }

                        List<DeckWordDB> deckWordDBS = deckWordDao.queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(deckDB.getId()),
                                DeckWordDBDao.Properties.WordServerId.eq(deckWord.getWordServerId())).list();

                        // Returning an empty source means onNext never fires; only completion,
                        // after the upstream request ends, reaches the Action below.
                        return Observable.empty();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        Log.d(TAG, "accept: ");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                    }
                }, new Action() {
                    // Runs on the main thread after the uvid refresh completes and deletes the
                    // first stored row of this deck with the removed word's server id.
                    @Override
                    public void run() throws Exception {
                        List<DeckWordDB> deckWordDBS = deckWordDao.queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(deckDB.getId()),
                                DeckWordDBDao.Properties.WordServerId.eq(deckWord.getWordServerId())).list();
                        deckWordDao.delete(deckWordDBS.get(0));
                    }
                });
    }

    /**
     * Fills both rings from one stats response: strong, medium and weak in the main ring, reviewed
     * and for-review in the review ring. The text labels are then recomputed from the chart data.
     */
    private void updateCharts(Response<VocabularyStats> response) {

        int forReviewSegment = response.body().getForReview();
        int reviewed = response.body().getReviewed();

        float reviewedSegment = response.body().getReviewed();
        float forReviewSegmentReview = response.body().getForReview();
        float strongSegment = response.body().getStrong();
        float mediumSegment = response.body().getMedium();
        float weakSegment = response.body().getWeak();


        // Section names come from the category classes so updateCategoryLabel can later find each
        // section by name.
        DonutSection strongChart = new DonutSection(new StrongCategory().getName(),
                Color.parseColor("#37b36f"),
                strongSegment);
        DonutSection mediumChart = new DonutSection(new MediumCategory().getName(),
                Color.parseColor("#12426b"),
                mediumSegment);
        DonutSection weakChart = new DonutSection(new WeakCategory().getName(),
                Color.parseColor("#D1364B"),
                weakSegment);
        DonutSection reviewedChart = new DonutSection(new ReviewCategory().getName(),
                Color.parseColor("#37b36f"),
                reviewedSegment);
        DonutSection forReviewChart = new DonutSection(new ForReviewCategory().getName(),
                Color.parseColor("#12426b"),
                forReviewSegmentReview);

        List<DonutSection> list = new ArrayList<>();
        list.add(strongChart);
        list.add(mediumChart);
        list.add(weakChart);

        List<DonutSection> reviewedList = new ArrayList<>();
        reviewedList.add(reviewedChart);
        reviewedList.add(forReviewChart);

        donutProgressView.setAnimateChanges(true);

        // The review ring's cap is set before its data is submitted; the main ring keeps its
        // default cap.
        donutProgressViewReview.setCap(1.0f);
        donutProgressViewReview.setAnimateChanges(true);
        donutProgressViewReview.submitData(reviewedList);

        // Submitted after setAnimateChanges(true) so the change from the previous values is
        // animated.
        donutProgressView.submitData(list);
        donutProgressView.invalidate();
        donutProgressView.requestLayout();

        // Must follow submitData, because the labels read their totals back from each chart's
        // data.
        updateCategoryLabels();
    }

    /**
     * Shows the spinner, then either reads stored words synchronously when the app is in
     * downloaded-only mode or starts a server fetch, which hides the spinner when it finishes. In
     * downloaded-only mode with no deckDB, nothing runs and the spinner stays visible.
     */
    private void refreshWordList() {
        showProgress();
        try {
            if (app.appComponent.isDownloadedOnly()) {
                if (deckDB != null) {
                    deckWords = deckWordDao.queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(deckDB.getId())).list();
                    wordsAdapter = new DeckWordsAdapter(this, deckWords, itemClickListener);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                    recyclerView.setAdapter(wordsAdapter);
                    hideProgress();

                    if (deckWords.isEmpty() || deckWords == null) {
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                        recyclerView.setAdapter(new ElementErrorAdapter(this, "No Words", -1));
                        hideProgress();
                    }
                }
            } else {
                fetchWords();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The popup is shown before its listener is attached; a tap cannot arrive until after this
     * method returns, so the listener is in place in time.
     */
    private void showItemMenu(View v, int position) {
        PopupMenu popup = new PopupMenu(DeckActivity.this, v);
        popup.getMenuInflater().inflate(R.menu.deck_item_menu, popup.getMenu());
        // Renaming applies to decks, not words, so that entry of the shared menu is hidden here.
        popup.getMenu().findItem(R.id.rename).setVisible(false);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.delete:
                        // Always returns true below, so any item tap counts as handled even when
                        // it is not delete.
                        showDeleteDialog("Delete the word", deckBean, position);
                        break;
                }

                return true;
            }
        });
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The message appends the word's simplified source whatever the script setting. Cancel only
     * dismisses; Delete passes the position and bean on to confirmDelete.
     */
    private void showDeleteDialog(String message, DecksScreenBean b, int position) {
        DeckActivity aw = DeckActivity.this;
        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(message + " " + deckWords.get(position).getSource())
                .setNegativeButton("Cancel", (dialog, id) -> dismissDialog(dialog, id))
                .setPositiveButton("Delete", (dialog, id) -> aw.confirmDelete(position, b, dialog, id)).show();
    }

    /**
     * Adds the amounts of the given sections; an empty list gives 0.
     */
    private float sumValues(List<DonutSection> items) {
        float total = 0;

        for (DonutSection item : items) {
            total += item.getAmount();
        }

        return total;
    }

    /**
     * The total is the sum of sections in the chosen ring whose name equals the category's: 1
     * selects the strength ring, any other value the review ring. A label with a total of 0 is
     * hidden.
     */
    private void updateCategoryLabel(DataCategory category, TextView label, Integer which) {
        float total = 0f;

        // Streams need API 24; below that, total stays 0 and every category label is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (which == 1) {
                total = sumValues(
                        donutProgressView.getData()
                                .stream()
                                .filter(item -> isCategoryInChart(category, item))
                                .collect(Collectors.toList()));
            } else {
                total = sumValues(
                        donutProgressViewReview.getData()
                                .stream()
                                .filter(item -> isCategoryInReviewChart(category, item))
                                .collect(Collectors.toList()));
            }
        }

        if (total > 0) {
            label.setVisibility(View.VISIBLE);
            label.setTextColor(ContextCompat.getColor(this, category.getColorRes()));
            // The total is a float, so a count of 12 is shown as "Strong 12.0" when that
            // category's name is "Strong".
            label.setText(category.getName() + " " + total);
        } else {
            label.setVisibility(View.GONE);
        }
    }

    /**
     * The first three categories read the strength ring and the last two the review ring, matching
     * the sections built in updateCharts.
     */
    private void updateCategoryLabels() {
        updateCategoryLabel(new StrongCategory(), tvStrong, 1);
        updateCategoryLabel(new MediumCategory(), tvMedium, 1);
        updateCategoryLabel(new WeakCategory(), tvWeak, 1);

        updateCategoryLabel(new ReviewCategory(), tvReview, 2);
        updateCategoryLabel(new ForReviewCategory(), tvForReview, 2);

    }

    /**
     * Wrapped in try because the label may be written after the view has been torn down. The text
     * format matches removeLocalWord so both updates look alike.
     */
    private void setLabelStats(int strong, int medium, int weak, int volume) {
        try {
            String statsStr = "Learning: " + weak + "\t\t\tReviewing: " + medium + "\t\t\tMastered: " + strong;
            label.setText(statsStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Anchored on contentView, the coordinator layout, so the snackbar appears within this
     * screen's content area.
     */
    public void showSnackbar(String text) {
        Snackbar.make(contentView, text, Snackbar.LENGTH_SHORT).show();
    }
}
