package search;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Loads the Hanzi conversion map from assets via Gson.
 */
public final class HanziMapLoader {

    private static volatile WordSearch.ScriptConverter instance;

    private HanziMapLoader() {}

    /** Creates an empty converter (no-op) for safe fallback. */
    private static WordSearch.ScriptConverter createEmpty() {
        return WordSearch.ScriptConverter.of(
                java.util.Collections.emptyMap(), java.util.Collections.emptyMap());
    }

    /**
     * Load or return cached ScriptConverter with Hanzi mapping data.
     * Thread-safe with double-checked locking.
     */
    public static WordSearch.ScriptConverter getInstance(Context context) {
        // A single volatile read into a local keeps the fast path to one read once loaded.
        WordSearch.ScriptConverter local = instance;
        if (local != null) return local;
        synchronized (HanziMapLoader.class) {
            // Checked again under the lock so concurrent first calls load the assets only once.
            if (instance == null) {
                // context is used only on this first load; the result, even the empty fallback, is
                // cached and never reloaded.
                instance = loadFromAssets(context);
            }
            return instance;
        }
    }

    /** Backing data class matching hanzi-map.json structure. */
    private static final class HanziMapData {
        @SerializedName("a")
        Map<String, String> forwardMap;
        @SerializedName("b")
        Map<String, String> reverseMap;
    }

    private static WordSearch.ScriptConverter loadFromAssets(Context context) {
        try (InputStream is = context.getAssets().open("search/hanzi-map.json")) {
            Type type = new TypeToken<HanziMapData>() {
            }.getType();
            Gson gson = new Gson();
            HanziMapData data = gson.fromJson(
                    new InputStreamReader(is, StandardCharsets.UTF_8), type);
            // Gson returns null for an empty document.
            if (data == null) {
                return createEmpty();
            }
            // A missing "a" or "b" key leaves that map null, and it is passed on unchanged.
            return WordSearch.ScriptConverter.of(data.forwardMap, data.reverseMap);
        } catch (Exception e) {
            // Any failure falls back to an empty converter
            return createEmpty();
        }
    }
}
