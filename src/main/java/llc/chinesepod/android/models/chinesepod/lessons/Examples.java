package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import l8.a_2;
import l8.c_2;

public class Examples {

    @c_2("audio")
    @a_2
    private String audio;
    @c_2("en")
    @a_2
    private String en;
    @c_2("p")
    @a_2
    private String p;
    @c_2("s")
    @a_2
    private String s;
    @c_2("t")
    @a_2
    private String t;
    @c_2("target")
    @a_2
    private String target;

    @c_2("sentence")
    @a_2
    private List<Sentence> sentence;

    /**
     * The list is stored as passed, not copied, so the caller's later changes show through
     * getSentence. Every argument may be null.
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
     * Returns the stored list itself, so edits to it change this object.
     */
    public List<Sentence> getSentence() {
        return sentence;
    }

    public void setSentence(List<Sentence> sentence) {
        this.sentence = sentence;
    }
}
