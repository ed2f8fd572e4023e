/*
 * Binder interface through which a sign-in result arrives as a Status paired with a
 * StatusCallback.
 */
package app.credential.sign;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import identity.StatusCallback;

public interface SignInStatusCallback extends IInterface {

      void onStatus(Status status, StatusCallback statusCallback) throws RemoteException;
}
