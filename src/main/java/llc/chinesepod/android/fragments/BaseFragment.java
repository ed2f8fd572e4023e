package llc.chinesepod.android.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;

import llc.chinesepod.android.App;
import llc.chinesepod.android.activities.BaseActivity;
import llc.chinesepod.android.utils.PermissionHelper;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Base of the app's fragments: holds the App and receives the results of the calls made through
 * ChinesePodAPIController and WistaAPIController. A reply with a 2xx status goes to
 * onRequestSuccess with its body, any other reply to onRequestError with its error body, and a
 * call without a reply to onRequestFailure. Fragments override the ones they need; the defaults
 * do nothing.
 */
public class BaseFragment extends Fragment {

    public App app;

    /**
     * The host screen's helper, so that the results its onRequestPermissionsResult receives reach
     * the callbacks given here.
     */
    public PermissionHelper permissionHelper;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        app = (App) context.getApplicationContext();
        permissionHelper = context instanceof BaseActivity
                ? ((BaseActivity) context).permissionHelper
                : new PermissionHelper(requireActivity());
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
        Toast.makeText(requireContext(), text + " copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    //region API results

    public <T> void onApiResponse(Call<T> call, Response<T> response, int tag) {
        if (response.isSuccessful()) {
            onRequestSuccess(response.body(), response.body(), tag);
        } else {
            onRequestError(BaseActivity.errorText(response), tag);
        }
    }

    public <T> void onApiError(Call<T> call, Throwable t, int tag) {
        onRequestFailure(t, tag);
    }

    /**
     * Both arguments are the reply's body, as converted for the call.
     */
    public <T> void onRequestSuccess(T original, T response, int callId) {
    }

    /**
     * message is the error body, or the status message when the body is empty.
     */
    public void onRequestError(String message, int callId) {
    }

    public void onRequestFailure(Throwable t, int callId) {
    }

    public void onWResponse(Call<JsonArray> call, Response<JsonArray> response, int tag) {
    }

    public void onWFailure(Call<JsonArray> call, Throwable t, int tag) {
    }

    //endregion
}
