/*
 * Gives DataCategory the "Medium" label and dark_blue, the same color For Review uses; getInstance
 * returns a shared instance.
 */
package llc.chinesepod.android.models.chinesepod.decks;

import llc.chinesepod.android.R;

public class MediumCategory extends DataCategory {

    private static final MediumCategory INSTANCE = new MediumCategory();

    public MediumCategory() {
        super("Medium", R.color.dark_blue);
    }

    public static MediumCategory getInstance() {
        return INSTANCE;
    }
}
