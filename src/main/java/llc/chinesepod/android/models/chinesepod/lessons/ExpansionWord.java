/*
 * Gson maps one word's ids, texts and audio from the JSON keys. Every field is a String, null when
 * its key is absent, and only getters exist, so a parsed word stays as it was read. SentenceWords
 * extends it without fields of its own and parses the same way.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A word of an expansion sentence.
 */
public class ExpansionWord {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("vcid")
    @Expose
    private String vcid;
    @SerializedName("v3_id")
    @Expose
    private String v3_id;
    @SerializedName("audio")
    @Expose
    private String audio;
    /**
     * source, source_t, target and pinyin use the same keys as in Word and VocabularyWord.
     */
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

    public String getId() {
        return id;
    }

    public String getVcid() {
        return vcid;
    }

    public String getV3_id() {
        return v3_id;
    }

    public String getAudio() {
        return audio;
    }

    public String getSource() {
        return source;
    }

    public String getSource_t() {
        return source_t;
    }

    public String getTarget() {
        return target;
    }

    public String getPinyin() {
        return pinyin;
    }
}
