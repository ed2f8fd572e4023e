/*
 * Runs a flashcard review session over a deck's words, which arrive as JSON intent extras, showing
 * one card at a time with the answer hidden until the card is tapped. Each of the three answer
 * buttons updates the current word's learned, reviewed and mastered flags, posts a review record
 * to the server, and advances currentIndex only once that request completes or fails. The slide
 * animation that follows shows the next card when it ends. The word's progress number decides its
 * state flag, and a server reply can overwrite that number before the flag is read. The toolbar
 * menu deletes the current word from the list, the deck counts and the database, and onPause
 * writes the deck back.
 */
package llc.chinesepod.android.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DeckDBDao;
import llc.chinesepod.android.db.DeckWordDBDao;
import llc.chinesepod.android.db.model.DeckDB;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.models.chinesepod.decks.RemoveFromDeckResponse;
import llc.chinesepod.android.models.chinesepod.decks.ReviewStatsParam;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.decks.Words;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.UsageTracker;
import llc.chinesepod.android.utils.AppUtils;
import llc.chinesepod.android.utils.AppUtils2;

import okhttp3.ResponseBody;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Session state lives in fields shared by every handler: deckWords and currentIndex select the
 * shown card, answerShown tracks which face is up, and awaitingReply blocks a second answer while
 * a request is running.
 */
public class FlashcardActivity extends BaseActivity {

    /**
     * Log tag; it resolves to the runtime class's simple name.
     */
    private final String tag = this.getClass().getSimpleName();

    final String noFlag = "N";
    final String yesFlag = "Y";

    /**
     * Both DAOs come from the app's dao session in onCreate, so they are set before any button or
     * menu handler can run.
     */
    DeckDBDao deckDBDao;
    DeckWordDBDao deckWordDBDao;

