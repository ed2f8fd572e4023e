/*
 * Runs the app's four-tab main screen and a draggable floating mini player for the lesson that the
 * shared application object is playing. onCreate binds views, starts the in-app update check,
 * reads the screen size, builds the tab bar over a ViewPager and loads decks when online. onResume
 * registers with EventBus and, when online, fetches remote text and the intro video. onPostResume
 * attaches the shared LessonPlayer to the floating player's controls, and onTouch drags, expands,
 * collapses or closes that floating view. Play and pause changes go out as a PlayPauseEvent, and
 * an UpdateMainActivityEvent coming back reruns onPostResume.
 */
package llc.chinesepod.android.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.warkiz.widget.IndicatorSeekBar;

import devlight.io.library.ntb.NavigationTabBar;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import app.player.LessonPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.events.PlayPauseEvent;
import llc.chinesepod.android.events.UpdateMainActivityEvent;
import llc.chinesepod.android.fragments.DecksScreenFragment;
import llc.chinesepod.android.fragments.HomeScreenFragment;
import llc.chinesepod.android.fragments.LessonsScreenFragment;
import llc.chinesepod.android.fragments.NotifyUpgradeFragment;
import llc.chinesepod.android.fragments.PlaylistsScreenFragment;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.CustomViewPager;
import llc.chinesepod.android.models.chinesepod.IntroVideo;
import llc.chinesepod.android.models.chinesepod.decks.Deck;
import llc.chinesepod.android.utils.AppCache;
import llc.chinesepod.android.utils.PromptScheduler;
import llc.chinesepod.android.utils.SignupViews;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.GuestOverlay;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The activity is its own touch listener so that the floating player view, wired in onCreate,
 * sends its drags and taps to onTouch.
 */
