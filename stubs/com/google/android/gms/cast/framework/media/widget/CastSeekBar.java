// Plain stand-in for com.google.android.gms.cast.framework.media.widget.CastSeekBar (Google Cast
// framework UI): a plain seek bar view.
package com.google.android.gms.cast.framework.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CastSeekBar extends SeekBar {
  public CastSeekBar(Context context) {
    super(context);
  }

  public CastSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CastSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
