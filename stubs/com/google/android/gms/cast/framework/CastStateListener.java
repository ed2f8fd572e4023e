// Plain stand-in for com.google.android.gms.cast.framework.CastStateListener (Google Cast framework).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
  void onCastStateChanged(int newState);
}
