/*
 * Client-side binder proxy for one remote session, built the same way as SessionManagerProxy.
 * Setters write a single int with no conversion and send it through o2 without reading a reply.
 * Getters send an empty request through n2, read one int, boolean or binder, then recycle the
 * reply.
 */
package cast.session;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.cast.a_2;
import com.google.android.gms.internal.cast.m0_2;

public final class SessionProxy extends a_2 implements SessionService {
  SessionProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.cast.framework.ISession");
  }

  @Override
  public final void setVolume(int value) throws RemoteException {
    Parcel parcel2 = m2();
    parcel2.writeInt(value);
    o2(13, parcel2);
  }

  @Override
  public final void setMuted(int value) throws RemoteException {
    // setMuted writes the caller's int unchanged under code 15, so the caller picks the encoding,
    // just as with volume.
    Parcel parcel2 = m2();
    parcel2.writeInt(value);
    o2(15, parcel2);
  }

  @Override
  public final boolean isPlaying() throws RemoteException {
    Parcel parcel2 = n2(9, m2());
    // Booleans in replies are decoded with m0_2.f instead of a raw readInt.
    boolean result = m0_2.f(parcel2);
    parcel2.recycle();
    return result;
  }

  @Override
  public final void setDisconnectReason(int value) throws RemoteException {
    Parcel parcel2 = m2();
    parcel2.writeInt(value);
    o2(12, parcel2);
  }

  @Override
  public final int getVersionCode() throws RemoteException {
    Parcel parcel2 = n2(17, m2());
    int result = parcel2.readInt();
    parcel2.recycle();
    return result;
  }

  @Override
  public final int getSessionState() throws RemoteException {
    // The session state is returned as the raw int from the reply, with no mapping or validation.
    Parcel parcel2 = n2(18, m2());
    int result = parcel2.readInt();
    parcel2.recycle();
    return result;
  }

  @Override
  public final IObjectWrapper getWrappedContext() throws RemoteException {
    Parcel parcel2 = n2(1, m2());
    IObjectWrapper result = IObjectWrapper.Stub.asInterface(parcel2.readStrongBinder());
    parcel2.recycle();
    return result;
  }

  @Override
  public final boolean isConnected() throws RemoteException {
    Parcel parcel2 = n2(5, m2());
    boolean result = m0_2.f(parcel2);
    parcel2.recycle();
    return result;
  }
}
