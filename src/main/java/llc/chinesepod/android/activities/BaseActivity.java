package llc.chinesepod.android.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;

import llc.chinesepod.android.App;
import llc.chinesepod.android.utils.PermissionHelper;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Base of the app's screens: holds the App and receives the results of the calls made through
 * ChinesePodAPIController and WistaAPIController. A reply with a 2xx status goes to onApiSuccess
 * with its body, any other reply to onApiFailure with its error body, and a call without a reply
 * to onApiError. Screens override the ones they need; the defaults do nothing.
 */
public class BaseActivity extends AppCompatActivity {

    public App app;

    /**
     * Runtime permission requests of this screen and of its fragments; their results come back
     * through onRequestPermissionsResult.
     */
    public PermissionHelper permissionHelper;

    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so fragments restored there can already read them.
        app = (App) getApplication();
        permissionHelper = new PermissionHelper(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The view that holds the screen's content, e.g. for messages shown over it.
     */
    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /** True once the content view is set. */
    protected boolean isLayoutReady() {
        ViewGroup content = findViewById(android.R.id.content);
        return content != null && content.getChildCount() > 0;
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
        Toast.makeText(this, text + " copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    //region API results

    public <T> void onApiResponse(Call<T> call, Response<T> response, int tag) {
        if (response.isSuccessful()) {
            onApiSuccess(response.body(), response.body(), tag);
        } else {
            onApiFailure(errorText(response), tag);
        }
    }

    public <T> void onApiError(Call<T> call, Throwable t, int tag) {
        onApiError(t, tag);
    }

    /**
     * Both arguments are the reply's body, as converted for the call.
     */
    public <T> void onApiSuccess(T response, T data, int requestCode) {
    }

    /**
     * response is the error body, or the status message when the body is empty.
     */
    public void onApiFailure(String response, int requestCode) {
    }

    public void onApiError(Throwable t, int requestCode) {
    }

    public void onWResponse(Call<JsonArray> call, Response<JsonArray> response, int tag) {
    }

    public void onWFailure(Call<JsonArray> call, Throwable t, int tag) {
    }

    /**
     * The error body is read once here; an unreadable body counts as empty. BaseFragment uses it
     * too.
     */
    public static String errorText(Response<?> response) {
        String text = null;
        try {
            if (response.errorBody() != null) {
                text = response.errorBody().string();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text == null || text.isEmpty() ? response.message() : text;
    }

    //endregion
}
