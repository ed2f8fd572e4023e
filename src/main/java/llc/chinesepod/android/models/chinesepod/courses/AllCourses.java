package llc.chinesepod.android.models.chinesepod.courses;

import l8.c_2;

/**
 * Pairs an id with one GetCourses object. Both stay null until their setters run.
 */
public class AllCourses {

    @c_2("id")
    private String id;

    @c_2("course")
    private GetCourses course;

    public GetCourses getCourse() {
        return course;
    }

    public String getId() {
        return id;
    }

    public void setCourse(GetCourses course) {
        this.course = course;
    }

    public void setId(String id) {
        this.id = id;
    }
}
