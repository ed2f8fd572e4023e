package llc.chinesepod.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On-disk LRU cache of listen audio, shared by the players and the background preloader.
 */
public final class AudioCache {
    /**
     * A single thread makes queued preloads run one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static SimpleCache cache;
    private static long cacheSizeBytes;
    /**
     * While this is above zero, a size change does not release the cache, because open factories
     * still use it.
     */
    private static int activeRequests;
    private static CacheWriter preloadTask;
    private static String preloadUrl;

    private AudioCache() {}

    /** Opens a cache-backed data source factory for one request; the cache is not recreated until {@link #releaseRequest()}. */
    public static synchronized DataSource.Factory openCacheDataSourceFactory(final Context context) {
        final SimpleCache exCache = getCache(context);
        // Each call must be paired with releaseRequest, or the cache can no longer be rebuilt for
        // a new size.
        activeRequests++;
        return buildDataSourceFactory(context, exCache);
    }

    /** Releases the cache when no request is open and the configured size changed. */
    public static synchronized void releaseCacheIfChanged(final Context context) {
        // Uses the same release rule as getCache, for callers that only want the release.
        if (cache != null && activeRequests == 0 && getCacheSizeBytes(context) != cacheSizeBytes) {
            cache.release();
            cache = null;
        }
    }

    private static long getCacheSizeBytes(final Context context) {
        final UserPreferences prefs = new UserPreferences(context.getApplicationContext());
        // Megabytes are decimal here, so a setting of 200 gives 200,000,000 bytes.
        return prefs.getPreloadMb() * 1_000_000L;
    }

    /** Stops any in-flight background preload. */
    public static synchronized void cancelPreload() {
        final CacheWriter inProgress = preloadTask;
        if (inProgress != null) {
            inProgress.cancel();
        }
        preloadTask = null;
        preloadUrl = null;
    }

    private static DataSource.Factory buildDataSourceFactory(final Context context, final SimpleCache exCache) {
        final DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("SampleApp-Android/3.0.44")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000);

        return new CacheDataSource.Factory()
                .setCache(exCache)
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(context.getApplicationContext(), httpDataSourceFactory))
                .setFlags(2);
    }

    /** Lazily creates (and returns) the app-wide cache. Recreated only if the size setting changes while idle. */
    public static synchronized SimpleCache getCache(final Context context) {
        final long newSize = getCacheSizeBytes(context);
        if (cache != null && activeRequests == 0 && newSize != cacheSizeBytes) {
            // SimpleCache allows one instance per folder, so the old one must be released before a
            // new one opens the same directory.
            cache.release();
            cache = null;
        }
        if (cache == null) {
            final Context app = context.getApplicationContext();
            final File cacheDir = new File(app.getCacheDir(), "listen");
            cache = new SimpleCache(
                    cacheDir,
                    new LeastRecentlyUsedCacheEvictor(newSize),
                    new StandaloneDatabaseProvider(app));
            cacheSizeBytes = newSize;
        }
        return cache;
    }

    /** True if the whole file at {@code url} is already present in the cache. */
    public static synchronized boolean isFullyCached(final Context context, final String url) {
        if (url == null) return false;
        final SimpleCache exCache = getCache(context);
        // The length is unknown until a download has recorded it, and an unknown length counts as
        // not cached.
        final long length = ContentMetadata.getContentLength(exCache.getContentMetadata(url));
        return length != C.LENGTH_UNSET && exCache.isCached(url, 0, length);
    }

    /** Whether the user currently allows background preloading (unmetered networks only unless set to always). */
    public static boolean canPreload(final Context context) {
        final UserPreferences prefs = new UserPreferences(context.getApplicationContext());
        if ("always".equals(prefs.getPreloadWhen())) return true;
        final ConnectivityManager cm = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager disables preloading unless the setting is "always".
        return cm != null && !cm.isActiveNetworkMetered();
    }

    /**
     * Downloads {@code url} into the cache in the background, without blocking the caller.
     * Skipped if preloading is not allowed, if already cached, or if the same url is already
     * being preloaded; any other preload is cancelled.
     */
    public static void preload(final Context context, final String url) {
        if (!canPreload(context) || isFullyCached(context, url)) return;
        final Context app = context.getApplicationContext();

        synchronized (AudioCache.class) {
            // A url that is already queued or running is not started twice.
            if (url.equals(preloadUrl)) return;
            cancelPreload();
            preloadUrl = url;
        }
        // The task checks preloadUrl again when it runs, so a preload superseded before starting
        // does nothing.
        executor.execute(() -> preloadInBackground(url, app));
    }

    /** Runs on the executor thread. Cancellable via {@link #cancelPreload()}. */
    private static void preloadInBackground(final String url, final Context context) {
        final CacheWriter task;
        synchronized (AudioCache.class) {
            if (!url.equals(preloadUrl)) return;
            task = new CacheWriter(
                    (CacheDataSource) buildDataSourceFactory(context, getCache(context)).createDataSource(),
                    new DataSpec(Uri.parse(url)),
                    null,
                    null);
            // Stored under the lock so cancelPreload can reach the running writer.
            preloadTask = task;
            // Counted as a request so a size change does not release the cache under the writer.
            activeRequests++;
        }
        try {
            task.cache();
        } catch (final Exception e) {
            // A failed or cancelled preload is dropped
        } finally {
            synchronized (AudioCache.class) {
                // Clears the fields only if no newer preload has replaced this one.
                if (preloadTask == task) {
                    preloadTask = null;
                    preloadUrl = null;
                }
                releaseRequest();
            }
        }
    }

    /** Ends one request opened by {@link #openCacheDataSourceFactory(Context)}. */
    public static synchronized void releaseRequest() {
        // Never drops below zero, so extra releases are ignored.
        if (activeRequests > 0) activeRequests--;
    }

    public static synchronized long getCachedBytes(final Context context) {
        return getCache(context).getCacheSpace();
    }
}
