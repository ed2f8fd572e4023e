/*
 * Holds five int counts (weak, forReview, strong, medium and reviewed), each 0 until set. Nothing
 * here sums, bounds or cross-checks them.
 */
package llc.chinesepod.android.models.chinesepod.decks;

public class VocabularyStats {

    /**
     * Fields are public, so callers can write them directly and bypass the setters; the getters
     * and setters add no logic of their own.
     */
    public int weak;
    public int forReview;
    public int strong;
    public int medium;
    public int reviewed;

    public int getForReview() {
        return forReview;
    }

    public int getMedium() {
        return medium;
    }

    public int getReviewed() {
        return reviewed;
    }

    public int getStrong() {
        return strong;
    }

    public int getWeak() {
        return weak;
    }

    public void setForReview(int forReview) {
        this.forReview = forReview;
    }

    public void setMedium(int medium) {
        this.medium = medium;
    }

    public void setReviewed(int reviewed) {
        this.reviewed = reviewed;
    }

    public void setStrong(int strong) {
        this.strong = strong;
    }

    public void setWeak(int weak) {
        this.weak = weak;
    }
}
