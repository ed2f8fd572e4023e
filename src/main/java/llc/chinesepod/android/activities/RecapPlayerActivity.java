/*
 * Loads a recap by the id passed in the intent, then plays its audio with ExoPlayer while showing
 * one slide at a time. One main-thread handler runs a 250 ms loop that moves the seek bar and time
 * readout and switches slides. The same handler fades the controls and back button out three
 * seconds after they appear, but only while audio plays. startPlayer needs detail set first. A
 * failed load or playback error shows a tappable error that restarts the whole load.
 */
package llc.chinesepod.android.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.util.Locale;

import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.Recap;
import llc.chinesepod.android.utils.UsageTracker;

// Plays a recap's audio and shows its slides, picked by timestamp or spread evenly for numbered recaps.
public class RecapPlayerActivity extends BaseActivity {

    /**
     * Runs both the progress loop and the auto-hide task on the main thread; onDestroy clears
     * every pending post from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null until the first successful load; updateProgress and showSlide return early while it is
     * null.
     */
    private Recap.Detail detail;
    private ExoPlayer player;

    private ImageView slideView;
    private ImageView slideBackView;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageButton toggleButton;
    private View progressView;
    private TextView errorText;
    private View controlsView;
    private View backButton;

    /**
     * Index of the slide now in slideView, or -1 before any is shown; updateProgress reloads only
     * when its target differs from this.
     */
    private int currentSlide = -1;
    /**
     * True while the user drags the seek bar, so the progress loop stops overwriting the thumb and
     * the controls are not auto-hidden.
     */
    private boolean seeking;

    /**
     * Fires three seconds after the controls are shown and rechecks playing and dragging at that
     * moment, since either may have changed since it was posted.
     */
    private final Runnable hideControlsTask = () -> {
        if (player != null && player.isPlaying() && !seeking) {
            setControlsVisible(false);
        }
    };

