/*
 * Binds the playlists screen's root layout, toolbar, search field, offline icon, list and progress
 * bar to a PlaylistsScreenFragment. Only the offline icon gets a listener, which forwards clicks
 * to the fragment's onClick. unbind nulls the fragment's fields and removes that listener, and it
 * may run only once.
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

public class PlaylistsScreenFragment_ViewBinding implements Unbinder {
  private PlaylistsScreenFragment target;

  private View imgOfflineView;

  public PlaylistsScreenFragment_ViewBinding(final PlaylistsScreenFragment target, View source) {
    this.target = target;

    View view;
    // The contentView field is bound to the fragment_playlists id, so the field name and the id
    // name differ here.
    target.contentView = Utils.findRequiredViewAsType(source, R.id.fragment_playlists, "field 'contentView'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_playilst, "field 'toolbar'", Toolbar.class);
    target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", AppCompatEditText.class);
    view = Utils.findRequiredView(source, R.id.img_offline, "field 'img_offline' and method 'onClick'");
    target.img_offline = Utils.castView(view, R.id.img_offline, "field 'img_offline'", ImageView.class);
    // Kept so unbind can remove the click listener after the fragment's img_offline field is
    // nulled.
    imgOfflineView = view;
    // Debounced, so repeated taps in quick succession reach onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    PlaylistsScreenFragment target = this.target;
    // Clearing target first makes any later unbind call throw rather than dereference views that
    // were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentView = null;
    target.toolbar = null;
    target.et_search = null;
    target.img_offline = null;
    target.recyclerView = null;
    target.progressBar = null;

    imgOfflineView.setOnClickListener(null);
    imgOfflineView = null;
  }
}
