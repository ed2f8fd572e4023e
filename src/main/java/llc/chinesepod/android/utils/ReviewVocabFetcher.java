package llc.chinesepod.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import llc.chinesepod.android.App;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DeckWordDBDao;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;

import retrofit2.Response;

/**
 * Words for ReviewActivity's cards: a lesson's vocabulary from the API, or the user's saved deck
 * words from the database. Both come out as VocabItems, which travel to ReviewActivity as JSON.
 */
public final class ReviewVocabFetcher {

    private static final String TAG = "ReviewVocabFetcher";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One card. The field names are the JSON keys ReviewActivity reads back.
     */
    public static class VocabItem {
        /** Simplified characters. */
        public String source;
        /** Traditional characters. */
        public String sourceTranslation;
        public String pinyin;
        public String english;
        /** The word's tag, shown under the English when present. */
        public String vocabularyClass;
        /** Full URL of the word's recording, or null when there is none. */
        public String audioUrl;
    }

    /**
     * Gets the result on the main thread: null when the request failed, an empty list when the
     * lesson has no words.
     */
    public interface Callback { void onResult(List<VocabItem> items); }

    private ReviewVocabFetcher() {
    }

    /**
     * Fetches the vocabulary of the lesson with this id (get-vocab) on a background thread. userId
     * only tags the log line.
     */
    public static void fetchLessonWords(String lessonId, long userId, Callback callback) {
        new Thread(() -> {
            List<VocabItem> result = null;
            try {
                Response<List<VocabularyWord>> response = new ChinesePodAPIController().getCP()
                        .getVocabulary(lessonId).execute();
                if (response.isSuccessful()) {
                    result = new ArrayList<>();
                    // A successful reply without a body counts as a lesson without words.
                    if (response.body() != null) {
                        for (VocabularyWord word : response.body()) {
                            if (word != null && word.getSource() != null && !word.getSource().isEmpty()) {
                                result.add(fromLessonWord(word));
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "lesson " + lessonId + " (user " + userId + "): HTTP " + response.code());
                }
            } catch (Exception e) {
                Log.w(TAG, "lesson " + lessonId + " (user " + userId + "): " + e);
            }
            final List<VocabItem> items = result;
            mainHandler.post(() -> callback.onResult(items));
        }, "review-vocab").start();
    }

    /**
     * Reads up to limit of the words saved in the user's decks, newest first, each word once even
     * when it is in several decks. Runs on the calling thread; never returns null.
     */
    public static List<VocabItem> loadSavedWords(App app, int limit) {
        List<VocabItem> items = new ArrayList<>();
        try {
            List<DeckWordDB> words = app.getDaoSession().getDeckWordDBDao().queryBuilder()
                    .orderDesc(DeckWordDBDao.Properties.Id)
                    .list();
            Set<String> seen = new HashSet<>();
            for (DeckWordDB word : words) {
                if (items.size() >= limit) {
                    break;
                }
                String source = word.getSource();
                if (source == null || source.isEmpty() || !seen.add(source)) {
                    continue;
                }
                items.add(fromDeckWord(word));
            }
        } catch (Exception e) {
            Log.w(TAG, "saved words: " + e);
        }
        return items;
    }

    private static VocabItem fromLessonWord(VocabularyWord word) {
        VocabItem item = new VocabItem();
        item.source = word.getSource();
        item.sourceTranslation = firstNonEmpty(word.getSource_t(), word.getSource());
        item.pinyin = word.getPinyin();
        item.english = word.getEn();
        item.vocabularyClass = word.getTag();
        item.audioUrl = audioUrl(word.getAudioUrlCN(), word.getAudio());
        return item;
    }

    private static VocabItem fromDeckWord(DeckWordDB word) {
        VocabItem item = new VocabItem();
        item.source = word.getSource();
        item.sourceTranslation = firstNonEmpty(word.getSourceT(), word.getSource());
        item.pinyin = word.getPinyin();
        item.english = word.getEn();
        item.vocabularyClass = word.getTag();
        item.audioUrl = audioUrl(word.getAudioUrlCN(), word.getAudio());
        return item;
    }

    /**
     * The CN recording first, as the lesson and deck screens play it; the plain audio field only
     * when it is a full URL, since a bare file name needs the lesson's hash to resolve.
     */
    private static String audioUrl(String audioUrlCN, String audio) {
        if (audioUrlCN != null && !audioUrlCN.isEmpty()) {
            return audioUrlCN;
        }
        if (audio != null && audio.startsWith("http")) {
            return audio;
        }
        return null;
    }

    private static String firstNonEmpty(String first, String second) {
        return first != null && !first.isEmpty() ? first : second;
    }
}
