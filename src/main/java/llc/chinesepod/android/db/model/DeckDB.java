package llc.chinesepod.android.db.model;

import llc.chinesepod.android.models.chinesepod.decks.DecksScreenBean;

/**
 * A word deck kept on the device. localId is the row key; id is the server's deck id, null until
 * the server has answered for a deck made here. volume is the number of words in the deck.
 */
public class DeckDB {
    private Long localId;

    private String id;

    private String tag;

    private Integer volume;

    private Integer reviewed_count;

    private Integer learned_count;

    private Integer mastered_count;

    private Boolean synced;

    public Long getLocalId() {
        return this.localId;
    }

    public String getId() {
        return this.id;
    }

    public String getTag() {
        return this.tag;
    }

    public Integer getVolume() {
        return this.volume;
    }

    public Integer getReviewed_count() {
        return this.reviewed_count;
    }

    public Integer getLearned_count() {
        return this.learned_count;
    }

    public Integer getMastered_count() {
        return this.mastered_count;
    }

    public Boolean getSynced() {
        return this.synced;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setVolume(Integer volume) {
        this.volume = volume;
    }

    public void setReviewed_count(Integer reviewed_count) {
        this.reviewed_count = reviewed_count;
    }

    public void setLearned_count(Integer learned_count) {
        this.learned_count = learned_count;
    }

    public void setMastered_count(Integer mastered_count) {
        this.mastered_count = mastered_count;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public DeckDB(Long localId, String id, String tag, Integer volume, Integer reviewed_count, Integer learned_count, Integer mastered_count, Boolean synced) {
        this.localId = localId;
        this.id = id;
        this.tag = tag;
        this.volume = volume;
        this.reviewed_count = reviewed_count;
        this.learned_count = learned_count;
        this.mastered_count = mastered_count;
        this.synced = synced;
    }

    public DeckDB() {
    }

    /**
     * A row for a deck shown on the decks screen. The learned and mastered counts start at 0.
     */
    public DeckDB(DecksScreenBean bean, boolean synced) {
        this.id = bean.getId();
        this.tag = bean.getTag();
        this.volume = bean.getCount();
        this.reviewed_count = bean.getReviewed_count();
        this.learned_count = 0;
        this.mastered_count = 0;
        this.synced = synced;
    }

    /**
     * Takes every value but the local key from the given row, and the given synced flag.
     */
    public void update(DeckDB deck, boolean synced) {
        this.id = deck.getId();
        this.tag = deck.getTag();
        this.volume = deck.getVolume();
        this.reviewed_count = deck.getReviewed_count();
        this.learned_count = deck.getLearned_count();
        this.mastered_count = deck.getMastered_count();
        this.synced = synced;
    }
}
