/*
 * Holds mutable static state shared across the app: the lesson and playlist filters, the search
 * text, a selected key and a deck list.
 */
package llc.chinesepod.android.utils;

import java.util.List;

import llc.chinesepod.android.models.LessonFilterItems;
import llc.chinesepod.android.models.PlaylistFilterItems;
import llc.chinesepod.android.models.chinesepod.decks.Deck;

public class AppCache {

    public static LessonFilterItems lessonFilters;
    public static PlaylistFilterItems playlistFilters;
    /**
     * Starts as an empty string rather than null.
     */
    public static String searchText = "";
    public static String selectedKey;
    public static List<Deck> decks;

}
