package llc.chinesepod.android.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import llc.chinesepod.android.models.chinesepod.Level;

/**
 * The course filters the user has set: levels, search keywords and saved-only (stared). The level
 * list starts empty; searchKeywords stays null until the first keyword is added.
 */
public class PlaylistFilterItems {
    private List<Level> levelList;
    private Set<String> searchKeywords;
    private boolean stared;

    public PlaylistFilterItems() {
        this.levelList = new ArrayList<>();
    }

    public List<Level> getLevelList() {
        return levelList;
    }

    public Set<String> getSearchKeywords() {
        return searchKeywords;
    }

    public void setSearchKeywords(Set<String> searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

    public boolean isStared() {
        return stared;
    }

    public void setStared(boolean stared) {
        this.stared = stared;
    }
}
