/*
 * A sentence is either built in code from its four texts or read by Gson from the one-letter keys.
 * audio is not a constructor argument, so it stays null until setAudio or the JSON supplies it.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An example sentence: s simplified, t traditional, p pinyin, en English, and its audio file.
 */
public class Sentence {
    @SerializedName("s")
    @Expose
    private String s;
    @SerializedName("t")
    @Expose
    private String t;
    @SerializedName("p")
    @Expose
    private String p;
    @SerializedName("en")
    @Expose
    private String en;
    @SerializedName("audio")
    @Expose
    private String audio;

    public Sentence(String s, String t, String p, String en) {
        this.s = s;
        this.t = t;
        this.p = p;
        this.en = en;
    }

    public String getS() {
        return s;
    }

    public String getT() {
        return t;
    }

    public String getP() {
        return p;
    }

    public String getEn() {
        return en;
    }

    public String getAudio() {
        return audio;
    }

    /**
     * audio is the only field with a setter; the texts cannot change after construction.
     */
    public void setAudio(String audio) {
        this.audio = audio;
    }
}
