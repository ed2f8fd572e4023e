/*
 * Supplies the recap screens from three sources: the bundled recap/recap.json asset (titles,
 * thumbnail files, excluded ids), the dashboard history endpoint for the last studied lesson, and
 * a per-lesson web endpoint for audio and timed slides. Each public call does its blocking work on
 * a new named thread and normally hands its result to the main thread through mainHandler. The
 * level list is the exception: it answers directly from ContentLoader's callback when the tag map
 * is absent, and from LessonInfo.load's callback when thumbnails are missing. The asset is parsed
 * once and cached in a static field shared by every caller.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import llc.chinesepod.android.App;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Recap lessons: loads titles and thumbnails from assets/recap/recap.json,
 *  the last studied lesson from history, and a lesson's audio + slide timings. */
public final class Recap {
    /**
     * One client shared by all requests. Calls use the blocking execute(), so they run only on the
     * background threads started here.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set lazily by loadData. It stays null after a failed read, so the next call tries the asset
     * again.
     */
    private static Data cachedData;

    /**
     * title falls back to "Lesson <id>". image stays null when neither the asset nor LessonInfo
     * supplies a thumbnail.
     */
    public static class Item {
        public String id, level, title, image;
        public boolean studied;
    }
    /**
     * time defaults to 0 when absent. In every kept slide, landscape and portrait are both set,
     * each falling back to the other.
     */
    public static class Slide { public int time; public String landscape, portrait; }
    /**
     * Reaches callers only with non-null audio and at least one slide.
     */
    public static class Detail { public String id, audio, title; public List<Slide> slides; public boolean numbered; }
    /**
     * lessonId is null when history answered but held no usable lesson.
     */
    public static class Studied { public String lessonId; }

    public interface Callback<T> { void onResult(T value); }

    /**
     * Builds the recap list for a level once ContentLoader has loaded. Lessons keep
     * ContentLoader's order, minus excluded ids. The callback gets null when App.tagLessonNames is
     * absent.
     */
    public static void loadLevelItems(Context context, int level, Callback<List<Item>> callback) {
        // The lambdas below capture only the application context, not the caller's context.
        Context c = context.getApplicationContext();
        String levelName = ContentLoader.getLevelName(level);
        ContentLoader.whenLoaded(c, () -> {
            Map<String, List<String>> map = App.tagLessonNames;
            if (map == null) { callback.onResult(null); return; }
            // The ids keep ContentLoader's order, and removeExcluded preserves it.
            List<String> lessonIds = ContentLoader.getLessonsForLevel(map, level);
            new Thread(() -> {
                Data data = loadData(c);
                List<Item> items = new ArrayList<>();
                List<String> missing = new ArrayList<>();
                for (String lessonId : removeExcluded(data, lessonIds)) {
                    Item item = createItem(data, lessonId, levelName);
                    items.add(item);
                    // Lessons without an asset thumbnail are gathered for a single LessonInfo
                    // lookup.
                    if (item.image == null) missing.add(lessonId);
                }
                if (missing.isEmpty()) {
                    mainHandler.post(() -> callback.onResult(items));
                    return;
                }
                // This callback is not posted through mainHandler, so it runs on whatever thread
                // LessonInfo.load calls back on.
                LessonInfo.load(c, missing, lessonInfos -> {
                    for (LessonInfo lessonInfo : lessonInfos) {
                        for (Item item : items) {
                            if (!item.id.equals(lessonInfo.id)) continue;
                            // Every item whose id matches takes LessonInfo's image, even when that
                            // image is null.
                            item.image = lessonInfo.image;
                            // A LessonInfo title replaces only the placeholder. For example,
                            // lesson 0123 with no title in recap.json shows LessonInfo's title,
                            // but keeps the asset title if one exists.
                            if (lessonInfo.title != null && (data == null || data.titles == null || data.titles.get(item.id) == null)) {
                                item.title = lessonInfo.title;
                            }
                        }
                    }
                    callback.onResult(items);
                });
            }, "recap-list").start();
        });
    }

