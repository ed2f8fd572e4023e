/*
 * Models one grammar example from JSON: audio, en, p, s, t and target strings plus a nested list
 * of Sentence objects. GrammarGroup2 holds a list of these. Getters and setters pass values
 * straight through.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Examples {

    @SerializedName("audio")
    @Expose
    private String audio;
    @SerializedName("en")
    @Expose
    private String en;
    @SerializedName("p")
    @Expose
    private String p;
    @SerializedName("s")
    @Expose
    private String s;
    @SerializedName("t")
    @Expose
    private String t;
    @SerializedName("target")
    @Expose
    private String target;

    @SerializedName("sentence")
    @Expose
    private List<Sentence> sentence;

    /**
     * Arguments go in field order: audio, en, p, s, t, target, sentence; the first six are all
     * String, so swapping two still compiles.
     */
    public Examples(String audio, String en, String p, String s, String t, String target, List<Sentence> sentence) {
        this.audio = audio;
        this.en = en;
        this.p = p;
        this.s = s;
        this.t = t;
        this.target = target;
        this.sentence = sentence;
    }

    public String getAudio() {

        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made by the caller change this object.
     */
    public List<Sentence> getSentence() {
        return sentence;
    }

    public void setSentence(List<Sentence> sentence) {
        this.sentence = sentence;
    }
}
