/*
 * Proxy that forwards a credential save call to a remote binder service as transaction code 2,
 * with both arguments written into one parcel.
 */
package app.credential.sign;

import identity.SaveRequest;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CredentialSavingProxy extends BinderProxy {

      CredentialSavingProxy(IBinder binder) {
            super(binder, "com.google.android.gms.auth.api.identity.internal.ICredentialSavingService");
      }

      public final void saveCredential(CredentialRequest request, SaveRequest saveRequest) throws RemoteException {
            Parcel data = obtainData();
            // Parcels are read in order, so the request must be written before the callback
            // interface.
            ParcelHelper.writeParcelable(data, request);
            ParcelHelper.writeInterface(data, saveRequest);
            sendTransaction(2, data);
      }
}
