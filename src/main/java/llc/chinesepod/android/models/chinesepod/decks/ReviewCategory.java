/*
 * Gives DataCategory the "Reviewed" label and chart_green, shared with Strong; getInstance returns
 * one static instance built at class initialization.
 */
package llc.chinesepod.android.models.chinesepod.decks;

import llc.chinesepod.android.R;

public class ReviewCategory extends DataCategory {

    private static final ReviewCategory INSTANCE = new ReviewCategory();

    public ReviewCategory() {
        super("Reviewed", R.color.chart_green);
    }

    public static ReviewCategory getInstance() {
        return INSTANCE;
    }
}