    /**
     * Parsed from the intent. The left button appends to it and deletion removes from it, so its
     * size changes during a session; show() resets the progress bar maximum to the current size
     * each time.
     */
    List<DeckWordDB> deckWords;
    /**
     * Its learned, reviewed and mastered counts and its volume are lowered on deletion, and
     * onPause writes it back through saveProgress.
     */
    DeckDB deck;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.contentView)
    CoordinatorLayout contentView;

    @BindView(R.id.shadow)
    View shadow;

    @BindView(R.id.btn_back)
    AppCompatImageButton btn_back;

    @BindView(R.id.completion)
    ProgressBar completion;

    @BindView(R.id.flashcard)
    LinearLayout flashcard;

    @BindView(R.id.source)
    AppCompatTextView tv_source;

    @BindView(R.id.pinyin)
    AppCompatTextView tv_pinyin;

    @BindView(R.id.target)
    AppCompatTextView tv_target;

    @BindView(R.id.pleco)
    AppCompatImageButton btn_pleco;

    @BindView(R.id.actionLayout)
    LinearLayout actionLayout;

    @BindView(R.id.copyVocab)
    AppCompatImageButton btn_copyVocab;

    @BindView(R.id.audioIconVocab)
    AppCompatImageButton btn_audioIconVocab;

    @BindView(R.id.leftButton)
    AppCompatTextView btn_leftButton;

    @BindView(R.id.middleButton)
    AppCompatTextView btn_middleButton;

    @BindView(R.id.rightButton)
    AppCompatTextView btn_rightButton;

    @BindView(R.id.flagLayout)
    FrameLayout flagLayout;

    @BindView(R.id.flagText)
    AppCompatTextView flagText;

    @BindView(R.id.flashcardContainer)
    RelativeLayout flashcardContainer;

    /**
     * Toggled by showAnswer and hideAnswer; a tap on the card container flips it.
     */
    boolean answerShown = false;
    /**
     * Set at the start of each answer handler and cleared when showNextCard runs or the
     * synchronous part throws. While it is true, further answer taps return at once, so one card
     * cannot be answered twice while its request is pending.
     */
    boolean awaitingReply = false;

    /**
     * getWordState maps a word's progress number to one of these states; NEW is reached only by a
     * negative progress.
     */
    enum DeckWordState {

        NEW, LEARNING, REVIEWING, MASTERED

    }

    /**
     * Index into deckWords of the card being shown. The copy, audio, Pleco and answer buttons all
     * read the word at this index.
     */
    int currentIndex = 0;
    /**
     * Written only by the right button, as the word's progress plus one, and sent as the new
     * progress in its review record.
     */
    int newProgress = 0;

    /**
     * Default values; onCreate replaces both with the user's deck settings before the words are
     * loaded.
     */
    boolean loopWords = true;
    boolean shuffleWords = false;

    /**
     * Fills the card with a word, refreshes the progress bar and state flag, and brings the flag
     * back on screen. It is the end step of animateStateChange, and it is also called directly
     * when loading and after a deletion.
     */
    private void show(final DeckWordDB word) {

        // A null word ends the session instead of showing an empty card.
        if (word == null) {

            finish();
            return;
        }

        // Each new card starts with its answer face hidden.
        if (answerShown) {

            hideAnswer();
        }

        // The traditional-character setting decides which form of the headword fills the source
        // line.
        if (!app.appComponent.isTraditional()) {

            tv_source.setText(word.getSource());
        } else {

            tv_source.setText(word.getSourceT());
        }

        tv_pinyin.setText(AppUtils.applyToneMarks(word.getPinyin()));
        tv_target.setText(word.getEn());

        // A red SRC_IN filter tints the progress drawable on every call.
        completion.getProgressDrawable().setColorFilter(
                0xffff0000, PorterDuff.Mode.SRC_IN);
        // The maximum follows the current list size. For example, with 10 words and currentIndex 3
        // the bar shows 3 of 10; after one left-button requeue the maximum becomes 11.
        completion.setMax(deckWords.size());
        completion.setProgress(currentIndex);
        // These bands match getWordState: 0 to 2 is LEARNING, 3 to 5 is REVIEWING, 6 and above is
        // MASTERED, and a negative value falls through to NEW.
        if (word.getProgress() >= 0 && word.getProgress() <= 2) {
            flagText.setText("LEARNING");
            flagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.fc_flag_red));
        } else if (word.getProgress() >= 3 && word.getProgress() <= 5) {
            flagText.setText("REVIEWING");
            flagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.fc_flag_black));
        } else if (word.getProgress() >= 6) {
            flagText.setText("MASTERED");
            flagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.fc_flag_green));
        } else {
            flagText.setText("NEW");
            flagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.fc_flag_ltgrey));
        }

        // animateStateChange slides the flag off to the right. This slides it back to its resting
        // position after a 100 ms delay.
        ObjectAnimator moveFlag2 = ObjectAnimator.ofFloat(flagLayout, View.TRANSLATION_X,
                0);
        moveFlag2.setDuration(200);
        moveFlag2.setStartDelay(100);
        moveFlag2.setInterpolator(new DecelerateInterpolator());
        moveFlag2.start();

        // The three text lines were slid left by animateStateChange, so their offsets are reset
        // before the new card is seen.
        tv_source.setTranslationX(0);
        tv_pinyin.setTranslationX(0);
        tv_target.setTranslationX(0);

        // With autoplay on, the new word's audio starts as soon as the card is filled.
        if(app.appComponent.isDecksAutoplayAudio()) app.playAudio(word.getAudio());
    }

    /**
     * Shows the word's new state on the flag, optionally "pops" the flag, then slides the flag
     * right and the card text left. When the set ends, it calls show() with wordToShow, so the
     * next card appears only after the animation. A true instant reveals the answer during the
     * slide; false hides it.
     */
    private void animateStateChange(DeckWordState previousState, DeckWordState finalState, boolean instant, final DeckWordDB wordToShow) {

        // The enum names are already upper case, so the flag reads NEW, LEARNING, REVIEWING or
        // MASTERED.
        flagText.setText(finalState.name().toUpperCase());

        switch (finalState) {
            case REVIEWING:
                flagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.fc_flag_black));
                break;
            case LEARNING:
                flagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.fc_flag_red));
                break;
            case MASTERED:
                flagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.fc_flag_green));
                break;
            case NEW:
                flagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.fc_flag_ltgrey));
                break;
        }

        // Every part of the animation is added to this set, so one listener can detect the end of
        // the whole sequence.
        AnimatorSet masterAnimation = new AnimatorSet();

        long startDelay = 0;
        //this part creates the pop effect if a state is changing
        if (finalState != previousState) {

            ObjectAnimator expandWidth = new ObjectAnimator();
            expandWidth = ObjectAnimator.ofFloat(flagLayout, View.SCALE_X, 1.3f);
            expandWidth.setDuration(75);

            ObjectAnimator expandHeight = new ObjectAnimator();
            expandHeight = ObjectAnimator.ofFloat(flagLayout, View.SCALE_Y, 1.3f);
            expandHeight.setDuration(75);

            // These are unscaled widths, so the shift does not depend on any earlier scale.
            float oldScaledWidth = flagLayout.getWidth();
            float newScaledWidth = flagLayout.getWidth() * 1.3f;

            // Half of the extra width, halved again. For a 100 px flag scaled to 130 px: (130 -
            // 100) / 2 = 15, then 15 / 2 = 7.5, so the flag moves 7.5 px left while it grows.
            float amountToMoveLeft = (newScaledWidth - oldScaledWidth) / (float) 2;
            amountToMoveLeft = amountToMoveLeft / (float) 2;

            ObjectAnimator shrinkWidth = new ObjectAnimator();
            shrinkWidth = ObjectAnimator.ofFloat(flagLayout, View.TRANSLATION_X, -amountToMoveLeft);
            shrinkWidth.setDuration(75);

            ObjectAnimator popReverseWidth = new ObjectAnimator();
            popReverseWidth = ObjectAnimator.ofFloat(flagLayout, View.SCALE_X, 1.0f);
            popReverseWidth.setDuration(40);
            // Each reverse is chained after its 75 ms expand and waits a further 175 ms, so it
            // starts at 250 ms and ends at 290 ms.
            popReverseWidth.setStartDelay(175);

            ObjectAnimator popReverseHeight = new ObjectAnimator();
            popReverseHeight = ObjectAnimator.ofFloat(flagLayout, View.SCALE_Y, 1.0f);
            popReverseHeight.setDuration(40);
            popReverseHeight.setStartDelay(175);

            masterAnimation.play(expandWidth);
            masterAnimation.play(expandHeight);
            masterAnimation.play(shrinkWidth);
            masterAnimation.play(popReverseWidth).after(expandWidth);
            masterAnimation.play(popReverseHeight).after(expandHeight);

            // The slide-out then waits 250 ms, until the pop has expanded and started to shrink
            // back.
            startDelay = 250;
        }

        if(instant) {
            showAnswer();
        } else {
            hideAnswer();
        }

        // The flag slides right by one and a half of its width, which moves it off its resting
        // place until show() brings it back.
        ObjectAnimator moveFlag = new ObjectAnimator();
        moveFlag = ObjectAnimator.ofFloat(flagLayout, View.TRANSLATION_X,
                (float) (1.5 * flagLayout.getWidth()));
        moveFlag.setDuration(200);
        masterAnimation.play(moveFlag).after(startDelay);

        ObjectAnimator moveSource = new ObjectAnimator();
        // Each text line slides left by the full card width over 250 ms, leaving the card blank
        // before the next word fills it.
        moveSource = ObjectAnimator.ofFloat(tv_source, View.TRANSLATION_X, -flashcard.getWidth());
        moveSource.setDuration(250);
        masterAnimation.play(moveSource).after(startDelay);

        ObjectAnimator movePinyin = new ObjectAnimator();
        movePinyin = ObjectAnimator.ofFloat(tv_pinyin, View.TRANSLATION_X, -flashcard.getWidth());
        movePinyin.setDuration(250);
        masterAnimation.play(movePinyin).after(startDelay);

        ObjectAnimator moveTarget = new ObjectAnimator();
        moveTarget = ObjectAnimator.ofFloat(tv_target, View.TRANSLATION_X, -flashcard.getWidth());
        moveTarget.setDuration(250);
        masterAnimation.play(moveTarget).after(startDelay);

        masterAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        masterAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Showing the next word from here makes the new card appear only after the slide,
                // while its translations are reset to zero.
                show(wordToShow);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        masterAnimation.start();
    }

    /**
     * Reads the "words" extra as a JSON list and the "deck" extra as one deck. If shuffling is
     * enabled, it shuffles the list before the first card is shown.
     */
    private void loadFromIntent() {

        Intent intent = getIntent();
        String json = intent.getStringExtra("words");
        Type listType = new TypeToken<List<DeckWordDB>>() {
        }.getType();
        Gson gson = new Gson();
        deckWords = gson.fromJson(json, listType);
        if (shuffleWords) {
            deckWords = shuffleList(deckWords);
        }
        // When the extra is missing or the list is empty, no card is shown.
        if (deckWords != null && !deckWords.isEmpty())
            show(deckWords.get(0));

        // The deck is parsed after the first card is shown; show() does not read it.
        json = intent.getStringExtra("deck");
        deck = gson.fromJson(json, DeckDB.class);
    }

    /**
     * Reuses the deck item menu with rename hidden, so only the delete entry remains for
     * menuItemListener. The overflow button becomes a red 24 dp menu icon.
     */
    private void setupToolbar() {

        toolbar.inflateMenu(R.menu.deck_item_menu);
        toolbar.getMenu().findItem(R.id.rename).setVisible(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        IconicsDrawable menuIcon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_menu)
                .color(this.getResources().getColor(R.color.red)).sizeDp(24);
        toolbar.setOverflowIcon(menuIcon);
        toolbar.setOnMenuItemClickListener(menuItemListener);
    }

    /**
     * One handler serves every bound button. The copy, audio and Pleco buttons act on the word at
     * currentIndex, and hideAnswer disables them until the answer is shown.
     */
    @OnClick({R.id.copyVocab, R.id.audioIconVocab, R.id.leftButton, R.id.middleButton, R.id.rightButton, R.id.flashcardContainer, R.id.pleco, R.id.btn_back})
    public void onClick(View v) {

        switch (v.getId()) {

            // Tapping anywhere on the card flips it between the question and answer faces.
            case R.id.flashcardContainer:

                if (answerShown) {

                    hideAnswer();
                } else {

                    showAnswer();
                }
                break;
            case R.id.copyVocab:

                copyToClipboard(deckWords.get(currentIndex).getSource());
                break;
            case R.id.audioIconVocab:

                // Plays the word's Chinese audio URL; a null or empty URL does nothing.
                String url = deckWords.get(currentIndex).getAudioUrlCN();
                if (url != null && !url.isEmpty()) {

                    app.playAudio(url);
                }
                break;
            case R.id.pleco:

                AppUtils2.openInPleco(this, deckWords.get(currentIndex).getSource());
                break;
            case R.id.leftButton:
                onLeftButtonClicked();
                break;
            case R.id.middleButton:
                onMiddleButtonClicked();

                break;
            case R.id.rightButton:
                onRightButtonClicked();
                break;
            case R.id.btn_back:

                finish();
                break;
        }
    }

    /**
     * Besides fading out pinyin, meaning and actions, it disables the buttons that act on the
     * answer, so they cannot be pressed while invisible.
     */
    private void hideAnswer() {

        answerShown = false;

        btn_copyVocab.setEnabled(false);
        btn_audioIconVocab.setEnabled(false);
        btn_pleco.setEnabled(false);

        tv_pinyin.setAlpha(0);
        tv_target.setAlpha(0);
        actionLayout.setAlpha(0);
    }

    /**
     * Restores full alpha and re-enables the answer buttons.
     */
    private void showAnswer() {

        answerShown = true;

        btn_copyVocab.setEnabled(true);
        btn_audioIconVocab.setEnabled(true);
        btn_pleco.setEnabled(true);

        tv_pinyin.setAlpha(1);
        tv_target.setAlpha(1);
        actionLayout.setAlpha(1);
    }

    /**
     * The "again" answer resets the word to learned with progress 0, stores it, and sends a review
     * record with progress 0. When the request ends, it appends the same word to the end of the
     * list, so it comes up again later in the session.
     */
    private void onLeftButtonClicked() {

        if (awaitingReply) return;
        awaitingReply = true;
        try {
            answerShown = false;

            final DeckWordDB word = deckWords.get(currentIndex);
            final DeckWordState previousState = getWordState(word);

            {
                // The flags are exclusive here: learned is 1 and the others are 0. Synced is
                // false, and the word is written to the database before any network call.
                word.setNewCount(0);
                word.setLearned(1);
                word.setReviewed(0);
                word.setMastered(0);
                word.setSynced(false);
                word.setProgress(0);
                deckWordDBDao.update(word);
            }

            final DeckWordState finalState = getWordState(word);
            // Review times are formatted in UTC with millisecond precision. The same string is
            // used for both time fields of the record.
            SimpleDateFormat mInputFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            mInputFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentDate = mInputFormat1.format(new Date());
            List<ReviewStatsParam> reviewStatsParamList = new ArrayList<>();
            // The review record carries the word's user vocabulary id, the two timestamps and the
            // progress to store, which is 0 for this button.
            ReviewStatsParam reviewStatsParam = new ReviewStatsParam(word.getUser_vocabulary_id(), currentDate, currentDate, 0);
            reviewStatsParamList.add(reviewStatsParam);
            Map<String, List<ReviewStatsParam>> parametersMap = new HashMap<>();
            // The request body is a map holding a single "reviews" list with one record.
            parametersMap.put("reviews", reviewStatsParamList);
            ChinesePodAPIController<ResponseBody> reviewStatController = new ChinesePodAPIController<>();
            final Action showNextCard = new Action() {
                // Advancing and animating wait for the reply, and a failed reply moves on too:
                // the word is already stored unsynced, for a later sync.
                @Override
                public void run() throws Exception {

                    awaitingReply = false;
                    Log.d(tag, "Test Middle Click");
                    // An ArrayList is appended to in place. Any other list type is first copied
                    // into a new ArrayList, so that appending cannot fail.
                    if (deckWords instanceof ArrayList) {
                        // Example: with 5 words and currentIndex 2, the list grows to 6 with this
                        // word at index 5, and advanceIndex moves to index 3.
                        deckWords.add(word);
                    } else {
                        deckWords = new ArrayList<>(deckWords);
                        deckWords.add(word);
                    }
                    advanceIndex();
                    // The state is read again here, after any server reply has set the progress,
                    // so the flag shows the stored value.
                    final DeckWordState finalState = getWordState(word);


                    try {
                        // When looping is off and the list is used up, get(currentIndex)
                        // throws, and the done dialog closes the activity.
                        animateStateChange(previousState, finalState, false, deckWords.get(currentIndex));

                    } catch (IndexOutOfBoundsException e) {
                        if (loopWords) finish();
                    }


                }
            };
            // The request runs on the io scheduler and its callbacks run on the main thread. A
            // success runs the reply consumer and then showNextCard as the completion action; an
            // error runs showNextCard from the error consumer. Either way, the card advances once.
            reviewStatController.getCP().updateWordStatus(parametersMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseBody>() {
                        @Override
                        public void accept(final ResponseBody responseBody) throws Exception {
                            String body = responseBody.string();
                            JSONArray jsonArray = new JSONArray(body);
                            // The progress in the first element of the reply replaces the local
                            // value; an empty reply keeps it.
                            if (jsonArray.length() != 0) {
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                word.setProgress(jsonObject.getInt("progress"));
                            } else {
                                word.setProgress(word.getProgress());
                            }

                            // This second database write stores the progress returned by the
                            // server.
                            deckWordDBDao.update(word);

                            Log.d(tag, "accept: " + body);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                            awaitingReply = false;
                            showNextCard.run();

                        }
                    }, showNextCard);
        } catch (Exception e) {
            // A failure before the request is sent clears the guard so the card can be answered
            // again. The index does not move.
            awaitingReply = false;
            Log.d(tag, "onLeftButtonClicked: ");
        }
    }

    /**
     * The middle answer marks the word as reviewed with progress 0 and sends progress 0. It counts
     * as a review for usage tracking, and it advances without requeueing the word.
     */
    private void onMiddleButtonClicked() {
        if (awaitingReply) return;
        awaitingReply = true;
        try {
            answerShown = false;

            // The middle and right buttons record a "review" usage count; the left button does
            // not.
            UsageTracker.recordCount(FlashcardActivity.this, "review");

            final DeckWordDB word = deckWords.get(currentIndex);
            final DeckWordState previousState = getWordState(word);

            {
                // Here reviewed is the only flag set to 1. The word is stored unsynced before the
                // request.
                word.setNewCount(0);
                word.setLearned(0);
                word.setReviewed(1);
                word.setMastered(0);
                word.setSynced(false);
                word.setProgress(0);
                deckWordDBDao.update(word);
            }

            final DeckWordState finalState = getWordState(word);

            SimpleDateFormat mInputFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            mInputFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentDate = mInputFormat1.format(new Date());
            List<ReviewStatsParam> reviewStatsParamList = new ArrayList<>();
            ReviewStatsParam reviewStatsParam = new ReviewStatsParam(word.getUser_vocabulary_id(), currentDate, currentDate, 0);
            reviewStatsParamList.add(reviewStatsParam);
            Map<String, List<ReviewStatsParam>> parametersMap = new HashMap<>();
            parametersMap.put("reviews", reviewStatsParamList);
            ChinesePodAPIController<ResponseBody> reviewStatController = new ChinesePodAPIController<>();
            final Action showNextCard = new Action() {
                @Override
                public void run() throws Exception {
                    // The guard is cleared before the index moves, so the next card can take an
                    // answer as soon as it is shown.
                    awaitingReply = false;
                    Log.d(tag, "Test Middle Click");
                    advanceIndex();
                    final DeckWordState finalState = getWordState(word);

                    try {


                        // This animation also shows the next card when it ends.
                        animateStateChange(previousState, finalState, false, deckWords.get(currentIndex));
                    } catch (IndexOutOfBoundsException e) {
                        if (loopWords) finish();
                    }


                }
            };
            reviewStatController.getCP().updateWordStatus(parametersMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseBody>() {
                        @Override
                        public void accept(final ResponseBody responseBody) throws Exception {
                            String body = responseBody.string();
                            JSONArray jsonArray = new JSONArray(body);
                            if (jsonArray.length() != 0) {
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                word.setProgress(jsonObject.getInt("progress"));
                            } else {
                                word.setProgress(word.getProgress());
                            }

                            deckWordDBDao.update(word);

                            Log.d(tag, "accept: " + body);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                            awaitingReply = false;
                            showNextCard.run();

                        }
                    }, showNextCard);
        } catch (Exception e) {
            awaitingReply = false;
            Log.d(tag, "onMiddleButtonClicked: ");
        }


    }

    /**
     * The right answer promotes the word. It sets the flag that matches its current band and sends
     * the progress plus one, and it advances once the request ends.
     */
    private void onRightButtonClicked() {
        if (awaitingReply) return;
        awaitingReply = true;
        try {
            answerShown = false;

            UsageTracker.recordCount(FlashcardActivity.this, "review");

            final DeckWordDB word = deckWords.get(currentIndex);
            final DeckWordState previousState = getWordState(word);

            // The flag follows the band of the progress before the increment. A negative progress
            // matches no branch and leaves the flags as they were.
            if (word.getProgress() >= 0 && word.getProgress() <= 2) {
                word.setNewCount(0);
                word.setLearned(1);
                word.setReviewed(0);
                word.setMastered(0);
                word.setSynced(false);
            } else if (word.getProgress() >= 3 && word.getProgress() <= 5) {
                word.setNewCount(0);
                word.setLearned(0);
                word.setReviewed(1);
                word.setMastered(0);
                word.setSynced(false);
            } else if (word.getProgress() >= 6) {
                word.setNewCount(0);
                word.setLearned(0);
                word.setReviewed(0);
                word.setMastered(1);
                word.setSynced(false);
            }
            // Example: progress 2 sends newProgress 3. The local progress stays 2 until the reply
            // sets it, so with an empty reply the flag still reads LEARNING.
            newProgress = word.getProgress() + 1;
            SimpleDateFormat mInputFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            mInputFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentDate = mInputFormat1.format(new Date());
            List<ReviewStatsParam> reviewStatsParamList = new ArrayList<>();
            ReviewStatsParam reviewStatsParam = new ReviewStatsParam(word.getUser_vocabulary_id(), currentDate, currentDate, newProgress);
            reviewStatsParamList.add(reviewStatsParam);
            Map<String, List<ReviewStatsParam>> parametersMap = new HashMap<>();
            parametersMap.put("reviews", reviewStatsParamList);
            ChinesePodAPIController<ResponseBody> reviewStatController = new ChinesePodAPIController<>();
            final Action showNextCard = new Action() {
                @Override
                public void run() throws Exception {
                    awaitingReply = false;
                    Log.d(tag, "Test Middle Click");
                    advanceIndex();
                    // The state is computed after the reply consumer has run. Seen from
                    // previousState, a reply that returns 3 for a word at 2 triggers the pop from
                    // LEARNING to REVIEWING.
                    final DeckWordState finalState = getWordState(word);

                    try {


                        animateStateChange(previousState, finalState, false, deckWords.get(currentIndex));
                    } catch (IndexOutOfBoundsException e) {
                        if (loopWords) finish();
                    }


                }
            };
            reviewStatController.getCP().updateWordStatus(parametersMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseBody>() {
                        @Override
                        public void accept(final ResponseBody responseBody) throws Exception {
                            String body = responseBody.string();
                            Log.d(tag, "accept: " + body);
                            // For this button, the flag changes made above reach the database only
                            // here, in the success path, together with the server's progress.
                            try {
                                JSONArray jsonArray = new JSONArray(body);
                                if (jsonArray.length() != 0) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    word.setProgress(jsonObject.getInt("progress"));
                                } else {
                                    word.setProgress(word.getProgress());
                                }

                                deckWordDBDao.update(word);
                            } catch (IndexOutOfBoundsException e) {

                                finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                            awaitingReply = false;
                            showNextCard.run();

                        }
                    }, showNextCard);
        } catch (Exception e) {
            awaitingReply = false;
            Log.d(tag, "onRightButtonClicked: ");
        }


    }

    /**
     * With looping on, the index wraps to 0. With looping off, it is left equal to size() and the
     * done dialog opens, so any later get(currentIndex) throws IndexOutOfBoundsException. The
     * callers catch that and leave closing to the dialog.
     */
    private void advanceIndex() {

        currentIndex++;

        if (currentIndex >= deckWords.size()) {

            if (loopWords) {

                currentIndex = 0;
            } else {

                showAllDoneDialog();
            }
        }
    }

    /**
     * Examples: progress 0 gives LEARNING, 4 gives REVIEWING, 9 gives MASTERED, and -1 gives NEW.
     */
    private DeckWordState getWordState(DeckWordDB wordDB) {
        if (wordDB.getProgress() >= 0 && wordDB.getProgress() <= 2) {
            return DeckWordState.LEARNING;
        } else if (wordDB.getProgress() >= 3 && wordDB.getProgress() <= 5) {
            return DeckWordState.REVIEWING;
        } else if (wordDB.getProgress() >= 6) {
            return DeckWordState.MASTERED;
        } else {
            return DeckWordState.NEW;
        }

    }

    /**
     * Deletes a word that has a uvid. It looks up the stored rows for the deck id and uvid, and it
     * does nothing when there are none. Otherwise it removes the list entry at pos, updates the
     * deck, deletes the first row locally, and then asks the server to remove the uvid.
     */
    private void removeWordFromDeck(int deckId, final String uvid, int pos) {
        QueryBuilder<DeckWordDB> queryBuilder = deckWordDBDao.queryBuilder();
        final List<DeckWordDB> result = queryBuilder.where(
                DeckWordDBDao.Properties.DeckServerId.eq(deckId), DeckWordDBDao.Properties.Uvid.eq(uvid)).list();

        if (result.size() > 0) {
            Log.d("FlashCard", "3  result size > 0");
            // The in-memory list shrinks before onDeleteConfirmed re-reads it to choose the next
            // card.
            final DeckWordDB wordDB = deckWords.remove(pos);
            // Each flag set on the stored row lowers the matching deck count by one, with a floor
            // of 0. For example, a count of 0 stays 0.
            if (result.get(0).getReviewed() == 1) {

                if (deck.getReviewed_count() > 0) {
                    deck.setReviewed_count(deck.getReviewed_count() - 1);
                } else {

                    deck.setReviewed_count(0);
                }
            }
            if (result.get(0).getLearned() == 1) {

                if (deck.getLearned_count() > 0) {
                    deck.setLearned_count(deck.getLearned_count() - 1);
                } else {

                    deck.setLearned_count(0);
                }
            }

            if (result.get(0).getMastered() == 1) {

                if (deck.getMastered_count() > 0) {
                    deck.setMastered_count(deck.getMastered_count() - 1);
                } else {

                    deck.setMastered_count(0);
                }
            }
            // The deck is marked unsynced and written along with its new volume before the stored
            // word row is deleted.
            deck.setVolume(deck.getVolume() - 1);
            deck.setSynced(false);
            deckDBDao.update(deck);
            deckWordDBDao.delete(result.get(0));

            ChinesePodAPIController<Response<RemoveFromDeckResponse>> controller = new ChinesePodAPIController<>();
            // The uvid is parsed to an integer for the server call. The reply is not read; only
            // errors are logged.
            controller.getCP().removeFromDeck(Integer.valueOf(uvid))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Response<RemoveFromDeckResponse>>() {
                        @Override
                        public void accept(final Response<RemoveFromDeckResponse> responseBody) throws Exception {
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
     * Writes the current deck, including any counts lowered by deletions, to the database.
     * Exceptions are printed, so onPause always continues.
     */
    private void saveProgress() {
        try {
            if (deckWords != null) {
                for (DeckWordDB deckWordDB : deckWords) {

                    int reviewed = deckWordDB.getReviewed();
                    int learned = deckWordDB.getLearned();
                    int mastered = deckWordDB.getMastered();
                }
            }
            deckDBDao.update(deck);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shuffles the given list in place and returns that same list. It logs its size and source
     * words before and after the shuffle.
     */
    public List<DeckWordDB> shuffleList(List<DeckWordDB> arrayToShuffle) {
        Log.d(tag, "original arr size = " + arrayToShuffle.size());
        for (int i = 0; i < arrayToShuffle.size(); i++) {
            Log.d(tag, arrayToShuffle.get(i).getSource());
        }
        Collections.shuffle(arrayToShuffle);
        Log.d(tag, "original arr size = " + arrayToShuffle.size());
        for (int i = 0; i < arrayToShuffle.size(); i++) {
            Log.d(tag, arrayToShuffle.get(i).getSource());
        }
        return arrayToShuffle;
    }

    /**
     * The order matters: views are bound before any of them are touched, and the DAOs and the loop
     * and shuffle settings are read before loadFromIntent, which uses shuffleWords and may call
     * show().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcard);

        ButterKnife.bind(this);

        deckWordDBDao = app.getDaoSession().getDeckWordDBDao();
        deckDBDao = app.getDaoSession().getDeckDBDao();

        loopWords = app.appComponent.isDecksLoop();
        shuffleWords = app.appComponent.isDecksShuffle();


        // Hide the pleco and copy buttons
        btn_copyVocab.setVisibility(View.INVISIBLE);
        // The copy and Pleco buttons stay invisible even when showAnswer enables them.
        btn_pleco.setVisibility(View.INVISIBLE);

        loadFromIntent();

        setupToolbar();
    }

    /**
     * The deck is saved each time the activity pauses, including just before it finishes.
     */
    @Override
    protected void onPause() {

        saveProgress();
        super.onPause();
    }

    /**
     * Opened by advanceIndex when looping is off and the list is used up. It cannot be cancelled,
     * so the only way out is OK, which finishes the activity.
     */
    private void showAllDoneDialog() {

        new AlertDialog.Builder(this)
                .setTitle("All Done")
                .setCancelable(false)
                .setMessage("Grow your vocabulary and check back")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info).show();
    }

    /**
     * Only the delete item is handled. It targets the word at currentIndex when the menu is
     * tapped, and every other item returns false.
     */
    Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {

                case R.id.delete:
                    confirmDelete("Delete the word", deck, currentIndex);
                    return true;
            }
            return false;
        }
    };

    /**
     * Asks for confirmation with the word's source text in the message. The position is fixed when
     * the dialog opens and passed on to onDeleteConfirmed.
     */
    private void confirmDelete(String itemType, DeckDB deck, int pos) {

        new AlertDialog.Builder(this).setTitle(null)
                .setMessage(itemType + " " + deckWords.get(pos).getSource())
                .setNegativeButton("Cancel", (dialog, id) -> dismissDialog(dialog, id))
                .setPositiveButton("Delete", (dialog, id) -> onDeleteConfirmed(pos, deck, dialog, id)).show();
    }

    /**
     * Cancel only dismisses the dialog; the list and the card stay as they are.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {

        dialog.dismiss();
    }

    /**
     * Deletion goes through removeWordFromDeck when the word has a non-empty uvid, and through
     * removeWordLocally otherwise. The remaining list then decides what is shown next.
     */
    private void onDeleteConfirmed(int pos, DeckDB deck, DialogInterface dialog,
                                   int id) {
        Log.d("FlashCard", "words list size     :   " + deckWords.size());
        if (deckWords.get(pos).getUvid() != null && !deckWords.get(pos).getUvid().equals("")) {
            Log.d("FlashCard", "1");

            removeWordFromDeck(Integer.valueOf(deck.getId()),
                    deckWords.get(pos).getUvid(), pos);
        } else {
            Log.d("FlashCard", "2");

            removeWordLocally(pos);
        }
        Log.d("FlashCard", "words list size  after   :   " + deckWords.size());
        // The index is not moved on: after the removal the next card already sits at
        // currentIndex.

        if (deckWords.size() > 0) {

            try {
                if (currentIndex >= deckWords.size()) {
                    // the index follows the shown card, so its answer buttons act on it
                    currentIndex = deckWords.size() - 1;
                    // Example: with 5 words, deleting index 4 leaves 4, so currentIndex becomes 3
                    // and the new last card is shown.
                    show(deckWords.get(currentIndex));
                } else {
                    show(deckWords.get(currentIndex));
                }
            } catch (IndexOutOfBoundsException e) {


            }
        } else {

            // Deleting the last remaining word ends the session.
            finish();
        }
    }

    /**
     * Removes a word that has no uvid. The list and the deck counts change immediately. The word's
     * database row is deleted once the fetch of the deck's review words has ended, whether it
     * succeeded or failed.
     */
    private void removeWordLocally(final int pos) {
        // The entry is removed at once, so the card that follows moves into pos before this method
        // returns.
        final DeckWordDB wordDB = deckWords.remove(pos);
        // These are the same clamped decrements as in removeWordFromDeck, but they use the flags
        // of the removed list entry rather than those of a database row.
        if (wordDB.getReviewed() == 1) {

            if (deck.getReviewed_count() > 0) {
                deck.setReviewed_count(deck.getReviewed_count() - 1);
            } else {

                deck.setReviewed_count(0);
            }
        }

        if (wordDB.getLearned() == 1) {

            if (deck.getLearned_count() > 0) {
                deck.setLearned_count(deck.getLearned_count() - 1);
            } else {

                deck.setLearned_count(0);
            }
        }

        if (wordDB.getMastered() == 1) {

            if (deck.getMastered_count() > 0) {
                deck.setMastered_count(deck.getMastered_count() - 1);
            } else {

                deck.setMastered_count(0);
            }
        }
        deck.setVolume(deck.getVolume() - 1);
        deck.setSynced(false);
        deckDBDao.update(deck);

        // Fetches the deck's review words from the server. Processing in flatMap runs on the io
        // scheduler, and the callbacks run on the main thread.
        ChinesePodAPIController<Words> controller = new ChinesePodAPIController<>();
        controller.getCP().getReviewWords(deck.getId(), true)
                .flatMap(new Function<Words, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Words words) throws Exception {

                        // Refresh the stored uvid of every returned word
                        for (Word word : words.getWords()) {
                            // For each returned word, every stored row with the same word server
                            // id gets the uvid the server reported.
                            List<DeckWordDB> deckWord = deckWordDBDao.queryBuilder().
                                    where(DeckWordDBDao.Properties.WordServerId.eq(word.getId())).list();

                            if (deckWord.size() > 0) {
                                for (DeckWordDB deck : deckWord) {
                                    deck.setUvid(word.getUvid());
                                    deckWordDBDao.update(deck);
                                }
                            }
                        }

                        final List<DeckWordDB> wordFromDb = deckWordDBDao.queryBuilder().
                                where(DeckWordDBDao.Properties.DeckServerId.eq(deck.getId()),
                                        DeckWordDBDao.Properties.WordServerId.eq(wordDB.getWordServerId())).list();
                        // An empty source makes the chain complete without emitting, so the item
                        // consumer never runs and the completion action deletes the stored word.
                        return Observable.empty();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(final Object responseBody) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                        // A failed fetch still deletes the stored row, so the removal from the
                        // list and the deck is never left without a matching delete.
                        deleteStoredWord(wordDB);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                        deleteStoredWord(wordDB);
                    }
                });

    }

    /**
     * Deletes the first stored row whose deck server id and word server id match the removed word.
     */
    private void deleteStoredWord(DeckWordDB wordDB) {
        final List<DeckWordDB> wordFromDb = deckWordDBDao.queryBuilder().
                where(DeckWordDBDao.Properties.DeckServerId.eq(deck.getId()),
                        DeckWordDBDao.Properties.WordServerId.eq(wordDB.getWordServerId())).list();
        deckWordDBDao.delete(wordFromDb.get(0));
    }
}
