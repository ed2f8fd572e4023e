/*
 * Holds the user's lesson filters as mutable state. The level and show lists have no setters:
 * callers change them by adding to or removing from the lists the getters return. The keyword set
 * is replaced as a whole through setSearchKeywords. Each flag starts false.
 */
package llc.chinesepod.android.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import llc.chinesepod.android.models.chinesepod.Level;

/**
 * The lesson filters the user has set: levels, show ids, search keywords and the flags. The level
 * and show lists start empty; searchKeywords stays null until the first keyword is added.
 */
public class LessonFilterItems {
    private List<Level> levelList;
    private List<Integer> showList;
    /**
     * May be null, unlike the two lists, so readers must check for null before they iterate it.
     */
    private Set<String> searchKeywords;
    private boolean bookmarked;
    private boolean studied;
    /**
     * Nothing here ties it to studied, so both can be true at once.
     */
    private boolean unStudied;
    private boolean free;
    private boolean video;

    public LessonFilterItems() {
        // Created here and never replaced, so getLevelList and getShowList never return null.
        this.levelList = new ArrayList<>();
        this.showList = new ArrayList<>();
    }

    public List<Level> getLevelList() {
        return levelList;
    }

    public List<Integer> getShowList() {
        return showList;
    }

    public Set<String> getSearchKeywords() {
        return searchKeywords;
    }

    public void setSearchKeywords(Set<String> searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isStudied() {
        return studied;
    }

    public void setStudied(boolean studied) {
        this.studied = studied;
    }

    public boolean isUnStudied() {
        return unStudied;
    }

    public void setUnStudied(boolean unStudied) {
        this.unStudied = unStudied;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
