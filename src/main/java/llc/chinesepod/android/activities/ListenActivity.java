package llc.chinesepod.android.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.service.ListenService;
import llc.chinesepod.android.utils.ContentLoader;
import llc.chinesepod.android.utils.GuestOverlay;
import llc.chinesepod.android.utils.LessonInfo;
import llc.chinesepod.android.utils.LevelPickerDialog;
import llc.chinesepod.android.utils.PromptScheduler;
import llc.chinesepod.android.widgets.PieProgressView;
import llc.chinesepod.android.widgets.PlayBadgeView;

public class ListenActivity extends BaseActivity {
    // Lessons whose banner image failed to load; later binds skip the banner URL for them.
    private static final Set<String> failedBannerIds =
            Collections.synchronizedSet(new HashSet<String>());

    private final List<LessonInfo> lessons = new ArrayList<>();

    private final ListenService.Listener playbackListener = this::updateNowPlaying;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private View loadingView;
    private TextView errorView;
    private RecyclerView listRecycler;
    private Adapter adapter;
    private View guestNowView;
    private TextView guestNowTitle;
    private ImageButton guestToggleButton;
    private PieProgressView guestProgress;
    private CheckBox continuousCheckBox;
    /**
     * Row whose pie is shown, or -1 for none.
     */
    private int playingIndex = -1;

    // Lesson currently playing or paused (the badge is shown only on it); null when nothing is active.
    private String currentLessonId;
    private boolean playing;
    // Course index of the most recent load request; completions for any other course are dropped.
    private int pendingRequest = -1;
    private boolean autoPlayed;
    private boolean scrolledToCurrent;

    // Keeps the pie progress updated while the service is buffering.
    private final Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            // The poller redraws every 100 ms while buffering and stops rescheduling as soon as
            // buffering ends.
            updateProgress();
            if (ListenService.isBuffering()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    // Callback from the level picker: reload the lessons for the chosen course.
    private void reloadOnChange(int newIndex) {
        reloadLessons();
    }

    // Current course index, never below 0.
    private int currentCourseIndex() {
        // A negative stored index is read as course 0.
        return Math.max(0, app.appComponent.getLevelIndex());
    }

    private void reloadLessons() {
        final int level = currentCourseIndex();
        // Set before the asynchronous load. loadLessons and onLessonsLoaded drop any completion
        // whose level differs, and onResume compares against it so the same course is not loaded
        // twice.
        pendingRequest = level;
        // Re-arms the one-time scroll in updateNowPlaying for the new list.
        scrolledToCurrent = false;
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // Clearing and notifying together keeps the adapter's count equal to the list while the
        // load is pending.
        lessons.clear();
        adapter.notifyDataSetChanged();
        ContentLoader.whenLoaded(this, () -> loadLessons(level));
    }

    // Playback listener: updates the row badges, the guest "now playing" bar and the pie.
    private void updateNowPlaying(int index, boolean state) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        boolean hasLesson = ListenService.isRunning() || ListenService.isBuffering();
        LessonInfo lesson = hasLesson ? ListenService.getCurrentLesson() : null;

        // Track which banner the badge belongs to and its play/pause state, redrawing just
        // the rows that change (no full rebind, so no image reload).
        String prevId = currentLessonId;
        boolean prevPlaying = playing;
        currentLessonId = lesson != null ? lesson.id : null;
        playing = state || ListenService.isActive();
        // Objects.equals treats two null ids as equal, so staying idle causes no redraw.
        if (!java.util.Objects.equals(prevId, currentLessonId) || prevPlaying != playing) {
            // Both rows are looked up in the current list; an id that is not in it gives -1 and
            // that row is skipped.
            int prevRow = indexOfLesson(prevId);
            int newRow = indexOfLesson(currentLessonId);
            if (prevRow >= 0) {
                adapter.notifyItemChanged(prevRow, Adapter.PAYLOAD_BADGE);
            }
            if (newRow >= 0) {
                adapter.notifyItemChanged(newRow, Adapter.PAYLOAD_BADGE);
            }
        }

        // Once per load, scroll the current lesson into view with one row of context above,
        // deferred to after the next layout pass.
        if (!scrolledToCurrent && currentLessonId != null && !lessons.isEmpty()) {
            int row = indexOfLesson(currentLessonId);
            if (row >= 0) {
                scrolledToCurrent = true;
                // Leaves one row of context above the current one, e.g. row 5 scrolls to 4; row 0
                // stays at 0.
                final int target = Math.max(0, row - 1);
                // Posted so the scroll runs after the list has laid out the rows just added.
                listRecycler.post(() -> scrollToPosition(target));
            }
        }

        // No current lesson: nothing to display or control.
        if (lesson == null) {
            guestNowView.setVisibility(View.GONE);
            updateProgress();
            return;
        }

        guestNowView.setVisibility(View.VISIBLE);
        guestNowTitle.setText(lesson.title);
        guestToggleButton.setImageResource(playing
                ? R.drawable.ic_pause_white_padded_48px
                : R.drawable.ic_play_arrow_white_padded_48px);
        guestToggleButton.setContentDescription(getString(playing
                ? R.string.guest_listen_pause : R.string.guest_listen_play));
        updateProgress();
        if (ListenService.isBuffering()) {
            // Removing before posting keeps a single poller chain; a second chain would double the
            // update rate.
            handler.removeCallbacks(progressPoller);
            handler.post(progressPoller);
        }
    }

