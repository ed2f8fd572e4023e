package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import llc.chinesepod.android.App;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads the level -> lessons maps used by listen and recap.
 * Sources:
 *
 * 1. The maps cached in the "populate" SharedPreferences from an earlier fetch.
 * 2. A background fetch from the server, whose results replace and re-cache them.
 * 3. Recap only: the bundled asset recap/recap.json when nothing else gave a recap map.
 *
 * whenLoaded() runs its callback on the main thread once the fetch has finished, or
 * after a timeout if it hasn't.
 */
public final class ContentLoader {

    private ContentLoader() {}

    /**
     * Hyphenated keys of the fetched maps. Same order as UserPreferences.levelNames, so the
     * indexes match.
     */
    private static final String[] levelNames = {
            "newbie", "elementary", "pre-intermediate", "intermediate",
            "upper-intermediate", "advanced"
    };

    public static String getLevelName(int index) {
        // Example: -1 gives "newbie", 7 gives "advanced".
        return levelNames[Math.max(0, Math.min(levelNames.length - 1, index))];
    }

    private static final int REMOTE_TIMEOUT_SECONDS = 15;

    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(REMOTE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(REMOTE_TIMEOUT_SECONDS + 5, TimeUnit.SECONDS)
            .build();

    private static final Type mapType =
            new TypeToken<LinkedHashMap<String, List<String>>>() {}.getType();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the class lock, as are fetchInProgress and loaded.
     */
    private static final List<Runnable> pendingCallbacks = new ArrayList<>();

    private static boolean fetchInProgress = false;
    private static boolean loaded = false;

    // Lesson ids for a level, in first-seen order with duplicates dropped.
    public static List<String> getLessonsForLevel(Map<String, List<String>> tagLessonIds, int levelIndex) {
        List<String> ids = tagLessonIds == null ? null : tagLessonIds.get(getLevelName(levelIndex));
        if (ids == null) return Collections.emptyList();
        // Example: [a, b, a] gives [a, b]. The caller may change the copy; the empty result can't
        // be changed.
        return new ArrayList<>(new LinkedHashSet<>(ids));
    }

    // Fills the maps from the disk cache if needed and starts a background fetch unless one is running.
    public static synchronized void preload(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences populate = appContext.getSharedPreferences("populate", Context.MODE_PRIVATE);

        // The disk cache only fills a map that is still null; one already in memory is kept.
        if (App.tagLessonIds == null)   App.tagLessonIds   = parseLessonMap(populate.getString("listen", null));
        if (App.tagLessonNames == null) App.tagLessonNames = parseLessonMap(populate.getString("recap", null));

        // Cleared only by drainPending, once the fetch thread is done.
        if (fetchInProgress) return;
        fetchInProgress = true;
        // whenLoaded waits for this fetch, as for the first one.
        loaded = false;
        // Network calls run off the main thread.
        new Thread(() -> fetchAndCache(populate, appContext), "populate").start();
    }

    // Runs onReady on the main thread once the fetch has finished, or after ON_TIMEOUT_MS,
    // whichever comes first; it runs only once.
    public static void whenLoaded(Context context, Runnable onReady) {
        synchronized (ContentLoader.class) {
            // Once a fetch has finished and no other has started, callers run right away.
            if (loaded) {
                mainHandler.post(onReady);
                return;
            }
            // Start a fetch if a map is still missing and none is running.
            if ((App.tagLessonIds == null || App.tagLessonNames == null) && !fetchInProgress) {
                // preload locks the same class monitor, and Java locks are reentrant, so this
                // doesn't deadlock.
                preload(context);
            }
            Runnable entry = new Runnable() {
                // One guard per entry. The timeout post and drainPending both run this entry, and
                // only the first runs onReady. Both run on the main thread, so a plain flag is
                // enough.
                private final boolean[] fired = {false};

                @Override
                public void run() {
                    ContentLoader.runOnce(fired, onReady);
                }
            };
            pendingCallbacks.add(entry);
            // The timeout post isn't removed when the fetch finishes; the guard turns it into a
            // no-op.
            mainHandler.postDelayed(entry, ON_TIMEOUT_MS);
        }
    }

    // Delay after which a pending whenLoaded callback runs even if the fetch hasn't finished.
    private static final long ON_TIMEOUT_MS = REMOTE_TIMEOUT_SECONDS * 1000L;

    // Runs onReady unless this guard has already fired.
    static void runOnce(boolean[] fired, Runnable onReady) {
        if (fired[0]) return;
        fired[0] = true;
        onReady.run();
    }

    private static void fetchAndCache(SharedPreferences populate, Context context) {
        Map<String, List<String>> listen = parseLessonMap(fetchUrlBody(ApiConfig.populateUrl + "listen"));
        Map<String, List<String>> recap  = parseLessonMap(fetchUrlBody(ApiConfig.populateUrl + "recap"));

        SharedPreferences.Editor editor = populate.edit();
        // A null result (failed request, empty or unparsable body) leaves both the memory map and
        // the cache unchanged.
        if (listen != null) {
            App.tagLessonIds = listen;
            editor.putString("listen", new Gson().toJson(listen));
        }
        if (recap != null) {
            App.tagLessonNames = recap;
            editor.putString("recap", new Gson().toJson(recap));
        }
        editor.apply();

        // Recap falls back to the bundled asset if no map is available.
        if (App.tagLessonNames == null) App.tagLessonNames = loadRecapFromAssets(context);
        // Runs even if both fetches failed, so waiting callbacks aren't left for the timeout.
        drainPending();
    }

    // Marks loading done and runs every queued callback on the main thread.
    private static void drainPending() {
        List<Runnable> drained;
        synchronized (ContentLoader.class) {
            fetchInProgress = false;
            // Set even on failure, so whenLoaded stops waiting.
            loaded = true;
            drained = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        // Copied under the lock and run outside it, on the main thread.
        mainHandler.post(() -> runAll(drained));
    }

    private static void runAll(List<Runnable> callbacks) {
        for (Runnable callback : callbacks) callback.run();
    }

    // Parses a non-empty JSON object into an unmodifiable map; null for anything else.
    private static Map<String, List<String>> parseLessonMap(String json) {
        if (json == null) return null;
        try {
            JsonElement element = JsonParser.parseString(json);
            // "{}" gives null, so an empty reply never replaces a cached map.
            if (!element.isJsonObject() || element.getAsJsonObject().size() == 0) return null;
            Map<String, List<String>> map = new Gson().fromJson(element, mapType);
            // Unmodifiable because the result is shared through App. The LinkedHashMap type keeps
            // key order.
            return (map == null || map.isEmpty()) ? null : Collections.unmodifiableMap(map);
        } catch (Exception e) {
            return null;
        }
    }

    private static String fetchUrlBody(String url) {
        Request req = new Request.Builder().url(url).header("originator", "Android-3.0.44").build();
        // Closed by try-with-resources; any exception gives null.
        try (Response response = httpClient.newCall(req).execute()) {
            ResponseBody body = response.body();
            return (response.isSuccessful() && body != null) ? body.string() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Reads the "levels" map from the bundled recap/recap.json; null if missing or unreadable.
    private static Map<String, List<String>> loadRecapFromAssets(Context context) {
        try (Reader reader = new InputStreamReader(
                context.getAssets().open("recap/recap.json"), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // The asset nests the map under "levels".
            if (!root.has("levels")) return null;
            return parseLessonMap(root.get("levels").toString());
        } catch (Exception e) {
            return null;
        }
    }
}
