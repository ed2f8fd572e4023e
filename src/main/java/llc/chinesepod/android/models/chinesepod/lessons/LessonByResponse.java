/*
 * Holds a list of LibraryLesson plus a count read from the JSON key count.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class LessonByResponse {

    @SerializedName("lessons")
    private List<LibraryLesson> lessons;

    /**
     * Read separately, not derived from lessons.size(), so the two may differ; a missing key
     * leaves 0.
     */
    @SerializedName("count")
    private int count;

    public int getCount() {
        return count;
    }

    public List<LibraryLesson> getLessons() {
        return lessons;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLessons(List<LibraryLesson> lessons) {
        this.lessons = lessons;
    }
}
