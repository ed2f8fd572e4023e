/*
 * Runs the two-step password reset screen: the user first enters an email, then a code and a new
 * password typed twice. onClick receives the back, next and reset buttons and sends the next and
 * reset taps to submitForgotPassword or submitRenewPassword. Each of these marks empty fields with
 * errors on their TextInputLayouts and sends an API call tagged 105 or 106 only when its checks
 * pass. The controller answers through onApiSuccess, onApiFailure or onApiError, which switch on
 * that same code. A successful 105 swaps the email form for the renew form, and a successful 106
 * closes the screen after three seconds.
 */
package llc.chinesepod.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.AppUtils;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements TextView.OnEditorActionListener {

    private final String TAG = "ForGotPasswordActivity";

    @BindView(R.id.layout_forgot)
    LinearLayout forgotLayout;
    @BindView(R.id.til_email)
    TextInputLayout emailLayout;
    @BindView(R.id.et_email)
    AppCompatEditText emailInput;
    @BindView(R.id.btn_next)
    AppCompatButton nextButton;
    @BindView(R.id.layout_renew)
    LinearLayout renewLayout;
    @BindView(R.id.til_code)
    TextInputLayout codeLayout;
    @BindView(R.id.et_code)
    AppCompatEditText codeInput;
    @BindView(R.id.til_ps)
    TextInputLayout passwordLayout;
    @BindView(R.id.et_ps)
    AppCompatEditText passwordInput;
    @BindView(R.id.til_cps)
    TextInputLayout confirmPasswordLayout;
    @BindView(R.id.et_cps)
    AppCompatEditText confirmPasswordInput;
    @BindView(R.id.btn_reset)
    AppCompatButton resetButton;
    @BindView(R.id.btn_back)
    AppCompatImageButton backButton;
    @BindView(R.id.contentView)
    ConstraintLayout contentView;

    /**
     * Only the exact empty string counts as empty, so input made only of spaces passes every check
     * below.
     */
    private boolean isEmpty(String text) {
        return text.equals("");
    }

    /**
     * Each validate method sets or clears the error on its own layout and returns nothing; whether
     * a request is sent is decided separately by areAllNotEmpty.
     */
    private void validateEmail(String emailOrPhone) {
        if (isEmpty(emailOrPhone)) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getResources().getString(R.string.hint_email_empty));
        } else {
            emailLayout.setErrorEnabled(false);
        }
    }

    private void validateCode(String code) {
        if (isEmpty(code)) {
            codeLayout.setErrorEnabled(true);
            codeLayout.setError(getResources().getString(R.string.hint_code_empty));
        } else {
            codeLayout.setErrorEnabled(false);
        }
    }

    private void validatePassword(String password) {
        if (isEmpty(password)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getResources().getString(R.string.hint_password_empty));
        } else {
            passwordLayout.setErrorEnabled(false);
        }
    }

    private void validateConfirmPassword(String confirmPassword) {
        if (isEmpty(confirmPassword)) {
            confirmPasswordLayout.setErrorEnabled(true);
            confirmPasswordLayout.setError(getResources().getString(R.string.hint_Con_password_empty));
        } else {
            confirmPasswordLayout.setErrorEnabled(false);
        }
    }

    /**
     * Because of the && short-circuit in submitRenewPassword, this runs only after every field is
     * non-empty. A mismatch replaces any error on the confirm field with the not-matching message.
     */
    private boolean passwordsMatch(String password, String confirmPassword) {
        if (password.equals(confirmPassword)) {
            confirmPasswordLayout.setErrorEnabled(false);
            return true;
        } else {
            confirmPasswordLayout.setErrorEnabled(true);
            confirmPasswordLayout.setError(getResources().getString(R.string.hint_ps_notMatch));
            return false;
        }
    }

    /**
     * Hides the email step and shows the code and password step; nothing switches back, so the
     * email form stays hidden for the rest of this activity's life.
     */
    private void showRenewLayout() {
        forgotLayout.setVisibility(View.GONE);
        renewLayout.setVisibility(View.VISIBLE);
    }

    private boolean areAllNotEmpty(String[] values) {
        for (String value : values) {
            if (isEmpty(value)) return false;
        }
        return true;
    }

    /**
     * The snackbar is shown before validation, so it appears even when the email is empty and no
     * request goes out. The request code 105 passed to call is what onApiSuccess and onApiFailure
     * later switch on.
     */
    private void submitForgotPassword() {
        Snackbar.make(contentView, getResources().getString(R.string.forgot_password_verify_email), Snackbar.LENGTH_LONG).show();
        String email = emailInput.getText().toString();
        validateEmail(email);
        if (areAllNotEmpty(new String[]{email})) {
            ChinesePodAPIController controller = new ChinesePodAPIController<>();
            // 105: forgot password request
            controller.call(this, controller.getCP().forgotPassword(email), 105);
        }
    }

    private void submitRenewPassword() {
        String code = codeInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        validateCode(code);
        validatePassword(password);
        validateConfirmPassword(confirmPassword);

        // Example: code "1234", password "abc" and confirm "abd" pass the emptiness check, then
        // passwordsMatch shows the mismatch error and returns false, so no request is made. With
        // an empty code the mismatch is not checked at all.
        if (areAllNotEmpty(new String[]{code, password, confirmPassword}) && passwordsMatch(password, confirmPassword)) {
            ChinesePodAPIController controller = new ChinesePodAPIController<>();
            // 106: renew password request
            controller.call(this, controller.getCP().renewPassword(code, password), 106);
        }
    }

    /**
     * Receives clicks from the three buttons through the listeners that
     * ForgotPasswordActivity_ViewBinding installs; an id not listed falls through the switch and
     * does nothing.
     */
    @OnClick({R.id.btn_back, R.id.btn_next, R.id.btn_reset})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_next:
                submitForgotPassword();
                break;
            case R.id.btn_reset:
                submitRenewPassword();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // Binding must follow setContentView because it looks the views up in the inflated layout;
        // the editor listeners below then rely on the bound fields.
        ButterKnife.bind(this);
        emailInput.setOnEditorActionListener(this);
        confirmPasswordInput.setOnEditorActionListener(this);
    }

    /**
     * The int argument is the request code given to controller.call; any other code matches no
     * case and has no effect. The two typed arguments are not read here.
     */
    @Override
    public <T> void onApiSuccess(T r, T r2, int i) {
        try {
            switch (i) {
                case 105:
                    showRenewLayout();
                    Snackbar.make(contentView, "Please check your email we have reset password link on your email", Snackbar.LENGTH_LONG).show();
                    break;
                case 106:
                    Snackbar.make(contentView, "Password updated successfully.", Snackbar.LENGTH_LONG).show();
                    // new Handler() attaches to the calling thread's looper, so finish runs on
                    // that thread three seconds later, leaving time to read the snackbar.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 3000);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
        }
    }

    @Override
    public void onApiFailure(String responseBody, int i) {
        try {
            Log.d(TAG, responseBody);

            // The body is parsed by org.json, turned back into a string and parsed again by Gson
            // to read the "text" member. A body that is not a JSON object, or that lacks "text",
            // throws into the catch, which shows the generic error snackbar instead.
            JSONObject op = new JSONObject(responseBody);
            JsonObject jsonObject = new JsonParser().parse(op.toString()).getAsJsonObject();
            // Both request codes show the server's text the same way; a failure with any other
            // code is logged but shows nothing.
            switch (i) {
                case 106:
                    AppUtils.showErrorToast(this, jsonObject.get("text").getAsString());
                    break;
                case 105:
                    AppUtils.showErrorToast(this, jsonObject.get("text").getAsString());
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(contentView, getResources().getString(R.string.error), Snackbar.LENGTH_SHORT).show();
            LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
        }
    }

    /**
     * Errors raised without a server response get the same generic message whatever the request
     * code; the throwable itself is not inspected.
     */
    @Override
    public void onApiError(Throwable throwable, int i) {
        try {
            Snackbar.make(contentView, getResources().getString(R.string.error), Snackbar.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(contentView, getResources().getString(R.string.error), Snackbar.LENGTH_SHORT).show();
            LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
        }
    }

    /**
     * Only IME_ACTION_DONE triggers a click, so other actions such as Next move focus as usual.
     * Returning false leaves the action unconsumed, so the framework's default handling still runs
     * after the click.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        switch (textView.getId()) {
            case R.id.et_email:
                if (i == EditorInfo.IME_ACTION_DONE) {
                    nextButton.performClick();
                }
                break;
            case R.id.et_cps:
                if (i == EditorInfo.IME_ACTION_DONE) {
                    resetButton.performClick();
                }
                break;
            default:
                break;
        }
        return false;
    }

}