    /**
     * The callback gets null when the request fails or the body isn't a JSON object. It gets a
     * Studied with a null lessonId when the object lists no valid lesson.
     */
    public static void fetchStudied(String token, Callback<Studied> callback) {
        new Thread(() -> {
            JsonObject data = requestJson(ApiConfig.apiBaseUrl + "dashboard/history?limit=1", token);
            List<String> lessons = new ArrayList<>();
            collectLessonIds(lessons, data, "lessons");
            Studied studied = null;
            if (data != null) {
                studied = new Studied();
                studied.lessonId = lessons.isEmpty() ? null : lessons.get(0);
            }
            Studied result = studied;
            mainHandler.post(() -> callback.onResult(result));
        }, "recap-studied").start();
    }

    /**
     * Same as fetchDetailAsync, with the error string dropped.
     */
    public static void fetchDetail(String id, Callback<Detail> callback) {
        fetchDetailAsync(id, (detail, error) -> callback.onResult(detail));
    }

    public interface DetailCallback { void onResult(Detail detail, String error); }

    /**
     * The error is null on success. It is "missing" for a null or non-numeric id or a 404. It is
     * "failed" for exceptions, other HTTP errors, and responses lacking audio or slides.
     */
    public static void fetchDetailAsync(String id, DetailCallback callback) {
        new Thread(() -> {
            Detail detail = null;
            // "missing" unless the request failed for a reason other than a 404
            boolean missing = true;
            // Only ids of 1 to 5 digits are requested; any other id skips the network and stays
            // "missing".
            if (id != null && id.matches("\\d{1,5}")) {
                // A one-element array lets requestDetail report a 404 alongside its return value.
                boolean[] notFound = {false};
                try { detail = requestDetail(id, notFound); missing = notFound[0]; }
                catch (Exception error) { missing = false; }
            }
            // A detail with no audio or no slides counts as absent.
            if (detail == null || detail.audio == null || detail.slides == null || detail.slides.isEmpty()) {
                detail = null;
            }
            Detail result = detail;
            String message = result == null ? (missing ? "missing" : "failed") : null;
            mainHandler.post(() -> callback.onResult(result, message));
        }, "recap-detail").start();
    }

    // ----- internals -----

    private static class Data {
        Map<String, List<String>> levels;
        Map<String, String> titles;
        Map<String, String> thumbs;
        /**
         * Only the keys matter: any id present is dropped from the list, whatever its value.
         */
        Map<String, String> exclude;
    }

    /**
     * Returns the same list object when there is nothing to exclude; otherwise returns a new list
     * in the original order.
     */
    private static List<String> removeExcluded(Data data, List<String> ids) {
        if (data == null || data.exclude == null || data.exclude.isEmpty()) return ids;
        List<String> filtered = new ArrayList<>();
        for (String id : ids) if (!data.exclude.containsKey(id)) filtered.add(id);
        return filtered;
    }

    /**
     * Appends unique ids from an array of objects under key, preferring v3_id over id. Each id is
     * trimmed and must have 1 to 5 digits, or the entry is skipped. It is then left-padded to four
     * digits, so "7" becomes "0007" and "12345" stays unchanged.
     */
    private static void collectLessonIds(List<String> ids, JsonObject data, String key) {
        if (data == null || !data.has(key) || !data.get(key).isJsonArray()) return;
        for (JsonElement element : data.getAsJsonArray(key)) {
            if (!element.isJsonObject()) continue;
            JsonObject lesson = element.getAsJsonObject();
            JsonElement idElement = lesson.has("v3_id") ? lesson.get("v3_id") : lesson.get("id");
            if (idElement == null || idElement.isJsonNull()) continue;
            String id = idElement.getAsString().trim();
            if (!id.matches("\\d{1,5}")) continue;
            while (id.length() < 4) id = "0" + id;
            // After padding, "7" and "0007" count as the same id and are kept once.
            if (!ids.contains(id)) ids.add(id);
        }
    }

