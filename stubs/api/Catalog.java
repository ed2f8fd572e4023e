// Stand-in for the app's web API and content hosts (not the real service): the lessons, courses
// and dictionary it makes itself, each account's lesson state, and the content store and web-app
// paths (content probes, gamelets, recaps, populate maps, the offline dictionary manifest).
package api;

import static api.ApiStandIn.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import api.Accounts.User;
import api.ApiStandIn.Halt;
import api.ApiStandIn.Req;
import api.ApiStandIn.Res;

final class Catalog {

    // simplified|traditional|pinyin|English|HSK level; a word's id is its line number.
    private static final String[] WORDS = {
            "你好|你好|ni3 hao3|hello|1", "我|我|wo3|I; me|1", "叫|叫|jiao4|to be called|1",
            "名字|名字|ming2 zi5|name|1", "什么|什麼|shen2 me5|what|1", "你|你|ni3|you|1",
            "很|很|hen3|very|1", "高兴|高興|gao1 xing4|happy; glad|1", "认识|認識|ren4 shi5|to know (someone)|1",
            "咖啡|咖啡|ka1 fei1|coffee|2", "要|要|yao4|to want|2", "一杯|一杯|yi1 bei1|a cup of|1",
            "好的|好的|hao3 de5|OK; sure|1", "三十|三十|san1 shi2|thirty|1", "块|塊|kuai4|kuai (unit of money)|1",
            "谢谢|謝謝|xie4 xie5|thank you|1", "请问|請問|qing3 wen4|excuse me (may I ask)|2", "机场|機場|ji1 chang3|airport|2",
            "换乘|換乘|huan4 cheng2|to transfer (transport)|5", "下|下|xia4|next; below|1", "站|站|zhan4|station; stop|3",
            "出口|出口|chu1 kou3|exit|3", "方向|方向|fang1 xiang4|direction|4", "这个|這個|zhe4 ge5|this|1",
            "周末|週末|zhou1 mo4|weekend|3", "打算|打算|da3 suan4|to plan|3", "如果|如果|ru2 guo3|if|3",
            "天气|天氣|tian1 qi4|weather|1", "我们|我們|wo3 men5|we; us|1", "爬山|爬山|pa2 shan1|to hike; to climb a mountain|3",
            "预报|預報|yu4 bao4|forecast|5", "星期六|星期六|xing1 qi1 liu4|Saturday|1", "雨|雨|yu3|rain|1",
            "介绍|介紹|jie4 shao4|to introduce|2", "工作|工作|gong1 zuo4|work; job|1", "经验|經驗|jing1 yan4|experience|4",
            "负责|負責|fu4 ze2|to be responsible for|4", "团队|團隊|tuan2 dui4|team|5", "最|最|zui4|most|2",
            "优势|優勢|you1 shi4|strength; advantage|5", "面试|面試|mian4 shi4|interview|5", "经济|經濟|jing1 ji4|economy|4",
            "增长|增長|zeng1 zhang3|growth; to grow|4", "预测|預測|yu4 ce4|to forecast; prediction|5", "慢|慢|man4|slow|2",
            "政府|政府|zheng4 fu3|government|5", "政策|政策|zheng4 ce4|policy|5", "新|新|xin1|new|2",
            "可能|可能|ke3 neng2|maybe; possible|2", "鼓励|鼓勵|gu3 li4|to encourage|5", "消费|消費|xiao1 fei4|consumption; to consume|5",
            "今年|今年|jin1 nian2|this year|1", "好|好|hao3|good|1", "有|有|you3|to have; there is|1", "说|說|shuo1|to say|1",
    };

