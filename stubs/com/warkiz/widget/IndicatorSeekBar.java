// Plain stand-in for com.warkiz.widget.IndicatorSeekBar (IndicatorSeekBar library): a working
// android.widget.SeekBar (0..100 unless setMax is called) that reports to an
// OnSeekChangeListener with SeekParams and keeps a float progress. The indicator text format
// ("${PROGRESS}" is replaced by the progress) is kept as the view's content description.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
  /** Length in ms of what the bar shows; the player sets it when playback is ready. */
  public long duration;
  private OnSeekChangeListener listener;
  private String indicatorTextFormat = "${PROGRESS}";
  private float progressFloat;

  public IndicatorSeekBar(Context context) {
    super(context);
    init();
  }

  public IndicatorSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    progressFloat = getProgress();
    super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A programmatic setProgress(float) has set progressFloat already.
        if (fromUser || Math.round(progressFloat) != progress) {
          progressFloat = progress;
        }
        updateIndicator();
        if (listener != null) {
          listener.onSeeking(new SeekParams(IndicatorSeekBar.this, progress, progressFloat, fromUser));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
          listener.onStartTrackingTouch(IndicatorSeekBar.this);
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
          listener.onStopTrackingTouch(IndicatorSeekBar.this);
        }
      }
    });
  }

  public void setOnSeekChangeListener(OnSeekChangeListener listener) {
    this.listener = listener;
  }

  public void setIndicatorTextFormat(String format) {
    indicatorTextFormat = format == null ? "${PROGRESS}" : format;
    updateIndicator();
  }

  public void setProgress(float progress) {
    progressFloat = Math.max(0, Math.min(getMax(), progress));
    if (getProgress() == Math.round(progressFloat)) {
      updateIndicator();
    }
    super.setProgress(Math.round(progressFloat));
  }

  public float getProgressFloat() {
    return progressFloat;
  }

  private void updateIndicator() {
    setContentDescription(indicatorTextFormat.replace("${PROGRESS}", String.valueOf(getProgress())));
  }
}
