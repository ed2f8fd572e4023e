/*
 * Connects the fragment's five view fields to views found by id in the given root and routes taps
 * on img_offline to the fragment's onClick. unbind nulls those fields and removes the click
 * listener; a second unbind throws IllegalStateException because target is already null.
 */
package llc.chinesepod.android.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class DecksScreenFragment_ViewBinding implements Unbinder {
  private DecksScreenFragment target;

  private View imgOfflineView;

  public DecksScreenFragment_ViewBinding(final DecksScreenFragment target, View source) {
    this.target = target;

    View view;
    target.contentView = Utils.findRequiredViewAsType(source, R.id.fragment_decks, "field 'contentView'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_deck, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.img_offline, "field 'img_offline' and method 'onClick'");
    target.img_offline = Utils.castView(view, R.id.img_offline, "field 'img_offline'", ImageView.class);
    imgOfflineView = view;
    // The debouncing listener ignores taps until it re-enables itself, so a quick double tap
    // toggles the mode only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    DecksScreenFragment target = this.target;
    // A null target marks an instance that has already been unbound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentView = null;
    target.toolbar = null;
    target.img_offline = null;
    target.recyclerView = null;
    target.progressBar = null;

    imgOfflineView.setOnClickListener(null);
    imgOfflineView = null;
  }
}
