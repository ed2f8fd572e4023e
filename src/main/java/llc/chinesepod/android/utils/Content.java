/*
 * Finds which content kinds exist for a numeric lesson id and lists or fetches its files. It reads
 * S3 ListObjectsV2 XML from ApiConfig.contentUrl first and falls back to a JSON web API under
 * ApiConfig.webAppUrl when S3 fails. requestProbe and fetchLessonsAsync do their network work on a
 * new thread and hand the result to the callback on the main thread through mainHandler. Probe
 * results are cached for five minutes, both in the static probeCache map and in the
 * "content_probe" SharedPreferences, so a restart can reuse a recent probe. The other public
 * network helpers block until HTTP completes.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class Content {

    /**
     * The kinds every probe checks: S3 probes look for a "<id>/<type>/" folder, website probes for
     * a key of the same name.
     */
    public static final String[] contentTypes = { "lesson", "recap", "interactive", "gamelet" };

    /**
     * requestProbe and fetchLessonsAsync always call this on the main thread, whatever thread made
     * the request.
     */
    public interface Callback<T> { void onResult(T value); }

    public static class File {
        public String name;
        public String url;
        public long size;
    }


    /**
     * Records which contentTypes exist for one id; at is the cache time in milliseconds, used for
     * the five-minute expiry.
     */
    public static class Probe {
        public String id;
        public Map<String, Boolean> types = new HashMap<>();
        public long at;

        /**
         * A type missing from the map or stored as null counts as absent.
         */
        public boolean has(String type) {
            Boolean v = types.get(type);
            return v != null && v.booleanValue();
        }

        /**
         * Null when the type is absent, otherwise the URL from bundleUrl.
         */
        public String bundle(String type) {
            return has(type) ? bundleUrl(id, type) : null;
        }
    }

    /**
     * One shared client, so connections are pooled; a connect waits up to 15 s and each read up to
     * 30 s.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Access is synchronized on the map itself because probe threads write it while other threads
     * read it.
     */
    private static final Map<String, Probe> probeCache = new HashMap<>();

    /**
     * These patterns read the listing XML by text match, not by an XML parser, so tags must appear
     * exactly as written, without attributes; contentsPattern is lazy and DOTALL so each Contents
     * block matches separately across lines.
     */
    private static final Pattern commonPrefixPattern =
            Pattern.compile("<CommonPrefixes><Prefix>([^<]*)</Prefix></CommonPrefixes>");

    private static final Pattern contentsPattern =
            Pattern.compile("<Contents>(.*?)</Contents>", Pattern.DOTALL);

    private static final Pattern keyPattern =
            Pattern.compile("<Key>([^<]*)</Key>");

    private static final Pattern sizePattern =
            Pattern.compile("<Size>([^<]*)</Size>");

    private static final Pattern continuationTokenPattern =
            Pattern.compile("<NextContinuationToken>([^<]*)</NextContinuationToken>");


    /**
     * Stamps the time before storing, so the memory copy and the Gson JSON in preferences carry
     * the same age; apply writes the preference in the background.
     */
    private static void cacheProbe(Context context, Probe p) {
        p.at = System.currentTimeMillis();
        synchronized (probeCache){
            probeCache.put(p.id, p);
        }


        context.getApplicationContext().getSharedPreferences("content_probe", Context.MODE_PRIVATE)
                .edit()
                .putString(p.id, new Gson().toJson(p))
                .apply();
    }

    /**
     * With delimiter "/" the listing shows each first-level subfolder once as a CommonPrefix, so
     * for id 0042 the prefix "0042/lesson/" marks lesson present. A null response throws so the
     * caller falls back to the website; a listing with no folders gives a probe with every type
     * false.
     */
    private static Probe probeS3(String id) throws Exception {
        String xml = httpGet(ApiConfig.contentUrl + "?list-type=2&prefix=" + id + "/&delimiter=/");
        if (xml == null){
            throw new IllegalStateException("S3 listing refused");
        }
        Probe p = new Probe();
        p.id = id;
        List<String> prefixes = new ArrayList<>();
        Matcher m = commonPrefixPattern.matcher(xml);
        while (m.find()){
            prefixes.add(m.group(1));
        }
        for (String type : contentTypes){
            p.types.put(type, prefixes.contains(id + "/" + type + "/"));
        }
        return p;
    }

    /**
     * Returns null on a failed request, a body without "types", or any parse error; a type whose
     * value is missing or JSON null is stored as false.
     */
    private static Probe probeWebsite(String id) {
        try {
            String json = httpGet(ApiConfig.webAppUrl + "content/" + id);
            if (json == null){
                return null;
            }
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            if (!data.has("types")){
                return null;
            }
            Probe p = new Probe();
            p.id = id;
            JsonObject types = data.getAsJsonObject("types");
            for (String type : contentTypes){
                p.types.put(type, types.has(type) && !types.get(type).isJsonNull() && types.get(type).getAsBoolean());
            }
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Strips a Gamelet.define( or LessonScript.define( wrapper, keeping the text between the first
     * "(" and the last ")": "Gamelet.define({a:1});" becomes "{a:1}". Any other input comes back
     * trimmed.
     */
    public static String unwrapDefine(String js) {
        if (js == null){
            return null;
        }
        String src = js.trim();
        int paren = src.indexOf('(');
        if (src.matches("(?s)^(Gamelet|LessonScript)\\.define\\s*\\(.*") && paren > 0){
            int end = src.lastIndexOf(')');
            if (end > paren){
                src = src.substring(paren + 1, end).trim();
            }
        }
        return src;
    }

    /**
     * After trimming, ids of one to four digits are padded with zeros to four ("7" gives "0007"),
     * longer all-digit ids stay as they are ("12345"), and anything else, such as "12a", gives
     * null.
     */
    public static String normalizeId(String id) {
        if (id == null){
            return null;
        }
        String trimmed = id.trim();
        if (trimmed.matches("\\d{1,4}")){
            while (trimmed.length() < 4){
                trimmed = "0" + trimmed;
            }
            return trimmed;
        }
        return trimmed.matches("\\d+") ? trimmed : null;
    }

    /**
     * For id "42" and type "recap" the URL is contentUrl + "0042/recap/0042.js".
     */
    public static String bundleUrl(String id, String type) {
        String padded = normalizeId(id);
        return ApiConfig.contentUrl + padded + "/" + type + "/" + padded + ".js";
    }

    public static String typeName(int kind) {
        // Locale.ROOT keeps the lowercase form the same whatever the device language.
        return ContentLoader.getLevelName(kind).toLowerCase(Locale.ROOT);
    }

    public static boolean isInteractiveType(String type) {
        return "interactive".equals(type) || "gamelet".equals(type);
    }


    /**
     * Blocks on the network and returns null on any failure, so callers must run it off the main
     * thread.
     */
    public static String fetchText(String url) {
        return httpGet(url);
    }

    /**
     * Tries S3 and falls back to the web API when S3 throws, including when the listing request
     * fails; an invalid id gives null.
     */
    public static List<File> listFiles(String id, String dir) {
        String folder = normalizeId(id);
        if (folder == null){
            return null;
        }
        try {
            return listS3Files(folder, dir);
        } catch (Exception e) {
            return listFilesFromApi(folder, dir);
        }
    }

    /**
     * Each key under "<folder>/<dir>/" becomes a File named by the rest of the key, with size 0
     * when Size is absent. Pages are joined until IsTruncated is not true or no continuation token
     * is found.
     */
    private static List<File> listS3Files(String folder, String dir) throws Exception {
        String prefix = folder + "/" + dir + "/";
        List<File> files = new ArrayList<>();
        String marker = null;
        // Follow continuation tokens until the listing is no longer truncated
        while (true) {
            String xml = httpGet(ApiConfig.contentUrl + "?list-type=2&prefix=" + prefix + (marker == null ? "" : "&continuation-token=" + URLEncoder.encode(marker, "UTF-8")));
            if (xml == null){
                throw new IllegalStateException("S3 listing refused");
            }
            Matcher m = contentsPattern.matcher(xml);
            while (m.find()) {
                Matcher keyMatch = keyPattern.matcher(m.group(1));
                Matcher sizeMatch = sizePattern.matcher(m.group(1));
                if (!keyMatch.find()){
                    continue;
                }
                String key = keyMatch.group(1);
                // With prefix "0042/lesson/", "0042/lesson/a.mp3" gives "a.mp3", while
                // "0042/lesson/" itself and "0042/lesson/img/b.png" are skipped.
                if (key.length() <= prefix.length() || key.substring(prefix.length()).contains("/")){
                    continue;
                }
                File f = new File();
                f.name = key.substring(prefix.length());
                f.size = sizeMatch.find() ? Long.parseLong(sizeMatch.group(1)) : 0;
                f.url = ApiConfig.contentUrl + key;
                files.add(f);
            }
            Matcher tok = continuationTokenPattern.matcher(xml);
            if (xml.contains("<IsTruncated>true</IsTruncated>") && tok.find()){
                // Only &amp; is unescaped from the XML before the token is URL-encoded for the
                // next request.
                marker = tok.group(1).replace("&amp;", "&");
            } else{
                marker = null;
            }
            if (marker == null){
                break;
            }
        }
        return files;
    }

    /**
     * A failed request gives an empty list, while an unparsable body gives null.
     */
    private static List<File> listFilesFromApi(String folder, String dir) {
        try {
            String json = httpGet(ApiConfig.webAppUrl + "content/" + folder + "/" + dir);
            if (json == null){
                return new ArrayList<>();
            }
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            List<File> files = new ArrayList<>();
            if (data.has("files")){
                for (JsonElement el : data.getAsJsonArray("files")){
                    files.add(new Gson().fromJson(el, File.class));
                }
            }
            return files;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Blocking GET with the originator header; returns the body only for a 2xx response with a
     * body, and null for other statuses or any exception. try-with-resources closes the response.
     */
    private static String httpGet(String url) {
        Request request = new Request.Builder().url(url).header("originator", "Android-3.0.44").build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            return response.isSuccessful() && body != null ? body.string() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The request runs on a new thread; the callback then gets the lessons on the main thread.
     */
    public static void fetchLessonsAsync(String type, String level, Callback<List<Item>> cb) {
        new Thread(() -> fetchLessons(type, level, cb), "content-lessons").start();
    }

    /**
     * The callback receives null when the request or parsing fails, and an empty list when the
     * response has no "lessons".
     */
    private static void fetchLessons(String type, String level, Callback<List<Item>> cb) {
        List<Item> lessons = null;
        try {
            String json = httpGet(ApiConfig.webAppUrl + "content-lessons?type=" + type + (level == null ? "" : "&level=" + level));
            if (json != null) {
                JsonObject data = JsonParser.parseString(json).getAsJsonObject();
                List<Item> parsed = new ArrayList<>();
                for (JsonElement el : data.has("lessons") ? data.getAsJsonArray("lessons") : new JsonArray()){
                    parsed.add(new Gson().fromJson(el, Item.class));
                }
                lessons = parsed;
            }
        } catch (Exception ignored){
        }
        // Copied into an effectively final local so the lambda can capture it.
        List<Item> result = lessons;
        mainHandler.post(() -> deliverList(cb, result));
    }


    public static class Item {
        public String id, slug, title;
        public String image;
        public String media;
        public String script;
        public String level;
    }


    /**
     * These deliver helpers only forward to the callback, and each is invoked from a mainHandler
     * post.
     */
    private static void deliverNull(Callback<Probe> cb) {
            cb.onResult(null);
    }

    private static void deliverCachedProbe(Callback<Probe> cb, Probe cached){
            cb.onResult(cached);

    }

    private static void deliverList(Callback<List<Item>> cb, List<Item> result){
        cb.onResult(result);

    }
    private static void deliverFetchedProbe(Callback<Probe> cb, Probe result){
        cb.onResult(result);
    }


    /**
     * Invalid ids and cache hits are also posted to the main thread rather than called inline, so
     * the callback never runs during requestProbe itself. A cache miss probes on a new thread.
     */
    public static void requestProbe(Context context, String id, Callback<Probe> cb) {
        String normalized = normalizeId(id);
        if (normalized == null) {
            mainHandler.post(() -> deliverNull(cb));
            return;
        }
        Context app = context.getApplicationContext();
        Probe cached = cachedProbe(app, normalized);
        if (cached != null) {
            mainHandler.post(() -> deliverCachedProbe(cb, cached));
            return;
        }
        new Thread(() -> probeAndDeliver(normalized, app, cb), "content-probe").start();
    }

   /**
    * The memory copy wins while younger than 300000 ms; otherwise the preferences copy is read
    * and, when still fresh, put back in memory. Missing, unreadable or stale entries give null.
    */
   private static Probe cachedProbe(Context context, String id) {
        synchronized (probeCache) {
            Probe mem = probeCache.get(id);
            if (mem != null && System.currentTimeMillis() - mem.at < 5 * 60_000L){
                return mem;
            }
        }
        try {
            String blob = context.getApplicationContext().getSharedPreferences("content_probe", Context.MODE_PRIVATE)
                    .getString(id, null);
            if (blob == null){
                return null;
            }
            Probe p = new Gson().fromJson(blob, Probe.class);
            if (p != null && p.types != null && System.currentTimeMillis() - p.at < 5 * 60_000L) {
                synchronized (probeCache) {
                    probeCache.put(id, p);
                }
                return p;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * S3 first, website second; only a non-null result is cached, so a failed probe is retried on
     * the next request. The callback receives null when both fail.
     */
    private static void probeAndDeliver(String id, Context context, Callback<Probe> cb) {
        Probe result = null;
        try {
            result = probeS3(id);
        } catch (Exception ignored) {
        }
        if (result == null){
            result = probeWebsite(id);
        }
        if (result != null){
            cacheProbe(context, result);
        }
        Probe finalResult = result;
        mainHandler.post(() -> deliverFetchedProbe(cb, finalResult));
    }


    /**
     * firstNonEmpty relies on this order: the primary URL, the bundle for the type, then the
     * lesson bundle, duplicates dropped. For type "lesson" both fallbacks are the same URL, so it
     * appears once; an invalid id leaves only the primary.
     */
    public static List<String> bundleCandidates(String primary, String id, String type) {
        List<String> urls = new ArrayList<>();
        if (primary != null && !primary.isEmpty()){
            urls.add(primary);
        }
        String padded = normalizeId(id);
        if (padded != null) {
            String[] fallbacks = {bundleUrl(padded, type), bundleUrl(padded, "lesson")};
            for (String url : fallbacks) {
                if (!urls.contains(url)){
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * Blocking; fetches each URL in turn and returns the first whose body is not blank, or null
     * when none has one.
     */
    public static String firstNonEmpty(List<String> urls) {
        for (String url : urls) {
            String text = fetchText(url);
            if (text != null && !text.trim().isEmpty()){
                return url;
            }
        }
        return null;
    }
}