    // Banner width in px: the recycler's width, or the screen width before it has been laid out.
    private int getListWidth() {
        int w = listRecycler != null ? listRecycler.getWidth() : 0;
        // getWidth() is 0 until the first layout, so early binds size banners from the screen
        // width.
        return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
    }

    private void playLesson(int start, long startPos) {
        playingIndex = start;
        adapter.notifyDataSetChanged();
        ListenService.startPlayback(this, lessons, start, startPos, currentCourseIndex());
        handler.removeCallbacks(progressPoller);
        handler.post(progressPoller);
    }

    // Redraws only the rows whose pie changed (payload-based, so the banner image isn't
    // re-fetched) and drives the guest "now playing" pie.
    private void updateProgress() {
        boolean bufferingNow = ListenService.isBuffering();
        LessonInfo buffering = bufferingNow ? ListenService.getCurrentLesson() : null;
        float progress = ListenService.getPlaybackProgress();

        int newIndex = -1;
        if (buffering != null) {
            newIndex = indexOfLesson(buffering.id);
        }

        // When the buffering row moves, both the old and the new row are redrawn. The old index is
        // bounds-checked because reloadLessons can shrink the list while playingIndex still points
        // into the old one.
        if (newIndex != playingIndex) {
            int old = playingIndex;
            playingIndex = newIndex;
            if (old >= 0 && old < lessons.size()) {
                adapter.notifyItemChanged(old, Adapter.PAYLOAD_PIE);
            }
            if (newIndex >= 0) {
                adapter.notifyItemChanged(newIndex, Adapter.PAYLOAD_PIE);
            }
        } else if (bufferingNow && newIndex >= 0) {
            adapter.notifyItemChanged(newIndex, Adapter.PAYLOAD_PIE);
        }

        boolean showPie = bufferingNow;
        guestProgress.setVisibility(showPie ? View.VISIBLE : View.GONE);
        if (showPie) {
            guestProgress.setProgress(progress);
        }
    }

    // Start continuous playback from the service's current lesson if it is in this list,
    // else from the first lesson.
    private void maybeAutoPlay() {
        // Runs only once per activity instance.
        if (autoPlayed || lessons.isEmpty() || ListenService.isRunning()) {
            return;
        }
        autoPlayed = true;

        LessonInfo current = ListenService.getCurrentLesson();
        int index = current != null ? indexOfLesson(current.id) : -1;
        if (index < 0) {
            playLesson(0, 0L); // current lesson not in this list: start from the beginning
            return;
        }

        // The saved position is reused only when the service's list belongs to this course;
        // otherwise the lesson starts at 0.
        playLesson(index,
                ListenService.getListType() == currentCourseIndex()
                        ? ListenService.getSavedPosition(ListenService.getCurrentIndex()) : 0L);
    }

