/*
 * Shows a deck of vocabulary flashcards, passed in as a JSON list in the launching intent, one
 * card at a time with a counter, a progress bar and audio for each word. bindCard fills the card
 * for currentIndex and fades it in. A tap flips the card through the Flip animation. The prev and
 * next buttons and horizontal swipes go through swipeCard, which moves the index, bounces at the
 * first card, or shows the finished view after the last one. The flipping flag, shared by
 * flipCard, swipeCard and Flip, blocks navigation and further flips while a flip runs.
 * currentIndex and showingBack survive activity recreation through the saved instance state.
 */
package llc.chinesepod.android.activities;

import android.graphics.Camera;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.AppUtils;
import llc.chinesepod.android.utils.ReviewVocabFetcher;

public class ReviewActivity extends BaseActivity {

    /**
     * Filled in onCreate; if it is null or empty the activity finishes before any view is touched,
     * so every other method can index into it.
     */
    private List<ReviewVocabFetcher.VocabItem> wordList;
    /**
     * Index of the card on screen, kept within 0..size-1 by swipeCard and by the clamp applied on
     * restore.
     */
    private int currentIndex = 0;
    /**
     * True when the back side (pinyin, English, class) should show. flipCard toggles it before
     * animating, so during a flip it already names the side about to appear.
     */
    private boolean showingBack;
    /**
     * Set by flipCard and cleared only when the second half of Flip ends; while it is true,
     * swipeCard and flipCard return at once.
     */
    private boolean flipping;

    private TextView frontText;
    private TextView pinyinText;
    private TextView englishText;
    private TextView classText;
    private View frontLayout;
    private View backLayout;
    private View cardView;
    private View doneLayout;
    private TextView counterText;
    private ProgressBar reviewProgress;
    private ImageButton speakerButton;

    /**
     * Position and time of the down event, compared on the matching up event to decide whether the
     * gesture was a swipe.
     */
    private float touchStartX;
    private float touchStartY;
    private long touchStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        String wordsJson = getIntent().getStringExtra("review_words");
        Type type = new TypeToken<List<ReviewVocabFetcher.VocabItem>>(){}.getType();
        // Gson returns null when the extra is absent, which the check below treats like an empty
        // list.
        wordList = new Gson().fromJson(wordsJson, type);

        if (wordList == null || wordList.isEmpty()) {
            finish();
            return;
        }

        TextView titleText = findViewById(R.id.tv_review_title);
        titleText.setText(getIntent().getStringExtra("review_title"));

        TextView bannerText = findViewById(R.id.tv_review_banner);
        String banner = getIntent().getStringExtra("review_banner");
        // With no banner text the whole banner row is removed, not just left blank.
        if (banner == null || banner.isEmpty()) {
            findViewById(R.id.ll_review_banner).setVisibility(View.GONE);
        } else {
            bannerText.setText(banner);
        }

        frontText = findViewById(R.id.tv_card_front);
        frontLayout = findViewById(R.id.ll_card_front);
        backLayout = findViewById(R.id.ll_card_back);
        pinyinText = findViewById(R.id.tv_card_pinyin);
        englishText = findViewById(R.id.tv_card_en);
        classText = findViewById(R.id.tv_card_class);
        cardView = findViewById(R.id.fl_review_card);
        doneLayout = findViewById(R.id.ll_review_done);
        counterText = findViewById(R.id.tv_review_counter);
        reviewProgress = findViewById(R.id.pb_review);
        speakerButton = findViewById(R.id.btn_review_speaker);

        // The card has both a click listener and a touch listener. onTouch returns false except
        // for a recognised swipe, so a short tap still reaches onCardClick and flips the card.
        findViewById(R.id.btn_review_back).setOnClickListener(this::onBackClick);
        cardView.setOnClickListener(this::onCardClick);
        cardView.setOnTouchListener(this::onTouch);
        findViewById(R.id.btn_review_prev).setOnClickListener(this::onPrevClick);
        findViewById(R.id.btn_review_next).setOnClickListener(this::onNextClick);
        speakerButton.setOnClickListener(this::onSpeakerClick);
        findViewById(R.id.btn_review_again).setOnClickListener(this::onAgainClick);
        findViewById(R.id.btn_review_done).setOnClickListener(this::onDoneClick);

        if (savedInstanceState != null) {
            // Clamps the saved index to the current list; for example, a saved 7 with five words
            // restores to 4, and a negative value restores to 0.
            currentIndex = Math.max(0, Math.min(savedInstanceState.getInt("at"), wordList.size() - 1));
            showingBack = savedInstanceState.getBoolean("back");
        }

