/*
 * Shows a sign-in screen with a login form and a sign-up form, and signs the user in by email and
 * password, by creating an account, or by a Google ID token fetched through Credential Manager.
 * Each path checks the `loading` flag, validates input, sets `loading`, and calls the backend.
 * Once a token comes back, each path calls `fetchUserInfo`, which puts the token in
 * `ApiConfig.pendingToken` and requests the user's profile. `onUserInfoLoaded` then stores the
 * user, tokens, level and preferences, may save the password through Credential Manager, and ends
 * in `finishWithResult`, which returns `RESULT_OK`. Which form is shown comes from saved state,
 * the intent extra, or whether an account existed before, and it is kept across recreation.
 */
package llc.chinesepod.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.models.chinesepod.LoginRequest;
import llc.chinesepod.android.models.chinesepod.TokenResponse;
import llc.chinesepod.android.models.chinesepod.main.GetUserInfoData;
import llc.chinesepod.android.models.chinesepod.main.UserInfo;
import llc.chinesepod.android.utils.AnalyticsEvents;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.InstallReferrerHelper;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.UserLevelManager;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountActivity extends BaseActivity {
  /**
   * Holds the user-info subscription started in `fetchUserInfo`; `onDestroy` disposes it.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();
  private View rootView;
  private TextView loginTab;
  private TextView signupTab;
  private View loginForm;
  private View signupForm;
  private View progressBar;
  private TextInputLayout loginEmailLayout;
  private TextInputLayout loginPasswordLayout;
  private TextInputLayout signupEmailLayout;
  private TextInputLayout signupPasswordLayout;
  private TextView loginEmailField;
  private TextView loginPasswordField;
  private TextView signupEmailField;
  private TextView signupPasswordField;
  private TextView signupNameField;
  private CheckBox rememberCheckBox;
  private CheckBox optinCheckBox;
  /**
   * True while the sign-up form is showing; `onSaveInstanceState` writes it under "sign_up" and
   * `onCreate` reads it back.
   */
  private boolean signUpMode;
  /**
   * Set while a request is running; `attemptLogin`, `attemptSignup` and `startGoogleSignIn` return
   * at once when it is true, so repeated taps do not send a second request.
   */
  private boolean loading;

  /**
   * Builds the intent that opens this screen, with `signUp` choosing the first form. When the
   * context is not an Activity, `FLAG_ACTIVITY_NEW_TASK` is added, because Android needs a new
   * task to start an activity from a non-Activity context.
   */
  public static Intent newIntent(Context context, boolean signUp) {
    Intent intent = new Intent(context, AccountActivity.class);
    intent.putExtra("sign_up", signUp);
    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account);
    rootView = findViewById(R.id.account_root);
    loginTab = findViewById(R.id.tab_account_login);
    signupTab = findViewById(R.id.tab_account_signup);
    loginForm = findViewById(R.id.form_account_login);
    signupForm = findViewById(R.id.form_account_signup);
    progressBar = findViewById(R.id.pb_account);
    loginEmailLayout = findViewById(R.id.til_account_login_email);
    loginPasswordLayout = findViewById(R.id.til_account_login_password);
    signupEmailLayout = findViewById(R.id.til_account_signup_email);
    signupPasswordLayout = findViewById(R.id.til_account_signup_password);
    loginEmailField = findViewById(R.id.et_account_login_email);
    loginPasswordField = findViewById(R.id.et_account_login_password);
    signupEmailField = findViewById(R.id.et_account_signup_email);
    signupPasswordField = findViewById(R.id.et_account_signup_password);
    signupNameField = findViewById(R.id.et_account_signup_name);
    rememberCheckBox = findViewById(R.id.cb_account_remember);
    optinCheckBox = findViewById(R.id.cb_account_optin);
    // Restores the remember-me choice and the last email used, so a returning user only has to
    // type the password.
    rememberCheckBox.setChecked(app.appComponent.isRememberMe());
    loginEmailField.setText(app.appComponent.getLastLoginEmail());
    TextView consent = findViewById(R.id.tv_account_consent);
    // The consent text is HTML with the website URL put in; `LinkMovementMethod` makes its links
    // clickable.
    consent.setText(Html.fromHtml(getString(R.string.account_consent, ApiConfig.websiteUrl)));
    consent.setMovementMethod(LinkMovementMethod.getInstance());
    loginTab.setOnClickListener(v -> setSignUpMode(false));
    signupTab.setOnClickListener(v -> setSignUpMode(true));
    findViewById(R.id.btn_account_close).setOnClickListener(this::onCloseClick);
    // A tap on the background outside the forms closes the screen, the same as the close button.
    rootView.setOnClickListener(this::onBackgroundClick);
    // On API 31 and later the window blurs what lies behind it. The radius is 6 scaled by screen
    // density, so a density of 3 gives 18 pixels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
      getWindow()
          .getAttributes()
          .setBlurBehindRadius(Math.round(getResources().getDisplayMetrics().density * 6.0f));
    }
    findViewById(R.id.btn_account_login).setOnClickListener(this::onLoginClick);
    findViewById(R.id.btn_account_signup).setOnClickListener(this::onSignupClick);
    findViewById(R.id.btn_account_google).setOnClickListener(this::onGoogleClick);
    findViewById(R.id.btn_account_forgot).setOnClickListener(this::onForgotClick);
    findViewById(R.id.btn_account_browser).setOnClickListener(this::onBrowserClick);
    loginPasswordField.setOnEditorActionListener(this::onLoginEditorAction);
    signupNameField.setOnEditorActionListener(this::onSignupEditorAction);
    // A fast, mostly horizontal fling switches between the login and sign-up forms.
    GestureDetector flingDetector =
        new GestureDetector(
            this,
            new GestureDetector.SimpleOnGestureListener() {
              @Override
              public boolean onFling(
                  MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Ignores the gesture when there is no start event, when the horizontal speed is
                // under 600, or when the horizontal travel is less than twice the vertical travel.
                // For example, moving 100 across and 60 down is ignored, because 100 is less than
                // 120.
                if (e1 == null
                    || Math.abs(velocityX) < 600f
                    || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY()) * 2f)
                  return false;
                // A leftward fling (negative velocity) opens sign-up; a rightward fling opens
                // login.
                setSignUpMode(velocityX < 0f);
                return true;
              }
            });
    findViewById(R.id.sv_account)
        .setOnTouchListener((v, event) -> handleTouch(flingDetector, v, event));
    // Saved state comes first after recreation. Otherwise the intent extra decides, and without an
    // extra the screen opens in sign-up mode only when no account has been used on this device.
    setSignUpMode(
        savedInstanceState != null
            ? savedInstanceState.getBoolean("sign_up")
            : getIntent().getBooleanExtra("sign_up", !app.appComponent.hasAccount()));
  }

  private void onCloseClick(View v) {
    finish();
  }

  private void onBackgroundClick(View v) {
    finish();
  }

  private void onLoginClick(View v) {
    attemptLogin();
  }

  private void onSignupClick(View v) {
    attemptSignup();
  }

  private void onGoogleClick(View v) {
    startGoogleSignIn();
  }

  private void onForgotClick(View v) {
    NavigationKt.openForgotPassword(this);
  }

  private void onBrowserClick(View v) {
    startActivity(new Intent(this, LoginViaBrowserActivity.class));
  }

  /**
   * Only the keyboard's Done action submits. Other actions return false so the default handling,
   * such as moving focus, still happens.
   */
  private boolean onLoginEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId != EditorInfo.IME_ACTION_DONE) return false;
    attemptLogin();
    return true;
  }

  private boolean onSignupEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId != EditorInfo.IME_ACTION_DONE) return false;
    attemptSignup();
    return true;
  }

  // Passes touches to the fling detector without consuming them, so scrolling still works.
  private static boolean handleTouch(GestureDetector flingDetector, View v, MotionEvent event) {
    flingDetector.onTouchEvent(event);
    return false;
  }

  private void attemptLogin() {
    if (loading) return;
    String email = getTrimmedText(loginEmailField);
    // The password is sent exactly as typed; it is trimmed only to check whether it is blank.
    String password = loginPasswordField.getText().toString();
    boolean ok = validateEmail(loginEmailLayout, email);
    // Both field errors are set before the early return, so a user with a bad email and a blank
    // password sees both errors at once.
    loginPasswordLayout.setError(
        password.trim().isEmpty() ? getString(R.string.account_err_password) : null);
    if (!ok || password.trim().isEmpty()) return;
    setLoading(true);
    new ChinesePodAPIController<>()
        .getCP()
        .login(new LoginRequest(email, password, "android").withReferrer(InstallReferrerHelper.getSavedReferrerParams(this)))
        .enqueue(
            new Callback<TokenResponse>() {
              @Override
              public void onFailure(Call<TokenResponse> call, Throwable t) {
                setLoading(false);
                showSnackbar(R.string.account_err_network);
              }

              @Override
              public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                TokenResponse body = response.body();
                // Success needs a 2xx status, a parsed body and a non-empty token. Anything else
                // clears `loading` and shows an error.
                if (!response.isSuccessful() || body == null || TextUtils.isEmpty(body.getToken())) {
                  setLoading(false);
                  showSnackbar(
                      response.code() == 401 || response.code() == 403
                          ? R.string.account_err_wrong
                          : R.string.account_err_general);
                  return;
                }
                AnalyticsEvents.logLogin(AccountActivity.this, "password");
                // The password is passed on so it can be offered to Credential Manager later.
                // `showWelcome` is false because this is an existing account.
                fetchUserInfo(body.getToken(), body.getRefreshToken(), email, password, false);
              }
            });
  }

  private void attemptSignup() {
    if (loading) return;
    String email = getTrimmedText(signupEmailField);
    // Unlike login, the sign-up password is trimmed before both the length check and the request.
    // For example, " abcdefg " has 7 characters after trimming and is rejected.
    String password = signupPasswordField.getText().toString().trim();
    boolean ok = validateEmail(signupEmailLayout, email);
    boolean enoughPassword = password.length() >= 8;
    signupPasswordLayout.setError(
        enoughPassword ? null : getString(R.string.account_err_password_short));
    if (!ok || !enoughPassword) return;
    setLoading(true);
    new ChinesePodAPIController<>()
        .getCP()
        .signupWithPassword(
            email,
            password,
            getTrimmedText(signupNameField),
            optinCheckBox.isChecked(),
            "android",
            InstallReferrerHelper.getSavedReferrerParams(this))
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                setLoading(false);
                showSnackbar(R.string.account_err_network);
              }

              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The response is read as JSON from the success body or the error body. Missing
                // bodies parse as "{}", and any read or parse error leaves `body` null, which
                // later counts as no token and no error code.
                JSONObject body = null;
                try {
                  ResponseBody responseBody = response.isSuccessful() ? response.body() : response.errorBody();
                  body = new JSONObject(responseBody != null ? responseBody.string() : "{}");
                } catch (Exception ignored) {
                }
                String token = body == null ? "" : body.optString("token", "");
                // Success needs a 2xx status, a non-empty token, and a "success" field that is not
                // 0. A missing "success" field counts as 1.
                if (response.isSuccessful() && !token.isEmpty() && body.optInt("success", 1) != 0) {
                  AnalyticsEvents.logSignUp(AccountActivity.this, "password");
                  fetchUserInfo(
                      token, body.optString("refreshToken", ""), email, password, true);
                  return;
                }
                setLoading(false);
                // The server's reason is taken from "error_code", falling back to "code", and is
                // empty when neither is present.
                String error =
                    body == null ? ""
                        : body.optString("error_code", body.optString("code", ""));
                // For an email that already exists (by error code or HTTP 409), the email is
                // copied into the login form and the screen switches to login.
                if ("EMAIL_ALREADY_EXISTS".equals(error) || response.code() == 409) {
                  loginEmailField.setText(email);
                  setSignUpMode(false);
                  showSnackbar(R.string.account_err_taken);
                } else if ("INVALID_PASSWORD".equals(error)) {
                  signupPasswordLayout.setError(
                      getString(R.string.account_err_password_short));
                } else if ("INVALID_EMAIL".equals(error)) {
                  signupEmailLayout.setError(getString(R.string.account_err_email_invalid));
                } else {
                  showSnackbar(R.string.account_err_general);
                }
              }
            });
  }

  private void fetchUserInfo(
      String token,
      String refreshToken,
      String email,
      String password,
      boolean showWelcome) {
    // Sets the new token as pending before the profile request. `onUserInfoError` puts back the
    // previous active token if the request fails.
    ApiConfig.pendingToken = token;
    disposables.add(
        new ChinesePodAPIController<>()
            .getCP()
            .getUserInfo2()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                data ->
                    onUserInfoLoaded(token, refreshToken, showWelcome, email, password, data),
                this::onUserInfoError));
  }

  private void onUserInfoLoaded(
      String token,
      String refreshToken,
      boolean showWelcome,
      String email,
      String password,
      GetUserInfoData data)
      throws Exception {
    // Sets `account_type` to 1 when access is "premium" and to 0 for any other value.
    data.setAccount_type("premium".equals(data.getAccess()) ? 1 : 0);
    app.appComponent.saveUserInfo(new UserInfo(data), token);
    app.appComponent.setRefreshToken(refreshToken);
    UserLevelManager.setLevelState(app.appComponent, data.getLevel(), data.getLevelSet());
    app.appComponent.markHadAccount();
    // A new sign-up (`showWelcome` true) is always remembered, whatever the checkbox says.
    app.appComponent.setRememberMe(rememberCheckBox.isChecked() || showWelcome);
    app.appComponent.setLastLoginEmail(email);
    // Builds a URL that signs in with this session and then continues to the payments page.
    ApiConfig.accessToken =
        ApiConfig.signinUrl + "?sessionid="
            + token
            + "&continue=" + ApiConfig.paymentsUrl;
    if (showWelcome)
      Toast.makeText(app, R.string.account_welcome, Toast.LENGTH_LONG).show();
    // The password is offered for saving only when one exists and remember-me is on. The Google
    // path passes null, so it goes straight to `finishWithResult`.
    if (password != null && app.appComponent.isRememberMe()) saveCredential(email, password);
    else finishWithResult();
  }

  private void onUserInfoError(Throwable throwable) throws Exception {
    // Puts back the token of the account already signed in, so the failed new token does not stay
    // pending.
    ApiConfig.pendingToken = app.appComponent.getActiveToken();
    setLoading(false);
    showSnackbar(R.string.account_err_general);
  }

  private void saveCredential(String email, String password) {
    // Below API 28 saving is skipped and the screen finishes at once.
    if (Build.VERSION.SDK_INT < 28) {
      finishWithResult();
      return;
    }
    // The screen finishes whether the user saves, declines or the save fails; the result only
    // delays closing.
    CredentialManager.create(AccountActivity.this)
        .createCredentialAsync(
            AccountActivity.this,
            new CreatePasswordRequest(email, password),
            new CancellationSignal(),
            ContextCompat.getMainExecutor(AccountActivity.this),
            new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
              @Override
              public void onError(CreateCredentialException e) {
                finishWithResult();
              }

              @Override
              public void onResult(CreateCredentialResponse result) {
                finishWithResult();
              }
            });
  }

  /**
   * Ends every successful sign-in path.
   */
  private void finishWithResult() {
    setLoading(false);
    // When this screen is the only activity in its task, the main screen is opened first so
    // closing this one does not leave the task empty.
    if (isTaskRoot()) NavigationKt.openMain(this);
    setResult(RESULT_OK);
    finish();
  }

  private void startGoogleSignIn() {
    if (loading) return;
    setLoading(true);
    // The server client ID tells Google which backend the ID token is issued for, so the server
    // can check it.
    GetGoogleIdOption googleIdOption =
        new GetGoogleIdOption.Builder().setServerClientId(getString(R.string.google_server_client_id)).build();
    GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build();
    CredentialManager.create(AccountActivity.this)
        .getCredentialAsync(
            AccountActivity.this,
            request,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(AccountActivity.this),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
              @Override
              public void onError(GetCredentialException e) {
                setLoading(false);
                // A user cancelling the account picker clears `loading` without an error message.
                if (!(e instanceof GetCredentialCancellationException))
                  showSnackbar(R.string.account_err_google);
              }

              @Override
              public void onResult(GetCredentialResponse result) {
                Credential credential = result.getCredential();
                // Only a custom credential of the Google ID token type is accepted. Any other
                // credential, or one whose data fails to parse, falls through to the error at the
                // end.
                if (credential instanceof CustomCredential
                    && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                        .equals(credential.getType())) {
                  try {
                    GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                    loginWithGoogle(
                        googleCredential.getIdToken(), googleCredential.getId());
                    return;
                  } catch (Exception ignored) {
                  }
                }
                setLoading(false);
                showSnackbar(R.string.account_err_google);
              }
            });
  }

  /**
   * `loading` is already set by `startGoogleSignIn`, so this method does not set it again.
   */
  private void loginWithGoogle(String idToken, String email) {
    new ChinesePodAPIController<>()
        .getCP()
        .googleSignIn(idToken, "android", InstallReferrerHelper.getSavedReferrerParams(this))
        .enqueue(
            new Callback<TokenResponse>() {
              @Override
              public void onFailure(Call<TokenResponse> call, Throwable t) {
                setLoading(false);
                showSnackbar(R.string.account_err_network);
              }

              @Override
              public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                TokenResponse body = response.body();
                if (!response.isSuccessful() || body == null || TextUtils.isEmpty(body.getToken())) {
                  setLoading(false);
                  showSnackbar(R.string.account_err_google);
                  return;
                }
                // The server's `isNew` flag decides whether analytics records a Google sign-up or
                // a Google login.
                if (body.isNew()) AnalyticsEvents.logSignUp(AccountActivity.this, "google");
                else AnalyticsEvents.logLogin(AccountActivity.this, "google");
                fetchUserInfo(body.getToken(), body.getRefreshToken(), email, null, false);
              }
            });
  }

  private void setSignUpMode(boolean value) {
    signUpMode = value;
    styleTab(loginTab, !value);
    styleTab(signupTab, value);
    loginForm.setVisibility(value ? View.GONE : View.VISIBLE);
    signupForm.setVisibility(value ? View.VISIBLE : View.GONE);
    // The browser sign-in button is shown only with the login form.
    findViewById(R.id.btn_account_browser).setVisibility(value ? View.GONE : View.VISIBLE);
  }

  /**
   * Only the flag and the progress bar change; buttons stay enabled, and the flag checks in the
   * attempt methods block repeat requests.
   */
  private void setLoading(boolean value) {
    loading = value;
    progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
  }

  /**
   * A selected tab gets the highlighted background and the darker text color; an unselected tab
   * gets no background and the lighter color.
   */
  private void styleTab(TextView tab, boolean selected) {
    tab.setBackground(
        selected ? ContextCompat.getDrawable(this, R.drawable.bg_account_tab_on) : null);
    tab.setTextColor(selected ? 0xFF1D1D1F : 0xFF777777);
    tab.setSelected(selected);
  }

  private static String getTrimmedText(TextView field) {
    return field.getText().toString().trim();
  }

  /**
   * Returns false with a "missing" message for an empty email, or an "invalid" message when it
   * fails Android's email pattern. Otherwise it clears any old error and returns true.
   */
  private boolean validateEmail(TextInputLayout layout, String email) {
    if (email.isEmpty()) {
      layout.setError(getString(R.string.account_err_email));
      return false;
    }
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      layout.setError(getString(R.string.account_err_email_invalid));
      return false;
    }
    layout.setError(null);
    return true;
  }

  private void showSnackbar(int message) {
    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("sign_up", signUpMode);
  }

  @Override
  protected void onDestroy() {
    // Disposing the subscription stops a pending user-info result from reaching this activity
    // after it is destroyed.
    disposables.dispose();
    super.onDestroy();
  }
}
