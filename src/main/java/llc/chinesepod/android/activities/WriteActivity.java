/*
 * Runs a handwriting drill in which a spinner picks the word list: every built-in sample, one
 * category, or the vocabulary of a deck. Each word is split into Hanzi, and the writing box
 * presents them one at a time. The box reports strokes and finished characters through the
 * Listener callbacks. onCharacterComplete records per-character results and then either moves to
 * the next unfinished character or scores the word and advances after a delay. The source, the
 * per-source word position, the hints toggle and lifetime totals persist in the "writing"
 * preferences, and all delayed steps share one main-thread handler that is cleared whenever the
 * displayed word changes.
 */
package llc.chinesepod.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.chinesepod.decks.Deck;
import llc.chinesepod.android.utils.GuestOverlay;
import llc.chinesepod.android.utils.PremiumDialog;
import llc.chinesepod.android.utils.PromptScheduler;
import llc.chinesepod.android.writing.StrokeDataLoader;
import llc.chinesepod.android.writing.StrokeMatcher;
import llc.chinesepod.android.writing.WritingBoxView;
import llc.chinesepod.android.writing.WritingDeckLoader;
import llc.chinesepod.android.writing.WritingSample;

/**
 * Writing practice: trace the characters of words from the built-in sample
 * list, one of its categories, or a deck, one character and stroke at a time.
 */
