// Stand-in for the device's sign-in service (Google's credential provider behind androidx.credentials
// CredentialManager), which Robolectric does not have: a plain provider that hands back a Google ID token
// credential for the account it is given, and keeps the passwords the app offers it.
// CredentialManager finds it through a service's meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY"
// naming this class, on API 33 and below or where the system credential service is missing.
package signin;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePasswordResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class SignInStandIn implements CredentialProvider {

    private static String chosenEmail, chosenName, chosenIdToken;
    /** Saved passwords by id (e-mail). */
    public static final Map<String, String> savedPasswords = new LinkedHashMap<>();

    public SignInStandIn(Context context) {
    }

    /** The account the user will pick in the account chooser; null: the user cancels. */
    public static void chooseAccount(String email, String name, String idToken) {
        chosenEmail = email;
        chosenName = name;
        chosenIdToken = idToken;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (chosenIdToken == null) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException("cancelled")));
            return;
        }
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(chosenEmail).setDisplayName(chosenName).setIdToken(chosenIdToken).build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        if (!(request instanceof CreatePasswordRequest)) {
            executor.execute(() -> callback.onError(new CreateCredentialUnknownException("unsupported")));
            return;
        }
        CreatePasswordRequest password = (CreatePasswordRequest) request;
        synchronized (savedPasswords) {
            savedPasswords.put(password.getId(), password.getPassword());
        }
        executor.execute(() -> callback.onResult(new CreatePasswordResponse()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