    // Tapping the lesson that is already running opens the Player; any other lesson is
    // started behind the guest prompt.
    private void onItemClick(int position) {
        LessonInfo tapped = lessons.get(position);
        LessonInfo current = ListenService.getCurrentLesson();
        if (ListenService.isRunning() && current != null && current.id.equals(tapped.id)) {
            startActivity(new Intent(this, ListenPlayerActivity.class));
            return;
        }
        PromptScheduler.runGated(this, () -> playAndOpenPlayer(position));
    }

    private void showError() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    // Position of the lesson with this id in the current list, or -1 (also for null id).
    private int indexOfLesson(String id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < lessons.size(); i++) {
            if (id.equals(lessons.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    // Start playback from the tapped row and open the full Player.
    private void playAndOpenPlayer(int position) {
        playLesson(position, 0L);
        startActivity(new Intent(this, ListenPlayerActivity.class));
    }

    private void onLessonsLoaded(int level, List<LessonInfo> loadedLessons) {
        // Besides dropping stale courses, this avoids touching views after the activity is
        // finishing or destroyed.
        if (isFinishing() || isDestroyed() || level != pendingRequest) {
            return; // stale completion from an earlier course
        }
        if (loadedLessons.isEmpty()) {
            showError();
            return;
        }
        loadingView.setVisibility(View.GONE);
        lessons.clear();
        lessons.addAll(loadedLessons);
        adapter.notifyDataSetChanged();

        // A playlist from another course is reset.
        int listType = ListenService.getListType();
        // A negative list type is not treated as another course, so that playlist is kept.
        if (!ListenService.getPlaylist().isEmpty() && listType >= 0 && listType != level) {
            ListenService.reset(this);
        }

        // Re-sync the now-playing state and start continuous listening if it is switched on.
        updateNowPlaying(ListenService.getCurrentIndex(), ListenService.isPlaying());
        // maybeAutoPlay also checks autoPlayed, so a reload after it has already run starts
        // nothing.
        if (continuousCheckBox.isChecked() && !ListenService.isRunning()) {
            maybeAutoPlay();
        }
    }

    private void loadLessons(int level) {
        if (isFinishing() || isDestroyed() || level != pendingRequest) {
            return; // stale completion from an earlier course
        }
        // An empty id list for this level shows the retry view instead of loading.
        final List<String> entries = ContentLoader.getLessonsForLevel(App.tagLessonIds, level);
        if (entries.isEmpty()) {
            showError();
            return;
        }

        // The level is captured so that onLessonsLoaded can reject this result if another course
        // was requested meanwhile.
        LessonInfo.load(this, entries, loaded -> onLessonsLoaded(level, loaded));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen);

        loadingView = findViewById(R.id.pb_listen);
        errorView = findViewById(R.id.tv_listen_error);
        guestNowView = findViewById(R.id.guest_listen_now);
        guestNowTitle = findViewById(R.id.tv_guest_listen_now);
        guestToggleButton = findViewById(R.id.btn_guest_listen_toggle);
        guestProgress = findViewById(R.id.pie_guest_listen_toggle);
        continuousCheckBox = findViewById(R.id.cb_listen_continuous);

        findViewById(R.id.btn_listen_back).setOnClickListener(this::onBackClicked);
        guestNowView.setOnClickListener(this::onNowPlayingClicked);
        guestToggleButton.setOnClickListener(this::onGuestToggleClicked);
        errorView.setText(R.string.listen_retry);
        errorView.setOnClickListener(this::onRetryClicked);

        // Guest prompt only on a fresh open, not on recreation.
        if (savedInstanceState == null) {
            PromptScheduler.maybeShowPrompt(this, GuestOverlay.OverlayArea.LISTEN);
        }

        // Guests get the guest sub-title.
        if (!app.appComponent.isLoggedIn()) {
            ((TextView) findViewById(R.id.tv_listen_subtitle))
                    .setText(R.string.guest_listen_subtitle);
        }

        // Reflect the saved continuous-listening preference.
        continuousCheckBox.setChecked(app.appComponent.isListenContinuous());
        continuousCheckBox.setOnCheckedChangeListener(this::onContinuousChanged);

        listRecycler = findViewById(R.id.rv_listen);
        listRecycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        listRecycler.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The level picker takes precedence; otherwise reload if the course changed while away.
        if (LevelPickerDialog.show(
                this, app.appComponent, index -> reloadOnChange(index))) {
            return;
        }
        // pendingRequest starts at -1 and currentCourseIndex() is never below 0, so the first
        // resume always loads.
        if (currentCourseIndex() != pendingRequest) {
            reloadLessons();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener and poller are registered here and removed in onStop. The poller reposts
        // itself only while buffering, so one post is enough to redraw the current state.
        ListenService.setListener(playbackListener);
        handler.post(progressPoller);
    }

    @Override
    protected void onStop() {
        // Stops the poller before unregistering, so no callback reaches the views after the
        // activity stops.
        handler.removeCallbacks(progressPoller);
        ListenService.removeListener(playbackListener);
        super.onStop();
    }

    private static final class BannerHolder extends RecyclerView.ViewHolder {
        // Set when this row is bound to a lesson, so an async banner failure can ask
        // whether the row is still showing the same lesson.
        String lessonId;

        private final View row;
        private final ImageView banner;
        private final View stripe;
        private final TextView title;
        // Container of the play badge.
        private final View badgeSlot;
        private final PlayBadgeView badge;
        private final PieProgressView pie;

        BannerHolder(View item) {
            super(item);
            row = item.findViewById(R.id.listen_row);
            banner = item.findViewById(R.id.iv_listen_banner);
            stripe = item.findViewById(R.id.v_listen_stripe);
            title = item.findViewById(R.id.tv_listen_title);
            badgeSlot = item.findViewById(R.id.listen_badge_slot);
            badge = item.findViewById(R.id.badge_listen);
            pie = item.findViewById(R.id.pie_listen_row);
        }
    }

    private class Adapter extends RecyclerView.Adapter<BannerHolder> {
        // Payload values for partial rebinds: redraw just the pie or the badge without
        // touching the image (these never call Glide).
        static final String PAYLOAD_PIE = "pie";

        static final String PAYLOAD_BADGE = "badge";

        @Override
        public BannerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BannerHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_listen_banner, parent, false));
        }

        @Override
        public void onBindViewHolder(final BannerHolder holder, int position) {
            LessonInfo lesson = lessons.get(position);
            // Set before loadBanner, so a later asynchronous failure can tell whether this holder
            // was recycled to another lesson.
            holder.lessonId = lesson.id;

            // Force 4:1 banners: make the image box 1/4 of the width, and a square badge slot.
            int width = getListWidth();
            ViewGroup.LayoutParams p = holder.banner.getLayoutParams();
            if (p.height != width / 4) {
                p.height = width / 4;
                holder.banner.setLayoutParams(p);
            }
            ViewGroup.LayoutParams slotParams = holder.badgeSlot.getLayoutParams();
            if (slotParams.width != width / 4) {
                slotParams.width = width / 4;
                holder.badgeSlot.setLayoutParams(slotParams);
            }

            // The position is read at click time because the bound position can be stale.
            // NO_POSITION is ignored.
            holder.row.setOnClickListener(v -> onRowClicked(holder, v));
            holder.badge.setOnClickListener(this::onBadgeClicked);
            holder.title.setText(lesson.title);
            holder.stripe.setBackgroundColor(lesson.levelColor());
            loadBanner(holder, lesson);

            bindPlayingState(holder, position);
            bindPieProgress(holder, position);
        }

        @Override
        public void onBindViewHolder(final BannerHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) {
                // With no payload, the super call falls through to the full bind above, including
                // the image load.
                super.onBindViewHolder(holder, position, payloads);
                return;
            }
            // Partial rebind for a badge or pie change: redraw only those, so the banner
            // image isn't re-fetched.
            bindPlayingState(holder, position);
            bindPieProgress(holder, position);
        }