public class WriteActivity extends BaseActivity
        implements WritingBoxView.Listener {

    /**
     * Holds the keys "source", "deck_id", "show_stroke_order", "completed", "mistakes" and the
     * per-source position keys built by progressKey.
     */
    private SharedPreferences prefs;
    private WritingSample samples;
    /**
     * Carries the delayed advance-to-character and next-word steps; showWord, moveChar and
     * onDestroy remove all its pending posts so a queued step cannot act on a word or character
     * that is no longer shown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Word source: "all", a category key, or "decks".
    private Spinner sourceSpinner;
    private ArrayAdapter<String> sourceAdapter;
    /**
     * Parallel to the adapter: spinner position i stands for sourceKeys.get(i), with "all" first
     * and "decks" last, so selection handling looks keys up by position.
     */
    private final List<String> sourceKeys = new ArrayList<>();
    private String source = "all";
    /**
     * Stays null until applyDeck succeeds; restoreSpinner and the selection listener treat null as
     * "no deck loaded yet".
     */
    private String deckLabel;
    private WritingDeckLoader deckLoader;

    private List<WritingSample.Word> words = new ArrayList<>();
    /**
     * Index into words; nextWord wraps it modulo the list size.
     */
    private int wordIndex;
    private List<String> chars = new ArrayList<>();
    private int charIndex;
    // Per-character results for the word being practised.
    private boolean[] charDone = new boolean[0];
    private int[] charMistakes = new int[0];
    /**
     * Words finished since this activity was created; it also forms part of the staleness check
     * for asynchronous stroke loads.
     */
    private int sessionDone;

    private WritingBoxView writingBox;
    private TextView pinyinView, englishView, countView, statusView, statsView;
    private TextView charPosView;
    private View navBar;
    private CheckBox hintsCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write);

        if (savedInstanceState == null) {
            PromptScheduler.maybeShowPrompt(
                    this, GuestOverlay.OverlayArea.WRITE);
        }

        prefs = getSharedPreferences("writing", MODE_PRIVATE);
        samples = WritingSample.getInstance(this);

        writingBox = (WritingBoxView) findViewById(R.id.box_write);
        pinyinView = (TextView) findViewById(R.id.tv_write_py);
        englishView = (TextView) findViewById(R.id.tv_write_en);
        countView = (TextView) findViewById(R.id.tv_write_count);
        statusView = (TextView) findViewById(R.id.tv_write_status);
        statsView = (TextView) findViewById(R.id.tv_write_stats);
        charPosView = (TextView) findViewById(R.id.tv_write_char_pos);
        navBar = findViewById(R.id.ll_write_nav);
        hintsCheck = (CheckBox) findViewById(R.id.cb_write_hints);

        findViewById(R.id.btn_write_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });
        findViewById(R.id.btn_write_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick(v);
            }
        });
        findViewById(R.id.btn_write_prev_char).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevCharClick(v);
            }
        });
        findViewById(R.id.btn_write_next_char).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextCharClick(v);
            }
        });

        writingBox.setListener(this);
        // With no stored preference, hints default to on.
        hintsCheck.setChecked(prefs.getBoolean("show_stroke_order", true));
        writingBox.setHintsOn(hintsCheck.isChecked());
        hintsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onHintsToggled(buttonView, isChecked);
            }
        });

        // setSource inside this call already shows the first word, so every view above must be
        // bound before it runs.
        setupSourceSpinner();
        updateStats();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (deckLoader != null) {
            deckLoader.dispose();
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------
    // Writing box callbacks
    // ------------------------------------------------------------------

    @Override
    public void onStrokeAccepted(WritingBoxView view, int strokeIndex,
                                 int strokeCount) {
        // strokeIndex is zero-based, so the accepted third stroke of five is shown as 3 of 5.
        showStatus(getString(R.string.write_stroke_ok, strokeIndex + 1,
                strokeCount), STATUS_GOOD);
    }

    @Override
    public void onStrokeRejected(WritingBoxView view, int strokeIndex,
                                 int strokeCount, StrokeMatcher.OrderResult result) {
        String reason;
        switch (result.problem) {
            case BACKWARDS:
                reason = getString(R.string.write_bad_backwards, strokeIndex + 1);
                break;
            case INCOMPLETE:
                reason = getString(R.string.write_bad_incomplete, strokeIndex + 1);
                break;
            case ORDER:
                // With hints on, the order message names both the stroke that was matched
                // (result.index + 1) and the one expected; with hints off it carries no stroke
                // numbers.
                reason = hintsCheck.isChecked()
                        ? getString(R.string.write_bad_order_hint,
                        result.index + 1, strokeIndex + 1, strokeCount)
                        : getString(R.string.write_bad_order);
                break;
            default:
                reason = getString(R.string.write_bad_unknown, strokeIndex + 1);
                break;
        }
        showStatus(reason, STATUS_BAD);
    }

    @Override
    public void onCharacterComplete(WritingBoxView view) {
        // Guards the array writes below when the current word yielded no characters.
        if (charIndex >= charDone.length) {
            return;  // the current word has no characters to practise
        }
        charDone[charIndex] = true;
        // Mistakes are added rather than assigned, so any count that moveChar banked when the user
        // left this character earlier is kept.
        charMistakes[charIndex] += view.getMistakes();

        // Move on to the next unfinished character of the word; otherwise
        // the word is done.
        int next = -1;
        // Scans forward with wrap-around. With 3 characters, charIndex 1 and only character 1
        // done, it tries 2 and picks it. If all are done, the final candidate is charIndex itself,
        // which is done, so next stays -1.
        for (int step = 1; step <= chars.size(); step++) {
            int candidate = (charIndex + step) % chars.size();
            if (!charDone[candidate]) {
                next = candidate;
                break;
            }
        }
        if (next >= 0) {
            showStatus(getString(R.string.write_char_done, chars.get(charIndex)),
                    STATUS_GOOD);
            final int nextIndex = next;
            // The completion message stays visible for 450 ms before the next character replaces
            // it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advanceToChar(nextIndex);
                }
            }, 450);
        } else {
            finishWord();
        }
    }

    // ------------------------------------------------------------------
    // Flow
    // ------------------------------------------------------------------

    private void showWord() {
        // Drops any advance or next-word post still queued for the previous word.
        handler.removeCallbacksAndMessages(null);
        if (words.isEmpty()) {
            pinyinView.setText("");
            englishView.setText("");
            countView.setText("");
            showStatus(getString(R.string.write_empty), STATUS_INFO);
            writingBox.setCharacter("", null);
            navBar.setVisibility(View.GONE);
            return;
        }
        WritingSample.Word word = words.get(wordIndex);
        pinyinView.setText(word.p);
        englishView.setText(word.en);
        countView.setText((wordIndex + 1) + " / " + words.size());
        // The done and mistake arrays are rebuilt to the new character count, so results never
        // carry over between words.
        chars = WritingSample.extractHanzi(word.s);
        charDone = new boolean[chars.size()];
        charMistakes = new int[chars.size()];
        // Character navigation only appears for words with more than one character.
        navBar.setVisibility(chars.size() > 1 ? View.VISIBLE : View.GONE);
        charIndex = 0;
        showChar(0);
    }

    private void showChar(int index) {
        if (index < 0 || index >= chars.size()) {
            return;
        }
        charIndex = index;
        String ch = chars.get(index);
        // Bundled characters are instant; deck characters come from the cache;
        // only characters missing from both show the loading message.
        WritingSample.CharData data = samples.getChar(ch);
        if (data == null) {
            data = StrokeDataLoader.loadCached(this, ch);
        }
        writingBox.setCharacter(ch, data);
        writingBox.setActive(true);
        // A character you already completed shows its mark.
        if (charDone[index]) {
            writingBox.markComplete();
        }
        charPosView.setText((index + 1) + " / " + chars.size());
        if (data == null && "decks".equals(source)) {
            showStatus(getString(R.string.write_loading_strokes, ch), STATUS_INFO);
            // Captures the word, character and session at request time so onStrokeDataLoaded can
            // drop a result that arrives after the user has moved on.
            final int wordAtRequest = wordIndex;
            final int charAtRequest = index;
            final int sessionAtRequest = sessionDone;
            StrokeDataLoader.loadAsync(this, ch,
                    new StrokeDataLoader.LoadCallback() {
                        @Override
                        public void onLoaded(String requested, WritingSample.CharData loaded) {
                            onStrokeDataLoaded(wordAtRequest, charAtRequest,
                                    sessionAtRequest, requested, loaded);
                        }
                    });
        } else if (data == null) {
            showStatus(getString(R.string.write_no_data, ch), STATUS_BAD);
        } else if (charDone[index]) {
            showStatus(getString(R.string.write_char_done, ch), STATUS_GOOD);
        } else {
            showStrokeHint();
        }
    }

    /**
     * Used by the delayed runnable in onCharacterComplete.
     */
    private void advanceToChar(int index) {
        showChar(index);
    }

    private void finishWord() {
        WritingSample.Word word = words.get(wordIndex);
        int wordMistakes = 0;
        for (int mine : charMistakes) {
            wordMistakes += mine;
        }
        // Incrementing here also invalidates any stroke load still in flight for this word.
        sessionDone++;
        // Lifetime totals are read and rewritten in one edit, so "completed" grows by one and
        // "mistakes" grows by the word's sum.
        prefs.edit()
                .putInt("completed", prefs.getInt("completed", 0) + 1)
                .putInt("mistakes", prefs.getInt("mistakes", 0) + wordMistakes)
                .apply();
        updateStats();

        String message;
        if (wordMistakes == 0) {
            message = getString(R.string.write_word_done_clean, word.s);
        } else {
            // The plural form is chosen by wordMistakes, so 1 and 3 mistakes can read differently.
            message = getResources().getQuantityString(
                    R.plurals.write_word_done_mistakes, wordMistakes,
                    word.s, wordMistakes);
        }
        showStatus(message, STATUS_GOOD);
        // After 1600 ms the drill moves on by itself; showWord clears this post if navigation
        // happens first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextWord();
            }
        }, 1600);
    }

    private void nextWord() {
        if (words.isEmpty()) {
            return;
        }
        // Wraps to the start, so with 10 words index 9 becomes 0.
        wordIndex = (wordIndex + 1) % words.size();
        prefs.edit().putInt(progressKey(), wordIndex).apply();
        showWord();
    }

    private String progressKey() {
        // Deck positions are stored per deck id, e.g. "index_decks:" plus the saved id, while
        // other sources use keys such as "index_all", so each list resumes where it was left.
        return "decks".equals(source)
                ? "index_decks:" + prefs.getString("deck_id", "") : "index_" + source;
    }

    private void moveChar(int direction) {
        // Clamps without wrapping. At the first character, -1 yields the same index and returns
        // early. An empty chars list clamps to 0, which equals charIndex and also returns, so the
        // arrays are never read.
        int next = Math.max(0, Math.min(chars.size() - 1, charIndex + direction));
        if (next == charIndex) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        // Finished characters were already counted in onCharacterComplete; only an unfinished one
        // banks its partial mistakes here.
        if (!charDone[charIndex]) {
            // Moving on without finishing: count the mistakes made so far
            // on this character.
            charMistakes[charIndex] += writingBox.getMistakes();
        }
        showChar(next);
    }

    private void showStrokeHint() {
        // The box's next-stroke index is shown one-based.
        int nextStroke = writingBox.getNextStroke() + 1;
        int total = writingBox.getStrokeCount();
        String message = hintsCheck.isChecked()
                ? getString(R.string.write_stroke_hint, nextStroke, total)
                : getString(R.string.write_stroke_guess, nextStroke, total);
        showStatus(message, STATUS_INFO);
    }

    private void onStrokeDataLoaded(int wordAtRequest, int charAtRequest,
                                    int sessionAtRequest, String requested,
                                    WritingSample.CharData data) {
        // Any change of word, character or session since the request, or a different character at
        // this position, means the result no longer applies.
        if (isFinishing() || wordAtRequest != wordIndex || charAtRequest != charIndex
                || sessionAtRequest != sessionDone
                || !requested.equals(chars.get(charIndex))) {
            return;  // the user has moved on
        }
        if (data == null) {
            showStatus(getString(R.string.write_no_data, requested), STATUS_BAD);
            return;
        }
        writingBox.setCharacter(requested, data);
        writingBox.setActive(true);
        if (charDone[charIndex]) {
            writingBox.markComplete();
            showStatus(getString(R.string.write_char_done, requested), STATUS_GOOD);
        } else {
            showStrokeHint();
        }
    }

    private void updateStats() {
        statsView.setText(getString(R.string.write_stats,
                prefs.getInt("completed", 0), sessionDone));
    }

    private void showStatus(String message, int type) {
        statusView.setText(message);
        // GOOD and BAD each get their own colour; INFO and any other value use the default dark
        // text.
        statusView.setTextColor(type == STATUS_GOOD ? 0xFF1A7D40
                : type == STATUS_BAD ? 0xFFDF001E : 0xFF212529);
    }

    private static final int STATUS_INFO = 0;
    private static final int STATUS_GOOD = 1;
    private static final int STATUS_BAD = 2;

    private void onBackClick(View v) {
        finish();
    }

    private void onNextClick(View v) {
        nextWord();
    }

    private void onPrevCharClick(View v) {
        moveChar(-1);
    }

    private void onNextCharClick(View v) {
        moveChar(1);
    }

    private void onHintsToggled(CompoundButton buttonView, boolean isChecked) {
        prefs.edit().putBoolean("show_stroke_order", isChecked).apply();
        writingBox.setHintsOn(isChecked);
        // The hint text is refreshed only while a character is loaded and not yet complete.
        if (!writingBox.isComplete() && writingBox.hasCharacter()) {
            showStrokeHint();
        }
    }

    // ------------------------------------------------------------------
    // Deck vocabulary
    // ------------------------------------------------------------------

    private void applyDeck(Deck deck, List<WritingSample.Word> deckWords) {
        // An empty deck is refused, and the spinner goes back to the current source.
        if (deckWords.isEmpty()) {
            Toast.makeText(this, R.string.write_decks_empty, Toast.LENGTH_LONG).show();
            restoreSpinner();
            return;
        }
        prefs.edit().putString("deck_id", deck.getId())
                .putString("source", "decks").apply();
        source = "decks";
        deckLabel = getString(R.string.write_source_deck, deck.getTag(), deckWords.size());
        // The generic "decks" label is replaced with one naming the deck and its word count.
        // sourceKeys keeps "decks" at that position, so key lookups are unchanged.
        int decksPosition = sourceKeys.indexOf("decks");
        sourceAdapter.remove(sourceAdapter.getItem(decksPosition));
        sourceAdapter.insert(deckLabel, decksPosition);
        sourceAdapter.notifyDataSetChanged();
        // Because source is now "decks" and deckLabel is set, a selection callback from this call
        // does not reload decks.
        if (sourceSpinner.getSelectedItemPosition() != decksPosition) {
            sourceSpinner.setSelection(decksPosition, false);
        }
        words = deckWords;
        // Clamps the saved position to the deck size; a saved 12 with 8 words gives 7. The deck is
        // known to be non-empty, so the bound is at least 0.
        wordIndex = Math.min(prefs.getInt("index_decks:" + deck.getId(), 0), words.size() - 1);
        // Collects each distinct character once, in first-seen order, across the deck's words.
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (WritingSample.Word word : deckWords) {
            unique.addAll(WritingSample.extractHanzi(word.s));
        }
        List<String> missing = new ArrayList<>();
        for (String character : unique) {
            if (samples.getChar(character) == null) {
                missing.add(character);
            }
        }
        // Only characters absent from the bundled samples are prefetched, which lets showChar find
        // them in the cache later.
        StrokeDataLoader.prefetchAll(this, missing);
        showWord();
    }

    private void loadDecks() {
        // A non-premium user sees the premium dialog, and the spinner is returned to the current
        // source rather than left on "decks".
        if (!PremiumDialog.isPremium(app)) {
            PremiumDialog.show(this, new Runnable() {
                @Override
                public void run() {
                    restoreSpinner();
                }
            });
            sourceSpinner.post(new Runnable() {
                @Override
                public void run() {
                    restoreSpinner();
                }
            });
            return;
        }
        // In downloaded-only mode decks cannot be loaded, so an error toast is shown and the
        // spinner reverts.
        if (app.appComponent.isDownloadedOnly()) {
            Toast.makeText(this, R.string.write_decks_error, Toast.LENGTH_LONG).show();
            restoreSpinner();
            return;
        }
        // Created lazily, reused for later loads and disposed in onDestroy.
        if (deckLoader == null) {
            deckLoader = new WritingDeckLoader(this);
        }
        // Passes the last chosen deck id, or null if none was saved.
        deckLoader.loadDecks(prefs.getString("deck_id", null), new WritingDeckLoader.DeckLoadCallback() {
            @Override
            public void onLoaded(Deck selectedDeck, List<WritingSample.Word> loadedWords) {
                applyDeck(selectedDeck, loadedWords);
            }

            @Override
            public void onDismissed() {
                restoreSpinner();
            }
        });
    }

    private void restoreSpinner() {
        if (sourceSpinner == null) {
            return;
        }
        // Returns the spinner to the active source. If the source is "decks" but no deck was
        // applied, it falls back to position 0 ("all"), and because that key differs from source,
        // setSource also switches the word list.
        int position = sourceKeys.indexOf(source);
        if ("decks".equals(source) && deckLabel == null) {
            position = 0;
        }
        if (position < 0) {
            position = 0;
        }
        if (sourceSpinner.getSelectedItemPosition() != position) {
            sourceSpinner.setSelection(position, false);
        }
        if (!sourceKeys.get(position).equals(source)) {
            setSource(sourceKeys.get(position));
        }
    }

    // ------------------------------------------------------------------
    // Source selection
    // ------------------------------------------------------------------

    private void setupSourceSpinner() {
        List<String> labels = new ArrayList<>();
        // Keys and labels are built in step; categories with no words are skipped in both lists,
        // so positions stay aligned.
        sourceKeys.add("all");
        labels.add(getString(R.string.write_source_all, samples.words.size()));
        for (WritingSample.Category category : samples.categories) {
            int count = samples.getWordsByCategory(category.key).size();
            if (count == 0) {
                continue;
            }
            sourceKeys.add(category.key);
            labels.add(category.zh + " " + category.en + " (" + count + ")");
        }
        sourceKeys.add("decks");
        labels.add(getString(R.string.write_source_decks));

        sourceSpinner = (Spinner) findViewById(R.id.sp_write_source);
        sourceAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        sourceAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(sourceAdapter);

        String saved = prefs.getString("source", "all");
        // Deck words are not loaded at startup, so a saved "decks" source restarts on "all".
        if ("decks".equals(saved)) {
            saved = "all";
        }
        // indexOf returns -1 when the saved category no longer appears in the list, which falls
        // back to 0.
        int savedIndex = Math.max(0, sourceKeys.indexOf(saved));
        sourceSpinner.setSelection(savedIndex, false);
        setSource(sourceKeys.get(savedIndex));

        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                String selectedSource = sourceKeys.get(position);
                if ("decks".equals(selectedSource)) {
                    // Re-selecting "decks" reloads only when the source is changing or no deck has
                    // been applied yet.
                    if (!selectedSource.equals(source) || deckLabel == null) {
                        loadDecks();
                    }
                } else if (!selectedSource.equals(source)) {
                    setSource(selectedSource);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setSource(String newSource) {
        source = newSource;
        prefs.edit().putString("source", newSource).apply();
        words = "all".equals(newSource)
                ? samples.words : samples.getWordsByCategory(newSource);
        // The saved position is clamped to the list, and an empty list uses 0 so that showWord
        // takes its empty branch.
        wordIndex = words.isEmpty() ? 0
                : Math.min(prefs.getInt("index_" + newSource, 0),
                words.size() - 1);
        showWord();
    }
}
