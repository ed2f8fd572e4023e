/*
 * An OkHttp authenticator that answers an auth challenge by building a retry of the failed request
 * with a bearer token. authenticate gives up when the user is not logged in, when the failed call
 * was the refresh endpoint, or after one retry. Under a shared lock, it reuses a token another
 * thread has already stored, and otherwise calls refreshToken. refreshToken posts the stored
 * refresh token, saves the returned session and refresh tokens, and updates ApiConfig. readExpiry
 * and isExpired separately read the exp claim from a JWT.
 */
package llc.chinesepod.android.utils;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import llc.chinesepod.android.App;

import okhttp3.MediaType;

import org.json.JSONObject;

/**
 * Supplies a request carrying a refreshed session token when the server
 * asks for authentication.
 */
public final class TokenAuthenticator implements okhttp3.Authenticator {

    /**
     * The single shared instance; the constructor is private.
     */
    private static final TokenAuthenticator INSTANCE = new TokenAuthenticator();

    /** Serialises the refresh so a burst of 401s triggers only one round trip. */
    private static final Object refreshLock = new Object();

    private TokenAuthenticator() {
    }

    public static TokenAuthenticator getInstance() {
        return INSTANCE;
    }

    @Override
    public okhttp3.Request authenticate(okhttp3.Route route, okhttp3.Response response) {
        App app = App.getInstance();
        if (app == null || app.appComponent == null || !app.appComponent.isLoggedIn()) {
            return null;
        }

        String path = response.request().url().encodedPath();
        // The refresh endpoint's own challenge is not answered with another refresh.
        if (path.endsWith("/token/refresh")) return null;

        // The count is 1 for a first response and 2 once a retry has failed, so each call is
        // retried at most once.
        if (countPriorResponses(response) >= 2) return null;

        // Read outside the lock so it can be compared with whatever token is stored once the lock
        // is held.
        final String failedAuth = response.request().header("Authorization");
        synchronized (refreshLock) {
            String current = app.appComponent.getSessionToken();
            if (current.isEmpty()) return null;

            // A different stored token means another thread refreshed while this one waited, so
            // the retry uses that token without a new round trip; with no header at all, a refresh
            // is made.
            if (failedAuth != null && !failedAuth.equals("Bearer " + current)) {
                return withBearer(response.request(), current);
            }

            String fresh = refreshToken(app);
            return fresh == null ? null : withBearer(response.request(), fresh);
        }
    }

    private static okhttp3.Request withBearer(okhttp3.Request request, String token) {
        return request.newBuilder().header("Authorization", "Bearer " + token).build();
    }

    private static int countPriorResponses(okhttp3.Response response) {
        int count = 1;
        okhttp3.Response prior = response.priorResponse();
        while (prior != null) {
            count++;
            prior = prior.priorResponse();
        }
        return count;
    }

    /** Check whether a session token is past its expiry, from its JWT claims. */
    public static boolean isExpired(String jwt) {
        long exp = readExpiry(jwt);
        // An unreadable token (exp 0) is never counted as expired. A 60-second grace applies: with
        // exp 1000, the token counts as expired at 1061 seconds but not at 1060.
        return exp > 0 && exp + 60 < System.currentTimeMillis() / 1000;
    }

    public static long readExpiry(String jwt) {
        if (jwt == null) return 0;
        try {
            // The claims are the second dot-separated part, base64url-encoded without padding.
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return 0;
            byte[] payload = android.util.Base64.decode(parts[1],
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            return new org.json.JSONObject(new String(payload, java.nio.charset.StandardCharsets.UTF_8)).optLong("exp", 0);
        } catch (Exception e) {
            // Any split, decode or JSON failure gives 0, meaning no known expiry.
            return 0;
        }
    }

    /**
     * Trade the refresh token for a fresh session token.
     * Returns the new session token, or null when it could not be refreshed.
     */
    public static String refreshToken(App app) {
        String refresh = app.appComponent.getRefreshToken();
        if (refresh.isEmpty()) {
            Log.i("TokenRefresh", "no refresh token stored");
            return null;
        }
        try {
            // A separate client is built for each refresh, with its own timeouts.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .callTimeout(20, TimeUnit.SECONDS)
                    .build();
            okhttp3.RequestBody body = okhttp3.RequestBody.create(
                    MediaType.get("application/json; charset=utf-8"),
                    new JSONObject().put("refreshToken", refresh).toString());
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(ApiConfig.apiBaseUrl + "token/refresh")
                    .header("User-Agent", "LessonApp/3.0.44 (Android)")
                    .header("originator", "Android-3.0.44")
                    .post(body)
                    .build();
            try (okhttp3.Response resp = client.newCall(request).execute()) {
                String answer = resp.body() == null ? "" : resp.body().string();
                // Only a 400 clears the stored refresh token; other failures keep it for a later
                // try.
                if (resp.code() == 400) {
                    // The refresh token itself is rejected: forget it.
                    Log.w("TokenRefresh", "refresh token rejected: " + answer);
                    app.appComponent.setRefreshToken("");
                    app.appComponent.saveChanges();
                    return null;
                }
                if (!resp.isSuccessful()) {
                    Log.w("TokenRefresh", "refresh answered " + resp.code());
                    return null;
                }
                JSONObject json = new JSONObject(answer);
                String fresh = json.optString("token", "");
                // With no token in the answer, the stored tokens are left unchanged.
                if (fresh.isEmpty()) return null;

                app.appComponent.setSessionToken(fresh);
                String rotated = json.optString("refreshToken", "");
                // The refresh token is replaced only when the server sends a new one.
                if (!rotated.isEmpty()) app.appComponent.setRefreshToken(rotated);
                app.appComponent.saveChanges();

                // Other code reading ApiConfig now gets the new token and the sign-in URL built
                // from it.
                ApiConfig.pendingToken = fresh;
                ApiConfig.accessToken = ApiConfig.signinUrl + "?sessionid=" + fresh
                        + "&continue=" + ApiConfig.paymentsUrl;
                Log.i("TokenRefresh", "account token refreshed");
                return fresh;
            }
        } catch (Exception e) {
            Log.w("TokenRefresh", "refresh: " + e);
            return null;
        }
    }

}
