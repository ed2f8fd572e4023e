package llc.chinesepod.android.models.chinesepod;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import llc.chinesepod.android.utils.Content;

/**
 * Parses and holds an interactive "gamelet" quiz document: its questions,
 * result bands and runner rules. Relative clip paths are resolved against
 * {@code baseUrl}.
 */
public class Gamelet {

  public static final String FORMAT = "chinesepod-gamelet";

  public String id;
  public String format;
  public int version;
  public String kind;
  public String level;
  public String levelKey;
  public String title;
  public Source source;

  /** Resolution base for relative clip paths; derived from the doc's own URL. */
  public transient String baseUrl;

  public Intro intro;
  public Rules rules;
  public List<Question> questions;
  public List<Band> results;

  public static class Source {
    public String lesson;
    public String title;
  }

  public static class Intro {
    public String heading;
    public String text;
  }

  public static class Rules {
    public long hintDelayMs = 8000L;
    public boolean shuffle = true;
    public int preloadAhead = 2;
  }

  public static class Band {
    /** Band applies when score >= min. */
    public int min;
    public String heading;
    public String message;
  }

  public static class Feedback {
    public String origin;
    public String writing;
    public String correct;
    public String wrong;
  }

  public static class Related {
    public String pinyin;
    public String character;
    public String en;
  }

  public static class Question {
    public int n;
    public String type;
    public String question;
    public String character;
    public List<String> options;
    public String answer;
    public String pinyin;
    public String meaning;
    public String intro;
    public Map<String, String> audio;
    public List<Related> related;
    public Feedback feedback;

    /** {@code type == "word"}. */
    public boolean isWord() {
      return "word".equals(type);
    }

    /** Resolved clip URL for the named audio role, or null. */
    public String clip(Gamelet g, String role) {
      // Absolute http(s) paths are returned unchanged. Anything else is appended to baseUrl, which
      // parse has set.
      if (audio == null) return null;
      String path = audio.get(role);
      if (path == null || path.isEmpty()) return null;
      if (path.startsWith("http://") || path.startsWith("https://")) return path;
      return g.baseUrl + path;
    }
  }

  /**
   * Parses a gamelet fetch response. Returns null if it isn't a usable
   * gamelet (so the caller can show a failure and skip).
   */
  public static Gamelet parse(String raw, String url) {
    String json = Content.unwrapDefine(raw);
    if (json == null) return null;
    // Renames the "char" key to the "character" field, because char is a Java keyword. Any string
    // value containing "char": is rewritten too.
    json = json.replace("\"char\":", "\"character\":");
    Gamelet g;
    try {
      g = new Gson().fromJson(json, Gamelet.class);
    } catch (Exception e) {
      return null;
    }
    // A result is usable only if the format matches FORMAT and there is at least one question.
    if (g == null || !FORMAT.equals(g.format)
        || g.questions == null || g.questions.isEmpty()) {
      return null;
    }
    // The base keeps everything up to and including the last '/': "a/b/doc.json" gives "a/b/".
    // With no '/', it is empty. baseUrl is transient, so Gson never fills it.
    g.baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
    // Fill missing fields with defaults.
    for (Question q : g.questions) {
      if (q.options == null) q.options = new ArrayList<>();
      if (q.related == null) q.related = Collections.emptyList();
      if (q.feedback == null) q.feedback = new Feedback();
      // With no answer given, the first option counts as correct. The answer stays null only when
      // there are no options.
      if (q.answer == null && !q.options.isEmpty()) q.answer = q.options.get(0);
    }
    return g;
  }

  /**
   * Band for a final score: the first band whose min the score reaches, else
   * the last one; a tiny default when there are no bands.
   */
  public Band bandFor(int score) {
    // The fallback band's min is 0.
    if (results == null || results.isEmpty()) {
      Band b = new Band();
      b.heading = "Done";
      b.message = "";
      return b;
    }
    // The first match wins, so bands must run from highest min to lowest. With mins 80, 50, 0, a
    // score of 65 picks the 50 band.
    for (Band band : results) {
      if (score >= band.min) return band;
    }
    return results.get(results.size() - 1);
  }

  public long hintDelayMs() {
    return rules == null ? 8000L : rules.hintDelayMs;
  }

  public int preloadAhead() {
    // Negative values are clamped to 0, and a missing rules block gives 2.
    return rules == null ? 2 : Math.max(0, rules.preloadAhead);
  }

  public boolean shuffle() {
    return rules == null || rules.shuffle;
  }
}
