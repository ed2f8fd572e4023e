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

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.a4_2;
import com.google.android.exoplayer2.c3_2;
import com.google.android.exoplayer2.d2_2;
import com.google.android.exoplayer2.d3_2;
import com.google.android.exoplayer2.f3_2;
import com.google.android.exoplayer2.f4;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.o_2;
import com.google.android.exoplayer2.s3_2;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.t1_2;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.AppCache;
import llc.chinesepod.android.utils.Logger;

import q4.m_2;

import s4.q_2;

import u4.s0_2;

import v4.a0_2;

/**
 * Plays the HLS stream whose address is in AppCache.selectedKey. The activity closes itself in
 * three cases: when there is no address, when setup hits a null, and when playback reports state
 * 4.
 */
public class CoverFeatureVideoActivity extends BaseActivity {

    @BindView(R.id.video_view)
    PlayerView video_view;
    @BindView(R.id.btn_close)
    ImageButton btn_close;
    @BindView(R.id.contentView)
    CoordinatorLayout contenView;
    /**
     * Built in initPlayer and released in onDestroy.
     */
    private s3_2 player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_feature_video);
        ButterKnife.bind(this);

        btn_close.setOnClickListener(this::onCloseClicked);

        // Stop other playback before the video starts
        if(DatabaseProvider.getPlayer() != null) {
            if(DatabaseProvider.getPlayer().isPlaying()) {
                DatabaseProvider.getPlayer().setPlaying(false);
            }
        }

        // Must run after ButterKnife.bind, because initPlayer hands the player to video_view.
        initPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Builds the player, attaches it to video_view, then loads AppCache.selectedKey as an HLS
     * source. A null or empty key shows a toast and finishes without loading anything.
     */
    private void initPlayer() {

        try {
            m_2 videoTrackSelectionFactory = new m_2(this);
            k_2 trackSelector = new k_2();
            player = new s3_2.a_2(this)
                    .d(videoTrackSelectionFactory)
                    .c(trackSelector)
                    .a();
            // Attached before the key is checked, so video_view holds the player on both branches
            // below.
            video_view.setPlayer(player);

            // Null and empty keys both take the failure branch. Any other string is parsed as a
            // URI with no further checks.
            if (AppCache.selectedKey != null && !AppCache.selectedKey.isEmpty()) {
                Uri uri =  Uri.parse(AppCache.selectedKey);
                String userAgent = s0_2.q0(this, "exoplayer-codelab");

                com.google.android.exoplayer2.upstream.d_2 mediaDataSourceFactory =
                        new com.google.android.exoplayer2.upstream.d_2(
                                this,
                                userAgent,
                                new q_2.b_2(this).a()
                        );

                HlsMediaSource mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .c(t1_2.e(Uri.parse(AppCache.selectedKey)));

                player.x0(mediaSource, true, false);
                player.D(true);

                // Most callbacks forward to the f3_2 defaults and a few are left empty. Only W
                // acts on an event.
                player.G(new d3_2.d_2() {
                    @Override
                    public void A(int i) {
                        f3_2.p(this, i);
                    }

                    @Override
                    public void B(boolean b) {

                    }

                    @Override
                    public void C(int i) {

                    }

                    @Override
                    public void E(f4 value) {
                        f3_2.B(this, value);
                    }

                    @Override
                    public void F(boolean b) {
                        f3_2.g(this, b);
                    }

                    @Override
                    public void G(PlaybackException e) {
                        f3_2.q(this, e);
                    }

                    @Override
                    public void H(d3_2.b_2 b) {
                        f3_2.a(this, b);
                    }

                    @Override
                    public void K(a4_2 value, int i) {
                        f3_2.A(this, value, i);
                    }

                    @Override
                    public void L(int i) {
                        f3_2.o(this, i);
                    }

                    @Override
                    public void N(o_2 value) {
                        f3_2.d(this, value);
                    }

                    @Override
                    public void P(d2_2 value) {
                        f3_2.k(this, value);
                    }

                    @Override
                    public void Q(boolean b) {

                    }

                    @Override
                    public void R(d3_2 player, d3_2.c_2 events) {
                        f3_2.f(this, player, events);
                    }

                    @Override
                    public void V(int i, boolean b) {
                        f3_2.e(this, i, b);
                    }

                    @Override
                    public void W(boolean playWhenReady, int playbackState) {
                        // On state 4 the player is released and the activity finishes. Every other
                        // state is ignored here.
                        if(playbackState == 4) {
                            player.release();
                            finish();
                        }
                    }

                    @Override
                    public void a0() {
                        f3_2.v(this);
                    }

                    @Override
                    public void b(boolean b) {
                        f3_2.y(this, b);
                    }

                    @Override
                    public void b0(t1_2 item, int i) {
                        f3_2.j(this, item, i);
                    }

                    @Override
                    public void f(g4.f_2 value) {
                        f3_2.b(this, value);
                    }

                    @Override
                    public void g0(boolean b, int i) {
                        f3_2.m(this, b, i);
                    }

                    @Override
                    public void h0(int i, int i1) {
                        f3_2.z(this, i, i1);
                    }

                    @Override
                    public void k0(PlaybackException e) {
                        f3_2.r(this, e);
                    }

                    @Override
                    public void l(n3.a_2 value) {
                        f3_2.l(this, value);
                    }

                    @Override
                    public void m(List list) {
                        f3_2.c(this, list);
                    }

                    @Override
                    public void m0(boolean b) {
                        f3_2.h(this, b);
                    }

                    @Override
                    public void o(int i) {

                    }

                    @Override
                    public void u(c3_2 value) {

                    }

                    @Override
                    public void v(a0_2 value) {
                        f3_2.C(this, value);
                    }

                    @Override
                    public void z(d3_2.e_2 oldValue, d3_2.e_2 newValue, int i) {
                        f3_2.u(this, oldValue, newValue, i);
                    }
                });

            } else {
                // The message asks for a retry because this branch is reached only when no video
                // key is set.
                Toast.makeText(this, "Loading video failed, please try again",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (NullPointerException e) {
            Logger.printLog(e, Log.ERROR, "", "");
            Toast.makeText(this, "Loading video failed",
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
