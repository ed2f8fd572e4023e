/*
 * Runs a dictionary word search that combines an on-device lookup with an online API search and
 * shows the hits as expandable word rows. runSearch increments a request id and resets the shared
 * result state. It then starts the local search on a background executor and the online search
 * through RxJava. Both answers return on the main thread to onLocalWordsLoaded and
 * onSearchResponse or onSearchError, which drop any answer whose id is stale. mergeSearchResults
 * folds the online list into the local one. Once both sides have answered, checkSearchComplete
 * shows an error if nothing is on screen.
 */
package llc.chinesepod.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import llc.chinesepod.android.widgets.BreakdownListener;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.dialogs.DictionarySearcherDialog;
import llc.chinesepod.android.dialogs.WordAdderDialog;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.DictionarySentence;
import llc.chinesepod.android.models.chinesepod.NewWords;
import llc.chinesepod.android.models.chinesepod.decks.SearchWord;
import llc.chinesepod.android.models.chinesepod.decks.SearchWordsResponse;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;
import llc.chinesepod.android.utils.DictionaryModal;
import llc.chinesepod.android.utils.DictionarySearch;
import llc.chinesepod.android.utils.ViewHeightAnimator;
import llc.chinesepod.android.utils.AppUtils;
import llc.chinesepod.android.utils.AppUtils2;
import llc.chinesepod.android.utils.ViewExtensions;

import retrofit2.HttpException;

public class DictionaryFragment extends BaseFragment implements BreakdownListener{
    @BindView(R.id.bottomsheet)
    LinearLayout bottomsheet;
    @BindView(R.id.scrollContainer)
    FrameLayout scrollContainer;
    @BindView(R.id.scroll)
    ScrollView scroll;
    @BindView(R.id.cardsContainer)
    LinearLayout cardsContainer;
    @BindView(R.id.userSearchRecyclerView)
    RecyclerView userSearchRecyclerView;
    @BindView(R.id.hintContainer)
    LinearLayout hintContainer;
    @BindView(R.id.hintImage)
    AppCompatImageView hintImage;
    @BindView(R.id.hintText)
    AppCompatTextView hintText;
    @BindView(R.id.errorLoadingContainer)
    FrameLayout errorLoadingContainer;
    @BindView(R.id.errorText)
    TextView errorText;
    @BindView(R.id.progress)
    ProgressBar progress;
    @BindView(R.id.wordsCard)
    CardView wordsCard;
    @BindView(R.id.wordsContainer)
    LinearLayout wordsContainer;
    /**
     * Holds one inflated row per word; toggleAllWords reads each child's tag and visibility from
     * here.
     */
    @BindView(R.id.wordsMainContainer)
    LinearLayout wordsMainContainer;
    @BindView(R.id.wordsFooter)
    LinearLayout wordsFooter;
    /**
     * Its text also records whether the word list is expanded, which mergeSearchResults reads back
     * before rebuilding the rows.
     */
    @BindView(R.id.wordsFooterLabel)
    TextView wordsFooterLabel;
    @BindView(R.id.sentencesCard)
    CardView sentencesCard;
    @BindView(R.id.sentencesContainer)
    LinearLayout sentencesContainer;
    @BindView(R.id.sentencesMainContainer)
    LinearLayout sentencesMainContainer;
    @BindView(R.id.sentencesFooter)
    LinearLayout sentencesFooter;
    @BindView(R.id.sentencesFooterLabel)
    TextView sentencesFooterLabel;
    @BindView(R.id.relatedLessonsContainer)
    LinearLayout relatedLessonsContainer;
    @BindView(R.id.relatedLessons)
    FrameLayout relatedLessons;
    @BindView(R.id.relatedLessonsLabel)
    TextView relatedLessonsLabel;
    @BindView(R.id.relatedLessonsRecyclerView)
    RecyclerView relatedLessonsRecyclerView;

