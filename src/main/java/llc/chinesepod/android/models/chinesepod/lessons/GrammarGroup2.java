/*
 * Groups one GrammarNew with its list of Examples and an updatedAt string, each filled from the
 * JSON key of the same name.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GrammarGroup2 {

    @SerializedName("examples")
    @Expose
    private List<Examples> examples;
    @SerializedName("grammar")
    @Expose
    private GrammarNew grammar;
    /**
     * Kept as the raw string from the JSON; nothing here parses or compares it as a date.
     */
    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;

    public List<Examples> getExamples() {
        return examples;
    }

    public void setExamples(List<Examples> examples) {
        this.examples = examples;
    }

    public GrammarNew getGrammar() {
        return grammar;
    }

    public void setGrammar(GrammarNew grammar) {
        this.grammar = grammar;
    }

    public String getUpdatedAt() {

        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