        // Progress is set to currentIndex rather than currentIndex + 1, so on the last of five
        // cards the bar shows 4 of 5.
        reviewProgress.setMax(wordList.size());
        // Passing the restored side means that rotating the screen while the back is up shows the
        // back again.
        bindCard(showingBack);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("at", currentIndex);
        outState.putBoolean("back", showingBack);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onCardClick(View v) {
        flipCard();
    }

    private void onPrevClick(View v) {
        swipeCard(-1);
    }

    private void onNextClick(View v) {
        swipeCard(1);
    }

    private void onSpeakerClick(View v) {
        speakCurrentWord();
    }

    private void onAgainClick(View v) {
        // Restarts at the first card, front side up. The card is made visible again because
        // showDoneView left it invisible and showed the done layout in its place.
        currentIndex = 0;
        showingBack = false;
        doneLayout.setVisibility(View.GONE);
        cardView.setVisibility(View.VISIBLE);
        bindCard(false);
    }

    private void onDoneClick(View v) {
        finish();
    }

    private boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                touchStartTime = System.currentTimeMillis();
                return false;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - touchStartX;
                float dy = event.getY() - touchStartY;
                long duration = System.currentTimeMillis() - touchStartTime;
                // Converts 90 dp to pixels; at density 2 the threshold is 180 px.
                float threshold = 90 * getResources().getDisplayMetrics().density;
                // A swipe must pass the threshold horizontally, be at least 1.6 times as wide as
                // it is tall, and last under 500 ms. At density 2, dx = -200 and dy = 50 in 300 ms
                // counts as a swipe. dx = 200 and dy = 150 does not, because 150 × 1.6 = 240
                // exceeds 200.
                if (Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy) * 1.6f && duration < 500) {
                    // A leftward drag (negative dx) moves forward and a rightward drag moves back.
                    // Returning true consumes the up event so the tap-to-flip click does not also
                    // fire.
                    swipeCard(dx < 0 ? 1 : -1);
                    return true;
                }
                return false;
        }
        return false;
    }

    private void swipeCard(int direction) {
        // Navigation is ignored mid-flip because the flip's end listener rewrites which side is
        // visible.
        if (flipping) return;
        int target = currentIndex + direction;
        // Moving before the first card bounces and moving past the last shows the done view;
        // currentIndex is left unchanged in both cases.
        if (target < 0) {
            bounceLeftEdge();
            return;
        }
        if (target >= wordList.size()) {
            fadeOutAtEnd();
            return;
        }

        // The index moves before the exit animation, so showNextCard binds the new word once the
        // old card has slid away.
        currentIndex = target;
        // Slides the card half its width opposite to the direction while fading it out; for next
        // (direction 1) it moves left by width / 2 over 160 ms.
        cardView.animate()
                .translationX(-direction * cardView.getWidth() / 2f)
                .alpha(0f)
                .setDuration(160)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(this::showNextCard)
                .start();
    }

    private void bounceLeftEdge() {
        // Nudges the card 24 px left, then returnCardToCenter springs it back with an overshoot,
        // as feedback that there is no earlier card.
        cardView.animate()
                .translationX(-24)
                .setDuration(80)
                .withEndAction(this::returnCardToCenter)
                .start();
    }

    private void returnCardToCenter() {
        cardView.animate()
                .translationX(0f)
                .setDuration(180)
                .setInterpolator(new OvershootInterpolator(2f))
                .start();
    }

    private void fadeOutAtEnd() {
        // The card is left at alpha 0 and translationY -80; bindCard resets both when Again is
        // pressed.
        cardView.animate()
                .alpha(0f)
                .translationY(-80)
                .setDuration(180)
                .withEndAction(this::showDoneView)
                .start();
    }

    private void showDoneView() {
        // INVISIBLE rather than GONE keeps the card's space in the layout while the done view pops
        // in from 60% scale with an overshoot.
        cardView.setVisibility(View.INVISIBLE);
        doneLayout.setVisibility(View.VISIBLE);
        doneLayout.setScaleX(0.6f);
        doneLayout.setScaleY(0.6f);
        doneLayout.setAlpha(0f);
        doneLayout.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(320)
                .setInterpolator(new OvershootInterpolator(1.4f))
                .start();
        TextView doneText = findViewById(R.id.tv_review_done_text);
        // The done message is formatted with the total number of words reviewed.
        doneText.setText(getString(R.string.review_done_text, wordList.size()));
    }

    private void showNextCard() {
        // A newly reached card always starts front side up.
        bindCard(false);
    }

    private void bindCard(boolean back) {
        ReviewVocabFetcher.VocabItem word = wordList.get(currentIndex);
        // Shows the traditional form when that setting is on, otherwise the source form.
        frontText.setText(app.appComponent.isTraditional() ? word.sourceTranslation : word.source);
        // Pinyin goes through AppUtils.applyToneMarks, and null pinyin or English fields become
        // empty text.
        pinyinText.setText(word.pinyin != null ? AppUtils.applyToneMarks(word.pinyin) : "");
        englishText.setText(word.english != null ? word.english : "");

        boolean hasClass = word.vocabularyClass != null && !word.vocabularyClass.isEmpty();
        classText.setVisibility(hasClass ? View.VISIBLE : View.GONE);
        if (hasClass) {
            classText.setText(word.vocabularyClass);
        }

        // Side visibility and showingBack are set together so the saved state matches what is on
        // screen.
        frontLayout.setVisibility(back ? View.GONE : View.VISIBLE);
        backLayout.setVisibility(back ? View.VISIBLE : View.GONE);
        showingBack = back;

        // The counter is 1-based: index 0 of five words is formatted with 1 and 5.
        counterText.setText(getString(R.string.review_counter, currentIndex + 1, wordList.size()));
        reviewProgress.setProgress(currentIndex);
        // Without an audio URL the speaker is dimmed to alpha 64 of 255 and stops accepting
        // clicks.
        speakerButton.setImageAlpha(word.audioUrl == null ? 64 : 255);
        speakerButton.setClickable(word.audioUrl != null);

        // Resets every transform left by swipeCard or fadeOutAtEnd, then animates the card in from
        // 90 px below at 94% scale.
        cardView.setTranslationX(0f);
        cardView.setAlpha(0f);
        cardView.setTranslationY(90f);
        cardView.setScaleX(0.94f);
        cardView.setScaleY(0.94f);
        cardView.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(280)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .start();

        // Audio plays on every bind, including after Again and after a restore.
        speakCurrentWord();
    }

    private void flipCard() {
        if (flipping) return;
        flipping = true;
        cardView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // The camera distance is width × density × 4; for example, 300 px at density 2 gives 2400.
        // It is skipped while the width is still 0, before layout.
        float distance = cardView.getWidth() * getResources().getDisplayMetrics().density * 4f;
        if (distance > 0) {
            cardView.setCameraDistance(distance);
        }
        // Toggled now so the first half's end listener knows which side to reveal.
        showingBack = !showingBack;
        Flip animation = new Flip(0f, 90f, true);
        // The first half rotates 0° to 90° (edge-on), and fillAfter holds that pose until the
        // second half starts.
        animation.setFillAfter(true);
        cardView.startAnimation(animation);
    }

    private void speakCurrentWord() {
        ReviewVocabFetcher.VocabItem word = wordList.get(currentIndex);
        // Plays nothing when the word has no audio URL.
        if (word != null && word.audioUrl != null) {
            app.playAudio(word.audioUrl);
        }
    }

    // Rotates the card around its vertical axis; the first half swaps the visible side and starts the second half.
    private class Flip extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final boolean firstHalf;
        /**
         * Each Flip builds its 3D rotation matrix with its own Camera on every frame.
         */
        private final Camera camera = new Camera();

        Flip(float fromDegrees, float toDegrees, boolean firstHalf) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            this.firstHalf = firstHalf;
            // Each half lasts 240 ms. Accelerating into the first half and decelerating out of the
            // second makes the motion fastest at the edge-on moment, when the sides swap.
            setDuration(240);
            setInterpolator(firstHalf ? new AccelerateInterpolator() : new DecelerateInterpolator());
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (firstHalf) {
                        // Swaps the visible side while the card is edge-on, then runs -90° to 0°
                        // so the new side turns in from the opposite edge.
                        frontLayout.setVisibility(showingBack ? View.GONE : View.VISIBLE);
                        backLayout.setVisibility(showingBack ? View.VISIBLE : View.GONE);
                        cardView.startAnimation(new Flip(-90f, 0f, false));
                    } else {
                        // Only the end of the second half releases the flipping lock;
                        // clearAnimation drops the transform held by fillAfter.
                        flipping = false;
                        cardView.clearAnimation();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Linear in interpolated time: halfway through the first half (0.5) gives 45°.
            float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
            float centerX = cardView.getWidth() / 2f;
            float centerY = cardView.getHeight() / 2f;
            // Places the camera using the distance set in flipCard, divided by densityDpi, so the
            // perspective depth follows the card's size.
            camera.setLocation(0f, 0f, -cardView.getCameraDistance() / getResources().getDisplayMetrics().densityDpi);
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(transformation.getMatrix());
            camera.restore();
            // The pre- and post-translation move the pivot from the top-left corner to the card's
            // centre.
            transformation.getMatrix().preTranslate(-centerX, -centerY);
            transformation.getMatrix().postTranslate(centerX, centerY);
        }
    }
}