    private DictionarySearcherDialog searcherDialog;
    /**
     * Both animators are created in onViewCreated; wordsAdapter opens and closes a single word row
     * and is reset together with the rows in clearWords.
     */
    private ViewHeightAnimator sentencesAdapter;
    private ViewHeightAnimator wordsAdapter;
    private List<DictionarySentence> sentences;
    private final String logTag = DictionaryFragment.class.getSimpleName();

    /**
     * Maps each inflated word row to its word and is emptied whenever the rows are removed.
     */
    private Map<View, SearchWord> wordViews = new HashMap<>();
    private Map<View, DictionarySentence> sentenceViews = new HashMap<>();
    /**
     * Collects every Rx call so that onDestroy can cancel any still pending.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private String initialQuery;
    /**
     * Static and single-threaded, so local searches from every instance run one after another; a
     * search that a newer one supersedes still runs, and only its result is dropped by the request
     * id check.
     */
    private static final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Brings local results back to the main thread, where all of the search state below is read
     * and written.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by each runSearch; a callback carrying an older id is ignored, so a slow answer
     * to an earlier query can't overwrite the results of a later one.
     */
    private int searchRequestId;
    /**
     * Set when each side has answered; checkSearchComplete does nothing until both are true.
     */
    private boolean localResultsReady;
    private boolean onlineResultsReady;
    /**
     * True when the online search failed with an I/O error or an HTTP status of 500 or more; it
     * selects which error text is shown.
     */
    private boolean onlineUnreachable;
    private List<SearchWord> localWords = new ArrayList<>();
    /**
     * The list currently rendered; null until something has been shown for the current search.
     */
    private List<SearchWord> currentWords;
    /**
     * The online response, held until the local results are ready and then consumed by a single
     * merge.
     */
    private SearchWordsResponse pendingResponse;

    /**
     * Acts only when the local results are in and an online response is waiting, and it takes the
     * response so that it is merged no more than once. With no local hits, the online list is
     * shown as it is. Otherwise DictionarySearch.mergeResults combines the two lists, given the
     * larger of the server count and the returned size (count 3 with 20 results passes 20).
     */
    private void mergeSearchResults() {
        if (!localResultsReady || pendingResponse == null) {
            return;
        }

        SearchWordsResponse response = pendingResponse;
        pendingResponse = null;
        List<SearchWord> onlineResults = response.getResults();
        // An empty online answer leaves the local rows on screen untouched.
        if (onlineResults == null || onlineResults.isEmpty()) {
            return;
        }

        // Nothing local was shown and runSearch already cleared the rows, so these can be appended
        // without clearing.
        if (localWords.isEmpty()) {
            currentWords = new ArrayList<>(onlineResults);
            showWords(currentWords);
            hideErrorContainer();
            DictionaryModal.maybeShow(getActivity());
            return;
        }

        List<SearchWord> merged = DictionarySearch.mergeResults(
                localWords,
                onlineResults,
                Math.max(response.getCount(), onlineResults.size()));
        if (merged == null) {
            return;
        }

        // The label reads the "hide" text only while every row is shown, so this records whether
        // the user had opened the full list.
        boolean wasExpanded = getString(R.string.dictionary_hide_words)
                .contentEquals(wordsFooterLabel.getText());
        // showWords appends rows, so without clearing first every word would appear twice.
        clearWords();
        wordsFooterLabel.setText(R.string.dictionary_view_all_words);
        currentWords = merged;
        showWords(merged);
        // showWords hides every row past the second again, so a click on the footer re-expands
        // them. The footer is visible only when there are more than two words.
        if (wasExpanded && wordsFooter.getVisibility() == View.VISIBLE) {
            wordsFooter.performClick();
        }
    }

