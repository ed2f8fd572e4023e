/*
 * Binds the playlist filter bottom sheet's layout views to the fields of a
 * PlaylistFilterBottomSheetFragment and routes their events back to it. The constructor looks up
 * every view by id in source, stores it on the fragment, and attaches listeners to four views: the
 * star checkbox goes to onCheckedChanged, and the clear button, the filter button and the levels
 * title row all go to onClick. unbind reverses this by clearing the fragment's fields and removing
 * the listeners. Call it once, after construction; a second call throws.
 */
package llc.chinesepod.android.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class PlaylistFilterBottomSheetFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields this binding fills; it is set to null in unbind, and that null is how a
   * repeated unbind is detected.
   */
  private PlaylistFilterBottomSheetFragment target;

  /**
   * The views that get listeners are also kept here, apart from the fragment's fields, so unbind
   * can still remove their listeners after it has nulled those fields.
   */
  private View ckbStarView;

  private View btnClearView;

  private View btnFilterView;

  private View levelsTitleLayoutView;

  public PlaylistFilterBottomSheetFragment_ViewBinding(final PlaylistFilterBottomSheetFragment target,
      View source) {
    this.target = target;

    View view;
    // A required lookup fails with an error naming the quoted field if the id is missing from
    // source or the view is of the wrong type, so a layout change shows up here rather than as a
    // later null.
    target.contentView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentView'", CoordinatorLayout.class);
    target.keywords_layout = Utils.findRequiredViewAsType(source, R.id.keywords_layout, "field 'keywords_layout'", LinearLayout.class);
    target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", EditText.class);
    target.keyTopic_recyclerView = Utils.findRequiredViewAsType(source, R.id.keyTopic_recyclerView, "field 'keyTopic_recyclerView'", RecyclerView.class);
    target.popularTopic_recyclerView = Utils.findRequiredViewAsType(source, R.id.popularTopic_recyclerView, "field 'popularTopic_recyclerView'", RecyclerView.class);
    target.filter_layout = Utils.findRequiredViewAsType(source, R.id.filter_layout, "field 'filter_layout'", LinearLayout.class);
    target.checkbox_layout = Utils.findRequiredViewAsType(source, R.id.checkbox_layout, "field 'checkbox_layout'", LinearLayout.class);
    // Lookup and cast are separate steps because the same view is stored both on the fragment and
    // in ckbStarView for later listener removal.
    view = Utils.findRequiredView(source, R.id.ckb_star, "field 'ckb_star' and method 'onCheckedChanged'");
    target.ckb_star = Utils.castView(view, R.id.ckb_star, "field 'ckb_star'", CheckBox.class);
    ckbStarView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The button is passed on with the new state, so one fragment method can serve any
        // checkbox.
        target.onCheckedChanged(button, isChecked);
      }
    });
    target.main_buttons_layout = Utils.findRequiredViewAsType(source, R.id.main_buttons_layout, "field 'main_buttons_layout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_clear, "field 'btn_clear' and method 'onClick'");
    target.btn_clear = Utils.castView(view, R.id.btn_clear, "field 'btn_clear'", Button.class);
    btnClearView = view;
    // A debouncing listener drops a click that follows too soon after another, so a quick double
    // tap does not run onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clear button, the filter button and the levels row all call this same onClick, so
        // the fragment must branch on v's id.
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_filter, "field 'btn_filter' and method 'onClick'");
    target.btn_filter = Utils.castView(view, R.id.btn_filter, "field 'btn_filter'", Button.class);
    btnFilterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.levels_title_layout, "field 'levels_title_layout' and method 'onClick'");
    target.levels_title_layout = Utils.castView(view, R.id.levels_title_layout, "field 'levels_title_layout'", LinearLayout.class);
    levelsTitleLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.levels_title_text = Utils.findRequiredViewAsType(source, R.id.levels_title_text, "field 'levels_title_text'", TextView.class);
    target.levels_arrow = Utils.findRequiredViewAsType(source, R.id.levels_arrow, "field 'levels_arrow'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    PlaylistFilterBottomSheetFragment target = this.target;
    // A second unbind, or one after the target is cleared, fails here instead of nulling fields a
    // second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentView = null;
    target.keywords_layout = null;
    target.et_search = null;
    target.keyTopic_recyclerView = null;
    target.popularTopic_recyclerView = null;
    target.filter_layout = null;
    target.checkbox_layout = null;
    target.ckb_star = null;
    target.main_buttons_layout = null;
    target.btn_clear = null;
    target.btn_filter = null;
    target.levels_title_layout = null;
    target.levels_title_text = null;
    target.levels_arrow = null;

    ((CompoundButton) ckbStarView).setOnCheckedChangeListener(null);
    // Listeners are removed so the views no longer reference the fragment through the anonymous
    // classes.
    ckbStarView = null;
    btnClearView.setOnClickListener(null);
    btnClearView = null;
    btnFilterView.setOnClickListener(null);
    btnFilterView = null;
    levelsTitleLayoutView.setOnClickListener(null);
    levelsTitleLayoutView = null;
  }
}
