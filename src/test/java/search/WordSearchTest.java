package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WordSearchTest {

    static final class Entry implements WordSearch.SearchItem {
        final String term, title, meaning, pinyin;
        final long popularity;

        Entry(String term, String title, String meaning, String pinyin, long popularity) {
            this.term = term; this.title = title; this.meaning = meaning; this.pinyin = pinyin; this.popularity = popularity;
        }
        public String term() { return term; }
        public String altTerm() { return null; }
        public String title() { return title; }
        public String altTitle() { return null; }
        public String meaning() { return meaning; }
        public long popularity() { return popularity; }
        public List<String[]> examples() { return Collections.singletonList(new String[]{title, title, pinyin, ""}); }
        public List<String[]> sourceTexts() { return Collections.emptyList(); }
        public List<String[]> relatedTexts() { return Collections.emptyList(); }
        @Override public String toString() { return title; }
    }

    static final Entry BOOK = new Entry("book", "书", "a volume of pages", "shū", 5);
    static final Entry LIBRARY = new Entry("library", "图书馆", "a place with many book shelves", "túshūguǎn", 50);
    static final Entry CHILD = new Entry("child", "孩子", "a young person", "háizi", 1);
    static final Entry HELLO = new Entry("hello", "你好", "greeting", "nǐ hǎo", 9);
    static final List<Entry> ALL = Arrays.asList(LIBRARY, BOOK, CHILD, HELLO);

    @Test
    public void exactTermOutranksMeaningMatchDespitePopularity() {
        List<Entry> found = WordSearch.search(ALL, "book", null);
        assertEquals(Arrays.asList(BOOK, LIBRARY), found);
    }

    @Test
    public void pluralAndIrregularFormsFindTheSingular() {
        assertEquals(BOOK, WordSearch.search(ALL, "books", null).get(0));
        assertEquals(CHILD, WordSearch.search(ALL, "children", null).get(0));
        // words that only look plural are left alone
        assertEquals(Collections.singletonList("status"), WordSearch.pluralVariants("status"));
    }

    @Test
    public void tonelessPinyinMatchesMarkedExamples() {
        assertEquals(Collections.singletonList(HELLO), WordSearch.search(ALL, "ni hao", null));
    }

    @Test
    public void typosFallBackToFuzzyMatches() {
        assertEquals(HELLO, WordSearch.search(ALL, "helo", null).get(0));
        // three letters get no tolerance
        assertTrue(WordSearch.search(ALL, "bok", null).isEmpty());
    }

    @Test
    public void scriptConverterFindsTheOtherScript() {
        Map<String, String> toSimplified = Collections.singletonMap("書", "书");
        WordSearch.ScriptConverter converter = WordSearch.ScriptConverter.of(toSimplified, null);
        assertEquals(Arrays.asList("書", "书"), converter.variants("書"));
        // both hold the simplified character; the tie goes to popularity
        assertEquals(Arrays.asList(LIBRARY, BOOK), WordSearch.search(ALL, "書", converter));
        assertTrue(WordSearch.search(ALL, "書", null).isEmpty());
    }

    @Test
    public void emptyQueryRanksAllByPopularityWithoutDuplicates() {
        Entry dup = new Entry("tome", "书", "", "", 1);
        List<Entry> ranked = WordSearch.search(Arrays.asList(BOOK, dup, LIBRARY, HELLO, CHILD), "   ", null);
        assertEquals(Arrays.asList(LIBRARY, HELLO, BOOK, CHILD), ranked);
        assertFalse(WordSearch.withinEditDistance("kitten", "sitting", 2));
        assertTrue(WordSearch.withinEditDistance("kitten", "sitting", 3));
    }
}
