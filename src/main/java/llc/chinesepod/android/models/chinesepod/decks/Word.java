/*
 * Gson fills one word from JSON by the key on each field and creates it through the public
 * no-argument constructor. Callers may then overwrite the ids, texts and audio with the setters.
 * Strings stay null when their key is absent, while the review flags and progress are ints and
 * read 0 instead. VocabularyWord copies most of these values through the getters, leaving out uvid
 * and every review field.
 */
package llc.chinesepod.android.models.chinesepod.decks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A word of a deck or of the user's vocabulary, with its review state: new_count, reviewed,
 * learned and mastered are 0 or 1, progress counts correct reviews.
 */
public class Word {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("vcid")
    @Expose
    private String vcid;
    @SerializedName("v3_id")
    @Expose
    private String v3_id;
    /**
     * uvid and user_vocabulary_id are separate keys, each filled only from its own name, so a
     * reply that sends one leaves the other null.
     */
    @SerializedName("uvid")
    @Expose
    private String uvid;
    @SerializedName("user_vocabulary_id")
    @Expose
    private String user_vocabulary_id;
    @SerializedName("last_test_date")
    @Expose
    private String last_test_date;
    @SerializedName("audio")
    @Expose
    private String audio;
    @SerializedName("audioUrlCN")
    @Expose
    private String audioUrlCN;
    @SerializedName("tag")
    @Expose
    private String tag;
    @SerializedName("source")
    @Expose
    private String source;
    @SerializedName("source_t")
    @Expose
    private String source_t;
    @SerializedName("target")
    @Expose
    private String target;
    @SerializedName("pinyin")
    @Expose
    private String pinyin;
    @SerializedName("en")
    @Expose
    private String en;
    /**
     * For a primitive field Gson skips a JSON null, so a missing or null count stays 0 rather than
     * failing to parse.
     */
    @SerializedName("new_count")
    @Expose
    private int new_count;
    @SerializedName("reviewed")
    @Expose
    private int reviewed;
    @SerializedName("learned")
    @Expose
    private int learned;
    @SerializedName("mastered")
    @Expose
    private int mastered;
    @SerializedName("progress")
    @Expose
    private int progress;

    /**
     * Gson calls this constructor, so the defaults above hold for any key the JSON does not carry.
     */
    public Word() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVcid() {
        return vcid;
    }

    public void setVcid(String vcid) {
        this.vcid = vcid;
    }

    public String getV3_id() {
        return v3_id;
    }

    public void setV3_id(String v3_id) {
        this.v3_id = v3_id;
    }

    /**
     * From here on several fields have getters only: uvid, user_vocabulary_id, last_test_date,
     * audioUrlCN, tag, en and the review ints change only through parsing.
     */
    public String getUvid() {
        return uvid;
    }

    public String getUser_vocabulary_id() {
        return user_vocabulary_id;
    }

    public String getLast_test_date() {
        return last_test_date;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getAudioUrlCN() {
        return audioUrlCN;
    }

    public String getTag() {
        return tag;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource_t() {
        return source_t;
    }

    public void setSource_t(String source_t) {
        this.source_t = source_t;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getEn() {
        return en;
    }

    public int getNew_count() {
        return new_count;
    }

    public int getReviewed() {
        return reviewed;
    }

    public int getLearned() {
        return learned;
    }

    public int getMastered() {
        return mastered;
    }

    public int getProgress() {
        return progress;
    }
}
