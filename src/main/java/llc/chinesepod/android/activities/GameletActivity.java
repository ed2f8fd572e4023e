/*
 * Runs a short character quiz: the quiz definition is fetched and parsed on a worker thread, then
 * an intro panel, a question panel and a results panel are shown in turn. Each question first
 * plays its intro and question audio through ClipPlayer, and only when that sequence ends are the
 * question text and answer options revealed and the hint timer started. An answer records a
 * Result, shows feedback tabs and enables Again or Next, and Next after the last question shows
 * the score and posts it once per run on another worker thread. State such as questionIndex,
 * questionOrder, results, answered and currentQuestion is shared by these steps, and the
 * ClipPlayer generation counter and currentQuestion identity checks drop callbacks left over from
 * an earlier question or run.
 */
package llc.chinesepod.android.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.chinesepod.Gamelet;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.Content;
import llc.chinesepod.android.utils.UsageTracker;
import llc.chinesepod.android.widgets.CharGridView;
import llc.chinesepod.android.widgets.FlowLayout;
import llc.chinesepod.android.widgets.ScoreRingView;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GameletActivity extends BaseActivity {

    /**
     * Accent colour per level key, with two keys sharing each colour; levelColor falls back to the
     * same blue as the first two keys when the key is missing or unknown.
     */
    private static final Map<String, Integer> LEVEL_COLORS = new HashMap<>();
    static {
        LEVEL_COLORS.put("newbie", 0xFF2487C1);
        LEVEL_COLORS.put("elementary", 0xFF2487C1);
        LEVEL_COLORS.put("preint", 0xFFF7B500);
        LEVEL_COLORS.put("intermediate", 0xFFF7B500);
        LEVEL_COLORS.put("upper", 0xFFE1001E);
        LEVEL_COLORS.put("advanced", 0xFFE1001E);
    }

    /**
     * Every delayed or cross-thread UI step is posted here (load result, hint timer, clip
     * timeouts, feedback scroll), so onDestroy can drop them all with a single call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single player for the activity's lifetime; its cache of prepared clips is only freed in
     * onDestroy, and stop() merely rewinds.
     */
    private final ClipPlayer clipPlayer = new ClipPlayer();

    private View introView, gameView, resultsView;
    private View loadingView, progressRow;
    private TextView errorText, levelText, titleText;
    private TextView lessonNoText, percentText, correctCountText, wrongCountText, counterText;
    private ProgressBar progressBar;
    private ImageButton fullscreenButton;
    private FlowLayout introWordsLayout;
    private ScrollView scrollView;

    private CharGridView charGrid;
    private View speakingView;
    private LinearLayout waveLayout;
    private TextView questionText, hintText;
    private LinearLayout optionsLayout;
    private View feedbackView;
    private TextView statusText;
    private LinearLayout tabsLayout, meaningPane;
    private TextView feedbackCharText, feedbackPinyinText, feedbackMeaningText;
    private TextView feedbackBodyText, originText, writingText;
    private LinearLayout relatedLayout;
    private View actionsView;
    private TextView againButton, nextButton;

    private ScoreRingView scoreRing;
    private TextView scoreText, resultHeadingText, resultMessageText;
    private FlowLayout chipsLayout;
    private TextView leaveButton;

    /**
     * Starts as the intent source or a derived bundle URL, and is then overwritten on the worker
     * thread with whichever candidate actually parsed.
     */
    private String gameletSource;
    private Gamelet gamelet;
    /**
     * Empty until a load succeeds, so size() calls before that return zero instead of failing.
     */
    private List<Gamelet.Question> questions = Collections.emptyList();
    /**
     * Positions into questions for the current run, shuffled when the gamelet asks for it;
     * questionIndex indexes this list, never questions directly.
     */
    private List<Integer> questionOrder = new ArrayList<>();
    private int questionIndex, correctCount;
    /**
     * started is set by startGame and never cleared; answered blocks a second tap on an option;
     * resultSaved limits score submission to once per run until startGame resets it.
     */
    private boolean fullscreen, started, answered, resultSaved;
    /**
     * Compared by identity in delayed callbacks so a hint or clip completion for a previous
     * question is ignored.
     */
    private Gamelet.Question currentQuestion;
    /**
     * One entry per answered question in answer order; updateCounts derives the visible tallies
     * from this list, while correctCount feeds the final score.
     */
    private final List<Result> results = new ArrayList<>();
    private Runnable hintRunnable;
    private final List<ObjectAnimator> waveAnimators = new ArrayList<>();

    /**
     * Snapshot of one answered question, used later to build a chip on the results panel.
     */
    private static class Result {
        String characterText;
        String pinyin;
        String meaning;
        String answer;
        boolean correct;
    }

    /**
     * The three extras are read back in onCreate (title) and loadGamelet (id and source).
     */
    public static Intent createIntent(Context context, String lessonId, String title, String source) {
        return new Intent(context, GameletActivity.class)
                .putExtra("gamelet_id", lessonId)
                .putExtra("gamelet_title", title)
                .putExtra("gamelet_src", source);
    }

    /**
     * bindViews must run before the listeners are attached because the listener calls dereference
     * the bound fields; loading starts last so the loading and error views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamelet);
        UsageTracker.recordCount(this, "gamelet");
        bindViews();
        findViewById(R.id.btn_gm_back).setOnClickListener(this::onBackClicked);
        fullscreenButton.setOnClickListener(this::onFullscreenClicked);
        errorText.setOnClickListener(this::onErrorClicked);
        findViewById(R.id.btn_gm_start).setOnClickListener(this::onStartClicked);
        againButton.setOnClickListener(this::onUndoClicked);
        nextButton.setOnClickListener(this::onNextClicked);
        findViewById(R.id.btn_gm_retry).setOnClickListener(this::onRetryClicked);
        leaveButton.setOnClickListener(this::onLeaveClicked);
        String title = getIntent().getStringExtra("gamelet_title");
        if (title != null) {
            titleText.setText(title);
        }
        loadGamelet();
    }

    @Override
    protected void onDestroy() {
        // Removing everything queued also cancels clip timeouts and hint timers that would
        // otherwise touch the players released just below.
        handler.removeCallbacksAndMessages(null);
        for (ObjectAnimator a : waveAnimators) {
            a.cancel();
        }
        clipPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop() bumps the clip generation, so a sequence interrupted here will not advance on its
        // own; onResume restarts it.
        clipPlayer.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A question whose intro clips were stopped before its options showed is played again.
        if (started && currentQuestion != null && !answered && optionsLayout.getVisibility() != View.VISIBLE) {
            // Captured so the completion callback checks against this question even if
            // currentQuestion changes before the clips finish.
            final Gamelet.Question question = currentQuestion;
            clipPlayer.playAll(buildClipUrls(question, "intro", "question"), () -> onHintReady(question));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen and only closes the screen when pressed again.
        if (fullscreen) {
            setFullscreen(false);
            return;
        }
        super.onBackPressed();
    }

    private void bindViews() {
        introView = findViewById(R.id.gm_intro);
        gameView = findViewById(R.id.gm_game);
        resultsView = findViewById(R.id.gm_results);
        loadingView = findViewById(R.id.pb_gm_loading);
        errorText = findViewById(R.id.tv_gm_error);
        progressRow = findViewById(R.id.gm_progress_row);
        lessonNoText = findViewById(R.id.tv_gm_lesson_no);
        levelText = findViewById(R.id.tv_gm_level);
        titleText = findViewById(R.id.tv_gm_title);
        percentText = findViewById(R.id.tv_gm_pct);
        correctCountText = findViewById(R.id.tv_gm_correct);
        wrongCountText = findViewById(R.id.tv_gm_wrong);
        counterText = findViewById(R.id.tv_gm_counter);
        progressBar = findViewById(R.id.pb_gm);
        fullscreenButton = findViewById(R.id.btn_gm_fullscreen);
        introWordsLayout = findViewById(R.id.gm_intro_words);
        scrollView = findViewById(R.id.gm_scroll);
        charGrid = findViewById(R.id.gm_char);
        speakingView = findViewById(R.id.gm_speaking);
        waveLayout = findViewById(R.id.gm_wave);
        questionText = findViewById(R.id.tv_gm_question);
        hintText = findViewById(R.id.tv_gm_hint);
        optionsLayout = findViewById(R.id.gm_options);
        feedbackView = findViewById(R.id.gm_feedback);
        statusText = findViewById(R.id.tv_gm_status);
        tabsLayout = findViewById(R.id.gm_tabs);
        meaningPane = findViewById(R.id.gm_pane_meaning);
        feedbackCharText = findViewById(R.id.tv_gm_fb_char);
        feedbackPinyinText = findViewById(R.id.tv_gm_fb_pinyin);
        feedbackMeaningText = findViewById(R.id.tv_gm_fb_meaning);
        feedbackBodyText = findViewById(R.id.tv_gm_fb_text);
        relatedLayout = findViewById(R.id.gm_related);
        originText = findViewById(R.id.tv_gm_pane_origin);
        writingText = findViewById(R.id.tv_gm_pane_writing);
        actionsView = findViewById(R.id.gm_actions);
        againButton = findViewById(R.id.btn_gm_again);
        nextButton = findViewById(R.id.btn_gm_next);
        scoreRing = findViewById(R.id.gm_ring);
        scoreText = findViewById(R.id.tv_gm_score);
        resultHeadingText = findViewById(R.id.tv_gm_res_heading);
        resultMessageText = findViewById(R.id.tv_gm_res_message);
        chipsLayout = findViewById(R.id.gm_chips);
        leaveButton = findViewById(R.id.btn_gm_leave);
        // Bars of the "speaking" wave indicator, scaled from their bottom edge
        float density = getResources().getDisplayMetrics().density;
        // Five bars, 3dp wide and 16dp tall with a 2dp gap, whose scale setWaveActive animates.
        for (int i = 0; i < 5; i++) {
            View bar = new View(this);
            bar.setBackgroundColor(0xFFE1001E);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(3 * density), Math.round(16 * density));
            params.setMarginEnd(Math.round(2 * density));
            bar.setLayoutParams(params);
            bar.setPivotY(16 * density);
            waveLayout.addView(bar);
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onFullscreenClicked(View v) {
        setFullscreen(!fullscreen);
    }

    private void onErrorClicked(View v) {
        loadGamelet();
    }

    /**
     * Also called when the error text is tapped. The source extra wins; otherwise a bundle URL is
     * derived from the lesson id only when Content.normalizeId accepts it, and with neither the
     * screen just closes.
     */
    private void loadGamelet() {
        String lessonId = getIntent().getStringExtra("gamelet_id");
        String source = getIntent().getStringExtra("gamelet_src");
        gameletSource = source;
        if ((gameletSource == null || gameletSource.isEmpty()) && Content.normalizeId(lessonId) != null) {
            gameletSource = Content.bundleUrl(lessonId, "gamelet");
        }
        if (gameletSource == null || gameletSource.isEmpty()) {
            finish();
            return;
        }
        errorText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // The candidate list is built on the main thread from the resolved source and lesson id,
        // then handed to the worker thread.
        List<String> sources = Content.bundleCandidates(gameletSource, lessonId, "gamelet");
        new Thread(() -> loadInBackground(sources), "gamelet-load").start();
    }

    /**
     * Tries each candidate in order and keeps the first that parses; if none does, null is posted
     * and the error text is shown.
     */
    private void loadInBackground(List<String> sources) {
        Gamelet loaded = null;
        for (String source : sources) {
            loaded = Gamelet.parse(Content.fetchText(source), source);
            if (loaded != null) {
                gameletSource = source;
                break;
            }
        }
        final Gamelet result = loaded;
        handler.post(() -> onGameletLoaded(result));
    }

    private void onGameletLoaded(Gamelet result) {
        // The worker thread can finish after the user has left, so results arriving for a
        // finishing or destroyed activity are dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        if (result == null) {
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        gamelet = result;
        questions = gamelet.questions;
        bindGamelet();
    }

    /**
     * Fills the header with the level accent colour, builds the intro, and preloads audio for the
     * first two questions in file order, since questionOrder is only built when the game starts.
     */
    private void bindGamelet() {
        int accent = levelColor();
        lessonNoText.setText(getString(R.string.gamelet_lesson_no, gamelet.id));
        levelText.setText(gamelet.level);
        ViewCompat.setBackgroundTintList(levelText, ColorStateList.valueOf(accent));
        titleText.setText(gamelet.title);
        progressBar.setProgressTintList(ColorStateList.valueOf(accent));
        populateIntro();
        for (int i = 0; i < Math.min(2, questions.size()); i++) {
            preloadClip(questions.get(i));
        }
        showPanel(introView);
    }

    /**
     * The heading falls back to a default that includes the question count, and the intro text
     * view is hidden when the text is absent or empty.
     */
    private void populateIntro() {
        TextView pill = findViewById(R.id.tv_gm_intro_pill);
        pill.setText(getString(R.string.gamelet_pill, gamelet.level));
        ViewCompat.setBackgroundTintList(pill, ColorStateList.valueOf(levelColor()));
        TextView heading = findViewById(R.id.tv_gm_intro_heading);
        heading.setText(gamelet.intro != null && gamelet.intro.heading != null
                ? gamelet.intro.heading : getString(R.string.gamelet_heading_default, questions.size()));
        TextView introText = findViewById(R.id.tv_gm_intro_text);
        introText.setText(gamelet.intro != null ? gamelet.intro.text : "");
        introText.setVisibility(gamelet.intro != null && gamelet.intro.text != null && !gamelet.intro.text.isEmpty()
                ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_gm_intro_title)).setText(gamelet.title);
        String meta;
        // The meta line mentions the source lesson only when that field is present and non-empty.
        if (gamelet.source != null && gamelet.source.lesson != null && !gamelet.source.lesson.isEmpty()) {
            meta = getString(R.string.gamelet_meta_source, gamelet.id, gamelet.level, questions.size(), gamelet.source.lesson);
        } else {
            meta = getString(R.string.gamelet_meta, gamelet.id, gamelet.level, questions.size());
        }
        ((TextView) findViewById(R.id.tv_gm_intro_meta)).setText(meta);
        introWordsLayout.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < questions.size(); i++) {
            Gamelet.Question question = questions.get(i);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setBackgroundResource(R.drawable.bg_gm_card);
            card.setPadding(Math.round(12 * density), Math.round(10 * density), Math.round(12 * density), Math.round(10 * density));
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(Math.round(118 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(Math.round(5 * density), Math.round(5 * density), Math.round(5 * density), Math.round(5 * density));
            card.setLayoutParams(params);
            card.addView(makeTextView(question.character, 26, 0xFF111111, true));
            card.addView(makeTextView(question.pinyin, 13, levelColor(), true));
            TextView meaningView = makeTextView(question.meaning, 12, 0xFF55524D, false);
            meaningView.setMaxLines(2);
            meaningView.setGravity(Gravity.CENTER);
            card.addView(meaningView);
            card.setAlpha(0f);
            card.setTranslationY(8 * density);
            // Cards fade and rise in a stagger: card i starts after i * 60 ms, so the sixth card
            // (i = 5) starts at 300 ms and finishes at 560 ms.
            card.animate().alpha(1f).translationY(0f).setStartDelay(i * 60L).setDuration(260L).start();
            introWordsLayout.addView(card);
        }
    }

    private void onStartClicked(View v) {
        startGame();
    }

    /**
     * Shared by Start and Retry. Audio and the hint timer are stopped before anything is reset so
     * no callback from the previous run lands on the new one.
     */
    private void startGame() {
        if (gamelet == null) {
            return;
        }
        clipPlayer.stop();
        stopHint();
        started = true;
        resultSaved = false;
        questionOrder = new ArrayList<>();
        for (int i = 0; i < questions.size(); i++) {
            questionOrder.add(i);
        }
        if (gamelet.shuffle()) {
            Collections.shuffle(questionOrder);
        }
        questionIndex = 0;
        correctCount = 0;
        results.clear();
        showPanel(gameView);
        updateCounts();
        showQuestion();
    }

    /**
     * Rebuilds the question panel with the question text, hint, options, feedback and actions
     * hidden; the options only appear once the intro and question clips have finished, through
     * onHintReady and scheduleHint.
     */
    private void showQuestion() {
        clipPlayer.stop();
        stopHint();
        answered = false;
        Gamelet.Question question = currentQuestion();
        currentQuestion = question;
        // Percentage of questions already passed, not including the current one: with
        // questionIndex 2 of 8 questions, 2 * 100 / 8 = 25, while the counter reads 3 of 8.
        int percent = Math.round(questionIndex * 100f / questions.size());
        counterText.setText(getString(R.string.gamelet_counter, questionIndex + 1, questions.size()));
        percentText.setText(getString(R.string.gamelet_pct, percent));
        progressBar.setProgress(percent);
        updateCounts();
        scrollView.scrollTo(0, 0);
        charGrid.setWord(question.character);
        animatePop(charGrid);
        questionText.setVisibility(View.GONE);
        hintText.setText(question.intro != null ? question.intro : "");
        hintText.setVisibility(View.GONE);
        feedbackView.setVisibility(View.GONE);
        actionsView.setVisibility(View.GONE);
        optionsLayout.removeAllViews();
        optionsLayout.setVisibility(View.GONE);
        // Copied so shuffling reorders only the displayed options and leaves the model list as it
        // is.
        List<String> options = new ArrayList<>(question.options);
        if (gamelet.shuffle()) {
            Collections.shuffle(options);
        }
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < options.size(); i++) {
            String option = options.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_gm_option);
            row.setPadding(Math.round(12 * density), Math.round(12 * density), Math.round(14 * density), Math.round(12 * density));
            // The option text is the row's tag; answerQuestion compares tags with question.answer
            // to find the correct row to reveal.
            row.setTag(option);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Math.round(8 * density);
            row.setLayoutParams(params);
            // Letters follow the displayed order, so after a shuffle A is whatever option landed
            // first.
            TextView letter = makeTextView(String.valueOf((char) ('A' + i)), 13, 0xFF55524D, true);
            letter.setBackgroundResource(R.drawable.bg_gm_letter);
            letter.setLayoutParams(new LinearLayout.LayoutParams(Math.round(30 * density), Math.round(30 * density)));
            row.addView(letter);
            TextView optionText = makeTextView(option, 17, 0xFF111111, false);
            optionText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textParams.setMarginStart(Math.round(12 * density));
            optionText.setLayoutParams(textParams);
            row.addView(optionText);
            // The tick or cross is fixed when the row is built and kept INVISIBLE, so its space is
            // reserved and the row does not shift when answerQuestion shows it.
            TextView mark = makeTextView(option.equals(question.answer) ? "✓" : "✗", 18,
                    option.equals(question.answer) ? 0xFF35C567 : 0xFFE1001E, true);
            mark.setVisibility(View.INVISIBLE);
            mark.setTag("mark");
            row.addView(mark);
            row.setOnClickListener(v -> onOptionClicked(option, row, question, v));
            optionsLayout.addView(row);
        }
        preloadAudio();
        // With no clip URLs the sequence completes at once, so the options appear immediately.
        clipPlayer.playAll(buildClipUrls(question, "intro", "question"), () -> onHintReady(question));
    }

    /**
     * Keys are resolved in the order given and missing clips are skipped, so the sequence just
     * gets shorter.
     */
    private List<String> buildClipUrls(Gamelet.Question question, String... keys) {
        List<String> urls = new ArrayList<>();
        for (String key : keys) {
            String url = question.clip(gamelet, key);
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }

    private void onHintReady(Gamelet.Question question) {
        scheduleHint(question);
    }

    private void onOptionClicked(String option, LinearLayout row, Gamelet.Question question, View v) {
        answerQuestion(option, row, question);
    }

    /**
     * Ignores taps after an answer or from rows of a replaced question. Disables every row, and on
     * a wrong answer also highlights the correct row and shows its mark beside the chosen one.
     */
    private void answerQuestion(String selectedAnswer, LinearLayout row, Gamelet.Question question) {
        if (answered || currentQuestion != question) {
            return;
        }
        answered = true;
        stopHint();
        clipPlayer.stop();
        // Answers are matched by exact string equality with question.answer.
        boolean correct = selectedAnswer.equals(question.answer);
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            View child = optionsLayout.getChildAt(i);
            child.setClickable(false);
            if (!correct && question.answer.equals(child.getTag())) {
                child.setBackgroundResource(R.drawable.bg_gm_option_reveal);
                child.findViewWithTag("mark").setVisibility(View.VISIBLE);
            }
        }
        row.setBackgroundResource(correct ? R.drawable.bg_gm_option_correct : R.drawable.bg_gm_option_wrong);
        row.findViewWithTag("mark").setVisibility(View.VISIBLE);
        if (correct) {
            bounce(charGrid);
        } else {
            shake(charGrid);
        }
        if (correct) {
            correctCount += 1;
        }
        Result result = new Result();
        result.characterText = question.character;
        result.pinyin = question.pinyin;
        result.meaning = question.meaning;
        result.answer = selectedAnswer;
        result.correct = correct;
        results.add(result);
        updateCounts();
        showFeedback(question, correct);
        // The correct or wrong clip is played with no completion action because nothing waits on
        // it.
        clipPlayer.playAll(buildClipUrls(question, correct ? "correct" : "wrong"), null);
        // On the last index the button leads to results; otherwise its label depends on whether
        // the question is a word or a single character.
        nextButton.setText(questionIndex + 1 == questions.size() ? R.string.gamelet_see_results
                : (question.isWord() ? R.string.gamelet_next_word : R.string.gamelet_next_character));
        actionsView.setVisibility(View.VISIBLE);
        // The short delay gives the newly visible feedback view a layout pass, so getTop is valid
        // when the scroll runs.
        handler.postDelayed(this::scrollToFeedback, 120L);
    }

    /**
     * Shows at most three related words. The three tabs are rebuilt on every answer, and labels,
     * panes and clipKeys are index-aligned, with the meaning tab (index 0) having no clip and
     * starting selected.
     */
    private void showFeedback(Gamelet.Question question, boolean correct) {
        statusText.setText(correct ? getString(R.string.gamelet_correct)
                : getString(R.string.gamelet_wrong, question.answer));
        statusText.setTextColor(correct ? 0xFF1E9E4B : 0xFFE1001E);
        feedbackCharText.setText(question.character);
        feedbackPinyinText.setText(question.pinyin);
        feedbackMeaningText.setText(question.meaning);
        feedbackBodyText.setText(correct ? question.feedback.correct : question.feedback.wrong);
        originText.setText(question.feedback.origin != null ? question.feedback.origin : "");
        writingText.setText(question.feedback.writing != null ? question.feedback.writing : "");
        relatedLayout.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int limit = Math.min(3, question.related.size());
        for (int i = 0; i < limit; i++) {
            Gamelet.Related word = question.related.get(i);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setBackgroundResource(R.drawable.bg_gm_card);
            card.setPadding(Math.round(6 * density), Math.round(8 * density), Math.round(6 * density), Math.round(8 * density));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) {
                params.setMarginStart(Math.round(8 * density));
            }
            card.setLayoutParams(params);
            card.addView(makeTextView(word.character, 22, 0xFF111111, true));
            card.addView(makeTextView(word.pinyin, 12, 0xFF55524D, false));
            TextView meaningView = makeTextView(word.en, 12, 0xFF8A867F, false);
            meaningView.setMaxLines(2);
            card.addView(meaningView);
            relatedLayout.addView(card);
        }
        tabsLayout.removeAllViews();
        String[] labels = {getString(R.string.gamelet_tab_meaning), getString(R.string.gamelet_tab_origin), getString(R.string.gamelet_tab_writing)};
        View[] panes = {meaningPane, originText, writingText};
        String[] clipKeys = {null, "origin", "writing"};
        for (int i = 0; i < 3; i++) {
            TextView tab = makeTextView(labels[i], 13, 0, true);
            tab.setTextColor(getResources().getColorStateList(R.color.gm_tab_text));
            tab.setBackgroundResource(R.drawable.bg_gm_tab);
            tab.setPadding(Math.round(14 * density), Math.round(7 * density), Math.round(14 * density), Math.round(7 * density));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.setMarginStart(Math.round(6 * density));
            }
            tab.setLayoutParams(params);
            tab.setSelected(i == 0);
            final int index = i;
            tab.setOnClickListener(v -> selectTab(index, panes, clipKeys, question, v));
            tabsLayout.addView(tab);
            panes[i].setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        }
        feedbackView.setVisibility(View.VISIBLE);
    }

    /**
     * Relies on showFeedback having added exactly three tabs in the same order as panes, since
     * children are read by index 0 to 2. Any playing clip is stopped even when the new tab has
     * none.
     */
    void selectTab(int selected, View[] panes, String[] clipKeys, Gamelet.Question question, View v) {
        clipPlayer.stop();
        for (int i = 0; i < 3; i++) {
            tabsLayout.getChildAt(i).setSelected(i == selected);
            panes[i].setVisibility(i == selected ? View.VISIBLE : View.GONE);
        }
        if (clipKeys[selected] != null) {
            clipPlayer.playAll(buildClipUrls(question, clipKeys[selected]), null);
        }
    }

    private void onUndoClicked(View v) {
        undoAnswer();
    }

    private void onNextClicked(View v) {
        advanceQuestion();
    }

    /**
     * Drops the last recorded answer, adjusts correctCount, and shows the same question again,
     * because questionIndex was never advanced by the answer.
     */
    private void undoAnswer() {
        clipPlayer.stop();
        stopHint();
        if (!results.isEmpty()) {
            Result removed = results.remove(results.size() - 1);
            if (removed.correct) {
                // Clamped at zero so the count can never go negative.
                correctCount = Math.max(0, correctCount - 1);
            }
        }
        showQuestion();
    }

    /**
     * Moving past the last index ends the run; otherwise the next question in questionOrder is
     * shown.
     */
    private void advanceQuestion() {
        clipPlayer.stop();
        stopHint();
        questionIndex += 1;
        if (questionIndex >= questions.size()) {
            showResults();
        } else {
            showQuestion();
        }
    }

    /**
     * With 7 of 9 correct, fraction is 0.777..., score is round(77.7) = 78 for choosing the band,
     * the label reads 7/9, and the ring animates to 0.777.
     */
    private void showResults() {
        clipPlayer.stop();
        showPanel(resultsView);
        // Guards the division when there are no questions.
        float fraction = questions.isEmpty() ? 0f : correctCount / (float) questions.size();
        int score = Math.round(fraction * 100f);
        scoreText.setText(String.format(Locale.US, "%d/%d", correctCount, questions.size()));
        scoreRing.animateTo(fraction);
        Gamelet.Band band = gamelet.bandFor(score);
        resultHeadingText.setText(band.heading != null ? band.heading : "");
        resultMessageText.setText(band.message != null ? band.message : "");
        chipsLayout.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (Result result : results) {
            LinearLayout chip = new LinearLayout(this);
            chip.setOrientation(LinearLayout.VERTICAL);
            chip.setGravity(Gravity.CENTER_HORIZONTAL);
            chip.setBackgroundResource(result.correct ? R.drawable.bg_gm_chip_ok : R.drawable.bg_gm_chip_bad);
            chip.setPadding(Math.round(12 * density), Math.round(6 * density), Math.round(12 * density), Math.round(6 * density));
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(Math.round(4 * density), Math.round(4 * density), Math.round(4 * density), Math.round(4 * density));
            chip.setLayoutParams(params);
            chip.addView(makeTextView(result.characterText, 20, 0xFF111111, true));
            chip.addView(makeTextView(result.meaning, 11, 0xFF55524D, false));
            chipsLayout.addView(chip);
        }
        // The raw correct and total counts are submitted, not the percentage.
        saveResult(correctCount, questions.size());
    }

    private void onRetryClicked(View v) {
        startGame();
    }

    private void onLeaveClicked(View v) {
        finish();
    }

    /**
     * Shows exactly one panel; the progress row only appears during the game, and the leave button
     * tracks fullscreen.
     */
    private void showPanel(View panel) {
        introView.setVisibility(panel == introView ? View.VISIBLE : View.GONE);
        gameView.setVisibility(panel == gameView ? View.VISIBLE : View.GONE);
        resultsView.setVisibility(panel == resultsView ? View.VISIBLE : View.GONE);
        progressRow.setVisibility(panel == gameView ? View.VISIBLE : View.GONE);
        leaveButton.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
    }

    /**
     * While fullscreen the system bars stay hidden, and a swipe shows them only briefly.
     */
    private void setFullscreen(boolean enabled) {
        fullscreen = enabled;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (enabled) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
        fullscreenButton.setImageResource(enabled ? R.drawable.ic_fullscreen_exit_24 : R.drawable.ic_fullscreen_24);
        fullscreenButton.setContentDescription(getString(enabled ? R.string.gamelet_leave_fullscreen : R.string.gamelet_fullscreen));
        leaveButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts from results, so an undone answer disappears from both tallies; wrong is answered
     * minus correct.
     */
    private void updateCounts() {
        int correct = 0;
        for (Result result : results) {
            if (result.correct) {
                correct++;
            }
        }
        correctCountText.setText(getString(R.string.gamelet_count_correct, correct));
        wrongCountText.setText(getString(R.string.gamelet_count_wrong, results.size() - correct));
    }

    /**
     * Preloads the current question plus preloadAhead more in play order, clamped to the last
     * index: with 10 questions, index 3 and ahead 2 covers positions 3 to 5, and index 9 covers
     * only 9.
     */
    private void preloadAudio() {
        int ahead = gamelet.preloadAhead();
        for (int i = questionIndex; i <= Math.min(questionOrder.size() - 1, questionIndex + ahead); i++) {
            preloadClip(questions.get(questionOrder.get(i)));
        }
    }

    /**
     * Prepares every audio key the question defines, not only the keys played at question time;
     * URLs already cached are skipped by prepareClip.
     */
    private void preloadClip(Gamelet.Question question) {
        if (question.audio == null) {
            return;
        }
        for (String key : question.audio.keySet()) {
            String url = question.clip(gamelet, key);
            if (url != null) {
                clipPlayer.prepareClip(url);
            }
        }
    }

    /**
     * Runs when the intro sequence ends; a stale question, an answered one or a finishing activity
     * is ignored. It reveals the question and options, then arms the hint after hintDelayMs.
     */
    private void scheduleHint(Gamelet.Question question) {
        if (isFinishing() || currentQuestion != question || answered) {
            return;
        }
        questionText.setText(question.question == null ? "" : question.question);
        questionText.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.VISIBLE);
        hintRunnable = () -> showHint(question);
        handler.postDelayed(hintRunnable, gamelet.hintDelayMs());
    }

    /**
     * The hint only appears if the question is still unanswered and current when the timer fires,
     * and it has intro text.
     */
    private void showHint(Gamelet.Question question) {
        if (!answered && currentQuestion == question && question.intro != null && !question.intro.isEmpty()) {
            hintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cleared after removal so a later call does nothing.
     */
    private void stopHint() {
        if (hintRunnable != null) {
            handler.removeCallbacks(hintRunnable);
        }
        hintRunnable = null;
    }

    /**
     * Maps the play position through questionOrder to the question in file order.
     */
    private Gamelet.Question currentQuestion() {
        return questions.get(questionOrder.get(questionIndex));
    }

    /**
     * Prefers the session token and falls back to ApiConfig.pendingToken. resultSaved is set
     * before the token check, so a run with no token is not submitted later in that run either.
     */
    private void saveResult(int score, int total) {
        if (resultSaved || gamelet == null) {
            return;
        }
        resultSaved = true;
        String token = app.appComponent.getSessionToken() != null && !app.appComponent.getSessionToken().isEmpty()
                ? app.appComponent.getSessionToken()
                : ApiConfig.pendingToken;
        if (token == null || token.isEmpty()) {
            return;
        }
        String lessonId = gamelet.id;
        new Thread(() -> submitResult(lessonId, score, total, token), "gamelet-save").start();
    }

    /**
     * Runs on the worker thread and uses only its arguments. Posts lesson id, raw score, total and
     * template name as JSON with a bearer token; any failure is ignored, with no retry, and the
     * response is closed.
     */
    private static void submitResult(String lessonId, int score, int total, String token) {
        try {
            JSONObject body = new JSONObject();
            body.put("lessonId", lessonId);
            body.put("userScore", score);
            body.put("totalScore", total);
            body.put("template", "Gamelet");
            Request request = new Request.Builder()
                    .url(ApiConfig.apiBaseUrl + "lessons/gamelet-result")
                    .header("Authorization", "Bearer " + token)
                    .header("originator", "Android-3.0.44")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                    .build();
            Response response = new OkHttpClient.Builder()
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(20L, TimeUnit.SECONDS)
                    .build()
                    .newCall(request)
                    .execute();
            if (response != null) {
                response.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Null text becomes empty; size is in sp and gravity defaults to centre, which callers
     * override where needed.
     */
    private TextView makeTextView(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text == null ? "" : text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        }
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private int levelColor() {
        Integer stored = gamelet != null && gamelet.levelKey != null ? LEVEL_COLORS.get(gamelet.levelKey) : null;
        return stored != null ? stored : 0xFF2487C1;
    }

    private void scrollToFeedback() {
        // The 12 offset is in raw pixels, not scaled by density.
        scrollView.smoothScrollTo(0, feedbackView.getTop() - 12);
    }

    /**
     * Starts small and transparent, then overshoots past full size and settles, for the new
     * character's entrance.
     */
    private void animatePop(View view) {
        view.setScaleX(0.6f);
        view.setScaleY(0.6f);
        view.setAlpha(0f);
        view.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(420L).setInterpolator(new OvershootInterpolator(1.6f)).start();
    }

    /**
     * Cancels any running view animation, grows and tilts for 160 ms, then resetBounce springs
     * back to normal scale and rotation.
     */
    private void bounce(View view) {
        view.animate().cancel();
        view.animate().scaleX(1.08f).scaleY(1.08f).rotation(-3f)
                .setDuration(160L).setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> resetBounce(view)).start();
    }

    private static void resetBounce(View view) {
        view.animate().scaleX(1f).scaleY(1f).rotation(0f)
                .setDuration(260L).setInterpolator(new OvershootInterpolator()).start();
    }

    /**
     * A decaying side-to-side shake over 440 ms; the offsets are in pixels.
     */
    private void shake(View view) {
        view.animate().cancel();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                0f, -14f, 12f, -8f, 6f, -3f, 0f);
        animator.setDuration(440L);
        animator.start();
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator's space. Old animators are always cancelled
     * first so repeated calls never stack; bar i cycles in 700 + 90i ms (700 ms to 1060 ms), which
     * keeps the bars out of step.
     */
    private void setWaveActive(boolean active) {
        speakingView.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        for (ObjectAnimator a : waveAnimators) {
            a.cancel();
        }
        waveAnimators.clear();
        if (!active) {
            return;
        }
        for (int i = 0; i < waveLayout.getChildCount(); i++) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(waveLayout.getChildAt(i), View.SCALE_Y, 0.3f, 1f, 0.3f);
            animator.setDuration(700L + i * 90L);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            waveAnimators.add(animator);
        }
    }

    /**
     * Keeps one MediaPlayer per URL and plays URL lists one after another. Every stop bumps
     * generation, and each step of a sequence carries the generation it started with, so an
     * interrupted sequence never advances.
     */
    private class ClipPlayer {
        /**
         * Entries stay until release, including ones marked failed, so a URL that failed once is
         * skipped on later plays.
         */
        private final Map<String, Clip> clips = new HashMap<>();
        private Clip currentClip;
        // Bumped on every stop; callbacks from an older run compare against it and give up
        private int generation;

        /**
         * The generation is read after stop() has bumped it, so this run is the only one
         * considered current.
         */
        void playAll(List<String> urls, Runnable onComplete) {
            stop();
            int runGeneration = generation;
            if (!urls.isEmpty()) {
                setWaveActive(true);
            }
            playFrom(urls, 0, runGeneration, onComplete);
        }

        /**
         * The clip is registered before preparation starts so a second call for the same URL
         * returns at once. Preparation is asynchronous; the player is only stored once
         * prepareAsync has been called, and a setup exception marks the clip failed and releases
         * the player.
         */
        void prepareClip(String url) {
            if (clips.containsKey(url)) {
                return;
            }
            Clip clip = new Clip();
            clips.put(url, clip);
            MediaPlayer player = null;
            try {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                player.setDataSource(url);
                player.setOnPreparedListener(mp -> onPrepared(clip, mp));
                player.setOnErrorListener((mp, what, extra) -> onError(clip, mp, what, extra));
                player.prepareAsync();
                clip.player = player;
            } catch (Exception e) {
                clip.failed = true;
                if (player != null) {
                    player.release();
                }
            }
        }

        /**
         * If a sequence is waiting on this clip, its play step is posted; that step also cancels
         * the clip's timeout.
         */
        private void onPrepared(Clip clip, MediaPlayer player) {
            clip.prepared = true;
            if (clip.pending != null) {
                handler.post(clip.pending);
            }
        }

        /**
         * Returning true marks the error as handled, so MediaPlayer does not also call a
         * completion listener; a waiting sequence is resumed and will skip this clip.
         */
        private boolean onError(Clip clip, MediaPlayer player, int what, int extra) {
            clip.failed = true;
            if (clip.pending != null) {
                handler.post(clip.pending);
            }
            return true;
        }

        /**
         * Frees every cached player after stopping; the cache is emptied so nothing refers to
         * released players.
         */
        void release() {
            stop();
            for (Clip clip : clips.values()) {
                try {
                    if (clip.player != null) {
                        clip.player.release();
                    }
                } catch (Exception ignored) {
                }
            }
            clips.clear();
        }

        /**
         * The completion listener is detached so the interrupted clip cannot advance anything, and
         * the player is paused and rewound rather than released, keeping it cached for reuse.
         */
        void stop() {
            generation += 1;
            setWaveActive(false);
            if (currentClip != null) {
                try {
                    currentClip.player.setOnCompletionListener(null);
                    if (currentClip.player.isPlaying()) {
                        currentClip.player.pause();
                    }
                    currentClip.player.seekTo(0);
                } catch (Exception ignored) {
                }
                currentClip = null;
            }
        }

        /**
         * One step of a sequence. Past the end it turns the wave off and runs onComplete. A clip
         * that is ready or failed is handled now; otherwise it waits for preparation or 12 s,
         * whichever comes first.
         */
        private void playFrom(List<String> urls, int index, int runGeneration, Runnable onComplete) {
            if (isFinishing() || runGeneration != generation) {
                return;
            }
            if (index >= urls.size()) {
                setWaveActive(false);
                if (onComplete != null) {
                    onComplete.run();
                }
                return;
            }
            String url = urls.get(index);
            prepareClip(url);
            Clip clip = clips.get(url);
            // A one-element holder lets the play step cancel the timeout runnable, which is
            // created after it.
            final Runnable[] timeoutHolder = new Runnable[1];
            Runnable playNow = () -> playClip(runGeneration, clip, timeoutHolder, urls, index, onComplete);
            timeoutHolder[0] = () -> onClipTimeout(runGeneration, clip, urls, index, onComplete);
            if (clip.prepared || clip.failed) {
                playNow.run();
            } else {
                // Play once prepared, or skip the clip if preparing takes too long
                clip.pending = playNow;
                handler.postDelayed(timeoutHolder[0], 12000L);
            }
        }

        /**
         * Clears the waiting state and timeout first. Failed clips, or clips without a player, are
         * skipped to the next index, and a start failure marks the clip failed and moves on the
         * same way.
         */
        private void playClip(int runGeneration, Clip clip, Runnable[] timeoutHolder,
                              List<String> urls, int index, Runnable onComplete) {
            if (runGeneration != generation) {
                return;
            }
            clip.pending = null;
            handler.removeCallbacks(timeoutHolder[0]);
            if (clip.failed || clip.player == null) {
                playFrom(urls, index + 1, runGeneration, onComplete);
                return;
            }
            try {
                currentClip = clip;
                clip.player.setOnCompletionListener(mp -> onClipCompleted(clip, runGeneration, urls, index, onComplete, mp));
                // Rewinding makes a cached clip that already played start from the beginning.
                clip.player.seekTo(0);
                clip.player.start();
            } catch (Exception e) {
                clip.failed = true;
                playFrom(urls, index + 1, runGeneration, onComplete);
            }
        }

        /**
         * currentClip is cleared only if it is still this clip, and the sequence advances only if
         * no stop has happened since it began.
         */
        private void onClipCompleted(Clip clip, int runGeneration, List<String> urls, int index,
                                     Runnable onComplete, MediaPlayer player) {
            if (currentClip == clip) {
                currentClip = null;
            }
            if (runGeneration == generation) {
                playFrom(urls, index + 1, runGeneration, onComplete);
            }
        }

        /**
         * Does nothing if preparation or an error already happened, since that path has posted the
         * play step; otherwise the clip is skipped.
         */
        private void onClipTimeout(int runGeneration, Clip clip, List<String> urls, int index,
                                   Runnable onComplete) {
            if (runGeneration != generation || clip.prepared || clip.failed) {
                return;
            }
            clip.pending = null;
            playFrom(urls, index + 1, runGeneration, onComplete);
        }

        /**
         * Per-URL state: prepared and failed record how preparation ended, and pending holds the
         * play step of a sequence waiting on it.
         */
        private class Clip {
            MediaPlayer player;
            boolean prepared;
            boolean failed;
            Runnable pending;
        }
    }
}
