package llc.chinesepod.android.models.chinesepod.decks;

import l8.c_2;

/**
 * Has no getters or setters, so all values are fixed at construction. Only the two date fields
 * carry c_2.
 */
public class ReviewStatsParam {
    private String id;

    @c_2("next_test_date")
    private String nextTestDate;

    @c_2("last_test_date")
    private String lastTestDate;

    private int progress;

    public ReviewStatsParam(String id, String nextTestDate, String lastTestDate, int progress) {
        this.id = id;
        this.nextTestDate = nextTestDate;
        this.lastTestDate = lastTestDate;
        this.progress = progress;
    }
}
