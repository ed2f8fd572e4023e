package llc.chinesepod.android.models.chinesepod.courses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import llc.chinesepod.android.db.model.PlayListDB;

/**
 * A course as the course lists give it: its id, title, introduction, image, level, number of lessons
 * and saved (1 when the user has saved it).
 */
public class GetCourses {
    @SerializedName("course_id")
    @Expose
    private int course_id;
    @SerializedName("course_title")
    @Expose
    private String course_title;
    @SerializedName("course_introduction")
    @Expose
    private String course_introduction;
    @SerializedName("course_image")
    @Expose
    private String course_image;
    @SerializedName("level")
    @Expose
    private String level;
    @SerializedName("count")
    @Expose
    private int count;
    @SerializedName("saved")
    @Expose
    private int saved;

    /**
     * A course kept on the device. A count that is not a number reads as 0.
     */
    public GetCourses(PlayListDB course) {
        this.course_id = course.getCourse_id() != null ? course.getCourse_id() : 0;
        this.course_title = course.getCourse_title();
        this.course_introduction = course.getCourse_introduction();
        this.course_image = course.getCourse_image();
        this.level = course.getLevel();
        this.saved = course.getSaved() != null ? course.getSaved() : 0;
        try {
            this.count = course.getCount() != null ? Integer.parseInt(course.getCount()) : 0;
        } catch (NumberFormatException e) {
            this.count = 0;
        }
    }

    public int getCourse_id() {
        return course_id;
    }

    public String getCourse_title() {
        return course_title;
    }

    public String getCourse_introduction() {
        return course_introduction;
    }

    public String getCourse_image() {
        return course_image;
    }

    public String getLevel() {
        return level;
    }

    public int getCount() {
        return count;
    }

    public int getSaved() {
        return saved;
    }

    public void setSaved(int saved) {
        this.saved = saved;
    }
}
