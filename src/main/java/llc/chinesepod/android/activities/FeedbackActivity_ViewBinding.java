/*
 * Fills FeedbackActivity's view fields by finding each id under a source view, and sets them back
 * to null on unbind. The one-argument constructor searches the window's decor view, so the
 * activity's layout must already be set. Each lookup fails when a view is missing or has the wrong
 * type, and the quoted field name appears in that error. Unbinding works once, and a second call
 * throws.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import llc.chinesepod.android.R;
import llc.chinesepod.android.widgets.FrameLayoutBounded;
import llc.chinesepod.android.widgets.LinearLayoutBounded;

public class FeedbackActivity_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, which marks the bindings as cleared.
   */
  private FeedbackActivity target;

  public FeedbackActivity_ViewBinding(FeedbackActivity target) {
    // The decor view holds the whole window, including the layout set with setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public FeedbackActivity_ViewBinding(FeedbackActivity target, View source) {
    this.target = target;

    // Checks both that the id exists and that the view has the given class. The string names the
    // field in the error message.
    target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.bodyFrame = Utils.findRequiredViewAsType(source, R.id.bodyFrame, "field 'bodyFrame'", FrameLayoutBounded.class);
    target.feedbackBody = Utils.findRequiredViewAsType(source, R.id.feedbackBody, "field 'feedbackBody'", AppCompatEditText.class);
    target.appBar = Utils.findRequiredViewAsType(source, R.id.appBar, "field 'appBar'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.titlesContainer = Utils.findRequiredViewAsType(source, R.id.titlesContainer, "field 'titlesContainer'", LinearLayoutBounded.class);
    target.nameInput = Utils.findRequiredViewAsType(source, R.id.nameInput, "field 'nameInput'", TextInputLayout.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", AppCompatEditText.class);
    target.nameError = Utils.findRequiredViewAsType(source, R.id.nameError, "field 'nameError'", TextView.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.emailInput, "field 'emailInput'", TextInputLayout.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", AppCompatEditText.class);
    target.emailError = Utils.findRequiredViewAsType(source, R.id.emailError, "field 'emailError'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    // Local copy, so fields can still be cleared after this.target is set to null.
    FeedbackActivity target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field releases the activity's references to its views.
    target.coordinator = null;
    target.scrollView = null;
    target.bodyFrame = null;
    target.feedbackBody = null;
    target.appBar = null;
    target.toolbar = null;
    target.titlesContainer = null;
    target.nameInput = null;
    target.name = null;
    target.nameError = null;
    target.emailInput = null;
    target.email = null;
    target.emailError = null;
    target.progress = null;
  }
}
