/*
 * Connects a lesson screen's layout to its activity through ButterKnife: the constructor looks up
 * each required view by resource id, stores it in a field of the activity, and attaches click and
 * long-click listeners that forward to the activity's own onClick and onLongClick handlers. The
 * binding object keeps a reference to the activity and to every view that received a listener, so
 * that unbind can later null the activity's view fields and detach those listeners. Construction
 * must finish before the activity touches any bound field. Unbind may run only once per binding.
 */
package llc.chinesepod.android.activities;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.warkiz.widget.IndicatorSeekBar;

import llc.chinesepod.android.R;

/**
 * Implements ButterKnife's Unbinder, so whoever creates this binding holds it as an Unbinder and
 * calls unbind when the views are no longer needed. Between construction and unbind, the
 * activity's bound fields point into the view hierarchy given as source.
 */
public class LessonActivity_ViewBinding implements Unbinder {
  /**
   * Doubles as the "still bound" flag: unbind sets it to null, and its throw on a later call
   * depends on that.
   */
  private LessonActivity target;

  /**
   * Each of the View fields from here down keeps only a view that got a listener, so unbind can
   * remove that listener. Views that are only assigned to the activity get no field here. There
   * are twenty such views, and four of them also have a long-click listener.
   */
  private View videoFrameView;

  private View layoutTvDescView;

  private View mediaImageView;

  private View btnBackView;

  private View layoutVocabularyView;

  private View layoutDialogueView;

  private View layoutExpansionView;

  private View layoutGrammarView;

  private View layoutPracticeView;

  private View btnVideoView;

  private View btnAudioView;

  private View playButtonView;

  private View speedButtonView;

  private View backwardButtonView;

  private View forwardButtonView;

  private View repeatButtonView;

  private View videoControlsContainerView;

  private View videoRewindView;

  private View videoPausePlayButtonView;

  private View videoFastforwardView;

