/*
 * Drives the account, help, feedback and subscription screens under Robolectric, against the HTTP
 * server that ApiStandIn starts. Each test checks what the screens show, which requests the server
 * logged, and what appComponent stores afterwards. startServer runs before every test: it points
 * ApiConfig at the server and resets the sign-in state, the saved passwords and the static pending
 * token. Helpers create accounts by calling the API client directly, fill in fields and lay out
 * list rows. Requests finish off the main thread, so most steps click and then waitFor a
 * condition, and they follow navigation through the shadow's next started activity.
 */
package llc.chinesepod.android;

import static llc.chinesepod.android.DataTest.shows;
import static llc.chinesepod.android.DataTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import android.content.ComponentName;
import llc.chinesepod.android.utils.InstallReferrerHelper;

import api.ApiStandIn;
import run.Device;
import llc.chinesepod.android.activities.AccountActivity;
import llc.chinesepod.android.activities.MainActivity;
import llc.chinesepod.android.api.ChinesePodAPIController;
import signin.SignInStandIn;
import android.net.Uri;
import android.webkit.WebView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import java.util.List;
import org.robolectric.shadows.ShadowToast;
import llc.chinesepod.android.activities.AppFeedbackActivity;
import llc.chinesepod.android.activities.FeedbackActivity;
import llc.chinesepod.android.activities.ForgotPasswordActivity;
import llc.chinesepod.android.activities.HelpActivity;
import llc.chinesepod.android.activities.HelpDetailActivity;
import llc.chinesepod.android.activities.LoginViaBrowserActivity;
import llc.chinesepod.android.activities.ReferralActivity;
import llc.chinesepod.android.activities.SignupActivity;
import llc.chinesepod.android.activities.StartActivity;
import llc.chinesepod.android.activities.SubscriptionActivity;
import llc.chinesepod.android.activities.WebViewActivity;
import llc.chinesepod.android.models.chinesepod.LoginRequest;
import llc.chinesepod.android.models.chinesepod.TokenResponse;
import llc.chinesepod.android.utils.ApiConfig;

