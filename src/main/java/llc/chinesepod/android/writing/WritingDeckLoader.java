/*
 * Fetches the user's decks off the main thread and keeps those with at least one word. It then
 * reports that none are usable, loads the single usable deck's words directly, or first shows a
 * single-choice picker. Word requests use the same io/main-thread scheduling, and toWritingWords
 * flattens each response into practice words. Results and errors end in a DeckLoadCallback call
 * unless the activity is finishing or dispose has cleared the request. All requests live in one
 * CompositeDisposable.
 */
package llc.chinesepod.android.writing;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.models.chinesepod.decks.Deck;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.decks.Words;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the words of one of the user's decks: with a single usable deck it
 * loads straight away, with more it shows a picker first. Callers get a
 * callback — words loaded, or dismissed.
 */
public final class WritingDeckLoader {

    /**
     * onDismissed covers load errors, having no usable decks, and the picker being cancelled or
     * declined.
     */
    public interface DeckLoadCallback {
        void onLoaded(Deck deck, List<WritingSample.Word> words);
        void onDismissed();
    }

    private final Activity activity;
    private final ChinesePodAPIController api = new ChinesePodAPIController();
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public WritingDeckLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Disposes pending requests so no callback arrives from them; clear, unlike dispose, still
     * lets new requests be added later.
     */
    public void dispose() {
        subscriptions.clear();
    }

    /**
     * Loads the deck list, then either shows a picker or loads the only
     * deck. {@code currentId} pre-selects a deck in the picker.
     */
    public void loadDecks(String currentId, DeckLoadCallback callback) {
        // The network call runs on the io scheduler and its results on the main thread, where the
        // dialog and toasts are created.
        subscriptions.add(
                api.getCP().getDecks2()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                decks -> onDecksLoaded(callback, currentId, decks),
                                e -> onDecksError(callback, e)));
    }

    private void onDecksError(DeckLoadCallback callback, Throwable e) throws Exception {
        // A finishing activity gets neither a toast nor a callback.
        if (activity.isFinishing()) return;
        toast(activity.getString(R.string.write_decks_error));
        callback.onDismissed();
    }

    private void onDecksLoaded(
            DeckLoadCallback callback, String currentId, List<Deck> decks)
            throws Exception {
        if (activity.isFinishing()) return;
        List<Deck> usable = new ArrayList<>();
        // A null list, and decks with no words, count as no usable decks.
        if (decks != null) {
            for (Deck d : decks) {
                if (d != null && d.getCount() > 0) usable.add(d);
            }
        }
        if (usable.isEmpty()) {
            toast(activity.getString(R.string.write_decks_none));
            callback.onDismissed();
        } else if (usable.size() == 1) {
            loadWords(usable.get(0), callback);
        } else {
            showDeckPicker(usable, currentId, callback);
        }
    }

    private void showDeckPicker(List<Deck> decks, String currentId, DeckLoadCallback callback) {
        String[] labels = new String[decks.size()];
        // Falls back to the first deck when currentId matches none of them.
        int preselect = 0;
        for (int i = 0; i < decks.size(); i++) {
            Deck d = decks.get(i);
            labels[i] = d.getTag() + "  (" + d.getCount() + ")";
            if (d.getId() != null && d.getId().equals(currentId)) {
                preselect = i;
            }
        }
        // A one-element array so the click lambda can update the choice; it starts at the
        // preselected row, so pressing the positive button without touching the list uses that
        // row.
        final int[] selected = {preselect};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.write_decks_pick)
                .setSingleChoiceItems(labels, preselect, (dlg, which) -> selected[0] = which)
                .setPositiveButton(
                        R.string.write_decks_use,
                        (dlg, which) -> loadWords(decks.get(selected[0]), callback))
                .setNegativeButton(R.string.premium_later, (dlg, which) -> callback.onDismissed())
                .setOnCancelListener(dlg -> callback.onDismissed())
                .show();
    }

    private void loadWords(Deck deck, DeckLoadCallback callback) {
        // The deck tagged "All Deck" is fetched through the all-words call, and any other deck by
        // its id.
        Observable<Words> request = "All Deck".equals(deck.getTag())
                ? api.getCP().getAllWords()
                : api.getCP().getReviewWords(deck.getId(), true);
        subscriptions.add(request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        words -> onWordsLoaded(callback, deck, words),
                        e -> onWordsError(callback, e)));
    }

    private void onWordsError(DeckLoadCallback callback, Throwable e) throws Exception {
        if (activity.isFinishing()) return;
        toast(activity.getString(R.string.write_decks_error));
        callback.onDismissed();
    }

    private void onWordsLoaded(DeckLoadCallback callback, Deck deck, Words response)
            throws Exception {
        if (activity.isFinishing()) return;
        callback.onLoaded(deck, toWritingWords(response));
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    // ---- mapping ---------------------------------------------------------

    /** Flatten a deck response into Chinese writing words. */
    static List<WritingSample.Word> toWritingWords(Words response) {
        List<WritingSample.Word> out = new ArrayList<>();
        if (response == null) return out;
        // The word list may come under any of these three fields.
        List<Word> vocab = response.getWords();
        if (vocab == null || vocab.isEmpty()) vocab = response.getVocabulary();
        if (vocab == null || vocab.isEmpty()) vocab = response.getVocab();
        if (vocab == null) return out;

        for (Word w : vocab) {
            if (w == null) continue;
            String text = w.getSource();
            // Blank source text falls back to the target text.
            if (text == null || text.trim().isEmpty()) text = w.getTarget();
            // Words without any ideographic character are skipped, so the result can be shorter
            // than the deck.
            if (text == null || WritingSample.extractHanzi(text).isEmpty()) continue;
            WritingSample.Word word = new WritingSample.Word();
            word.s = text.trim();
            // Missing pinyin and English become empty strings.
            word.p = w.getPinyin() != null ? w.getPinyin() : "";
            word.en = w.getEn() != null ? w.getEn() : "";
            word.cat = "decks";
            out.add(word);
        }
        return out;
    }
}
