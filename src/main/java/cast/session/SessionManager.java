/*
 * Binder interface to a remote session manager. Callers start or end sessions with options, set
 * two boolean flags, and register SessionManagerListener objects to hear lifecycle events. Every
 * call can throw RemoteException because it crosses a binder.
 */
package cast.session;

import android.os.IInterface;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Cast session manager.
 */
public interface SessionManager extends IInterface {
  void startSession(SessionOptions options) throws RemoteException;
  void setSessionFlags(boolean a, boolean b) throws RemoteException;
  void addListener(SessionManagerListener listener) throws RemoteException;
  void endSession(SessionOptions options) throws RemoteException;
  void removeListener(SessionManagerListener listener) throws RemoteException;

  int getVersionCode() throws RemoteException;
  IObjectWrapper getWrappedContext() throws RemoteException;
  IObjectWrapper getWrappedHost() throws RemoteException;
}