    /**
     * Runs after each answer but acts only once both sides have answered. It hides the
     * loading/error container, then shows the unreachable text if the online call failed that way
     * and nothing is on screen, or the no-results text otherwise.
     */
    private void checkSearchComplete() {
        if (!localResultsReady || !onlineResultsReady || !isAdded()) {
            return;
        }
        hideErrorContainer();
        if (currentWords == null || currentWords.isEmpty()) {
            showError(getString(onlineUnreachable
                    ? R.string.dictionary_unreachable_local
                    : R.string.dictionary_no_result));
            DictionaryModal.maybeShow(getActivity());
        }
    }

    private void hideErrorContainer() {
        errorLoadingContainer.setVisibility(View.GONE);
    }

    /**
     * Success handler for loadWordDictionary. It plays the entry's audio through the App unless
     * the fragment is detached or the URL is null or empty. It is declared to throw Exception so
     * that it fits an RxJava Consumer method reference.
     */
    private void playAudio(final NewWords words) throws Exception {
        if(!isAdded() || getActivity() == null) return;
        final String audioUrl = words.getAudioUrl();
        if (audioUrl != null && !audioUrl.isEmpty()) {
            ((App) getActivity().getApplication()).playAudio(audioUrl);
        }
    }
    
    /**
     * Error handler for that same lookup; the failure is only logged.
     */
    private static void logWordDetailError(final Throwable e) throws Exception {
        Log.d("DictionaryFrag", "word detail: " + e.getMessage());
    }

    /**
     * Main-thread landing point for local results. Hits are shown at once, before the network
     * answers. The merge and completion checks then run in case the online side is already in.
     */
    private void onLocalWordsLoaded(int requestId, List<SearchWord> words) {
        if (requestId != searchRequestId || !isAdded()) {
            return;
        }
        localResultsReady = true;
        localWords = words;
        if (!words.isEmpty()) {
            currentWords = new ArrayList<>(words);
            showWords(currentWords);
            hideErrorContainer();
            DictionaryModal.maybeShow(getActivity());
        }
        mergeSearchResults();
        checkSearchComplete();
    }

    /**
     * Runs on searchExecutor, so the lookup stays off the main thread and only the handoff is
     * posted back.
     */
    private void searchLocalWords(Context context, String query, int requestId) {
        final List<SearchWord> words = DictionarySearch.search(context, query);
        mainHandler.post(() -> onLocalWordsLoaded(requestId, words));
    }

    /**
     * Stores the response instead of showing it, because merging needs the local list; if that
     * list hasn't arrived, onLocalWordsLoaded triggers the merge later.
     */
    private void onSearchResponse(int requestId, SearchWordsResponse response) throws Exception {
        if (requestId != searchRequestId || !isAdded()) {
            return;
        }
        onlineResultsReady = true;
        pendingResponse = response;
        mergeSearchResults();
        checkSearchComplete();
    }

