/*
 * Binds the signup screen's views into fields of a SignupActivity and routes clicks on its two
 * buttons to the activity's onClick, then undoes all of it on unbind. The constructor looks up
 * each view by id through ButterKnife's Utils, which throws if a required view is missing or has
 * the wrong type. It keeps the two button views so unbind can detach their listeners. unbind works
 * once: it clears target first and throws on any later call.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import llc.chinesepod.android.R;

public final class SignupActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled; set to null by unbind, which marks the bindings as
   * cleared.
   */
  private SignupActivity target;

  /**
   * Held only so unbind can remove this button's click listener.
   */
  private View signupButtonView;

  private View signupBackButtonView;

  /**
   * source is the root view searched for every id below.
   */
  public SignupActivity_ViewBinding(final SignupActivity target, View source) {
    this.target = target;

    View view;
    target.contentView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentView'", CoordinatorLayout.class);
    target.til_singup_email = Utils.findRequiredViewAsType(source, R.id.til_singup_email, "field 'til_singup_email'", TextInputLayout.class);
    target.et_singup_email = Utils.findRequiredViewAsType(source, R.id.et_singup_email, "field 'et_singup_email'", AppCompatEditText.class);
    target.til_singup_ps = Utils.findRequiredViewAsType(source, R.id.til_singup_ps, "field 'til_singup_ps'", TextInputLayout.class);
    target.et_singup_ps = Utils.findRequiredViewAsType(source, R.id.et_singup_ps, "field 'et_singup_ps'", AppCompatEditText.class);
    target.til_singup_cps = Utils.findRequiredViewAsType(source, R.id.til_singup_cps, "field 'til_singup_cps'", TextInputLayout.class);
    target.et_singup_cps = Utils.findRequiredViewAsType(source, R.id.et_singup_cps, "field 'et_singup_cps'", AppCompatEditText.class);
    target.til_singup_fn = Utils.findRequiredViewAsType(source, R.id.til_singup_fn, "field 'til_singup_fn'", TextInputLayout.class);
    target.et_singup_fn = Utils.findRequiredViewAsType(source, R.id.et_singup_fn, "field 'et_singup_fn'", AppCompatEditText.class);
    target.til_singup_ln = Utils.findRequiredViewAsType(source, R.id.til_singup_ln, "field 'til_singup_ln'", TextInputLayout.class);
    target.et_singup_ln = Utils.findRequiredViewAsType(source, R.id.et_singup_ln, "field 'et_singup_ln'", AppCompatEditText.class);
    // The button is found as a plain View first, so the same reference serves both the typed field
    // and the listener registration.
    view = Utils.findRequiredView(source, R.id.btn_signup, "field 'btn_signup' and method 'onClick'");
    target.btn_signup = Utils.castView(view, R.id.btn_signup, "field 'btn_signup'", AppCompatButton.class);
    signupButtonView = view;
    // The debouncing listener drops rapid repeat clicks. Both buttons call the same onClick, and
    // the activity tells them apart by the view passed in.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_signup_back, "field 'btn_signup_back' and method 'onClick'");
    target.btn_signup_back = Utils.castView(view, R.id.btn_signup_back, "field 'btn_signup_back'", AppCompatImageButton.class);
    signupBackButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SignupActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a failure partway through still counts as unbound.
    this.target = null;

    target.contentView = null;
    target.til_singup_email = null;
    target.et_singup_email = null;
    target.til_singup_ps = null;
    target.et_singup_ps = null;
    target.til_singup_cps = null;
    target.et_singup_cps = null;
    target.til_singup_fn = null;
    target.et_singup_fn = null;
    target.til_singup_ln = null;
    target.et_singup_ln = null;
    target.btn_signup = null;
    target.btn_signup_back = null;
    target.progressBar = null;

    // Detaching the listeners drops the anonymous listeners that reference the activity through
    // target.
    signupButtonView.setOnClickListener(null);
    signupButtonView = null;
    signupBackButtonView.setOnClickListener(null);
    signupBackButtonView = null;
  }
}
