package llc.chinesepod.android.models.chinesepod.decks;

/**
 * A strength category of the deck chart: its label and its colour resource.
 */
public class DataCategory {
    private String name;
    private int colorRes;

    public DataCategory(String name, int colorRes) {
        this.name = name;
        this.colorRes = colorRes;
    }

    public String getName() {
        return name;
    }

    public int getColorRes() {
        return colorRes;
    }
}
