/*
 * Gives DataCategory the "For Review" label and dark_blue color; getInstance returns one shared
 * instance, yet the public constructor allows more.
 */
package llc.chinesepod.android.models.chinesepod.decks;

import llc.chinesepod.android.R;

public class ForReviewCategory extends DataCategory {

    private static final ForReviewCategory INSTANCE = new ForReviewCategory();

    public ForReviewCategory() {
        super("For Review", R.color.dark_blue);
    }

    public static ForReviewCategory getInstance() {
        return INSTANCE;
    }
}
