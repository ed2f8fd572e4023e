// Stand-in for the app's web API (not the real service): each account's word decks, its words'
// review progress, and saved sentences, kept in memory by ApiStandIn.
package api;

import static api.ApiStandIn.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import api.Accounts.User;
import api.Catalog.Word;
import api.ApiStandIn.Halt;
import api.ApiStandIn.Req;
import api.ApiStandIn.Res;

/**
 * A user's vocabulary entry is keyed by the dictionary word's id, so a word's id, uvid and
 * user_vocabulary_id are one number. Progress runs as the app counts it: -1 new, 0-2 learning,
 * 3-5 reviewing, 6 and up mastered. A word is due again 2^progress days after its last review.
 */
final class Decks {

    private static final class Entry {
        int progress = -1;
        long lastTest, nextTest;
        int timesTested;
    }

    private static final class Deck {
        int id;
        long owner;
        String tag;
        final Set<Integer> words = new LinkedHashSet<>();
    }

    private final ApiStandIn server;
    private final Map<Long, Map<Integer, Entry>> entries = new HashMap<>();
    private final Map<Integer, Deck> decks = new LinkedHashMap<>();
    private final Map<Long, List<JsonObject>> sentences = new HashMap<>();
    private int nextDeckId = 41;

    Decks(ApiStandIn server) {
        this.server = server;
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String iso(long millis) {
        return millis == 0 ? "" : isoFormat().format(new Date(millis));
    }

    String lastTestDate(User u, Word w) {
        Entry e = u == null ? null : entries.getOrDefault(u.id, Map.of()).get(w.id);
        return e == null || e.lastTest == 0 ? null : iso(e.lastTest);
    }

    private Entry entry(User u, int wordId) {
        return entries.computeIfAbsent(u.id, k -> new HashMap<>()).computeIfAbsent(wordId, k -> new Entry());
    }

    private boolean due(Entry e) {
        return e.progress < 0 || e.nextTest <= System.currentTimeMillis();
    }

    private List<Deck> decksOf(User u) {
        List<Deck> out = new ArrayList<>();
        for (Deck d : decks.values()) if (d.owner == u.id) out.add(d);
        return out;
    }

    private Deck needDeck(User u, String id) {
        Deck d = null;
        try {
            d = decks.get(Integer.parseInt(id.trim()));
        } catch (RuntimeException ignored) {
            // not a number: no such deck
        }
        if (d == null || d.owner != u.id) throw Halt.notFoundText("No deck " + id);
        return d;
    }

    /** The word ids of a deck, or of all the account's decks for "all" / "-1". */
    private Set<Integer> wordIds(User u, String deckId) {
        if (deckId == null || deckId.equals("all") || deckId.equals("-1")) {
            Set<Integer> all = new LinkedHashSet<>();
            for (Deck d : decksOf(u)) all.addAll(d.words);
            return all;
        }
        return needDeck(u, deckId).words;
    }

    private JsonObject wordJson(User u, int wordId, String tag) {
        Word w = server.catalog.word(wordId);
        Entry e = entry(u, wordId);
        JsonObject o = server.catalog.wordJson(w);
        o.addProperty("uvid", String.valueOf(w.id));
        o.addProperty("tag", tag);
        o.addProperty("last_test_date", iso(e.lastTest));
        o.addProperty("new_count", e.progress < 0 ? 1 : 0);
        o.addProperty("learned", e.progress >= 0 && e.progress <= 2 ? 1 : 0);
        o.addProperty("reviewed", e.progress >= 3 && e.progress <= 5 ? 1 : 0);
        o.addProperty("mastered", e.progress >= 6 ? 1 : 0);
        o.addProperty("progress", e.progress);
        return o;
    }

    /** Words plus the counts Words carries; key is "words" for a deck, "vocabulary" for all. */
    private JsonObject words(User u, String deckId, String key) {
        Deck deck = deckId == null || deckId.equals("all") || deckId.equals("-1") ? null : needDeck(u, deckId);
        JsonArray list = new JsonArray();
        int reviewed = 0, learned = 0, mastered = 0;
        for (int id : wordIds(u, deckId)) {
            JsonObject o = wordJson(u, id, deck == null ? tagOf(u, id) : deck.tag);
            reviewed += o.get("reviewed").getAsInt();
            learned += o.get("learned").getAsInt();
            mastered += o.get("mastered").getAsInt();
            list.add(o);
        }
        return obj("total", list.size(), "reviewed_count", reviewed, "learned_count", learned, "mastered_count", mastered, key, list);
    }

    private String tagOf(User u, int wordId) {
        for (Deck d : decksOf(u)) if (d.words.contains(wordId)) return d.tag;
        return "";
    }

    // ----- endpoints -----

    Res list(Req r) {
        User u = server.accounts.needUser(r);
        JsonArray a = new JsonArray();
        for (Deck d : decksOf(u)) {
            int forReview = 0;
            for (int id : d.words) if (due(entry(u, id))) forReview++;
            a.add(obj("id", String.valueOf(d.id), "tag", d.tag, "volume", d.words.size(), "count", d.words.size(), "forReview", forReview));
        }
        return Res.ok(a);
    }

    Res create(Req r) {
        User u = server.accounts.needAccount(r);
        String tag = r.param("tag", "").trim();
        if (tag.isEmpty()) throw Halt.bad("TAG_REQUIRED", "Please name the deck");
        Deck d = new Deck();
        d.id = nextDeckId++;
        d.owner = u.id;
        d.tag = tag;
        decks.put(d.id, d);
        return Res.ok(obj("id", d.id, "tag", d.tag, "public", "0"));
    }

    Res rename(Req r) {
        User u = server.accounts.needAccount(r);
        Deck d = needDeck(u, r.param("id", ""));
        String tag = r.param("tag", "").trim();
        if (tag.isEmpty()) throw Halt.bad("TAG_REQUIRED", "Please name the deck");
        d.tag = tag;
        return Res.ok(obj("id", d.id, "tag", d.tag, "public", "0"));
    }

    Res delete(Req r) {
        User u = server.accounts.needAccount(r);
        Deck d = needDeck(u, r.param("id", ""));
        decks.remove(d.id);
        return Res.ok(obj("success", 1, "error", "", "id", d.id));
    }

    Res stats(Req r) {
        User u = server.accounts.needUser(r);
        int weak = 0, medium = 0, strong = 0, forReview = 0, reviewed = 0;
        for (int id : wordIds(u, r.param("deckId", "all"))) {
            Entry e = entry(u, id);
            if (due(e)) forReview++;
            if (e.timesTested > 0) reviewed++;
            if (e.progress >= 6) strong++;
            else if (e.progress >= 3) medium++;
            else if (e.progress >= 0) weak++;
        }
        return Res.ok(obj("weak", weak, "medium", medium, "strong", strong, "forReview", forReview, "reviewed", reviewed));
    }

    Res allWords(Req r) {
        return Res.ok(words(server.accounts.needUser(r), "all", "vocabulary"));
    }

    /** One deck's words; all=false keeps only the words due for review. */
    Res words(Req r) {
        User u = server.accounts.needUser(r);
        JsonObject o = words(u, r.param("deckId", ""), "words");
        if (!r.param("all", "true").equals("true")) {
            JsonArray due = new JsonArray();
            for (JsonElement e : o.getAsJsonArray("words")) {
                if (due(entry(u, e.getAsJsonObject().get("id").getAsInt()))) due.add(e);
            }
            o.add("words", due);
        }
        return Res.ok(o);
    }

    /** Body {deckId, wordId: [ids]}: adds dictionary words to the deck. */
    Res addWord(Req r) {
        User u = server.accounts.needAccount(r);
        Deck d = needDeck(u, r.param("deckId", ""));
        JsonElement ids = r.body().get("wordId");
        List<Integer> add = new ArrayList<>();
        for (JsonElement e : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
            int id;
            try {
                id = Integer.parseInt(e.getAsString().trim());
            } catch (RuntimeException ex) {
                throw Halt.bad("INVALID_WORD", "Unknown word " + e);
            }
            if (server.catalog.word(id) == null) throw Halt.bad("INVALID_WORD", "Unknown word " + id);
            add.add(id);
        }
        if (add.isEmpty()) throw Halt.bad("WORD_REQUIRED", "wordId is empty");
        int added = 0;
        for (int id : add) {
            entry(u, id);
            if (d.words.add(id)) added++;
        }
        return Res.ok(obj("success", 1, "deckId", d.id, "added", added, "count", d.words.size()));
    }

    /** Takes the word out of every deck of the account (the request names no deck). */
    Res removeWord(Req r) {
        User u = server.accounts.needAccount(r);
        int id = r.intParam("id", -1);
        boolean removed = false;
        for (Deck d : decksOf(u)) removed |= d.words.remove(id);
        if (!removed) throw Halt.notFoundText("Word " + r.param("id") + " is in no deck");
        return Res.ok(obj("success", 1, "error", ""));
    }

    /** Body {reviews: [{id, progress, last_test_date, next_test_date}]}; answers each word's new progress. */
    Res review(Req r) {
        User u = server.accounts.needUser(r);
        JsonElement reviews = r.body().get("reviews");
        if (reviews == null || !reviews.isJsonArray()) throw Halt.bad("REVIEWS_REQUIRED", "reviews is missing");
        JsonArray out = new JsonArray();
        for (JsonElement el : reviews.getAsJsonArray()) {
            JsonObject rv = el.getAsJsonObject();
            int id;
            try {
                id = rv.get("id").getAsInt();
            } catch (RuntimeException ex) {
                continue; // no usable id: nothing to update
            }
            if (server.catalog.word(id) == null) continue;
            Entry e = entry(u, id);
            e.progress = Math.max(0, rv.has("progress") ? rv.get("progress").getAsInt() : 0);
            e.timesTested++;
            e.lastTest = parse(rv.has("last_test_date") ? rv.get("last_test_date").getAsString() : null);
            e.nextTest = e.lastTest + (1L << Math.min(e.progress, 10)) * 86_400_000L;
            out.add(obj("id", String.valueOf(id), "progress", e.progress, "last_test_date", iso(e.lastTest),
                    "next_test_date", iso(e.nextTest), "times_tested", e.timesTested));
        }
        return Res.ok(out);
    }

    private static long parse(String date) {
        if (date != null) {
            try {
                return isoFormat().parse(date).getTime();
            } catch (ParseException ignored) {
                // unreadable: taken as now
            }
        }
        return System.currentTimeMillis();
    }

    Res addSentence(Req r) {
        User u = server.accounts.needAccount(r);
        JsonObject s = r.body();
        if (!s.has("s") || s.get("s").getAsString().trim().isEmpty()) throw Halt.bad("SENTENCE_REQUIRED", "s is missing");
        List<JsonObject> list = sentences.computeIfAbsent(u.id, k -> new ArrayList<>());
        list.add(s.deepCopy());
        return Res.ok(obj("success", 1, "count", list.size()));
    }
}
