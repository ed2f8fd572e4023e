/*
 * Drives the lesson screen: openLesson parses the intent, resets all per-lesson state, fills the
 * header and calls loadLesson, which reads the stored download row and, online, fetches the lesson
 * detail; onLessonDetail then enables the track buttons, shows the current tab and starts any
 * pending track. Tabs fetch their content through ChinesePodAPIController with codes 301 to 304,
 * and the replies come back through onApiSuccess, onApiFailure and onApiError. Playback goes
 * through the app-wide LessonPlayer: playTrack prepares it and records this lesson, its track and
 * its list on the app, while playerViewsListener, the EventBus and refreshPlayerViews keep the
 * buttons in step. The lesson field can change under a living screen through onNewIntent or a
 * queue tap, so the async results compare the lesson they were made for against it.
 */
package llc.chinesepod.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.player.LessonPlayer;
import app.ui.lessons.RelatedLessonAdapter;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import llc.chinesepod.android.R;
import llc.chinesepod.android.adapter.ElementErrorAdapter;
import llc.chinesepod.android.adapter.ElementExpansionAdapter;
import llc.chinesepod.android.adapter.ElementGrammarAdapter;
import llc.chinesepod.android.adapter.ElementVocabularyAdapter;
import llc.chinesepod.android.adapter.QueueAdapter;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.LessonDetailDBDao;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.dialogs.FontSizeDialog;
import llc.chinesepod.android.dialogs.WordAdderDialog;
import llc.chinesepod.android.events.PlayPauseEvent;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.lessons.AllDialogues;
import llc.chinesepod.android.models.chinesepod.lessons.DialogueGroup;
import llc.chinesepod.android.models.chinesepod.lessons.ExpansionObject;
import llc.chinesepod.android.models.chinesepod.lessons.GrammarGroup2;
import llc.chinesepod.android.models.chinesepod.lessons.LessonDetail;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.widgets.ItemClickListener;

/**
 * One lesson: its title, introduction and image, its tracks (lesson, dialogue, review and video)
 * played through the shared LessonPlayer, and the vocabulary, dialogue, expansion, grammar and
 * related tabs. The lesson comes as JSON in the "lesson" extra; "lessonList" holds the list it was
 * picked from (shown as related lessons) and "queueList" the play queue. "queueToPlay",
 * "lastLessonUri" and "lastPosition" resume a track, and "playImmediately" starts the video. Tab
 * content comes from the server, or from the stored LessonDetailDB row when offline or in
 * downloaded-only mode.
 */
public class LessonActivity extends BaseActivity {
    private static final String TAG = "LessonActivity";

    // request codes of the tab calls; 201 is the player's progress upload
    private static final int REQUEST_VOCABULARY = 301;
    private static final int REQUEST_DIALOGUE = 302;
    private static final int REQUEST_EXPANSION = 303;
    private static final int REQUEST_GRAMMAR = 304;

    /**
     * Tab indices; currentTab holds one, and showTab draws that tab's header at full alpha and the
     * others at half.
     */
    private static final int TAB_VOCABULARY = 0;
    private static final int TAB_DIALOGUE = 1;
    private static final int TAB_EXPANSION = 2;
    private static final int TAB_GRAMMAR = 3;
    private static final int TAB_RELATED = 4;

    /**
     * Order of the track sheet. These names are also the values of app.getSourceName and of the
     * queueToPlay extra; "Vocabulary" is the review audio in trackUri.
     */
    private static final String[] TRACKS = {"Lesson", "Dialogue", "Vocabulary", "Video"};
    /**
     * speedIndex 0 is normal speed; each press of the speed button moves one step and wraps after
     * 0.75x, so six presses come back to 1.0x.
     */
    private static final float[] SPEEDS = {1.0f, 1.25f, 1.5f, 2.0f, 0.5f, 0.75f};

