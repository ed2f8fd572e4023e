/*
 * Gson fills the counts and up to three Word lists from one reply. Each list is null when its key
 * is missing, so a caller reads whichever of words, vocabulary or vocab the reply used and checks
 * it for null. The counts are ints and read 0 when absent.
 */
package llc.chinesepod.android.models.chinesepod.decks;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The words of a deck with its counts. A deck's review words come under words, the whole
 * vocabulary under vocabulary; some replies use vocab.
 */
public class Words {
    /**
     * total is taken from the reply as given, not from the size of any list.
     */
    @SerializedName("total")
    @Expose
    private int total;
    @SerializedName("reviewed_count")
    @Expose
    private int reviewed_count;
    @SerializedName("learned_count")
    @Expose
    private int learned_count;
    @SerializedName("mastered_count")
    @Expose
    private int mastered_count;
    @SerializedName("words")
    @Expose
    private List<Word> words;
    @SerializedName("vocabulary")
    @Expose
    private List<Word> vocabulary;
    @SerializedName("vocab")
    @Expose
    private List<Word> vocab;

    public int getTotal() {
        return total;
    }

    public int getReviewed_count() {
        return reviewed_count;
    }

    public int getLearned_count() {
        return learned_count;
    }

    public int getMastered_count() {
        return mastered_count;
    }

    public List<Word> getWords() {
        return words;
    }

    public List<Word> getVocabulary() {
        return vocabulary;
    }

    public List<Word> getVocab() {
        return vocab;
    }
}
