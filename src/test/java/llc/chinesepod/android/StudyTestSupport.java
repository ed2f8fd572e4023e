/*
 * Helpers for StudyJobsTest that sign up on the local API, send raw JSON calls with OkHttp, create
 * decks with words and run the main looper until a condition holds. signIn sets
 * ApiConfig.pendingToken, which call sends as the bearer token on every later request, so signIn
 * has to run before any call that needs an account. Its own signup request carries whatever token
 * the field held at that moment.
 */
package llc.chinesepod.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import api.ApiStandIn;
import llc.chinesepod.android.utils.ApiConfig;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Sign-in, stand-in calls and looper runs for StudyJobsTest. */
final class StudyTestSupport {

    private StudyTestSupport() {
    }

    /** Signs up on the stand-in and stores the token as the app does. */
    static String signIn(ApiStandIn api, String email, boolean premium) throws Exception {
        // Signs up with a fixed password and name; the response's "token" field is the session
        // token the rest of the test uses.
        String token = call(api, "POST", "auth/signup", "{\"email\":\"" + email + "\",\"password\":\"secret123\",\"name\":\"Ann\"}")
                .getAsJsonObject().get("token").getAsString();
        // The premium flag is set on the server for the email, and the matching account type is
        // saved in the app below.
        api.setPremium(email, premium);
        App app = App.getInstance();
        app.appComponent.setSessionToken(token);
        app.appComponent.setAccountType(premium ? 1 : 0);
        app.appComponent.saveChanges();
        // Also stored here so call authenticates its own requests as the same user.
        ApiConfig.pendingToken = token;
        return token;
    }

    static JsonElement call(ApiStandIn api, String method, String path, String json) throws Exception {
        Request.Builder b = new Request.Builder().url(api.apiBaseUrl() + path)
                .header("Authorization", "Bearer " + ApiConfig.pendingToken);
        // A body is attached only when json is given; with null json the builder stays a GET,
        // whatever method was passed.
        if (json != null) b.method(method, RequestBody.create(MediaType.parse("application/json"), json));
        // The response is closed by try-with-resources; a body that is not JSON makes the parse
        // throw.
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return JsonParser.parseString(r.body().string());
        }
    }

    /** A GET as text, or "" on failure. */
    static String callQuietly(ApiStandIn api, String path) {
        try {
            return call(api, "GET", path, null).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Creates a deck holding these word ids; returns its id. */
    static String deck(ApiStandIn api, String tag, int... wordIds) throws Exception {
        // The new deck's id comes from the "id" field of the create response.
        String id = call(api, "POST", "decks/create", "{\"tag\":\"" + tag + "\"}").getAsJsonObject().get("id").getAsString();
        StringBuilder ids = new StringBuilder();
        // Builds a quoted, comma-separated list: ids 1, 2, 3 become "1","2","3".
        for (int w : wordIds) ids.append(ids.length() > 0 ? "," : "").append('"').append(w).append('"');
        // The add-word call is skipped for a deck with no words.
        if (wordIds.length > 0) call(api, "POST", "decks/add-word", "{\"deckId\":\"" + id + "\",\"wordId\":[" + ids + "]}");
        return id;
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper by 100 ms of idle time, running posted work and
            // delayed callbacks before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            // The short real sleep lets background threads make progress between rounds.
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }
}
