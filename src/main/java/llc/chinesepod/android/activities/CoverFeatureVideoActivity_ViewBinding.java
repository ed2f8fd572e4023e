/*
 * Binds the three views of the cover video screen into a CoverFeatureVideoActivity's fields by
 * resource id and clears those fields again in unbind. No click listeners are set here; the
 * activity attaches the close button's listener itself. unbind may run only once, and a second
 * call throws.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.ImageButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerView;

import llc.chinesepod.android.R;

public class CoverFeatureVideoActivity_ViewBinding implements Unbinder {
  private CoverFeatureVideoActivity target;

  public CoverFeatureVideoActivity_ViewBinding(CoverFeatureVideoActivity target, View source) {
    this.target = target;

    // Each lookup throws if the layout lacks the id or the view is of another class.
    target.contenView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contenView'", CoordinatorLayout.class);
    target.video_view = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'video_view'", PlayerView.class);
    target.btn_close = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btn_close'", ImageButton.class);
  }

  @Override
  public void unbind() {
    CoverFeatureVideoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contenView = null;
    target.video_view = null;
    target.btn_close = null;
  }
}
