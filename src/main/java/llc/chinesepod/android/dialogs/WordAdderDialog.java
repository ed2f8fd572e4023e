/*
 * Shows a dialog that adds one vocabulary word to one or more flashcard decks, or creates a new
 * deck first. Once the dialog is shown, showDeckSelector fills a shared container with one
 * checkable row per locally stored deck and dims decks that already hold the word. A counter of
 * checked rows turns the Add button on and off. Add writes deck-word rows and volume changes to
 * the local greenDAO database, then sends one addWord request per chosen deck through RxJava and
 * closes the dialog. New Deck mode swaps the same container for a title field, stores the deck
 * locally, redraws the selector and later copies the server id from the create response onto the
 * local row.
 */
package llc.chinesepod.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DeckDBDao;
import llc.chinesepod.android.db.DeckWordDBDao;
import llc.chinesepod.android.db.model.DeckDB;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.models.chinesepod.decks.RenameDeckResponse;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;
import llc.chinesepod.android.utils.AppUtils;
import llc.chinesepod.android.widgets.FrameLayoutBounded;

import okhttp3.ResponseBody;

import org.greenrobot.greendao.query.QueryBuilder;

import retrofit2.Response;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class WordAdderDialog extends AppCompatDialogFragment {

    /**
     * Holds every Rx subscription the dialog starts so onDestroy can dispose them together; it is
     * created in the constructor, so it exists before any request is made.
     */
    private CompositeDisposable disposables;
    /**
     * Number of currently checked deck rows, kept by onDeckSelectionChanged; showDeckSelector
     * resets it to 0 before rebuilding the rows, so it only counts rows of the current list.
     */
    int selectedCount = 0;
    /**
     * Word to add, set through setWord; it must be set before the selector is drawn with any deck
     * present, because the deck-word queries call word.getId() directly.
     */
    VocabularyWord word;

    App app;
    /**
     * Root view inflated in onCreateDialog; setTitleText and the set*Button methods look up their
     * views here, so they only work after that call.
     */
    View dialogView;
    /**
     * Obtained in onCreate and reused for the dialog root, the selector, each deck row and the
     * new-deck form.
     */
    LayoutInflater inflater;

    public WordAdderDialog() {
        disposables = new CompositeDisposable();
    }

    public static WordAdderDialog newInstance() {
        return new WordAdderDialog();
    }

    public void close() {
        dismiss();
    }

    private void onDeckCheckedChanged(DeckDB d, CompoundButton v, boolean checked) {
        onDeckSelectionChanged(d, checked);
    }

    /**
     * Flips the row's checkbox when the row itself is tapped; the checkbox's own change listener
     * then updates the counter. The view argument is not used.
     */
    private static void toggleCheckBox(AppCompatCheckBox cb, View v) {
        cb.setChecked(!cb.isChecked());
    }

    /**
     * Stores the deck locally first with zero counts and synced false, redraws the selector so it
     * shows up, and only then asks the server to create it; the server id arrives later through
     * applyCreatedDeckId.
     */
    private void createDeck2(String deckName) {

        ChinesePodAPIController api = new ChinesePodAPIController<>();
        final DeckDBDao deckDBDao = app.getDaoSession().getDeckDBDao();

        DeckDB newDeck = new DeckDB();
        newDeck.setTag(deckName);
        newDeck.setVolume(0);
        newDeck.setLearned_count(0);
        newDeck.setReviewed_count(0);
        newDeck.setMastered_count(0);
        newDeck.setSynced(false);
        // greenDAO's insert returns the new row id; that value is what applyCreatedDeckId matches
        // against the LocalId column when the response comes back.
        final Long lid = deckDBDao.insert(newDeck);

        // The new deck has no server id yet, so in the redrawn selector its row is matched to
        // deck-words by local id only. Redrawing also resets the checked count to 0.
        this.showDeckSelector();

        // The request runs on the io scheduler and its result is handled on the main thread;
        // failures go to onCreateDeckError.
        disposables.add(api.getCP().createDeck(deckName).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((r) -> {applyCreatedDeckId(deckDBDao, lid, r);}, d -> {onCreateDeckError(d);}));

    }

    /**
     * Acts only when r.isSuccessful() is true. If no row with this local id remains, the response is dropped.
     * The server id is stored as its string form.
     */
    private static void applyCreatedDeckId(DeckDBDao ddd, Long lid, Response<RenameDeckResponse> r) throws Exception {
        if(r.isSuccessful()) {
            RenameDeckResponse rdr = r.body();
            List<DeckDB> decks = ddd.queryBuilder().where(DeckDBDao.Properties.LocalId.eq(lid)).list();
            if(decks.size() != 0) {
                decks.get(0).setId(String.valueOf(rdr.getId()));
                decks.get(0).setSynced(true);
                ddd.update(decks.get(0));
            }
        }
    }

    private static void onCreateDeckError(Throwable throwable) throws Exception {

    }

    /**
     * Matching is by title text, not by row position or id: a deck is added once for every
     * selected row whose title equals its tag. So if two decks share a tag and one of their rows
     * is checked, both decks are picked.
     */
    private void collectSelectedDecks(List<View> selectedDecks) {
        //get all the decks whose titles were selected so that we can add the word to them
        List<DeckDB> decksToAddWordTo = new ArrayList<>();

        List<DeckDB> alldecks = this.app.getDaoSession().getDeckDBDao().loadAll();
        for(DeckDB deck : alldecks) {
            for(View v : selectedDecks) {
                AppCompatTextView tag = v.findViewById(R.id.availableDeckTitle);
                if(deck.getTag().equals(tag.getText().toString()) == false) {
                    continue;
                }
                decksToAddWordTo.add(deck);
            }
        }

        addWordToDecks(decksToAddWordTo);
    }

    /**
     * The selector is built here rather than in onCreateDialog, so it is drawn into dialogView
     * after the dialog is on screen.
     */
    private void onDialogShown(AlertDialog dialog, DialogInterface dialogInterface) {
        Window window = dialog.getWindow();

        // Clear the focus flags so the soft keyboard can show
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        showDeckSelector();

    }

    /**
     * Takes a snapshot of the checked rows now; the deck lookup and all writes happen in
     * collectSelectedDecks after the delay below.
     */
    private void onAddClicked(View deckSelector, View clicked) {

        LinearLayout decks = deckSelector.findViewById(R.id.decksContainer);
        List<View> selectedDecks = new ArrayList<>();

        //find the selected decks
        for(int i=0; i<decks.getChildCount(); i++) {
            View child = decks.getChildAt(i);
            AppCompatTextView title = child.findViewById(R.id.availableDeckTitle);
            AppCompatCheckBox cb = child.findViewById(R.id.checkbox);
            if(cb.isChecked() == false) {
                continue;
            }

            selectedDecks.add(child);
        }

        // Handler() binds to the looper of the calling thread, here the main thread, so
        // collectSelectedDecks runs there 500 ms after the tap.
        new Handler().postDelayed(() -> {
            collectSelectedDecks(selectedDecks);
        }, 500);
    }

    private void onNewDeckClicked(View clicked) {
        showNewDeckMode();
    }

    private void onCancelClicked(View clicked) {
        close();
    }

    /**
     * Only an exactly empty title is rejected, and the error is shown on the field while the form
     * stays open. A title made of spaces passes and is used as the deck tag.
     */
    private void onCreateDeckClicked(AppCompatEditText deckTitle, View clicked) {
        if(deckTitle.getText().toString().equals("") == false) {
            createDeck2(deckTitle.getText().toString());
        } else {
            deckTitle.setError("Cannot be null");
        }
    }

    private void onCancelNewDeckClicked(View clicked) {
        close();
    }

    private static void onAddWordComplete() throws Exception {

    }

    /**
     * Called once per deck request. The dialog closes once all requests have completed.
     */
    private void handleAddWordResponse(Object response) throws Exception {
        ((ResponseBody) response).string();
    }

    /**
     * An error from any addWord request ends the merged stream, so later responses are not
     * delivered. The local rows written before the requests stay in place, and the dialog closes.
     */
    private void onAddWordError(Throwable d) throws Exception {
        String s = d.getLocalizedMessage();
        close();
    }

    /**
     * Adds 1 on check and subtracts 1 on uncheck. For example, checking two rows gives 2, and
     * unchecking one leaves 1, so Add stays enabled. Unchecking the second gives 0, which disables
     * Add.
     */
    private void onDeckSelectionChanged(DeckDB d, boolean selected) {
        int adj = 1;
        if(selected == false) {
            adj = -1;
        }

        this.selectedCount += adj;

        if(this.selectedCount > 0) {
            this.setPositiveButtonEnabled(true);
        } else {
            this.setPositiveButtonEnabled(false);
        }
    }

    /**
     * Does every local write for all chosen decks first, in one pass, then starts the server
     * requests. The local writes are one deck-word row per deck, plus the word in the deck with id
     * "-1" when needed.
     */
    private void addWordToDecks(List<DeckDB> decks) {

        final DeckDBDao deckDBDao = app.getDaoSession().getDeckDBDao();
        final DeckWordDBDao deckWordDBDao = app.getDaoSession().getDeckWordDBDao();

        for(DeckDB deck : decks) {
            DeckWordDB deckWordDB = new DeckWordDB(word);
            deckWordDB.setDeckLocalId(String.valueOf(deck.getLocalId()));
            deckWordDB.setDeckServerId(deck.getId());
            deckWordDB.setUser_vocabulary_id(word.getUser_vocabulary_id());
            deckWordDB.setSynced(false);
            deckWordDB.setNewCount(1);
            deckWordDB.setReviewed(0);
            deckWordDB.setLearned(0);
            deckWordDB.setMastered(0);
            deckWordDB.setAudioUrlCN(word.getAudioUrlCN());
            deckWordDBDao.insert(deckWordDB);

            // Counts the new word in this deck's volume and saves the deck. For example, choosing
            // decks A and B, neither of them "-1", adds 1 to each and adds 1 once to the "-1"
            // deck.
            deck.setVolume(deck.getVolume() + 1);
            deck.setSynced(true);
            deckDBDao.update(deck);

            // Other updates
            List<DeckDB> decksWithServerId2 =
                    deckDBDao.queryBuilder()
                            .where(DeckDBDao.Properties.Id.eq("-1"))
                            .list();

            // If other decks exists and they havent clicked on All Words
            if (decksWithServerId2.size() != 0) {
                // When the deck being processed is the "-1" deck itself, this extra step is
                // skipped, so that deck only gets the row inserted above for this pass.
                if (!decksWithServerId2.get(0).getId().equals(deck.getId())) {
                    Log.d("DeckWord", "also add word to all");
                    QueryBuilder<DeckWordDB> deckWordDBQueryBuilder = deckWordDBDao
                            .queryBuilder()
                            .where(
                                    DeckWordDBDao.Properties.WordServerId.eq(word.getId()),
                                    DeckWordDBDao.Properties.DeckServerId.eq("-1")
                            );
                    // Adds the word to the All deck (id "-1") at most once. When several decks are
                    // selected, the first pass inserts the row and later passes find it.
                    if (deckWordDBQueryBuilder.list().size() == 0) {
                        DeckWordDB deckWordDB2 = new DeckWordDB(word);
                        deckWordDB2.setDeckLocalId(String.valueOf(decksWithServerId2.get(0).getLocalId()));
                        deckWordDB2.setDeckServerId(decksWithServerId2.get(0).getId());
                        deckWordDB2.setSynced(false);
                        deckWordDB2.setNewCount(1);
                        deckWordDB2.setReviewed(0);
                        deckWordDB2.setLearned(0);
                        deckWordDB2.setMastered(0);
                        deckWordDB2.setAudioUrlCN(word.getAudioUrlCN());
                        deckWordDBDao.insert(deckWordDB2);

                        // Deck volume update
                        decksWithServerId2.get(0).setVolume(decksWithServerId2.get(0).getVolume() + 1);
                        decksWithServerId2.get(0).setSynced(true);
                        deckDBDao.update(decksWithServerId2.get(0));
                    }
                }
            }
        }

        // flatMap starts one addWord request per chosen deck and merges their results, so
        // responses may arrive in any order. The completion callback fires only after every
        // request has completed, and then closes the dialog.
        disposables.add(Observable.fromIterable(decks).flatMap(new Function<DeckDB, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(DeckDB deck) throws Exception {
                ChinesePodAPIController api = new ChinesePodAPIController<>();
                Map<String, Object> m = new HashMap<>();
                m.put("deckId", deck.getId());
                // The word is sent as a one-element list holding its user vocabulary id, not its
                // word id.
                m.put("wordId", Arrays.asList(new String[]{word.getUser_vocabulary_id()}));

                return api.getCP().addWord(m);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {handleAddWordResponse(r);}, d -> {onAddWordError(d);}, () -> {onAddWordComplete(); close();}));
    }

    public void setNegativeButton(String text, View.OnClickListener l) {
        AppCompatTextView tv = this.dialogView.findViewById(R.id.negativeText);
        tv.setText(text);
        tv.setOnClickListener(l);
    }

    public void setNeutralButton(String text, View.OnClickListener l) {
        AppCompatTextView tv = this.dialogView.findViewById(R.id.neutralText);
        tv.setText(text);
        tv.setOnClickListener(l);
    }

    public void setPositiveButton(String text, View.OnClickListener l) {
        AppCompatTextView tv = this.dialogView.findViewById(R.id.positiveText);
        tv.setText(text);
        tv.setOnClickListener(l);
    }

    /**
     * A disabled button is also made unclickable and drawn at half opacity; an enabled one is
     * drawn fully opaque.
     */
    public void setPositiveButtonEnabled(Boolean enabled) {
        AppCompatTextView tv = this.dialogView.findViewById(R.id.positiveText);
        tv.setEnabled(enabled);
        tv.setClickable(enabled);

        if (enabled == true) {
            tv.setAlpha(1.0f);
        } else {
            tv.setAlpha(0.5f);
        }
    }

    /**
     * An empty string hides the title row completely (GONE), so the deck list moves up; any other
     * text shows it.
     */
    public void setTitleText(String text) {
        AppCompatTextView tv = this.dialogView.findViewById(R.id.titleText);
        tv.setText(text);
        if (text.equals("")) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }
    }

    public void setWord(VocabularyWord word) {
        this.word = word;
    }

    /**
     * Rebuilds the selector from scratch each time it is called: it clears the container, inflates
     * a fresh list and rebinds all three buttons, because new-deck mode replaces them.
     */
    public void showDeckSelector() {

        // Limit the deck list to half the screen height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // For example, a screen 1920 px tall caps the scrollable deck list at 960 px.
        int height = (int) (displayMetrics.heightPixels / 2);

        // The reset must come before the rows are added, because auto-checking a lone deck below
        // fires the change listener and increments the count.
        this.selectedCount = 0;
        setPositiveButtonEnabled(false);

        FrameLayout container = dialogView.findViewById(R.id.container);
        container.removeAllViews();
        View deckSelector = inflater.inflate(R.layout.word_adder_deck_selector_mode, null);

        FrameLayoutBounded frameLayoutBounded = deckSelector.findViewById(R.id.scrollBounds);
        frameLayoutBounded.setMaxHeight(height);

        AppCompatImageView editWordButton = deckSelector.findViewById(R.id.editWordButton);
        // INVISIBLE keeps the button's space in the layout while hiding it.
        editWordButton.setVisibility(View.INVISIBLE);
        TextView characters = deckSelector.findViewById(R.id.addWordCharacters);
        TextView pinyin = deckSelector.findViewById(R.id.addWordPinyin);
        TextView english = deckSelector.findViewById(R.id.addWordTarget);
        // Uses getSource_t when isTraditional is true and getSource otherwise; with no word, all
        // three text fields are left blank.
        if(app.appComponent.isTraditional() == false) {
            characters.setText(this.word != null ? this.word.getSource() : "");
        } else {
            characters.setText(this.word != null ? this.word.getSource_t() : "");
        }
        pinyin.setText(this.word != null ? AppUtils.applyToneMarks(this.word.getPinyin()) : "");
        english.setText(this.word != null ? this.word.getEn() : "");

        final DeckWordDBDao deckWordDBDao = app.getDaoSession().getDeckWordDBDao();

        List<DeckDB> decks = app.getDaoSession().getDeckDBDao().loadAll();
        if (decks.size() != 0) {
            for (int i = 0; i < decks.size(); i++) {
                DeckDB deck = decks.get(i);

                View deckItem = inflater.inflate(R.layout.word_adder_deck_item, null);
                TextView deckTitle = deckItem.findViewById(R.id.availableDeckTitle);
                TextView deckSubTitle = deckItem.findViewById(R.id.availableDeckSubTitle);
                AppCompatCheckBox checkBox = deckItem.findViewById(R.id.checkbox);

                QueryBuilder<DeckWordDB> deckWordDBQueryBuilder = deckWordDBDao
                        .queryBuilder();
                // A deck without a server id can only be linked to deck-words by local id. A
                // synced deck matches a deck-word by either its server id or its local id. A null
                // word id or deck id is queried as "".
                if (deck.getId() == null) {
                    deckWordDBQueryBuilder
                            .where(
                                    DeckWordDBDao.Properties.WordServerId.eq(
                                            this.word.getId() != null ? this.word.getId() : ""),
                                    DeckWordDBDao.Properties.DeckLocalId.eq(deck.getLocalId() != null ? deck.getLocalId() : "")
                            );
                } else {
                    deckWordDBQueryBuilder
                            .where(
                                    DeckWordDBDao.Properties.WordServerId.eq(
                                            this.word.getId() != null ? this.word.getId() : ""),
                                    deckWordDBQueryBuilder.or(
                                            DeckWordDBDao.Properties.DeckServerId.eq(
                                                    deck.getId() != null ? deck.getId() : ""),
                                            DeckWordDBDao.Properties.DeckLocalId.eq(deck.getLocalId() != null ? deck.getLocalId() : "")
                                    )

                            );
                }
                // A deck that already holds the word is dimmed, labelled and made non-clickable,
                // so the user cannot pick it.
                if (deckWordDBQueryBuilder.list().size() > 0) {
                    deckItem.setClickable(false);
                    deckItem.setAlpha(0.5f);
                    checkBox.setClickable(false);
                    deckSubTitle.setText("Already contains word");
                    deckSubTitle.setVisibility(View.VISIBLE);
                } else {
                    deckItem.setClickable(true);
                    deckItem.setAlpha(1f);
                    checkBox.setClickable(true);
                    deckSubTitle.setText("");
                    deckSubTitle.setVisibility(View.GONE);
                }
                deckTitle.setText(deck.getTag());

                // Only selectable rows get a row-tap handler; dimmed rows neither respond to taps
                // nor let their checkbox be toggled.
                if (checkBox.isClickable()) {
                    deckItem.setOnClickListener(x -> {toggleCheckBox(checkBox, x);});
                }

                // The listener is attached before the auto-check, so the auto-check is counted.
                // For example, a single deck that lacks the word is checked at once, the count
                // becomes 1 and Add is enabled.
                checkBox.setOnCheckedChangeListener((v, checked) -> onDeckCheckedChanged(deck, v, checked));
                if(decks.size() == 1 && checkBox.isClickable()) {
                    checkBox.setChecked(true);
                }

                LinearLayout decksContainer = deckSelector.findViewById(R.id.decksContainer);
                decksContainer.addView(deckItem);
            }
        } else {
            // With no stored decks, Add stays disabled, so the user can only create a deck or
            // cancel.
            setPositiveButtonEnabled(false);
        }

        setTitleText("");
        setPositiveButton("Add",  x -> {onAddClicked(deckSelector, x);});
        setNeutralButton("New Deck", x -> {onNewDeckClicked(x);} );
        setNegativeButton("Cancel", x -> {onCancelClicked(x);});

        container.addView(deckSelector);
    }

    /**
     * Create is always enabled here, and the empty-title check happens only on click. The neutral
     * button is cleared with empty text and a null listener. Cancel closes the whole dialog rather
     * than returning to the selector.
     */
    public void showNewDeckMode() {

        FrameLayout container = dialogView.findViewById(R.id.container);
        container.removeAllViews();
        View newDeck = inflater.inflate(R.layout.word_adder_new_deck_mode, null);
        AppCompatEditText deckTitle = newDeck.findViewById(R.id.deckTitle);

        setPositiveButtonEnabled(true);
        setTitleText("New Deck");
        setPositiveButton("Create", x -> {onCreateDeckClicked(deckTitle, x);});
        setNegativeButton("Cancel", x -> {onCancelNewDeckClicked(x);});
        setNeutralButton("", null);

        container.addView(newDeck);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are set here because onCreateDialog, which runs after onCreate in a
        // DialogFragment, uses the inflater, and the later handlers use app for database access.
        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.app = (App) getContext().getApplicationContext();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // dialogView must exist before the show listener runs, since showDeckSelector and the
        // button setters look up views in it.
        dialogView = inflater.inflate(R.layout.dialog_word_adder, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(x -> {onDialogShown(dialog, x);});

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Disposing stops pending requests from delivering results, so callbacks such as
        // applyCreatedDeckId and close do not run after the fragment is destroyed.
        if (disposables != null && !disposables.isDisposed()) disposables.dispose();
        super.onDestroy();
    }
}
