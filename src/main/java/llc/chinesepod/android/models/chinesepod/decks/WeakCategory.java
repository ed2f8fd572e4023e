/*
 * Gives DataCategory the "Weak" label and pink color resource; getInstance returns one static
 * instance created when the class initializes.
 */
package llc.chinesepod.android.models.chinesepod.decks;

import llc.chinesepod.android.R;

public class WeakCategory extends DataCategory {

    private static final WeakCategory INSTANCE = new WeakCategory();

    public WeakCategory() {
        super("Weak", R.color.pink);
    }

    public static WeakCategory getInstance() {
        return INSTANCE;
    }
}
