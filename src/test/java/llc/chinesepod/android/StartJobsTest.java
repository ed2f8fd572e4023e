/*
 * Robolectric tests of the launch path against a new ApiStandIn server per test: the launcher
 * opening home for a signed-in, expired or guest user, reading token expiry, the guest sign-up
 * prompt and the connection-test screen. launch runs the default-package StartRunner by reflection
 * and returns the activity it opens, and the assertions then read app.appComponent and the
 * server's request log. jwtExpiringAt builds tokens with a chosen expiry for the expiry cases.
 */
package llc.chinesepod.android;

import static llc.chinesepod.android.DataTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.ApiStandIn;
import llc.chinesepod.android.activities.ConnectionTestActivity;
import llc.chinesepod.android.activities.MainActivity;
import llc.chinesepod.android.activities.StartActivity;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.models.chinesepod.LoginRequest;
import llc.chinesepod.android.models.chinesepod.TokenResponse;
import llc.chinesepod.android.utils.ConnectivityDialogs;
import llc.chinesepod.android.utils.TokenAuthenticator;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    ApiStandIn server;
    App app;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start();
        server.pointApiConfigHere();
        app = ApplicationProvider.getApplicationContext();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the launcher through the device's stand-in (StartRunner, default package) and returns the screen it opens. */
    static Activity launch() throws Exception {
        // Classes in the default package cannot be imported from a named package, so StartRunner
        // is found by name and its static start is called with an empty Intent.
        return (Activity) Class.forName("StartRunner").getMethod("start", Intent.class).invoke(null, new Intent());
    }

    void signIn(String email) throws Exception {
        ChinesePodAPIController<Object> api = new ChinesePodAPIController<>();
        // The signup response is not checked; only the login decides whether tokens are stored.
        api.getCP().signupWithPassword(email, "secret-pass-1", "Bea Start", false, "android", new HashMap<>()).execute();
        TokenResponse tokens = api.getCP().login(new LoginRequest(email, "secret-pass-1", "android")).execute().body();
        app.appComponent.setSessionToken(tokens.getToken());
        app.appComponent.setRefreshToken(tokens.getRefreshToken());
        app.appComponent.saveChanges();
    }

    static String jwtExpiringAt(long exp) {
        // The payload is the JSON {"exp":exp} in URL-safe base64 with no padding or line breaks;
        // exp 1000 gives the payload of {"exp":1000}.
        String payload = Base64.encodeToString(("{\"exp\":" + exp + "}").getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Only the middle part carries data; the single letters fill the header and signature
        // places of the three dot-separated parts.
        return "h." + payload + ".s";
    }

    @Test
    public void launcherRefreshesTheSignedInUserAndOpensHome() throws Exception {
        signIn("bea@example.org");
        Activity home = launch();
        assertTrue(home instanceof StartActivity);
        assertEquals("bea@example.org", app.appComponent.getEmail());
        assertEquals(0, app.appComponent.getAccountType());
    }

    @Test
    public void anExpiredTokenWithoutRefreshTokenSignsOut() throws Exception {
        // An exp of 1000 seconds is long past, and with an empty refresh token the launcher must
        // sign out without asking for user info.
        app.appComponent.setSessionToken(jwtExpiringAt(1000));
        app.appComponent.setRefreshToken("");
        app.appComponent.saveChanges();
        Activity home = launch();
        assertTrue(home instanceof StartActivity);
        assertFalse(app.appComponent.isLoggedIn());
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("user/info")));
    }

    @Test
    public void expiryIsReadFromTheTokenWithAMinuteOfGrace() {
        // Expiry times are in seconds, so the current time is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        // 61 seconds past is beyond the minute of grace and counts as expired; 30 seconds past is
        // within it.
        assertTrue(TokenAuthenticator.isExpired(jwtExpiringAt(now - 61)));
        assertFalse(TokenAuthenticator.isExpired(jwtExpiringAt(now - 30)));
        // unreadable tokens count as not expired
        assertEquals(0, TokenAuthenticator.readExpiry("not-a-jwt"));
        // "%%%" is not valid base64, so no expiry can be read from it.
        assertFalse(TokenAuthenticator.isExpired("h.%%%.s"));
    }

    @Test
    public void startScreenGetsAGuestTokenAndItsTilesOpenTheirScreens() throws Exception {
        StartActivity start = (StartActivity) launch();
        // The guest token arrives in the background after the start screen opens.
        waitFor(() -> app.appComponent.hasGuestToken());
        // The logo text may be split over lines, so line breaks are removed before comparing.
        assertEquals("Mandarinly", MainJobsSupport.texts(start.findViewById(R.id.iv_logo_word)).replace("\n", ""));
        start.findViewById(R.id.tile_study).performClick();
        Intent study = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), study.getComponent().getClassName());
        start.findViewById(R.id.tile_write).performClick();
        assertNotNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void aGuestOnlyActionAsksTheGuestToSignUp() throws Exception {
        launch();
        waitFor(() -> app.appComponent.hasGuestToken());
        // A guest creating a deck must lead to a shown dialog asking them to sign up.
        new ChinesePodAPIController<>().getCP().createDeck("Food").blockingFirst();
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        });
    }

    @Test
    public void connectionTestRunsEveryProbeAgainstTheServers() throws Exception {
        Activity start = launch();
        ConnectivityDialogs.openConnectionTest(start, "lessons", null, null, null);
        // The intent is only recorded, not run, so the test builds ConnectionTestActivity from it.
        Intent intent = shadowOf(start).getNextStartedActivity();
        ConnectionTestActivity screen = Robolectric.buildActivity(ConnectionTestActivity.class, intent).setup().get();
        TextView verdict = screen.findViewById(R.id.tv_conn_verdict);
        // Waits until the verdict leaves the "running" text, then requires the success text.
        waitFor(() -> !verdict.getText().toString().equals(screen.getString(R.string.conn_test_running)));
        assertEquals(screen.getString(R.string.conn_test_ok), verdict.getText().toString());
    }
}
