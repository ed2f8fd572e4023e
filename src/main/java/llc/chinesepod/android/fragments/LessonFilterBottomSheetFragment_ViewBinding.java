/*
 * Binds the views of a LessonFilterBottomSheetFragment layout into that fragment's fields and
 * routes their events back to it. Five checkboxes forward every checked-state change to
 * target.onCheckedChanged. The levels and shows title rows and the two buttons forward taps to
 * target.onClick through debounced listeners. The constructor looks up each view in source in a
 * fixed order, and each view that gets a listener is also kept in a field of this class. That lets
 * unbind, which may run only once, detach each listener after it has already nulled the fragment's
 * fields.
 */
package llc.chinesepod.android.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

/**
 * One instance binds once, in its constructor, and can be unbound once.
 */
public class LessonFilterBottomSheetFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the views; set to null by unbind, which is how a second unbind call is
   * detected.
   */
  private LessonFilterBottomSheetFragment target;

  /**
   * This field and the eight like it below hold the exact views given listeners, so unbind can
   * still reach them after it has set the matching target fields to null.
   */
  private View viewCkbBookmark;

  private View viewCkbStudied;

  private View viewCkbUnstudied;

  private View viewCkbFree;

  private View viewCkbVideo;

  private View viewLevelsTitleLayout;

  private View viewShowsTitleLayout;

  private View viewBtnClear1;

  private View viewBtnFilter1;

  /**
   * source must contain every id listed here, since all are required. Lookups run top to bottom,
   * so the first missing or wrongly typed view aborts construction and leaves later fields of
   * target unset.
   */
  public LessonFilterBottomSheetFragment_ViewBinding(final LessonFilterBottomSheetFragment target,
      View source) {
    this.target = target;

    // Reused for each view that needs a listener: it is found untyped, cast into the field,
    // stored, and only then given its listener.
    View view;
    target.contentView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentView'", CoordinatorLayout.class);
    target.keywords_layout = Utils.findRequiredViewAsType(source, R.id.keywords_layout, "field 'keywords_layout'", LinearLayout.class);
    target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", EditText.class);
    target.keyTopic_recyclerView = Utils.findRequiredViewAsType(source, R.id.keyTopic_recyclerView, "field 'keyTopic_recyclerView'", RecyclerView.class);
    target.popularTopic_recyclerView = Utils.findRequiredViewAsType(source, R.id.popularTopic_recyclerView, "field 'popularTopic_recyclerView'", RecyclerView.class);
    target.filter_layout = Utils.findRequiredViewAsType(source, R.id.filter_layout, "field 'filter_layout'", LinearLayout.class);
    // The description string names both the field and the handler so a lookup failure shows what
    // the view was needed for; castView then checks that the found view really is a CheckBox.
    view = Utils.findRequiredView(source, R.id.ckb_bookmark, "field 'ckb_bookmark' and method 'onCheckedChanged'");
    target.ckb_bookmark = Utils.castView(view, R.id.ckb_bookmark, "field 'ckb_bookmark'", CheckBox.class);
    viewCkbBookmark = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // All five checkboxes share this handler; p0 is the toggled button, so the fragment must
        // tell them apart by its id.
        target.onCheckedChanged(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.ckb_studied, "field 'ckb_studied' and method 'onCheckedChanged'");
    target.ckb_studied = Utils.castView(view, R.id.ckb_studied, "field 'ckb_studied'", CheckBox.class);
    viewCkbStudied = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckedChanged(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.ckb_unstudied, "field 'ckb_unstudied' and method 'onCheckedChanged'");
    target.ckb_unstudied = Utils.castView(view, R.id.ckb_unstudied, "field 'ckb_unstudied'", CheckBox.class);
    viewCkbUnstudied = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckedChanged(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.ckb_free, "field 'ckb_free' and method 'onCheckedChanged'");
    target.ckb_free = Utils.castView(view, R.id.ckb_free, "field 'ckb_free'", CheckBox.class);
    viewCkbFree = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckedChanged(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.ckb_video, "field 'ckb_video' and method 'onCheckedChanged'");
    target.ckb_video = Utils.castView(view, R.id.ckb_video, "field 'ckb_video'", CheckBox.class);
    viewCkbVideo = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckedChanged(p0, p1);
      }
    });
    // The title row is bound as a LinearLayout and also made clickable, so the fragment can toggle
    // the list below it.
    view = Utils.findRequiredView(source, R.id.levels_title_layout, "field 'levels_title_layout' and method 'onClick'");
    target.levels_title_layout = Utils.castView(view, R.id.levels_title_layout, "field 'levels_title_layout'", LinearLayout.class);
    viewLevelsTitleLayout = view;
    // DebouncingOnClickListener ignores further clicks on any debounced view until the main thread
    // gets to re-enable them, so a rapid double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views without handlers are looked up and type-checked in one call.
    target.levels_title_text = Utils.findRequiredViewAsType(source, R.id.levels_title_text, "field 'levels_title_text'", TextView.class);
    target.levels_arrow = Utils.findRequiredViewAsType(source, R.id.levels_arrow, "field 'levels_arrow'", AppCompatImageView.class);
    target.imgClose = Utils.findRequiredViewAsType(source, R.id.img_close, "field 'imgClose'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.shows_title_layout, "field 'shows_title_layout' and method 'onClick'");
    target.shows_title_layout = Utils.castView(view, R.id.shows_title_layout, "field 'shows_title_layout'", LinearLayout.class);
    viewShowsTitleLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.shows_title_text = Utils.findRequiredViewAsType(source, R.id.shows_title_text, "field 'shows_title_text'", TextView.class);
    target.shows_arrow = Utils.findRequiredViewAsType(source, R.id.shows_arrow, "field 'shows_arrow'", AppCompatImageView.class);
    target.option_buttons_layout = Utils.findRequiredViewAsType(source, R.id.option_buttons_layout, "field 'option_buttons_layout'", LinearLayout.class);
    // Both buttons and both title rows share target.onClick, which has to branch on the view id.
    view = Utils.findRequiredView(source, R.id.btn_clear1, "field 'btn_clear1' and method 'onClick'");
    target.btn_clear1 = Utils.castView(view, R.id.btn_clear1, "field 'btn_clear1'", Button.class);
    viewBtnClear1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_filter1, "field 'btn_filter1' and method 'onClick'");
    target.btn_filter1 = Utils.castView(view, R.id.btn_filter1, "field 'btn_filter1'", Button.class);
    viewBtnFilter1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Copy to a local first, because the field is cleared before the target's fields are nulled.
    LessonFilterBottomSheetFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the fragment holds none of the bound views, so any of its code that touches them
    // must run before unbind or check for null.
    target.contentView = null;
    target.keywords_layout = null;
    target.et_search = null;
    target.keyTopic_recyclerView = null;
    target.popularTopic_recyclerView = null;
    target.filter_layout = null;
    target.ckb_bookmark = null;
    target.ckb_studied = null;
    target.ckb_unstudied = null;
    target.ckb_free = null;
    target.ckb_video = null;
    target.levels_title_layout = null;
    target.levels_title_text = null;
    target.levels_arrow = null;
    target.imgClose = null;
    target.shows_title_layout = null;
    target.shows_title_text = null;
    target.shows_arrow = null;
    target.option_buttons_layout = null;
    target.btn_clear1 = null;
    target.btn_filter1 = null;

    ((CompoundButton) viewCkbBookmark).setOnCheckedChangeListener(null);
    viewCkbBookmark = null;
    ((CompoundButton) viewCkbStudied).setOnCheckedChangeListener(null);
    viewCkbStudied = null;
    ((CompoundButton) viewCkbUnstudied).setOnCheckedChangeListener(null);
    viewCkbUnstudied = null;
    ((CompoundButton) viewCkbFree).setOnCheckedChangeListener(null);
    viewCkbFree = null;
    ((CompoundButton) viewCkbVideo).setOnCheckedChangeListener(null);
    viewCkbVideo = null;
    // Click listeners are removed the same way as the checked-change listeners above; those casts
    // to CompoundButton hold because the constructor only stored checkbox views in those fields.
    viewLevelsTitleLayout.setOnClickListener(null);
    viewLevelsTitleLayout = null;
    viewShowsTitleLayout.setOnClickListener(null);
    viewShowsTitleLayout = null;
    viewBtnClear1.setOnClickListener(null);
    viewBtnClear1 = null;
    viewBtnFilter1.setOnClickListener(null);
    viewBtnFilter1 = null;
  }
}
