/*
 * Base for in-process session implementations, with a factory that turns a binder into a
 * SessionService.
 */
package cast.session;

import android.os.IBinder;
import android.os.IInterface;
import com.google.android.gms.internal.cast.x_2;

/**
 * Cast session service stub.
 */
public abstract class SessionStub extends x_2 implements SessionService {

  /**
   * Returns null for a null binder, the local object when the binder is in this process and
   * implements SessionService, and otherwise a new SessionProxy around it.
   */
  public static SessionService asInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface queryLocalInterface =
      binder.queryLocalInterface("com.google.android.gms.cast.framework.ISession");
    if (queryLocalInterface instanceof SessionService) {
      return (SessionService) queryLocalInterface;
    }
    return new SessionProxy(binder);
  }

  protected SessionStub() {
    super("com.google.android.gms.cast.framework.ISession");
  }
}
