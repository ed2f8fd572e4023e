/*
 * Connects HelpDetailActivity's bound fields to the views under a given root and later disconnects
 * them. The constructor looks up each id under source and casts the view to the field's type;
 * Utils.findRequiredViewAsType fails with the quoted field name when a view is missing or of
 * another type. ButterKnife.bind(this) in HelpDetailActivity.onCreate builds it after
 * setContentView, and unbind may run only once afterwards.
 */
package llc.chinesepod.android.activities;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import llc.chinesepod.android.R;

/**
 * Binds HelpDetailActivity's fields only; it has no click bindings, so unbind only nulls the
 * fields.
 */
public class HelpDetailActivity_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run; a second unbind then throws.
   */
  private HelpDetailActivity target;

  public HelpDetailActivity_ViewBinding(HelpDetailActivity target, View source) {
    this.target = target;

    // source must already hold the inflated layout; binding stops at the first id it cannot find.
    target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
    target.appbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appbar'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.helpTitle = Utils.findRequiredViewAsType(source, R.id.helpTitle, "field 'helpTitle'", AppCompatTextView.class);
    target.helpBody = Utils.findRequiredViewAsType(source, R.id.helpBody, "field 'helpBody'", AppCompatTextView.class);
    target.helpScreenshot = Utils.findRequiredViewAsType(source, R.id.helpScreenshot, "field 'helpScreenshot'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    HelpDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated unbind fails at the check above instead of running
    // twice.
    this.target = null;

    target.coordinator = null;
    target.appbar = null;
    target.toolbar = null;
    target.scrollView = null;
    target.helpTitle = null;
    target.helpBody = null;
    target.helpScreenshot = null;
  }
}
