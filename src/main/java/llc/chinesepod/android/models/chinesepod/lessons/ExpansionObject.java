package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An expansion of a lesson: a phrase (phraset in traditional characters) and its example sentences.
 */
public class ExpansionObject {
    @SerializedName("phrase")
    @Expose
    private String phrase;
    @SerializedName("phraset")
    @Expose
    private String phraset;
    @SerializedName("examples")
    @Expose
    private List<ExpansionGroup> examples;

    public String getPhrase() {
        return phrase;
    }

    public String getPhraset() {
        return phraset;
    }

    public List<ExpansionGroup> getExamples() {
        return examples;
    }
}
