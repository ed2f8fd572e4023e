/*
 * Connects ReferralActivity's annotated fields to views found under a source view, and routes
 * btn_sent clicks to the activity's onClick through a debouncing listener. Each lookup fails with
 * its quoted description if the view is missing or has the wrong type. unbind reverses this once:
 * it nulls the fields and removes the click listener, and it throws if called again.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class ReferralActivity_ViewBinding implements Unbinder {
  private ReferralActivity target;

  /**
   * Kept so unbind can remove the listener set on it.
   */
  private View sentButtonView;

  public ReferralActivity_ViewBinding(final ReferralActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.btn_sent, "field 'btn_sent' and method 'onClick'");
    target.btn_sent = Utils.castView(view, R.id.btn_sent, "field 'btn_sent'", AppCompatButton.class);
    sentButtonView = view;
    // DebouncingOnClickListener filters quick repeat clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.referral_email = Utils.findRequiredViewAsType(source, R.id.referral_email, "field 'referral_email'", EditText.class);
    target.referral_toName = Utils.findRequiredViewAsType(source, R.id.referral_toName, "field 'referral_toName'", EditText.class);
    target.referral_customMessage = Utils.findRequiredViewAsType(source, R.id.referral_customMessage, "field 'referral_customMessage'", EditText.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ReferralActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.btn_sent = null;
    target.referral_email = null;
    target.referral_toName = null;
    target.referral_customMessage = null;
    target.progressBar = null;

    // The listener holds the activity, so removing it drops the button's reference to the
    // activity.
    sentButtonView.setOnClickListener(null);
    sentButtonView = null;
  }
}
