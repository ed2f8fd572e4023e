// Plain stand-in for com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
// (ExoPlayer cast extension).
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
  void onCastSessionAvailable();

  void onCastSessionUnavailable();
}