    private void onSearchError(int requestId, Throwable error) throws Exception {
        if (requestId != searchRequestId || !isAdded()) {
            return;
        }
        // A failed call still counts as answered, so the completion check can run.
        onlineResultsReady = true;
        // && binds tighter than ||, so this means IOException, or HttpException with code >= 500.
        // A 503 or a dropped connection counts as unreachable, while a 404 leads to the plain
        // no-results text.
        onlineUnreachable = error instanceof IOException
                || error instanceof HttpException
                && ((HttpException) error).code() >= 500;
        Log.d("DictionaryFrag", "online search: " + error.getMessage());
        checkSearchComplete();
    }

    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }
    /**
     * Hides the keyboard on touch and returns false so the touch is not consumed and still reaches
     * the view.
     */
    private boolean onUserSearchTouch(View view, MotionEvent motionEvent) {
        AppUtils.hideKeyboard(getActivity());
        return false;
    }

    /**
     * Same as onUserSearchTouch, for the results scroll view.
     */
    private boolean onScrollTouch(View view, MotionEvent motionEvent) {
        AppUtils.hideKeyboard(getActivity());
        return false;
    }

    /**
     * Copies the source form when the app is set to traditional characters, and the simplified
     * form otherwise.
     */
    private void copyWord(SearchWord word, View view) {
        boolean toBeSimplified = ((App) getActivity().getApplication()).appComponent.isTraditional();
        copyToClipboard(toBeSimplified? word.getSource() : word.getSimplified());
    }

    /**
     * Handler of the audio button. The audio URL is fetched by looking up the simplified form, and
     * playAudio(NewWords) then plays it.
     */
    private void showWordDetail(SearchWord word, View view) {
        loadWordDictionary(word.getSimplified());
    }

    /**
     * Uses the same character choice as copyWord and hands it to AppUtils2.openInPleco.
     */
    private void openInPleco(SearchWord word, View view) {
        boolean toBeSimplified = ((App) getActivity().getApplication()).appComponent.isTraditional();
        AppUtils2.openInPleco(getContext(), toBeSimplified? word.getSource() : word.getSimplified());
    }

    /**
     * trans is the row's raw definition, which may be null. When it is null or empty, the
     * traditional form is passed in its first position, and the later trans argument becomes an
     * empty string.
     */
    private void showWordAdder(SearchWord word, String trans, View view) {
        WordAdderDialog d = WordAdderDialog.newInstance();


        VocabularyWord w = new VocabularyWord(
                word.getId(),
                null,
                word.getAudio(),
                word.getV3_id(),
                null,
                null,
                word.getSimplified(),
                word.getPinyin(),
                trans == null || trans.isEmpty() ? word.getTraditional() : trans,
                word.getSimplified(),
                word.getHsk(),
                trans != null? trans : "",
                "",
                word.getUser_vocabulary_id()
        );
        d.setWord(w);
        if (d.isAdded()) d.dismiss();
        d.show(getActivity().getSupportFragmentManager(), "word_adder_element_dialog_tag");
    }

    /**
     * Row click handler; position is the row's index in the list passed to showWords.
     */
    private void toggleWordExpansion(View mainView, LinearLayout content, int position, View view) {
        wordsAdapter.toggle(mainView, content, position);
    }

    /**
     * Footer handler that switches between showing the first two rows and showing all rows. With 5
     * words and rows 2 to 4 hidden, all rows are shown and the label becomes the "hide" text.
     * Otherwise only the rows tagged wordSub are hidden again.
     */
    private void toggleAllWords(View view) {
        List<View> childList = new ArrayList<View>();
        List<Integer> visibilityList = new ArrayList<>();
        for(int i=0;i<wordsMainContainer.getChildCount(); i++){
            childList.add(wordsMainContainer.getChildAt(i));
            visibilityList.add(wordsMainContainer.getChildAt(i).getVisibility());
        }
        if(visibilityList.contains(View.GONE)){
            wordsFooterLabel.setText(R.string.dictionary_hide_words);
            for(View v : childList){
                v.setVisibility(View.VISIBLE);
            }
        } else {
            wordsFooterLabel.setText(R.string.dictionary_view_all_words);
            for(View v : childList){
                if(v.getTag().equals("wordSub"))
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends one inflated row per word and never removes existing rows, so runSearch and
     * mergeSearchResults clear first. Rows 0 and 1 are tagged wordMain and visible; rows from
     * index 2 on are tagged wordSub and stay hidden until the footer is clicked.
     */
    private void showWords(List<SearchWord> words) {
        if (words.size() > 0) {
            for (int i = 0; i < words.size(); i++) {
                SearchWord w = words.get(i);

                View v = getActivity().getLayoutInflater().inflate(R.layout.dictionary_word_layout, null, false);

                TextView mainTitle = (TextView) v.findViewById(R.id.wordCharacters);
                TextView pronouciation = (TextView) v.findViewById(R.id.wordPinyin);
                TextView translation = (TextView) v.findViewById(R.id.wordTarget);

                ((App) getActivity().getApplication()).appComponent.isTraditional();
                mainTitle.setText(w.getSource());
                ViewExtensions.setTextSizeSp(mainTitle, ((App) getActivity().getApplication()).appComponent.getCharacterFontSize());

                pronouciation.setText(w.getPinyin());
                ViewExtensions.setTextSizeSp(pronouciation, ((App) getActivity().getApplication()).appComponent.getPinyinFontSize());

                String translationStr = w.getDefinition();
                // Falls back to the traditional form when the word has no definition.
                translation.setText(translationStr != null && !translationStr.isEmpty() ? translationStr : w.getTraditional());
                ViewExtensions.setTextSizeSp(translation, ((App) getActivity().getApplication()).appComponent.getTargetFontSize());


                LinearLayout hiddenContainer = (LinearLayout) v.findViewById(R.id.wordExpandableContent);

                ImageButton copy = (AppCompatImageButton) v.findViewById(R.id.copyVocab);
                ImageButton audio = (AppCompatImageButton) v.findViewById(R.id.audioIconVocab);
                ImageButton addVocab = (AppCompatImageButton) v.findViewById(R.id.addVocab);
                ImageButton pleco = (AppCompatImageButton) v.findViewById(R.id.plecoVocab);

                // Captures this iteration's index for the row's click lambda.
                final int position = i;
                // set click listener
                copy.setOnClickListener( v1 -> copyWord(w, v1) );
                audio.setOnClickListener( v1 -> showWordDetail(w, v1) );
                pleco.setOnClickListener( v1 -> openInPleco(w, v1) );
                addVocab.setOnClickListener( v1 -> showWordAdder(w, translationStr, v1) );
                v.setOnClickListener( v1 -> toggleWordExpansion(v, hiddenContainer, position, v1) );


                if(i>1){
                    v.setTag("wordSub");
                    v.setVisibility(View.GONE);
                } else {
                    v.setTag("wordMain");
                    v.setVisibility(View.VISIBLE);
                }

                wordViews.put(v, w);

                wordsMainContainer.addView(v);
            }
        }

        // Three words give one hidden row and a visible footer. Two words give no footer, and its
        // click listener is removed.
        if (words.size() > 0) {
            wordsCard.setVisibility(View.VISIBLE);
            if(words.size()>2){
                wordsFooter.setVisibility(View.VISIBLE);
                wordsFooter.setOnClickListener( v -> toggleAllWords(v) );
            } else {
                wordsFooter.setVisibility(View.GONE);
                wordsFooter.setOnClickListener(null);
            }
        } else {
            wordsCard.setVisibility(View.GONE);
            wordsFooter.setOnClickListener( null );
        }
    }

    /**
     * The error text and the loading spinner share errorLoadingContainer. Here the text is shown,
     * the spinner hidden, and the search list and hint hidden.
     */
    private void showError(String error) {
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
        errorLoadingContainer.setVisibility(View.VISIBLE);
        userSearchRecyclerView.setVisibility(View.GONE);
        hintContainer.setVisibility(View.GONE);
    }

    /**
     * Counterpart of showError: the spinner is shown while the error text stays in the layout but
     * invisible.
     */
    private void showLoading() {
        progress.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.INVISIBLE);
        errorLoadingContainer.setVisibility(View.VISIBLE);
        userSearchRecyclerView.setVisibility(View.GONE);
        hintContainer.setVisibility(View.GONE);
    }

    public void clearRelatedLessons() {
        relatedLessonsRecyclerView.setAdapter(null);
        relatedLessonsContainer.setVisibility(View.GONE);
    }

    public void clearSentences() {
        sentencesAdapter.clear();
        sentenceViews.clear();
        sentencesCard.setVisibility(View.GONE);
        sentencesMainContainer.removeAllViews();
    }

    /**
     * Resets the animator, the row-to-word map, the card and the rows together, so none of them
     * keeps referring to removed views.
     */
    public void clearWords() {
        wordsAdapter.clear();
        wordViews.clear();
        wordsCard.setVisibility(View.GONE);
        wordsMainContainer.removeAllViews();
    }

    /**
     * Sends the query as both arguments and plays the entry's audio on success; the call is kept
     * in subscriptions so that onDestroy cancels it.
     */
    public void loadWordDictionary(String query) {
        subscriptions.add(new ChinesePodAPIController<>().getCP().getWordDictionary(query, query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::playAudio, DictionaryFragment::logWordDetailError));
    }

    /**
     * Must run on the main thread, since it updates views and the state that the callbacks use.
     * All result state is reset before either search starts, and the new id tags both callbacks.
     */
    public void runSearch(String query) {
        int requestId = ++searchRequestId;
        showLoading();
        clearWords();
        wordsFooterLabel.setText(R.string.dictionary_view_all_words);
        localResultsReady = false;
        onlineResultsReady = false;
        onlineUnreachable = false;
        localWords = new ArrayList<>();
        pendingResponse = null;
        currentWords = null;
        sentences = null;

        // The application context lets the background search avoid holding the activity. Without
        // any context, the local side counts as answered and empty, and only online results are
        // used.
        Context appContext = getContext() != null ? getContext().getApplicationContext() : null;
        if (appContext != null) {
            searchExecutor.execute(() -> searchLocalWords(appContext, query, requestId));
        } else {
            localResultsReady = true;
        }

        // Both outcomes are delivered on the main thread, like the local handoff through
        // mainHandler.
        subscriptions.add(new ChinesePodAPIController<>().getCP().searchWords(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> onSearchResponse(requestId, response),
                        error -> onSearchError(requestId, error)));
    }

    public void setSearcherDialog(DictionarySearcherDialog searcherDialog) {
        this.searcherDialog = searcherDialog;
    }

    /**
     * Takes effect only when set before onViewCreated, which runs it as the first search if it is
     * non-empty.
     */
    public void setInitialQuery(String initialQuery) {
        this.initialQuery = initialQuery;
    }

    /**
     * BreakdownListener callback; a NullPointerException, for example from getActivity() returning
     * null, is caught and printed.
     */
    @Override
    public void onAddWord(Word w) {
        try {

            WordAdderDialog d = WordAdderDialog.newInstance();
            d.setWord(new VocabularyWord(w));
            if (d.isAdded()) d.dismiss();
            d.show(getActivity().getSupportFragmentManager(), "word_adder_element_dialog_tag");
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Plays audio only when the connectivity check reports a connection; otherwise a short toast
     * is shown.
     */
    @Override
    public void playAudio(String audioUrl) {
        ConnectivityInteractor interactor = new ConnectivityInteractor(getContext());
        if(interactor.getNetworkState().isConnected()){
            ((App) getActivity().getApplication()).playAudio(audioUrl);
        } else {
            Toast.makeText(getContext(), "No Internet", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dictionary, container, false);
    }

    /**
     * Cancels every pending search and lookup so that their callbacks can't run on a destroyed
     * fragment; EventBus is unregistered only if this fragment is registered.
     */
    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first, because the animators' card lookups, the listeners and the
        // initial search all use the bound views.
        ButterKnife.bind(this, view);

        // Both animators get the default card elevation as their pixel offset.
        sentencesAdapter = new ViewHeightAnimator(true, getResources().getDimensionPixelOffset(R.dimen.cardview_default_elevation));
        wordsAdapter = new ViewHeightAnimator(true, getResources().getDimensionPixelOffset(R.dimen.cardview_default_elevation));

        // Tapping the area around the cards acts as a back press.
        scrollContainer.setOnClickListener( v -> onBackClicked(v) );
        userSearchRecyclerView.setOnTouchListener( (v, e) -> onUserSearchTouch(v, e));
        scroll.setOnTouchListener( (v, e) -> onScrollTouch(v, e) );



        Log.d(logTag, "From Dictionary Fragment        :       " +initialQuery);
        if (initialQuery != null && !initialQuery.equals("")) {
            runSearch(initialQuery);
        }
    }
}
