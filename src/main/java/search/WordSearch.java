package search;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class WordSearch {
    static final String[] questionPhrases = {"chinese word for", "chinese meaning", "in chinese", "how to say", "what is", "meaning", "translation", "translate"};
    static final Map<Character, String> toneMarks = new HashMap<Character, String>();
    static final Set<String> nonPluralWords = new HashSet<String>(Arrays.asList("news", "chess", "series", "means", "lens", "virus", "campus", "focus", "bonus", "status", "basis", "crisis", "physics", "mathematics", "politics", "glass", "address", "business", "process", "access", "class", "pass", "mass", "boss", "dress", "press", "grass", "chinese", "japanese"));
    static final Map<String, String> irregularPlurals = new HashMap<String, String>();
    static final Pattern whitespacePattern = Pattern.compile("[\\t\\n\\x0B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+");
    static final Pattern digitPattern = Pattern.compile("\\d");
    static final Pattern nonWordPattern = Pattern.compile("[^\\p{L}\\p{N}]+");

    // Relevance tiers: higher values mean a closer match between the item and the query.
    public static int score(SearchItem item, Query query) {
        String title = nullToEmpty(item.title());
        String altTitle = nullToEmpty(item.altTitle());
        String altTerm = nullToEmpty(item.altTerm());
        String term = nullToEmpty(item.term());
        String meaning = nullToEmpty(item.meaning());
        if (title.equals(query.text) || altTitle.equals(query.text) || asciiLower(altTerm).equals(query.text)) {
            return 1100;
        }
        String termLower = asciiLower(term);
        if (termLower.equals(query.text)) {
            return 1000;
        }
        if (matches(query.fullPattern, termLower)) {
            return 900;
        }
        if (matches(query.wordPattern, termLower)) {
            return 850;
        }
        Pattern pattern = query.phrasePattern;
        if (pattern != null && matches(pattern, termLower)) {
            return 840;
        }
        if (query.tokens.size() > 1) {
            if (matchesAll(query.tokenPatterns, termLower)) {
                return 800;
            }
            if (matchesAll(query.tokenVariantPatterns, termLower)) {
                return 750;
            }
        } else {
            if (matches(query.tokenVariantPatterns.get(0), termLower)) {
                return 750;
            }
        }
        if (matches(query.wordPattern, meaning)) {
            return 700;
        }
        if (matches(query.wordPattern, altTerm)) {
            return 680;
        }
        if (query.tokens.size() > 1 && matchesAll(query.tokenPatterns, meaning)) {
            return 650;
        }
        List<String[]> examples = item.examples();
        if (anyFieldMatches(examples, 3, query.wordPattern)) {
            return 500;
        }
        if (query.hasCjk) {
            for (Pattern vpat : query.variantPatterns) {
                if (anyFieldMatches(examples, 0, vpat) || anyFieldMatches(examples, 1, vpat)) {
                    return 480;
                }
            }
        } else {
            Pattern py = query.pinyinMatcher;
            if (py != null && anyFieldMatches(examples, 2, py)) {
                return 460;
            }
        }
        List<String[]> sourceTexts = item.sourceTexts();
        if (anyFieldMatches(sourceTexts, 0, query.wordPattern) || anyFieldMatches(sourceTexts, 1, query.wordPattern)) {
            return 400;
        }
        List<String[]> relatedTexts = item.relatedTexts();
        if (anyFieldMatches(relatedTexts, 0, query.wordPattern)) {
            return 400;
        }
        if (query.hasCjk) {
            for (Pattern vpat2 : query.variantPatterns) {
                if (anyFieldMatches(relatedTexts, 1, vpat2) || anyFieldMatches(relatedTexts, 2, vpat2)) {
                    return 400;
                }
            }
        }
        return 0;
    }

    static String removeAccents(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("[\\u0300-\\u036f]", "");
    }

    static List<String> tokenize(String normalizedQuery) {
        List<String> tokens = new ArrayList<String>();
        for (String part : whitespacePattern.split(normalizedQuery)) {
            String trimmed = trimSpaces(part);
            if (!trimmed.isEmpty()) {
                tokens.add(trimmed);
            }
        }
        return tokens;
    }

    // Banded Levenshtein check: true if the edit distance is at most maxDistance.
    static boolean withinEditDistance(String source, String target, int maxDistance) {
        int previous;
        int m = source.length();
        int n = target.length();
        if (Math.abs(m - n) > maxDistance) {
            return false;
        }
        if (m == 0) {
            return n <= maxDistance;
        }
        if (n == 0) {
            return m <= maxDistance;
        }
        int[] dp = new int[n + 1];
        for (int j = 0; j <= n; ++j) {
            dp[j] = j;
        }
        for (int i = 1; i <= m; ++i) {
            int[] next = new int[n + 1];
            next[0] = i;
            int rowMin = next[0];
            int from = Math.max(1, i - maxDistance);
            int to = Math.min(n, i + maxDistance);
            for (int j2 = 1; j2 <= n; ++j2) {
                if (j2 < from || j2 > to) {
                    next[j2] = maxDistance + 1;
                } else {
                    int v = dp[j2] + 1;
                    if ((previous = next[j2 - 1] + 1) < v) {
                        v = previous;
                    }
                    if ((previous = dp[j2 - 1] + (source.charAt(i - 1) == target.charAt(j2 - 1) ? 0 : 1)) < v) {
                        v = previous;
                    }
                    next[j2] = v;
                    if (v < rowMin) {
                        rowMin = v;
                    }
                }
            }
            if (rowMin > maxDistance) {
                return false;
            }
            dp = next;
        }
        return dp[n] <= maxDistance;
    }

    private static boolean matchesAll(List<Pattern> patterns, String value) {
        for (Pattern pattern : patterns) {
            if (matches(pattern, value)) continue;
            return false;
        }
        return true;
    }

    static String prefixPattern(String value) {
        String escaped = WordSearch.escapeRegex(value);
        if (!WordSearch.containsCjk(value)) {
            return "^" + escaped + "(?![A-Za-z0-9])";
        }
        return "^" + escaped;
    }

    private static boolean anyFieldMatches(List<String[]> fields, int index, Pattern pattern) {
        if (fields == null) {
            return false;
        }
        for (String[] fieldSet : fields) {
            if (fieldSet == null || fieldSet.length <= index || !WordSearch.matches(pattern, fieldSet[index])) continue;
            return true;
        }
        return false;
    }

    static String asciiLower(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                c = (char)(c + 32);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static String wordPattern(String value) {
        String escaped = WordSearch.escapeRegex(value);
        if (WordSearch.containsCjk(value)) {
            return escaped;
        }
        return "(?<![A-Za-z0-9])" + escaped + "(?![A-Za-z0-9])";
    }

    public static Query buildQuery(String rawQuery, ScriptConverter converter) {
        String normalized = WordSearch.normalizeQuery(rawQuery);
        if (normalized.isEmpty()) {
            return null;
        }
        List<String> tokens = WordSearch.tokenize(normalized);
        if (tokens.size() > 8) {
            tokens = new ArrayList<String>(tokens.subList(0, 8));
        }
        ArrayList<String> latinWords = new ArrayList<String>();
        boolean hasCjk = false;
        for (String token : tokens) {
            if (WordSearch.containsCjk(token)) {
                hasCjk = true;
                continue;
            }
            latinWords.add(token);
        }
        ArrayList<List<String>> tokenVariants = new ArrayList<List<String>>();
        for (String token : tokens) {
            tokenVariants.add(WordSearch.pluralVariants(token));
        }
        LinkedHashSet<String> phraseSet = new LinkedHashSet<String>();
        phraseSet.add(normalized);
        for (List<String> combo : WordSearch.cartesianProduct(tokenVariants)) {
            phraseSet.add(WordSearch.joinWords(combo));
        }
        List<String> queryVariants = hasCjk && converter != null ? converter.variants(normalized) : Collections.singletonList(normalized);
        String pinyinText = latinWords.isEmpty() ? null : WordSearch.pinyinPattern(normalized);
        if (pinyinText != null && pinyinText.isEmpty()) {
            pinyinText = null;
        }
        return new Query(normalized, tokens, latinWords, hasCjk, queryVariants, tokenVariants, new ArrayList<String>(phraseSet), pinyinText);
    }

    static String normalizeKey(String value) {
        return WordSearch.trimSpaces(WordSearch.nullToEmpty(value)).toLowerCase(Locale.ROOT).replaceAll("[\\s-]+", " ");
    }

    static List<List<String>> cartesianProduct(List<List<String>> lists) {
        ArrayList<List<String>> result = new ArrayList<List<String>>();
        result.add(new ArrayList<String>());
        for (List<String> values : lists) {
            ArrayList<List<String>> next = new ArrayList<List<String>>();
            for (List<String> prefix : result) {
                for (String value : values) {
                    ArrayList<String> combo = new ArrayList<String>(prefix);
                    combo.add(value);
                    next.add(combo);
                }
            }
            if (next.size() > 32) {
                next = new ArrayList<List<String>>(next.subList(0, 32));
            }
            result = next;
        }
        return result;
    }

    static String escapeRegex(String value) {
        String special = ".*+?^${}()|[]\\";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (special.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static boolean matches(Pattern pattern, String value) {
        return pattern.matcher(WordSearch.nullToEmpty(value)).find();
    }

    public static boolean isFuzzyCandidate(Query query) {
        return !query.hasCjk && query.latinWords.size() >= 1 && query.latinWords.size() <= 3 && query.text.length() >= 4;
    }

    public static int fuzzyScore(String titleValue, Query query) {
        String title = removeAccents(WordSearch.nullToEmpty(titleValue).toLowerCase(Locale.ROOT));
        if (title.isEmpty()) {
            return 0;
        }
        List<String> words = new ArrayList<String>();
        for (String word : nonWordPattern.split(title)) {
            if (word.isEmpty()) continue;
            words.add(word);
        }
        if (words.isEmpty()) {
            return 0;
        }
        int best = 0;
        for (String latin : query.latinWords) {
            String token = removeAccents(latin);
            if (token.length() < 3) continue;
            int tolerance = fuzzyTolerance(token.length());
            for (String word : words) {
                if (word.startsWith(token)) {
                    best = Math.max(best, 200);
                    continue;
                }
                if (tolerance >= 1 && withinEditDistance(token, word, 1)) {
                    best = Math.max(best, 150);
                    continue;
                }
                if (tolerance < 2 || !withinEditDistance(token, word, 2)) continue;
                best = Math.max(best, 100);
            }
        }
        return best;
    }

    static int fuzzyTolerance(int length) {
        if (length <= 3) {
            return 0;
        }
        if (length <= 6) {
            return 1;
        }
        return 2;
    }

    static boolean containsCjk(String value) {
        int cp;
        for (int i = 0; i < value.length(); i += Character.charCount(cp)) {
            cp = value.codePointAt(i);
            if (cp < 13312 || cp > 19903) {
                if (cp < 19968 || cp > 40959) {
                    if (cp < 63744 || cp > 64255) {
                        if (cp < 131072) continue;
                        if (cp <= 173791) {
                            return true;
                        }
                        continue;
                    }
                    return true;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String joinWords(List<String> tokens) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.size(); ++i) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(tokens.get(i));
        }
        return sb.toString();
    }

    static String trimSpaces(String value) {
        int end;
        int start = 0;
        for (end = value.length(); start < end && WordSearch.isSpace(value.charAt(start)); ++start) {
        }
        while (end > start && WordSearch.isSpace(value.charAt(end - 1))) {
            --end;
        }
        return value.substring(start, end);
    }

    static String dedupKey(SearchItem item) {
        String title = item.title();
        if (title == null || title.isEmpty()) {
            return WordSearch.nullToEmpty(item.altTitle());
        }
        return title;
    }

    public static <D extends SearchItem> List<D> rankAll(List<D> items) {
        List<ScoredItem<D>> wrapped = new ArrayList<ScoredItem<D>>();
        int idx = 0;
        for (D item : items) {
            wrapped.add(new ScoredItem<D>(item, 0, idx++));
        }
        Collections.sort(wrapped, WordSearch.<D>popularityComparator());
        HashSet<String> seen = new HashSet<String>();
        ArrayList<ScoredItem<D>> deduped = new ArrayList<ScoredItem<D>>();
        for (ScoredItem<D> w : wrapped) {
            if (!seen.add(WordSearch.dedupKey(w.item))) continue;
            deduped.add(w);
        }
        Collections.sort(deduped, new Comparator<ScoredItem<D>>(){

            @Override
            public int compare(ScoredItem<D> a, ScoredItem<D> b) {
                int c = Long.compare(b.item.popularity(), a.item.popularity());
                return c == 0 ? WordSearch.dedupKey(a.item).compareTo(WordSearch.dedupKey(b.item)) : c;
            }
        });
        ArrayList<D> result = new ArrayList<D>();
        for (ScoredItem<D> w : deduped) {
            result.add(w.item);
        }
        return result;
    }

    public static boolean containsNormalized(String term, List<String> termVariants) {
        if (termVariants == null || termVariants.isEmpty()) {
            return true;
        }
        String key = WordSearch.normalizeKey(term);
        if (key.isEmpty()) {
            return false;
        }
        for (String value : termVariants) {
            if (!WordSearch.normalizeKey(value).equals(key)) continue;
            return true;
        }
        return false;
    }

    static String normalizeQuery(String rawQuery) {
        String value = WordSearch.trimSpaces(rawQuery == null ? "" : rawQuery).toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return "";
        }
        if (value.length() > 100) {
            value = value.substring(0, 100);
        }
        for (String phrase : questionPhrases) {
            value = Pattern.compile("(?<![\\p{L}\\p{N}])" + WordSearch.escapeRegex(phrase) + "(?![\\p{L}\\p{N}])", 66).matcher(value).replaceAll(" ");
        }
        value = whitespacePattern.matcher(value).replaceAll(" ");
        return WordSearch.trimSpaces(value);
    }

    static String pinyinPattern(String queryText) {
        int i;
        String lowered = removeAccents(queryText.toLowerCase(Locale.ROOT));
        String stripped = WordSearch.trimSpaces(lowered.replaceAll("[0-9]", ""));
        StringBuilder sb = new StringBuilder();
        for (i = 0; i < stripped.length(); ++i) {
            String marks;
            char c = stripped.charAt(i);
            if ((marks = toneMarks.get(Character.valueOf(c))) != null) {
                sb.append('[').append(marks).append(']');
                continue;
            }
            if (WordSearch.isSpace(c)) {
                sb.append("\\s*");
                continue;
            }
            sb.append(WordSearch.escapeRegex(String.valueOf(c)));
        }
        return sb.toString();
    }

    static List<String> pluralVariants(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        if (WordSearch.containsCjk(word)) {
            return Collections.singletonList(word);
        }
        if (digitPattern.matcher(lower).find()) {
            return Collections.singletonList(word);
        }
        if (nonPluralWords.contains(lower)) {
            return Collections.singletonList(word);
        }
        if (irregularPlurals.containsKey(lower)) {
            return Arrays.asList(word, irregularPlurals.get(lower));
        }
        LinkedHashSet<String> forms = new LinkedHashSet<String>();
        forms.add(word);
        if (lower.endsWith("s")) {
            if (lower.length() < 4) {
                return Collections.singletonList(word);
            }
            if (lower.matches(".*(ss|us|is|as|os)$")) {
                return Collections.singletonList(word);
            }
            if (lower.matches(".*(ches|shes|xes|zes|ses)$")) {
                forms.add(lower.substring(0, lower.length() - 2));
            } else if (lower.matches(".*[^aeiou]ies$")) {
                forms.add(lower.substring(0, lower.length() - 3) + "y");
            } else if (lower.endsWith("ves")) {
                forms.add(lower.substring(0, lower.length() - 3) + "f");
                forms.add(lower.substring(0, lower.length() - 3) + "fe");
            } else {
                forms.add(lower.substring(0, lower.length() - 1));
            }
        } else if (lower.matches(".*[^aeiou]y$")) {
            forms.add(lower.substring(0, lower.length() - 1) + "ies");
        } else if (lower.matches(".*(s|sh|ch|x|z)$")) {
            forms.add(lower + "es");
        } else {
            forms.add(lower + "s");
        }
        return new ArrayList<String>(forms);
    }

    private static <D extends SearchItem> Comparator<ScoredItem<D>> popularityComparator() {
        return new Comparator<ScoredItem<D>>(){

            @Override
            public int compare(ScoredItem<D> a, ScoredItem<D> b) {
                int c = Long.compare(b.item.popularity(), a.item.popularity());
                return c == 0 ? Integer.compare(a.index, b.index) : c;
            }
        };
    }

    public static <D extends SearchItem> List<D> search(List<D> items, String rawQuery, ScriptConverter converter) {
        Query query = WordSearch.buildQuery(rawQuery, converter);
        if (query == null) {
            return WordSearch.rankAll(items);
        }
        ArrayList<ScoredItem<D>> scoredItems = new ArrayList<ScoredItem<D>>();
        ArrayList<ScoredItem<D>> unmatched = new ArrayList<ScoredItem<D>>();
        int idx = 0;
        for (D item : items) {
            int score = WordSearch.score(item, query);
            ScoredItem<D> wrapped = new ScoredItem<D>(item, score, idx++);
            if (score > 0) {
                scoredItems.add(wrapped);
                continue;
            }
            unmatched.add(wrapped);
        }
        final Comparator<ScoredItem<D>> popularity = WordSearch.popularityComparator();
        Collections.sort(scoredItems, new Comparator<ScoredItem<D>>(){

            @Override
            public int compare(ScoredItem<D> a, ScoredItem<D> b) {
                int c = Integer.compare(b.score, a.score);
                return c == 0 ? popularity.compare(a, b) : c;
            }
        });
        List<ScoredItem<D>> precise = scoredItems.size() > 4000 ? new ArrayList<ScoredItem<D>>(scoredItems.subList(0, 4000)) : scoredItems;
        HashSet<String> seenKeys = new HashSet<String>();
        ArrayList<D> result = new ArrayList<D>();
        for (ScoredItem<D> w : precise) {
            String key = WordSearch.dedupKey(w.item);
            if (key.isEmpty() || !seenKeys.add(key)) continue;
            result.add(w.item);
        }
        // Few exact hits: fill up with typo-tolerant matches from the unmatched items.
        if (WordSearch.isFuzzyCandidate(query) && result.size() < 20) {
            ArrayList<ScoredItem<D>> fuzziest = new ArrayList<ScoredItem<D>>();
            int scanned = 0;
            for (ScoredItem<D> wrappedFuzz : unmatched) {
                if (scanned++ >= 6000) break;
                String key = WordSearch.dedupKey(wrappedFuzz.item);
                if (key.isEmpty() || seenKeys.contains(key)) continue;
                int fs = WordSearch.fuzzyScore(wrappedFuzz.item.term(), query);
                if (fs > 0) {
                    fuzziest.add(new ScoredItem<D>(wrappedFuzz.item, fs, wrappedFuzz.index));
                    if (fuzziest.size() >= 200) break;
                }
            }
            Collections.sort(fuzziest, new Comparator<ScoredItem<D>>(){

                @Override
                public int compare(ScoredItem<D> a, ScoredItem<D> b) {
                    return Integer.compare(b.score, a.score);
                }
            });
            for (ScoredItem<D> curFuzz : fuzziest) {
                if (!seenKeys.add(WordSearch.dedupKey(curFuzz.item))) continue;
                result.add(curFuzz.item);
                if (result.size() >= 60) break;
            }
        }
        return result;
    }

    static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\u000b' || c == '\f' || c == '\r' || c == '\u00a0' || c == '\u1680' || c >= '\u2000' && c <= '\u200a' || c == '\u2028' || c == '\u2029' || c == '\u202f' || c == '\u205f' || c == '\u3000' || c == '\ufeff';
    }

    static {
        WordSearch.toneMarks.put(Character.valueOf('a'), "a\u0101\u00e1\u01ce\u00e0\u0103");
        WordSearch.toneMarks.put(Character.valueOf('e'), "e\u0113\u00e9\u011b\u00e8\u0115");
        WordSearch.toneMarks.put(Character.valueOf('i'), "i\u012b\u00ed\u01d0\u00ec\u012d");
        WordSearch.toneMarks.put(Character.valueOf('o'), "o\u014d\u00f3\u01d2\u00f2\u014f");
        WordSearch.toneMarks.put(Character.valueOf('u'), "u\u016b\u00fa\u01d4\u00f9\u016d");
        WordSearch.toneMarks.put(Character.valueOf('v'), "\u00fc\u01d6\u01d8\u01da\u01dcu");
        String[][] pairs = new String[][]{{"child", "children"}, {"children", "child"}, {"person", "people"}, {"people", "person"}, {"man", "men"}, {"men", "man"}, {"woman", "women"}, {"women", "woman"}, {"foot", "feet"}, {"feet", "foot"}, {"tooth", "teeth"}, {"teeth", "tooth"}, {"mouse", "mice"}, {"mice", "mouse"}, {"goose", "geese"}, {"geese", "goose"}, {"life", "lives"}, {"lives", "life"}, {"knife", "knives"}, {"knives", "knife"}, {"wife", "wives"}, {"wives", "wife"}};
        for (String[] pair : pairs) {
            irregularPlurals.put(pair[0], pair[1]);
        }
    }

    public static interface SearchItem {
        public String term();

        public String altTerm();

        public String title();

        public String altTitle();

        public String meaning();

        public long popularity();

        public List<String[]> examples();

        public List<String[]> sourceTexts();

        public List<String[]> relatedTexts();
    }

    public static final class Query {
        public final String text;
        public final List<String> tokens;
        public final List<String> latinWords;
        public final boolean hasCjk;
        public final List<String> queryVariants;
        public final List<List<String>> tokenVariants;
        public final List<String> phrases;
        public final String pinyinText;
        final Pattern fullPattern;
        final Pattern wordPattern;
        final Pattern phrasePattern;
        final List<Pattern> tokenPatterns;
        final List<Pattern> tokenVariantPatterns;
        final List<Pattern> variantPatterns;
        final Pattern pinyinMatcher;

        Query(String text, List<String> tokens, List<String> latinWords, boolean hasCjk, List<String> queryVariants, List<List<String>> tokenVariants, List<String> phrases, String pinyinText) {
            this.text = text;
            this.tokens = tokens;
            this.latinWords = latinWords;
            this.hasCjk = hasCjk;
            this.queryVariants = queryVariants;
            this.tokenVariants = tokenVariants;
            this.phrases = phrases;
            this.pinyinText = pinyinText;
            this.fullPattern = Query.compile(WordSearch.prefixPattern(text));
            if (queryVariants.size() > 1) {
                StringBuilder group = new StringBuilder("(?:");
                for (int i = 0; i < queryVariants.size(); ++i) {
                    if (i > 0) {
                        group.append('|');
                    }
                    group.append(WordSearch.wordPattern(queryVariants.get(i)));
                }
                group.append(')');
                this.wordPattern = Query.compile(group.toString());
            } else {
                this.wordPattern = Query.compile(WordSearch.wordPattern(text));
            }
            if (tokens.size() > 1 && phrases.size() > 1) {
                StringBuilder group = new StringBuilder("(?:");
                for (int i = 0; i < phrases.size(); ++i) {
                    if (i > 0) {
                        group.append('|');
                    }
                    group.append(WordSearch.wordPattern(phrases.get(i)));
                }
                group.append(')');
                this.phrasePattern = Query.compile(group.toString());
            } else {
                this.phrasePattern = null;
            }
            this.tokenPatterns = new ArrayList<Pattern>();
            for (String token : tokens) {
                this.tokenPatterns.add(Query.compile(WordSearch.wordPattern(token)));
            }
            this.tokenVariantPatterns = new ArrayList<Pattern>();
            for (List<String> variants : tokenVariants) {
                StringBuilder group = new StringBuilder("(?:");
                for (int i = 0; i < variants.size(); ++i) {
                    if (i > 0) {
                        group.append('|');
                    }
                    group.append(WordSearch.wordPattern(variants.get(i)));
                }
                group.append(')');
                this.tokenVariantPatterns.add(Query.compile(group.toString()));
            }
            this.variantPatterns = new ArrayList<Pattern>();
            if (hasCjk) {
                for (String variant : queryVariants) {
                    this.variantPatterns.add(Query.compile(WordSearch.escapeRegex(variant)));
                }
            }
            this.pinyinMatcher = hasCjk || pinyinText == null ? null : Query.compile("^" + pinyinText);
        }

        private static Pattern compile(String pattern) {
            return Pattern.compile(pattern, 66);
        }
    }

    public static final class ScriptConverter {
        private final Map<Integer, Integer> primaryMap;
        private final Map<Integer, Integer> secondaryMap;

        public ScriptConverter(Map<Integer, Integer> primaryMap, Map<Integer, Integer> secondaryMap) {
            this.primaryMap = primaryMap == null ? Collections.<Integer, Integer>emptyMap() : primaryMap;
            this.secondaryMap = secondaryMap == null ? Collections.<Integer, Integer>emptyMap() : secondaryMap;
        }

        private static Map<Integer, Integer> toCodePointMap(Map<String, String> raw) {
            HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
            if (raw == null) {
                return map;
            }
            for (Map.Entry<String, String> e : raw.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                if (key == null || value == null || key.isEmpty() || value.isEmpty()) continue;
                map.put(key.codePointAt(0), value.codePointAt(0));
            }
            return map;
        }

        // Returns the mapped text, or null when no code point was changed.
        private static String applyMap(Map<Integer, Integer> mapping, String text) {
            StringBuilder sb = new StringBuilder();
            boolean changed = false;
            int cp;
            for (int i = 0; i < text.length(); i += Character.charCount(cp)) {
                cp = text.codePointAt(i);
                Integer mapped = mapping.get(cp);
                if (mapped != null) {
                    sb.appendCodePoint(mapped);
                    changed = true;
                    continue;
                }
                sb.appendCodePoint(cp);
            }
            return changed ? sb.toString() : null;
        }

        public static ScriptConverter of(Map<String, String> primaryMap, Map<String, String> secondaryMap) {
            return new ScriptConverter(ScriptConverter.toCodePointMap(primaryMap), ScriptConverter.toCodePointMap(secondaryMap));
        }

        public List<String> variants(String text) {
            ArrayList<String> out = new ArrayList<String>();
            out.add(text);
            String p = this.convertPrimary(text);
            if (p != null && !out.contains(p)) {
                out.add(p);
            }
            String s = this.convertSecondary(text);
            if (s != null && !out.contains(s)) {
                out.add(s);
            }
            return out;
        }

        public String convertPrimary(String text) {
            return ScriptConverter.applyMap(this.primaryMap, text);
        }

        public String convertSecondary(String text) {
            return ScriptConverter.applyMap(this.secondaryMap, text);
        }
    }

    private static final class ScoredItem<D extends SearchItem> {
        final D item;
        final int score;
        final int index;

        ScoredItem(D item, int score, int index) {
            this.item = item;
            this.score = score;
            this.index = index;
        }
    }
}
