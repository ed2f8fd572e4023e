/*
 * Holds one word of an on-device deck as a plain object, with a getter and a setter for every
 * column. It links to DeckDB through both deckLocalId and deckServerId. It also carries the word's
 * server ids, its text and audio fields, per-word counts and a synced flag. A row comes either
 * from the full constructor, which takes all 23 values by position, or from a VocabularyWord. The
 * VocabularyWord constructor copies the word's own fields and leaves the deck links and most state
 * for the caller.
 */
package llc.chinesepod.android.db.model;

import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;

/**
 * A word of a deck kept on the device, linked to its deck by both the deck's local and server ids.
 * uvid is the server's id for the word in the user's vocabulary; a word added here has none until a
 * sync fills it in.
 */
public class DeckWordDB {
    /**
     * Local row key, separate from every server id below.
     */
    private Long id;

    /**
     * Kept as text although DeckDB.localId is a Long, so matching a deck needs a conversion such
     * as String.valueOf.
     */
    private String deckLocalId;

    /**
     * Compared against DeckDB.id, which is also text and can be null for a deck made on the
     * device.
     */
    private String deckServerId;

    /**
     * Filled from VocabularyWord.getId() by the word constructor.
     */
    private String wordServerId;

    /**
     * Kept apart from uvid: the word constructor copies this one but never sets uvid.
     */
    private String user_vocabulary_id;

    private String last_test_date;

    private String vcid;

    private String uvid;

    private String v3Id;

    private String audio;

    private String tag;

    private String target;

    private String pinyin;

    private String source;

    private String sourceT;

    private Integer newCount;

    private Integer reviewed;

    private Integer progress;

    private Integer learned;

    private Integer mastered;

    private String audioUrlCN;

    private String en;

    /**
     * Left null by the word constructor, so code reading it must handle null before unboxing.
     */
    private Boolean synced;

    public Long getId() {
        return this.id;
    }

    public String getDeckLocalId() {
        return this.deckLocalId;
    }

    public String getDeckServerId() {
        return this.deckServerId;
    }

    public String getWordServerId() {
        return this.wordServerId;
    }

    public String getUser_vocabulary_id() {
        return this.user_vocabulary_id;
    }

    public String getLast_test_date() {
        return this.last_test_date;
    }

    public String getVcid() {
        return this.vcid;
    }

    public String getUvid() {
        return this.uvid;
    }

    public String getV3Id() {
        return this.v3Id;
    }

    public String getAudio() {
        return this.audio;
    }

    public String getTag() {
        return this.tag;
    }

    public String getTarget() {
        return this.target;
    }

    public String getPinyin() {
        return this.pinyin;
    }

    public String getSource() {
        return this.source;
    }

    public String getSourceT() {
        return this.sourceT;
    }

    public Integer getNewCount() {
        return this.newCount;
    }

    public Integer getReviewed() {
        return this.reviewed;
    }

    public Integer getProgress() {
        return this.progress;
    }

    public Integer getLearned() {
        return this.learned;
    }

    public Integer getMastered() {
        return this.mastered;
    }

    public String getAudioUrlCN() {
        return this.audioUrlCN;
    }

    public String getEn() {
        return this.en;
    }

    public Boolean getSynced() {
        return this.synced;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDeckLocalId(String deckLocalId) {
        this.deckLocalId = deckLocalId;
    }

    public void setDeckServerId(String deckServerId) {
        this.deckServerId = deckServerId;
    }

    public void setWordServerId(String wordServerId) {
        this.wordServerId = wordServerId;
    }

    public void setUser_vocabulary_id(String user_vocabulary_id) {
        this.user_vocabulary_id = user_vocabulary_id;
    }

    public void setLast_test_date(String last_test_date) {
        this.last_test_date = last_test_date;
    }

    public void setVcid(String vcid) {
        this.vcid = vcid;
    }

    public void setUvid(String uvid) {
        this.uvid = uvid;
    }

    public void setV3Id(String v3Id) {
        this.v3Id = v3Id;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceT(String sourceT) {
        this.sourceT = sourceT;
    }

    public void setNewCount(Integer newCount) {
        this.newCount = newCount;
    }

    public void setReviewed(Integer reviewed) {
        this.reviewed = reviewed;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public void setLearned(Integer learned) {
        this.learned = learned;
    }

    public void setMastered(Integer mastered) {
        this.mastered = mastered;
    }

    public void setAudioUrlCN(String audioUrlCN) {
        this.audioUrlCN = audioUrlCN;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    /**
     * Takes every field in declaration order; 16 of the 23 parameters are Strings, so two swapped
     * arguments still compile and only show up as wrong data.
     */
    public DeckWordDB(Long id, String deckLocalId, String deckServerId, String wordServerId, String user_vocabulary_id, String last_test_date, String vcid, String uvid, String v3Id, String audio, String tag, String target, String pinyin, String source, String sourceT, Integer newCount, Integer reviewed, Integer progress, Integer learned, Integer mastered, String audioUrlCN, String en, Boolean synced) {
        this.id = id;
        this.deckLocalId = deckLocalId;
        this.deckServerId = deckServerId;
        this.wordServerId = wordServerId;
        this.user_vocabulary_id = user_vocabulary_id;
        this.last_test_date = last_test_date;
        this.vcid = vcid;
        this.uvid = uvid;
        this.v3Id = v3Id;
        this.audio = audio;
        this.tag = tag;
        this.target = target;
        this.pinyin = pinyin;
        this.source = source;
        this.sourceT = sourceT;
        this.newCount = newCount;
        this.reviewed = reviewed;
        this.progress = progress;
        this.learned = learned;
        this.mastered = mastered;
        this.audioUrlCN = audioUrlCN;
        this.en = en;
        this.synced = synced;
    }

    /**
     * Leaves every field null.
     */
    public DeckWordDB() {
    }

    /**
     * A row for a lesson or dictionary word. Deck ids, counts, progress and synced are left for
     * the caller to set; uvid stays empty until the server knows the word.
     */
    public DeckWordDB(VocabularyWord word) {
        // word must not be null; each value is copied as returned, so a null in the word stays
        // null here.
        this.wordServerId = word.getId();
        this.user_vocabulary_id = word.getUser_vocabulary_id();
        this.last_test_date = word.getLast_test_date();
        this.vcid = word.getVcid();
        // The getter names differ from the field names here: v3Id comes from getV3_id.
        this.v3Id = word.getV3_id();
        this.audio = word.getAudio();
        this.tag = word.getTag();
        this.target = word.getTarget();
        this.pinyin = word.getPinyin();
        this.source = word.getSource();
        // Likewise, sourceT comes from getSource_t.
        this.sourceT = word.getSource_t();
        // Only progress gets a starting value, 0; newCount, reviewed, learned and mastered stay
        // null, as do the deck ids and synced.
        this.progress = 0;
        this.audioUrlCN = word.getAudioUrlCN();
        this.en = word.getEn();
    }
}