/**
 * The qualifiers give a 360x640 dp screen at xhdpi, which is 2 px per dp, so row() measures lists
 * at 720x1280 px to match it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {

    /**
     * Started again before each test and stopped after it.
     */
    ApiStandIn server;
    /**
     * The application, whose appComponent holds the signed-in account that the assertions read.
     */
    App app;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start();
        // Must run before any request, including the ones account() and signedIn() make, so that
        // the API client reaches this server.
        server.pointApiConfigHere();
        app = ApplicationProvider.getApplicationContext();
        Device.prepare();
        // No Google account is chosen until a test picks one, as a3 does.
        SignInStandIn.chooseAccount(null, null, null);
        // Emptied because a1 and a3 assert on its exact contents.
        SignInStandIn.savedPasswords.clear();
        // ButterKnife re-arms its click debounce by a post an earlier test may have left unrun
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        // A static field that outlives a test. a6 expects it to equal the session token and then
        // to be empty again after sign-out.
        ApiConfig.pendingToken = "";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Creates the account with a synchronous execute(), so the server has it before the screen
     * under test makes any request.
     */
    void account(String email, String password, String name) throws Exception {
        new ChinesePodAPIController<>().getCP()
                .signupWithPassword(email, password, name, false, "android", new HashMap<>()).execute();
    }

    static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    /**
     * Sets the text directly, with no key events. Each form's validation therefore runs only when
     * its button is clicked.
     */
    static void type(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    /** The list's first row, laid out as on a phone. */
    static View row(RecyclerView list) {
        // Both specs are EXACTLY, so the list lays out a full phone screen of rows, whatever its
        // own layout params say.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // If the adapter has no row 0 after layout, findViewHolderForAdapterPosition returns null
        // and this line throws.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    static String error(Activity a, int layout) {
        CharSequence e = ((TextInputLayout) a.findViewById(layout)).getError();
        // Returns null when the field has no error, so assertEquals against the expected message
        // fails instead of throwing.
        return e == null ? null : e.toString();
    }

    @Test
    public void a1_loginTabSignsInSavesTheUserAndOpensHome() throws Exception {
        account("lia@example.org", "secret-pass-1", "Lia Login");
        // Marks the account premium before login, which is why getAccountType reads 1 further
        // down.
        server.setPremium("lia@example.org", true);
        // newIntent(app, false) opens the login form. a2 passes true and gets the sign-up form.
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class,
                AccountActivity.newIntent(app, false)).setup().get();
        // the consent's links go to the app's own site
        URLSpan[] links = ((Spanned) ((TextView) a.findViewById(R.id.tv_account_consent)).getText()).getSpans(0, 999, URLSpan.class);
        // getSpans(0, 999) returns every URLSpan only while the text is shorter than 999
        // characters. The terms link must be the first span.
        assertEquals(ApiConfig.websiteUrl + "terms", links[0].getURL());
        // an empty e-mail is caught before any request
        type(a, R.id.et_account_login_password, "secret-pass-1");
        a.findViewById(R.id.btn_account_login).performClick();
        assertEquals(a.getString(R.string.account_err_email), error(a, R.id.til_account_login_email));
        // a wrong password: the server's 401 shows as a snackbar
        type(a, R.id.et_account_login_email, "lia@example.org");
        type(a, R.id.et_account_login_password, "wrong-pass");
        a.findViewById(R.id.btn_account_login).performClick();
        // The login request runs off the main thread, so the snackbar text is polled for rather
        // than read at once.
        waitFor(() -> shows(a.getWindow().getDecorView(), a.getString(R.string.account_err_wrong)));
        assertFalse(app.appComponent.isLoggedIn());

        type(a, R.id.et_account_login_password, "secret-pass-1");
        a.findViewById(R.id.btn_account_login).performClick();
        waitFor(a::isFinishing);
        assertTrue(app.appComponent.isLoggedIn());
        assertEquals("lia@example.org", app.appComponent.getEmail());
        // 1 is the premium account type set at 608. The new and Google accounts in a2 and a3 read
        // 0.
        assertEquals(1, app.appComponent.getAccountType());
        assertFalse(app.appComponent.getRefreshToken().isEmpty());
        // The remember-me box starts checked here, so a successful login hands the password to the
        // saved-passwords store.
        assertEquals("secret-pass-1", SignInStandIn.savedPasswords.get("lia@example.org"));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        // remember-me off: the screen closes without offering the password to the provider
        SignInStandIn.savedPasswords.clear();
        AccountActivity b = Robolectric.buildActivity(AccountActivity.class, AccountActivity.newIntent(app, false)).setup().get();
        ((android.widget.CheckBox) b.findViewById(R.id.cb_account_remember)).setChecked(false);
        type(b, R.id.et_account_login_email, "lia@example.org");
        type(b, R.id.et_account_login_password, "secret-pass-1");
        b.findViewById(R.id.btn_account_login).performClick();
        waitFor(b::isFinishing);
        // With the box unchecked, the preference is off and nothing is offered to the store.
        assertFalse(app.appComponent.isRememberMe());
        assertTrue(SignInStandIn.savedPasswords.isEmpty());
    }

    @Test
    public void a2_signUpTabCreatesTheAccountAndSignsIn() throws Exception {
        // a guest's decks tab: the inline e-mail sign-up row
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 3)).setup().get();
        // A one-element array, because the lambdas below need an effectively final reference.
        RecyclerView[] list = new RecyclerView[1];
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof llc.chinesepod.android.fragments.DecksScreenFragment) list[0] = f.getView().findViewById(R.id.recyclerview);
        // The adapter is swapped in later, so the test waits until it is a SignupAdapter.
        waitFor(() -> list[0].getAdapter() instanceof app.ui.lessons.SignupAdapter);
        // row() is called again before each use, because the relayout can rebind the row's views.
        type(row(list[0]), R.id.et_decks_signup_email, "not-an-address");
        row(list[0]).findViewById(R.id.btn_decks_signup_go).performClick();
        assertTrue(shows(row(list[0]), main.getString(R.string.decks_signup_invalid)));
        type(row(list[0]), R.id.et_decks_signup_email, "row@example.org");
        row(list[0]).findViewById(R.id.btn_decks_signup_go).performClick();
        waitFor(() -> shows(row(list[0]), main.getString(R.string.decks_signup_sent, "row@example.org")));
        // A non-null value shows that the server issued an e-mail code for this address.
        assertNotNull(server.resetCodeFor("row@example.org"));

        // the install referrer, as App reads it at the start from Play's referrer service
        ComponentName play = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play, new android.content.IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(play.getPackageName()).versionCode = 80837300;
        // The bound service answers with the referrer string utm_source=friend&ref=SAM42.
        shadowOf(app).setComponentNameAndServiceForBindService(play, new com.google.android.finsky.externalreferrer.IGetInstallReferrerService.Stub() {
            @Override public Bundle c(Bundle b) { b.putString("install_referrer", "utm_source=friend&ref=SAM42"); return b; }
        });
        // Clears any referrer an earlier run saved, so the value read at 680 comes from this
        // request.
        app.getSharedPreferences("install_referrer", 0).edit().clear().commit();
        // Resets the helper's static connecting flag, which outlives a test, before asking again.
        ReflectionHelpers.setStaticField(InstallReferrerHelper.class, "connecting", false);
        InstallReferrerHelper.requestInstallReferrer(app);

        AccountActivity a = Robolectric.buildActivity(AccountActivity.class,
                AccountActivity.newIntent(app, true)).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.form_account_signup).getVisibility());
        // the referrer the screen sends with signupWithPassword
        assertEquals("SAM42", InstallReferrerHelper.getSavedReferrerParams(a).get("referral_code"));
        type(a, R.id.et_account_signup_email, "sam@example.org");
        type(a, R.id.et_account_signup_password, "short");
        type(a, R.id.et_account_signup_name, "Sam Signup");
        a.findViewById(R.id.btn_account_signup).performClick();
        // The password "short" is rejected on the screen, before any request is sent.
        assertEquals(a.getString(R.string.account_err_password_short), error(a, R.id.til_account_signup_password));

        type(a, R.id.et_account_signup_password, "long-enough-1");
        a.findViewById(R.id.btn_account_signup).performClick();
        waitFor(a::isFinishing);
        assertEquals("sam@example.org", app.appComponent.getEmail());
        // The stored first name is the first word of the full name typed at 683.
        assertEquals("Sam", app.appComponent.getFirstName());
        assertEquals(0, app.appComponent.getAccountType());
        // The server logs each request as method, path and status code.
        assertTrue(server.requests().contains("POST /api/v1/auth/signup 200"));

        // the older e-mail-only sign-up: the account gets its password through an e-mailed code
        SignupActivity e = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // With the e-mail field empty, only the field error appears.
        e.findViewById(R.id.btn_signup).performClick();
        assertEquals(e.getString(R.string.hint_email_empty), error(e, R.id.til_singup_email));
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the bound click listener re-arms on the next frame
        type(e, R.id.et_singup_email, "eve@example.org");
        e.findViewById(R.id.btn_signup).performClick();
        waitFor(e::isFinishing);
        assertNotNull(server.resetCodeFor("eve@example.org"));
    }

    @Test
    public void a3_googleButtonSignsInWithTheIdTokenTheProviderHandsBack() throws Exception {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class,
                AccountActivity.newIntent(app, false)).setup().get();
        // a token Google never issued: the server refuses it
        SignInStandIn.chooseAccount("gus@example.org", "Gus Google", "not-a-token");
        a.findViewById(R.id.btn_account_google).performClick();
        waitFor(() -> shows(a.getWindow().getDecorView(), a.getString(R.string.account_err_google)));
        assertFalse(app.appComponent.isLoggedIn());

        // The server accepts this token, unlike the made-up one at 711, and signs the e-mail in.
        SignInStandIn.chooseAccount("gus@example.org", "Gus Google", server.googleIdToken("gus@example.org", "Gus Google"));
        a.findViewById(R.id.btn_account_google).performClick();
        waitFor(a::isFinishing);
        assertTrue(server.requests().contains("POST /api/v1/auth/google 200"));
        assertTrue(app.appComponent.isLoggedIn());
        assertEquals("gus@example.org", app.appComponent.getEmail());
        assertEquals("Gus", app.appComponent.getFirstName());
        assertEquals(0, app.appComponent.getAccountType());
        // Google sign-in has no password, so nothing is saved to the store.
        assertTrue(SignInStandIn.savedPasswords.isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }


    /** A signed-in account, as a past sign-in leaves the preferences. */
    void signedIn(String email, String password) throws Exception {
        account(email, password, "Ada Account");
        TokenResponse t = new ChinesePodAPIController<>().getCP()
                .login(new LoginRequest(email, password, "android")).execute().body();
        app.appComponent.setSessionToken(t.getToken());
        app.appComponent.setRefreshToken(t.getRefreshToken());
        app.appComponent.setEmail(email);
        app.appComponent.saveChanges();
        ApiConfig.pendingToken = t.getToken();
    }

    @Test
    public void a4_browserCodeIsPolledUntilPairedThenSignsIn() throws Exception {
        account("bo@example.org", "secret-pass-1", "Bo Browser");
        AccountActivity login = Robolectric.buildActivity(AccountActivity.class, AccountActivity.newIntent(app, false)).setup().get();
        login.findViewById(R.id.btn_account_browser).performClick();
        // the code drawn is already held by another device: the 409 makes the screen draw a new one
        com.google.gson.JsonObject taken = new com.google.gson.JsonObject();
        taken.addProperty("code", "A1=BC2");
        taken.addProperty("deviceId", "another-device");
        // Claims the code A1=BC2 for another device first, so the screen's own start request for
        // it gets a 409.
        new ChinesePodAPIController<>().getCP().connectStart(taken).execute();
        org.robolectric.android.controller.ActivityController<LoginViaBrowserActivity> screen = Robolectric.buildActivity(
                LoginViaBrowserActivity.class, shadowOf(login).getNextStartedActivity()).create().start().postCreate(null);
        ReflectionHelpers.setField(screen.get(), "code", "A1=BC2");
        LoginViaBrowserActivity a = screen.resume().visible().get();
        // This view opens the website's connect page, where the user enters the shown code.
        a.findViewById(R.id.textView7).performClick();
        assertEquals(ApiConfig.websiteUrl + "connect", shadowOf(a).getNextStartedActivity().getDataString());
        // polled, not yet paired in the browser: the screen keeps waiting
        waitFor(() -> server.requests().contains("GET /api/v1/connect/status 200"));
        assertTrue(server.requests().contains("POST /api/v1/connect/start 409"));
        String code = ((TextView) a.findViewById(R.id.tv_code)).getText().toString();
        // After the 409, the screen drew and showed a different code.
        assertFalse(code.equals("A1=BC2"));
        assertFalse(a.isFinishing() || app.appComponent.isLoggedIn());
        // The server pairs the new code with the account, and the screen's next poll signs in.
        assertTrue(server.pairCode(code, "bo@example.org"));
        waitFor(a::isFinishing);
        assertEquals("bo@example.org", app.appComponent.getEmail());
        assertTrue(app.appComponent.isLoggedIn());
        // A browser sign-in returns to StartActivity, whereas the login form in a1 opens
        // MainActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a5_resetCodeSetsTheNewPassword() throws Exception {
        account("ray@example.org", "old-password-1", "Ray Reset");
        AccountActivity login = Robolectric.buildActivity(AccountActivity.class, AccountActivity.newIntent(app, false)).setup().get();
        login.findViewById(R.id.btn_account_forgot).performClick();
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(a, R.id.et_email, "ray@example.org");
        a.findViewById(R.id.btn_next).performClick();
        // The renew layout appears only after the server accepts the reset request for the
        // address.
        waitFor(() -> a.findViewById(R.id.layout_renew).getVisibility() == View.VISIBLE);
        // a wrong code: the error body's text is shown
        type(a, R.id.et_code, "000000");
        type(a, R.id.et_ps, "new-password-1");
        type(a, R.id.et_cps, "new-password-1");
        a.findViewById(R.id.btn_reset).performClick();
        waitFor(() -> shows(a.getWindow().getDecorView(), "This code is not valid or has been used"));

        // The code the server issued, with the new password fields still filled in from 781 and
        // 782.
        type(a, R.id.et_code, server.resetCodeFor("ray@example.org"));
        a.findViewById(R.id.btn_reset).performClick();
        waitFor(() -> shows(a.getWindow().getDecorView(), "Password updated successfully."));
        // The old password now gets 401, and the new one succeeds.
        assertEquals(401, new ChinesePodAPIController<>().getCP()
                .login(new LoginRequest("ray@example.org", "old-password-1", "android")).execute().code());
        assertTrue(new ChinesePodAPIController<>().getCP()
                .login(new LoginRequest("ray@example.org", "new-password-1", "android")).execute().isSuccessful());
    }

    @Test
    public void a6_expiredTokenIsRefreshedAndSignOutClearsTheAccount() throws Exception {
        signedIn("tia@example.org", "secret-pass-1");
        server.setPremium("tia@example.org", true);
        String old = app.appComponent.getSessionToken();
        // After this call the server rejects the session token saved by signedIn with 401.
        server.expireAccessTokens();
        // the start screen's user refresh meets the 401: the token is refreshed and the call retried
        Activity splash = Robolectric.buildActivity(llc.chinesepod.android.activities.SplashActivity.class).setup().get();
        // The account type becomes 1 only after the refreshed call fetches the premium user info.
        waitFor(() -> app.appComponent.getAccountType() == 1 && splash.isFinishing());
        // containsAll checks only that the three requests were logged, not the order they came in.
        assertTrue(server.requests().containsAll(java.util.Arrays.asList("GET /api/v1/user/info 401", "POST /api/v1/token/refresh 200", "GET /api/v1/user/info 200")));
        assertFalse(old.equals(app.appComponent.getSessionToken()));
        // The static pending token follows the refreshed session token.
        assertEquals(app.appComponent.getSessionToken(), ApiConfig.pendingToken);

        // signing out from the settings screen
        llc.chinesepod.android.activities.PreloadSettingsActivity settings =
                Robolectric.buildActivity(llc.chinesepod.android.activities.PreloadSettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_connect_url).performClick();
        assertEquals(ApiConfig.websiteUrl + "connect", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.btn_settings_logout).performClick();
        assertFalse(app.appComponent.isLoggedIn());
        // Both null and empty count as a cleared e-mail.
        assertTrue(app.appComponent.getEmail() == null || app.appComponent.getEmail().isEmpty());
        assertEquals("", ApiConfig.pendingToken);
        assertEquals(StartActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a7_webInstallSendsThePlanToCheckoutAndPremiumStaysTheServers() throws Exception {
        // a guest is sent to sign up first
        SubscriptionActivity guest = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // A guest who taps the plan button is sent to sign up before any checkout.
        guest.findViewById(R.id.planButton).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        signedIn("pia@example.org", "secret-pass-1");
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Without a Play install source, the screen shows the web-install message and sells
        // through the website.
        waitFor(() -> shows(a.getWindow().getDecorView(), a.getString(R.string.subscription_web_install_message)));
        TextView button = a.findViewById(R.id.planButton);
        assertEquals(a.getString(R.string.subscription_subscribe), button.getText().toString());
        button.performClick();
        Uri checkout = shadowOf(a).getNextStartedActivity().getData();
        assertTrue(checkout.toString().startsWith(ApiConfig.signinUrl));
        // The checkout URL rides in the continue parameter of the sign-in URL, so the site signs
        // the user in before checkout.
        assertEquals(ApiConfig.checkoutUrl, checkout.getQueryParameter("continue"));
        a.findViewById(R.id.planButtonSecondary).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().endsWith("&continue=" + ApiConfig.paymentsUrl));
        // Opening checkout leaves the account type at 0. Only a premium status from the server
        // would change it.
        assertEquals(0, app.appComponent.getAccountType());
    }

    @Test
    public void a7_playInstallBuysThroughBillingWhichAnswersUnpaid() throws Exception {
        // Marks the app as installed from Play, so the plan button goes through in-app billing
        // instead of the website.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        signedIn("pat@example.org", "secret-pass-1");
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        a.findViewById(R.id.planButton).performClick();
        waitFor(() -> a.findViewById(R.id.subscriptionStatus).getVisibility() == View.VISIBLE);
        // Billing answers that nothing was bought, so the status line shows that and the account
        // stays non-premium.
        assertTrue(((TextView) a.findViewById(R.id.subscriptionStatus)).getText().toString().startsWith("Nothing was bought"));
        assertEquals(0, app.appComponent.getAccountType());
    }

    @Test
    public void a8_helpItemOpensItsDetailAndContactRowsDialAndSendFeedback() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Spec 0 is UNSPECIFIED with size 0, so the list measures to its content before the layout
        // at 720x1280.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        HelpDetailActivity d = Robolectric.buildActivity(HelpDetailActivity.class, detail).setup().get();
        assertFalse(d.isFinishing());
        assertFalse(((TextView) d.findViewById(R.id.helpTitle)).getText().toString().isEmpty());
        // without its item the detail screen closes
        assertTrue(Robolectric.buildActivity(HelpDetailActivity.class).setup().get().isFinishing());

        a.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        // The call row dials a tel: number rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        a.findViewById(R.id.feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a9_supportTicketIsKeptAndAppFeedbackIsPosted() throws Exception {
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        Toolbar bar = f.findViewById(R.id.toolbar);
        type(f, R.id.email, "fay@example.org");
        type(f, R.id.feedbackBody, "The app is lovely");
        // Invokes the toolbar's send item directly, with the e-mail and body filled in but the
        // name empty.
        f.onMenuItemClick(bar.getMenu().findItem(R.id.send));
        // the name is missing
        assertEquals(f.getString(R.string.name_empty_error), ((TextView) f.findViewById(R.id.nameError)).getText().toString());
        type(f, R.id.name, "Fay");
        f.onMenuItemClick(bar.getMenu().findItem(R.id.send));
        // The ticket is sent off the main thread, so the test waits for the success dialog's
        // message.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && shows(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        f.getString(R.string.zendesk_success_dialog_message)));
        // A holder for the callback's result. It is read just after getAllRequests returns, so the
        // test relies on onSuccess having run by then.
        List<CreateRequest>[] kept = new List[1];
        ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new com.zendesk.service.ZendeskCallback<List<CreateRequest>>() {
            @Override public void onSuccess(List<CreateRequest> r) { kept[0] = r; }
            @Override public void onError(com.zendesk.service.ErrorResponse e) { }
        });
        // The newest kept request carries the e-mail typed at 878.
        assertEquals("fay@example.org", kept[0].get(kept[0].size() - 1).getEmail());

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Drains the activities StartActivity started on launch, so the next one read is the one
        // from the feedback click.
        while (shadowOf(start).getNextStartedActivity() != null) { }
        start.findViewById(R.id.btn_start_feedback).performClick();
        AppFeedbackActivity a = Robolectric.buildActivity(AppFeedbackActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        a.findViewById(R.id.btn_feedback_send).performClick();
        // The empty text is caught on the screen, before any request is sent.
        assertEquals(a.getString(R.string.feedback_text_missing), ((TextView) a.findViewById(R.id.et_feedback_text)).getError().toString());
        type(a, R.id.et_feedback_text, "More lessons please");
        type(a, R.id.et_feedback_email, "fay@example.org");
        // a server without the feedback endpoint yet (404): "not yet", the form stays
        ApiConfig.apiBaseUrl = server.baseUrl() + "api/v0/";
        a.findViewById(R.id.btn_feedback_send).performClick();
        waitFor(() -> a.getString(R.string.feedback_not_yet).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // Restores the normal base URL, so the same form posts successfully.
        server.pointApiConfigHere();
        a.findViewById(R.id.btn_feedback_send).performClick();
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        // Exactly one feedback body reached the server; the 404 attempt is not counted.
        assertEquals(1, server.received("feedback").size());
    }

    @Test
    public void a10_referralIsSentAndWebViewShowsItsUrl() {
        ReferralActivity r = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        type(r, R.id.referral_email, "friend@example.org");
        type(r, R.id.referral_toName, "Friend");
        r.findViewById(R.id.btn_sent).performClick();
        assertEquals("Referral success", ShadowToast.getTextOfLatestToast());

        // the privacy page, from the start screen
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Drains the launch activities, as at 896, before clicking the privacy button.
        while (shadowOf(start).getNextStartedActivity() != null) { }
        start.findViewById(R.id.btn_start_privacy).performClick();
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // The web view loaded the website's privacy page from the intent StartActivity sent.
        assertEquals(ApiConfig.websiteUrl + "privacy", shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
