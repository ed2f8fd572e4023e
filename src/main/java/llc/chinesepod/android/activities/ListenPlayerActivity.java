package llc.chinesepod.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Locale;

import llc.chinesepod.android.R;
import llc.chinesepod.android.service.ListenService;
import llc.chinesepod.android.utils.LessonInfo;

/**
 * The full player of continuous listening: the lesson ListenService is on, its position, and
 * previous, play/pause, next and stop. Opened from ListenActivity and from the service's
 * notification. All state is read from ListenService's static getters; changes arrive through its
 * listener while this screen is started, and the position is polled twice a second.
 */
public class ListenPlayerActivity extends BaseActivity {

    /**
     * The service's own notification actions. Previous and stop are sent as these, so they behave
     * exactly as in the notification: previous restarts a lesson past its first 3 s, and stop
     * saves the position for a later resume.
     */
    private static final String ACTION_PREVIOUS = "listen_previous";
    private static final String ACTION_STOP = "listen_stop";

    private final ListenService.Listener playbackListener = this::onPlaybackChanged;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private View playerView;
    private TextView emptyView;
    private ImageView imageView;
    private ProgressBar bufferingView;
    private View stripeView;
    private TextView titleText;
    private TextView levelText;
    private TextView indexText;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private ImageButton toggleButton;

    /** Lesson whose image is shown, so the image is only loaded again when the lesson changes. */
    private String shownLessonId;
    /** While the user drags the seek bar, polling leaves it alone. */
    private boolean seeking;

    private final Runnable positionPoller = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_player);
        setRootView(findViewById(R.id.listen_player_root));

        playerView = findViewById(R.id.ll_listen_player);
        emptyView = findViewById(R.id.tv_listen_player_empty);
        imageView = findViewById(R.id.iv_listen_player_image);
        bufferingView = findViewById(R.id.pb_listen_player_buffering);
        stripeView = findViewById(R.id.v_listen_player_stripe);
        titleText = findViewById(R.id.tv_listen_player_title);
        levelText = findViewById(R.id.tv_listen_player_level);
        indexText = findViewById(R.id.tv_listen_player_index);
        seekBar = findViewById(R.id.sb_listen_player);
        positionText = findViewById(R.id.tv_listen_player_position);
        durationText = findViewById(R.id.tv_listen_player_duration);
        toggleButton = findViewById(R.id.btn_listen_player_toggle);

        findViewById(R.id.btn_listen_player_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_listen_player_previous).setOnClickListener(this::onPreviousClick);
        toggleButton.setOnClickListener(this::onToggleClick);
        findViewById(R.id.btn_listen_player_next).setOnClickListener(this::onNextClick);
        findViewById(R.id.btn_listen_player_stop).setOnClickListener(this::onStopClick);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    positionText.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                ListenService.seekTo(bar.getProgress());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // setListener reports the current state at once, which draws the screen.
        ListenService.setListener(playbackListener);
        handler.post(positionPoller);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(positionPoller);
        ListenService.removeListener(playbackListener);
        super.onStop();
    }

    private void onPlaybackChanged(int index, boolean isPlaying) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        LessonInfo lesson = ListenService.getCurrentLesson();
        if (lesson == null) {
            // Nothing playing and nothing saved to resume.
            shownLessonId = null;
            playerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        playerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        titleText.setText(lesson.title);
        levelText.setText(lesson.level);
        levelText.setVisibility(lesson.level == null || lesson.level.isEmpty() ? View.GONE : View.VISIBLE);
        stripeView.setBackgroundColor(lesson.levelColor());
        indexText.setText(String.format(Locale.US, "%d / %d",
                ListenService.getCurrentIndex() + 1, ListenService.getPlaylist().size()));
        if (!java.util.Objects.equals(lesson.id, shownLessonId)) {
            shownLessonId = lesson.id;
            Glide.with(this)
                    .load(lesson.image)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .centerCrop()
                    .into(imageView);
        }

        // Buffering counts as playing, as in the notification's button.
        boolean playing = isPlaying || ListenService.isActive();
        toggleButton.setImageResource(playing
                ? R.drawable.ic_pause_white_padded_48px
                : R.drawable.ic_play_arrow_white_padded_48px);
        toggleButton.setContentDescription(getString(playing
                ? R.string.guest_listen_pause : R.string.guest_listen_play));
        updatePosition();
    }

    /** Seek bar, times and the buffering spinner, from the service's player. */
    private void updatePosition() {
        bufferingView.setVisibility(ListenService.isBuffering() ? View.VISIBLE : View.GONE);
        if (seeking) {
            return;
        }
        long duration = ListenService.getDuration();
        long position = ListenService.getPlaybackPosition();
        // An unknown duration (C.TIME_UNSET) is negative.
        if (duration > 0) {
            seekBar.setEnabled(ListenService.isRunning());
            seekBar.setMax((int) duration);
            seekBar.setProgress((int) Math.min(position, duration));
            durationText.setText(formatTime(duration));
        } else {
            seekBar.setEnabled(false);
            seekBar.setMax(1);
            seekBar.setProgress(0);
            durationText.setText("--:--");
        }
        positionText.setText(formatTime(Math.max(0, position)));
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Sends one of the service's actions. Like the service's own controls, it does nothing when
     * the service is not running, so a tap never starts it without a playlist.
     */
    private void sendServiceAction(String action) {
        if (ListenService.isRunning()) {
            startService(new Intent(this, ListenService.class).setAction(action));
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onPreviousClick(View v) {
        sendServiceAction(ACTION_PREVIOUS);
    }

    private void onToggleClick(View v) {
        if (ListenService.isRunning()) {
            ListenService.toggle(this);
            return;
        }
        // Stopped (from here or the notification): play again from the saved spot.
        int index = ListenService.getCurrentIndex();
        if (index >= 0 && !ListenService.getPlaylist().isEmpty()) {
            ListenService.start(this, ListenService.getPlaylist(), index, ListenService.getSavedPosition(index));
        }
    }

    private void onNextClick(View v) {
        ListenService.next(this);
    }

    private void onStopClick(View v) {
        sendServiceAction(ACTION_STOP);
        finish();
    }
}
