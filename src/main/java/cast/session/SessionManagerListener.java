/*
 * Binder callback interface through which a remote session manager reports session lifecycle:
 * starting, started, start failure, ending, ended, resuming, resumed, resume failure and
 * suspension. Each event carries a wrapped context plus, for some, an int code, a string or a
 * boolean. SessionManagerListenerStub decodes incoming transactions into these calls.
 */
package cast.session;

import android.os.IInterface;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Cast session manager listener.
 */
public interface SessionManagerListener extends IInterface {
  void onSessionStarting(IObjectWrapper context) throws RemoteException;
  void onSessionStartFailed(IObjectWrapper context, int error) throws RemoteException;
  void onSessionStarted(IObjectWrapper context) throws RemoteException;
  void onSessionEnding(IObjectWrapper context, int error) throws RemoteException;
  void onSessionEnded(IObjectWrapper context, String message) throws RemoteException;
  void onSessionResumed(IObjectWrapper context, String message) throws RemoteException;
  void onSessionSuspended(IObjectWrapper context, boolean value) throws RemoteException;
  void onSessionResuming(IObjectWrapper context, int error) throws RemoteException;
  void onSessionResumeFailed(IObjectWrapper context, int error) throws RemoteException;

  IObjectWrapper getWrappedContext() throws RemoteException;
}
