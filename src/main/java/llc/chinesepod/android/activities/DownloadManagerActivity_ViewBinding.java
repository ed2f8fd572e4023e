/*
 * Connects DownloadManagerActivity's six view fields to the inflated layout and releases them
 * later. The constructor looks up each id under source and casts it to the field's type; a missing
 * view throws with the quoted field name. unbind nulls the same fields and the target, and a
 * second call throws IllegalStateException.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import llc.chinesepod.android.R;

public class DownloadManagerActivity_ViewBinding implements Unbinder {
  private DownloadManagerActivity target;

  public DownloadManagerActivity_ViewBinding(DownloadManagerActivity target, View source) {
    this.target = target;

    target.main_content = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'main_content'", CoordinatorLayout.class);
    target.appbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appbar'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.dirPath = Utils.findRequiredViewAsType(source, R.id.dirPath, "field 'dirPath'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.tvNoFound = Utils.findRequiredViewAsType(source, R.id.tv_nodownloads, "field 'tvNoFound'", TextView.class);
  }

  @Override
  public void unbind() {
    DownloadManagerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail at the check above.
    this.target = null;

    target.main_content = null;
    target.appbar = null;
    target.toolbar = null;
    target.dirPath = null;
    target.recyclerView = null;
    target.tvNoFound = null;
  }
}
