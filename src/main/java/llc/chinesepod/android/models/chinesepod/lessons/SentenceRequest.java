/*
 * Bundles one sentence's s, t, p, en and audio strings with a lessonId, the same five text keys
 * that Examples carries.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

public class SentenceRequest {
    private String s;
    private String t;
    private String p;
    private String en;
    private String audio;
    private String lessonId;

    /**
     * Order is s, t, p, en, audio, lessonId, unlike the Examples constructor which starts with
     * audio; all six are Strings, so a mismatched order compiles without error.
     */
    public SentenceRequest(String s, String t, String p, String en, String audio, String lessonId) {
        this.s = s;
        this.t = t;
        this.p = p;
        this.en = en;
        this.audio = audio;
        this.lessonId = lessonId;
    }

    public String getAudio() {
        return audio;
    }

    public String getEn() {
        return en;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getP() {
        return p;
    }

    public String getS() {
        return s;
    }

    public String getT() {
        return t;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setS(String s) {
        this.s = s;
    }

    public void setT(String t) {
        this.t = t;
    }
}
