/*
 * Receiving side of a sign-in intent callback: incoming binder transactions are decoded and handed
 * to the onSignInIntent method that subclasses supply.
 */
package app.credential.sign;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class SignInIntentCallbackStub extends BinderStub implements SignInIntentListener {

   public SignInIntentCallbackStub() {
      super("com.google.android.gms.auth.api.identity.internal.IGetSignInIntentCallback");
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only code 1 is handled, and its parcel carries a Status and then a PendingIntent, read in
      // that order; any other code returns false to report it as unhandled.
      if(code == 1) {
         Status status = (Status)ParcelHelper.readParcelable(data, Status.CREATOR);
         PendingIntent intent = (PendingIntent)ParcelHelper.readParcelable(data, PendingIntent.CREATOR);
         ParcelHelper.enforceFullyRead(data);
         onSignInIntent(status, intent);
         return true;
      } else {
         return false;
      }
   }
}
