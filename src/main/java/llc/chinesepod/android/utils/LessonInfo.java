package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Per-lesson details cache: the backend {@code get-details} call (title, image,
 * level, audio) plus the asset filenames from {@link Content} (used to derive the
 * per-lesson banner).
 *
 * <p>Details are cached in {@code lesson_info}; the asset list is cached per-lesson
 * with its own timestamp ({@link #assetsAt}) and only re-listed once older than a day.
 * All network work runs on a background pool.</p>
 */
public final class LessonInfo {

    private static final String PREFS = "lesson_info";

    /** Banner asset name ({@code NNNN.banner[.tag].WxH.ext}); the 4-digit prefix is the lesson number. */
    private static final Pattern BANNER_NAME =
            Pattern.compile("^\\d{4}\\.banner(?:\\.[a-z0-9-]+)?\\.(\\d+)x(\\d+)\\.(jpg|jpeg|png|webp)$");

    /** Re-list a lesson's assets once this old. */
    private static final long ASSETS_TTL_MS = 24L * 60 * 60 * 1000;

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    /**
     * At most four lessons resolve at once; further ids wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public String id;
    public String title;
    /** Hero image URL from the details call. */
    public String image;
    /** Content-type level, e.g. "Intermediate" / "Newbie 1". Drives the badge color. */
    public String level;
    /** Playable audio URL. */
    public String audio;
    /** Filenames in the lesson's {@code assets/} folder (banners, extras), or null. */
    public List<String> assets;
    /** Epoch ms when {@link #assets} was last listed; 0 = never. */
    public long assetsAt;
    /** Never persisted. */
    public transient boolean refreshed;

    /** Whether {@link #assets} is present and still fresh. */
    public boolean assetsKnown() {
        // The TTL is 86,400,000 ms. A clock set backwards makes the difference negative, which
        // counts as fresh.
        return assets != null && (System.currentTimeMillis() - assetsAt) < ASSETS_TTL_MS;
    }

    /**
     * Banner URL built from the digits of {@link #id}: the wide variant when {@code wide},
     * else the narrow one. Null when the id has fewer than 4 digits.
     */
    public String bannerUrl(boolean wide) {
        // Only digits are kept. For example, "L-00123" gives "00123" and
        // ".../00123/assets/00123.banner.1280x320.jpg", while "ab12" gives "12" and so returns
        // null.
        String digits = id == null ? "" : id.replaceAll("[^0-9]", "");
        if (digits.length() < 4) return null;
        return ApiConfig.contentUrl + digits + "/assets/" + digits
                + (wide ? ".banner.1280x320.jpg" : ".banner.640x160.jpg");
    }

    /**
     * The lesson's banner URL among the ~4:1 banner assets: the narrowest one at least
     * {@code minWidth} wide, else the widest one. Null when none is listed or
     * {@link #assets} is not known yet.
     */
    public String pickBanner(int minWidth) {
        if (assets == null) return null;

        String best = null;
        int bestW = 0;
        for (String name : assets) {
            Matcher m = BANNER_NAME.matcher(name);
            if (!m.matches()) continue;
            int w = Integer.parseInt(m.group(1));
            int h = Integer.parseInt(m.group(2));
            // The ratio must lie within 3.8–4.2, so 1280x320 (4.0) passes and 1200x320 (3.75) is
            // skipped. Skipping h == 0 first avoids dividing by zero.
            if (h == 0 || Math.abs((float) w / h - 4f) > 0.2f) continue; // not a 4:1 banner
            boolean fits = w >= minWidth;
            boolean bestFits = bestW >= minWidth;
            // With minWidth 700 and widths 640, 1280, 1920 in that order, 640 is taken first, 1280
            // replaces it as the first that fits, and 1920 is skipped as wider, giving 1280. With
            // minWidth 2000 nothing fits and 1920 wins.
            if (best != null) {
                if (fits && bestFits && w >= bestW) continue; // keep the narrower fitting one
                if (!fits && bestFits) continue;              // a fitting one beats a too-narrow one
                if (!fits && !bestFits && w <= bestW) continue; // none fits: keep the widest
            }
            best = name;
            bestW = w;
        }
        return best != null ? ApiConfig.contentUrl + Content.normalizeId(id) + "/assets/" + best : null;
    }

    /** Level badge color (0xFF RRGGBB), per the content-type color scheme. */
    public int levelColor() {
        // Hyphens become spaces so "Pre-Intermediate" matches. The pre- and upper-intermediate
        // checks must stay above the plain "intermediate" check, which would otherwise catch both.
        String l = level == null ? "" : level.toLowerCase(Locale.US).replace('-', ' ');
        if (l.contains("newbie")) return 0xFF2487C1;       // blue
        if (l.contains("elementary")) return 0xFF35C567;   // green
        if (l.contains("pre") && l.contains("intermediate")) return 0xFFF7B500; // amber
        if (l.contains("upper")) return 0xFFE1001E;        // crimson
        if (l.contains("intermediate")) return 0xFFFF4D0F; // red-orange
        if (l.contains("advanced")) return 0xFF89006B;     // purple
        if (l.contains("media")) return 0xFF003041;        // navy
        return 0xFF5B6470;                                 // unknown/other
    }

    public interface Callback { void onResult(List<LessonInfo> items); }

    /** Loads details for {@code ids} and posts the non-null results. */
    public static void load(final Context context, List<String> ids, final Callback cb) {
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The ids are copied, so later changes to the caller's list can't shift the indexes used
        // below.
        final List<String> list = new ArrayList<>(ids);
        // Results land by index, so the output keeps the order of ids. Null results are dropped,
        // so the output may be shorter than ids.
        final LessonInfo[] ordered = new LessonInfo[list.size()];
        final AtomicInteger pending = new AtomicInteger(list.size());
        if (list.isEmpty()) {
            // An empty list never reaches the pool, so the empty result is posted here, still on
            // the main thread.
            MAIN.post(new Runnable() { public void run() { cb.onResult(new ArrayList<LessonInfo>()); } });
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            final String id = list.get(i);
            POOL.execute(new Runnable() {
                public void run() {
                    ordered[idx] = one(prefs, id);
                    // Only the worker that brings the count to zero builds and posts the list. The
                    // atomic decrement makes every earlier slot write visible to it.
                    if (pending.decrementAndGet() == 0) {
                        final List<LessonInfo> out = new ArrayList<>();
                        for (LessonInfo li : ordered) if (li != null) out.add(li);
                        MAIN.post(new Runnable() { public void run() { cb.onResult(out); } });
                    }
                }
            });
        }
    }

    /** Re-fetches a lesson's details, overwriting the cache. */
    public static void refresh(final Context context, final String id, final Callback cb) {
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        POOL.execute(new Runnable() {
            public void run() {
                LessonInfo li = fetch(id);
                if (li != null) {
                    // A failed fetch leaves disk and memory untouched and posts an empty list. A
                    // successful one stores a record with no asset list and assetsAt 0.
                    prefs.edit().putString(id, new Gson().toJson(li)).apply();
                    synchronized (memory) { memory.put(id, li); }
                }
                final List<LessonInfo> out = new ArrayList<>();
                if (li != null) { out.add(li); }
                MAIN.post(new Runnable() { public void run() { cb.onResult(out); } });
            }
        });
    }

    /** In-process store of resolved lessons for the current session. */
    private static final Map<String, LessonInfo> memory = new HashMap<>();

    /** Resolves one lesson: session memory, then disk cache, then network into each layer. */
    private static LessonInfo one(SharedPreferences prefs, String id) {
        // Layer 1: session memory -> zero work after the first load this session.
        synchronized (memory) { LessonInfo hit = memory.get(id); if (hit != null && hit.assets != null) return hit; }

        // Layer 2: disk cache.
        LessonInfo li = null;
        String cached = prefs.getString(id, null);
        if (cached != null) {
            try { li = new Gson().fromJson(cached, LessonInfo.class); } catch (Exception ignored) { }
        }

        // Layer 3: network. Fetch details while uncached/not-playable (persist);
        // re-list stale assets and persist the updated record.
        if (li == null || li.audio == null) {
            // A cached record without audio is fetched again. fetch never returns a record without
            // audio, so a null here means nothing is cached for this id, and a later load tries
            // again.
            li = fetch(id);
            if (li != null) prefs.edit().putString(id, new Gson().toJson(li)).apply();
        }
        if (li != null && !li.assetsKnown()) {
            listAssets(li);
            // The record is written back only when the listing succeeded.
            if (li.assets != null) prefs.edit().putString(id, new Gson().toJson(li)).apply();
        }
        // Only non-null results enter memory, so failures are retried on the next load. A memory
        // hit returns before the disk, network and asset TTL checks for the rest of the process.
        if (li != null) synchronized (memory) { memory.put(id, li); }
        return li;
    }

    private static LessonInfo fetch(String id) {
        Request req = new Request.Builder()
                .url(ApiConfig.apiBaseUrl + "lessons/get-details?id=" + id)
                .header("originator", "Android-3.0.44")
                .build();
        try (Response resp = HTTP.newCall(req).execute()) {
            ResponseBody body = resp.body();
            if (!resp.isSuccessful() || body == null) return null;
            JsonElement root = JsonParser.parseString(body.string());
            if (!root.isJsonObject() || !root.getAsJsonObject().has("lessonInfo")) return null;
            JsonObject li = root.getAsJsonObject().getAsJsonObject("lessonInfo");
            LessonInfo out = new LessonInfo();
            out.id = id;
            out.title = str(li, "title");
            out.image = str(li, "image");
            out.level = str(li, "level");
            // mp3_public is tried first, then mp3_private. A lesson with neither usable returns
            // null and is never cached.
            out.audio = audioOf(str(li, "mp3_public"));
            if (out.audio == null) out.audio = audioOf(str(li, "mp3_private"));
            return out.audio == null ? null : out;
        } catch (Exception e) {
            return null;
        }
    }

    private static void listAssets(LessonInfo li) {
        if (li.assetsKnown()) return; // still fresh
        List<Content.File> files = Content.listFiles(li.id, "assets");
        // On failure assets and assetsAt stay as they were, so an old list still serves pickBanner
        // and the next load lists again.
        if (files == null) return; // failed: keep existing (possibly null) cache
        List<String> names = new ArrayList<>();
        for (Content.File f : files) names.add(f.name);
        li.assets = names;
        // A successful listing restarts the 24-hour window.
        li.assetsAt = System.currentTimeMillis();
    }

    private static String audioOf(String url) {
        if (url == null || !url.startsWith("http") || url.endsWith("/")) return null;
        return url;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        // Values are trimmed, and an empty or whitespace-only value returns null just like a
        // missing key.
        String v = e.getAsString().trim();
        return v.isEmpty() ? null : v;
    }
}