    // title | level | free | video | series | introduction | vocabulary | grammar name | grammar key | grammar text,
    // then the dialogue: simplified | traditional | pinyin | English, one line each.
    private static final String[][] LESSONS = {
            {"Saying Hello|Newbie|1|1|25|Meet someone new and tell them your name.|你好,我,叫,名字,什么,很,高兴,认识"
                    + "|Giving your name with 叫|叫|叫 links a person to a name: 我叫小王 is \"I'm called Xiao Wang\".",
                    "你好！我叫小王。你叫什么名字？|你好！我叫小王。你叫什麼名字？|Ni3 hao3! Wo3 jiao4 Xiao3 Wang2. Ni3 jiao4 shen2me5 ming2zi5?|Hello! I'm Xiao Wang. What's your name?",
                    "你好！我叫安娜。|你好！我叫安娜。|Ni3 hao3! Wo3 jiao4 An1na4.|Hello! I'm Anna.",
                    "很高兴认识你。|很高興認識你。|Hen3 gao1xing4 ren4shi5 ni3.|Nice to meet you."},
            {"Ordering Coffee|Elementary|1|0|25|Order a drink and pay for it.|咖啡,要,一杯,好的,三十,块,谢谢"
                    + "|Asking for things with 要|要|要 before a noun asks for it: 我要一杯咖啡.",
                    "你好，我要一杯咖啡。|你好，我要一杯咖啡。|Ni3 hao3, wo3 yao4 yi1 bei1 ka1fei1.|Hi, I'd like a cup of coffee.",
                    "好的，三十块。|好的，三十塊。|Hao3 de5, san1shi2 kuai4.|Sure, that's thirty kuai.",
                    "谢谢！|謝謝！|Xie4xie5!|Thanks!"},
            {"Taking the Subway|Pre Intermediate|0|1|12|Find your way through a subway station.|请问,机场,换乘,下,站,出口,方向"
                    + "|Asking where with 在|在|在 plus a place says where something happens: 在下一站换.",
                    "请问，去机场在哪儿换乘？|請問，去機場在哪兒換乘？|Qing3wen4, qu4 ji1chang3 zai4 nar3 huan4cheng2?|Excuse me, where do I change for the airport?",
                    "在下一站换二号线。|在下一站換二號線。|Zai4 xia4 yi2 zhan4 huan4 er4 hao4 xian4.|Change to Line 2 at the next stop.",
                    "出口在哪个方向？|出口在哪個方向？|Chu1kou3 zai4 na3ge5 fang1xiang4?|Which way is the exit?"},
            {"Weekend Plans|Intermediate|0|0|12|Talk about plans that depend on the weather.|周末,打算,如果,天气,我们,爬山,预报,星期六,雨"
                    + "|Conditions with 如果|如果|如果 opens a condition: 如果天气好，我们去爬山.",
                    "这个周末你打算做什么？|這個週末你打算做什麼？|Zhe4ge5 zhou1mo4 ni3 da3suan4 zuo4 shen2me5?|What are you planning this weekend?",
                    "如果天气好，我们去爬山。|如果天氣好，我們去爬山。|Ru2guo3 tian1qi4 hao3, wo3men5 qu4 pa2shan1.|If the weather is good, we'll go hiking.",
                    "天气预报说星期六有雨。|天氣預報說星期六有雨。|Tian1qi4 yu4bao4 shuo1 xing1qi1liu4 you3 yu3.|The forecast says it will rain on Saturday."},
            {"The Job Interview|Upper Intermediate|0|1|17|Present your experience in an interview.|介绍,工作,经验,负责,团队,最,优势,面试"
                    + "|Past experience with 过|过|过 after a verb marks something done before: 我负责过一个团队.",
                    "请介绍一下你的工作经验。|請介紹一下你的工作經驗。|Qing3 jie4shao4 yi2xia4 ni3 de5 gong1zuo4 jing1yan4.|Please tell us about your work experience.",
                    "我负责过一个十人的团队。|我負責過一個十人的團隊。|Wo3 fu4ze2 guo4 yi2 ge4 shi2 ren2 de5 tuan2dui4.|I've led a team of ten.",
                    "你最大的优势是什么？|你最大的優勢是什麼？|Ni3 zui4 da4 de5 you1shi4 shi4 shen2me5?|What is your greatest strength?"},
            {"Economic Outlook|Advanced|0|0|17|Discuss growth, forecasts and policy.|今年,经济,增长,预测,慢,政府,新,政策,可能,鼓励,消费"
                    + "|Comparing with 比|比|A 比 B + adjective compares two things: 比预测的慢.",
                    "今年的经济增长比预测的慢。|今年的經濟增長比預測的慢。|Jin1nian2 de5 jing1ji4 zeng1zhang3 bi3 yu4ce4 de5 man4.|Growth this year has been slower than forecast.",
                    "政府会出台新的政策吗？|政府會出台新的政策嗎？|Zheng4fu3 hui4 chu1tai2 xin1 de5 zheng4ce4 ma5?|Will the government bring in new policies?",
                    "可能会鼓励消费。|可能會鼓勵消費。|Ke3neng2 hui4 gu3li4 xiao1fei4.|It may encourage consumption."},
    };

    // title | level | introduction | lesson numbers
    private static final String[] COURSES = {
            "First Steps|Newbie|Your first conversations in Mandarin.|1,2",
            "Getting Around Town|Elementary|Cafés, subways and weekend plans.|2,3,4",
            "Chinese at Work|Upper Intermediate|Interviews and the news at work.|5,6",
    };

    static final String[] LEVEL_NAMES = {"Newbie", "Elementary", "Pre Intermediate", "Intermediate", "Upper Intermediate", "Advanced"};
    private static final int[] LEVEL_API_INTS = {34, 35, 180, 36, 37, 38};
    private static final int PAGE = 16;

    static final class Word {
        int id;
        String s, t, p, en;
        int hsk;
    }

    static final class Line {
        String s, t, p, en, audio;
    }

    static final class Lesson {
        int n;
        String id, v3, slug, hash, title, intro, level, series, grammarName, grammarKey, grammarText;
        boolean free, video;
        long published;
        final List<Word> vocab = new ArrayList<>();
        final List<Line> dialogue = new ArrayList<>();
    }

    static final class Course {
        int id;
        String title, level, intro;
        long published;
        final List<Lesson> lessons = new ArrayList<>();
    }

    static final class State {
        boolean bookmark, studied;
        int progress;
        String track = "";
        long duration, updatedAt;
    }

    private final ApiStandIn server;
    final List<Word> words = new ArrayList<>();
    final List<Lesson> lessons = new ArrayList<>();
    final List<Course> courses = new ArrayList<>();
    private final Map<Long, Map<Lesson, State>> states = new HashMap<>();
    private final Map<Long, Set<Integer>> savedCourses = new HashMap<>();
    /** The content store: key to bytes, in key order as a bucket lists them. */
    final TreeMap<String, byte[]> store = new TreeMap<>();

