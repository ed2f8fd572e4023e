/*
 * Binds the views of a courses screen into fields of a CoursesActivity and routes clicks on four
 * of those views to the activity's onClick method. The constructor finds each view by resource id
 * in the given root view, casts it to the field's type and stores it on the target. The four
 * clickable views are also kept in this object's own fields so that unbind can later detach their
 * listeners. unbind may be called only once: it clears the target's view fields, removes the
 * listeners and drops every view reference held here.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class CoursesActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind, which uses a null value here to detect a second
   * call.
   */
  private CoursesActivity target;

  /**
   * Kept only so unbind can remove the listener set on this view; the three View fields below
   * serve the same purpose for their buttons.
   */
  private View layoutIntroView;

  private View backButtonView;

  private View courseSaveButtonView;

  private View playButtonView;

  public CoursesActivity_ViewBinding(CoursesActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the layout lacks the id or the view is not of the requested
    // class, so a layout that drops one of these views fails as soon as it is bound.
    target.contentView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentView'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_course_title = Utils.findRequiredViewAsType(source, R.id.tv_course_title, "field 'tv_course_title'", AppCompatTextView.class);
    target.tv_course_level = Utils.findRequiredViewAsType(source, R.id.tv_course_level, "field 'tv_course_level'", AppCompatTextView.class);
    target.tv_course_intro = Utils.findRequiredViewAsType(source, R.id.tv_course_intro, "field 'tv_course_intro'", AppCompatTextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    // Clickable views are first found as a plain View and then cast, because the same object also
    // receives the listener and is stored for unbind.
    view = Utils.findRequiredView(source, R.id.layout_intro, "field 'layout_intro' and method 'onClick'");
    target.layout_intro = Utils.castView(view, R.id.layout_intro, "field 'layout_intro'", LinearLayout.class);
    layoutIntroView = view;
    // All four listeners forward to the one target.onClick, so that method must tell the views
    // apart itself; the debouncing wrapper ignores a second click that comes before the first has
    // been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btn_back' and method 'onClick'");
    target.btn_back = Utils.castView(view, R.id.btn_back, "field 'btn_back'", AppCompatImageButton.class);
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_course_save, "field 'btn_course_save' and method 'onClick'");
    target.btn_course_save = Utils.castView(view, R.id.btn_course_save, "field 'btn_course_save'", AppCompatImageButton.class);
    courseSaveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.play_button, "field 'play_button' and method 'onClick'");
    target.play_button = Utils.castView(view, R.id.play_button, "field 'play_button'", AppCompatImageButton.class);
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    CoursesActivity target = this.target;
    // this.target is cleared right after the check, so any later call throws instead of writing to
    // fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentView = null;
    target.toolbar = null;
    target.tv_course_title = null;
    target.tv_course_level = null;
    target.tv_course_intro = null;
    target.recyclerView = null;
    target.layout_intro = null;
    target.progressBar = null;
    target.btn_back = null;
    target.btn_course_save = null;
    target.play_button = null;

    // The listeners capture the constructor's target parameter rather than the field, so they
    // would still reach the activity after unbind; removing them breaks that link.
    layoutIntroView.setOnClickListener(null);
    layoutIntroView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    courseSaveButtonView.setOnClickListener(null);
    courseSaveButtonView = null;
    playButtonView.setOnClickListener(null);
    playButtonView = null;
  }
}
