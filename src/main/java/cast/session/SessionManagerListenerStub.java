/*
 * Receives binder transactions for the session manager listener descriptor and turns each
 * transaction code into a call on the matching SessionManagerListener method. For events,
 * arguments are read from the request parcel in the order the caller wrote them, m0_2.b is applied
 * to that parcel, the callback runs, and writeNoException marks the reply. Codes 1 and 11 answer
 * queries instead of dispatching events.
 */
package cast.session;

import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.cast.m0_2;
import com.google.android.gms.internal.cast.x_2;

/**
 * Cast session manager listener stub.
 */
public abstract class SessionManagerListenerStub extends x_2 implements SessionManagerListener {
  public SessionManagerListenerStub() {
    super("com.google.android.gms.cast.framework.ISessionManagerListener");
  }

  /**
   * Dispatches on transaction code i, reading arguments from parcel and writing the reply into
   * parcel2. Codes 1 to 11 return true. writeNoException comes only after the callback returns, so
   * a RemoteException from a callback skips the reply header.
   */
  @Override
  protected final boolean m2(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
    switch (i) {
      case 1:
        // Code 1 replies with this listener's wrapped context, written after the no-exception
        // header so the caller can read it.
        IObjectWrapper wrappedContext = getWrappedContext();
        parcel2.writeNoException();
        m0_2.e(parcel2, wrappedContext);
        return true;
      case 2:
        // asInterface yields a local or proxy IObjectWrapper for the received binder, and null
        // when the binder is null.
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        m0_2.b(parcel);
        onSessionStarting(wrapper);
        parcel2.writeNoException();
        return true;
      case 3:
        IObjectWrapper wrapper2 = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        String readString = parcel.readString();
        m0_2.b(parcel);
        onSessionResumed(wrapper2, readString);
        parcel2.writeNoException();
        return true;
      case 4:
        IObjectWrapper wrapper3 = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        int readInt = parcel.readInt();
        m0_2.b(parcel);
        onSessionStartFailed(wrapper3, readInt);
        parcel2.writeNoException();
        return true;
      case 5:
        IObjectWrapper wrapper4 = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        m0_2.b(parcel);
        onSessionStarted(wrapper4);
        parcel2.writeNoException();
        return true;
      case 6:
        IObjectWrapper wrapper5 = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        int readInt2 = parcel.readInt();
        m0_2.b(parcel);
        onSessionResumeFailed(wrapper5, readInt2);
        parcel2.writeNoException();
        return true;
      case 7:
        IObjectWrapper wrapper6 = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        String readString2 = parcel.readString();
        m0_2.b(parcel);
        onSessionEnded(wrapper6, readString2);
        parcel2.writeNoException();
        return true;
      case 8:
        IObjectWrapper wrapper7 = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        // The flag is read with m0_2.f, the same helper SessionProxy uses to read booleans from
        // replies.
        boolean flag = m0_2.f(parcel);
        m0_2.b(parcel);
        onSessionSuspended(wrapper7, flag);
        parcel2.writeNoException();
        return true;
      case 9:
        IObjectWrapper wrapper8 = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        int readInt3 = parcel.readInt();
        m0_2.b(parcel);
        onSessionResuming(wrapper8, readInt3);
        parcel2.writeNoException();
        return true;
      case 10:
        IObjectWrapper wrapper9 = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        int readInt4 = parcel.readInt();
        m0_2.b(parcel);
        onSessionEnding(wrapper9, readInt4);
        parcel2.writeNoException();
        return true;
      // Code 11 calls no listener method and replies only with a fixed int after the no-exception
      // header.
      case 11:
        parcel2.writeNoException();
        parcel2.writeInt(12451000);
        return true;
      // Any other code returns false and leaves both parcels untouched.
      default:
        return false;
    }
  }
}
