package llc.chinesepod.android.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import llc.chinesepod.android.App;
import llc.chinesepod.android.api.ChinesePodAPIController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Syncs the preload settings (storageMb, media, preload, updatedAt) with the
 * logged-in account.
 *
 * Cloud settings replace local ones only when their updatedAt is newer than the
 * local save time and no local change is still waiting to be uploaded.
 */
public final class CloudSettingsSync {

    public interface SettingsCallback { void onResult(boolean settingsChanged); }
    public interface SignupChoiceListener { void onChoice(SignupChoice choice); }

    public enum SignupChoice { PHONE, ACCOUNT, LATER }

    private static boolean isLoggedIn(Context ctx) {
        return ((App) ctx.getApplicationContext()).appComponent.isLoggedIn();
    }

    /**
     * Static, so it holds for the life of the process. It is set by fetchSettingsOnce and by any
     * download response.
     */
    private static boolean settingsFetched;

    /**
     * Downloads the account's preload settings; applies them only when the
     * cloud copy is newer than local. Calls onResult(true) when local settings
     * were replaced.
     */
    public static void downloadSettings(@NonNull Context ctx, @NonNull final UserPreferences prefs,
                                        @Nullable final SettingsCallback callback) {
        // When logged out, no request is sent and the callback is told nothing changed.
        if (!isLoggedIn(ctx)) {
            if (callback != null) callback.onResult(false);
            return;
        }
        new ChinesePodAPIController<>().getCP().getAndroidSettings().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                boolean changed = false;
                // Any missing piece (failed check, no body, no "settings") leaves changed false,
                // but settingsFetched still becomes true.
                JsonObject body = response.isSuccessful() ? response.body() : null;
                JsonElement settings = body != null ? body.get("settings") : null;
                if (settings != null && settings.isJsonObject()
                        && body.has("stored") && body.get("stored").getAsBoolean()) {
                    JsonObject s = settings.getAsJsonObject();
                    // An absent updatedAt gives 0, which never beats a local save time of 0 or
                    // later, so that copy is skipped.
                    long cloudSavedAt = s.has("updatedAt") && !s.get("updatedAt").isJsonNull()
                            ? s.get("updatedAt").getAsLong() : 0;
                    // The cloud copy must be strictly newer, so equal times keep local. A pending
                    // upload also blocks the overwrite, so unsent local edits are not lost.
                    if (cloudSavedAt > prefs.getPreloadSavedAt() && !prefs.isPreloadUnsynced()) {
                        // Missing fields default to 100 MB, "both" and "wifi". Storing the cloud's
                        // updatedAt makes a later download of the same copy a no-op.
                        prefs.savePreloadSettingsAt(
                                s.has("storageMb") ? s.get("storageMb").getAsInt() : 100,
                                s.has("media") ? s.get("media").getAsString() : "both",
                                s.has("preload") ? s.get("preload").getAsString() : "wifi",
                                cloudSavedAt);
                        changed = true;
                        AudioCache.releaseCacheIfChanged(ctx);
                    }
                }
                // onFailure leaves this flag alone, but fetchSettingsOnce sets it before sending,
                // so a failed once-fetch is not retried.
                settingsFetched = true;
                if (callback != null) callback.onResult(changed);
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // Keep local settings.
                if (callback != null) callback.onResult(false);
            }
        });
    }

    /**
     * Downloads the settings at most once per process, and only while logged in.
     */
    public static void fetchSettingsOnce(@NonNull Context ctx, @NonNull UserPreferences prefs) {
        if (settingsFetched || !isLoggedIn(ctx)) return;
        // The flag is set before the request, so repeat calls while one is in flight send nothing
        // more.
        settingsFetched = true;
        downloadSettings(ctx, prefs, null);
    }

    /**
     * Uploads the current local settings to the cloud. Clears preloadUnsynced
     * on success; otherwise sets it so uploadIfNeeded can retry the upload.
     */
    public static void uploadSettings(@NonNull Context ctx, @NonNull final UserPreferences prefs,
                                      @Nullable final SignupChoiceListener listener) {
        // A logged-out call reports PHONE and leaves preloadUnsynced unchanged.
        if (!isLoggedIn(ctx)) {
            // Logged out: nothing to sync; the settings stay on the phone.
            if (listener != null) listener.onChoice(SignupChoice.PHONE);
            return;
        }
        new ChinesePodAPIController<>().getCP().putAndroidSettings(buildSettingsJson(prefs)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // Success depends only on the response check, a non-null body and a "success"
                // that is not false or 0.
                boolean ok = response.isSuccessful() && response.body() != null && response.body().has("success")
                        && !response.body().get("success").getAsString().matches("false|0");
                // A non-ok reply marks settings pending, so uploadIfNeeded retries and downloads
                // will not overwrite them.
                prefs.setPreloadUnsynced(!ok);
                if (listener != null) {
                    listener.onChoice(ok ? SignupChoice.ACCOUNT : SignupChoice.LATER);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                prefs.setPreloadUnsynced(true);
                if (listener != null) listener.onChoice(SignupChoice.LATER);
            }
        });
    }

    /**
     * Best-effort silent retry. No-op unless an earlier upload is still pending.
     */
    public static void uploadIfNeeded(@NonNull Context ctx, @NonNull UserPreferences prefs) {
        // While logged out the pending flag stays set, and the retry waits for a later call.
        if (prefs.isPreloadUnsynced() && isLoggedIn(ctx)) {
            uploadSettings(ctx, prefs, null);
        }
    }

    public static JsonObject buildSettingsJson(UserPreferences prefs) {
        JsonObject json = new JsonObject();
        json.addProperty("storageMb", prefs.getPreloadMb());
        json.addProperty("media", prefs.getPreloadMedia());
        json.addProperty("preload", prefs.getPreloadWhen());
        // This sends the local save time, the same value a later download compares against.
        json.addProperty("updatedAt", prefs.getPreloadSavedAt());
        return json;
    }
}
