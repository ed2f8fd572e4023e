package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import l8.c_2;

public class IncompleteLessons {

    /**
     * The field name and the c_2 value differ: "lessons" against "incompleteLessons".
     */
    @c_2("incompleteLessons")
    private List<LibraryLesson> lessons;

    public List<LibraryLesson> getLessons() {
        return lessons;
    }

    public void setLessons(List<LibraryLesson> lessons) {
        this.lessons = lessons;
    }
}
