package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Asks the server, at most once a day, whether a newer APK build is available.
 * No check is made for installs from Google Play.
 */
public final class UpdateChecker {

    private static final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Blocks overlapping requests; both callbacks reset it.
     */
    private static boolean checking = false;

    /** False when the app was installed from Google Play. */
    public static boolean canCheck(Context ctx) {
        return !llc.chinesepod.android.utils.InstallSource.isInstalledFromPlay(ctx);
    }

    /** Calls the server, unless a check ran today already. Silent on any error. */
    public static void checkForUpdate(Context ctx, Runnable onAvailable) {
        if (!canCheck(ctx)) return;
        final SharedPreferences prefs = prefs(ctx);
        // The day stamp is written only after a valid answer, so a failed check is retried on the
        // next call the same day.
        if (today().equals(prefs.getString("check_day", ""))) return; // one call a day
        if (checking) return;
        checking = true;

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(ApiConfig.apiBaseUrl + "android/latest?code=248&src=apk")
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                checking = false;
                Log.w("UpdateCheck", "fetch failed: " + e.getMessage());
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                checking = false;
                try {
                    if (!response.isSuccessful() || response.body() == null) return;
                    org.json.JSONObject json = new org.json.JSONObject(response.body().string());
                    int code = json.optInt("code", 0);
                    // A missing or zero code counts as a bad answer, and the day is not recorded.
                    if (code <= 0) return;

                    prefs.edit()
                            .putString("check_day", today())
                            .putInt("latest_code", code)
                            .putString("latest_version", json.optString("version", ""))
                            .putString("latest_url", json.optString("url", ""))
                            .putInt("min_code", json.optInt("minCode", 0))
                            .apply();

                    // Only a code above 248 counts as newer. The callback is posted to the main
                    // thread because this runs on the network callback thread.
                    if (code > 248 && onAvailable != null) {
                        new Handler(Looper.getMainLooper()).post(onAvailable);
                    }
                } catch (Exception e) {
                    Log.w("UpdateCheck", "bad answer: " + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * The newer build recorded by the last check, null when there is none.
     */
    public static UpdateInfo getAvailableUpdate(Context ctx) {
        if (!canCheck(ctx)) return null;
        SharedPreferences prefs = prefs(ctx);
        int latest = prefs.getInt("latest_code", 0);
        if (latest <= 248) return null; // unknown, or up to date
        String url = prefs.getString("latest_url", "");
        if (url.isEmpty()) return null;
        return new UpdateInfo(
                latest,
                prefs.getString("latest_version", ""),
                url,
                248 < prefs.getInt("min_code", 0));
    }

    public static final class UpdateInfo {
        public final int code;
        public final String version;
        public final String url;
        /** The installed build is below minCode. */
        public final boolean mandatory;

        UpdateInfo(int code, String version, String url, boolean mandatory) {
            this.code = code;
            this.version = version;
            this.url = url;
            this.mandatory = mandatory;
        }
    }

    /** Records today as shown and clears the show time. */
    public static void markShown(Context ctx) {
        prefs(ctx).edit()
                .putString("shown_day", today())
                .putLong("shown_at", 0)
                .apply();
    }

    /**
     * Milliseconds to wait before showing the dialog.
     * Long.MAX_VALUE for a mandatory update; otherwise what is left of 3 minutes
     * counted from the first call of the day.
     */
    public static long getShowDelay(Context ctx) {
        UpdateInfo info = getAvailableUpdate(ctx);
        if (info == null) return 0;
        if (info.mandatory) return Long.MAX_VALUE;

        SharedPreferences prefs = prefs(ctx);
        long now = System.currentTimeMillis();
        // For example, a first call at 10:00 returns 180000 and a call at 10:01 returns 120000.
        // From 10:03 on it returns 0. After markShown, shown_at is 0, so it returns 0 for the rest
        // of the day.
        if (!today().equals(prefs.getString("shown_day", ""))) {
            // First call of the day starts the 3-minute delay.
            prefs.edit().putString("shown_day", today()).putLong("shown_at", now).apply();
            return 3 * 60 * 1000;
        }
        long shownAt = prefs.getLong("shown_at", 0);
        long remaining = shownAt + 3 * 60 * 1000 - now;
        return shownAt > 0 && remaining > 0 ? remaining : 0;
    }

    private static String today() {
        // A local-time day key, so the once-a-day limits roll over at local midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("update_check", Context.MODE_PRIVATE);
    }
}
