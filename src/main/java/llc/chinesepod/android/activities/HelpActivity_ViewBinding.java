/*
 * Connects HelpActivity to its layout by finding each view by id in the source view, casting it to
 * the field's type and storing it in the activity's fields. No click listeners are set here;
 * HelpActivity wires those itself in onCreate. unbind clears every field and can be called only
 * once.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import llc.chinesepod.android.R;
import llc.chinesepod.android.widgets.LinearLayoutBounded;

public class HelpActivity_ViewBinding implements Unbinder {
  /**
   * Reference to the bound activity; unbind sets it to null, which is how a second call is
   * detected.
   */
  private HelpActivity target;

  public HelpActivity_ViewBinding(HelpActivity target, View source) {
    this.target = target;

    // Each lookup throws an IllegalStateException naming the quoted field when the id is absent
    // from the layout or the view is not of the expected class. A mismatched layout therefore
    // fails at bind time.
    target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.scrollContainer = Utils.findRequiredViewAsType(source, R.id.scrollContainer, "field 'scrollContainer'", LinearLayoutBounded.class);
    target.contactContainer = Utils.findRequiredViewAsType(source, R.id.contactContainer, "field 'contactContainer'", LinearLayout.class);
    target.call = Utils.findRequiredViewAsType(source, R.id.call, "field 'call'", LinearLayout.class);
    target.callImageView = Utils.findRequiredViewAsType(source, R.id.callImageView, "field 'callImageView'", AppCompatImageView.class);
    target.callTitle = Utils.findRequiredViewAsType(source, R.id.callTitle, "field 'AppCompatTextView'", AppCompatTextView.class);
    target.feedback = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'feedback'", LinearLayout.class);
    target.feedbackImageView = Utils.findRequiredViewAsType(source, R.id.feedbackImageView, "field 'feedbackImageView'", AppCompatImageView.class);
    target.feedbackTitle = Utils.findRequiredViewAsType(source, R.id.feedbackTitle, "field 'feedbackTitle'", AppCompatTextView.class);
    target.helpContainer = Utils.findRequiredViewAsType(source, R.id.helpContainer, "field 'helpContainer'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.appbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appbar'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    HelpActivity target = this.target;
    // After the first call target is null, so a second call throws here instead of clearing fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the activity's references to its views, since only field
    // assignments were made and no listeners need removing.
    target.coordinator = null;
    target.scrollView = null;
    target.scrollContainer = null;
    target.contactContainer = null;
    target.call = null;
    target.callImageView = null;
    target.callTitle = null;
    target.feedback = null;
    target.feedbackImageView = null;
    target.feedbackTitle = null;
    target.helpContainer = null;
    target.recyclerView = null;
    target.appbar = null;
    target.toolbar = null;
  }
}
