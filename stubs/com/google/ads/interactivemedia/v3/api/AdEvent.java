// Plain stand-in for com.google.ads.interactivemedia.v3.api.AdEvent (Google IMA SDK). The IMA
// stand-in loads no ads, so no AdEvent is ever sent.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
  AdEventType getType();

  interface AdEventListener {
    void onAdEvent(AdEvent event);
  }

  enum AdEventType {
    LOADED,
    STARTED,
    PAUSED,
    RESUMED,
    SKIPPED,
    COMPLETED,
    ALL_ADS_COMPLETED
  }
}