        @Override
        public int getItemCount() {
            return lessons.size();
        }

        // Show the play/pause badge only on the current lesson and reflect its play/pause state.
        private void bindPlayingState(BannerHolder holder, int position) {
            LessonInfo lesson = lessons.get(position);
            boolean isCurrent = currentLessonId != null && currentLessonId.equals(lesson.id);
            holder.badgeSlot.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            if (isCurrent) {
                holder.badge.setPlaying(playing);
                holder.badge.setContentDescription(getString(playing
                        ? R.string.guest_listen_pause : R.string.guest_listen_play));
            }
        }

        // Show the pie only on the row whose audio is buffering, and meter it.
        private void bindPieProgress(BannerHolder holder, int position) {
            // playingIndex is the buffering row kept by updateProgress, or the row just started by
            // playLesson.
            boolean isPlaying = position == playingIndex;
            holder.pie.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            if (isPlaying) {
                holder.pie.setProgress(ListenService.getPlaybackProgress());
            }
        }

        // Fallback row: the lesson's plain image with the title and stripe shown.
        private void bindImage(BannerHolder holder, LessonInfo lesson) {
            holder.title.setVisibility(View.VISIBLE);
            holder.stripe.setVisibility(View.VISIBLE);
            ((RequestBuilder) Glide.with(ListenActivity.this)
                    .load(lesson.image)
                    .centerCrop())
                    .into(holder.banner);
        }

