/*
 * Shows a grid of recap items for the user's current level and, on a fresh start, also tries to
 * open the recap of the most recently studied lesson, falling back to the lesson's words or to
 * dialogs that offer saved words. onResume calls loadRecap when the level-derived key changes, and
 * onRecapLoaded drops any response whose key no longer matches lastRequestKey. For guests with an
 * empty list, a compiling card with a progress bar stands in for the spinner, advances as item
 * images preload and then fades out. The repeat flow chains fetchStudied, fetchDetailAsync and
 * possibly fetchLessonWords, and each callback returns early once the activity is finishing or
 * destroyed. pendingRetry defers that flow to the next onResume whenever a screen can't be
 * launched because the app is in the background.
 */
package llc.chinesepod.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.Recap;
import llc.chinesepod.android.utils.GuestOverlay;
import llc.chinesepod.android.utils.LevelPickerDialog;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.PromptScheduler;
import llc.chinesepod.android.utils.ReviewVocabFetcher;

public class RecapActivity extends BaseActivity {

    /**
     * Binds the outer items list directly, so every change to items must be followed by
     * notifyDataSetChanged, as loadRecap, onRecapLoaded and markItemStudied do.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final ImageView imageView;
            final TextView titleView;

            Holder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_guest_listen);
                titleView = itemView.findViewById(R.id.tv_guest_listen_item);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_guest_listen, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final Recap.Item item = items.get(position);
            // A studied item shows the localized studied label, then " · ", then its title; other
            // items show the title alone.
            holder.titleView.setText(item.studied
                    ? getString(R.string.recap_studied) + " · " + item.title : item.title);
            Glide.with(RecapActivity.this)
                    .load(item.image)
                    .centerCrop()
                    .into(holder.imageView);
            holder.itemView.findViewById(R.id.guest_listen_tile)
                    .setOnClickListener(view -> onItemClick(holder, view));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void onItemClick(Holder holder, View view) {
            // The position is read at click time rather than captured at bind, so a list reordered
            // by markItemStudied still opens the tapped item; NO_POSITION during a pending layout
            // change is ignored.
            final int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            openRecapPlayer(items.get(position).id, items.get(position).title);
        }
    }

    /**
     * Runs on the main looper and serves both the five-second card timeout and the dialog results
     * posted from the background thread; onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Recap.Item> items = new ArrayList<>();
    private Adapter adapter;
    private View compilingCard;
    private TextView errorText;
    private View loadingView;
    private ProgressBar progressBar;
    private TextView percentText;
    private boolean isGuest;
    /**
     * True while the repeat flow still has to run: set on a fresh start and again whenever a
     * launch is blocked because the app is in the background.
     */
    private boolean pendingRetry;
    private boolean cardHiding;
    /**
     * Counts finished image preloads, failed ones included.
     */
    private int loadedCount;
    /**
     * Recap key of the latest request; -1 means nothing has been requested yet, and since
     * getRecapCount never returns a negative value, the first onResume always loads.
     */
    private int lastRequestKey = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recap);
        // Computed once per instance, whereas loadRepeatRecap checks the login state live.
        isGuest = !app.appComponent.isLoggedIn();

        loadingView = findViewById(R.id.pb_recap);
        errorText = findViewById(R.id.tv_recap_error);
        compilingCard = findViewById(R.id.recap_card);
        progressBar = compilingCard.findViewById(R.id.pb_guest_listen);
        percentText = compilingCard.findViewById(R.id.tv_guest_listen_percent);
        ((TextView) compilingCard.findViewById(R.id.tv_guest_listen_title))
                .setText(R.string.recap_compiling);
        ((TextView) compilingCard.findViewById(R.id.tv_guest_listen_explain))
                .setText(R.string.recap_explain);
        if (isGuest) {
            ((TextView) findViewById(R.id.tv_recap_subtitle)).setText(R.string.recap_subtitle_guest);
        }

        findViewById(R.id.btn_recap_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_recap_flashcards).setOnClickListener(this::onFlashcardsClick);
        findViewById(R.id.btn_recap_gamelets).setOnClickListener(this::onGameletsClick);
        errorText.setOnClickListener(this::onErrorRetryClick);

        if (savedInstanceState == null) {
            // Only on first creation, so recreating the activity after a configuration change
            // doesn't show the prompt again.
            PromptScheduler.maybeShowPrompt(this, GuestOverlay.OverlayArea.REPEAT);
        }
        // A recreated activity doesn't rerun the repeat flow, while a fresh start runs it once the
        // first level load completes.
        pendingRetry = savedInstanceState == null;
        final RecyclerView rv = findViewById(R.id.rv_recap);
        // Screens at least 600dp wide get three columns, others two.
        final int columns = getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2;
        rv.setLayoutManager(new GridLayoutManager(this, columns));
        rv.setAdapter(adapter = new Adapter());
    }

    @Override
    protected void onDestroy() {
        // Drops the pending card timeout and any saved-words dialog still queued, so neither runs
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the picker call returns true, this resume stops here; onConnectionChanged, passed
        // as the callback, reloads through loadRecap.
        if (LevelPickerDialog.show(this, app.appComponent, this::onConnectionChanged)) {
            return;
        }
        // Example: on the first resume the key is 0 and lastRequestKey is -1, so it loads; later
        // resumes at the same level only run a deferred repeat flow.
        if (getRecapCount() != lastRequestKey) {
            loadRecap();
        } else if (pendingRetry) {
            loadRepeatRecap();
        }
    }

    private void onErrorRetryClick(View view) { loadRecap(); }

    private void onConnectionChanged(int oldId) { loadRecap(); }

    private void onBackClick(View v) { finish(); }

    private void onFlashcardsClick(View v) {
        NavigationKt.navigate(this, 3);
    }

    private void onGameletsClick(View v) {
        startActivity(new Intent(this, GameletsActivity.class));
    }

    /**
     * Clamps a negative level index to 0, which keeps request keys non-negative.
     */
    private int getRecapCount() { return Math.max(0, app.appComponent.getLevelIndex()); }

    private void loadRecap() {
        final int requestKey = getRecapCount();
        errorText.setVisibility(View.GONE);
        // Guests with nothing shown yet get the compiling card instead of the spinner.
        final boolean compilingLook = isGuest && items.isEmpty();
        // Items are cleared only when switching from one earlier key to another, so a retry of the
        // same key keeps the old items visible while loading.
        if (lastRequestKey >= 0 && lastRequestKey != requestKey) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        // Set before the async call so that any callback still in flight for an older key is
        // discarded.
        lastRequestKey = requestKey;
        if (compilingLook) {
            showCompilingCard();
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
        // requestKey and compilingLook are captured per request, so the callback knows which
        // request and which display mode it answers.
        Recap.loadLevelItems(this, requestKey, recap -> onRecapLoaded(requestKey, compilingLook, recap));
    }

    private void onRecapLoaded(int requestKey, boolean compilingLook, List<Recap.Item> recap) {
        // Results of an outdated request are ignored.
        if (isFinishing() || isDestroyed() || requestKey != lastRequestKey) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        // A null result is treated as a failure and shows the retry text, while an empty list
        // shows the empty text; the compiling card is hidden in both cases.
        if (recap == null || recap.isEmpty()) {
            hideCompilingCard();
            errorText.setText(recap == null ? R.string.listen_retry : R.string.recap_empty);
            errorText.setVisibility(View.VISIBLE);
        } else {
            items.clear();
            items.addAll(recap);
            adapter.notifyDataSetChanged();
            // In compiling mode the card stays up until the images have preloaded; the spinner
            // path needs no progress tracking.
            if (compilingLook) {
                loadItemImages();
            }
        }
        // The repeat flow starts after the first level load whatever its outcome, so
        // markItemStudied can find the loaded items.
        if (pendingRetry) {
            loadRepeatRecap();
        }
    }

    /**
     * Progress starts at 30% and each preload, successful or failed, reports through the listener,
     * so the card still closes when images fail; count is captured so that later list changes
     * don't move the target.
     */
    private void loadItemImages() {
        updateProgress(0.3F);
        loadedCount = 0;
        final int count = items.size();
        for (Recap.Item item : items) {
            Glide.with(this)
                    .load(item.image)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean first) {
                            onImageLoaded(count);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource source,
                                                       boolean first) {
                            onImageLoaded(count);
                            return false;
                        }
                    })
                    .preload();
        }
    }

    private void onImageLoaded(int count) {
        if (isDestroyed()) {
            return;
        }
        loadedCount++;
        // Example with 4 items after 2 loads: 0.3 + 0.7 * 2 / 4 = 0.65, shown as 650 and 65%;
        // Math.max keeps a zero count from dividing by zero.
        updateProgress(0.3F + 0.7F * loadedCount / Math.max(1, count));
        if (loadedCount >= count) {
            hideCompilingCard();
        }
    }

    private void updateProgress(float fraction) {
        // Clamps the fraction to [0, 1] and scales it to 0–1000; the percentage is value / 10 in
        // integer division, so 0.655 gives 655 and 65.
        final int value = Math.round(Math.max(0F, Math.min(1F, fraction)) * 1000F);
        progressBar.setProgress(value);
        percentText.setText(getString(R.string.guest_listen_percent, value / 10));
    }

    /**
     * Resets cardHiding so a new cycle can fade, starts at 10%, and posts a five-second timeout
     * that hides the card even if loading stalls.
     */
    private void showCompilingCard() {
        cardHiding = false;
        compilingCard.setAlpha(1F);
        compilingCard.setVisibility(View.VISIBLE);
        updateProgress(0.1F);
        handler.postDelayed(this::hideCompilingCard, 5000L);
    }

    private void hideCompilingCard() {
        // Returns if a fade is already running or the card isn't shown.
        if (cardHiding || compilingCard.getVisibility() != View.VISIBLE) {
            return;
        }
        cardHiding = true;
        // Fades over 1.5 seconds, and onCardHidden then sets the card to GONE so it stops taking
        // space and touches.
        compilingCard.animate()
                .alpha(0F)
                .setDuration(1500L)
                .withEndAction(this::onCardHidden)
                .start();
    }

    private void onCardHidden() {
        compilingCard.setVisibility(View.GONE);
    }

    private void loadRepeatRecap() {
        // Cleared first so onResume won't restart the flow while it is in progress; a blocked
        // launch later sets it again.
        pendingRetry = false;
        // Logged-out users get the "nothing to repeat" dialog without any network call.
        if (!app.appComponent.isLoggedIn()) {
            showRepeatDialog(getString(R.string.repeat_none_title),
                    getString(R.string.repeat_none_text), false);
            return;
        }
        // onStudiedLoaded treats a null result as a failure with retry and a null lessonId as
        // nothing studied yet.
        Recap.fetchStudied(app.appComponent.getSessionToken(), studied -> onStudiedLoaded(studied));
    }

    private void onStudiedLoaded(Recap.Studied studied) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (studied == null) {
            showRepeatDialog(getString(R.string.repeat_failed_title),
                    getString(R.string.repeat_failed_text), true);
            return;
        }
        if (studied.lessonId == null) {
            showRepeatDialog(getString(R.string.repeat_none_title),
                    getString(R.string.repeat_none_text), false);
            return;
        }
        // studied is captured so the fallback to lesson words can use its lessonId.
        Recap.fetchDetailAsync(studied.lessonId,
                (detail, recapDate) -> onRepeatDetail(studied, detail, recapDate));
    }

    private void onRepeatDetail(Recap.Studied studied, Recap.Detail detail, String recapDate) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (detail != null) {
            // The matching item moves to the front as studied before the player opens, so the grid
            // shows it first on return.
            markItemStudied(detail.id, detail.title);
            openRecapPlayer(detail.id, detail.title);
            return;
        }
        // A "missing" recap falls back to the lesson's own words; any other null result is a failure.
        if ("missing".equals(recapDate)) {
            loadLessonWords(studied.lessonId);
        } else {
            showRepeatDialog(getString(R.string.repeat_failed_title),
                    getString(R.string.repeat_failed_text), true);
        }
    }

    private void openRecapPlayer(String recapId, String title) {
        // In the background nothing is started; pendingRetry makes the next onResume rerun the
        // flow, either directly or through onRecapLoaded after a reload.
        if (!App.isInForeground()) {
            pendingRetry = true;
            return;
        }
        startActivity(new Intent(this, RecapPlayerActivity.class)
                .putExtra("recap_id", recapId)
                .putExtra("recap_title", title));
    }

    private void loadLessonWords(String lessonId) {
        ReviewVocabFetcher.fetchLessonWords(lessonId, app.appComponent.getUserId(),
                items -> onLessonWordsLoaded(lessonId, items));
    }

    private void onLessonWordsLoaded(String lessonId, List<ReviewVocabFetcher.VocabItem> items) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A null list is a failure with retry; an empty list means the lesson has no words, and
        // that dialog names the lesson id.
        if (items == null) {
            showRepeatDialog(getString(R.string.repeat_failed_title),
                    getString(R.string.repeat_failed_text), true);
            return;
        }
        if (items.isEmpty()) {
            showRepeatDialog(getString(R.string.repeat_lesson_empty_title),
                    getString(R.string.repeat_lesson_empty_text, lessonId), false);
            return;
        }
        if (!App.isInForeground()) {
            pendingRetry = true;
            return;
        }
        // The words are serialized to JSON with Gson and passed as the "review_words" extra;
        // openReview does the same for saved words.
        startActivity(new Intent(this, ReviewActivity.class)
                .putExtra("review_title", getString(R.string.review_title_lesson, lessonId))
                .putExtra("review_banner", getString(R.string.review_banner_no_recap, lessonId))
                .putExtra("review_words", new Gson().toJson(items)));
    }

    private void showRepeatDialog(String title, String text, boolean retryOption) {
        // Saved words are loaded off the main thread before the dialog is shown.
        new Thread(() -> fetchSavedWords(title, text, retryOption), "recap-saved-words").start();
    }

    private void fetchSavedWords(String title, String text, boolean retryOption) {
        final List<ReviewVocabFetcher.VocabItem> items =
                ReviewVocabFetcher.loadSavedWords(app, 30);
        // Posts back to the main thread; showSavedWordsDialog checks the lifecycle because this
        // thread can outlive the activity.
        handler.post(() -> showSavedWordsDialog(title, text, retryOption, items));
    }

    private void showSavedWordsDialog(String title, String text, boolean retryOption,
                                      List<ReviewVocabFetcher.VocabItem> items) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        showRepeatAlert(title, text, retryOption, items);
    }

    private void showRepeatAlert(String title, String text, boolean retryOption,
                                 List<ReviewVocabFetcher.VocabItem> items) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(true);
        // With retry, Retry reruns the whole flow and the negative button just dismisses; without
        // retry, a single browse button dismisses.
        if (retryOption) {
            builder.setPositiveButton(R.string.repeat_retry,
                    (dialog, which) -> retryRepeat(dialog, which));
            builder.setNegativeButton(R.string.repeat_browse,
                    (dialog, which) -> dismissBrowseDialog(dialog, which));
        } else {
            builder.setPositiveButton(R.string.repeat_browse,
                    (dialog, which) -> dismissDefaultDialog(dialog, which));
        }
        // The words button appears only when saved words exist; items must not be null here.
        if (!items.isEmpty()) {
            builder.setNeutralButton(R.string.repeat_words,
                    (dialog, which) -> openWordsReview(items, dialog, which));
        }
        builder.show();
    }

    /**
     * Re-enters the flow from the start, login check included.
     */
    private void retryRepeat(DialogInterface dialog, int which) { loadRepeatRecap(); }

    private static void dismissBrowseDialog(DialogInterface dialog, int which) { dialog.dismiss(); }

    private static void dismissDefaultDialog(DialogInterface dialog, int which) { dialog.dismiss(); }

    private void openWordsReview(List<ReviewVocabFetcher.VocabItem> items, DialogInterface dialog,
                                 int which) {
        openReview(items);
    }

    private void openReview(List<ReviewVocabFetcher.VocabItem> items) {
        startActivity(new Intent(this, ReviewActivity.class)
                .putExtra("review_title", getString(R.string.review_title_words))
                .putExtra("review_banner", getString(R.string.review_banner_personal))
                .putExtra("review_words", new Gson().toJson(items)));
    }

    /**
     * Linear search by id: the first match moves to index 0, takes the new title only if it is
     * non-empty, and is marked studied; with no match the list is left unchanged.
     */
    private void markItemStudied(String id, String title) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) {
                final Recap.Item item = items.remove(i);
                if (title != null && !title.isEmpty()) {
                    item.title = title;
                }
                item.studied = true;
                items.add(0, item);
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
