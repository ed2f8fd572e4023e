package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class IncompleteLessons {

    /**
     * The field name and the SerializedName value differ: "lessons" against "incompleteLessons".
     */
    @SerializedName("incompleteLessons")
    private List<LibraryLesson> lessons;

    public List<LibraryLesson> getLessons() {
        return lessons;
    }

    public void setLessons(List<LibraryLesson> lessons) {
        this.lessons = lessons;
    }
}