    Catalog(ApiStandIn server) {
        this.server = server;
        for (String w : WORDS) {
            String[] f = w.split("\\|");
            Word word = new Word();
            word.id = words.size() + 1;
            word.s = f[0];
            word.t = f[1];
            word.p = f[2];
            word.en = f[3];
            word.hsk = Integer.parseInt(f[4]);
            words.add(word);
        }
        long week = 7L * 86_400_000L, start = 1704067200000L; // 2024-01-01, one lesson a week
        for (String[] rows : LESSONS) {
            String[] f = rows[0].split("\\|");
            Lesson l = new Lesson();
            l.n = lessons.size() + 1;
            l.id = String.valueOf(20000 + l.n);
            l.v3 = String.format(Locale.ROOT, "%04d", 100 + l.n);
            l.title = f[0];
            l.slug = f[0].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
            l.hash = Accounts.sha256Hex(l.slug.getBytes(StandardCharsets.UTF_8)).substring(0, 10);
            l.level = f[1];
            l.free = f[2].equals("1");
            l.video = f[3].equals("1");
            l.series = f[4];
            l.intro = f[5];
            for (String s : f[6].split(",")) l.vocab.add(word(s));
            l.grammarName = f[7];
            l.grammarKey = f[8];
            l.grammarText = f[9];
            l.published = start + l.n * week;
            for (int i = 1; i < rows.length; i++) {
                String[] d = rows[i].split("\\|");
                Line line = new Line();
                line.s = d[0];
                line.t = d[1];
                line.p = d[2];
                line.en = d[3];
                line.audio = "dialogue_" + l.v3 + "_" + i + ".mp3";
                l.dialogue.add(line);
            }
            lessons.add(l);
        }
        for (String c : COURSES) {
            String[] f = c.split("\\|");
            Course course = new Course();
            course.id = 300 + courses.size() + 1;
            course.title = f[0];
            course.level = f[1];
            course.intro = f[2];
            for (String n : f[3].split(",")) course.lessons.add(lessons.get(Integer.parseInt(n) - 1));
            course.published = course.lessons.get(course.lessons.size() - 1).published;
            courses.add(course);
        }
        fillStore();
    }

    Word word(String simplified) {
        for (Word w : words) if (w.s.equals(simplified)) return w;
        throw new IllegalArgumentException(simplified);
    }

    Word word(int id) {
        return id >= 1 && id <= words.size() ? words.get(id - 1) : null;
    }

    /** A lesson by id, v3 id (with or without leading zeros) or slug; null if unknown. */
    Lesson lesson(String key) {
        if (key == null) return null;
        String k = key.trim();
        for (Lesson l : lessons) {
            if (k.equals(l.id) || k.equals(l.slug) || k.equals(l.v3)) return l;
            if (k.matches("\\d{1,5}") && Integer.parseInt(k) == Integer.parseInt(l.v3)) return l;
        }
        return null;
    }

    private Lesson needLesson(Req r) {
        String key = r.param("id", r.param("slug", r.param("lessonId")));
        Lesson l = lesson(key);
        if (l == null) throw Halt.notFoundText("No lesson " + key);
        return l;
    }

