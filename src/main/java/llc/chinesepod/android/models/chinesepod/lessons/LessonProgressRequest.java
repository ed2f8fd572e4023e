/*
 * Carries a lesson progress update: lesson id, track, progress, user id, duration and two brace
 * strings. No annotation renames any field, so the Java names are the only names these values
 * carry.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

public class LessonProgressRequest {

    private String lessonId;
    private String track;
    /**
     * Boxed types, so progress and userId can be null, unlike duration, a primitive long that
     * defaults to 0.
     */
    private Integer progress;
    private Long userId;
    /**
     * The constructor sets both braces to the empty string; only setOpenBrace and setCloseBrace
     * change them afterward.
     */
    private String openBrace;
    private String closeBrace;
    private long duration;

    /**
     * Takes no brace arguments; callers needing non-empty braces must call the setters after
     * construction.
     */
    public LessonProgressRequest(String lessonId, String track, Integer progress, Long userId, long duration) {
        this.lessonId = lessonId;
        this.track = track;
        this.progress = progress;
        this.userId = userId;
        this.openBrace = "";
        this.closeBrace = "";
        this.duration = duration;
    }

    public String getCloseBrace() {
        return closeBrace;
    }

    public long getDuration() {
        return duration;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getOpenBrace() {
        return openBrace;
    }

    public Integer getProgress() {
        return progress;
    }

    public String getTrack() {
        return track;
    }

    public Long getUserId() {
        return userId;
    }

    public void setCloseBrace(String closeBrace) {
        this.closeBrace = closeBrace;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public void setOpenBrace(String openBrace) {
        this.openBrace = openBrace;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
