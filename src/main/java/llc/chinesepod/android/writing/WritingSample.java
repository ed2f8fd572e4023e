/*
 * Holds practice categories, words and per-character stroke data, parsed with Gson from the
 * bundled writing/sample.json asset into one lazily created static instance. Stroke data stays in
 * its raw parsed form until getChar first asks for a character. It is then turned into Paths and
 * median point arrays and cached, and a null result is cached too. Any failure reading or parsing
 * the asset yields an empty instance rather than an error.
 */
package llc.chinesepod.android.writing;

import android.content.Context;
import android.graphics.Path;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stroke data and word lists powering the practice boxes, loaded from a
 * bundled asset.
 */
public final class WritingSample {

    private static WritingSample instance;

    private static final class Raw {
        List<Category> categories;
        List<Word> words;
        Map<String, RawChar> strokes;
    }

    private static final class RawChar {
        List<String> strokes;
        List<List<List<Double>>> medians;  // [stroke][point][x|y]
    }

    /** Parsed stroke data for one character. */
    public static final class CharData {
        public final List<Path> strokes;        // stroke outlines
        public final List<double[][]> medians;  // stroke median points

        CharData(List<Path> strokes, List<double[][]> medians) {
            this.strokes = strokes;
            this.medians = medians;
        }
    }

    public static final class Category {
        public String key;
        public String zh;
        public String en;
        public String p;
        public String note;
    }

    public static final class Word {
        public String s;
        public String p;
        public String en;
        public String cat;
    }

    public final List<Category> categories;
    public final List<Word> words;

    private final Map<String, RawChar> rawStrokes;
    private final Map<String, CharData> charCache = new HashMap<>();

    private WritingSample(Raw raw) {
        // Missing lists or a missing map in the JSON become empty ones, so callers need no null
        // checks.
        categories = raw.categories != null ? raw.categories : java.util.Collections.emptyList();
        words = raw.words != null ? raw.words : java.util.Collections.emptyList();
        rawStrokes = raw.strokes != null ? raw.strokes : java.util.Collections.emptyMap();
    }

    /** Decodes one character's stroke data from JSON. */
    public static CharData fromJson(String json) {
        // Parse failures of any kind return null instead of throwing.
        if (json == null) return null;
        try {
            return buildCharData(new Gson().fromJson(json, RawChar.class));
        } catch (Exception e) {
            return null;
        }
    }

    private static CharData buildCharData(RawChar raw) {
        // Each outline needs a matching median, so mismatched counts reject the character.
        if (raw == null || raw.strokes == null || raw.medians == null
                || raw.strokes.size() != raw.medians.size()) return null;

        List<Path> strokes = new ArrayList<>();
        for (String d : raw.strokes) {
            strokes.add(SvgPathParser.parsePath(d));
        }
        List<double[][]> medians = new ArrayList<>();
        for (List<List<Double>> line : raw.medians) {
            double[][] points = new double[line.size()][];
            for (int i = 0; i < line.size(); i++) {
                // Only the first two values of each median point are read.
                points[i] = new double[]{line.get(i).get(0), line.get(i).get(1)};
            }
            medians.add(points);
        }
        return new CharData(strokes, medians);
    }

    public static synchronized WritingSample getInstance(Context context) {
        if (instance == null) {
            // Loaded once; later calls return the same instance whatever context they pass.
            try (Reader reader = new InputStreamReader(
                    context.getAssets().open("writing/sample.json"), StandardCharsets.UTF_8)) {
                instance = new WritingSample(new Gson().fromJson(reader, Raw.class));
            } catch (Exception e) {
                // A failed load still sets instance, so the asset is not read again.
                instance = new WritingSample(new Raw());
            }
        }
        return instance;
    }

    /** Every ideographic character in {@code text}, in order of appearance. */
    public static List<String> extractHanzi(String text) {
        List<String> found = new ArrayList<>();
        if (text == null) return found;
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            // Accepts code points in CJK Unified Ideographs, Extension A and the Compatibility
            // Ideographs block, and does not match supplementary-plane ideographs. Example: "你好!"
            // yields ["你", "好"].
            if (cp >= 0x3400 && cp <= 0x4DBF || cp >= 0x4E00 && cp <= 0x9FFF || cp >= 0xF900 && cp <= 0xFAFF) {
                found.add(new String(Character.toChars(cp)));
            }
            // Stepping by charCount keeps surrogate pairs together.
            i += Character.charCount(cp);
        }
        return found;
    }

    /** Stroke data for a character, or null if this bundle doesn't have it. */
    public synchronized CharData getChar(String ch) {
        // Uses containsKey rather than a null check, so characters with no data, which are cached
        // as null, are not rebuilt on every call.
        if (charCache.containsKey(ch)) {
            return charCache.get(ch);
        }
        RawChar raw = rawStrokes.get(ch);
        CharData data = buildCharData(raw);
        charCache.put(ch, data);
        return data;
    }

    public List<Word> getWordsByCategory(String categoryKey) {
        // A null key returns the full word list itself, not a copy.
        if (categoryKey == null) return words;
        List<Word> filtered = new ArrayList<>();
        for (Word w : words) {
            if (categoryKey.equals(w.cat)) filtered.add(w);
        }
        return filtered;
    }
}