    /**
     * Reposts itself every 250 ms until removed; startPlayer removes it before posting again so a
     * retry does not leave two loops running.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recap_player);

        UsageTracker.recordCount(this, "recap");

        slideView = findViewById(R.id.iv_recap_slide);
        slideBackView = findViewById(R.id.iv_recap_slide_back);
        seekBar = findViewById(R.id.sb_recap);
        timeText = findViewById(R.id.tv_recap_time);
        toggleButton = findViewById(R.id.btn_recap_toggle);
        progressView = findViewById(R.id.pb_recap_player);
        errorText = findViewById(R.id.tv_recap_player_error);
        controlsView = findViewById(R.id.recap_controls);
        backButton = findViewById(R.id.btn_recap_player_back);

        slideView.setOnClickListener(v -> onSlideClick());
        backButton.setOnClickListener(v -> onBackClick());
        findViewById(R.id.btn_recap_back10).setOnClickListener(v -> onRewindClick());
        findViewById(R.id.btn_recap_fwd10).setOnClickListener(v -> onForwardClick());
        toggleButton.setOnClickListener(v -> onToggleClick());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Follow the drag with the time readout; actual seek happens on release.
                if (fromUser) {
                    updateTimeText(progress, sb.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // Releasing the thumb seeks to the dragged millisecond position, then shows the
                // controls again, which also restarts the hide timer.
                seeking = false;
                if (player != null) {
                    player.seekTo(sb.getProgress());
                }
                setControlsVisible(true);
            }
        });
        errorText.setOnClickListener(v -> onErrorRetryClick());

        loadRecap();
    }

    @Override
    protected void onDestroy() {
        // Drop queued progress and hide tasks before releasing, so none runs against a released
        // player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reload the current slide's image for the new orientation and clear the back image.
        int shown = currentSlide;
        // Resetting to -1 makes showSlide skip copying the old-orientation image into the back
        // view and forces a reload even for the same index.
        currentSlide = -1;
        slideBackView.setImageDrawable(null);
        if (shown >= 0) showSlide(shown);
    }

    private void loadRecap() {
        errorText.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        String recapId = getIntent().getStringExtra("recap_id");
        // Without a recap id there is nothing to load, so the activity closes.
        if (recapId == null) {
            finish();
            return;
        }
        // onDetailLoaded receives the result, where null means the load failed.
        Recap.fetchDetail(recapId, this::onDetailLoaded);
    }

    private void onDetailLoaded(Recap.Detail loaded) {
        // The load may finish after the user has left, so views are not touched then.
        if (isFinishing() || isDestroyed()) return;
        if (loaded == null) {
            progressView.setVisibility(View.GONE);
            // Tapping this error text calls loadRecap again.
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        detail = loaded;
        startPlayer();
    }

    private void startPlayer() {
        // A retry after an error replaces the previous player and its progress updates.
        if (player != null) {
            player.release();
        }
        handler.removeCallbacks(progressTask);
        // The true flag on the audio attributes lets the player manage audio focus itself; the
        // noisy-audio option pauses playback when output switches away from headphones.
        player = new ExoPlayer.Builder(this).setWakeMode(2).setHandleAudioBecomingNoisy(true).setAudioAttributes(
                        new com.google.android.exoplayer2.audio.AudioAttributes.Builder().setUsage(1).setContentType(1).build(),
                        true)
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                progressView.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Ready or ended.
                if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                    // Other states, such as buffering, leave the spinner as it is.
                    progressView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Show controls in whichever new state we land on, and switch the play icon.
                setControlsVisible(true);
                toggleButton.setImageResource(isPlaying ? R.drawable.ic_pause_white_padded_48px
                        : R.drawable.ic_play_arrow_white_padded_48px);
                toggleButton.setContentDescription(getString(
                        isPlaying ? R.string.guest_listen_pause : R.string.guest_listen_play));
            }
        });
        player.setMediaItem(MediaItem.fromUri(detail.audio));
        player.prepare();
        player.play();

        // The first slide shows at once, before the duration is known; the progress loop takes
        // over from there.
        showSlide(0);
        handler.post(progressTask);
    }

    private void updateProgress() {
        if (player == null || detail == null) return;
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        // -9223372036854775807L marks an unknown duration.
        if (dur != -9223372036854775807L && dur > 0 && !seeking) {
            // The seek bar works in milliseconds, so max and progress are the raw positions cast
            // to int.
            seekBar.setMax((int) dur);
            seekBar.setProgress((int) pos);
            seekBar.setSecondaryProgress((int) player.getBufferedPosition());
            updateTimeText(pos, dur);
        }

        int target;
        if (detail.numbered) {
            // Numbered recaps spread the slides evenly over the audio.
            if (dur == -9223372036854775807L || dur <= 0) {
                // Until the duration is known, numbered recaps stay on slide 0.
                target = 0;
            } else {
                // With 5 slides and a 100000 ms duration, position 45000 gives 45000*5/100000 = 2;
                // at the very end the result 5 is capped to 4.
                target = (int) Math.min(detail.slides.size() - 1, pos * detail.slides.size() / dur);
            }
        } else {
            // Picks the last slide in list order whose start second is at or before now, e.g.
            // times 0, 10, 30 at 15500 ms give posSec 15 and slide 1.
            int posSec = (int) (pos / 1000);
            target = 0;
            for (int i = 0; i < detail.slides.size(); i++) {
                if (detail.slides.get(i).time <= posSec) {
                    target = i;
                }
            }
        }
        if (target != currentSlide) {
            showSlide(target);
        }
    }

    private void showSlide(int index) {
        if (detail == null || detail.slides.isEmpty()) return;
        // Out-of-range indexes are clamped, e.g. 7 with five slides shows slide 4.
        index = Math.max(0, Math.min(detail.slides.size() - 1, index));
        // Move the previous slide's image to the back view; there is none before the first slide.
        if (currentSlide >= 0 && slideView.getDrawable() != null) {
            slideBackView.setImageDrawable(slideView.getDrawable());
        }
        currentSlide = index;
        Recap.Slide slide = detail.slides.get(index);
        // Glide replaces any load still pending on slideView, so quick slide changes end on the
        // latest image.
        Glide.with(this).load(pickSlideImage(slide)).fitCenter().into(slideView);
        // Preload the next two slides.
        for (int i = index + 1; i <= index + 2 && i < detail.slides.size(); i++) {
            // Preloads use the current orientation, the same choice the shown slide uses.
            Glide.with(this).load(pickSlideImage(detail.slides.get(i))).preload();
        }
    }

    private String pickSlideImage(Recap.Slide slide) {
        return isLandscape() ? slide.landscape : slide.portrait;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // Tapping the slide toggles the controls and the back button.
    private void onSlideClick() {
        // Shows the controls if they are mostly faded out, e.g. alpha 0.3 partway through a
        // fade-out, and hides them otherwise.
        setControlsVisible(controlsView.getAlpha() < 0.5f);
    }

    private void onBackClick() {
        finish();
    }

    private void onRewindClick() {
        seekBy(-10_000);
    }

    private void onForwardClick() {
        seekBy(10_000);
    }

    private void onToggleClick() {
        if (player == null) return;
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            // Ended recaps replay from the top when play is tapped again.
            player.seekTo(0);
        }
        // After the seek to 0 an ended player is not playing, so this falls through to play().
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    private void onErrorRetryClick() {
        loadRecap();
    }

    /**
     * Runs when a fade ends; only after a fade-out is the view made INVISIBLE, which keeps its
     * layout space.
     */
    private static void hideView(boolean visibility, View view) {
        if (!visibility) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void setControlsVisible(boolean visible) {
        // Cancelling any earlier hide timer gives each show a fresh three seconds.
        handler.removeCallbacks(hideControlsTask);
        float toAlpha = visible ? 1f : 0f;
        for (View due : new View[] {controlsView, backButton}) {
            // Cancelling the running fade also drops its end action, so a fade-out cut short
            // cannot later set the view INVISIBLE.
            due.animate().cancel();
            if (visible) {
                // An INVISIBLE view would not appear while fading in, so it is made visible first.
                due.setVisibility(View.VISIBLE);
            }
            due.animate().alpha(toAlpha).setDuration(250)
                    .withEndAction(() -> hideView(visible, due)).start();
        }
        // Auto-hide only while playing.
        if (visible && player != null && player.isPlaying()) {
            handler.postDelayed(hideControlsTask, 3000);
        }
    }

    private void seekBy(long deltaMs) {
        if (player == null) return;
        long duration = player.getDuration();
        // From 5000 ms, rewinding 10000 clamps to 0 rather than -5000.
        long target = Math.max(0, player.getCurrentPosition() + deltaMs);
        // With an unknown duration there is no upper bound, and the player handles the target.
        if (duration != -9223372036854775807L) {
            target = Math.min(duration, target);
        }
        player.seekTo(target);
        // Refreshes the bar and slide at once instead of waiting up to 250 ms for the loop.
        updateProgress();
        setControlsVisible(true);
    }

    private void updateTimeText(long posMs, long durMs) {
        // 125000 ms shows as 2:05; minutes do not roll into hours, so 3725000 ms shows as 62:05.
        timeText.setText(String.format(Locale.US, "%d:%02d / %d:%02d",
                posMs / 60000, (posMs / 1000) % 60,
                durMs / 60000, (durMs / 1000) % 60));
    }
}
