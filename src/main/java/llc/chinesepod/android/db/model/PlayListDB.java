/*
 * A course row kept on the device that round-trips with Course. The Course constructor here
 * flattens a course for storage, and Course's own PlayListDB constructor rebuilds it by parsing
 * lessons_json back into LibraryLesson objects. Fields are boxed so a row can carry nulls, which
 * Course and GetCourses read back as 0 or an empty list. The copy from a Course never sets id, so
 * it stays null.
 */
package llc.chinesepod.android.db.model;

import com.google.gson.Gson;

import java.util.ArrayList;

import llc.chinesepod.android.models.chinesepod.courses.Course;

/**
 * A course (playlist) kept on the device. lessons_json holds the course's lessons as a JSON array;
 * offline marks a course with downloaded lessons.
 */
public class PlayListDB {
    /**
     * Null for a row built from a Course, because that constructor leaves it unset.
     */
    private Long id;

    private Integer course_id;

    private String course_title;

    private String course_introduction;

    private String course_image;

    private String level;

    /**
     * Kept as text, as in Course; GetCourses parses it and reads a null or non-numeric value as 0.
     */
    private String count;

    /**
     * Boxed, so it may be null; Course and GetCourses unbox it only after a null check and read
     * null as 0.
     */
    private Integer saved;

    /**
     * Null unless a constructor or setOffline gives it a value; the Course copy always starts it
     * at false.
     */
    private Boolean offline;

    /**
     * A JSON array that Course parses with a TypeToken of List<LibraryLesson>, so its elements
     * must keep the shape of that class.
     */
    private String lessons_json;

    public Long getId() {
        return this.id;
    }

    public Integer getCourse_id() {
        return this.course_id;
    }

    public String getCourse_title() {
        return this.course_title;
    }

    public String getCourse_introduction() {
        return this.course_introduction;
    }

    public String getCourse_image() {
        return this.course_image;
    }

    public String getLevel() {
        return this.level;
    }

    public String getCount() {
        return this.count;
    }

    public Integer getSaved() {
        return this.saved;
    }

    public Boolean getOffline() {
        return this.offline;
    }

    public String getLessons_json() {
        return this.lessons_json;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCourse_id(Integer course_id) {
        this.course_id = course_id;
    }

    public void setCourse_title(String course_title) {
        this.course_title = course_title;
    }

    public void setCourse_introduction(String course_introduction) {
        this.course_introduction = course_introduction;
    }

    public void setCourse_image(String course_image) {
        this.course_image = course_image;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setSaved(Integer saved) {
        this.saved = saved;
    }

    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    public void setLessons_json(String lessons_json) {
        this.lessons_json = lessons_json;
    }

    /**
     * Takes every value as given, with no defaults or checks, so nulls pass straight into the row.
     */
    public PlayListDB(Long id, Integer course_id, String course_title, String course_introduction, String course_image, String level, String count, Integer saved, Boolean offline, String lessons_json) {
        this.id = id;
        this.course_id = course_id;
        this.course_title = course_title;
        this.course_introduction = course_introduction;
        this.course_image = course_image;
        this.level = level;
        this.count = count;
        this.saved = saved;
        this.offline = offline;
        this.lessons_json = lessons_json;
    }

    /**
     * Leaves every field null, including offline and lessons_json.
     */
    public PlayListDB() {
    }

    /**
     * Copies the course and stores its lesson list as JSON. offline starts false.
     */
    public PlayListDB(Course course) {
        this.course_id = course.getCourse_id();
        this.course_title = course.getCourse_title();
        this.course_introduction = course.getCourse_introduction();
        this.course_image = course.getCourse_image();
        this.level = course.getLevel();
        this.count = course.getCount();
        this.saved = course.getSaved();
        // A fresh copy always counts as not downloaded, whatever the course holds, until
        // setOffline changes it.
        this.offline = false;
        // A null lesson list is stored as "[]" rather than "null", so it reads back as an empty
        // list; a course with three lessons gives a three-element JSON array.
        this.lessons_json = new Gson().toJson(course.getLessons() != null ? course.getLessons() : new ArrayList<>());
    }
}
