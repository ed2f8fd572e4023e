/*
 * Binder interface to one remote session: it sets volume, mute and disconnect reason as ints, and
 * queries playback, connection, state and version. SessionProxy implements it over a binder.
 */
package cast.session;

import android.os.IInterface;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Cast session service.
 */
public interface SessionService extends IInterface {
  void setVolume(int volume) throws RemoteException;
  void setMuted(int muted) throws RemoteException;
  boolean isPlaying() throws RemoteException;
  void setDisconnectReason(int reason) throws RemoteException;

  int getVersionCode() throws RemoteException;
  int getSessionState() throws RemoteException;
  IObjectWrapper getWrappedContext() throws RemoteException;
  boolean isConnected() throws RemoteException;
}
