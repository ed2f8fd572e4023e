package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One line of a lesson's dialogue. sentence_words holds the line's words as the JSON gives them
 * (maps or strings, keyed s, t, p and so on).
 */
public class DialogueGroup {
    @SerializedName("audio")
    @Expose
    private String audio;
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
    @SerializedName("sentence_words")
    @Expose
    private List<Object> sentence_words;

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

    public String getEn() {
        return en;
    }

    public List<Object> getSentence_words() {
        return sentence_words;
    }
}
