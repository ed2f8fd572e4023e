// Plain stand-in for com.google.android.gms.cast.framework.CastSession (Google Cast framework):
// a session with the one device of CastContext, holding one RemoteMediaClient.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
  private final String deviceName;
  private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

  CastSession(String sessionId, String deviceName) {
    super(sessionId);
    this.deviceName = deviceName;
  }

  public RemoteMediaClient getRemoteMediaClient() {
    return remoteMediaClient;
  }

  /** Friendly name of the device this session plays on. */
  public String getDeviceName() {
    return deviceName;
  }
}
