/*
 * Binds the footer holder's three error views to an inflated row and clears them again. The
 * constructor looks each view up by id and casts it to the field's type, and Butter Knife throws
 * if a view is missing. unbind nulls the same fields and must be called at most once.
 */
package llc.chinesepod.android.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class ElementVocabularyAdapter$FooterViewHolder_ViewBinding implements Unbinder {
  private ElementVocabularyAdapter.FooterViewHolder target;

  public ElementVocabularyAdapter$FooterViewHolder_ViewBinding(
      ElementVocabularyAdapter.FooterViewHolder target, View source) {
    this.target = target;

    target.errorExclamation = Utils.findRequiredViewAsType(source, R.id.errorExclamation, "field 'errorExclamation'", TextView.class);
    target.errorText = Utils.findRequiredViewAsType(source, R.id.errorText, "field 'errorText'", TextView.class);
    target.errorActionButton = Utils.findRequiredViewAsType(source, R.id.errorActionButton, "field 'errorActionButton'", AppCompatButton.class);
  }

  @Override
  public void unbind() {
    ElementVocabularyAdapter.FooterViewHolder target = this.target;
    // A second unbind finds target already null and throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.errorExclamation = null;
    target.errorText = null;
    target.errorActionButton = null;
  }
}
