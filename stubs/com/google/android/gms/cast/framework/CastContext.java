// Plain stand-in for com.google.android.gms.cast.framework.CastContext (Google Cast framework,
// which needs Google Play services at run time). It reports one cast device and owns one
// SessionManager; no network is used.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
  /** Name of the one device this stand-in reports. */
  public static final String DEVICE_NAME = "Living Room TV";

  private static CastContext instance;

  private final Context context;
  private final SessionManager sessionManager;
  private final List<CastStateListener> castStateListeners = new ArrayList<>();
  private int castState = CastState.NOT_CONNECTED;

  private CastContext(Context context) {
    this.context = context;
    this.sessionManager = new SessionManager(this);
  }

  public static synchronized CastContext getSharedInstance(Context context) {
    if (instance == null) {
      instance = new CastContext(context.getApplicationContext());
    }
    return instance;
  }

  /** Null until getSharedInstance(Context) has run once. */
  public static synchronized CastContext getSharedInstance() {
    return instance;
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  public int getCastState() {
    return castState;
  }

  public void addCastStateListener(CastStateListener listener) {
    if (listener != null && !castStateListeners.contains(listener)) {
      castStateListeners.add(listener);
    }
  }

  public void removeCastStateListener(CastStateListener listener) {
    castStateListeners.remove(listener);
  }

  Context getContext() {
    return context;
  }

  void setCastState(int state) {
    if (state == castState) {
      return;
    }
    castState = state;
    for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
      listener.onCastStateChanged(state);
    }
  }
}
