/*
 * A word is filled by Gson from JSON, by the fourteen-argument constructor, or by copying a decks
 * Word. Every field is a String with only a getter, so a word does not change after it is built.
 * Copying from a Word carries over its ids, texts, tag, test date and audio, but not uvid or any
 * review count or progress.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import llc.chinesepod.android.models.chinesepod.decks.Word;

/**
 * A word of a lesson's vocabulary, or a dictionary or breakdown word on its way to a deck.
 */
public class VocabularyWord {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("vcid")
    @Expose
    private String vcid;
    @SerializedName("audio")
    @Expose
    private String audio;
    @SerializedName("v3_id")
    @Expose
    private String v3_id;
    @SerializedName("tag")
    @Expose
    private String tag;
    @SerializedName("last_test_date")
    @Expose
    private String last_test_date;
    @SerializedName("source")
    @Expose
    private String source;
    @SerializedName("pinyin")
    @Expose
    private String pinyin;
    @SerializedName("target")
    @Expose
    private String target;
    @SerializedName("source_t")
    @Expose
    private String source_t;
    /**
     * Kept as the String the JSON gives; null when the key is absent.
     */
    @SerializedName("hsk")
    @Expose
    private String hsk;
    @SerializedName("en")
    @Expose
    private String en;
    @SerializedName("audioUrlCN")
    @Expose
    private String audioUrlCN;
    /**
     * Only user_vocabulary_id is kept here; a Word's separate uvid key has no field in this class.
     */
    @SerializedName("user_vocabulary_id")
    @Expose
    private String user_vocabulary_id;

    /**
     * The arguments follow the field order above and are all Strings, so two swapped values still
     * compile and land in the wrong fields; callers must keep this order.
     */
    public VocabularyWord(String id,
            String vcid,
            String audio,
            String v3_id,
            String tag,
            String last_test_date,
            String source,
            String pinyin,
            String target,
            String source_t,
            String hsk,
            String en,
            String audioUrlCN,
            String user_vocabulary_id) {
        // Each argument is stored as given; a null stays null, and nothing is trimmed or checked.
        this.id = id;
        this.vcid = vcid;
        this.audio = audio;
        this.v3_id = v3_id;
        this.tag = tag;
        this.last_test_date = last_test_date;
        this.source = source;
        this.pinyin = pinyin;
        this.target = target;
        this.source_t = source_t;
        this.hsk = hsk;
        this.en = en;
        this.audioUrlCN = audioUrlCN;
        this.user_vocabulary_id = user_vocabulary_id;
    }

    /**
     * Copies a deck word; it has no HSK level.
     */
    public VocabularyWord(Word word) {
        // Each value is read through Word's getters, so the copy holds the same String references;
        // word must not be null, or the first call throws.
        this.id = word.getId();
        this.vcid = word.getVcid();
        this.audio = word.getAudio();
        this.v3_id = word.getV3_id();
        this.tag = word.getTag();
        this.last_test_date = word.getLast_test_date();
        this.source = word.getSource();
        this.pinyin = word.getPinyin();
        this.target = word.getTarget();
        this.source_t = word.getSource_t();
        this.en = word.getEn();
        this.audioUrlCN = word.getAudioUrlCN();
        this.user_vocabulary_id = word.getUser_vocabulary_id();
    }

    public String getId() {
        return id;
    }

    public String getVcid() {
        return vcid;
    }

    public String getAudio() {
        return audio;
    }

    public String getV3_id() {
        return v3_id;
    }

    public String getTag() {
        return tag;
    }

    public String getLast_test_date() {
        return last_test_date;
    }

    public String getSource() {
        return source;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getTarget() {
        return target;
    }

    public String getSource_t() {
        return source_t;
    }

    public String getEn() {
        return en;
    }

    public String getAudioUrlCN() {
        return audioUrlCN;
    }

    public String getUser_vocabulary_id() {
        return user_vocabulary_id;
    }
}
