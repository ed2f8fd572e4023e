package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import llc.chinesepod.android.App;
import llc.chinesepod.android.adapter.HomeCoursesAdapter;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.models.chinesepod.courses.GetCourses;
import llc.chinesepod.android.models.chinesepod.lessons.LessonByResponse;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.service.ListenService;

import app.ui.lessons.LibraryLessonAdapter;

import retrofit2.Response;

/**
 * Background loading so that the home screen, the lesson list, the recap and the player open
 * without waiting.
 *
 * A run fetches, for the user's level, the images of the latest lessons, the free lessons and the
 * latest courses (filling empty home screen caches in the preferences), then the lesson banners with
 * the audio of the first lesson, and finally the recap pictures. All jobs sit on one background queue
 * with the lowest thread priority.
 *
 * Without forcing, a level is warmed only if it differs from the last one and its last complete run
 * is more than an hour old. Every start bumps the generation count, so older runs stop at the next step.
 */
public final class CacheWarmer {

    /** Single background thread with the lowest priority. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "warmup");
            // With one thread, runs execute one after another. A newer run waits in the queue
            // until the older one reaches its next superseded check and stops.
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });

    private static final Object lock = new Object();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Level that has been started last, -2 means none or that the last run was incomplete. */
    private static int lastLevel = -2;
    private static int generation;

    /** Warms the current level unless it was warmed recently. */
    public static void warmUpIfDue(Context context) {
        scheduleWarmUp(context, false);
    }

    /** Warms the current level without the due check. */
    public static void forceWarmUp(Context context) {
        scheduleWarmUp(context, true);
    }

