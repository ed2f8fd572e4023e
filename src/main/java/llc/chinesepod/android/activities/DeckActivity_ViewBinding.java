/*
 * Binds the views of a deck screen into fields of a DeckActivity and forwards clicks on the back
 * button to the activity's onClick method. The constructor finds each view by resource id in the
 * given root view and casts it to the field's type. Only the back button gets a listener, so it is
 * the only view also kept here for unbind to detach. After unbind, the target's view fields are
 * null and a second call throws.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.futured.donut.DonutProgressView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class DeckActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses a null value here to reject a second call.
   */
  private DeckActivity target;

  /**
   * Kept so unbind can remove the click listener without looking the view up again.
   */
  private View backButtonView;

  public DeckActivity_ViewBinding(DeckActivity target, View source) {
    this.target = target;

    View view;
    target.contentView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentView'", CoordinatorLayout.class);
    // Found as a plain View and then cast, because the same object also receives the listener and
    // is stored in backButtonView.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btn_back' and method 'onClick'");
    target.btn_back = Utils.castView(view, R.id.btn_back, "field 'btn_back'", AppCompatImageButton.class);
    backButtonView = view;
    // The debouncing listener ignores a second click that comes before the first has been handled,
    // so a fast double tap on back reaches onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", AppCompatTextView.class);
    // The two donut charts come from different ids, donut_view and donut_view_review; a layout
    // that lacks either one throws here.
    target.donutProgressView = Utils.findRequiredViewAsType(source, R.id.donut_view, "field 'donutProgressView'", DonutProgressView.class);
    target.donutProgressViewReview = Utils.findRequiredViewAsType(source, R.id.donut_view_review, "field 'donutProgressViewReview'", DonutProgressView.class);
    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", AppCompatTextView.class);
    target.tvStrong = Utils.findRequiredViewAsType(source, R.id.tv_strong, "field 'tvStrong'", AppCompatTextView.class);
    target.tvMedium = Utils.findRequiredViewAsType(source, R.id.tv_medium, "field 'tvMedium'", AppCompatTextView.class);
    target.tvWeak = Utils.findRequiredViewAsType(source, R.id.tv_weak, "field 'tvWeak'", AppCompatTextView.class);
    target.tvReview = Utils.findRequiredViewAsType(source, R.id.tv_review, "field 'tvReview'", AppCompatTextView.class);
    // tvReview and tvForReview are bound from separate ids, tv_review and tv_for_review, and both
    // must exist in the layout.
    target.tvForReview = Utils.findRequiredViewAsType(source, R.id.tv_for_review, "field 'tvForReview'", AppCompatTextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.relativeLayout = Utils.findRequiredViewAsType(source, R.id.relativeLayout, "field 'relativeLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    DeckActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentView = null;
    target.btn_back = null;
    target.tv_title = null;
    target.donutProgressView = null;
    target.donutProgressViewReview = null;
    target.label = null;
    target.tvStrong = null;
    target.tvMedium = null;
    target.tvWeak = null;
    target.tvReview = null;
    target.tvForReview = null;
    target.recyclerView = null;
    target.progressBar = null;
    target.toolbar = null;
    target.relativeLayout = null;

    // The listener captured the constructor's target parameter rather than the field, so it would
    // still reach the activity after unbind; removing it breaks that link.
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
