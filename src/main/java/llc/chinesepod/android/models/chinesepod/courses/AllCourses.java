/*
 * Pairs an id string with a GetCourses object under the JSON keys id and course, read and written
 * through plain getters and setters.
 */
package llc.chinesepod.android.models.chinesepod.courses;

import com.google.gson.annotations.SerializedName;

public class AllCourses {

    @SerializedName("id")
    private String id;

    @SerializedName("course")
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
