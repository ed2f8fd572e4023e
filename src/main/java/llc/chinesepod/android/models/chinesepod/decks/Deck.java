/*
 * A Gson model of a deck in the decks list. The constructor sets only id, tag and volume, which
 * leaves count and forReview at 0 until their setters or Gson fill them in.
 */
package llc.chinesepod.android.models.chinesepod.decks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A deck as the decks list gives it: id, name (tag), volume, number of words and words due for review.
 */
public class Deck {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("tag")
    @Expose
    private String tag;
    /**
     * A field kept apart from count here, whereas DecksScreenBean treats a stored deck's volume as
     * its word count.
     */
    @SerializedName("volume")
    @Expose
    private int volume;
    @SerializedName("count")
    @Expose
    private int count;
    /**
     * A plain int, so a reply that omits it leaves 0.
     */
    @SerializedName("forReview")
    @Expose
    private int forReview;

    public Deck(String id, String tag, int volume) {
        this.id = id;
        this.tag = tag;
        this.volume = volume;
    }

    public String getId() {
        return id;
    }

    public String getTag() {
        return tag;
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

    public int getForReview() {
        return forReview;
    }

    public void setForReview(int forReview) {
        this.forReview = forReview;
    }
}
