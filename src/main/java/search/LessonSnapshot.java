/*
 * Wraps a lesson row for WordSearch, parsing its vocabulary, dialogue and expansion JSON into
 * string arrays and its publication timestamp into epoch milliseconds, all in the constructor, so
 * the SearchItem accessors only return precomputed values. The accessors map lesson data onto
 * search roles: vocabulary as examples, expansions as source texts, dialogues as related texts,
 * title and introduction as term and meaning, slug as alternate term, and publication time as
 * popularity. Missing or malformed input yields empty lists or Long.MIN_VALUE rather than an
 * exception.
 */
package search;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.models.chinesepod.lessons.DialogueGroup;
import llc.chinesepod.android.models.chinesepod.lessons.ExpansionObject;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;

/** A lesson row plus its pre-parsed vocabulary, dialogue and expansion arrays for searching. */
public final class LessonSnapshot implements WordSearch.SearchItem {
    public final LessonDetailDB lesson;
    /**
     * One array per word, in the order source, target, pinyin, en; entries may themselves be null.
     */
    private final List<String[]> vocabulary;
    /**
     * One array per dialogue group, in the order en, source, target.
     */
    private final List<String[]> dialogues;
    private final List<String[]> expansions;
    /**
     * Long.MIN_VALUE when the timestamp is missing or matches no pattern, which puts it below
     * every parsed time.
     */
    private final long publishedAt;
    private static final Gson gson = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the generic element type, so Gson builds
     * VocabularyWord objects instead of untyped maps.
     */
    private static final Type vocabularyType = new TypeToken<List<VocabularyWord>>() {
    }.getType();

    private static final Type dialogueType = new TypeToken<List<DialogueGroup>>() {
    }.getType();

    private static final Type expansionType = new TypeToken<List<ExpansionObject>>() {
    }.getType();

    /**
     * The lesson must be non-null because its getters are called immediately.
     */
    public LessonSnapshot(LessonDetailDB lesson) {
        this.lesson = lesson;

        vocabulary = parseVocabulary(lesson.getVocabulary_json_string());
        dialogues = parseDialogues(lesson.getDialogue_json_string());
        expansions = parseExpansions(lesson.getExpansion_json_string());
        publishedAt = parseTimestamp(lesson.getPublication_timestamp());
    }

    /**
     * Null array elements are skipped; a group with null fields is still kept.
     */
    private static List<String[]> parseDialogues(String json) {
        List<DialogueGroup> dialogues = parseList(json, dialogueType);
        List<String[]> result = new ArrayList<>(dialogues.size());
        for (DialogueGroup dialogue : dialogues) {
            if (dialogue != null) {
                result.add(new String[]{
                        dialogue.getEn(),
                        dialogue.getSource(),
                        dialogue.getTarget()
                });
            }
        }
        return result;
    }

    private static List<String[]> parseExpansions(String json) {
        List<ExpansionObject> expansions = parseList(json, expansionType);
        List<String[]> result = new ArrayList<>(expansions.size());
        for (ExpansionObject expansion : expansions) {
            if (expansion != null) {
                result.add(new String[]{
                        expansion.getPhrase(),
                        expansion.getPhraset()
                });
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> parseList(String json, Type type) {
        // Only text that starts with "[" after trimming reaches Gson; null, blank or object-shaped
        // JSON returns the shared immutable empty list, and a null Gson result is mapped to it as
        // well.
        if (json == null || json.trim().isEmpty() || !json.trim().startsWith("[")) {
            return Collections.emptyList();
        }
        try {
            List<T> result = gson.fromJson(json, type);
            return result == null ? Collections.<T>emptyList() : result;
        } catch (RuntimeException exception) {
            // Malformed JSON yields an empty list.
            return Collections.emptyList();
        }
    }

    static long parseTimestamp(String value) {
        if (value == null) {
            return Long.MIN_VALUE;
        }

        String timestamp = value.trim();
        if (timestamp.isEmpty()) {
            return Long.MIN_VALUE;
        }

        // Patterns go from most to least specific and zone-less ones are read as UTC; e.g.
        // "2021-03-04T05:06:07Z" fails the first pattern at the missing millis and matches the
        // second. Because parse need not consume the whole string, any text beginning with a valid
        // yyyy-MM-dd date gives at least midnight UTC of that day.
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                "yyyy-MM-dd'T'HH:mm:ssX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd"
        };
        for (String pattern : patterns) {
            try {
                // A new formatter per attempt avoids shared mutable formatter state;
                // IllegalArgumentException, thrown by the constructor for an unsupported pattern
                // letter, also moves on to the next pattern.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(timestamp).getTime();

            } catch (ParseException | IllegalArgumentException exception) {
                // Try the next supported format.
            }
        }
        return Long.MIN_VALUE;
    }

    private static List<String[]> parseVocabulary(String json) {
        List<VocabularyWord> vocabularyWords = parseList(json, vocabularyType);
        List<String[]> result = new ArrayList<>(vocabularyWords.size());
        for (VocabularyWord vocabularyWord : vocabularyWords) {
            if (vocabularyWord != null) {
                result.add(new String[]{
                        vocabularyWord.getSource(),
                        vocabularyWord.getTarget(),
                        vocabularyWord.getPinyin(),
                        vocabularyWord.getEn()
                });
            }
        }
        return result;
    }

    @Override
    public List<String[]> examples() {
        return vocabulary;
    }

    @Override
    public List<String[]> sourceTexts() {
        return expansions;
    }

    @Override
    public List<String[]> relatedTexts() {
        return dialogues;
    }

    @Override
    public String term() {
        return lesson.getTitle();
    }

    @Override
    public String meaning() {
        return lesson.getIntroduction();
    }

    /**
     * title and altTitle both report the lesson's v3_id.
     */
    @Override
    public String title() {
        return lesson.getV3_id();
    }

    @Override
    public String altTitle() {
        return lesson.getV3_id();
    }

    @Override
    public String altTerm() {
        return lesson.getSlug();
    }

    /**
     * Later publication gives a larger value; lessons without a parsable date report
     * Long.MIN_VALUE.
     */
    @Override
    public long popularity() {
        return publishedAt;
    }
}
