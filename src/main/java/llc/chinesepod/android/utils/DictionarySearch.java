package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import llc.chinesepod.android.models.chinesepod.decks.SearchWord;

/**
 * Searches a local SQLite dictionary through one cached read-only connection shared by all
 * callers. Results are ranked and capped at RESULT_LIMIT.
 */
public final class DictionarySearch {

    /** A matched entry plus its search-relevance rank (higher = better match). */
    private static final class ScoredWord {
        final SearchWord word;
        final int rank;
        /**
         * 99 when the entry has no HSK level, so unlisted words sort after every listed level.
         */
        final int hskLevel;
        final int wordLength;

        ScoredWord(SearchWord word, int rank, int hskLevel, int wordLength) {
            this.word = word;
            this.rank = rank;
            this.hskLevel = hskLevel;
            this.wordLength = wordLength;
        }
    }

    private static final String DICT_FILE_NAME = "cedict.sqlite";
    private static final String HSK_FILE_NAME = "hsk3.sqlite";
    private static final String TMP_HSK_FILE_NAME = HSK_FILE_NAME + ".tmp";
    private static final String PREFS_NAME = "dictionary";

    /** True once the dictionary is on disk and usable. */
    public static boolean hasCedictFile(Context context) {
        File file = new File(getDictionaryDir(context), DICT_FILE_NAME);
        // An empty file does not count, so a zero-length file left behind on disk is never opened.
        return file.isFile() && file.length() > 0L;
    }