        private void onRowClicked(BannerHolder holder, View v) {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                ListenActivity.this.onItemClick(adapterPosition);
            }
        }

        // The small badge plays/pauses without opening the full player.
        private void onBadgeClicked(View v) {
            ListenService.toggle(ListenActivity.this);
        }

        // Picks the banner URL: the catalog's choice once the lesson's assets are known,
        // none after an earlier failure, else the derived URL for the list width.
        private void loadBanner(final BannerHolder holder, final LessonInfo lesson) {
            // For example, widths of 1080 and 1000 prefer widescreen; 720 does not.
            boolean preferWidescreen = getListWidth() >= 1000;
            String firstUrl;
            // Known assets win even after a recorded failure, because failedBannerIds is consulted
            // only when the assets are unknown.
            if (lesson.assetsKnown()) {
                firstUrl = lesson.pickBanner(getListWidth());
            } else if (failedBannerIds.contains(lesson.id)) {
                firstUrl = null;
            } else {
                firstUrl = lesson.bannerUrl(preferWidescreen);
            }

            // No URL: bindImage shows the plain image together with the title and stripe.
            if (firstUrl == null) {
                bindImage(holder, lesson);
                return;
            }
            // Title and stripe stay hidden while a banner is used; a failed load falls back
            // to bindImage, which shows them.
            holder.title.setVisibility(View.GONE);
            holder.stripe.setVisibility(View.GONE);

            ((RequestBuilder) Glide.with(ListenActivity.this)
                    .load(firstUrl)
                    .centerCrop())
                    .listener(new RequestListener<Drawable>() {
                        private void refreshIfCurrent() {
                            // The holder may have been rebound to another lesson before this runs;
                            // in that case, or once the activity is going away, it does nothing.
                            if (!lesson.id.equals(holder.lessonId)
                                    || isFinishing() || isDestroyed()) {
                                return;
                            }
                            bindImage(holder, lesson);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            // Later binds of this lesson go straight to bindImage without retrying
                            // the URL.
                            failedBannerIds.add(lesson.id);
                            // Posted so the fallback bind runs through the banner view's queue
                            // rather than inside this callback.
                            holder.banner.post(this::refreshIfCurrent);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.banner);
        }
    }

    /*
     ********* UI element actions ********
     */

    private void onBackClicked(View v) {
        finish();
    }

    // Open the full Player screen.
    private void onNowPlayingClicked(View v) {
        startActivity(new Intent(this, ListenPlayerActivity.class));
    }

    // Toggle play/pause of the guest "now playing" lesson without opening the player.
    private void onGuestToggleClicked(View v) {
        ListenService.toggle(this);
    }

    // Retry after a failed load.
    private void onRetryClicked(View v) {
        // The preload is started before the reload, so the reload's ContentLoader.whenLoaded waits
        // for the fresh content.
        ContentLoader.preload(this);
        reloadLessons();
    }

    private void onContinuousChanged(CompoundButton buttonView, boolean isChecked) {
        app.appComponent.setListenContinuous(isChecked);
        // maybeAutoPlay runs once per activity; unchecking and checking again after it has run
        // starts nothing.
        if (isChecked && !ListenService.isRunning()) {
            maybeAutoPlay();
        }
    }

    private void scrollToPosition(int pos) {
        listRecycler.scrollToPosition(pos);
    }
}
