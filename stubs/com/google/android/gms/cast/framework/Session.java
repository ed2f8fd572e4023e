// Plain stand-in for com.google.android.gms.cast.framework.Session (Google Cast framework):
// the base of CastSession, with an id and a connected flag.
package com.google.android.gms.cast.framework;

public abstract class Session {
  private final String sessionId;
  private boolean connected;

  protected Session(String sessionId) {
    this.sessionId = sessionId;
  }

  public final String getSessionId() {
    return sessionId;
  }

  public boolean isConnected() {
    return connected;
  }

  public boolean isDisconnected() {
    return !connected;
  }

  void setConnected(boolean connected) {
    this.connected = connected;
  }
}
