/*
 * Plays one HLS video full screen; the video's address is read from AppCache.selectedKey. onCreate
 * binds the views, wires the close button and pauses the app-wide player if it is playing, then
 * initPlayer builds an ExoPlayer, attaches it to the PlayerView and starts the stream at once. The
 * activity ends in one of three ways: through the close button; when the stream reaches its end,
 * which the listener answers by releasing the player and finishing; or, during setup, on a missing
 * address or a NullPointerException, either of which shows a toast and finishes. onDestroy
 * releases the player this activity created.
 */
package llc.chinesepod.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.AppCache;
import llc.chinesepod.android.utils.LoggerKt;

public class CoverFeatureVideoActivity extends BaseActivity {

    @BindView(R.id.video_view)
    PlayerView video_view;
    @BindView(R.id.btn_close)
    ImageButton btn_close;
    @BindView(R.id.contentView)
    CoordinatorLayout contenView;
    /**
     * Created in initPlayer, which onCreate calls, and released in onDestroy and on reaching the
     * end of the stream.
     */
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_feature_video);
        // Binding must come after setContentView, because the views are looked up in the layout
        // that call inflates.
        ButterKnife.bind(this);

        // Closing only finishes the activity; onDestroy then releases the player.
        btn_close.setOnClickListener(this::onCloseClicked);

        // Stop other playback before the video starts
        if(app.getPlayer() != null) {
            if(app.getPlayer().isPlaying()) {
                // The shared player is only paused here; nothing in this activity resumes it
                // later.
                app.getPlayer().setPlayWhenReady(false);
            }
        }

        initPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ExoPlayer built in initPlayer, which frees its decoders and loading
        // resources.
        player.release();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Builds the player, points it at AppCache.selectedKey and starts playback. The whole setup is
     * wrapped so that a NullPointerException ends the activity with a toast instead of
     * propagating.
     */
    private void initPlayer() {

        try {
            // Despite the variable names, the first object is the track selector, which chooses
            // the tracks to render, and the second is the load control, which decides how much
            // media to buffer; the builder receives both.
            DefaultTrackSelector videoTrackSelectionFactory = new DefaultTrackSelector(this);
            DefaultLoadControl trackSelector = new DefaultLoadControl();
            player = new SimpleExoPlayer.Builder(this)
                    .setTrackSelector(videoTrackSelectionFactory)
                    .setLoadControl(trackSelector)
                    .build();
            video_view.setPlayer(player);

            // A null or empty key takes the else branch, which shows a toast and finishes without
            // preparing the player.
            if (AppCache.selectedKey != null && !AppCache.selectedKey.isEmpty()) {
                Uri uri =  Uri.parse(AppCache.selectedKey);
                // ExoPlayer builds the user agent from the given name, the app's version and the
                // Android version, and sends it with each HTTP request for the stream.
                String userAgent = Util.getUserAgent(this, "exoplayer-codelab");

                // The data source factory handles both network and local URIs and reports transfer
                // speed to the bandwidth meter, which adaptive HLS playback can use to choose a
                // variant.
                com.google.android.exoplayer2.upstream.DefaultDataSourceFactory mediaDataSourceFactory =
                        new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(
                                this,
                                userAgent,
                                new DefaultBandwidthMeter.Builder(this).build()
                        );

                // The HLS factory reads the URI as a playlist, so the key has to point to an HLS
                // manifest rather than to a plain media file.
                HlsMediaSource mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(AppCache.selectedKey)));

                // prepare(source, true, false) resets the position to the start but keeps the
                // player's state; setPlayWhenReady(true) then starts playback as soon as enough
                // media is buffered.
                player.prepare(mediaSource, true, false);
                player.setPlayWhenReady(true);

                // Most callbacks forward to the Player.Listener defaults and a few are left empty.
                // Only onPlayerStateChanged acts on an event.
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackSuppressionReasonChanged(int i) {
                        Player.Listener.super.onPlaybackSuppressionReasonChanged(i);
                    }

                    @Override
                    public void onLoadingChanged(boolean b) {

                    }

                    @Override
                    public void onPositionDiscontinuity(int i) {

                    }

                    @Override
                    public void onTracksChanged(Tracks value) {
                        Player.Listener.super.onTracksChanged(value);
                    }

                    @Override
                    public void onIsLoadingChanged(boolean b) {
                        Player.Listener.super.onIsLoadingChanged(b);
                    }

                    @Override
                    public void onPlayerError(PlaybackException e) {
                        Player.Listener.super.onPlayerError(e);
                    }

                    @Override
                    public void onAvailableCommandsChanged(Player.Commands b) {
                        Player.Listener.super.onAvailableCommandsChanged(b);
                    }

                    @Override
                    public void onTimelineChanged(Timeline value, int i) {
                        Player.Listener.super.onTimelineChanged(value, i);
                    }

                    @Override
                    public void onPlaybackStateChanged(int i) {
                        Player.Listener.super.onPlaybackStateChanged(i);
                    }

                    @Override
                    public void onDeviceInfoChanged(DeviceInfo value) {
                        Player.Listener.super.onDeviceInfoChanged(value);
                    }

                    @Override
                    public void onMediaMetadataChanged(MediaMetadata value) {
                        Player.Listener.super.onMediaMetadataChanged(value);
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean b) {

                    }

                    @Override
                    public void onEvents(Player player, Player.Events events) {
                        Player.Listener.super.onEvents(player, events);
                    }

                    @Override
                    public void onDeviceVolumeChanged(int i, boolean b) {
                        Player.Listener.super.onDeviceVolumeChanged(i, b);
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // On STATE_ENDED the player is released and the activity finishes. Every
                        // other state is ignored here.
                        if(playbackState == Player.STATE_ENDED) {
                            // Releasing here frees the decoders as soon as the video ends; finish
                            // then leads to onDestroy, which also releases this player.
                            player.release();
                            finish();
                        }
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                        Player.Listener.super.onRenderedFirstFrame();
                    }

                    @Override
                    public void onSkipSilenceEnabledChanged(boolean b) {
                        Player.Listener.super.onSkipSilenceEnabledChanged(b);
                    }

                    @Override
                    public void onMediaItemTransition(MediaItem item, int i) {
                        Player.Listener.super.onMediaItemTransition(item, i);
                    }

                    @Override
                    public void onCues(CueGroup value) {
                        Player.Listener.super.onCues(value);
                    }

                    @Override
                    public void onPlayWhenReadyChanged(boolean b, int i) {
                        Player.Listener.super.onPlayWhenReadyChanged(b, i);
                    }

                    @Override
                    public void onSurfaceSizeChanged(int i, int i1) {
                        Player.Listener.super.onSurfaceSizeChanged(i, i1);
                    }

                    @Override
                    public void onPlayerErrorChanged(PlaybackException e) {
                        Player.Listener.super.onPlayerErrorChanged(e);
                    }

                    @Override
                    public void onMetadata(Metadata value) {
                        Player.Listener.super.onMetadata(value);
                    }

                    @Override
                    public void onCues(List list) {
                        Player.Listener.super.onCues(list);
                    }

                    @Override
                    public void onIsPlayingChanged(boolean b) {
                        Player.Listener.super.onIsPlayingChanged(b);
                    }

                    @Override
                    public void onRepeatModeChanged(int i) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters value) {

                    }

                    @Override
                    public void onVideoSizeChanged(VideoSize value) {
                        Player.Listener.super.onVideoSizeChanged(value);
                    }

                    @Override
                    public void onPositionDiscontinuity(Player.PositionInfo oldValue, Player.PositionInfo newValue, int i) {
                        Player.Listener.super.onPositionDiscontinuity(oldValue, newValue, i);
                    }
                });

            } else {
                // The key was null or empty, so nothing was prepared; the user sees a short
                // message and returns to the previous screen.
                Toast.makeText(this, "Loading video failed, please try again",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (NullPointerException e) {
            // The exception is logged at Log.ERROR level before the user sees the shorter toast.
            LoggerKt.printLog(e, Log.ERROR, "", "");
            Toast.makeText(this, "Loading video failed",
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
