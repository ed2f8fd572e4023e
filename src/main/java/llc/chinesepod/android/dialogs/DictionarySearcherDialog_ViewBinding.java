/*
 * Wires the dialog's seven view fields to views found by id in the inflated layout and sets them
 * back to null on unbind. The constructor does the lookups once; unbind releases them.
 */
package llc.chinesepod.android.dialogs;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import llc.chinesepod.android.R;

public class DictionarySearcherDialog_ViewBinding implements Unbinder {
  private DictionarySearcherDialog target;

  public DictionarySearcherDialog_ViewBinding(DictionarySearcherDialog target, View source) {
    this.target = target;

    // The required lookups throw if an id is missing from the source view, and the typed ones also
    // cast to the field's class; the description string names the field in that error.
    target.screen = Utils.findRequiredView(source, R.id.screen, "field 'screen'");
    target.dictionaryContainer = Utils.findRequiredViewAsType(source, R.id.dictionaryContainer, "field 'dictionaryContainer'", FrameLayout.class);
    target.appbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appbar'", AppBarLayout.class);
    target.toolbarbanner = Utils.findRequiredView(source, R.id.toolbarBanner, "field 'toolbarbanner'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.inputField = Utils.findRequiredViewAsType(source, R.id.inputField, "field 'inputField'", AppCompatEditText.class);
    target.clearIcon = Utils.findRequiredViewAsType(source, R.id.clearIcon, "field 'clearIcon'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    DictionarySearcherDialog target = this.target;
    // The target is nulled before the fields, so a second unbind call throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.screen = null;
    target.dictionaryContainer = null;
    target.appbar = null;
    target.toolbarbanner = null;
    target.toolbar = null;
    target.inputField = null;
    target.clearIcon = null;
  }
}
