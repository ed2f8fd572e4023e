/*
 * A Gson model of a course, with a constructor that rebuilds one from its PlayListDB row, the
 * reverse of PlayListDB(Course). Null ids and counts in the row become 0, and missing lessons
 * become an empty list, so a rebuilt course starts with a non-null lesson list. Each LibraryLesson
 * parsed back keeps whatever fields were stored in the JSON.
 */
package llc.chinesepod.android.models.chinesepod.courses;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import llc.chinesepod.android.db.model.PlayListDB;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;

/**
 * A course with its lessons, as the course view gives it. saved is 1 when the user has saved the
 * course. Each lesson entry carries the full lesson under its "lesson" field.
 */
public class Course {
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
    private String count;
    @SerializedName("saved")
    @Expose
    private int saved;
    /**
     * May be null when a reply omits the field; PlayListDB(Course) stores that case as an empty
     * array.
     */
    @SerializedName("lessons")
    @Expose
    private List<LibraryLesson> lessons;

    /**
     * A course kept on the device; its lessons are read back from the stored JSON.
     */
    public Course(PlayListDB course) {
        // Unboxing a null Integer would throw, so a null id reads as 0.
        this.course_id = course.getCourse_id() != null ? course.getCourse_id() : 0;
        this.course_title = course.getCourse_title();
        this.course_introduction = course.getCourse_introduction();
        this.course_image = course.getCourse_image();
        this.level = course.getLevel();
        this.count = course.getCount();
        this.saved = course.getSaved() != null ? course.getSaved() : 0;
        // The TypeToken tells Gson the elements are LibraryLesson; without it they would come back
        // as maps. A stored "null" parses to null, and malformed JSON makes Gson throw, which is
        // not caught here.
        List<LibraryLesson> stored = course.getLessons_json() != null
                ? new Gson().<List<LibraryLesson>>fromJson(course.getLessons_json(),
                        new TypeToken<List<LibraryLesson>>() {
                        }.getType())
                : null;
        // A null parse result becomes an empty list, matching how PlayListDB stores a course with
        // no lessons.
        this.lessons = stored != null ? stored : new ArrayList<LibraryLesson>();
    }

    public int getCourse_id() {
        return course_id;
    }

    public void setCourse_id(int course_id) {
        this.course_id = course_id;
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

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public int getSaved() {
        return saved;
    }

    public void setSaved(int saved) {
        this.saved = saved;
    }

    public List<LibraryLesson> getLessons() {
        return lessons;
    }

    /**
     * Can put null back, so the non-null list holds only from the PlayListDB constructor onward.
     */
    public void setLessons(List<LibraryLesson> lessons) {
        this.lessons = lessons;
    }
}
