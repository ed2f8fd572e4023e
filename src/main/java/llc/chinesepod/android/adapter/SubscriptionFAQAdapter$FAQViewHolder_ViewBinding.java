/*
 * Connects the three views of an FAQ row holder to its fields, in ButterKnife's Unbinder pattern.
 * The constructor looks each view up by id inside the row view and casts it to the field's type;
 * unbind later clears those fields.
 */
package llc.chinesepod.android.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class SubscriptionFAQAdapter$FAQViewHolder_ViewBinding implements Unbinder {
  private SubscriptionFAQAdapter.FAQViewHolder target;

  public SubscriptionFAQAdapter$FAQViewHolder_ViewBinding(SubscriptionFAQAdapter.FAQViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the inflated layout, so the layout
    // must contain all three views.
    target.question = Utils.findRequiredViewAsType(source, R.id.question, "field 'question'", AppCompatTextView.class);
    target.answer = Utils.findRequiredViewAsType(source, R.id.answer, "field 'answer'", TextView.class);
    target.expandableContent = Utils.findRequiredViewAsType(source, R.id.expandableContent, "field 'expandableContent'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SubscriptionFAQAdapter.FAQViewHolder target = this.target;
    // target is nulled on the first unbind, so a second unbind on the same binding throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.question = null;
    target.answer = null;
    target.expandableContent = null;
  }
}
