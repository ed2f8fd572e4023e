package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import l8.c_2;

public class LessonByResponse {

    @c_2("lessons")
    private List<LibraryLesson> lessons;

    /**
     * Stored apart from lessons. Nothing checks that it equals lessons.size(), and it reads 0 if
     * never set.
     */
    @c_2("count")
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
