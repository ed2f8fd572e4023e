/*
 * Holds one user's record for a vocabulary item: two long ids, int counters and two strings,
 * exposed through getters and setters and printed by toString.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

/**
 * Field names use snake_case and carry no @SerializedName, unlike the other models here.
 */
public class UserVocabularyResponse {

    private long id;
    private long vocabulary_id;
    /**
     * A String, not a boolean, so callers compare its text rather than test it as a flag.
     */
    private String visible;
    private int char_learned;
    private int progress;
    /**
     * number_correct and times_tested are stored independently; no ratio or bound between them is
     * computed or enforced here.
     */
    private int number_correct;
    private int times_tested;
    /**
     * Stays a raw string; nothing here parses it.
     */
    private String updatedAt;
    private int studied;

    public int getChar_learned() {
        return char_learned;
    }

    public long getId() {
        return id;
    }

    public int getNumber_correct() {
        return number_correct;
    }

    public int getProgress() {
        return progress;
    }

    public int getStudied() {
        return studied;
    }

    public int getTimes_tested() {
        return times_tested;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getVisible() {
        return visible;
    }

    public long getVocabulary_id() {
        return vocabulary_id;
    }

    public void setChar_learned(int char_learned) {
        this.char_learned = char_learned;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNumber_correct(int number_correct) {
        this.number_correct = number_correct;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setStudied(int studied) {
        this.studied = studied;
    }

    public void setTimes_tested(int times_tested) {
        this.times_tested = times_tested;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setVocabulary_id(long vocabulary_id) {
        this.vocabulary_id = vocabulary_id;
    }

    @Override
    public String toString() {
        // Labels the output ApiResponse, not the class name; strings are quoted and numbers bare,
        // e.g. id=3, vocabulary_id=7, visible='null' when visible is unset, since string
        // concatenation prints null as text.
        return "ApiResponse{" +
                "id=" + id +
                ", vocabulary_id=" + vocabulary_id +
                ", visible='" + visible + '\'' +
                ", char_learned=" + char_learned +
                ", progress=" + progress +
                ", number_correct=" + number_correct +
                ", times_tested=" + times_tested +
                ", updatedAt='" + updatedAt + '\'' +
                ", studied=" + studied +
                '}';
    }
}
