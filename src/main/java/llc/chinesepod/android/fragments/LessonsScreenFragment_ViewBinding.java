/*
 * Binds the LessonsScreenFragment layout: it looks up the coordinator, toolbar, search field,
 * offline icon, list and progress bar by id into the fragment's fields, and routes taps on the
 * offline icon to target.onClick through a debounced listener. Some field names differ from their
 * ids; for example, contentView comes from fragment_lesson and toolbar from toolbar_lesson.
 */
package llc.chinesepod.android.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class LessonsScreenFragment_ViewBinding implements Unbinder {
  private LessonsScreenFragment target;

  private View viewImgOffline;

  /**
   * Every id is required; a missing or wrongly typed view aborts the constructor at that lookup.
   */
  public LessonsScreenFragment_ViewBinding(final LessonsScreenFragment target, View source) {
    this.target = target;

    View view;
    target.contentView = Utils.findRequiredViewAsType(source, R.id.fragment_lesson, "field 'contentView'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_lesson, "field 'toolbar'", Toolbar.class);
    target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", AppCompatEditText.class);
    view = Utils.findRequiredView(source, R.id.img_offline, "field 'img_offline' and method 'onClick'");
    target.img_offline = Utils.castView(view, R.id.img_offline, "field 'img_offline'", ImageView.class);
    // Kept separately because unbind nulls target.img_offline before it removes the listener.
    viewImgOffline = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    // A second call finds target null and throws; otherwise the fields are cleared and the offline
    // icon's listener is removed.
    LessonsScreenFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentView = null;
    target.toolbar = null;
    target.et_search = null;
    target.img_offline = null;
    target.recyclerView = null;
    target.progressBar = null;

    viewImgOffline.setOnClickListener(null);
    viewImgOffline = null;
  }
}