    static String levelKey(String level) {
        return level.toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    State stateOf(User u, Lesson l, boolean create) {
        if (u == null || l == null) return null;
        Map<Lesson, State> m = states.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
        return create ? m.computeIfAbsent(l, k -> new State()) : m.get(l);
    }

    int premiumLessonsThisWeek(User u) {
        int n = 0;
        for (Map.Entry<Lesson, State> e : states.getOrDefault(u.id, Map.of()).entrySet()) {
            if (!e.getKey().free && e.getValue().updatedAt > System.currentTimeMillis() - 7L * 86_400_000L) n++;
        }
        return n;
    }

    private static String stamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // ----- JSON shapes -----

    String mediaBase(Lesson l) {
        return server.url(ApiStandIn.MEDIA) + l.id + "/" + l.hash + "/";
    }

    /** A LibraryLesson as the given account sees it (bookmark, studied, progress). */
    JsonObject lessonJson(Lesson l, User u) {
        State s = stateOf(u, l, false);
        String m = mediaBase(l);
        JsonObject sources = null;
        if (l.video) {
            sources = obj("hls", obj("simplified", m + "video_" + l.v3 + ".m3u8"), "mp4", obj("simplified", m + "video_" + l.v3 + ".mp4"));
        }
        return obj("id", l.id, "v3_id", l.v3, "title", l.title, "introduction", l.intro, "image", m + "cover_" + l.v3 + ".jpg",
                "video", l.video ? m + "video_" + l.v3 + ".mp4" : "", "slug", l.slug, "hash_code", l.hash, "level", l.level,
                "series_id", l.series, "publication_timestamp", stamp(l.published), "free", l.free ? 1 : 0,
                "bookmark", s != null && s.bookmark ? 1 : 0, "studied", s != null && s.studied ? 1 : 0,
                "progress", s == null ? 0 : s.progress, "track_type", s == null ? "" : s.track,
                "mp3_public", m + "lesson_" + l.v3 + ".mp3", "mp3_private", m + "lesson_" + l.v3 + "_pr.mp3",
                "mp3_dialogue", m + "dialogue_" + l.v3 + ".mp3", "dialogue_mp3", m + "dialogue_" + l.v3 + ".mp3",
                "mp3_thefix", m + "lesson_" + l.v3 + "_hq.mp3", "high_quality_mp3", m + "lesson_" + l.v3 + "_hq.mp3",
                "radio_quality_mp3", "lesson_" + l.v3 + "_radio.mp3", "review_mp3", m + "review_" + l.v3 + ".mp3",
                "sources", sources);
    }

    private JsonArray lessonList(List<Lesson> list, User u) {
        JsonArray a = new JsonArray();
        for (Lesson l : list) a.add(lessonJson(l, u));
        return a;
    }

    /** A dictionary word in the shape of the lesson vocabulary, deck words and sentence words. */
    JsonObject wordJson(Word w) {
        String audio = server.url(ApiStandIn.MEDIA) + "words/" + w.id + ".mp3";
        return obj("id", String.valueOf(w.id), "vcid", String.valueOf(100000 + w.id), "v3_id", firstLessonV3(w),
                "audio", audio, "audioUrlCN", audio, "source", w.s, "source_t", w.t, "target", w.en, "en", w.en,
                "pinyin", w.p, "hsk", String.valueOf(w.hsk), "user_vocabulary_id", String.valueOf(w.id));
    }

    private String firstLessonV3(Word w) {
        for (Lesson l : lessons) if (l.vocab.contains(w)) return l.v3;
        return "";
    }

    /** The dictionary words in a sentence, longest match first, left to right. */
    List<Word> wordsIn(String sentence) {
        List<Word> found = new ArrayList<>();
        for (int i = 0; i < sentence.length(); ) {
            Word best = null;
            for (Word w : words) {
                if ((sentence.startsWith(w.s, i) || sentence.startsWith(w.t, i)) && (best == null || w.s.length() > best.s.length())) best = w;
            }
            if (best != null && !found.contains(best)) found.add(best);
            i += best == null ? 1 : best.s.length();
        }
        return found;
    }

    private JsonArray sentenceWords(String sentence, Lesson l) {
        JsonArray a = new JsonArray();
        for (Word w : wordsIn(sentence)) {
            JsonObject o = wordJson(w);
            o.addProperty("audio", "vocab_" + w.id + ".mp3"); // under the lesson's folder
            a.add(o);
        }
        return a;
    }

    private List<Line> linesWith(String text) {
        List<Line> out = new ArrayList<>();
        for (Lesson l : lessons) for (Line line : l.dialogue) if (line.s.contains(text)) out.add(line);
        return out;
    }

    private Lesson lessonOf(Line line) {
        for (Lesson l : lessons) if (l.dialogue.contains(line)) return l;
        return null;
    }

    // ----- lessons -----

    Res introVideo(Req r) {
        return Res.ok(obj("video", server.url(ApiStandIn.MEDIA) + "intro/intro.m3u8"));
    }

    private List<Lesson> newestFirst() {
        List<Lesson> list = new ArrayList<>(lessons);
        list.sort(Comparator.comparingLong((Lesson l) -> l.published).reversed());
        return list;
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return list.subList(from, Math.max(from, Math.min(list.size(), from + Math.max(0, limit))));
    }

    Res latest(Req r) {
        User u = server.accounts.current(r);
        List<Lesson> all = newestFirst();
        return Res.ok(obj("lessons", lessonList(page(all, r.intParam("offset", 0), r.intParam("limit", 15)), u), "count", all.size()));
    }

    Res free(Req r) {
        User u = server.accounts.current(r);
        List<Lesson> free = new ArrayList<>();
        for (Lesson l : newestFirst()) if (l.free) free.add(l);
        return Res.ok(lessonList(page(free, 0, r.intParam("limit", 15)), u));
    }

    Res search(Req r) {
        User u = server.accounts.current(r);
        String query = r.param("query", "").trim().toLowerCase(Locale.ROOT);
        List<String> levels = new ArrayList<>();
        for (String level : r.params("level")) if (!level.equalsIgnoreCase("all") && !level.equalsIgnoreCase("any")) levels.add(level.toLowerCase(Locale.ROOT).replace('+', ' ').replace('-', ' '));
        List<String> filters = r.params("filter"), shows = r.params("show");
        boolean video = r.param("video", "").equals("video");
        List<Lesson> hits = new ArrayList<>();
        for (Lesson l : newestFirst()) {
            State s = stateOf(u, l, false);
            if (!query.isEmpty() && !matches(l, query)) continue;
            if (!levels.isEmpty() && !levels.contains(l.level.toLowerCase(Locale.ROOT))) continue;
            if (video && !l.video) continue;
            if (!shows.isEmpty() && !shows.contains(l.series)) continue;
            if (filters.contains("saved") && (s == null || !s.bookmark)) continue;
            if (filters.contains("studied") && (s == null || !s.studied)) continue;
            if (filters.contains("unstudied") && s != null && s.studied) continue;
            if (filters.contains("free") && !l.free) continue;
            hits.add(l);
        }
        return Res.ok(obj("lessons", lessonList(page(hits, r.intParam("offset", 0), PAGE), u), "count", hits.size()));
    }

    /** Every term of the query occurs in the lesson's title, introduction, level, words or dialogue. */
    private boolean matches(Lesson l, String query) {
        StringBuilder text = new StringBuilder(l.title + " " + l.intro + " " + l.level);
        for (Word w : l.vocab) text.append(' ').append(w.s).append(' ').append(w.t).append(' ').append(w.en).append(' ').append(plainPinyin(w.p));
        for (Line line : l.dialogue) text.append(' ').append(line.s).append(' ').append(line.t).append(' ').append(line.en);
        String hay = text.toString().toLowerCase(Locale.ROOT);
        for (String term : query.split("\\s+")) if (!hay.contains(term)) return false;
        return true;
    }

    static String plainPinyin(String p) {
        return Normalizer.normalize(p.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("[^a-z]", "");
    }

    /** By slug (LessonDetail) or by id (with "lessonInfo"); both shapes are in one answer. */
    Res details(Req r) {
        User u = server.accounts.current(r);
        Lesson l = needLesson(r);
        JsonObject o = lessonJson(l, u);
        o.add("lessonInfo", obj("id", l.v3, "title", l.title, "image", o.get("image"), "level", l.level,
                "mp3_public", o.get("mp3_public"), "mp3_private", o.get("mp3_private")));
        JsonArray related = new JsonArray();
        for (Lesson other : lessons) if (other != l && Math.abs(other.n - l.n) == 1) related.add(lessonJson(other, u));
        o.add("related", related);
        return Res.ok(o);
    }

    Res vocabulary(Req r) {
        Lesson l = needLesson(r);
        User u = server.accounts.current(r);
        JsonArray a = new JsonArray();
        for (Word w : l.vocab) {
            JsonObject o = wordJson(w);
            o.addProperty("audio", "vocab_" + w.id + ".mp3"); // under the lesson's folder
            o.addProperty("tag", l.title);
            String last = server.decks.lastTestDate(u, w);
            o.addProperty("last_test_date", last == null ? "" : last);
            a.add(o);
        }
        return Res.ok(a);
    }

    Res dialogue(Req r) {
        Lesson l = needLesson(r);
        JsonArray lines = new JsonArray();
        int i = 0;
        for (Line line : l.dialogue) {
            lines.add(obj("audio", line.audio, "source", line.s, "source_t", line.t, "target", line.en, "en", line.en,
                    "pinyin", line.p, "speaker", i++ % 2 == 0 ? "A" : "B", "sentence_words", sentenceWords(line.s, l)));
        }
        return Res.ok(obj("dialogue", lines, "speakers", List.of("A", "B")));
    }

    /** Each lesson word with the dialogue lines of any lesson that use it. */
    Res expansion(Req r) {
        Lesson l = needLesson(r);
        JsonArray a = new JsonArray();
        for (Word w : l.vocab) {
            JsonArray examples = new JsonArray();
            for (Line line : linesWith(w.s)) {
                examples.add(obj("audio", line.audio, "source", line.s, "source_t", line.t, "target", line.en,
                        "pinyin", line.p, "expansion_word", sentenceWords(line.s, lessonOf(line))));
            }
            if (examples.size() > 0) a.add(obj("phrase", w.s, "phraset", w.t, "examples", examples));
        }
        return Res.ok(a);
    }

    /** The lesson's grammar point with every dialogue line that shows it. */
    Res grammar(Req r) {
        Lesson l = needLesson(r);
        JsonArray examples = new JsonArray();
        for (Line line : linesWith(l.grammarKey)) {
            JsonObject sentence = obj("s", line.s, "t", line.t, "p", line.p, "en", line.en, "audio", line.audio);
            examples.add(obj("audio", line.audio, "en", line.en, "p", line.p, "s", line.s, "t", line.t, "target", line.en,
                    "sentence", List.of(sentence)));
        }
        JsonObject grammar = obj("id", 500 + l.n, "name", l.grammarName, "introduction", l.grammarText,
                "tree", l.grammarKey, "createdAt", stamp(l.published));
        JsonArray a = new JsonArray();
        a.add(obj("examples", examples, "grammar", grammar, "updatedAt", stamp(l.published)));
        return Res.ok(a);
    }

    Res flag(Req r, String which) {
        User u = server.accounts.needUser(r);
        Lesson l = needLesson(r);
        State s = stateOf(u, l, true);
        boolean on = r.boolParam(which);
        if (which.equals("bookmark")) s.bookmark = on; else s.studied = on;
        return Res.ok(obj("success", 1, "id", l.id, which, on ? 1 : 0));
    }

    Res progress(Req r) {
        User u = server.accounts.needUser(r);
        Lesson l = lesson(r.param("lessonId"));
        if (l == null) throw Halt.notFoundText("No lesson " + r.param("lessonId"));
        State s = stateOf(u, l, true);
        s.progress = Math.max(0, Math.min(100, r.intParam("progress", 0)));
        s.track = r.param("track", "");
        s.duration = Math.max(0, Long.parseLong(r.param("duration", "0").replaceAll("\\..*", "")));
        s.updatedAt = System.currentTimeMillis();
        return Res.ok(obj("success", 1, "lessonId", l.id, "progress", s.progress, "track", s.track));
    }

    Res gameletResult(Req r) {
        User u = server.accounts.needUser(r);
        Lesson l = lesson(r.param("lessonId"));
        if (l == null) throw Halt.notFoundText("No lesson " + r.param("lessonId"));
        int score = r.intParam("userScore", -1), total = r.intParam("totalScore", -1);
        if (score < 0 || total <= 0 || score > total) throw Halt.bad("INVALID_SCORE", "userScore must lie between 0 and totalScore");
        JsonObject body = r.body().deepCopy();
        body.addProperty("userId", u.id);
        server.accounts.received.computeIfAbsent("gamelet-result", k -> new ArrayList<>()).add(body);
        return Res.ok(obj("success", 1, "lessonId", l.id, "percent", score * 100 / total));
    }

    /** The account's lessons by last progress, newest first. */
    private List<Lesson> recent(User u, boolean unfinishedOnly) {
        List<Map.Entry<Lesson, State>> list = new ArrayList<>(states.getOrDefault(u.id, Map.of()).entrySet());
        list.removeIf(e -> e.getValue().updatedAt == 0 || unfinishedOnly && (e.getValue().progress <= 0 || e.getValue().progress >= 100));
        list.sort(Comparator.comparingLong((Map.Entry<Lesson, State> e) -> e.getValue().updatedAt).reversed());
        List<Lesson> out = new ArrayList<>();
        for (Map.Entry<Lesson, State> e : list) out.add(e.getKey());
        return out;
    }

    Res incomplete(Req r) {
        User u = server.accounts.needUser(r);
        return Res.ok(obj("incompleteLessons", lessonList(recent(u, true), u)));
    }

    Res history(Req r) {
        User u = server.accounts.needUser(r);
        List<Lesson> all = recent(u, false);
        return Res.ok(obj("lessons", lessonList(page(all, r.intParam("offset", 0), r.intParam("limit", 20)), u), "count", all.size()));
    }

    // ----- courses -----

    private JsonObject courseJson(Course c, User u, boolean withLessons) {
        boolean saved = u != null && savedCourses.getOrDefault(u.id, Set.of()).contains(c.id);
        JsonObject o = obj("course_id", c.id, "course_title", c.title, "course_introduction", c.intro,
                "course_image", "cover.png", "level", c.level, "count", c.lessons.size(), "saved", saved ? 1 : 0);
        if (withLessons) {
            o.addProperty("count", String.valueOf(c.lessons.size()));
            // Each entry carries its lesson under "lesson" too, as CoursesActivity reads it.
            JsonArray entries = new JsonArray();
            for (JsonElement e : lessonList(c.lessons, u)) {
                JsonObject entry = e.getAsJsonObject().deepCopy();
                entry.add("lesson", e);
                entries.add(entry);
            }
            o.add("lessons", entries);
        }
        return o;
    }

    Res courses(Req r, boolean latestOnly) {
        User u = server.accounts.current(r);
        List<Course> list = new ArrayList<>(courses);
        if (latestOnly) list.sort(Comparator.comparingLong((Course c) -> c.published).reversed());
        JsonArray a = new JsonArray();
        for (Course c : list) a.add(courseJson(c, u, false));
        return Res.ok(a);
    }

    /** keyword in title or introduction; categories are level numbers; studied "saved"/"true" keeps saved ones. */
    Res searchCourses(Req r) {
        User u = server.accounts.current(r);
        String keyword = r.param("keyword", "").trim().toLowerCase(Locale.ROOT);
        Set<String> categories = new HashSet<>();
        for (String c : r.param("categories", "").split(",")) if (!c.trim().isEmpty()) categories.add(c.trim());
        String studied = r.param("studied", "");
        boolean savedOnly = studied.equals("saved") || studied.equals("true");
        JsonArray a = new JsonArray();
        for (Course c : courses) {
            if (!keyword.isEmpty() && !(c.title + " " + c.intro).toLowerCase(Locale.ROOT).contains(keyword)) continue;
            int level = List.of(LEVEL_NAMES).indexOf(c.level);
            if (!categories.isEmpty() && !categories.contains(String.valueOf(LEVEL_API_INTS[Math.max(0, level)]))) continue;
            if (savedOnly && (u == null || !savedCourses.getOrDefault(u.id, Set.of()).contains(c.id))) continue;
            a.add(courseJson(c, u, false));
        }
        return Res.ok(a);
    }

    private Course needCourse(Req r) {
        int id = r.intParam("id", -1);
        for (Course c : courses) if (c.id == id) return c;
        throw Halt.notFoundText("No course " + r.param("id"));
    }

    Res viewCourse(Req r) {
        return Res.ok(courseJson(needCourse(r), server.accounts.current(r), true));
    }

    Res saveCourse(Req r) {
        User u = server.accounts.needAccount(r);
        Course c = needCourse(r);
        Set<Integer> saved = savedCourses.computeIfAbsent(u.id, k -> new HashSet<>());
        if (r.boolParam("saved")) saved.add(c.id); else saved.remove(c.id);
        return Res.ok(obj("success", 1, "id", c.id, "saved", saved.contains(c.id) ? 1 : 0));
    }

    // ----- dictionary -----

    /** Characters exact 100, pinyin exact 80, character prefix 60, English sense 50, contains 30, pinyin prefix 20. */
    private int rank(Word w, String q) {
        String lq = q.toLowerCase(Locale.ROOT), key = plainPinyin(q);
        if (w.s.equals(q) || w.t.equals(q)) return 100;
        if (!key.isEmpty() && plainPinyin(w.p).equals(key)) return 80;
        if (w.s.startsWith(q) || w.t.startsWith(q)) return 60;
        for (String sense : w.en.split(";")) if (sense.replaceAll("\\(.*?\\)", "").trim().replaceFirst("^to ", "").equals(lq.replaceFirst("^to ", ""))) return 50;
        if (w.s.contains(q) || w.t.contains(q) || w.en.toLowerCase(Locale.ROOT).contains(lq)) return 30;
        if (key.length() >= 2 && plainPinyin(w.p).startsWith(key)) return 20;
        return 0;
    }

    Res searchWords(Req r) {
        String q = r.param("query", "").trim();
        List<Word> hits = new ArrayList<>();
        if (!q.isEmpty()) for (Word w : words) if (rank(w, q) > 0) hits.add(w);
        hits.sort(Comparator.comparingInt((Word w) -> -rank(w, q)).thenComparingInt(w -> w.hsk));
        JsonArray results = new JsonArray();
        for (Word w : hits) {
            int lessonsWith = 0;
            for (Lesson l : lessons) if (l.vocab.contains(w)) lessonsWith++;
            results.add(obj("v3_id", firstLessonV3(w), "audio", server.url(ApiStandIn.MEDIA) + "words/" + w.id + ".mp3",
                    "pinyin", w.p, "source", w.s, "traditional", w.t, "simplified", w.s, "definition", w.en,
                    "num", lessonsWith, "id", String.valueOf(w.id), "hsk", String.valueOf(w.hsk),
                    "user_vocabulary_id", String.valueOf(w.id)));
        }
        return Res.ok(obj("success", 1, "error", "", "results", results, "count", results.size()));
    }

    Res wordDetail(Req r) {
        String q = r.param("word", r.param("query", "")).trim();
        Word exact = null;
        for (Word w : words) if (w.s.equals(q) || w.t.equals(q)) exact = w;
        if (exact == null) throw Halt.notFoundText("No entry for " + q);
        JsonArray compounds = new JsonArray(), related = new JsonArray(), lessonsWith = new JsonArray();
        for (Word w : words) {
            if (w == exact) continue;
            if (w.s.contains(exact.s)) compounds.add(definition(w));
            else for (char ch : exact.s.toCharArray()) if (w.s.indexOf(ch) >= 0) { related.add(definition(w)); break; }
        }
        for (Lesson l : lessons) {
            if (l.vocab.contains(exact)) lessonsWith.add(obj("lesson_v3id", l.v3, "lesson_title", l.title, "lesson_level", l.level,
                    "lesson_image", mediaBase(l) + "cover_" + l.v3 + ".jpg"));
        }
        JsonArray definitions = new JsonArray();
        definitions.add(definition(exact));
        return Res.ok(obj("audioUrl", server.url(ApiStandIn.MEDIA) + "words/" + exact.id + ".mp3", "compounds", compounds,
                "definition", definitions, "idioms", new JsonArray(), "lessons", lessonsWith, "related", related));
    }

    private static JsonObject definition(Word w) {
        return obj("definition", w.en, "pinyin", w.p, "simplified", w.s, "traditional", w.t);
    }

    // ----- the content store (a bucket listed S3-style) -----

    private void fillStore() {
        Media media = server.media;
        String content = server.url(ApiStandIn.CONTENT);
        for (Lesson l : lessons) {
            String p = l.v3;
            JsonObject doc = lessonJson(l, null);
            doc.add("dialogue", obj("lines", l.dialogue.size()));
            put(p + "/lesson/" + p + ".js", "LessonScript.define(" + doc + ");\n");
            put(p + "/assets/" + p + ".banner.1280x320.jpg", media.png(1280, 320, l.n));
            put(p + "/assets/" + p + ".banner.640x160.jpg", media.png(640, 160, l.n));
            put(p + "/assets/" + p + ".cover.600x600.jpg", media.png(600, 600, l.n));
            // A recap: its audio and three slides.
            put(p + "/recap/" + p + ".mp3", media.mp3());
            JsonArray slides = new JsonArray();
            for (int i = 1; i <= 3; i++) {
                put(p + "/recap/slide-" + i + ".png", media.png(320, 180, l.n * 10 + i));
                slides.add(obj("time", (i - 1) * 1000, "landscape", content + p + "/recap/slide-" + i + ".png", "portrait", content + p + "/recap/slide-" + i + ".png"));
            }
            put(p + "/recap/" + p + ".js", "LessonScript.define(" + obj("title", l.title, "audio", content + p + "/recap/" + p + ".mp3",
                    "numbered", true, "slides", slides) + ");\n");
            // A gamelet: one word question per lesson word, the options from the other words.
            JsonArray questions = new JsonArray();
            for (int i = 0; i < l.vocab.size(); i++) {
                Word w = l.vocab.get(i);
                List<String> options = new ArrayList<>();
                options.add(w.en);
                for (int k = 1; options.size() < 4 && k < l.vocab.size(); k++) options.add(l.vocab.get((i + k) % l.vocab.size()).en);
                java.util.Collections.rotate(options, i % options.size());
                JsonArray related = new JsonArray();
                for (Word o : words) {
                    if (o != w && o.s.indexOf(w.s.charAt(0)) >= 0 && related.size() < 3) related.add(obj("pinyin", o.p, "character", o.s, "en", o.en));
                }
                put(p + "/gamelet/audio/" + w.id + ".mp3", media.mp3());
                questions.add(obj("n", i + 1, "type", "word", "question", "What does this word mean?", "char", w.s,
                        "options", options, "answer", w.en, "pinyin", w.p, "meaning", w.en, "audio", obj("prompt", "audio/" + w.id + ".mp3"),
                        "related", related, "feedback", obj("correct", "Right!", "wrong", w.s + " means " + w.en)));
            }
            JsonArray bands = new JsonArray();
            bands.add(obj("min", 80, "heading", "Excellent", "message", "You know these words."));
            bands.add(obj("min", 50, "heading", "Good", "message", "A few more rounds and you have them."));
            bands.add(obj("min", 0, "heading", "Keep going", "message", "Listen to the lesson again, then retry."));
            put(p + "/gamelet/" + p + ".js", "Gamelet.define(" + obj("id", p, "format", llc.chinesepod.android.models.chinesepod.Gamelet.FORMAT, "version", 1,
                    "kind", "vocabulary", "level", l.level, "levelKey", levelKey(l.level), "title", "Words from " + l.title,
                    "source", obj("lesson", p, "title", l.title), "intro", obj("heading", l.title, "text", "Pick the meaning of each word."),
                    "rules", obj("hintDelayMs", 8000, "shuffle", true, "preloadAhead", 2), "questions", questions, "results", bands) + ");\n");
        }
    }

    private void put(String key, String text) {
        store.put(key, text.getBytes(StandardCharsets.UTF_8));
    }

    private void put(String key, byte[] bytes) {
        store.put(key, bytes);
    }

    /** GET with list-type=2 lists keys (prefix, delimiter, max-keys, continuation-token); otherwise fetches one key. */
    Res contentStore(Req r, String key) {
        // An empty key or any list-type value, including 1, gives the same version 2 style listing
        // here. S3 instead serves a version 1 listing, paged by marker, when list-type=2 is
        // absent.
        if (key.isEmpty() || r.param("list-type") != null) return listing(r);
        byte[] bytes = store.get(key);
        // S3's NoSuchKey error body also carries Message, Key and RequestId elements. This stub
        // returns only the Code element.
        if (bytes == null) return new Res(404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
        return Res.file(Media.typeOf(key), bytes);
    }

    private Res listing(Req r) {
        String prefix = r.param("prefix", ""), delimiter = r.param("delimiter", "");
        String after = r.param("continuation-token", r.param("start-after", ""));
        int max = Math.max(1, Math.min(1000, r.intParam("max-keys", 1000)));
        StringBuilder contents = new StringBuilder(), prefixes = new StringBuilder();
        Set<String> seen = new HashSet<>();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, byte[]> e : store.tailMap(prefix, true).entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(prefix)) break;
            if (!after.isEmpty() && k.compareTo(after) <= 0) continue;
            int cut = delimiter.isEmpty() ? -1 : k.indexOf(delimiter, prefix.length());
            String entry = cut < 0 ? k : k.substring(0, cut + delimiter.length());
            if (cut >= 0 && seen.contains(entry)) { last = k; continue; }
            if (count == max) { truncated = true; break; }
            if (cut >= 0) {
                seen.add(entry);
                prefixes.append("<CommonPrefixes><Prefix>").append(xml(entry)).append("</Prefix></CommonPrefixes>");
            } else {
                // Each listed key carries only Key and Size here. S3's Contents entries also
                // include LastModified, ETag and StorageClass.
                contents.append("<Contents><Key>").append(xml(k)).append("</Key><Size>").append(e.getValue().length).append("</Size></Contents>");
            }
            count++;
            last = k;
        }
        // S3 echoes any ContinuationToken or StartAfter from the request back in the
        // ListBucketResult. This body never includes them.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Name>content</Name><Prefix>" + xml(prefix) + "</Prefix><KeyCount>" + count + "</KeyCount><MaxKeys>" + max + "</MaxKeys>"
                + (delimiter.isEmpty() ? "" : "<Delimiter>" + xml(delimiter) + "</Delimiter>")
                + "<IsTruncated>" + truncated + "</IsTruncated>"
                + (truncated ? "<NextContinuationToken>" + xml(last) + "</NextContinuationToken>" : "")
                + contents + prefixes + "</ListBucketResult>";
        return Res.text(200, "application/xml", body);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ----- the web app's paths and the populate maps -----

    Res webApp(Req r, String path) {
        String[] parts = path.split("/");
        if (parts[0].equals("content") && parts.length == 2) {
            Lesson l = lesson(parts[1]);
            if (l == null) throw Halt.notFoundText("No content " + parts[1]);
            JsonObject types = new JsonObject();
            for (String type : new String[]{"lesson", "recap", "interactive", "gamelet"}) types.addProperty(type, has(l, type));
            return Res.ok(obj("id", l.v3, "types", types));
        }
        if (parts[0].equals("content") && parts.length == 3) {
            String prefix = parts[1] + "/" + parts[2] + "/";
            JsonArray files = new JsonArray();
            for (Map.Entry<String, byte[]> e : store.tailMap(prefix, true).entrySet()) {
                if (!e.getKey().startsWith(prefix)) break;
                String name = e.getKey().substring(prefix.length());
                if (!name.contains("/")) files.add(obj("name", name, "url", server.url(ApiStandIn.CONTENT) + e.getKey(), "size", e.getValue().length));
            }
            if (files.size() == 0) throw Halt.notFoundText("Nothing under " + prefix);
            return Res.ok(obj("files", files));
        }
        if (path.equals("content-lessons")) return contentLessons(r);
        if (parts[0].equals("recap") && parts.length == 2) return recap(parts[1]);
        if (path.equals("dictionary-offline")) return server.media.packManifest();
        if (parts[0].equals("dictionary-offline") && parts.length == 2) return server.media.packFile(parts[1]);
        throw Halt.notFound("NOT_FOUND");
    }

    private boolean has(Lesson l, String type) {
        String prefix = l.v3 + "/" + type + "/";
        String next = store.ceilingKey(prefix);
        return next != null && next.startsWith(prefix);
    }

    private Res contentLessons(Req r) {
        String type = r.param("type", "lesson"), level = r.param("level");
        JsonArray items = new JsonArray();
        for (Lesson l : lessons) {
            if (!has(l, type) || level != null && !levelKey(l.level).equals(level)) continue;
            items.add(obj("id", l.v3, "slug", l.slug, "title", l.title, "image", mediaBase(l) + "cover_" + l.v3 + ".jpg",
                    "media", mediaBase(l) + "lesson_" + l.v3 + ".mp3", "script", server.url(ApiStandIn.CONTENT) + l.v3 + "/" + type + "/" + l.v3 + ".js",
                    "level", levelKey(l.level)));
        }
        return Res.ok(obj("type", type, "lessons", items));
    }

    /** The recap's JSON, unwrapped from its bundle. */
    private Res recap(String id) {
        Lesson l = lesson(id);
        byte[] bundle = l == null ? null : store.get(l.v3 + "/recap/" + l.v3 + ".js");
        if (bundle == null) throw Halt.notFoundText("No recap " + id);
        String js = new String(bundle, StandardCharsets.UTF_8).trim();
        return Res.text(200, "application/json", js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** listen: every lesson by level; recap: the lessons that have a recap. */
    Res populate(Req r, String which) {
        if (!which.equals("listen") && !which.equals("recap")) throw Halt.notFound("NOT_FOUND");
        JsonObject map = new JsonObject();
        for (String level : LEVEL_NAMES) {
            JsonArray ids = new JsonArray();
            for (Lesson l : lessons) if (l.level.equals(level) && (which.equals("listen") || has(l, "recap"))) ids.add(l.v3);
            map.add(levelKey(level), ids);
        }
        return Res.ok(map);
    }
}
