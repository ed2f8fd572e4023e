/*
 * Narrows a list of lesson rows by level, bookmark, studied, free, video and series criteria, then
 * ranks the rows that pass against the filter's search keywords with WordSearch. Each surviving
 * row is wrapped in a LessonSnapshot, which parses its JSON fields once before ranking, and is
 * unwrapped again in the order WordSearch.search returns.
 */
package search;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.models.LessonFilterItems;
import llc.chinesepod.android.models.chinesepod.Level;

public final class LessonFilter {
    /**
     * A non-blank video field is enough; otherwise the sources text is checked by plain substring
     * for the quoted tokens "hls" or "mp4" without parsing it, so sources like {"mp4":...} pass.
     */
    private static boolean hasPlayableMedia(LessonDetailDB lesson) {
        String video = lesson.getVideo();
        if (video != null && !video.trim().isEmpty()) {
            return true;
        }

        String sources = lesson.getSources();
        return sources != null
                && (sources.contains("\"hls\"") || sources.contains("\"mp4\""));
    }

    /**
     * Null, zero and negative values all count as not set; any value from 1 up counts as set.
     */
    private static boolean isPositive(Integer value) {
        return value != null && value >= 1;
    }

    public static List<LessonDetailDB> filterLessons(
            Context context,
            List<LessonDetailDB> source,
            LessonFilterItems filter) {
        // A null level list leaves this empty, and it is handed to WordSearch.containsNormalized
        // as is.
        List<String> levels = new ArrayList<>();
        if (filter.getLevelList() != null) {
            for (Level level : filter.getLevelList()) {
                levels.add(level.getTitleString());
            }
        }

        // Series ids become decimal strings to compare with getSeries_id(), e.g. 42 becomes "42";
        // an empty list turns the series check off.
        List<String> shows = new ArrayList<>();
        if (filter.getShowList() != null) {
            for (Integer show : filter.getShowList()) {
                shows.add(String.valueOf(show));
            }
        }
        List<LessonSnapshot> candidates = new ArrayList<>();
        // A lesson is dropped on the first failing test; setting both studied and unstudied
        // rejects every lesson, since one needs a positive value and the other a non-positive one.
        for (LessonDetailDB lesson : source) {
            if (lesson == null
                    || !WordSearch.containsNormalized(lesson.getLevel(), levels)
                    || (filter.isBookmarked() && !isPositive(lesson.getBookmarked()))
                    || (filter.isStudied() && !isPositive(lesson.getStudied()))
                    || (filter.isUnStudied() && isPositive(lesson.getStudied()))
                    || (filter.isFree() && !isPositive(lesson.getFree()))
                    || (filter.isVideo() && !hasPlayableMedia(lesson))
                    || (!shows.isEmpty()
                    && (lesson.getSeries_id() == null
                    || !shows.contains(lesson.getSeries_id())))) {
                continue;
            }

            candidates.add(new LessonSnapshot(lesson));
        }

        // Keywords are joined with spaces and trimmed, e.g. ["ni", "hao"] gives "ni hao"; null
        // keywords give an empty query.
        String query = filter.getSearchKeywords() == null
                ? ""
                : TextUtils.join(" ", filter.getSearchKeywords()).trim();
        List<LessonSnapshot> ranked = WordSearch.search(
                candidates,
                query,
                HanziMapLoader.getInstance(context));
        List<LessonDetailDB> lessons = new ArrayList<>(ranked.size());
        for (LessonSnapshot lesson : ranked) {
            lessons.add(lesson.lesson);
        }
        return lessons;
    }
}
