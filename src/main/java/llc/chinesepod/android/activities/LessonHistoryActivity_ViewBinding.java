/*
 * Attaches LessonHistoryActivity's nine view fields to the views found under source, looked up by
 * id in the order the fields are declared, and sets them back to null in unbind. The target
 * reference kept here is the only state shared by the constructor and unbind.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import llc.chinesepod.android.R;

/**
 * Binds LessonHistoryActivity's fields only; it has no click bindings, so unbind only nulls the
 * fields.
 */
public class LessonHistoryActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; this is what marks the bindings as cleared.
   */
  private LessonHistoryActivity target;

  public LessonHistoryActivity_ViewBinding(LessonHistoryActivity target, View source) {
    this.target = target;

    // Each lookup throws an IllegalStateException quoting the given field description when the id
    // is missing from the layout or the view is of another class, so a layout change fails at bind
    // time rather than later.
    target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
    target.appbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appbar'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.layout_history_progress = Utils.findRequiredViewAsType(source, R.id.layout_history_progress, "field 'layout_history_progress'", LinearLayout.class);
    target.rv_history_progress = Utils.findRequiredViewAsType(source, R.id.rv_history_progress, "field 'rv_history_progress'", RecyclerView.class);
    target.layout_history_completed = Utils.findRequiredViewAsType(source, R.id.layout_history_completed, "field 'layout_history_completed'", LinearLayout.class);
    target.rv_history_completed = Utils.findRequiredViewAsType(source, R.id.rv_history_completed, "field 'rv_history_completed'", RecyclerView.class);
    target.tv_history_empty = Utils.findRequiredViewAsType(source, R.id.tv_history_empty, "field 'tv_history_empty'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    LessonHistoryActivity target = this.target;
    // A second unbind finds target already null and throws, because the first call cleared
    // this.target before touching any field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coordinator = null;
    target.appbar = null;
    target.toolbar = null;
    target.scrollView = null;
    target.layout_history_progress = null;
    target.rv_history_progress = null;
    target.layout_history_completed = null;
    target.rv_history_completed = null;
    target.tv_history_empty = null;
  }
}
