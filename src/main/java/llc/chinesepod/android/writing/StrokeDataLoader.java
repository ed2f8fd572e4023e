/*
 * Loads stroke data for one character at a time. It looks first in an in-memory map, then in a
 * JSON file under the app's files directory, then over HTTP, and parses the text with
 * WritingSample.fromJson. A parseable network result is written to disk, and the parsed result is
 * stored in memory, so later lookups can stop at the first two layers. The map is shared by all
 * threads and guarded by locking on itself. Network work runs on a two-thread pool, and loadAsync
 * hands its result back on the main thread.
 */
package llc.chinesepod.android.writing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import llc.chinesepod.android.utils.ApiConfig;

public final class StrokeDataLoader {

    /**
     * Keyed by the character string exactly as passed in, while the disk layer is keyed by code
     * point; every access locks on the map because callers and worker threads fill it
     * concurrently.
     */
    private static final Map<String, WritingSample.CharData> cache = new HashMap<>();

    /**
     * Never touches the network, so the caller blocks at most for a file read; returns null when
     * neither layer has the character. The lock is not held during the read, so two threads may
     * parse the same file and the later put wins.
     */
    public static WritingSample.CharData loadCached(Context context, String character) {
        synchronized (cache) {
            if (cache.containsKey(character)) {
                return cache.get(character);
            }
        }
        File file = cacheFile(context, character);
        if (!file.exists()) {
            return null;
        }
        WritingSample.CharData parsed = WritingSample.fromJson(readFile(file));
        synchronized (cache) {
            cache.put(character, parsed);
        }
        return parsed;
    }

    /**
     * Two worker threads, so at most two lookups run at once and the rest wait in submission
     * order.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static OkHttpClient httpClient;

    private static synchronized OkHttpClient client() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * The URL is ApiConfig.strokeDataUrl, then the UTF-8 percent-encoded character, then ".json";
     * for example "中" becomes "%E4%B8%AD.json". Returns null on a non-success status, a missing
     * body or any IOException, which also covers the encoding exception, and try-with-resources
     * closes the response.
     */
    private static String fetchRemoteJson(String character) {
        try {
            String encoded = URLEncoder.encode(character, "UTF-8");
            String path = ApiConfig.strokeDataUrl
                    + encoded + ".json";
            Request request = new Request.Builder().url(path).build();
            try (Response response = client().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    return null;
                }
                return body.string();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Blocks on the network, so it runs only on worker threads. Only parseable text is written to
     * disk, but the parse result, null or not, is put in memory.
     */
    private static WritingSample.CharData loadOrFetch(Context context, String character) {
        WritingSample.CharData instant = loadCached(context, character);
        if (instant != null) {
            return instant;
        }
        String contents = fetchRemoteJson(character);
        if (contents == null) {
            return null;
        }
        WritingSample.CharData fetched = WritingSample.fromJson(contents);
        if (fetched != null) {
            writeFile(cacheFile(context, character), contents);
        }
        synchronized (cache) {
            cache.put(character, fetched);
        }
        return fetched;
    }

    /**
     * Only the first code point names the file, in hex; for example "中" (U+4E2D) maps to
     * writing/strokes/4e2d.json.
     */
    private static File cacheFile(Context context, String character) {
        File directory = new File(context.getFilesDir(), "writing/strokes");
        return new File(directory, Integer.toHexString(character.codePointAt(0)) + ".json");
    }

    public interface LoadCallback {
        void onLoaded(String character, WritingSample.CharData data);
    }

    /**
     * When memory or disk already holds the data, the callback runs at once on the caller's
     * thread. Otherwise it runs later on the main thread, possibly with null. The application
     * context is captured so that the queued task does not keep the passed context, such as an
     * Activity, alive.
     */
    public static void loadAsync(Context context, String character, LoadCallback callback) {
        WritingSample.CharData instant = loadCached(context, character);
        if (instant != null) {
            callback.onLoaded(character, instant);
            return;
        }

        Context app = context.getApplicationContext();
        executor.execute(() -> loadInBackground(app, character, callback));
    }

    private static void deliver(LoadCallback callback, String character, WritingSample.CharData data) {
        callback.onLoaded(character, data);
    }

    private static void loadInBackground(Context context, String character, LoadCallback callback) {
        WritingSample.CharData result = loadOrFetch(context, character);
        mainHandler.post(() -> deliver(callback, character, result));
    }

    private static void fetchInBackground(Context context, String character) {
        loadOrFetch(context, character);
    }

    /**
     * The cache check, disk reads included, runs on the calling thread. A character that appears
     * twice before its first fetch finishes is queued twice.
     */
    public static void prefetchAll(Context context, Collection<String> characters) {
        Context app = context.getApplicationContext();
        for (String character : characters) {
            if (loadCached(app, character) != null) {
                continue;
            }
            executor.execute(() -> fetchInBackground(app, character));
        }
    }

    /**
     * Sizes the buffer from file.length() and loops because read may return fewer bytes than asked
     * for; if the stream ends early, only the bytes read are decoded. Returns null if opening or
     * reading fails.
     */
    private static String readFile(File file) {
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            int offset = 0;
            while (offset < buffer.length) {
                int n = stream.read(buffer, offset, buffer.length - offset);
                if (n < 0) {
                    break;
                }
                offset += n;
            }
            return new String(buffer, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // Writes to a temporary file first, then renames it into place.
    private static void writeFile(File file, String contents) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If the directory cannot be created, caching is skipped without an error; another
            // fetch thread may have just made it.
            if (!parent.mkdirs() && !parent.isDirectory()) {
                return;
            }
        }
        // The temp file sits beside the target, so the rename stays within one directory. If the
        // write fails, the partial temp file is deleted and the target is left as it was.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            stream.write(contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            temp.delete();
            return;
        }
        temp.renameTo(file);
    }
}
