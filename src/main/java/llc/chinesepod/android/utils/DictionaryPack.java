package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import llc.chinesepod.android.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads and installs the offline dictionary pack.
 *
 * <p>The manifest is fetched from {@code GET /app/dictionary-offline}; the gzipped
 * SQLite DB is downloaded from {@code manifest.url}.</p>
 *
 * <p>Pending work is persisted in SharedPreferences so that a process death
 * mid-download leaves enough state for {@link #resumePendingDownload(android.content.Context)}
 * to pick it back up later.</p>
 */
public final class DictionaryPack {

    /**
     * One client serves both the manifest and the pack requests, so they share its connection
     * pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Callbacks and the toast are posted here so they run on the main thread, whichever worker
     * thread finished the work.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by callers and cleared by the download thread, hence volatile. It is true from just
     * before a download thread starts until that thread leaves downloadPack.
     */
    private static volatile boolean downloading = false;

    public interface ManifestCallback {
        void onManifest(Manifest manifest);
    }

    public static class Manifest {
        public String version;
        public String url;
        public String sha256;          // hex of the .gz
        public String sha256OnDevice;  // hex of cedict.sqlite
        public long bytes;             // .gz size
        public long bytesOnDevice;
        public long entries;
        public String license;
    }

    /** Async fetch of the manifest. Callback runs on the main thread. */
    public static void requestManifest(ManifestCallback cb) {
        new Thread(() -> {
            Manifest manifest = null;
            try {
                OkHttpClient client = httpClient;
                Request req = new Request.Builder()
                        .url(ApiConfig.webAppUrl + "dictionary-offline")
                        .build();
                try (Response resp = client.newCall(req).execute()) {
                    ResponseBody body = resp.body();
                    if (resp.isSuccessful() && body != null) {
                        Gson gson = new Gson();
                        manifest = gson.fromJson(body.charStream(), Manifest.class);
                    }
                }
            } catch (Exception ignored) {
                // fall through with null manifest
            }
            // A manifest with no url or sha256, or with no entries, is treated like a failed
            // request. Any exception above also ends here, and the callback gets null.
            if (manifest == null || manifest.url == null || manifest.sha256 == null || manifest.entries <= 0) {
                manifest = null;
            }
            Manifest finalManifest = manifest;
            // The callback fires exactly once per call, with null on any failure.
            mainHandler.post(() -> cb.onManifest(finalManifest));
        }, "dict-manifest").start();
    }

    /**
     * Persists pending-download state and kicks off a background download if
     * there isn't one already running.
     */
    public static void queueDownload(android.content.Context ctx, Manifest m) {
        SharedPreferences prefs = getPrefs(ctx.getApplicationContext());
        // The pending record is written before any download starts, so a process death at any
        // later point leaves it for resumePendingDownload. apply() updates the in-memory prefs at
        // once, so the read below already sees it.
        prefs.edit().putString("dict_pack_pending", new Gson().toJson(m)).apply();
        resumePendingDownload(ctx);
    }

    /**
     * Resumes any pending download persisted in SharedPreferences. Safe to call repeatedly.
     */
    public static void resumePendingDownload(android.content.Context ctx) {
        android.content.Context app = ctx.getApplicationContext();
        SharedPreferences prefs = getPrefs(app);
        String pendingJson = prefs.getString("dict_pack_pending", "");
        // An empty string means nothing is pending. A running download also makes this a no-op,
        // which keeps repeated calls from starting a second thread.
        if (pendingJson.isEmpty() || downloading) {
            return;
        }
        if (DictionarySearch.hasCedictFile(app)) {
            // Already installed somehow — drop the stale pending state.
            prefs.edit().remove("dict_pack_pending").apply();
            return;
        }
        Manifest m;
        try {
            m = new Gson().fromJson(pendingJson, Manifest.class);
        } catch (Exception e) {
            // A record that no longer parses is dropped, else every later call would fail on it
            // again.
            prefs.edit().remove("dict_pack_pending").apply();
            return;
        }
        // Set before the thread starts, so a call arriving meanwhile returns early.
        downloading = true;
        new Thread(() -> runDownload(app, m), "dict-download").start();
    }

    private static void runDownload(android.content.Context app, Manifest m) {
        boolean ok = false;
        try {
            ok = downloadPack(app, m);
        } catch (Exception ignored) {
            // ok=false is the failure signal
        } finally {
            downloading = false;
        }
        // The pending record is removed only after a verified install. Any failure keeps it for a
        // retry.
        if (ok) {
            getPrefs(app).edit().remove("dict_pack_pending").apply();
            DictionarySearch.closeDatabase();
            mainHandler.post(() -> showReadyToast(app));
        }
        // On failure, pending state stays so resumePendingDownload can retry later.
    }

    private static void showReadyToast(android.content.Context app) {
        Toast.makeText(app, R.string.dict_pack_ready, Toast.LENGTH_LONG).show();
    }

    private static boolean downloadPack(android.content.Context app, Manifest m) throws Exception {
        File dir = DictionarySearch.getDictionaryDir(app);

        // For example, "1.2/beta" becomes "1_2_beta". Because the version is in the name, a
        // partial file is only resumed for the same version.
        String safeVersion = sanitizeVersion(m.version);
        File gzFile = new File(dir, "cedict-" + safeVersion + ".sqlite.gz.part");

        // Clean up stale .gz.part files for other versions.
        File[] siblings = dir.listFiles((d, name) -> isStalePartFile(gzFile, d, name));
        if (siblings != null) {
            for (File f : siblings) f.delete();
        }

        // The part file's current length is the resume offset.
        long resumeAt = gzFile.isFile() ? gzFile.length() : 0;
        // When bytes is unknown (<= 0) a request is always made. When the file already holds bytes
        // or more, the request is skipped and only verification runs, as after a failed rename on
        // an earlier try.
        if (m.bytes <= 0 || resumeAt < m.bytes) {
            Request.Builder rb = new Request.Builder().url(m.url);
            if (resumeAt > 0) {
                rb.header("Range", "bytes=" + resumeAt + "-");
            }
            try (Response resp = httpClient.newCall(rb.build()).execute()) {
                ResponseBody body = resp.body();
                if (body == null || (resp.code() != 200 && resp.code() != 206)) {
                    return false;
                }
                // A 206 means the Range was honored, so data is appended. A 200 carries the whole
                // file and overwrites from byte 0. Any other status ends this attempt.
                boolean appendResponse = (resp.code() == 206);
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(gzFile, appendResponse)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
        }

        // SHA-256 verification of the downloaded .gz.
        String actualZipHex = sha256Of(gzFile);
        // A mismatch deletes the part file, so the next attempt starts from byte 0 instead of
        // appending to bad data.
        if (!m.sha256.equalsIgnoreCase(actualZipHex)) {
            gzFile.delete();
            return false;
        }

        // Extract .gz → cedict.sqlite.tmp
        File tmpFile = new File(dir, "cedict.sqlite.tmp");
        // Data is extracted under a temp name. cedict.sqlite is replaced only by the rename after
        // every check passes, so it is never half-written.
        try (InputStream in = new GZIPInputStream(new FileInputStream(gzFile), 64 * 1024);
             OutputStream out = new FileOutputStream(tmpFile)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }

        // Device-side SHA-256 verification.
        if (m.sha256OnDevice != null) {
            // This check runs only when the manifest carries sha256OnDevice. A mismatch deletes
            // both files, forcing a full download next time.
            String actualDbHex = sha256Of(tmpFile);
            if (!m.sha256OnDevice.equalsIgnoreCase(actualDbHex)) {
                tmpFile.delete();
                gzFile.delete();
                return false;
            }
        }

        // Close any cached handle on the existing cedict.sqlite before replacing it.
        DictionarySearch.closeDatabase();

        File finalFile = new File(dir, "cedict.sqlite");
        // On a failed rename the verified .gz is kept, so a retry skips the download step.
        if (!tmpFile.renameTo(finalFile)) {
            return false;
        }
        gzFile.delete();
        return true;
    }

    /** Strips any character that isn't safe for a filename from the version string. */
    private static String sanitizeVersion(String version) {
        if (version == null) return "x";
        // A null version maps to "x".
        return version.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** Returns true when {@code name} is a .part file other than the one being kept. */
    private static boolean isStalePartFile(File keep, File dir, String name) {
        // Every .part file except the kept one is matched, whatever version it belongs to.
        return name.endsWith(".part") && !name.equals(keep.getName());
    }

    private static String sha256Of(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // The 32 digest bytes become 64 lowercase hex chars. Callers compare them ignoring
            // case.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** True if pending download state is persisted. */
    public static boolean hasPendingDownload(android.content.Context ctx) {
        return !getPrefs(ctx.getApplicationContext()).getString("dict_pack_pending", "").isEmpty();
    }

    /**
     * This one prefs file holds both the pending download record and the modal timestamp.
     */
    private static final String PREFS_MODAL = "dictionary";

    /** Records the timestamp at which the download-prompt modal was shown. */
    public static void recordModalShown(android.content.Context ctx) {
        getPrefs(ctx.getApplicationContext()).edit().putLong("dict_modal_shown_at", System.currentTimeMillis()).apply();
    }

    /** Returns the epoch-millis timestamp when the modal last fired, or 0 if never. */
    public static long getModalShownAt(android.content.Context ctx) {
        return getPrefs(ctx.getApplicationContext()).getLong("dict_modal_shown_at", 0);
    }

    private static SharedPreferences getPrefs(android.content.Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS_MODAL, 0);
    }
}
