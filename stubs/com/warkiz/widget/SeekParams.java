// Plain stand-in for com.warkiz.widget.SeekParams (IndicatorSeekBar library): what changed in
// one onSeeking call.
package com.warkiz.widget;

public class SeekParams {
  public final IndicatorSeekBar seekBar;
  public final int progress;
  public final float progressFloat;
  public final boolean fromUser;

  SeekParams(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
    this.seekBar = seekBar;
    this.progress = progress;
    this.progressFloat = progressFloat;
    this.fromUser = fromUser;
  }
}
