/*
 * Looks up the six views of LoginViaBrowserActivity by id, casts each to its field's type and
 * stores it on the activity; unbind later sets the same six fields back to null.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

/**
 * Binds LoginViaBrowserActivity's lateinit fields to activity_login_via_browser. The activity
 * sets its click listeners itself in onCreate, so there are none to attach or detach here.
 */
public class LoginViaBrowserActivity_ViewBinding implements Unbinder {
  private LoginViaBrowserActivity target;

  public LoginViaBrowserActivity_ViewBinding(LoginViaBrowserActivity target, View source) {
    this.target = target;

    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_via_back, "field 'btnBack'", AppCompatImageButton.class);
    target.contentView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentView'", ConstraintLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvCode = Utils.findRequiredViewAsType(source, R.id.tv_code, "field 'tvCode'", TextView.class);
    // tvLink1 and tvLink2 come from the ids textView7 and textView10. The quoted names in the
    // messages are the field names, and they are what a failed lookup reports.
    target.tvLink1 = Utils.findRequiredViewAsType(source, R.id.textView7, "field 'tvLink1'", TextView.class);
    target.tvLink2 = Utils.findRequiredViewAsType(source, R.id.textView10, "field 'tvLink2'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginViaBrowserActivity target = this.target;
    // Cleared bindings are detected by the null target, so unbinding twice throws instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnBack = null;
    target.contentView = null;
    target.progressBar = null;
    target.tvCode = null;
    target.tvLink1 = null;
    target.tvLink2 = null;
  }
}