    @BindView(R.id.contentView)
    public CoordinatorLayout contentView;
    @BindView(R.id.video_frame)
    AspectRatioFrameLayout videoFrame;
    @BindView(R.id.cast_control_view)
    public PlayerControlView castControlView;
    @BindView(R.id.layout_tv_title)
    LinearLayout layout_tv_title;
    @BindView(R.id.tv_title)
    AppCompatTextView titleView;
    @BindView(R.id.tv_level)
    AppCompatTextView tv_level;
    @BindView(R.id.layout_tv_desc)
    LinearLayout layout_tv_desc;
    @BindView(R.id.tv_desc)
    AppCompatTextView tv_desc;
    @BindView(R.id.media_image)
    ImageView imageView;
    @BindView(R.id.gradientView)
    View gradientView;
    @BindView(R.id.toolbar_layout)
    RelativeLayout toolbar_layout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.btn_back)
    AppCompatImageButton btn_back;
    @BindView(R.id.video_container)
    public RelativeLayout video_container;
    @BindView(R.id.video_frame_layout)
    RelativeLayout video_frame_layout;
    @BindView(R.id.exo_overlay)
    FrameLayout adOverLay;
    /**
     * Visible only while this lesson's video is the app's current source; refreshPlayerViews hands
     * it to the player.
     */
    @BindView(R.id.surface_view)
    public SurfaceView surfaceView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.nestedScrollView)
    NestedScrollView nestedScrollView;
    @BindView(R.id.layout_session_holder)
    LinearLayout layout_session_holder;
    @BindView(R.id.layout_vocabulary)
    RelativeLayout layout_vocabulary;
    @BindView(R.id.layout_dialogue)
    RelativeLayout layout_dialogue;
    @BindView(R.id.layout_expansion)
    RelativeLayout layout_expansion;
    @BindView(R.id.layout_grammar)
    RelativeLayout layout_grammar;
    @BindView(R.id.layout_practice)
    RelativeLayout layout_practice;
    @BindView(R.id.vocab_loading)
    ProgressBar vocab_loading;
    @BindView(R.id.dialog_loading)
    ProgressBar dialog_loading;
    @BindView(R.id.expan_loading)
    ProgressBar expan_loading;
    @BindView(R.id.grammar_loading)
    ProgressBar grammar_loading;
    @BindView(R.id.session_loading)
    ProgressBar session_loading;
    @BindView(R.id.recyclerview_session)
    RecyclerView recyclerview_session;
    @BindView(R.id.recyclerview_ads)
    RecyclerView recyclerview_ads;
    @BindView(R.id.layout_buttons)
    RelativeLayout layout_buttons;
    @BindView(R.id.btn_video)
    AppCompatImageButton btn_video;
    @BindView(R.id.btn_audio)
    AppCompatImageButton btn_audio;
    @BindView(R.id.frame_audio_disable)
    FrameLayout frame_audio_disable;
    @BindView(R.id.frame_video_disable)
    FrameLayout frame_video_disable;
    @BindView(R.id.bottomsheet_controller_playlist)
    CoordinatorLayout bottomsheet_controller_playlist;
    @BindView(R.id.track_name)
    TextView track_name;
    @BindView(R.id.controller_recyclerView)
    RecyclerView controller_recyclerView;
    @BindView(R.id.layout_video_controls)
    LinearLayout layout_video_controls;
    @BindView(R.id.play_button)
    ImageButton play_button;
    @BindView(R.id.speed_button)
    ImageButton speed_button;
    @BindView(R.id.backward_button)
    ImageButton backward_button;
    @BindView(R.id.forward_button)
    ImageButton forward_button;
    @BindView(R.id.repeat_button)
    ImageButton repeat_button;
    @BindView(R.id.seekbar)
    IndicatorSeekBar seekbar;
    /**
     * Overlay controls inside the video frame, toggled by a tap on the frame during video and
     * hidden again by restoreLayout.
     */
    @BindView(R.id.video_controls_container)
    FrameLayout video_controls_container;
    @BindView(R.id.video_rewind)
    AppCompatImageButton video_rewind;
    @BindView(R.id.video_pause_play_button)
    AppCompatImageButton video_pause_play_button;
    @BindView(R.id.video_fastforward)
    AppCompatImageButton video_fastforward;
    @BindView(R.id.seekbar_inframe)
    IndicatorSeekBar seekbar_inframe;
    @BindView(R.id.video_title)
    AppCompatTextView video_title;
    @BindView(R.id.video_buttons)
    LinearLayout video_buttons;
    @BindView(R.id.bottomSheetLayout)
    LinearLayout bottomSheetLayout;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    /**
     * Cast button, wired to the cast framework in setupToolbar.
     */
    @BindView(R.id.mrb)
    MediaRouteButton mediaRouteButton;

    /**
     * The lesson on screen. LessonPlayer reads it when it prepares a track.
     */
    public LibraryLesson lesson;
    /**
     * Plays single words and sentences for the tab rows, apart from the lesson player.
     */
    public final AudioPlayer audioPlayer = new AudioPlayer();
    /**
     * The play queue shown in the bottom sheet; null until a queue is known.
     */
    public QueueAdapter queueAdapter;

    /**
     * Lessons of the list this one was opened from; showRelated leaves the current lesson out, and
     * playTrack and the queue click pass the whole list on.
     */
    private List<LibraryLesson> lessonList = new ArrayList<>();
    /**
     * One copy of the lesson per track that has a link, in TRACKS order; rebuilt by
     * updateTrackButtons whenever the detail changes what is available.
     */
    private List<LibraryLesson> trackList = new ArrayList<>();
    private QueueAdapter trackAdapter;
    /**
     * The server's detail, or one rebuilt from the stored row; null before onLessonDetail and when
     * neither exists, in which case trackUri falls back to the lesson's own fields.
     */
    private LessonDetail lessonDetail;
    /**
     * The stored download row whose V3_id matches the lesson, if any; in trackUri its file paths
     * win over links as long as the files exist.
     */
    private LessonDetailDB lessonDetailDB;
    /**
     * Fixed in loadLesson for each lesson opened: true in downloaded-only mode or without network,
     * and then tabs read stored JSON only and make no server call.
     */
    private boolean offline;

    /**
     * Tab contents. null means not loaded yet, so showTab either requests it or reads it from the
     * stored row; an empty list counts as loaded and shows the empty message.
     */
    private List<VocabularyWord> vocabulary;
    private List<DialogueGroup> dialogues;
    private List<ExpansionObject> expansions;
    private GrammarGroup2 grammar;
    private int currentTab = TAB_VOCABULARY;
    // the lesson each pending tab call was made for
    private final Hashtable<Integer, LibraryLesson> tabRequests = new Hashtable<>();

    // a track to start once the lesson detail is known
    private String pendingTrack;
    /**
     * Resume data passed with the pending track; startPendingTrack clears it together with
     * pendingTrack.
     */
    private String pendingUri;
    private long pendingPosition;

    /**
     * The app's shared player as last fetched by attachPlayer; set from onCreate on.
     */
    private LessonPlayer player;
    private ConnectivityInteractor interactor;
    /**
     * Sheet with the queue list: hidden at start, opened by a long press on a play button, and
     * hidden by back or by any track pick.
     */
    private BottomSheetBehavior<LinearLayout> sheetBehavior;
    /**
     * Holds the lesson detail subscription; clearing it in onDestroy keeps a late reply away from
     * the views of a finished screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Index into SPEEDS of the rate last set by nextSpeed on this screen.
     */
    private int speedIndex = 0;
    /**
     * Set by enterFullscreen and cleared by restoreLayout; onBackPressed leaves fullscreen before
     * anything else.
     */
    private boolean isFullscreen = false;
    /**
     * The introduction shows 3 lines unless a tap on it has expanded it.
     */
    private boolean descExpanded = false;

    private final Gson gson = new Gson();

    /**
     * Keeps the play buttons, spinner and video frame in step with the shared player.
     */
    private final Player.Listener playerViewsListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            refreshPlayerViews();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // The spinner follows buffering only; every other state hides it.
            progressBar.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            refreshPlayerViews();
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Sizes of 0 come before the first frame is known and give no usable ratio. The pixel
            // ratio gives the display shape: 1440x1080 with pixel ratio 4/3 gives 1920/1080, i.e.
            // 16:9.
            if (videoSize.width > 0 && videoSize.height > 0) {
                videoFrame.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
            }
        }
    };

    private final ItemClickListener addWordListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            WordAdderDialog dialog = WordAdderDialog.newInstance();
            // position indexes vocabulary, the list the vocabulary adapter was built from.
            dialog.setWord(vocabulary.get(position));
            dialog.show(getSupportFragmentManager(), "word_adder_dialog_tag");
        }
    };

    private final ItemClickListener trackClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // position indexes trackList, the list the track adapter shows; the track starts at 0,
            // not at any saved position.
            String track = trackList.get(position).getQueueTrackToPlay();
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            playTrack(track, trackUri(track), 0);
        }
    };

    /**
     * A queued item of this lesson plays at once; another lesson is opened here with its track.
     */
    private final ItemClickListener queueClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            LibraryLesson item = queueAdapter.getDataList().get(position);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            // Same lesson id: only the track changes and the screen stays as it is.
            if (lesson != null && item.getId() != null && item.getId().equals(lesson.getId())) {
                playTrack(item.getQueueTrackToPlay(), trackUri(item.getQueueTrackToPlay()), 0);
            } else {
                Intent intent = new Intent(LessonActivity.this, LessonActivity.class);
                intent.putExtra("lesson", gson.toJson(item));
                intent.putExtra("lessonList", gson.toJson(lessonList));
                intent.putExtra("queueList", gson.toJson(queueAdapter.getDataList()));
                intent.putExtra("queueToPlay", item.getQueueTrackToPlay());
                // Set first, so getIntent, which playTrack writes to and a recreated screen reads,
                // is the new lesson's intent.
                setIntent(intent);
                // openLesson resets the tab data and keeps the item's track as pendingTrack, which
                // plays once the new detail arrives.
                openLesson(intent);
            }
        }
    };

    /**
     * ButterKnife.bind comes first, and the app learns about this screen before the shared player
     * is fetched, because a new LessonPlayer reads it in its constructor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);
        setRootView(findViewById(R.id.contentView));
        ButterKnife.bind(this);

        // Its network state decides in loadLesson whether the lesson is treated as offline.
        interactor = new ConnectivityInteractor(this);
        app.setLessonActivity(this);
        // Keeps the screen on while this window lives, when the setting is on.
        if (app.appComponent.isLessonAlwaysAwake()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setupToolbar();
        setupViews();
        // once the font size dialog closes, the tab is shown again in the sizes it stored
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                // lesson stays null when no lesson could be read, and showTab needs one.
                if (f instanceof FontSizeDialog && lesson != null) showTab(currentTab);
            }
        }, false);
        // Attached before openLesson, whose resume check and later playTrack use player.
        attachPlayer();
        openLesson(getIntent());
        // The lesson's v3 id and title go with the event.
        app.trackEvent("initViews", getClass().getSimpleName(), getTrackingInfo());
    }

    /**
     * Lesson lists and the notification open this screen with SINGLE_TOP, so a screen already on
     * top gets the new lesson here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Set before openLesson, so getIntent, which playTrack writes to, is the new one.
        setIntent(intent);
        openLesson(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another LessonActivity may have registered itself while this one was hidden; resuming
        // takes the role back.
        app.setLessonActivity(this);
        // The app may have released or replaced its player while this screen was paused.
        attachPlayer();
        // Binds the seek bar under the video and the one inside its frame to the player; onPause
        // lets them go.
        player.bindDualSeekBars(seekbar, seekbar_inframe);
        // Registered only when not yet, since registering twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Playback may have changed from the notification or the mini player while this screen was
        // away.
        refreshPlayerViews();
    }

    /**
     * The seek bars are let go here, before the next screen (e.g. the mini player) binds its own.
     */
    @Override
    protected void onPause() {
        super.onPause();
        player.clearSeekBars();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The shared player keeps playing for the mini player; only this screen's views and its own
     * audio player are let go.
     */
    @Override
    protected void onDestroy() {
        // Drops the pending detail call so its callback cannot reach this finished screen.
        disposables.clear();
        audioPlayer.release();
        if (player != null) {
            player.getExoPlayer().removeListener(playerViewsListener);
        }
        // Another LessonActivity may already be the app's current one; the reference is cleared
        // only when it still points here.
        if (app.getLessonActivity() == this) {
            app.setLessonActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lesson_screen_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_font_size) {
            // When this dialog is destroyed, the callback registered in onCreate draws the current
            // tab again.
            new FontSizeDialog().show(getSupportFragmentManager(), "font_size_dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, then hides the sheet, and only then closes the screen.
        if (isFullscreen) {
            exitFullscreen();
        } else if (sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sent by the media notification after it toggles playback.
     */
    public void onEventMainThread(PlayPauseEvent event) {
        refreshPlayerViews();
    }

    private void setupToolbar() {
        // Empty, since the lesson title is shown in titleView and not in the action bar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
    }

    private void setupViews() {
        // 16:9 until the first video size arrives through playerViewsListener.
        videoFrame.setAspectRatio(16f / 9f);
        recyclerview_session.setLayoutManager(new LinearLayoutManager(this));
        recyclerview_ads.setVisibility(View.GONE);
        controller_recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        sheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // Hideable is set before STATE_HIDDEN, since a sheet that isn't hideable cannot take that
        // state.
        sheetBehavior.setHideable(true);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        castControlView.hide();
        surfaceView.setVisibility(View.GONE);
        video_controls_container.setVisibility(View.GONE);
    }

    /**
     * The app may have released or replaced its player while this screen was away, so the current
     * one is fetched each time and the view listener and cast set up once per player.
     */
    private void attachPlayer() {
        LessonPlayer current = app.getPlayer();
        // Compared by identity: the same player keeps its listener, so the listener is never added
        // twice, and cast is set up once per player.
        if (current != player) {
            if (player != null) {
                player.getExoPlayer().removeListener(playerViewsListener);
            }
            player = current;
            player.getExoPlayer().addListener(playerViewsListener);
            player.setupCast();
        }
    }

    //region lesson

    /**
     * Reads the lesson and its lists from the intent, shows it, and loads its detail. A missing or
     * unreadable lesson closes the screen.
     */
    private void openLesson(Intent intent) {
        try {
            // A missing extra gives null from Gson, handled below like unreadable JSON.
            lesson = gson.fromJson(intent.getStringExtra("lesson"), LibraryLesson.class);
        } catch (Exception e) {
            LoggerKt.printLog(e, Log.ERROR, TAG, "unreadable lesson extra");
            lesson = null;
        }
        if (lesson == null) {
            Toast.makeText(this, "Lesson not available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        lessonList = readLessons(intent.getStringExtra("lessonList"));
        List<LibraryLesson> queueList = readLessons(intent.getStringExtra("queueList"));
        // Only an intent that carries a queue replaces the app's queue; without one the earlier
        // queue stays and is shown again.
        if (intent.hasExtra("queueList")) {
            app.setQueue(queueList);
        }
        setupQueue();

        // Every piece of the previous lesson is dropped so showTab asks for the new lesson's
        // content. tabRequests is kept, so replies still due for the old lesson are recognised
        // there.
        lessonDetail = null;
        lessonDetailDB = null;
        vocabulary = null;
        dialogues = null;
        expansions = null;
        grammar = null;
        recyclerview_session.setAdapter(null);

        pendingTrack = null;
        // Extras the intent lacks leave pendingUri null and pendingPosition 0.
        pendingUri = intent.getStringExtra("lastLessonUri");
        pendingPosition = intent.getLongExtra("lastPosition", 0L);
        // queueToPlay wins over playImmediately, which always means the video.
        if (intent.hasExtra("queueToPlay")) {
            pendingTrack = intent.getStringExtra("queueToPlay");
        } else if (intent.getBooleanExtra("playImmediately", false)) {
            pendingTrack = "Video";
        }
        // The mini player and the notification pass the track that is playing: it goes on as it is.
        if (pendingTrack != null && isCurrentLesson()
                && pendingTrack.equals(app.getSourceName())
                && (pendingUri == null || pendingUri.equals(player.getUriString()))) {
            // The player keeps its track and position instead of restarting.
            pendingTrack = null;
        }

        // bindLesson runs before the detail exists, so its track buttons reflect the lesson's own
        // fields; onLessonDetail draws them again.
        bindLesson();
        loadLesson();

        // Fullscreen only while this lesson's video is the source: on the mini player's fullscreen
        // request, or when the screen is already in landscape.
        if (intent.getBooleanExtra("isMiniPlayerFullScreen", false) && isCurrentLesson()
                && "Video".equals(app.getSourceName())) {
            enterFullscreen();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && isCurrentLesson() && "Video".equals(app.getSourceName())) {
            enterFullscreen();
        }
    }

    /**
     * Lists come as LibraryLesson or plain lesson JSON; course items wrap theirs in "lesson".
     */
    private List<LibraryLesson> readLessons(String json) {
        List<LibraryLesson> lessons = new ArrayList<>();
        // A missing extra gives an empty list, never null.
        if (json == null) return lessons;
        try {
            Type listType = new TypeToken<List<LibraryLesson>>() {
            }.getType();
            List<LibraryLesson> parsed = gson.fromJson(json, listType);
            if (parsed != null) {
                for (LibraryLesson item : parsed) {
                    if (item == null) continue;
                    // An entry with no title but a nested lesson is a course item, and its nested
                    // lesson is used instead; null entries are skipped.
                    lessons.add(item.getTitle() == null && item.getLesson() != null ? item.getLesson() : item);
                }
            }
        } catch (Exception e) {
            // Gson fails before any entry is added, so an unreadable list gives an empty one.
            LoggerKt.printLog(e, Log.ERROR, TAG, "unreadable lesson list");
        }
        return lessons;
    }

    private void bindLesson() {
        titleView.setText(lesson.getTitle());
        video_title.setText(lesson.getTitle());
        tv_level.setText(lesson.getLevel());
        if (lesson.getIntroduction() != null) {
            // The introduction is HTML.
            tv_desc.setText(Html.fromHtml(lesson.getIntroduction()));
        } else {
            tv_desc.setText("");
        }
        // imageUrl may be null; the error drawable then shows the same placeholder.
        Glide.with(this)
                .load(imageUrl())
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(imageView);
        updateTrackButtons();
    }

    /**
     * The stored row, if the lesson was downloaded, gives local files and, offline or in
     * downloaded-only mode, the tab content. Online, the detail call gives the media links.
     */
    private void loadLesson() {
        // Read once per lesson opened: a later network change does not switch the tabs.
        offline = app.appComponent.isDownloadedOnly() || !interactor.getNetworkState().isConnected();
        // Without a DAO session or a lesson id the stored row is skipped.
        if (app.getDaoSession() != null && lesson.getId() != null) {
            List<LessonDetailDB> rows = app.getDaoSession().getLessonDetailDBDao().queryBuilder()
                    .where(LessonDetailDBDao.Properties.V3_id.eq(lesson.getId()))
                    .list();
            // Of several rows with the same V3_id, only the first is used.
            if (!rows.isEmpty()) {
                lessonDetailDB = rows.get(0);
            }
        }

        // Without a slug the detail call cannot be made, so the path is the same as offline.
        if (offline || lesson.getSlug() == null) {
            if (lessonDetailDB != null) {
                // Without a row lessonDetail stays null and trackUri falls back to the lesson's
                // own fields.
                lessonDetail = detailFromRow(lessonDetailDB);
            }
            onLessonDetail();
            return;
        }

        session_loading.setVisibility(View.VISIBLE);
        // Captured so a reply that arrives after another lesson was opened is dropped, compared by
        // identity.
        final LibraryLesson requested = lesson;
        ChinesePodAPIController controller = new ChinesePodAPIController<>();
        disposables.add(controller.getCP().getLessonDetailRx(lesson.getSlug())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(detail -> {
                    if (lesson != requested) return;
                    lessonDetail = detail;
                    onLessonDetail();
                }, throwable -> {
                    LoggerKt.printLog(new Exception(throwable), Log.ERROR, TAG, "lesson detail");
                    if (lesson != requested) return;
                    onLessonDetail();
                }));
    }

    private void onLessonDetail() {
        // Track buttons and trackList first, then the tab, then the pending track, whose link
        // depends on the detail just set.
        session_loading.setVisibility(View.GONE);
        updateTrackButtons();
        showTab(currentTab);
        startPendingTrack();
    }

    /**
     * The media links of a stored row, shaped like the server's detail.
     */
    private LessonDetail detailFromRow(LessonDetailDB row) {
        // Only the fields trackUri reads from a detail are filled: id, the three audio links and
        // the video sources; the rest of LessonDetail keeps its defaults.
        JsonObject json = new JsonObject();
        json.addProperty("id", row.getV3_id());
        json.addProperty("mp3_public", row.getMp3_public());
        json.addProperty("dialogue_mp3", row.getDialogue_mp3());
        json.addProperty("review_mp3", row.getReview_mp3());
        if (row.getSources() != null) {
            try {
                // Sources are stored as a JSON string; an unreadable one leaves the detail without
                // video links, so video falls back to the lesson's own fields.
                json.add("sources", gson.fromJson(row.getSources(), JsonObject.class));
            } catch (Exception e) {
                LoggerKt.printLog(e, Log.ERROR, TAG, "stored sources");
            }
        }
        return gson.fromJson(json, LessonDetail.class);
    }

    /**
     * Plays the track asked for by the intent. A given uri that is neither a web link nor a stored
     * file (e.g. a bare file name) is replaced by the track's own link.
     */
    private void startPendingTrack() {
        if (pendingTrack == null) return;
        // Cleared before playing, so each pending request is used once.
        String track = pendingTrack;
        // A lastLessonUri of "lesson.mp3" is not a URL and no file exists at that path, so the
        // link from trackUri(track) is played instead.
        String uri = isUsableUri(pendingUri) ? pendingUri : trackUri(track);
        long position = pendingPosition;
        pendingTrack = null;
        pendingUri = null;
        pendingPosition = 0;
        // Neither the given uri nor the track has a link.
        if (uri == null) {
            showMessage("This track is not available");
            return;
        }
        playTrack(track, uri, position);
    }

    private boolean isUsableUri(String uri) {
        // Any link URLUtil accepts counts; other text counts only when a file exists at that path.
        // An empty string is rejected first.
        return uri != null && !uri.isEmpty() && (URLUtil.isValidUrl(uri) || new File(uri).exists());
    }

    /**
     * A downloaded file wins over the link. Lesson audio is mp3_public, then the radio quality
     * file; the review track is named "Vocabulary".
     */
    private String trackUri(String track) {
        String local = null;
        String remote = null;
        // e.g. "Dialogue": the stored dialogue file if it exists, else the detail's dialogue_mp3,
        // else the lesson's dialogue_mp3 or mp3_dialogue, made whole by toFullUrl. Names other
        // than the three listed are the lesson audio.
        switch (track) {
            case "Video":
                if (lessonDetailDB != null) local = lessonDetailDB.getVideoPath();
                remote = videoLink(lessonDetail != null ? lessonDetail.getSources() : null);
                // For video the detail's sources come first, then the lesson's own, then its plain
                // video field; an empty video field becomes null in toFullUrl.
                if (remote == null) remote = videoLink(lesson.getSources());
                if (remote == null) remote = lesson.getVideo();
                break;
            case "Dialogue":
                if (lessonDetailDB != null) local = lessonDetailDB.getDialoguePath();
                if (lessonDetail != null) remote = lessonDetail.getDialogue_mp3();
                if (isEmpty(remote)) remote = lesson.getDialogue_mp3();
                if (isEmpty(remote)) remote = lesson.getMp3_dialogue();
                break;
            case "Vocabulary":
                if (lessonDetailDB != null) local = lessonDetailDB.getReviewPath();
                if (lessonDetail != null) remote = lessonDetail.getReview_mp3();
                if (isEmpty(remote)) remote = lesson.getReview_mp3();
                break;
            default:
                if (lessonDetailDB != null) local = lessonDetailDB.getLessonPath();
                if (lessonDetail != null) remote = lessonDetail.getMp3_public();
                if (isEmpty(remote)) remote = lesson.getMp3_public();
                if (isEmpty(remote)) remote = lesson.getRadio_quality_mp3();
                break;
        }
        // The stored path is checked on disk, so a path whose file is gone falls back to the link.
        if (!isEmpty(local) && new File(local).exists()) return local;
        return toFullUrl(remote);
    }

    private String videoLink(LessonDetail.Sources sources) {
        if (sources == null) return null;
        // HLS before MP4; only the simplified variant is used, and an empty one counts as absent.
        if (sources.hls != null && !isEmpty(sources.hls.simplified)) return sources.hls.simplified;
        if (sources.mp4 != null && !isEmpty(sources.mp4.simplified)) return sources.mp4.simplified;
        return null;
    }

    /**
     * A bare file name lives under the lesson's id and hash code on the content host.
     */
    private String toFullUrl(String name) {
        if (isEmpty(name)) return null;
        // Anything that contains "http" is taken as a whole link and kept as it is.
        if (name.contains("http")) return name;
        // Built from the lesson on screen: id 123, hash abc and name x.mp3 give s3ContentsUrl
        // followed by "123/abc/x.mp3".
        return ApiConfig.s3ContentsUrl + lesson.getId() + "/" + lesson.getHash_code() + "/" + name;
    }

    private String imageUrl() {
        // A local image is used only when its file exists; otherwise the image name goes through
        // toFullUrl.
        if (lessonDetailDB != null && !isEmpty(lessonDetailDB.getImgPath()) && new File(lessonDetailDB.getImgPath()).exists()) {
            return lessonDetailDB.getImgPath();
        }
        return toFullUrl(lesson.getImage());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Used by the player's event log: the lesson's v3 id and title.
     */
    public Hashtable<String, String> getTrackingInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        if (lesson != null) {
            if (lesson.getId() != null) info.put("v3_id", lesson.getId());
            if (lesson.getTitle() != null) info.put("title", lesson.getTitle());
        }
        return info;
    }

    //endregion

    //region playback

    /**
     * Hands the track to the shared player and makes this lesson the app's current one, so the
     * mini player and the notification can reopen it.
     */
    private void playTrack(String track, String uri, long position) {
        // trackUri returns null for tracks without a link, so every caller may land here with
        // null.
        if (uri == null) {
            showMessage("This track is not available");
            return;
        }
        // The lesson records its track; queuePlayNext and the adapters compare tracks with
        // app.getSourceName, set below.
        lesson.setQueueTrackToPlay(track);
        // a recreated screen goes on with this track
        getIntent().putExtra("queueToPlay", track);
        // The old track's resume data would otherwise be applied to this one when the screen is
        // recreated.
        getIntent().removeExtra("lastLessonUri");
        getIntent().removeExtra("lastPosition");
        // From here on this lesson is the app's current one, which isCurrentLesson sees, so later
        // taps act on this playing track.
        app.setSourceName(track);
        app.setCurrentLesson(lesson);
        app.setLessonList(lessonList);
        app.setLessonActivity(this);

        // The previous track is stopped before the new source is prepared.
        player.getExoPlayer().stop();
        player.prepare(Uri.parse(uri));
        // A position of 0 starts at the beginning; a seek is made only for a resume.
        if (position > 0) {
            player.seekTo(position);
        }
        if (track.equals("Video")) {
            player.setVideoView(surfaceView);
        }
        app.trackEvent("play", track, getTrackingInfo());
        app.startPlaybackService();
        refreshPlayerViews();
    }

    private boolean isCurrentLesson() {
        // True only when the app's player exists and its current lesson has this lesson's id,
        // compared as strings; for any other lesson the play controls start this one instead of
        // toggling.
        return app.playerCreated && player != null && lesson != null && app.getCurrentLesson() != null
                && lesson.getId() != null && lesson.getId().equals(app.getCurrentLesson().getId());
    }

    private void togglePlayPause() {
        if (isCurrentLesson()) {
            // Toggles through playWhenReady; the event lets other subscribers redraw their play
            // icons.
            player.setPlayWhenReady(!player.isPlaying());
            EventBus.getDefault().post(new PlayPauseEvent());
        } else {
            // Another lesson or nothing is playing: the tap starts this lesson's default track
            // from 0.
            playTrack(defaultTrack(), trackUri(defaultTrack()), 0);
        }
    }

    /**
     * The video when the lesson has one, the lesson audio otherwise.
     */
    private String defaultTrack() {
        // A stored video file or any video link counts.
        return trackUri("Video") != null ? "Video" : "Lesson";
    }

    private void seekBy(long deltaMs) {
        if (!isCurrentLesson()) return;
        // Clamped at 0 and, when the duration is known, at the end: at 3 s a step of -5000 seeks
        // to 0. A duration of 0 or less leaves the forward end unclamped.
        long position = player.getCurrentPosition() + deltaMs;
        if (position < 0) position = 0;
        else if (player.getDuration() > 0 && position > player.getDuration()) position = player.getDuration();
        player.seekTo(position);
    }

    /**
     * 0 no repeat, 1 play next, 2 loop the queue, 3 repeat one; only 3 repeats inside the player.
     */
    private void nextRepeatMode() {
        // Cycles 0, 1, 2, 3 and back: from 3, (3 + 1) % 4 = 0, repeat off. names is indexed by the
        // same number, so its four entries must keep this order.
        int repeat = (app.appComponent.getRepeat() + 1) % 4;
        app.appComponent.setRepeat(repeat);
        // Modes 1 and 2 leave the player at REPEAT_MODE_OFF, so the track ends and the queue can
        // move on.
        player.getExoPlayer().setRepeatMode(repeat == 3 ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        String[] names = {"Repeat off", "Play next", "Loop queue", "Repeat one"};
        showMessage(names[repeat]);
        refreshPlayerViews();
    }

    private void nextSpeed() {
        speedIndex = (speedIndex + 1) % SPEEDS.length;
        // Changes the rate of the shared player, so it also holds for the mini player and later
        // tracks.
        player.getExoPlayer().setPlaybackParameters(new PlaybackParameters(SPEEDS[speedIndex]));
        showMessage("Speed " + SPEEDS[speedIndex] + "x");
    }

    /**
     * Plays the queue item after the current lesson's track, if there is one; with loop, the first
     * item follows the last. LessonPlayer calls it when a track ends in "play next" or "loop queue".
     */
    public void queuePlayNext(boolean loop) {
        if (queueAdapter == null || queueAdapter.getDataList() == null) return;
        List<LibraryLesson> queue = queueAdapter.getDataList();
        // The current entry is the first with this lesson's id and the track now playing. With 3
        // items and the match at index 2, no loop shows the message below, while loop plays (2 +
        // 1) % 3 = 0, the first item.
        for (int i = 0; i < queue.size(); i++) {
            LibraryLesson item = queue.get(i);
            if (item.getId() != null && item.getId().equals(lesson.getId())
                    && item.getQueueTrackToPlay() != null && item.getQueueTrackToPlay().equals(app.getSourceName())
                    && (i + 1 < queue.size() || loop)) {
                // Goes through the click handler, so the next item plays in place or opens its own
                // lesson, just as a tap on it would.
                queueClickListener.onItemClick(recyclerView, (i + 1) % queue.size());
                return;
            }
        }
        // Also shown when the track playing is not in the queue.
        showMessage("No next item in the queue");
    }

    /**
     * Updates the play icons, the video frame and the track name from the shared player. Also
     * called by LessonPlayer when a video ends.
     */
    public void refreshPlayerViews() {
        boolean current = isCurrentLesson();
        // While another lesson plays, this screen still shows the play icon.
        boolean playing = current && player.isPlaying();
        int color = ContextCompat.getColor(this, R.color.main_colorPrimary);
        app.setIconButton(play_button, playing ? GoogleMaterial.Icon.gmd_pause : GoogleMaterial.Icon.gmd_play_arrow, color);
        app.setIconButton(video_pause_play_button, playing ? GoogleMaterial.Icon.gmd_pause : GoogleMaterial.Icon.gmd_play_arrow, Color.WHITE);
        app.setIconButton(backward_button, GoogleMaterial.Icon.gmd_fast_rewind, color);
        app.setIconButton(forward_button, GoogleMaterial.Icon.gmd_fast_forward, color);

        // Off is a grey repeat icon, play next a skip-next icon, loop queue a coloured repeat icon
        // and mode 3 a repeat-one icon.
        int repeat = app.appComponent.getRepeat();
        if (repeat == 0) app.setIconButton(repeat_button, GoogleMaterial.Icon.gmd_repeat, Color.GRAY);
        else if (repeat == 1) app.setIconButton(repeat_button, GoogleMaterial.Icon.gmd_skip_next, color);
        else if (repeat == 2) app.setIconButton(repeat_button, GoogleMaterial.Icon.gmd_repeat, color);
        else app.setIconButton(repeat_button, GoogleMaterial.Icon.gmd_repeat_one, color);

        // The video surface replaces the lesson image and its gradient only while this lesson's
        // video is the current source.
        boolean video = current && app.playerCreated && "Video".equals(app.getSourceName());
        surfaceView.setVisibility(video ? View.VISIBLE : View.GONE);
        imageView.setVisibility(video ? View.GONE : View.VISIBLE);
        gradientView.setVisibility(video ? View.GONE : View.VISIBLE);
        if (video) {
            // Handed over on each refresh, so a recreated screen's new surface gets the picture.
            player.setVideoView(surfaceView);
        }
        // "title - track" only while this lesson is playing, otherwise the bare title.
        track_name.setText(current ? lesson.getTitle() + " - " + app.getSourceName() : lesson != null ? lesson.getTitle() : "");
        // The adapters mark the playing row by lesson id and track name; a null id marks none.
        if (trackAdapter != null) trackAdapter.setCurrent(current ? lesson.getId() : null, app.getSourceName());
        if (queueAdapter != null) queueAdapter.setCurrent(current ? lesson.getId() : null, app.getSourceName());
    }

    /**
     * Tracks without a link are greyed out, and the track list offers only the others.
     */
    private void updateTrackButtons() {
        // Availability comes from trackUri, so it changes once the detail or the stored row is
        // known.
        boolean hasVideo = trackUri("Video") != null;
        boolean hasAudio = trackUri("Lesson") != null;
        btn_video.setEnabled(hasVideo);
        btn_video.setAlpha(hasVideo ? 1f : 0.3f);
        frame_video_disable.setVisibility(hasVideo ? View.GONE : View.VISIBLE);
        btn_audio.setEnabled(hasAudio);
        btn_audio.setAlpha(hasAudio ? 1f : 0.3f);
        frame_audio_disable.setVisibility(hasAudio ? View.GONE : View.VISIBLE);

        // A new list each call, since the lesson or its links may have changed.
        trackList = new ArrayList<>();
        for (String track : TRACKS) {
            if (trackUri(track) != null) {
                // Copied through JSON, so each entry carries its own track and the lesson itself
                // keeps its own.
                LibraryLesson item = gson.fromJson(gson.toJson(lesson), LibraryLesson.class);
                item.setQueueTrackToPlay(track);
                trackList.add(item);
            }
        }
        trackAdapter = new QueueAdapter(this, trackList, trackClickListener);
        controller_recyclerView.setAdapter(trackAdapter);
    }

    private void setupQueue() {
        List<LibraryLesson> queue = app.getQueue();
        // An empty or missing queue hides the list and leaves queueAdapter null, which
        // queuePlayNext and refreshPlayerViews check.
        if (queue != null && !queue.isEmpty()) {
            queueAdapter = new QueueAdapter(this, queue, queueClickListener);
            recyclerView.setAdapter(queueAdapter);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            queueAdapter = null;
            recyclerView.setAdapter(null);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Video only: the frame fills the screen and the rest of the screen is hidden.
     */
    private void enterFullscreen() {
        isFullscreen = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        video_container.setBackgroundColor(Color.BLACK);
        toolbar_layout.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.GONE);
        layout_video_controls.setVisibility(View.GONE);
        // MATCH_PARENT height, with the toolbar, the scroll content and the controls hidden,
        // leaves only the video.
        video_container.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        video_container.requestLayout();
    }

    private void exitFullscreen() {
        // Undoes the window flag and background; restoreLayout then handles the views.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        video_container.setBackgroundColor(Color.TRANSPARENT);
        restoreLayout();
        refreshPlayerViews();
    }

    /**
     * Undoes enterFullscreen's layout; LessonPlayer calls it when a video ends.
     */
    public void restoreLayout() {
        isFullscreen = false;
        toolbar_layout.setVisibility(View.VISIBLE);
        nestedScrollView.setVisibility(View.VISIBLE);
        layout_video_controls.setVisibility(View.VISIBLE);
        // Also hides the in-frame controls, which may have been left open in fullscreen.
        video_controls_container.setVisibility(View.GONE);
        video_container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        video_container.requestLayout();
    }

    //endregion

    //region tabs

    private void showTab(int tab) {
        // Set first, so replies that arrive later know which tab is on screen.
        currentTab = tab;
        layout_vocabulary.setAlpha(tab == TAB_VOCABULARY ? 1f : 0.5f);
        layout_dialogue.setAlpha(tab == TAB_DIALOGUE ? 1f : 0.5f);
        layout_expansion.setAlpha(tab == TAB_EXPANSION ? 1f : 0.5f);
        layout_grammar.setAlpha(tab == TAB_GRAMMAR ? 1f : 0.5f);
        layout_practice.setAlpha(tab == TAB_RELATED ? 1f : 0.5f);

        switch (tab) {
            case TAB_VOCABULARY:
                // Online with nothing loaded, the server is asked. Otherwise what is held is
                // shown; offline with nothing held, the stored JSON is read, and a failed read
                // stays null, so it is read again on the next visit.
                if (vocabulary == null && !offline) {
                    requestTab(REQUEST_VOCABULARY);
                } else {
                    if (vocabulary == null) vocabulary = readStored(lessonDetailDB != null ? lessonDetailDB.getVocabulary_json_string() : null, new TypeToken<List<VocabularyWord>>() {
                    }.getType());
                    showVocabulary();
                }
                break;
            case TAB_DIALOGUE:
                if (dialogues == null && !offline) {
                    requestTab(REQUEST_DIALOGUE);
                } else {
                    if (dialogues == null) dialogues = readStored(lessonDetailDB != null ? lessonDetailDB.getDialogue_json_string() : null, new TypeToken<List<DialogueGroup>>() {
                    }.getType());
                    showDialogue();
                }
                break;
            case TAB_EXPANSION:
                if (expansions == null && !offline) {
                    requestTab(REQUEST_EXPANSION);
                } else {
                    if (expansions == null) expansions = readStored(lessonDetailDB != null ? lessonDetailDB.getExpansion_json_string() : null, new TypeToken<List<ExpansionObject>>() {
                    }.getType());
                    showExpansion();
                }
                break;
            case TAB_GRAMMAR:
                if (grammar == null && !offline) {
                    requestTab(REQUEST_GRAMMAR);
                } else {
                    // Stored grammar is one group, whereas the server's reply is a list of groups
                    // handled in onApiSuccess.
                    if (grammar == null) grammar = readStored(lessonDetailDB != null ? lessonDetailDB.getGrammar_json_string() : null, GrammarGroup2.class);
                    showGrammar();
                }
                break;
            case TAB_RELATED:
                // Related lessons need no call: they come from lessonList.
                showRelated();
                break;
        }
    }

    private <T> T readStored(String json, Type type) {
        // Missing or unreadable JSON gives null; the result type is unchecked and follows the
        // caller's target.
        if (json == null) return null;
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            LoggerKt.printLog(e, Log.ERROR, TAG, "stored tab json");
            return null;
        }
    }

    private void requestTab(int requestCode) {
        // A call for this tab is still pending, so no second one is made and the list only
        // empties. If that call was for an earlier lesson, onApiSuccess treats its reply as failed
        // and the tab asks again then.
        if (tabRequests.containsKey(requestCode)) {
            recyclerview_session.setAdapter(null);
            return;
        }
        // Records which lesson this call is for, so its reply can be matched with the lesson on
        // screen.
        tabRequests.put(requestCode, lesson);
        ChinesePodAPIController controller = new ChinesePodAPIController<>();
        String id = lesson.getId();
        switch (requestCode) {
            case REQUEST_VOCABULARY:
                vocab_loading.setVisibility(View.VISIBLE);
                // The reply reaches this screen's onApiSuccess, onApiFailure or onApiError with
                // the same requestCode.
                controller.call(this, controller.getCP().getVocabulary(id), requestCode);
                break;
            case REQUEST_DIALOGUE:
                dialog_loading.setVisibility(View.VISIBLE);
                controller.call(this, controller.getCP().getDialogue(id), requestCode);
                break;
            case REQUEST_EXPANSION:
                expan_loading.setVisibility(View.VISIBLE);
                controller.call(this, controller.getCP().getExpansion(id), requestCode);
                break;
            case REQUEST_GRAMMAR:
                grammar_loading.setVisibility(View.VISIBLE);
                controller.call(this, controller.getCP().getGrammar(id), requestCode);
                break;
        }
        // Emptied while loading so the previous tab's rows don't stay under the new header.
        recyclerview_session.setAdapter(null);
    }

    @Override
    public <T> void onApiSuccess(T response, T data, int requestCode) {
        // A reply for a lesson no longer on screen is dropped and handled like a failure, which
        // asks again for the current lesson. Codes without an entry match no case below.
        if (tabRequests.containsKey(requestCode) && tabRequests.get(requestCode) != lesson) {
            onTabFailed(requestCode);
            return;
        }
        tabRequests.remove(requestCode);
        switch (requestCode) {
            case REQUEST_VOCABULARY:
                vocab_loading.setVisibility(View.GONE);
                // Unchecked cast: the call made for each request code decides the body's type, a
                // list of words here.
                vocabulary = (List<VocabularyWord>) data;
                // Loaded data is kept even when another tab is on screen, and is shown when that
                // tab is chosen.
                if (currentTab == TAB_VOCABULARY) showVocabulary();
                break;
            case REQUEST_DIALOGUE:
                dialog_loading.setVisibility(View.GONE);
                AllDialogues allDialogues = (AllDialogues) data;
                // Dialogue replies wrap their lines in AllDialogues.dialogue.
                dialogues = allDialogues != null ? allDialogues.dialogue : null;
                if (currentTab == TAB_DIALOGUE) showDialogue();
                break;
            case REQUEST_EXPANSION:
                expan_loading.setVisibility(View.GONE);
                expansions = (List<ExpansionObject>) data;
                if (currentTab == TAB_EXPANSION) showExpansion();
                break;
            case REQUEST_GRAMMAR:
                grammar_loading.setVisibility(View.GONE);
                List<GrammarGroup2> groups = (List<GrammarGroup2>) data;
                // Only the first group is shown, and an empty list counts as none.
                grammar = groups != null && !groups.isEmpty() ? groups.get(0) : null;
                if (currentTab == TAB_GRAMMAR) showGrammar();
                break;
        }
    }

    @Override
    public void onApiFailure(String response, int requestCode) {
        onTabFailed(requestCode);
    }

    @Override
    public void onApiError(Throwable t, int requestCode) {
        onTabFailed(requestCode);
    }

    private void onTabFailed(int requestCode) {
        int tab;
        switch (requestCode) {
            case REQUEST_VOCABULARY:
                vocab_loading.setVisibility(View.GONE);
                tab = TAB_VOCABULARY;
                break;
            case REQUEST_DIALOGUE:
                dialog_loading.setVisibility(View.GONE);
                tab = TAB_DIALOGUE;
                break;
            case REQUEST_EXPANSION:
                expan_loading.setVisibility(View.GONE);
                tab = TAB_EXPANSION;
                break;
            case REQUEST_GRAMMAR:
                grammar_loading.setVisibility(View.GONE);
                tab = TAB_GRAMMAR;
                break;
            default:
                // Codes of other calls are ignored.
                return;
        }
        // remove gives the lesson the call was made for. A failed call for the lesson on screen
        // shows an error only while its tab is still shown.
        if (tabRequests.remove(requestCode) != lesson) {
            // made for a lesson no longer on screen: its tab asks again
            if (currentTab == tab) showTab(tab);
        } else if (currentTab == tab) {
            showError("Could not load this part of the lesson");
        }
    }

    private void showError(String message) {
        // Errors and empty states both appear as the tab list's content, replacing its rows.
        recyclerview_session.setAdapter(new ElementErrorAdapter(this, message, -1));
    }

    private String emptyMessage() {
        // Offline, an empty tab means nothing was stored for it.
        return offline ? "No Local Materials" : "Nothing here for this lesson";
    }

    private void showVocabulary() {
        if (vocabulary == null || vocabulary.isEmpty()) {
            showError(emptyMessage());
            return;
        }
        // Each word row opens the word adder for the tapped word through addWordListener.
        recyclerview_session.setAdapter(new ElementVocabularyAdapter(vocabulary, this, app, lesson, addWordListener, app.appComponent.getAccountType()));
    }

    /**
     * Dialogue lines have the fields of expansion examples, so they are shown as one untitled
     * expansion.
     */
    private void showDialogue() {
        if (dialogues == null || dialogues.isEmpty()) {
            showError(emptyMessage());
            return;
        }
        // Blank phrase and translation, with the lines as examples, built through JSON since
        // ExpansionObject is read by Gson.
        JsonObject json = new JsonObject();
        json.addProperty("phrase", "");
        json.addProperty("phraset", "");
        json.add("examples", gson.toJsonTree(dialogues));
        List<ExpansionObject> lines = new ArrayList<>();
        lines.add(gson.fromJson(json, ExpansionObject.class));
        recyclerview_session.setAdapter(new ElementExpansionAdapter(this, lines, app, lesson, app.appComponent.getAccountType()));
    }

    private void showExpansion() {
        if (expansions == null || expansions.isEmpty()) {
            showError(emptyMessage());
            return;
        }
        recyclerview_session.setAdapter(new ElementExpansionAdapter(this, expansions, app, lesson, app.appComponent.getAccountType()));
    }

    private void showGrammar() {
        // Needs both the examples and the grammar entry; if either is missing the empty message
        // shows instead.
        if (grammar == null || grammar.getExamples() == null || grammar.getExamples().isEmpty() || grammar.getGrammar() == null) {
            showError(emptyMessage());
            return;
        }
        recyclerview_session.setAdapter(new ElementGrammarAdapter(this, grammar.getExamples(), app, grammar.getGrammar(), lessonDetail, app.appComponent.getAccountType()));
    }

    /**
     * The other lessons of the list this one was opened from.
     */
    private void showRelated() {
        List<LibraryLesson> related = new ArrayList<>();
        for (LibraryLesson item : lessonList) {
            // Entries without an id are always kept; only those with this lesson's id are left
            // out.
            if (item.getId() == null || !item.getId().equals(lesson.getId())) {
                related.add(item);
            }
        }
        if (related.isEmpty()) {
            showError("No related lessons");
            return;
        }
        recyclerview_session.setAdapter(new RelatedLessonAdapter(this, related));
    }

    //endregion

    //region messages

    public void showMessage(String message) {
        // Shown over contentView, so only after ButterKnife.bind.
        Snackbar.make(contentView, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Hints use the same short snackbar as messages.
     */
    public void showHint(String message) {
        showMessage(message);
    }

    //endregion

    @OnClick({R.id.video_frame, R.id.layout_tv_desc, R.id.media_image, R.id.btn_back,
            R.id.layout_vocabulary, R.id.layout_dialogue, R.id.layout_expansion, R.id.layout_grammar, R.id.layout_practice,
            R.id.btn_video, R.id.btn_audio, R.id.play_button, R.id.speed_button, R.id.backward_button, R.id.forward_button,
            R.id.repeat_button, R.id.video_controls_container, R.id.video_rewind, R.id.video_pause_play_button, R.id.video_fastforward})
    public void onClick(View v) {
        // Every tap is logged together with the lesson before it is handled.
        app.trackEvent("onClick", v, getTrackingInfo());
        switch (v.getId()) {
            case R.id.btn_back:
                // Closes the screen outright, unlike system back, which first leaves fullscreen or
                // hides the sheet.
                finish();
                break;
            case R.id.layout_tv_desc:
                descExpanded = !descExpanded;
                // Collapsed, it shows 3 lines.
                tv_desc.setMaxLines(descExpanded ? Integer.MAX_VALUE : 3);
                break;
            case R.id.media_image:
                togglePlayPause();
                break;
            case R.id.video_frame:
                // During this lesson's video a tap on the frame shows or hides the overlay
                // controls; otherwise it plays or pauses like a tap on the image.
                if (isCurrentLesson() && "Video".equals(app.getSourceName())) {
                    video_controls_container.setVisibility(video_controls_container.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    togglePlayPause();
                }
                break;
            case R.id.video_controls_container:
                video_controls_container.setVisibility(View.GONE);
                break;
            case R.id.layout_vocabulary:
                showTab(TAB_VOCABULARY);
                break;
            case R.id.layout_dialogue:
                showTab(TAB_DIALOGUE);
                break;
            case R.id.layout_expansion:
                showTab(TAB_EXPANSION);
                break;
            case R.id.layout_grammar:
                showTab(TAB_GRAMMAR);
                break;
            case R.id.layout_practice:
                showTab(TAB_RELATED);
                break;
            case R.id.btn_video:
                // Starts from 0, even when the same track is already playing.
                playTrack("Video", trackUri("Video"), 0);
                break;
            case R.id.btn_audio:
                playTrack("Lesson", trackUri("Lesson"), 0);
                break;
            case R.id.play_button:
            case R.id.video_pause_play_button:
                togglePlayPause();
                break;
            case R.id.backward_button:
            case R.id.video_rewind:
                // 5 s steps, clamped in seekBy.
                seekBy(-5000);
                break;
            case R.id.forward_button:
            case R.id.video_fastforward:
                seekBy(5000);
                break;
            case R.id.speed_button:
                nextSpeed();
                break;
            case R.id.repeat_button:
                nextRepeatMode();
                break;
        }
    }

    /**
     * A long press on a play button opens the track and queue sheet; on backward it restarts the
     * track, and on forward it plays the next queue item.
     */
    @OnLongClick({R.id.play_button, R.id.backward_button, R.id.forward_button, R.id.video_pause_play_button})
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.play_button:
            case R.id.video_pause_play_button:
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                return true;
            case R.id.backward_button:
                // Only this lesson's own playback is restarted.
                if (isCurrentLesson()) player.seekTo(0);
                return true;
            case R.id.forward_button:
                // false: the queue does not wrap past its last item.
                queuePlayNext(false);
                return true;
            default:
                return false;
        }
    }

    /**
     * Plays a word or sentence link once; a new link replaces the one playing.
     */
    public class AudioPlayer {
        /**
         * Built on the first play and reused; released with the screen in onDestroy.
         */
        private SimpleExoPlayer exoPlayer;

        public void play(String url) {
            if (url == null) return;
            if (exoPlayer == null) {
                exoPlayer = new SimpleExoPlayer.Builder(LessonActivity.this).build();
            }
            // Replaces whatever was loaded, so a new link cuts off the one playing.
            exoPlayer.setMediaItem(MediaItem.fromUri(url));
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }

        void release() {
            if (exoPlayer != null) {
                exoPlayer.release();
                // Nulled so a later play builds a new player.
                exoPlayer = null;
            }
        }
    }
}
