package llc.chinesepod.android.models.chinesepod.decks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import llc.chinesepod.android.db.model.DeckDB;

/**
 * A deck as the decks screen shows it: count is its number of words, reviewed_count the words
 * reviewed, forReview the words due and total the words of all decks it stands for.
 */
public class DecksScreenBean {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("tag")
    @Expose
    private String tag;
    @SerializedName("volume")
    @Expose
    private int volume;
    @SerializedName("count")
    @Expose
    private int count;
    @SerializedName("reviewed_count")
    @Expose
    private int reviewed_count;
    @SerializedName("forReview")
    @Expose
    private int forReview;
    @SerializedName("total")
    @Expose
    private int total;

    public DecksScreenBean(String id, String tag, int volume, int count, int reviewed_count, int forReview, int total) {
        this.id = id;
        this.tag = tag;
        this.volume = volume;
        this.count = count;
        this.reviewed_count = reviewed_count;
        this.forReview = forReview;
        this.total = total;
    }

    /**
     * A deck kept on the device; its stored volume is its word count. Nothing is due for review.
     */
    public DecksScreenBean(DeckDB deck) {
        this.id = deck.getId();
        this.tag = deck.getTag();
        this.volume = deck.getVolume() != null ? deck.getVolume() : 0;
        this.count = this.volume;
        this.reviewed_count = deck.getReviewed_count() != null ? deck.getReviewed_count() : 0;
        this.forReview = 0;
        this.total = this.volume;
    }

    public String getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getVolume() {
        return volume;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getReviewed_count() {
        return reviewed_count;
    }

    public void setReviewed_count(int reviewed_count) {
        this.reviewed_count = reviewed_count;
    }

    public int getForReview() {
        return forReview;
    }

    public int getTotal() {
        return total;
    }
}
