/*
 * Binds the course card holder's views to an inflated row and undoes it on unbind. The card view
 * gets a debouncing click listener that calls the holder's onClick. The image, web view, title,
 * subtitle and screen views are only found and cast. unbind nulls all six fields, detaches the
 * card listener and throws if called twice.
 */
package llc.chinesepod.android.adapter;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class HomeCoursesAdapter$HomeCoursesViewHolder_ViewBinding implements Unbinder {
  private HomeCoursesAdapter.HomeCoursesViewHolder target;

  /**
   * Kept only so unbind can remove the card's click listener.
   */
  private View viewCard;

  public HomeCoursesAdapter$HomeCoursesViewHolder_ViewBinding(
      final HomeCoursesAdapter.HomeCoursesViewHolder target, View source) {
    this.target = target;

    View view;
    // The card is both a bound field and the click source, so the view is found once and then
    // cast.
    view = Utils.findRequiredView(source, R.id.card, "field 'card' and method 'onClick'");
    target.card = Utils.castView(view, R.id.card, "field 'card'", CardView.class);
    viewCard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", AppCompatImageView.class);
    target.web_thumbnail = Utils.findRequiredViewAsType(source, R.id.web_thumbnail, "field 'web_thumbnail'", WebView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", AppCompatTextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", AppCompatTextView.class);
    // Found without a cast because the field's declared type is plain View.
    target.screen = Utils.findRequiredView(source, R.id.screen, "field 'screen'");
  }

  @Override
  public void unbind() {
    HomeCoursesAdapter.HomeCoursesViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.card = null;
    target.thumbnail = null;
    target.web_thumbnail = null;
    target.title = null;
    target.subtitle = null;
    target.screen = null;

    // The listener captures the holder, so it is removed before the stored view is dropped.
    viewCard.setOnClickListener(null);
    viewCard = null;
  }
}
