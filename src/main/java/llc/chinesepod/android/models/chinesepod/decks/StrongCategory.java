/*
 * Gives DataCategory the "Strong" label and chart_green color; getInstance returns the shared
 * static instance, though the constructor is public.
 */
package llc.chinesepod.android.models.chinesepod.decks;

import llc.chinesepod.android.R;

public class StrongCategory extends DataCategory {

    private static final StrongCategory INSTANCE = new StrongCategory();

    public StrongCategory() {
        super("Strong", R.color.chart_green);
    }

    public static StrongCategory getInstance() {
        return INSTANCE;
    }
}
