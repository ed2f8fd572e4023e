/*
 * Client-side binder proxy for the session manager. Each method builds a request parcel with m2(),
 * writes its arguments and sends it under a fixed transaction code. Void methods go through o2 and
 * read no reply. Getters go through n2, read the result from the returned parcel and recycle it.
 * The codes must match the remote side's dispatch, for example 3 for addListener and 2 for
 * removeListener.
 */
package cast.session;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.cast.a_2;
import com.google.android.gms.internal.cast.m0_2;

public final class SessionManagerProxy extends a_2 implements SessionManager {
  SessionManagerProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.cast.framework.ISessionManager");
  }

  @Override
  public final void startSession(SessionOptions sessionOptions) throws RemoteException {
    Parcel parcel2 = m2();
    m0_2.e(parcel2, sessionOptions);
    o2(5, parcel2);
  }

  @Override
  public final void setSessionFlags(boolean volume, boolean muted) throws RemoteException {
    Parcel parcel2 = m2();
    int i2 = m0_2.b;
    // Booleans travel as ints, so setSessionFlags(true, false) writes 1 and then 0 under code 6.
    parcel2.writeInt(volume ? 1 : 0);
    parcel2.writeInt(muted ? 1 : 0);
    o2(6, parcel2);
  }

  @Override
  public final void addListener(SessionManagerListener sessionManagerListener) throws RemoteException {
    Parcel parcel2 = m2();
    // The listener is written with m0_2.e, the helper the listener stub also uses to put its
    // wrapped context into a reply.
    m0_2.e(parcel2, sessionManagerListener);
    o2(3, parcel2);
  }

  @Override
  public final void endSession(SessionOptions sessionOptions) throws RemoteException {
    Parcel parcel2 = m2();
    m0_2.e(parcel2, sessionOptions);
    o2(4, parcel2);
  }

  @Override
  public final void removeListener(SessionManagerListener sessionManagerListener) throws RemoteException {
    Parcel parcel2 = m2();
    m0_2.e(parcel2, sessionManagerListener);
    o2(2, parcel2);
  }

  @Override
  public final int getVersionCode() throws RemoteException {
    Parcel parcel2 = n2(8, m2());
    int result = parcel2.readInt();
    // After recycle the reply parcel goes back to the pool, so the result must already be read
    // into a local.
    parcel2.recycle();
    return result;
  }

  @Override
  public final IObjectWrapper getWrappedContext() throws RemoteException {
    Parcel parcel2 = n2(1, m2());
    // A null binder in the reply becomes a null wrapper, which callers must be ready for.
    IObjectWrapper result = IObjectWrapper.Stub.asInterface(parcel2.readStrongBinder());
    parcel2.recycle();
    return result;
  }

  @Override
  public final IObjectWrapper getWrappedHost() throws RemoteException {
    Parcel parcel2 = n2(7, m2());
    IObjectWrapper result = IObjectWrapper.Stub.asInterface(parcel2.readStrongBinder());
    parcel2.recycle();
    return result;
  }
}
