package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One example sentence of an expansion or grammar point. expansion_word holds its words as the
 * JSON gives them, and may be null.
 */
public class ExpansionGroup {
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
    @SerializedName("expansion_word")
    @Expose
    private List<Object> expansion_word;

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

    public List<Object> getExpansion_word() {
        return expansion_word;
    }
}