    private static void scheduleWarmUp(Context context, boolean force) {
        final Context app = context.getApplicationContext();
        UserPreferences prefs = new UserPreferences(app);
        if (prefs.isWarmupDisabled())
            return;

        // Negative levels are clamped to 0, so the -2 of lastLevel never matches a real level.
        final int level = Math.max(0, prefs.getLevelIndex());
        final int gen;
        synchronized (lock) {
            // The same level as the last start is skipped without reading the preferences. Only a
            // level change, an incomplete run or force gets past this.
            if (!force && level == lastLevel)
                return;
            if (!force && !isWarmupDue(app, level)) {
                // Recording the level here means later calls return early above until the level
                // changes.
                lastLevel = level;
                return;
            }
            lastLevel = level;
            // Bumping the generation makes every older run see itself as superseded.
            gen = ++generation;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                warmLevelAndLog(app, level, gen);
            }
        });
    }

    private static boolean isWarmupDue(Context context, int level) {
        long last = context.getSharedPreferences("warmup", Context.MODE_PRIVATE).getLong("at_" + level, 0);
        // A level is due when its last complete run is more than 3,600,000 ms (one hour) old. A
        // level that never ran reads 0 and is always due.
        return System.currentTimeMillis() - last > 60 * 60 * 1000L;
    }

    private static boolean isSuperseded(int gen) {
        synchronized (lock) {
            return gen != generation;
        }
    }

    /**
     * Step 1: the latest lessons, the free lessons and the latest courses of the home screen. Empty
     * home screen caches in the preferences are filled with the fetched lists.
     *
     * @return Number of images fetched, 0 if superseded, -1 if none of the three lists could be loaded.
     */
    private static int warmHomeScreen(Context context, int gen) {
        List<String> urls = new ArrayList<String>();
        int ok = 0;
        SharedPreferences cache = context.getSharedPreferences("cachedPreferences", Context.MODE_PRIVATE);

        try {
            // These are blocking calls on the warmup thread. Each list is tried on its own, and a
            // failure is logged before the next one is tried.
            Response<LessonByResponse> response = new ChinesePodAPIController<>().getCP().getLatestLessons(15, 0).execute();
            LessonByResponse body = response.body();
            if (response.isSuccessful() && body != null && body.getLessons() != null
                    && !body.getLessons().isEmpty()) {
                ok++;
                for (LibraryLesson lesson : body.getLessons())
                    addUrl(urls, LibraryLessonAdapter.buildImageUrl(lesson));

                // only fill the home screen cache if nothing is stored yet
                if (cache.getString("homeScreenLatestCache", "").isEmpty())
                    cache.edit().putString("homeScreenLatestCache", new Gson().toJson(body.getLessons())).apply();
            }
        }
        catch (Exception e) {
            Log.w("Warmup", "latest lessons: " + e);
        }

        if (isSuperseded(gen)) return 0;
        try {
            Response<List<LibraryLesson>> response = new ChinesePodAPIController<>().getCP().getAllLessons(15).execute();
            List<LibraryLesson> body = response.body();
            if (response.isSuccessful() && body != null && !body.isEmpty()) {
                ok++;
                for (LibraryLesson lesson : body)
                    addUrl(urls, LibraryLessonAdapter.buildImageUrl(lesson));
            }
        }
        catch (Exception e) {
            Log.w("Warmup", "free lessons: " + e);
        }

        if (isSuperseded(gen)) return 0;
        try {
            Response<List<GetCourses>> response = new ChinesePodAPIController<>().getCP().getLatestCourses().execute();
            List<GetCourses> body = response.body();
            if (response.isSuccessful() && body != null && !body.isEmpty()) {
                ok++;
                for (GetCourses course : body) {
                    String image = HomeCoursesAdapter.getThumbnailUrl(course);
                    if (image != null && !image.endsWith(".svg"))
                        addUrl(urls, image);
                }
                if (cache.getString("homeScreenCourseCache", "").isEmpty())
                    cache.edit().putString("homeScreenCourseCache", new Gson().toJson(body)).apply();
            }
        }
        catch (Exception e) {
            Log.w("Warmup", "courses: " + e);
        }

        // -1 only when all three lists failed. If one list loads, the step counts as done, even
        // when images fail.
        if (ok == 0)
            return -1;
        return awaitPreloads(context, urls, gen);
    }

    /**
     * Step 2: the banners of the lessons for the level and the audio of the first lesson.
     *
     * @return Number of images fetched, -1 if the lessons could not be loaded.
     */
    private static int warmListenBanners(final Context context, int level, int gen) {
        // The callback may run on another thread. The latch hands the result over through the
        // one-element array. If no callback arrives within 30 seconds, the result is -1.
        final CountDownLatch structure = new CountDownLatch(1);
        final List[] ids = new List[1];
        ContentLoader.whenLoaded(context, new Runnable() {
            @Override
            public void run() {
                ids[0] = ContentLoader.getLessonsForLevel(App.tagLessonIds, level);
                structure.countDown();
            }
        });
        if (!awaitLatch(structure) || ids[0] == null)
            return -1;
        // A level without lessons returns 0, which counts as complete.
        if (ids[0].isEmpty())
            return 0;

        final CountDownLatch infos = new CountDownLatch(1);
        final List[] lessons = new List[1];
        LessonInfo.load(context, ids[0], loaded -> {
            lessons[0] = loaded;
            infos.countDown();
        });
        if (!awaitLatch(infos) || lessons[0] == null || lessons[0].isEmpty())
            return -1;

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int ok = 0;
        for (Object entry : lessons[0]) {
            if (isSuperseded(gen))
                return ok;
            LessonInfo lesson = (LessonInfo) entry;

            // with a known asset index the banner is picked for the width, else by the width bucket;
            // the plain lesson image is the fallback
            String url = lesson.assetsKnown()
                    ? lesson.pickBanner(width)
                    : lesson.bannerUrl(width >= 1000);
            // If there is no banner or it fails to load, the plain lesson image is tried. Each
            // lesson adds at most 1.
            if ((url != null && preloadUrl(context, url))
                    || (lesson.image != null && preloadUrl(context, lesson.image)))
                ok++;
        }

        // preload the audio of the first lesson
        LessonInfo first = (LessonInfo) lessons[0].get(0);
        // The audio is skipped while ListenService is running.
        if (first.audio != null && !ListenService.isRunning() && !isSuperseded(gen))
            AudioCache.preload(context, first.audio);

        return ok;
    }

    /**
     * Step 3: the object images of the recap for the level.
     *
     * @return Number of fetched images, -1 if the object set could not be loaded.
     */
    private static int warmRecapPictures(final Context context, int level, int gen) {
        final CountDownLatch objects = new CountDownLatch(1);
        final List[] items = new List[1];
        Recap.loadLevelItems(context, level, loaded -> {
            items[0] = loaded;
            objects.countDown();
        });
        if (!awaitLatch(objects) || items[0] == null)
            return -1;

        List<String> urls = new ArrayList<String>();
        for (Object entry : items[0])
            addUrl(urls, ((Recap.Item) entry).image);
        return awaitPreloads(context, urls, gen);
    }

    /** Starts all fetches at once, then waits for each in turn and releases its target. */
    private static int awaitPreloads(Context context, List<String> urls, int gen) {
        // All downloads are submitted before any wait, so they load in parallel. A wait on one
        // that has already finished returns at once.
        List<FutureTarget<File>> futures = new ArrayList<FutureTarget<File>>();
        for (String url : urls)
            futures.add(Glide.with(context).download(url).submit());

        int ok = 0;
        for (FutureTarget<File> future : futures) {
            // Every target is released when a run is superseded, including those still loading.
            if (isSuperseded(gen)) {
                for (FutureTarget<File> pending : futures)
                    clearTargetOnMain(context, pending);
                return ok;
            }
            try {
                future.get(20, TimeUnit.SECONDS);
                ok++;
            }
            catch (Exception ignored) {}
            clearTargetOnMain(context, future);
        }
        return ok;
    }

    private static boolean preloadUrl(Context context, String url) {
        FutureTarget<File> future = Glide.with(context).download(url).submit();
        boolean ok;
        try {
            future.get(20, TimeUnit.SECONDS);
            ok = true;
        }
        catch (Exception e) {
            ok = false;
        }
        finally {
            // the file only needs to stay in the disk cache, release the preload target
            clearTargetOnMain(context, future);
        }
        return ok;
    }

    /**
     * The clear is posted to the main looper rather than run on the warmup thread.
     */
    private static void clearTargetOnMain(final Context context, final FutureTarget<File> future) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                clearTarget(context, future);
            }
        });
    }

    private static void clearTarget(Context context, FutureTarget<File> future) {
        try {
            Glide.with(context).clear(future);
        }
        catch (Exception ignored) {}
    }

    private static void addUrl(List<String> urls, String url) {
        // Only http(s) URLs are kept, each once, in their first order.
        if (url != null && url.startsWith("http") && !urls.contains(url))
            urls.add(url);
    }

    /** Waits up to 30 seconds for a callback latch; false on timeout or interruption. */
    private static boolean awaitLatch(CountDownLatch latch) {
        try {
            return latch.await(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            return false;
        }
    }

    private static void warmLevelAndLog(Context context, int level, int gen) {
        long start = System.currentTimeMillis();
        int homeOk = warmHomeScreen(context, gen);
        int listenOk = isSuperseded(gen) ? 0 : warmListenBanners(context, level, gen);
        int recapOk = isSuperseded(gen) ? 0 : warmRecapPictures(context, level, gen);

        // A superseded run neither stores a timestamp nor resets lastLevel. The newer run decides
        // both.
        if (isSuperseded(gen)) {
            Log.i("Warmup", "level " + level + ": replaced by another run");
            return;
        }

        // Only a run that loaded everything counts as done. Incomplete runs are therefore tried
        // again with the next call instead of waiting for a full hour.
        boolean complete = homeOk >= 0 && listenOk >= 0 && recapOk >= 0;
        if (complete)
            context.getSharedPreferences("warmup", Context.MODE_PRIVATE).edit()
                    .putLong("at_" + level, System.currentTimeMillis()).apply();
        else
            synchronized (lock) {
                // lastLevel is reset only if no newer run has started, so the newer run's level is
                // kept.
                if (gen == generation)
                    lastLevel = -2;
            }

        Log.i("Warmup", "level " + level
                + ": home " + homeOk
                + ", listen " + listenOk
                + ", recap " + recapOk + " pictures"
                + " in " + (System.currentTimeMillis() - start) + " ms"
                + (complete ? "" : " (incomplete, again next time)"));
    }
}