public class MainActivity extends BaseActivity implements
        View.OnTouchListener {

    private final String TAG = MainActivity.class.getSimpleName();
    @BindView(R.id.vp_horizontal_ntb)
    CustomViewPager vp_horizontal_ntb;
    @BindView(R.id.ntb_horizontal)
    NavigationTabBar navigationTabBar;

    @BindView(R.id.minimize_button)
    ImageButton minimize_button;

    private boolean pipMoved;
    /**
     * Queried for network state in onCreate and onResume; deck, remote text and intro video loads
     * are skipped when it reports no connection.
     */
    ConnectivityInteractor accountInteractor;
    @BindView(R.id.pip)
    public View pipView;
    @BindView(R.id.surface_view)
    public SurfaceView surfaceView;
    @BindView(R.id.pipMini)
    public View pipMini;
    @BindView(R.id.pipMax)
    public View pipMax;
    @BindView(R.id.play_button)
    public ImageButton play_button;

    @BindView(R.id.fab_close)
    FloatingActionButton fab_close;


    @BindView(R.id.video_frame)
    AspectRatioFrameLayout video_frame;
    @BindView(R.id.pipMaxImage)
    ImageView pipMaxImage;
    @BindView(R.id.pipMiniImg)
    public ImageView pipMiniImg;
    @BindView(R.id.pipTitle)
    TextView pipTitle;
    private ViewGroup rootView;
    /**
     * Largest movement in pixels, on each axis, for which a held touch still counts as stationary;
     * isTapWithinSlop compares against it.
     */
    private int touchSlop = 10;
    public
    @BindView(R.id.backward_button)
    ImageButton backward_button;
    public
    @BindView(R.id.forward_button)
    ImageButton forward_button;
    @BindView(R.id.seekbar)
    public IndicatorSeekBar seekbar;

    /**
     * Assigned only in onPostResume, and only when app.playerCreated is true; the playback
     * handlers below read it directly.
     */
    private LessonPlayer player;

    /**
     * Wall-clock time of the last ACTION_DOWN; onTouch measures against it to tell a quick tap
     * (under 200 ms) from a long hold (over 2000 ms).
     */
    private long touchDownTime;
    /**
     * Touch position relative to the dragged view at ACTION_DOWN, used only to check whether a
     * hold has stayed still.
     */
    private float touchDownX;
    private float touchDownY;

    /**
     * Distance from the finger's raw screen position to the view's left and top margins at
     * ACTION_DOWN; subtracting it during ACTION_MOVE keeps the view from jumping. Example: margin
     * 100 and finger at raw X 160 give an offset of 60, so moving to raw X 200 sets the margin to
     * 140.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    @BindView(R.id.main_content)
    CoordinatorLayout main_content;

    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Both stay -1 until onCreate reads the display metrics; onTouch uses them to keep the
     * floating view inside the screen.
     */
    private int screenHeight = -1;
    private int screenWidth = -1;

    /**
     * Holds the intro video and deck subscriptions so onDestroy can cancel them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Jumps back 5000 ms and keeps playing; the clamp covers positions under five seconds, so 3200
     * ms becomes -1800 and is set to 0.
     */
    private void rewindPlayback() {
        long playerPos = player.getCurrentPosition() - 5000;
        if (playerPos < 0) playerPos = 0;
        player.seekTo(playerPos);
        player.setPlayWhenReady(true);
    }

    /**
     * Created in onCreate right before registerInstallListener, which uses it without a check.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Subscribes to install progress and asks Play for the current update info;
     * handleAppUpdateInfo receives the result and may start a flexible update.
     */
    private void registerInstallListener() {
        appUpdateManager.registerListener(installStateListener);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> handleAppUpdateInfo(appUpdateInfo));
    }
      /**
       * Reacts to flexible update progress: a finished download offers the install snackbar, and
       * an installed update removes this listener. onStop and onRestart unregister and re-register
       * it while the activity is hidden.
       */
      InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateReadySnackbar();
                } else if (state.installStatus() == InstallStatus.INSTALLED) {
                    if (appUpdateManager != null) {
                        appUpdateManager.unregisterListener(installStateListener);
                    }
                } else {
                    Log.i(TAG, "InstallStateUpdatedListener: state: " + state.installStatus());
                }
            }
        };

    /**
     * Stops and releases the shared player and clears it from the application, then returns the
     * floating view to its mini layout and hides it, so the next time it shows it starts
     * collapsed.
     */
    private void closePip() {
        if (app.getPlayer() != null) {
            app.getPlayer().getExoPlayer().stop();
            app.getPlayer().release2();
            app.setPlayer(null);
        }
        // Also clears the application's reference to the lesson screen.
        app.setLessonActivity(null);
        pipMini.setVisibility(View.VISIBLE);
        pipMax.setVisibility(View.GONE);
        surfaceView.setVisibility(View.GONE);
        fab_close.setVisibility(View.GONE);
        pipView.setVisibility(View.GONE);
    }

    /**
     * Jumps forward 5000 ms, capped at the track duration: on a 60000 ms track at 57000 ms, the
     * target of 62000 becomes 60000.
     */
    private void fastForwardPlayback() {
        long playerPos = player.getCurrentPosition() + 5000;
        if (playerPos < 0) playerPos = 0;
        else if (playerPos > player.getDuration()) playerPos = player.getDuration();
        player.seekTo(playerPos);
        player.setPlayWhenReady(true);
    }

    /**
     * Fetches ApiConfig.adsUrl asynchronously and stores the response body text in
     * AppCache.searchText on success. Failures are ignored, so any earlier value stays. This runs
     * on every onResume while connected, and OkHttp calls the callback off the main thread.
     */
    private void fetchRemoteData() {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .get()
                .url(ApiConfig.adsUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the body and closes it, so only the failure branch has to
                    // close the response itself.
                    AppCache.searchText = response.body().string();
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Requests the intro video on the io scheduler and, back on the main thread, stores its video
     * value in AppCache.selectedKey. Errors are swallowed, and the subscription joins disposables
     * so onDestroy can cancel it.
     */
    private void loadIntroVideo() {
        ChinesePodAPIController controller = new ChinesePodAPIController<>();
        disposables.add(controller.getCP().introVdieo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<IntroVideo>() {
                    @Override
                    public void accept(IntroVideo introVideo) throws Exception {
                        AppCache.selectedKey = introVideo.getVideo();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                }
                })
        );
    }

    /**
     * Maps a tab index to a guest prompt area and passes it to PromptScheduler.maybeShowPrompt.
     * Tabs 0 to 2 (Home, Lessons, Playlists) use STUDY, tab 3 (Decks) uses REPEAT, and any other
     * index does nothing.
     */
    private void applyTabPlaybackMode(int tabIndex) {
        switch (tabIndex) {
            case 0:
            case 1:
            case 2:
                PromptScheduler.maybeShowPrompt(this, GuestOverlay.OverlayArea.STUDY);
                break;
            case 3:
                PromptScheduler.maybeShowPrompt(this, GuestOverlay.OverlayArea.REPEAT);
                break;
            default:
                break;
        }
    }

    /**
     * Attaches the four-page adapter, builds one tab model per page in the same order as
     * FragmentPages.getItem, and binds the bar to the pager. The model order has to match the
     * adapter positions, because the page listener looks up models by page index.
     */
    private void setupNavigationTabs() {
        vp_horizontal_ntb.setAdapter(new FragmentPages(getSupportFragmentManager()));

        getResources().getColor(R.color.background);

        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_b_home_01),
                        Color.WHITE
                )
                        .selectedIcon(getResources().getDrawable(R.drawable.ic_b_home_02))
                        .title("Home")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_b_lessons_01),
                        Color.WHITE
                )
                        .selectedIcon(getResources().getDrawable(R.drawable.ic_b_lessons_02))
                        .title("Lessons")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_b_playlists_01),
                        Color.WHITE
                )
                        .selectedIcon(getResources().getDrawable(R.drawable.ic_b_playlists_02))
                        .title("Playlists")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_b_decks_01),
                        Color.WHITE
                )
                        .selectedIcon(getResources().getDrawable(R.drawable.ic_b_decks_02))
                        .title("Decks")
                        .build()
        );
        navigationTabBar.canScrollHorizontally(0);
        navigationTabBar.setModels(models);
        // The opening tab comes from the launching intent's "tab" extra, clamped to the model
        // range: an extra of 7 opens tab 3, -2 opens tab 0, and a missing extra opens tab 0.
        navigationTabBar.setViewPager(
                vp_horizontal_ntb,
                Math.max(
                        0,
                        Math.min(
                                navigationTabBar.getModels().size() - 1,
                                getIntent().getIntExtra("tab", 0)
                        )
                )
        );
        navigationTabBar.setBehaviorEnabled(false);

        // Selecting a page clears that tab's badge and passes its index to applyTabPlaybackMode.
        navigationTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                NavigationTabBar.Model tabBar = navigationTabBar.getModels().get(i);
                tabBar.hideBadge();
                applyTabPlaybackMode(i);
            }
        });

        // After 500 ms, each tab's showBadge() is run with a stagger of i * 100 ms. Tab 0 runs at
        // 500 ms and tab 3 at 800 ms.
        navigationTabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < navigationTabBar.getModels().size(); i++) {
                    final NavigationTabBar.Model model = navigationTabBar.getModels().get(i);
                    // Each runnable captures its own final model, so every delayed call badges the
                    // tab it was scheduled for.
                    navigationTabBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            model.showBadge();
                        }
                    }, i * 100);
                }
            }
        }, 500);
    }

    /**
     * True only when the pointer moved strictly less than touchSlop pixels on both axes; with a
     * slop of 10, a drift of (9, 3) passes and (10, 0) fails.
     */
    private boolean isTapWithinSlop(float startX, float endX, float startY, float endY) {
        float diffX = Math.abs(startX - endX);
        float diffY = Math.abs(startY - endY);
        return diffX < touchSlop && diffY < touchSlop;
    }

    /**
     * Starts Play's flexible update flow when an update is available and allowed as flexible,
     * using request code 11, which onActivityResult checks. If the update is already downloaded,
     * it offers the install snackbar instead.
     */
    private void handleAppUpdateInfo(AppUpdateInfo appUpdateInfo) {

        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

            try {
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        this,
                        11
                );
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }

        } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateReadySnackbar();
        } else {
            Log.e(TAG, "checkForAppUpdateAvailability: something else");
        }
    }

    /**
     * completeUpdate installs the downloaded flexible update and restarts the app.
     */
    private void onInstallClicked(View view) {
        if (appUpdateManager != null)
            appUpdateManager.completeUpdate();
    }

    /**
     * The indefinite snackbar stays on screen until the user acts on it; its Install action goes
     * to onInstallClicked.
     */
    private void showUpdateReadySnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "New app is ready!", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", view -> onInstallClicked(view));
        snackbar.show();
    }

    /**
     * Opens LessonActivity for the current lesson. It passes the lesson, the cached queue and the
     * queue as JSON, plus the playback position and URI, so the lesson screen can continue from
     * the mini player's point. It launches only while the player is playing; with no current
     * lesson, or a paused or missing player, it closes the floating player instead. The flag tells
     * LessonActivity whether the full-screen button made the request.
     */
    private void openFullScreenPlayer(boolean isMiniPlayerFullScreen) {
        if (app.getCurrentLesson() == null) {
            closePip();
            return;
        }
        try {
            Intent intent = new Intent(MainActivity.this, LessonActivity.class);
            intent.putExtra("lesson", new Gson().toJson(app.getCurrentLesson()));
            intent.putExtra("playImmediately", false);
            Gson gson = new Gson();
            String strObj = gson.toJson(app.getCachedQueue());
            intent.putExtra("lessonList", strObj);
            if (app.getQueue() != null) {
                Log.d("QueueList", "MainActivity    : myapp getQueuelist not null   :   size " + app.getQueue().size());
                intent.putExtra("queueList", gson.toJson(app.getQueue()));
            }
            if (player != null && player.isPlaying()) {
                intent.putExtra("lastPosition", Long.valueOf(player.getCurrentPosition()));
                intent.putExtra("lastLessonUri", player.getUriString());
                if (app.getCurrentLesson().getQueueTrackToPlay() != null) {

                    // Only Video, Dialogue and Vocabulary are passed through as they are; any
                    // other track name, or none, is sent as Lesson.
                    switch (app.getCurrentLesson().getQueueTrackToPlay()) {
                        case "Video":
                            intent.putExtra("queueToPlay", "Video");
                            break;
                        case "Dialogue":
                            intent.putExtra("queueToPlay", "Dialogue");
                            break;
                        case "Vocabulary":
                            intent.putExtra("queueToPlay", "Vocabulary");
                            break;
                        default:
                            intent.putExtra("queueToPlay", "Lesson");
                            break;
                    }
                } else {
                    intent.putExtra("queueToPlay", "Lesson");
                }
                intent.putExtra("isMiniPlayerFullScreen", isMiniPlayerFullScreen);
                // SINGLE_TOP reuses a LessonActivity already on top of the stack instead of adding
                // another, and NO_ANIMATION skips the transition.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                closePip();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the contents of main_content with NotifyUpgradeFragment without adding it to the
     * back stack.
     */
    private void showUpgradeNotice() {
        NotifyUpgradeFragment fragment = new NotifyUpgradeFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, fragment)
                .commit();
    }

    /**
     * The order matters here: views have to be bound before the tab setup and the touch listener
     * use them, and the screen size has to be read before any drag is clamped. The opening tab's
     * guest prompt runs only on a fresh start, not after a restore from saved state. Decks load at
     * once when online.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRootView(findViewById(R.id.main_content));
        ButterKnife.bind(this);
        accountInteractor = new ConnectivityInteractor(this);
        appUpdateManager = AppUpdateManagerFactory.create(this);
        registerInstallListener();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        setupNavigationTabs();

        if (savedInstanceState == null) {
            applyTabPlaybackMode(vp_horizontal_ntb.getCurrentItem());
        }

        pipView.setOnTouchListener(this);

        rootView = (ViewGroup) findViewById(R.id.root);

        if (accountInteractor.getNetworkState().isConnected()) {
            loadDecks();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels pending intro video and deck requests, so their callbacks never reach
        // a destroyed activity.
        if (disposables != null
                && !disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    /**
     * EventBus delivers this on the main thread for every posted PlayPauseEvent, including the one
     * togglePlayPause sends, and the icon is set again from the player's current state.
     */
    public void onEventMainThread(PlayPauseEvent event) {
        if (!player.isPlaying()) {
            app.setIconButton(play_button, GoogleMaterial.Icon.gmd_play_arrow, Color.RED);
        } else {
            app.setIconButton(play_button, GoogleMaterial.Icon.gmd_pause, Color.RED);
        }
    }

    /**
     * Long-pressing play closes the floating player; returning true consumes the press so no click
     * follows.
     */
    @OnLongClick(R.id.play_button)
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.play_button:
                closePip();
                return true;
            default:
                return false;
        }
    }

    /**
     * Leaves EventBus while paused; onResume registers again, so events arrive only while this
     * screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Rebuilds the floating player from the application's shared player whenever the screen
     * resumes or an UpdateMainActivityEvent asks for it. It first hides the view and the close
     * button. If a player exists, it takes that player, chooses the video surface or the lesson
     * artwork by source, binds the seek bar and icons, and shows the floating view only while
     * playing.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d("LessonActivity", "MainFragment onPostResume");
        Log.d("180c", "onPostResume");
        pipView.setVisibility(View.GONE);
        fab_close.setVisibility(View.GONE);
        if (app.playerCreated) {
            player = app.getPlayer();

            // The close button comes back only if the view was left expanded.
            if (pipMax.getVisibility() == View.VISIBLE) {
                fab_close.setVisibility(View.VISIBLE);
            }
            // Video sources render into the surface; other sources show the lesson image, with a
            // placeholder if loading fails.
            if (app.getSourceName().equals("Video")) {
                app.getPlayer().setVideoView(surfaceView);
                video_frame.setVisibility(View.VISIBLE);
                pipMaxImage.setVisibility(View.GONE);
            } else {
                video_frame.setVisibility(View.GONE);
                pipMaxImage.setVisibility(View.VISIBLE);
                try {
                    Glide.with(this).load(app.getCurrentLesson().getImage()).error(R.drawable.image_placeholder).into(pipMaxImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                pipTitle.setText(app.getCurrentLesson().getTitle());
            } catch (NullPointerException npe) {
            }

            // AnimatedVectorDrawable needs API 21, so older devices get a static equalizer
            // drawable instead.
            if (Build.VERSION.SDK_INT >= 21) {
                pipMiniImg.setImageDrawable(null);
                AnimatedVectorDrawable drawable;
                drawable = (AnimatedVectorDrawable) getDrawable(R.drawable.avd_equalizer);
                pipMiniImg.setImageDrawable(drawable);
                drawable.start();
            } else {
                pipMiniImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_avd_equalizer));
            }

            player.refresh();
            player.bindSeekBar(seekbar);

            Log.d("LessonActivity", "minPlayer seekBar current position     :   " + player.getCurrentPosition());
            player.seekTo(player.getCurrentPosition());


            if (player != null && player.isPlaying()) {
                pipView.setVisibility(View.VISIBLE);
            }

            app.setIconButton(backward_button, GoogleMaterial.Icon.gmd_fast_rewind, Color.RED);
            app.setIconButton(forward_button, GoogleMaterial.Icon.gmd_fast_forward, Color.RED);
            app.setIconButton(minimize_button, GoogleMaterial.Icon.gmd_fullscreen, Color.RED);

            if (player.isPlaying()) {
                app.setIconButton(play_button, GoogleMaterial.Icon.gmd_pause, Color.RED);
            } else {
                app.setIconButton(play_button, GoogleMaterial.Icon.gmd_play_arrow, Color.RED);
            }
        }
    }

    /**
     * Request code 11 belongs to the flexible update flow started in handleAppUpdateInfo; a result
     * other than OK is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                }
            }
        }

        if (requestCode == 11) {
            if (resultCode != RESULT_OK) {
                Log.e(TAG, "onActivityResult: app download failed");
            }
        }
    }

    /**
     * Dispatches the floating player's controls. Tapping the video surface or the artwork opens
     * the lesson screen normally. The minimize button opens it full screen, but only when system
     * auto-rotate is on; otherwise it shows a toast and returns.
     */
    @OnClick({R.id.play_button, R.id.backward_button, R.id.forward_button,
            R.id.surface_view, R.id.pipMaxImage, R.id.fab_close, R.id.minimize_button})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_button:
                togglePlayPause();
                break;
            case R.id.backward_button:
                rewindPlayback();
                break;
            case R.id.forward_button:
                fastForwardPlayback();
                break;
            case R.id.surface_view:
            case R.id.pipMaxImage:
                openFullScreenPlayer(false);
                break;

            case R.id.fab_close:
                closePip();
                break;
            case R.id.minimize_button:
                // ACCELEROMETER_ROTATION reads 0 when auto-rotate is off, and 0 is also the
                // default if the setting is absent.
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                    Toast.makeText(this, "Device auto-rotate is not enable.Please enable auto-rotate to view full screen", Toast.LENGTH_SHORT).show();
                    return;
                }

                openFullScreenPlayer(true);
                break;

            case R.id.speed_button:
                PlaybackParameters speedParam = new PlaybackParameters(0.5f);
                player.getExoPlayer().setPlaybackParameters(speedParam);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    /**
     * registerSticky at once delivers the latest sticky event of each subscribed type, so a change
     * posted while paused still reaches the screen. Remote text and the intro video refresh on
     * every resume while online.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "MainActivity onResume");
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().registerSticky(this);

        if (accountInteractor.getNetworkState().isConnected()) {
            fetchRemoteData();
            loadIntroVideo();
        }

    }

    /**
     * Stops update callbacks while the activity is hidden; onRestart registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    /**
     * On return, re-registers the install listener and checks again whether an update finished
     * downloading, because a DOWNLOADED callback sent while the listener was unregistered would
     * have been missed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (appUpdateManager != null) {
            appUpdateManager.registerListener(installStateListener);
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateReadySnackbar();
                }
            });
        }
    }

    /**
     * Handles the floating player's gestures, using raw screen coordinates for dragging and
     * view-relative ones for the stillness check. ACTION_DOWN records the time and offsets,
     * ACTION_UP switches size on a quick tap, and ACTION_MOVE closes a long still hold or else
     * moves the view within the screen. It always returns true so the view keeps receiving the
     * rest of the gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final int X = (int) motionEvent.getRawX();
        final int Y = (int) motionEvent.getRawY();
        // Masking strips the pointer index bits, so multi-touch variants match the plain action
        // constants.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = Calendar.getInstance().getTimeInMillis();
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                dragOffsetX = X - lParams.leftMargin;
                dragOffsetY = Y - lParams.topMargin;
                touchDownX = motionEvent.getX();
                touchDownY = motionEvent.getY();
                break;

            case MotionEvent.ACTION_UP:
                long timeNow = Calendar.getInstance().getTimeInMillis();
                // A short tap toggles between the mini and the expanded player
                if (timeNow - touchDownTime < 200) {
                    if (pipMini.getVisibility() == View.VISIBLE) {
                        pipMini.setVisibility(View.GONE);
                        pipMax.setVisibility(View.VISIBLE);
                        surfaceView.setVisibility(View.VISIBLE);
                        fab_close.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams destParams = (RelativeLayout.LayoutParams) pipView.getLayoutParams();
                        // When the view expands near the right or bottom edge, its margin is
                        // pulled in so the larger view stays on screen: with a screen width of
                        // 1080 and an expanded width of 600, a view at x 700 gets a left margin of
                        // 480.
                        if (view.getX() + pipMax.getWidth() >= screenWidth) {
                            destParams.leftMargin = screenWidth - pipMax.getWidth();
                        }
                        if (view.getY() + pipMax.getHeight() >= screenHeight) {
                            destParams.topMargin = screenHeight - pipMax.getHeight();
                        }
                        pipView.setLayoutParams(destParams);
                    } else {
                        pipMini.setVisibility(View.VISIBLE);
                        pipMax.setVisibility(View.GONE);
                        surfaceView.setVisibility(View.GONE);
                        fab_close.setVisibility(View.GONE);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float upX = motionEvent.getX();
                float upY = motionEvent.getY();

                long now = Calendar.getInstance().getTimeInMillis();
                long durationMillis = now - touchDownTime;
                boolean tapWithinSlop = isTapWithinSlop(touchDownX, upX, touchDownY, upY);
                // A long press without movement closes the mini player
                if (durationMillis > 2000 && tapWithinSlop) {
                    if (pipMini.getVisibility() == View.VISIBLE) {
                        closePip();
                    }
                }

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                int newadjustedX = X - dragOffsetX;
                int newAdjustedY = Y - dragOffsetY;

                // Clamps the new margins so the whole view stays on screen; with a screen width of
                // 1080 and a view 300 wide, a target X of 900 becomes 780 and -20 becomes 0.
                if (newadjustedX < 0) {
                    newadjustedX = 0;
                } else if (newadjustedX + view.getWidth() >= screenWidth) {
                    newadjustedX = screenWidth - view.getWidth();
                }
                if (newAdjustedY < 0) {
                    newAdjustedY = 0;
                } else if (newAdjustedY + view.getHeight() >= screenHeight) {
                    newAdjustedY = screenHeight - view.getHeight();
                }

                layoutParams.leftMargin = newadjustedX;
                layoutParams.topMargin = newAdjustedY;
                view.setLayoutParams(layoutParams);
                break;
        }

        // Requests a redraw of the root so the moved or resized view shows at once.
        rootView.invalidate();
        return true;
    }

    public void requestStoragePermission() {
        SignupViews.showSignupDialog(this, null);
    }

    /**
     * Loads decks on the io scheduler and stores them in AppCache.decks on the main thread; errors
     * are logged through LoggerKt. onCreate calls it when the device is online.
     */
    public void loadDecks() {
        ChinesePodAPIController controller = new ChinesePodAPIController<>();
        disposables.add(controller.getCP().getDecks2()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Deck>>() {
                    @Override
                    public void accept(List<Deck> deck) throws Exception {
                        AppCache.decks = deck;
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
                })
        );
    }

    /**
     * Guests get the signup dialog; logged-in users see the upgrade notice.
     */
    public void checkPermissionsThenUpgrade() {
        if (SignupViews.isLoggedOut(this)) {
            SignupViews.showSignupDialog(this, null);
        } else {
            showUpgradeNotice();
        }
    }

    /**
     * Lets any poster of UpdateMainActivityEvent rerun onPostResume and rebuild the floating
     * player, but only when the event asks for an update.
     */
    public void onEventMainThread(UpdateMainActivityEvent event) {
        if (event.getNeedUpdate()) {
            onPostResume();
        }
    }

    /**
     * Returns the pager that holds the four tab fragments.
     */
    public CustomViewPager getNavigation() {
        return vp_horizontal_ntb;
    }

    /** Locked lessons ask a guest to sign up or log in first. */
    public void showAskLoginLayout() {
        SignupViews.showSignupDialog(this, null);
    }

    public NavigationTabBar getNavigationTabBar() {
        return navigationTabBar;
    }

    /**
     * Sets the icon for the state the player is about to enter, then flips play-when-ready and
     * posts a PlayPauseEvent. While registered, this activity receives that event in
     * onEventMainThread, which sets the icon again from the player.
     */
    public void togglePlayPause() {
        if (player.isPlaying()) {
            app.setIconButton(play_button, GoogleMaterial.Icon.gmd_play_arrow, Color.RED);
        } else {
            app.setIconButton(play_button, GoogleMaterial.Icon.gmd_pause, Color.RED);
        }
        player.setPlayWhenReady(!player.isPlaying());
        postPlayPauseEvent(new PlayPauseEvent());
    }

    public void postPlayPauseEvent(PlayPauseEvent event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Creates the tab fragments by position in the order Home, Lessons, Playlists, Decks, matching
     * the tab models. FragmentPagerAdapter keeps created fragments in the FragmentManager and
     * calls getItem only when one is missing.
     */
    private class FragmentPages extends FragmentPagerAdapter {
        public FragmentPages(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new HomeScreenFragment();
                case 1:
                    return new LessonsScreenFragment();
                case 2:
                    return new PlaylistsScreenFragment();
                case 3:
                    return new DecksScreenFragment();
            }
            // Positions outside 0 to 3 fall back to Home.
            return new HomeScreenFragment();
        }

        @Override
        public int getCount() {
            // Has to equal the number of tab models built in setupNavigationTabs.
            return 4;
        }
    }
}
