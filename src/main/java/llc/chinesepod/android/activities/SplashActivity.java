/*
 * Runs at launch and decides where the user goes. It clears an expired session, then opens home
 * directly when offline or not logged in. Otherwise it refreshes the user's info, or signs out.
 * fetchUserInfo schedules a fallback timer on handler and starts a background request. Whichever
 * of the timer, the success path or a non-401 error comes first calls proceedToMain, and the
 * finishing flag keeps home from opening twice. A 401 signs the user out instead. onDestroy
 * cancels the timer and disposes of the request.
 */
package llc.chinesepod.android.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.main.GetUserInfoData;
import llc.chinesepod.android.models.chinesepod.main.UserInfo;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.UserLevelManager;
import llc.chinesepod.android.utils.TokenAuthenticator;
import llc.chinesepod.android.utils.NavigationKt;

import retrofit2.HttpException;

public class SplashActivity extends BaseActivity implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private ConnectivityInteractor startupInteractor;

    /**
     * Holds the user-info subscription so onDestroy can dispose of it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private final Handler handler = new Handler();
    /**
     * Set once navigation starts, so the later of the timer and the response does nothing.
     */
    private boolean finishing;


    private void proceedToMain() {
        if (finishing) return;
        finishing = true;
        // Drops the pending fallback timer so it cannot fire after navigation.
        handler.removeCallbacksAndMessages(null);
        NavigationKt.openHome(this);
        overridePendingTransition(0, 0);
        finish();
    }

    private void onUserInfoLoaded(GetUserInfoData result) throws Exception {
        // The current session token is copied into ApiConfig.pendingToken and saved alongside the
        // user info.
        ApiConfig.pendingToken = app.appComponent.getSessionToken();
        // Account type is 1 only when the access string equals "premium", and 0 otherwise.
        result.setAccount_type(result.getAccess().equals("premium") ? 1 : 0);
        app.appComponent.saveUserInfo(new UserInfo(result), ApiConfig.pendingToken);
        UserLevelManager.updateLevel(app.appComponent, result.getLevel(), result.getLevelSet());
        proceedToMain();
    }

    private void onUserInfoError(Throwable error) throws Exception {
        // A 401 signs out rather than going home; it marks finishing and drops the timer so the
        // fallback cannot open home over the sign-out. Other HTTP codes show the code in a toast,
        // then continue home. Non-HTTP errors continue home silently.
        if (error instanceof HttpException) {
            HttpException e = (HttpException) error;
            if (e.code() == 401) {
                finishing = true;
                handler.removeCallbacksAndMessages(null);
                NavigationKt.signOut(this);
                return;
            } else {
                Toast.makeText(app, "Error: " + e.code(), Toast.LENGTH_SHORT).show();
            }
        }
        proceedToMain();
    }

    private void fetchUserInfo() {
        // An expired token with an empty refresh token leads straight to sign-out, with no request
        // or timer.
        boolean tokenExpiredAlready = TokenAuthenticator.isExpired(app.appComponent.getSessionToken());
        if (tokenExpiredAlready && app.appComponent.getRefreshToken().isEmpty()) {
            Log.i("Splash","account token expired and no refresh token: signing out");
            NavigationKt.signOut(this);
            return;
        }

        // The fallback waits 5000 ms when the token is already expired and 1500 ms otherwise. If
        // the request has not returned by then, home opens anyway.
        handler.postDelayed(this::proceedToMain, tokenExpiredAlready ? 5000 : 1500);
        try {
            ChinesePodAPIController<?> api = new ChinesePodAPIController<>();
            // Subscribes only when logged in; otherwise the timer alone leads on.
            if (app.appComponent.isLoggedIn()) {
                disposables.add(api.getCP().getUserInfo2()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onUserInfoLoaded, this::onUserInfoError));
            }
        } catch (Exception e) {
            // Any exception while building or starting the request signs out.
            NavigationKt.signOut(this);
        }
    }

    private static final String TAG = "googleAccount";
    private static final int REQUESTCODE = 9527;

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Logs the chosen account name only for this request code with a successful result.
        if (requestCode == REQUESTCODE && resultCode == RESULT_OK) {
            String gid = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            Log.d(TAG, gid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // checking Internet
        startupInteractor = new ConnectivityInteractor(this);
        // Start time is reset to 0 and saved on every launch.
        app.appComponent.setStartTime(0L);
        app.appComponent.saveChanges();
        // The expired session is cleared before the login checks below, which read the same
        // component.
        if (app.appComponent.isSessionExpired()) {
            app.appComponent.clearSession();
        }
        if (startupInteractor.getNetworkState().isConnected()) {
            if (app.appComponent.isLoggedIn()) {
                // Builds ApiConfig.accessToken as the sign-in URL carrying the session id and a
                // continue parameter pointing at the payments URL.
                ApiConfig.accessToken = ApiConfig.signinUrl + "?sessionid=" + app.appComponent.getSessionToken() + "&continue=" + ApiConfig.paymentsUrl;
                ApiConfig.pendingToken = app.appComponent.getSessionToken();
                fetchUserInfo();
            } else {
                NavigationKt.openHome(this);
                overridePendingTransition(0,0);
                finish();
            }
        } else {
            // Offline: the error text is made visible, and then home opens and this activity
            // finishes at once.
            TextView tv = findViewById(R.id.tv_errorText);
            tv.setVisibility(View.VISIBLE);

            NavigationKt.openHome(this);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and disposing of the subscription keeps any callback from running
        // after destroy.
        handler.removeCallbacksAndMessages(null);
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Text-to-speech init callback: on success it sets a US locale and queues a phrase; on
        // error it shows a toast.
        if (status == TextToSpeech.SUCCESS) {
            Toast.makeText(this, "Text-To-Speech engine is initialized", Toast.LENGTH_LONG).show();
            tts.setLanguage(Locale.US);
            tts.speak("ExampleApp", TextToSpeech.QUEUE_ADD, null);
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, "Error occurred while initializing Text-To-Speech engine", Toast.LENGTH_LONG).show();
        }
    }
}
