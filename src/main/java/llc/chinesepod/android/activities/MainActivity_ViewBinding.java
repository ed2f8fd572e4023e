/*
 * Connects MainActivity's view fields to the layout by id and forwards taps on seven of those
 * views to the activity's onClick, plus the long press on play to onLongClick. The constructor
 * captures target in each anonymous listener and also keeps each listened-to view in a field of
 * its own. unbind reads those fields to take the listeners off again. The constructor and unbind
 * run once each, in that order, because unbind throws when target is already null.
 */
package llc.chinesepod.android.activities;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.warkiz.widget.IndicatorSeekBar;

import devlight.io.library.ntb.NavigationTabBar;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.CustomViewPager;

/**
 * Binds MainActivity's seventeen fields to activity_main, routes the clicks of the floating
 * player's views to target.onClick and the long press on play to target.onLongClick. unbind nulls
 * the fields and detaches the listeners.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Views that get listeners, kept so unbind can detach them after the fields are nulled.
   */
  private View minimizeButtonView;

  private View surfaceViewView;

  private View playButtonView;

  private View fabCloseView;

  private View pipMaxImageView;

  private View backwardButtonView;

  private View forwardButtonView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    // view holds the current listened-to view from its lookup, through the cast into the field, to
    // the listener setup; it is reused for each of the seven.
    View view;
    target.vp_horizontal_ntb = Utils.findRequiredViewAsType(source, R.id.vp_horizontal_ntb, "field 'vp_horizontal_ntb'", CustomViewPager.class);
    target.navigationTabBar = Utils.findRequiredViewAsType(source, R.id.ntb_horizontal, "field 'navigationTabBar'", NavigationTabBar.class);
    // findRequiredView only checks that the id exists, and castView then checks the class.
    // Splitting the steps lets the same View object also be kept untyped in minimizeButtonView.
    view = Utils.findRequiredView(source, R.id.minimize_button, "field 'minimize_button' and method 'onClick'");
    target.minimize_button = Utils.castView(view, R.id.minimize_button, "field 'minimize_button'", ImageButton.class);
    minimizeButtonView = view;
    // ButterKnife's DebouncingOnClickListener drops a click that follows another before the main
    // thread has run its posted reset, so a fast double tap reaches target.onClick only once.
    // Every clicked view here goes to the same target.onClick, which receives the tapped view as
    // v.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // pipView, pipMini and pipMax are kept as plain View, so no cast or type check is done for
    // them.
    target.pipView = Utils.findRequiredView(source, R.id.pip, "field 'pipView'");
    view = Utils.findRequiredView(source, R.id.surface_view, "field 'surfaceView' and method 'onClick'");
    target.surfaceView = Utils.castView(view, R.id.surface_view, "field 'surfaceView'", SurfaceView.class);
    surfaceViewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.pipMini = Utils.findRequiredView(source, R.id.pipMini, "field 'pipMini'");
    target.pipMax = Utils.findRequiredView(source, R.id.pipMax, "field 'pipMax'");
    // The play button is the only view with two listeners. Its message names both methods, so a
    // missing id reports everything that depended on it.
    view = Utils.findRequiredView(source, R.id.play_button, "field 'play_button', method 'onClick', and method 'onLongClick'");
    target.play_button = Utils.castView(view, R.id.play_button, "field 'play_button'", ImageButton.class);
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // onLongClick returns true for the play button, so the press closes the floating player and
    // no click follows on release. Long clicks are not debounced.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_close, "field 'fab_close' and method 'onClick'");
    target.fab_close = Utils.castView(view, R.id.fab_close, "field 'fab_close'", FloatingActionButton.class);
    fabCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // video_frame is only stored and gets no listener, but a missing id still fails the whole bind
    // like the other lookups.
    target.video_frame = Utils.findRequiredViewAsType(source, R.id.video_frame, "field 'video_frame'", AspectRatioFrameLayout.class);
    view = Utils.findRequiredView(source, R.id.pipMaxImage, "field 'pipMaxImage' and method 'onClick'");
    target.pipMaxImage = Utils.castView(view, R.id.pipMaxImage, "field 'pipMaxImage'", ImageView.class);
    pipMaxImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.pipMiniImg = Utils.findRequiredViewAsType(source, R.id.pipMiniImg, "field 'pipMiniImg'", ImageView.class);
    target.pipTitle = Utils.findRequiredViewAsType(source, R.id.pipTitle, "field 'pipTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.backward_button, "field 'backward_button' and method 'onClick'");
    target.backward_button = Utils.castView(view, R.id.backward_button, "field 'backward_button'", ImageButton.class);
    backwardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.forward_button, "field 'forward_button' and method 'onClick'");
    target.forward_button = Utils.castView(view, R.id.forward_button, "field 'forward_button'", ImageButton.class);
    forwardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.seekbar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekbar'", IndicatorSeekBar.class);
    target.main_content = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'main_content'", CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // this.target is cleared before the fields, so a second call throws at the check above rather
    // than nulling the fields again.
    this.target = null;

    // After this, any read of these fields on the activity returns null.
    target.vp_horizontal_ntb = null;
    target.navigationTabBar = null;
    target.minimize_button = null;
    target.pipView = null;
    target.surfaceView = null;
    target.pipMini = null;
    target.pipMax = null;
    target.play_button = null;
    target.fab_close = null;
    target.video_frame = null;
    target.pipMaxImage = null;
    target.pipMiniImg = null;
    target.pipTitle = null;
    target.backward_button = null;
    target.forward_button = null;
    target.seekbar = null;
    target.main_content = null;

    // The listeners capture target, so leaving them on the views would keep the activity reachable
    // from its views and let a late tap call onClick on an activity whose fields are null. Each
    // view is then dropped from this binding too.
    minimizeButtonView.setOnClickListener(null);
    minimizeButtonView = null;
    surfaceViewView.setOnClickListener(null);
    surfaceViewView = null;
    playButtonView.setOnClickListener(null);
    // The play button also loses its long-click listener, the only one set in the constructor.
    playButtonView.setOnLongClickListener(null);
    playButtonView = null;
    fabCloseView.setOnClickListener(null);
    fabCloseView = null;
    pipMaxImageView.setOnClickListener(null);
    pipMaxImageView = null;
    backwardButtonView.setOnClickListener(null);
    backwardButtonView = null;
    forwardButtonView.setOnClickListener(null);
    forwardButtonView = null;
  }
}