  /**
   * Runs every lookup in the order written. findRequiredView throws IllegalStateException when an
   * id is missing from source, and castView throws when the view has the wrong class. The quoted
   * description string is what appears in that exception's message. If a lookup fails partway, the
   * fields assigned earlier and the listeners already attached stay in place, because nothing here
   * rolls them back.
   */
  public LessonActivity_ViewBinding(LessonActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType does the lookup and the type check in one call. It is used for views
    // that only need to be stored, while views that also get a listener go through
    // findRequiredView and castView so the untyped View can be kept.
    target.contentView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentView'", CoordinatorLayout.class);
    View view;
    // The view is fetched untyped first because the listener and the videoFrameView field both
    // need the plain View, while the activity field needs the AspectRatioFrameLayout cast.
    view = Utils.findRequiredView(source, R.id.video_frame, "field 'videoFrame' and method 'onClick'");
    target.videoFrame = Utils.castView(view, R.id.video_frame, "field 'videoFrame'", AspectRatioFrameLayout.class);
    videoFrameView = view;
    // ButterKnife's DebouncingOnClickListener shares one enabled flag among all of its instances.
    // After a click, other clicks on any debounced view in this screen are dropped until the
    // re-enable it posts to the main thread has run. Two quick taps in the same frame therefore
    // reach target.onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Every click listener in this constructor calls this same onClick with the clicked view,
        // so the activity has to tell the sources apart itself, for example by the view's id.
        target.onClick(v);
      }
    });
    // This and the next lookups have no listener, so they are stored only in the activity. The
    // description text names the field but not a method.
    target.castControlView = Utils.findRequiredViewAsType(source, R.id.cast_control_view, "field 'castControlView'", PlayerControlView.class);
    target.layout_tv_title = Utils.findRequiredViewAsType(source, R.id.layout_tv_title, "field 'layout_tv_title'", LinearLayout.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleView'", AppCompatTextView.class);
    target.tv_level = Utils.findRequiredViewAsType(source, R.id.tv_level, "field 'tv_level'", AppCompatTextView.class);
    view = Utils.findRequiredView(source, R.id.layout_tv_desc, "field 'layout_tv_desc' and method 'onClick'");
    target.layout_tv_desc = Utils.castView(view, R.id.layout_tv_desc, "field 'layout_tv_desc'", LinearLayout.class);
    layoutTvDescView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tv_desc = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'tv_desc'", AppCompatTextView.class);
    view = Utils.findRequiredView(source, R.id.media_image, "field 'imageView' and method 'onClick'");
    target.imageView = Utils.castView(view, R.id.media_image, "field 'imageView'", ImageView.class);
    mediaImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // This is the one lookup without a type argument, so the activity receives a plain View with
    // no cast check.
    target.gradientView = Utils.findRequiredView(source, R.id.gradientView, "field 'gradientView'");
    target.toolbar_layout = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'toolbar_layout'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btn_back' and method 'onClick'");
    target.btn_back = Utils.castView(view, R.id.btn_back, "field 'btn_back'", AppCompatImageButton.class);
    btnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.video_container = Utils.findRequiredViewAsType(source, R.id.video_container, "field 'video_container'", RelativeLayout.class);
    target.video_frame_layout = Utils.findRequiredViewAsType(source, R.id.video_frame_layout, "field 'video_frame_layout'", RelativeLayout.class);
    // The field name and the resource id differ here: the activity's adOverLay field holds the
    // view whose id is exo_overlay. Renaming either side means editing this string and the id
    // together.
    target.adOverLay = Utils.findRequiredViewAsType(source, R.id.exo_overlay, "field 'adOverLay'", FrameLayout.class);
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surface_view, "field 'surfaceView'", SurfaceView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.nestedScrollView = Utils.findRequiredViewAsType(source, R.id.nestedScrollView, "field 'nestedScrollView'", NestedScrollView.class);
    target.layout_session_holder = Utils.findRequiredViewAsType(source, R.id.layout_session_holder, "field 'layout_session_holder'", LinearLayout.class);
    // The five section layouts from vocabulary to practice are clickable rows. All of them feed
    // the shared onClick, so adding a sixth section needs both a lookup here and a matching branch
    // in the activity's handler.
    view = Utils.findRequiredView(source, R.id.layout_vocabulary, "field 'layout_vocabulary' and method 'onClick'");
    target.layout_vocabulary = Utils.castView(view, R.id.layout_vocabulary, "field 'layout_vocabulary'", RelativeLayout.class);
    layoutVocabularyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_dialogue, "field 'layout_dialogue' and method 'onClick'");
    target.layout_dialogue = Utils.castView(view, R.id.layout_dialogue, "field 'layout_dialogue'", RelativeLayout.class);
    layoutDialogueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_expansion, "field 'layout_expansion' and method 'onClick'");
    target.layout_expansion = Utils.castView(view, R.id.layout_expansion, "field 'layout_expansion'", RelativeLayout.class);
    layoutExpansionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_grammar, "field 'layout_grammar' and method 'onClick'");
    target.layout_grammar = Utils.castView(view, R.id.layout_grammar, "field 'layout_grammar'", RelativeLayout.class);
    layoutGrammarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_practice, "field 'layout_practice' and method 'onClick'");
    target.layout_practice = Utils.castView(view, R.id.layout_practice, "field 'layout_practice'", RelativeLayout.class);
    layoutPracticeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // These loading bars have the same ids and types as their fields and receive no listener.
    // Unbind nulls them but has nothing to detach.
    target.vocab_loading = Utils.findRequiredViewAsType(source, R.id.vocab_loading, "field 'vocab_loading'", ProgressBar.class);
    target.dialog_loading = Utils.findRequiredViewAsType(source, R.id.dialog_loading, "field 'dialog_loading'", ProgressBar.class);
    target.expan_loading = Utils.findRequiredViewAsType(source, R.id.expan_loading, "field 'expan_loading'", ProgressBar.class);
    target.grammar_loading = Utils.findRequiredViewAsType(source, R.id.grammar_loading, "field 'grammar_loading'", ProgressBar.class);
    target.session_loading = Utils.findRequiredViewAsType(source, R.id.session_loading, "field 'session_loading'", ProgressBar.class);
    target.recyclerview_session = Utils.findRequiredViewAsType(source, R.id.recyclerview_session, "field 'recyclerview_session'", RecyclerView.class);
    target.recyclerview_ads = Utils.findRequiredViewAsType(source, R.id.recyclerview_ads, "field 'recyclerview_ads'", RecyclerView.class);
    target.layout_buttons = Utils.findRequiredViewAsType(source, R.id.layout_buttons, "field 'layout_buttons'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_video, "field 'btn_video' and method 'onClick'");
    target.btn_video = Utils.castView(view, R.id.btn_video, "field 'btn_video'", AppCompatImageButton.class);
    btnVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_audio, "field 'btn_audio' and method 'onClick'");
    target.btn_audio = Utils.castView(view, R.id.btn_audio, "field 'btn_audio'", AppCompatImageButton.class);
    btnAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.frame_audio_disable = Utils.findRequiredViewAsType(source, R.id.frame_audio_disable, "field 'frame_audio_disable'", FrameLayout.class);
    target.frame_video_disable = Utils.findRequiredViewAsType(source, R.id.frame_video_disable, "field 'frame_video_disable'", FrameLayout.class);
    target.bottomsheet_controller_playlist = Utils.findRequiredViewAsType(source, R.id.bottomsheet_controller_playlist, "field 'bottomsheet_controller_playlist'", CoordinatorLayout.class);
    target.track_name = Utils.findRequiredViewAsType(source, R.id.track_name, "field 'track_name'", TextView.class);
    target.controller_recyclerView = Utils.findRequiredViewAsType(source, R.id.controller_recyclerView, "field 'controller_recyclerView'", RecyclerView.class);
    target.layout_video_controls = Utils.findRequiredViewAsType(source, R.id.layout_video_controls, "field 'layout_video_controls'", LinearLayout.class);
    // The description mentions both methods because this one view carries two listeners. A failed
    // lookup reports that the field and both handlers could not be bound.
    view = Utils.findRequiredView(source, R.id.play_button, "field 'play_button', method 'onClick', and method 'onLongClick'");
    target.play_button = Utils.castView(view, R.id.play_button, "field 'play_button'", ImageButton.class);
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // This is a plain OnLongClickListener, not a debounced one. The boolean from
    // target.onLongClick is passed straight back to Android, and a true result consumes the press,
    // so no click follows when the finger lifts. A false result lets the click listener above fire
    // as well.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClick(v);
      }
    });
    // The speed button gets only a click listener, which is why unbind detaches only one listener
    // from speedButtonView.
    view = Utils.findRequiredView(source, R.id.speed_button, "field 'speed_button' and method 'onClick'");
    target.speed_button = Utils.castView(view, R.id.speed_button, "field 'speed_button'", ImageButton.class);
    speedButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The backward and forward buttons follow the same click-plus-long-click wiring as the play
    // button. The activity's onLongClick therefore receives at least these three views and must
    // branch on which one was pressed.
    view = Utils.findRequiredView(source, R.id.backward_button, "field 'backward_button', method 'onClick', and method 'onLongClick'");
    target.backward_button = Utils.castView(view, R.id.backward_button, "field 'backward_button'", ImageButton.class);
    backwardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.forward_button, "field 'forward_button', method 'onClick', and method 'onLongClick'");
    target.forward_button = Utils.castView(view, R.id.forward_button, "field 'forward_button'", ImageButton.class);
    forwardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClick(v);
      }
    });
    // The repeat button is click-only, like the speed button.
    view = Utils.findRequiredView(source, R.id.repeat_button, "field 'repeat_button' and method 'onClick'");
    target.repeat_button = Utils.castView(view, R.id.repeat_button, "field 'repeat_button'", ImageButton.class);
    repeatButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The seekbar gets no listener here, so any seek handling has to be attached by the activity
    // after binding.
    target.seekbar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekbar'", IndicatorSeekBar.class);
    // The whole video controls container is itself clickable, so the shared onClick receives taps
    // on this frame as well as on the rewind, play and fast-forward buttons inside it.
    view = Utils.findRequiredView(source, R.id.video_controls_container, "field 'video_controls_container' and method 'onClick'");
    target.video_controls_container = Utils.castView(view, R.id.video_controls_container, "field 'video_controls_container'", FrameLayout.class);
    videoControlsContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_rewind, "field 'video_rewind' and method 'onClick'");
    target.video_rewind = Utils.castView(view, R.id.video_rewind, "field 'video_rewind'", AppCompatImageButton.class);
    videoRewindView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The video pause/play button is the only in-frame video control with a long-click handler.
    // The rewind and fast-forward buttons around it are click-only, unlike the audio backward and
    // forward buttons.
    view = Utils.findRequiredView(source, R.id.video_pause_play_button, "field 'video_pause_play_button', method 'onClick', and method 'onLongClick'");
    target.video_pause_play_button = Utils.castView(view, R.id.video_pause_play_button, "field 'video_pause_play_button'", AppCompatImageButton.class);
    videoPausePlayButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_fastforward, "field 'video_fastforward' and method 'onClick'");
    target.video_fastforward = Utils.castView(view, R.id.video_fastforward, "field 'video_fastforward'", AppCompatImageButton.class);
    videoFastforwardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The remaining lookups are store-only. A second seekbar lives in the video frame besides the
    // one assigned above, and the two are separate fields that the activity has to keep in step
    // itself.
    target.seekbar_inframe = Utils.findRequiredViewAsType(source, R.id.seekbar_inframe, "field 'seekbar_inframe'", IndicatorSeekBar.class);
    target.video_title = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'video_title'", AppCompatTextView.class);
    target.video_buttons = Utils.findRequiredViewAsType(source, R.id.video_buttons, "field 'video_buttons'", LinearLayout.class);
    target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.bottomSheetLayout, "field 'bottomSheetLayout'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    // The media route button is looked up under the id mrb but stored as mediaRouteButton.
    target.mediaRouteButton = Utils.findRequiredViewAsType(source, R.id.mrb, "field 'mediaRouteButton'", MediaRouteButton.class);
  }

  /**
   * Reads target into a local variable, checks it and clears the field before doing any other
   * work. A second call throws at once instead of nulling fields a second time.
   */
  @Override
  public void unbind() {
    LessonActivity target = this.target;
    // The message says the bindings were already cleared because a null target can only mean
    // unbind has run before. The constructor always stores a target, and the null check relies on
    // that.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Sets every view field that the constructor assigned on the activity back to null, so the
    // activity no longer reaches into the old hierarchy. Any code in the activity that runs after
    // unbind and uses these fields will see null.
    target.contentView = null;
    target.videoFrame = null;
    target.castControlView = null;
    target.layout_tv_title = null;
    target.titleView = null;
    target.tv_level = null;
    target.layout_tv_desc = null;
    target.tv_desc = null;
    target.imageView = null;
    target.gradientView = null;
    target.toolbar_layout = null;
    target.toolbar = null;
    target.btn_back = null;
    target.video_container = null;
    target.video_frame_layout = null;
    target.adOverLay = null;
    target.surfaceView = null;
    target.progressBar = null;
    target.nestedScrollView = null;
    target.layout_session_holder = null;
    target.layout_vocabulary = null;
    target.layout_dialogue = null;
    target.layout_expansion = null;
    target.layout_grammar = null;
    target.layout_practice = null;
    target.vocab_loading = null;
    target.dialog_loading = null;
    target.expan_loading = null;
    target.grammar_loading = null;
    target.session_loading = null;
    target.recyclerview_session = null;
    target.recyclerview_ads = null;
    target.layout_buttons = null;
    target.btn_video = null;
    target.btn_audio = null;
    target.frame_audio_disable = null;
    target.frame_video_disable = null;
    target.bottomsheet_controller_playlist = null;
    target.track_name = null;
    target.controller_recyclerView = null;
    target.layout_video_controls = null;
    target.play_button = null;
    target.speed_button = null;
    target.backward_button = null;
    target.forward_button = null;
    target.repeat_button = null;
    target.seekbar = null;
    target.video_controls_container = null;
    target.video_rewind = null;
    target.video_pause_play_button = null;
    target.video_fastforward = null;
    target.seekbar_inframe = null;
    target.video_title = null;
    target.video_buttons = null;
    target.bottomSheetLayout = null;
    target.recyclerView = null;
    target.mediaRouteButton = null;

    // Each stored view has its listener removed before its field is cleared. The anonymous
    // listeners hold the activity, so until they are detached a view kept alive elsewhere would
    // still keep the activity reachable.
    videoFrameView.setOnClickListener(null);
    videoFrameView = null;
    layoutTvDescView.setOnClickListener(null);
    layoutTvDescView = null;
    mediaImageView.setOnClickListener(null);
    mediaImageView = null;
    btnBackView.setOnClickListener(null);
    btnBackView = null;
    layoutVocabularyView.setOnClickListener(null);
    layoutVocabularyView = null;
    layoutDialogueView.setOnClickListener(null);
    layoutDialogueView = null;
    layoutExpansionView.setOnClickListener(null);
    layoutExpansionView = null;
    layoutGrammarView.setOnClickListener(null);
    layoutGrammarView = null;
    layoutPracticeView.setOnClickListener(null);
    layoutPracticeView = null;
    btnVideoView.setOnClickListener(null);
    btnVideoView = null;
    btnAudioView.setOnClickListener(null);
    btnAudioView = null;
    // Views bound with both handlers need both listeners cleared. Removing only the click listener
    // would leave the long-click listener still calling into the activity.
    playButtonView.setOnClickListener(null);
    playButtonView.setOnLongClickListener(null);
    playButtonView = null;
    speedButtonView.setOnClickListener(null);
    speedButtonView = null;
    backwardButtonView.setOnClickListener(null);
    backwardButtonView.setOnLongClickListener(null);
    backwardButtonView = null;
    forwardButtonView.setOnClickListener(null);
    forwardButtonView.setOnLongClickListener(null);
    forwardButtonView = null;
    repeatButtonView.setOnClickListener(null);
    repeatButtonView = null;
    videoControlsContainerView.setOnClickListener(null);
    videoControlsContainerView = null;
    videoRewindView.setOnClickListener(null);
    videoRewindView = null;
    videoPausePlayButtonView.setOnClickListener(null);
    videoPausePlayButtonView.setOnLongClickListener(null);
    videoPausePlayButtonView = null;
    // The last stored view gets the same treatment as the others. Any view given a listener in the
    // constructor needs both a field and a matching teardown pair here, or its listener stays
    // attached.
    videoFastforwardView.setOnClickListener(null);
    videoFastforwardView = null;
  }
}
