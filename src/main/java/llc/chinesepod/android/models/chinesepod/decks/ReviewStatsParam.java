package llc.chinesepod.android.models.chinesepod.decks;

import com.google.gson.annotations.SerializedName;

/**
 * Has no getters or setters, so all values are fixed at construction. Only the two date fields
 * carry SerializedName.
 */
public class ReviewStatsParam {
    private String id;

    @SerializedName("next_test_date")
    private String nextTestDate;

    @SerializedName("last_test_date")
    private String lastTestDate;

    private int progress;

    public ReviewStatsParam(String id, String nextTestDate, String lastTestDate, int progress) {
        this.id = id;
        this.nextTestDate = nextTestDate;
        this.lastTestDate = lastTestDate;
        this.progress = progress;
    }
}
