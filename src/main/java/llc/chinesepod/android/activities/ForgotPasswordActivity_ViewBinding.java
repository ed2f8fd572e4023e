/*
 * Connects ForgotPasswordActivity to its layout. The constructor finds each view by id in the
 * source view, casts it to the field's type and stores it in the activity's fields. It also hooks
 * the next, reset and back buttons to the activity's onClick. unbind reverses this by clearing the
 * fields and detaching the click listeners, and it may be called only once.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import llc.chinesepod.android.R;

public class ForgotPasswordActivity_ViewBinding implements Unbinder {
  /**
   * Held so unbind can clear the activity's fields; unbind sets it to null, which marks the
   * binding as released.
   */
  private ForgotPasswordActivity target;

  /**
   * The three button references are kept only so unbind can remove each one's click listener.
   */
  private View resetView;

  private View nextView;

  private View backView;

  public ForgotPasswordActivity_ViewBinding(final ForgotPasswordActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an IllegalStateException naming the quoted field when the id
    // is missing from the layout or the view has another type. A layout change therefore fails
    // here at bind time rather than later in use.
    target.forgotLayout = Utils.findRequiredViewAsType(source, R.id.layout_forgot, "field 'layout_forgot'", LinearLayout.class);
    target.emailLayout = Utils.findRequiredViewAsType(source, R.id.til_email, "field 'til_email'", TextInputLayout.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'et_email'", AppCompatEditText.class);
    // The button is first fetched as a plain View so that one reference can be cast into the
    // field, kept for unbind and given the listener.
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'btn_next' and method 'onClick'");
    target.nextButton = Utils.castView(view, R.id.btn_next, "field 'btn_next'", AppCompatButton.class);
    nextView = view;
    // DebouncingOnClickListener drops taps that arrive before the current one has been handled, so
    // a double tap does not send two forgot-password requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.renewLayout = Utils.findRequiredViewAsType(source, R.id.layout_renew, "field 'layout_renew'", LinearLayout.class);
    target.codeLayout = Utils.findRequiredViewAsType(source, R.id.til_code, "field 'til_code'", TextInputLayout.class);
    target.codeInput = Utils.findRequiredViewAsType(source, R.id.et_code, "field 'et_code'", AppCompatEditText.class);
    target.passwordLayout = Utils.findRequiredViewAsType(source, R.id.til_ps, "field 'til_ps'", TextInputLayout.class);
    target.passwordInput = Utils.findRequiredViewAsType(source, R.id.et_ps, "field 'et_ps'", AppCompatEditText.class);
    target.confirmPasswordLayout = Utils.findRequiredViewAsType(source, R.id.til_cps, "field 'til_cps'", TextInputLayout.class);
    target.confirmPasswordInput = Utils.findRequiredViewAsType(source, R.id.et_cps, "field 'et_cps'", AppCompatEditText.class);
    view = Utils.findRequiredView(source, R.id.btn_reset, "field 'btn_reset' and method 'onClick'");
    target.resetButton = Utils.castView(view, R.id.btn_reset, "field 'btn_reset'", AppCompatButton.class);
    resetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btn_back' and method 'onClick'");
    target.backButton = Utils.castView(view, R.id.btn_back, "field 'btn_back'", AppCompatImageButton.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.contentView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentView'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    // Throws on a second call because target is already null after the first.
    ForgotPasswordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.forgotLayout = null;
    target.emailLayout = null;
    target.emailInput = null;
    target.nextButton = null;
    target.renewLayout = null;
    target.codeLayout = null;
    target.codeInput = null;
    target.passwordLayout = null;
    target.passwordInput = null;
    target.confirmPasswordLayout = null;
    target.confirmPasswordInput = null;
    target.resetButton = null;
    target.backButton = null;
    target.contentView = null;

    // Each listener captures target, so leaving them attached would keep the activity reachable
    // from its views.
    nextView.setOnClickListener(null);
    nextView = null;
    resetView.setOnClickListener(null);
    resetView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
