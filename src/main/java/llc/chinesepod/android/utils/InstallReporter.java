package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import llc.chinesepod.android.api.ChinesePodAPIController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports this install to the server once per version code and account state.
 */
public final class InstallReporter {

    /**
     * Only blocks overlapping calls within this process; it resets on restart.
     */
    private static boolean reportInProgress = false;

    /**
     * Posts the install details once per "versionCode:accountState" key; a failed post
     * doesn't mark the key done, so a later call retries.
     */
    public static void reportInstall(Context context, boolean loggedIn) {
        // Application context, so the pending callback doesn't hold an activity.
        Context ctx = context.getApplicationContext();
        final SharedPreferences prefs =
                ctx.getSharedPreferences("install_report", Context.MODE_PRIVATE);
        // Example: "248:guest", then "248:account" after sign-in, which posts again. Only the last
        // key is kept, so switching back to guest posts once more.
        final String doneKey = "248:"
                + (loggedIn ? "account" : "guest");
        // Skips while a post is pending or this key is already done.
        if (reportInProgress || doneKey.equals(prefs.getString("done_for", ""))) {
            return;
        }
        reportInProgress = true;

        JsonObject body = new JsonObject();
        body.addProperty("install", getInstallChannel(ctx));
        // Package that installed the app; omitted if it can't be read.
        String installer = InstallSource.getInstallerPackage(ctx);
        if (installer != null) {
            body.addProperty("installer", installer);
        }
        body.addProperty("version", "3.0.44");
        body.addProperty("code", 248);
        // Random per-install id.
        body.addProperty("deviceId", new UserPreferences(ctx).getOrCreateGuestDeviceId());
        // Omitted if unreadable or empty.
        String androidId = UsageTracker.getAndroidId(ctx);
        if (androidId != null && androidId.length() > 0) {
            body.addProperty("androidId", androidId);
        }

        // Adds install referrer data, if any.
        InstallReferrerHelper.putReferrerParams(body, ctx);

        new ChinesePodAPIController<JsonObject>().getCP()
                .postAndroidInstall(body)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                                           Response<JsonObject> response) {
                        reportInProgress = false;
                        // The reply must be successful and carry a "success" field. Otherwise the
                        // key isn't stored and the next call retries.
                        if (response.isSuccessful() && response.body() != null
                                && response.body().has("success")) {
                            prefs.edit().putString("done_for", doneKey).apply();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call,
                                          Throwable t) {
                        // Clearing the flag lets a later call retry.
                        reportInProgress = false;
                    }
                });
    }

    /**
     * "play" if installed from the Google Play Store, else "apk".
     */
    public static String getInstallChannel(Context context) {
        return InstallSource.isInstalledFromPlay(context) ? "play" : "apk";
    }
}