    /** Folder holding the dictionary databases; created if missing. */
    public static File getDictionaryDir(Context context) {
        File dir = new File(context.getFilesDir(), "dictionary");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * database and openPath always change together. Only the synchronized open and close methods
     * write them.
     */
    private static SQLiteDatabase database;
    private static String openPath;

    /** Whether the text contains a Chinese character (anything else is searched as pinyin/English). */
    public static boolean containsHan(String text) {
        // Steps by code point rather than by char, so characters outside the BMP are checked
        // whole, not as two surrogates.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Full-text English search: a sense equal to the query (or "to " + query) ranks highest,
     * a first sense starting with the query next, any other match lowest.
     */
    private static void queryByEnglish(SQLiteDatabase db, Map<Long, ScoredWord> found, String query) {
        String q = query.toLowerCase(Locale.ROOT).trim();
        StringBuilder prefix = new StringBuilder();
        // Keeps only runs of letters and digits, joined by single spaces, before they reach MATCH.
        // For example, "  To eat!! " becomes "to eat".
        for (String word : q.split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) continue;
            if (prefix.length() > 0) prefix.append(' ');
            prefix.append(word);
        }
        // Nothing is searched when the query has no letter or digit.
        if (prefix.length() == 0) {
            return;
        }
        Cursor cursor = db.rawQuery("SELECT e.id, e.simplified, e.traditional, e.pinyin, e.definition, e.definitions, e.hsk, e.len FROM fts JOIN entry e ON e.id = fts.rowid WHERE fts MATCH ? LIMIT 300", new String[]{prefix.toString()});
        try {
            while (cursor.moveToNext()) {
                // Column 5 holds the "/"-separated senses. A null value is treated as no senses.
                String gloss = cursor.getString(5) == null ? "" : cursor.getString(5).toLowerCase(Locale.ROOT);
                String[] senses = gloss.split("/");
                int rank = 10; //lowest ranking aka at least its looking in the definition
                boolean glossHasQuery = false;
                for (String sense : senses) {
                    // Parenthesised notes are dropped before comparing, so "eat (food)" counts as
                    // an exact "eat".
                    String trimmed = sense.replaceAll("\\([^)]*\\)", "").trim();
                    if (trimmed.equals(q) || trimmed.equals("to " + q)) {
                        glossHasQuery = true;
                        break;
                    }
                }
                if (glossHasQuery) rank = 100;

                // Checked only when no sense matched exactly. For the query "eat", a first sense
                // of "eat up" gets 60.
                String firstSense = gloss.split("/")[0].trim();
                if (rank < 100 && (firstSense.startsWith(q) || firstSense.startsWith("to " + q))) {
                    rank = 60;
                }
                // addEntry keeps the higher rank, so a row already found by pinyin is not
                // downgraded here.
                addEntry(found, cursor, rank);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Receives the row's definitions column. The current scores ignore it and return fixed ranks.
     */
    private interface ScoreFunction {
        int score(String text);
    }

    /** Copies the bundled HSK dictionary into local storage when missing or outdated, returning its path. */
    private static String ensureDictionaryFile(Context context) {
        File hskFile = new File(getDictionaryDir(context), HSK_FILE_NAME);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Reused only when the stored marker already equals 248, the value written after a
        // successful copy. Any other value triggers a fresh copy.
        if (hskFile.isFile() && hskFile.length() > 0L && prefs.getInt("dict_compact_for_version", 0) == 248) {
            return hskFile.getPath();
        }

        // Copies to a temporary name first, so a failed copy never leaves a partial file under the
        // real name.
        File tmpHskFile = new File(getDictionaryDir(context), TMP_HSK_FILE_NAME);
        try (InputStream input = context.getAssets().open("dictionary/" + HSK_FILE_NAME); OutputStream output = new FileOutputStream(tmpHskFile)) {
            // 64 << 10 = 65536 bytes per read.
            byte[] buffer = new byte[64 << 10];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            tmpHskFile.delete();
            // After a failed copy, any earlier copy is still used, even if its marker is outdated.
            return hskFile.isFile() ? hskFile.getPath() : null;
        }
        // Closes the shared connection before the rename replaces the file it has open.
        if (openPath != null && openPath.equals(hskFile.getPath())) {
            closeDatabase();
        }
        // The marker is not written on failure, so the next open tries the copy again.
        if (!tmpHskFile.renameTo(hskFile)) {
            return null;
        }
        prefs.edit().putInt("dict_compact_for_version", 248).apply();
        return hskFile.getPath();
    }

    private static synchronized SQLiteDatabase openDatabase(Context context) {
        File cedict = new File(getDictionaryDir(context), DICT_FILE_NAME);
        // A downloaded CC-CEDICT file is preferred. The bundled HSK file is only the fallback.
        String cedictPath = (cedict.isFile() && cedict.length() > 0L) ? cedict.getPath() : ensureDictionaryFile(context);
        if (cedictPath == null) {
            return null;
        }

        if (database != null && database.isOpen() && cedictPath.equals(openPath)) {
            return database;
        }
        if (database != null) {
            database.close();
        }
        try {
            // NO_LOCALIZED_COLLATORS skips Android's locale collator setup, so a read-only file
            // without an android_metadata table still opens.
            database = SQLiteDatabase.openDatabase(cedictPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            openPath = cedictPath;
        } catch (RuntimeException e) {
            database = null;
            // Only the downloaded file is deleted. If the bundled file fails to open, null is
            // returned.
            if (cedictPath.endsWith(DICT_FILE_NAME)) {
                // a broken downloaded dictionary is dropped and the bundled one is tried instead
                cedict.delete();
                return openDatabase(context);
            }
        }
        return database;
    }

    /**
     * Closes the cached database.
     */
    public static synchronized void closeDatabase() {
        if (database != null) {
            database.close();
        }
        database = null;
        openPath = null;
    }

    /** ASCII letters only, with ü as v. */
    public static String toPinyinKey(String pinyin) {
        // Lowercases before replacing ü. Both "ü" and CEDICT's "u:" become v, so "nü3" and "nu:3"
        // both give "nv".
        String key = pinyin.toLowerCase(Locale.ROOT).replace("ü", "v").replace("u:", "v");
        // NFD splits tone marks off their letters, so the filter below keeps the base letter.
        key = Normalizer.normalize(key, Normalizer.Form.NFD);
        // A tone-marked ü such as ǚ splits into u and a diaeresis, which becomes v as well.
        key = key.replace("u\u0308", "v");
        StringBuilder out = new StringBuilder();
        for (char c : key.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                out.append(c);
            }
        }
        return out.toString(); //marks, digits and spaces are dropped so "zhōngguó" matches "zhongguo"
    }

    /** Rank of an exact character match. */
    private static final int RANK_EXACT = 100;

    /** Adds or upgrades an entry, keeping the row's best rank. */
    private static void addEntry(Map<Long, ScoredWord> found, Cursor cursor, int rank) {
        // Expects the column order id, simplified, traditional, pinyin, definition, definitions,
        // hsk, len, as both queries select it.
        long id = cursor.getLong(0);
        ScoredWord existing = found.get(id);
        // On equal rank the first entry stays. Its place in the LinkedHashMap is not changed.
        if (existing != null && existing.rank >= rank) {
            return;
        }
        String simplified = cursor.getString(1);
        int hskLevel = cursor.isNull(6) ? 99 : cursor.getInt(6);
        SearchWord word = new SearchWord(
                "", "", cursor.getString(3), simplified, cursor.getString(2),
                simplified, joinDefinitions(cursor.getString(5)),
                0,
                simplified, cursor.isNull(6) ? "" : String.valueOf(cursor.getInt(6)),
                "");
        found.put(id, new ScoredWord(word, rank, hskLevel, cursor.getInt(7)));
    }

    private static void queryEntries(SQLiteDatabase db, Map<Long, ScoredWord> found, String where, String[] args, ScoreFunction score) {
        // where is built into the SQL text, so callers pass only fixed clauses. User text goes
        // through ?1 in args.
        Cursor cursor = db.rawQuery("SELECT id, simplified, traditional, pinyin, definition, definitions, hsk, len FROM entry WHERE " + where + " LIMIT 300", args);
        try {
            while (cursor.moveToNext()) {
                addEntry(found, cursor, score.score(cursor.getString(5)));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Rank order: exact characters 100, pinyin exact 80, character prefix 60, contains 30, pinyin
     * prefix 20. English ranks are 100, 60 and 10.
     */
    private static int exactScore(String definition) {
        return RANK_EXACT;
    }

    private static int prefixScore(String definition) {
        return 60;
    }

    private static int pinyinExactScore(String definition) {
        return 80;
    }

    private static int pinyinPrefixScore(String definition) {
        return 20;
    }

    private static int containsScore(String definition) {
        return 30;
    }

    /**
     * Higher rank first, then lower HSK level (unlisted words last), then the lower length value.
     */
    private static int compareRanks(ScoredWord a, ScoredWord b) {
        // Two rank-80 words at HSK 1 and HSK 99 sort HSK 1 first. Equal levels fall back to len.
        if (a.rank != b.rank) return b.rank - a.rank;
        if (a.hskLevel != b.hskLevel) {
            return a.hskLevel - b.hskLevel;
        }
        return a.wordLength - b.wordLength;
    }

    /** CC-CEDICT gloss → readable definition list. */
    private static String joinDefinitions(String raw) {
        if (raw == null) {
            return "";
        }
        // "to eat/meal" becomes "to eat; meal".
        return raw.replace("/", "; ");
    }

    public static String wordKey(SearchWord word) {
        // Tone marks are removed from the pinyin, so "中国|中國|zhongguo" is the same key whatever the
        // tones.
        return word.getSimplified() + "|" + word.getTraditional() + "|" + toPinyinKey(word.getPinyin() == null ? "" : word.getPinyin());
    }

    /**
     * Inserts dictionary words missing from the primary list at their own index, but only when the
     * limit is more than twice the primary list's size. Returns null when nothing was added.
     */
    public static List<SearchWord> mergeResults(List<SearchWord> primary, List<SearchWord> dictionary, int limit) {
        // primary must not be null. With 20 primary words, a limit of 40 returns null and 41
        // merges.
        if (dictionary == null || dictionary.isEmpty() || limit <= primary.size() * 2) {
            return null;
        }

        List<SearchWord> merged = new ArrayList<>(primary);
        Set<String> seen = new HashSet<>();
        for (SearchWord word : primary) {
            seen.add(wordKey(word));
        }

        boolean changed = false;
        for (int i = 0; i < dictionary.size(); i++) {
            SearchWord word = dictionary.get(i);
            // seen.add also drops duplicates within the dictionary list itself.
            if (word == null || word.getSimplified() == null || !seen.add(wordKey(word))) {
                continue;
            }
            // Inserts at the word's dictionary index, or appends when merged is shorter. Later
            // primary words shift down.
            merged.add(Math.min(i, merged.size()), word);
            changed = true;
        }
        // null means nothing was added, so callers keep their primary list.
        return changed ? merged : null;
    }


    /** Maximum number of search results. */
    private static final int RESULT_LIMIT = 50;

    /**
     * Dictionary words matching the query, as search results.
     * <p>
     * Chinese text is matched exactly, by prefix and anywhere in a word; anything else is matched
     * as toneless pinyin (exactly and by prefix) and as English.
     */
    public static synchronized List<SearchWord> search(Context appContext, String query) {
        String trimmed = query == null ? "" : query.trim();
        if (trimmed.isEmpty()) {
            return Collections.emptyList();
        }

        SQLiteDatabase db;
        try {
            db = openDatabase(appContext.getApplicationContext());
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
        if (db == null) {
            return Collections.emptyList();
        }

        Map<Long, ScoredWord> found = new LinkedHashMap<>();
        try {
            if (containsHan(trimmed)) {
                queryEntries(db, found, "simplified = ?1 OR traditional = ?1", new String[]{trimmed}, DictionarySearch::exactScore);
                // This also re-finds the exact rows, but their rank 100 is kept.
                queryEntries(db, found, "simplified LIKE ?1 OR traditional LIKE ?1", new String[]{trimmed + "%"}, DictionarySearch::prefixScore);
                queryEntries(db, found, "simplified LIKE ?1 OR traditional LIKE ?1", new String[]{"%" + trimmed + "%"}, DictionarySearch::containsScore);
            } else {
                String key = toPinyinKey(trimmed);
                // no letters at all = nothing to search for
                if (!key.isEmpty()) {
                    queryEntries(db, found, "pinyin_plain = ?1", new String[]{key}, DictionarySearch::pinyinExactScore);
                    // A one-letter key is matched only exactly, not as a prefix.
                    if (key.length() >= 2) {
                        queryEntries(db, found, "pinyin_plain LIKE ?1", new String[]{key + "%"}, DictionarySearch::pinyinPrefixScore);
                    }
                }
                // Runs even when the pinyin key is empty. "2" has no letters but still goes to the
                // English search.
                queryByEnglish(db, found, trimmed);
            }
        } catch (RuntimeException e) {
            // keep whatever was found before the failure
        }

        List<ScoredWord> scored = new ArrayList<>(found.values());
        // Collections.sort is stable, so ties keep the order in which the rows were first found.
        java.util.Collections.sort(scored, (a, b) -> compareRanks(a, b));
        List<SearchWord> out = new ArrayList<>();
        for (int i = 0; i < scored.size() && i < RESULT_LIMIT; i++) {
            out.add(scored.get(i).word);
        }
        return out;
    }
}
