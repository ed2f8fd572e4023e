package cast;

import android.view.accessibility.AccessibilityEvent;

import com.google.android.gms.cast.framework.media.widget.CastSeekBar;

/**
 * Runnable that makes the seek bar send an accessibility
 * {@link AccessibilityEvent#TYPE_VIEW_SELECTED} event.
 */
public final class SeekBarAccessibilityTask implements Runnable {
  public final CastSeekBar seekBar;
  /**
   * Each run() sends one event to this seek bar, and it may run any number of times.
   */
  public SeekBarAccessibilityTask(CastSeekBar seekBar) {
    this.seekBar = seekBar;
  }

  @Override
  public final void run() {
    seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
  }
}
