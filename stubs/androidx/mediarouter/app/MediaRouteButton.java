// Plain stand-in for androidx.mediarouter.app.MediaRouteButton (AndroidX MediaRouter): an image
// button showing the remote indicator drawable. CastButtonFactory wires its click.
package androidx.mediarouter.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MediaRouteButton extends ImageButton {
  public MediaRouteButton(Context context) {
    super(context);
  }

  public MediaRouteButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setRemoteIndicatorDrawable(Drawable drawable) {
    setImageDrawable(drawable);
  }
}