    private static Item createItem(Data data, String lessonId, String levelName) {
        Item item = new Item();
        item.id = lessonId;
        item.level = levelName;
        item.title = data != null && data.titles != null && data.titles.get(lessonId) != null ? data.titles.get(lessonId) : "Lesson " + lessonId;
        String slideFile = data != null && data.thumbs != null ? data.thumbs.get(lessonId) : null;
        // Builds contentUrl + id + "/recap/" + file. The image stays null when recap.json has no
        // thumbnail for the id.
        item.image = slideFile != null ? ApiConfig.contentUrl + lessonId + "/recap/" + slideFile : null;
        return item;
    }

    /**
     * Synchronized, so concurrent list threads parse the asset only once after a successful read.
     */
    private static synchronized Data loadData(Context context) {
        if (cachedData != null) return cachedData;
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("recap/recap.json"), StandardCharsets.UTF_8)) {
            cachedData = new Gson().fromJson(reader, Data.class);
        } catch (Exception io) { cachedData = null; }
        return cachedData;
    }

    /**
     * Returns null on any exception, a non-success status, a missing body or non-object JSON.
     */
    private static JsonObject requestJson(String url, String token) {
        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).header("originator", "Android-3.0.44").build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) return null;
            JsonElement element = JsonParser.parseString(body.string());
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception io) { return null; }
    }

    /**
     * Pads the id to four digits ("42" → "0042") and requests it without authorization. Returns
     * null for a non-object body or one lacking audio or a slides array. notFound is set only for
     * a 404; exceptions propagate to fetchDetailAsync.
     */
    private static Detail requestDetail(String id, boolean[] notFound) throws Exception {
        while (id.length() < 4) id = "0" + id;
        Request request = new Request.Builder().url(ApiConfig.webAppUrl + "recap/" + id).header("originator", "Android-3.0.44").build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                notFound[0] = response.code() == 404;
                return null;
            }
            JsonElement element = JsonParser.parseString(body.string());
            if (!element.isJsonObject()) return null;
            JsonObject data = element.getAsJsonObject();
            if (!data.has("audio") || !data.has("slides") || !data.get("slides").isJsonArray()) return null;
            Detail detail = new Detail();
            detail.id = id;
            detail.title = data.has("title") && !data.get("title").isJsonNull() ? data.get("title").getAsString() : null;
            // A JSON null audio makes getAsString throw, which fetchDetailAsync reports as
            // "failed".
            detail.audio = data.get("audio").getAsString();
            // numbered is false unless the response has an explicit true.
            detail.numbered = data.has("numbered") && !data.get("numbered").isJsonNull() && data.get("numbered").getAsBoolean();
            detail.slides = new ArrayList<>();
            for (JsonElement slideElement : data.getAsJsonArray("slides")) {
                if (!slideElement.isJsonObject()) continue;
                JsonObject slideData = slideElement.getAsJsonObject();
                Slide slide = new Slide();
                slide.time = slideData.has("time") ? slideData.get("time").getAsInt() : 0;
                // Null or empty strings count as absent.
                slide.landscape = slideData.has("landscape") && !slideData.get("landscape").isJsonNull() && !slideData.get("landscape").getAsString().isEmpty() ? slideData.get("landscape").getAsString() : null;
                slide.portrait = slideData.has("portrait") && !slideData.get("portrait").isJsonNull() && !slideData.get("portrait").getAsString().isEmpty() ? slideData.get("portrait").getAsString() : null;
                // Each orientation falls back to the other. A slide with only portrait "p.png"
                // gets "p.png" for both, and a slide with neither is dropped.
                if (slide.landscape == null) slide.landscape = slide.portrait;
                if (slide.portrait == null) slide.portrait = slide.landscape;
                if (slide.landscape != null) detail.slides.add(slide);
            }
            return detail;
        }
    }
}
